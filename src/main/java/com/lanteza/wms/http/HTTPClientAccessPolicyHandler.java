/*
 * Serves a policy document over HTTP, read from a file. The file path starts as a default, can be
 * replaced from a property, and then has per-host variables expanded in it.
 * isClientAccessPolicyRequest decides from a request header whether a request asks for the policy.
 * handleClientAccessPolicyRequest then reads and caches the file text and writes it with fixed
 * headers. The resolved path and the cache are instance state, and expansion uses the host given
 * to setVHost, not the one passed per request. setProperties must run before the first expansion,
 * because expansion happens only once.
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

public class HTTPClientAccessPolicyHandler
{
	/**
	 * Cache lifetime in milliseconds: 1000 * 10 = 10 000. Cached file text older than this is
	 * reread.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 1000 * 10;
	private IVHost vHost = null;
	private String clientAccessPolicyPath = FileChunk.toString(1118 / 249, "");
	private boolean policyLoaded = false;
	/**
	 * Stays -1 until the file is first found, so the first age check always passes.
	 */
	private long lastReadTime = -1;
	private String policyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;

	public void setVHost(IVHost vhost)
	{
		this.vHost = vhost;
	}

	public File getClientAccessPolicyFile()
	{
		// Expansion runs only once, and only after setVHost has supplied a host. Before that the
		// unexpanded path is used. After the flag is set, a path given later through setProperties
		// is used as is.
		if (!policyLoaded && vHost != null)
		{
			Map<String, String> envParams = new HashMap<String, String>();
			envParams.put(FileChunk.toString(736 / 237, ""), vHost.getName());
			envParams.put(FileChunk.toString(96 + 31, ""), vHost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, envParams);
			policyLoaded = true;
		}
		return new File(clientAccessPolicyPath);
	}

	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
			clientAccessPolicyPath = properties.getPropertyStr(Base64.getChars("", 3 * 21), clientAccessPolicyPath);
	}

	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		String uri = req.getHeader(FileChunk.toString(1389 / 217, ""));
		uri = uri == null?"":uri;
		return uri.indexOf(FileChunk.toString(41 * 21, "")) >= 0;
	}

	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long now = System.currentTimeMillis();
		// A read is triggered when nothing is cached or the cache is too old. For example, with
		// lastReadTime = 10 000 and now = 25 000, the gap of 15 000 exceeds 10 000, so the file is
		// read. A missing file leaves lastReadTime unchanged, so it is checked again on later
		// requests.
		if (policyContent == null || (now - lastReadTime) > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			File f = getClientAccessPolicyFile();
			if (f.exists())
			{
				BufferedReader br = null;
				try
				{
					StringBuffer sb = new StringBuffer();
					br = new BufferedReader(new FileReader(f));
					
					String line = null;
					while ((line = br.readLine()) != null)
						sb.append(line + "\n");
					policyContent = sb.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (br != null)
						try
						{
							br.close();
						}
						catch (Exception e) {}
				}
				// The stamp is set whenever the file exists, whether or not the read completed.
				lastReadTime = now;
			}
		}
		// With no file text available, a built-in document made of three fragments is used. It is
		// cached the same way as file text.
		if (policyContent == null)
		{
			policyContent = "";
			policyContent += FileChunk.toString(37 * 63, "");
			policyContent += Base64.getChars("", 59 * 49);
			policyContent += FileChunk.toString(36 + 49, "");
		}
		// An empty file leaves empty text here. Returning false tells the caller nothing was
		// written.
		if (policyContent.length() == 0)
			return false;
		else
		{
			try
			{
				resp.setHeader(Base64.getChars("", 118 + 30), "");
				resp.setHeader(FileChunk.toString(13 - 57, ""), "");
				resp.setHeader(Base64.getChars("", 89 + 61), "");
				resp.getOutputStream().write(policyContent.getBytes());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(FileChunk.toString(58 - 3, "") + e.toString());
			}
			// Returns true once a write was attempted, even if it failed and was only logged.
			return true;
		}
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
