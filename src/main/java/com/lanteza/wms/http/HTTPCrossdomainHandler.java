/*
 * Serves the text of a file whose path is set per host, keeping it in memory and re-reading it
 * after a fixed interval. The path can be replaced from properties and is expanded once with the
 * host's name and home path. So setProperties and setVHost must both come before the first
 * expansion. handleCrossdomainRequest uses built-in content when no file text was read, and
 * isCrossdomainRequest checks one request header for a fixed substring.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler {

	/**
	 * Reload interval in milliseconds, measured from lastLoadTime.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;
	
	private IVHost vHost = null;
    private String crossdomainPath = Base64.getChars("",305);
	private boolean crossdomainLoaded = false;
	/**
	 * -1 means never loaded. The elapsed time is then always above the interval, so each request
	 * checks for the file again until one is found.
	 */
	private long lastLoadTime = -1;
	private String crossdomainContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public HTTPCrossdomainHandler()
	{
	}
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public File getCrossdomainFile()
	{
		// Expansion runs at most once, and only after a host is set. Without a host the raw path
		// is returned and expansion is tried again on the next call.
		if (!crossdomainLoaded && vHost != null)
		{
			Map<String,String> properties = new HashMap<String, String>();
			properties.put(Base64.getChars("",3), vHost.getName());
			properties.put(FileChunk.toString(1881,""), vHost.getHomePath());
	    	crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, properties);
			crossdomainLoaded = true;
		}		
	    
	    return new File(crossdomainPath);
	}
	
	public void setProperties(WMSProperties props)
	{
		if (props != null)
		{
			crossdomainPath = props.getPropertyStr(FileChunk.toString(6,""), crossdomainPath);
		}
		
	}
	
	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
    	// A missing header counts as empty, so the substring check fails instead of throwing.
    	String userAgent = req.getHeader(Base64.getChars("",151));
    	if (userAgent == null)
    		userAgent = "";

    	if  (userAgent.indexOf(FileChunk.toString(97,"")) >=0)
    	{
    		return true;
    	}
 
    	return false;
	}

	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long curDate = System.currentTimeMillis();
		
		// Reload when nothing is cached or the cache is older than the interval. For example, with
		// a last load at 0, a request at 10001 ms reloads and one at 10000 ms does not.
		if (crossdomainContent == null || (curDate-lastLoadTime)>CROSSDOMAIN_READ_FREQUENCY)
		{
			File crossdomainFile = getCrossdomainFile();
			if (crossdomainFile.exists())
			{
				BufferedReader bReader = null;
				try
				{
					StringBuffer content = new StringBuffer();
					bReader = new BufferedReader(new FileReader(crossdomainFile));
					
					String s = null;
					while ((s = bReader.readLine()) != null)
					{
					   content.append(s+"\n");
					}
					
					crossdomainContent = content.toString();
				} catch(Exception ex) {      	
				} finally {
					if (bReader != null)
					{
						try{bReader.close();}catch(Exception ex){}
					}
				}
				
				// This is set even when reading failed, so earlier content is kept and the read is
				// not tried again until the interval passes. It is not set when the file is
				// absent.
				lastLoadTime = curDate;
			}
		}
		
		// Fallback content is used only when no file text has been read yet.
		if (crossdomainContent == null)
		{
			crossdomainContent = "";
			crossdomainContent += FileChunk.toString(2457,"");
			crossdomainContent += FileChunk.toString(-33, "");
			crossdomainContent += FileChunk.toString(285, "");
			crossdomainContent += Base64.getChars("",-23);
		}
		
		// An existing but empty file gives empty content, and the method then returns false
		// without writing anything.
		if (crossdomainContent.length() == 0)
			return false;

		try
		{
			resp.setHeader(FileChunk.toString(-87,""), "");
			resp.setHeader(Base64.getChars("",3), "");
			resp.setHeader(Base64.getChars("",-1), "");
			// getBytes uses the platform default charset. Write failures are only logged, and the
			// method still returns true.
			resp.getOutputStream().write(crossdomainContent.getBytes());
    	}catch (Exception ex) {
    		WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(FileChunk.toString(137,"")+ex.toString());
    	}
		
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
