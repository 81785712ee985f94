/*
 * Splits a stream URL or a bare path into host, domain, query string, application name,
 * application instance name and stream name. Both constructors preset the application and instance
 * names and then call decode. decode picks decodeURL or decodeNonURL, and both of those end in
 * decodePath. Names the path does not reach keep their preset values, so a short path overwrites
 * only some of them. The shift argument drops that many trailing path parts before the names are
 * assigned.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> logClass = DvrStreamingURL.class;
	
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public DvrStreamingURL(String url)
	{
		this.appName = FileChunk.toString(-53, "");
		this.appInstanceName = FileChunk.toString(-8, "");
		this.url = url;
		decode(0);
	}

	public DvrStreamingURL(String url, int shift)
	{
		this.appName = FileChunk.toString(62, "");
		this.appInstanceName = Base64.getChars("", 5);
		// Removes a fixed substring from the URL when one marker is absent and another is present,
		// before decode runs.
		if (url.indexOf(FileChunk.toString(375, "")) < 0 && url.indexOf(Base64.getChars("", 427)) >= 0)
			url = url.replace(FileChunk.toString(1925, ""), ""); 
		this.url = url;
		decode(shift);
	}

	/**
	 * Uses URI parsing when the URL contains a fixed marker, and otherwise treats the whole string
	 * as a path.
	 */
	public void decode(int shift)
	{
		if (url.indexOf(FileChunk.toString(77, "")) >= 0)
			decodeURL(shift);
		else
			decodeNonURL(shift);
	}

	public void decodeNonURL(int shift)
	{
		String path = this.url;
		
		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path, shift);
	}
	
	/**
	 * Splits off the query string, then splits the rest into trimmed, non-empty parts and drops
	 * the last shift parts. The names are then set by the count left: one part is the stream, two
	 * are application and stream, and three or more are application, instance and a stream name
	 * built from the remaining parts. For example, parts [app, inst, a, b] with shift 1 leave 3,
	 * giving stream "a".
	 */
	public void decodePath(String path, int shift)
	{
		if (path != null)
		{
			int queryIdx = (path).indexOf("");
			
			if (queryIdx >= 0)
			{
				this.queryStr = path.substring(queryIdx+1);
				path = path.substring(0, queryIdx);
			}
			
			String pathsplit[] = path.split("");
			List<String> pathlist = new ArrayList<String>();
			for(int i=0;i<pathsplit.length;i++)
			{
				String sPath = pathsplit[i].trim();
				if (sPath.length() != 0)
					pathlist.add(sPath);
			}
			
			// drop the last 'shift' path elements
			int len = pathlist.size();
			// Same as len = max(0, len - shift). pathlist itself keeps every entry, and only len
			// limits which entries are read.
			while (shift > 0 && len > 0)
			{
				len--;
				shift--;
			}
			
			if (len == 1)
			{
				this.streamName = pathlist.get(0);
			}
			else if (len == 2)
			{
				this.appName = pathlist.get(0);
				this.streamName = pathlist.get(1);
			}
			else if (len > 2)
			{
				this.appName = pathlist.get(0);
				this.appInstanceName = pathlist.get(1);
				this.streamName = "";
				for(int i=2;i<len;i++)
				{
					if (this.streamName.length() > 0)
						this.streamName += "";
					this.streamName += pathlist.get(i);
				}
			}
		}
	}
	
	/**
	 * Parses the URL with java.net.URI. On a syntax error it logs a warning and returns, leaving
	 * every field as the constructor set it. Otherwise it stores the query and host, resets the
	 * three names to fresh defaults and decodes the URI path.
	 */
	public void decodeURL(int shift)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", 5)+this.url+Base64.getChars("", 49)+e.toString());
			return;
		}
			
		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();

		this.host = uri.getHost();
			
		this.domain = uri.getHost();
		// getPort returns -1 when the URL gives no port, and the domain is then the host alone.
		if (uri.getPort() > 0)
			this.domain += ""+uri.getPort();

		this.streamName = "";
		this.appName = Base64.getChars("", 66);
		this.appInstanceName = FileChunk.toString(561, "");
		
		String path = uri.getPath();
		decodePath(path, shift);
	}
	
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getUrlId()
	{
		return this.getAppName() + "" + this.getAppInstanceName() + "" + this.streamName;
	}
	
	/**
	 * Only queryStr access is synchronized on this object; the other fields are not.
	 */
	public synchronized String getQueryStr()
	{
		return this.queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public String getDomain()
	{
		return domain;
	}
			
	@Override
	public String toString()
	{
		return String.format(FileChunk.toString(78, "")
				,this.host
				,this.domain
				,this.appName
				,this.appInstanceName
				,this.streamName
				,this.queryStr
				,this.url
			);
	}
}
