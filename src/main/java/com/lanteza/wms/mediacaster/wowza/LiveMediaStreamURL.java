/*
 * Describes a live stream location as method, domain, port, application, application instance and
 * stream name, and turns address strings into such objects. decodeURL splits its input into
 * several entries and decodeSingleURL handles one. Both can first cut off a stream name, then
 * parse the rest with java.net.URI, fill in port 1935 when none is given, and map path segments to
 * application, instance and stream name. decodeURLToStreamName reuses decodeURL and keeps only the
 * first entry's stream name.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	private String method = FileChunk.toString(4 - 63, "");
	/**
	 * Default port, also used by the decoders when the parsed URI names no port.
	 */
	private int port = 1935;
	
	public String getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getApplication()
	{
		return application;
	}

	public void setApplication(String application)
	{
		this.application = application;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String toString()
	{
		// Each optional part is appended only when it is non-null and non-empty, so unset fields
		// leave no trace in the result.
		String url = method+Base64.getChars("", 27 * 23)+domain+""+port;
		if (application != null && application.length() > 0)
			url += ""+application;
		if (appInstance != null && appInstance.length() > 0)
			url += ""+appInstance;
		if (streamName != null && streamName.length() > 0)
			url += ""+streamName;
		return url;
	}
	
	public String toLogString()
	{
		// Built the same way as toString, but with a different fragment after the method.
		String url = method+Base64.getChars("", 327 / 102)+domain+""+port;
		if (application != null && application.length() > 0)
			url += ""+application;
		if (appInstance != null && appInstance.length() > 0)
			url += ""+appInstance;
		if (streamName != null && streamName.length() > 0)
			url += ""+streamName+"";
		return url;
	}
	
	public static String decodeURLToStreamName(String urlString)
	{
		// Returns null when decoding fails or yields no entry; only the first entry is consulted.
		String streamName = null;
		LiveMediaStreamURL[] urlArray = LiveMediaStreamURL.decodeURL(urlString);
		if (urlArray != null && urlArray.length > 0)
		{
			streamName = urlArray[0].getStreamName();
		}
		return streamName;
	}

	public static LiveMediaStreamURL[] decodeURL(String urlString)
	{
		// Delegates with stream-name splitting turned on.
		return decodeURL(urlString, true);
	}
	
	public static LiveMediaStreamURL[] decodeURL(String urlString, boolean splitStreamName)
	{
		LiveMediaStreamURL[] urlEntries = null;
		
		try
		{
			List<LiveMediaStreamURL> urlEntryList = new ArrayList<LiveMediaStreamURL>();
			
			// Each piece between separators is decoded on its own; a URI error in one piece drops
			// only that piece.
			String[] urlStringEntries = urlString.split(Base64.getChars("", 35 * 43));

			for(int i=0;i<urlStringEntries.length;i++)
			{
				String urlStringEntry = urlStringEntries[i];
				// Per-entry copy, since a successful split below clears the flag for this entry
				// only.
				boolean splitEntryStreamName = splitStreamName;

				URI uri = null;
				String domain = null;
				int port = -1;
				String path = null;
				String application = "";
				String appInstance = "";
				String streamName = "";
				
				if (splitEntryStreamName)
				{
					// attempt to split the stream name from the url
					int domainIdx = urlStringEntry.indexOf(Base64.getChars("", 104 + 31));
					if (domainIdx >= 0)
					{
						int pathIdx = urlStringEntry.indexOf(Base64.getChars("", 49 - 38), domainIdx+1);
						if (pathIdx >= 0)
						{
							// The stream name is cut off at urlEndIdx and the remainder is parsed
							// as the URI. Clearing the flag makes a later two-segment path become
							// application and instance rather than application and stream name.
							int urlEndIdx = urlStringEntry.lastIndexOf("", pathIdx);
							if (urlEndIdx >= 0)
							{
								streamName = urlStringEntry.substring(urlEndIdx+1);
								urlStringEntry = urlStringEntry.substring(0, urlEndIdx);
								splitEntryStreamName = false;
							}
						}
					}
				}
				
				try
				{
					uri = new URI(urlStringEntry);
					domain = uri.getHost();
		            // getPort gives -1 when the address names no port, and that value is replaced
		            // by 1935 below.
		            port = uri.getPort();
		            path = uri.getPath();
				}
				catch (Exception e)
				{
					// A parse failure leaves both path and domain null, so this entry is skipped.
					domain = null;
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.toString(633 / 205, "")+urlStringEntry+FileChunk.toString(63 * 61, "")+e.toString());
					e.printStackTrace();
				}

				if (port == -1)
					port = 1935;
				
				if (path != null && path.length() > 0)
				{
		        	if (path.charAt(0) == '/')
		        		path = path.substring(1);
		        	
					String pathEntries[] = path.split(Base64.getChars("", 9 * 41));
					
					// Worked case: segments p0, p1, p2, p3 give application p0, appInstance p1 and
					// a stream name formed from p2 and p3.
					if (pathEntries.length >= 3)
					{
						// app/appInstance/streamName
						application = pathEntries[0];
						appInstance = pathEntries[1];
						streamName = "";
						for(int j=2;j<pathEntries.length;j++)
						{
							if (streamName.length() > 0)
								streamName += "";
							streamName += pathEntries[j];
						}
					}
					else if (pathEntries.length == 2)
					{
						application = pathEntries[0];
						// With splitting still on, the second segment is the stream name; after a
						// split it is the instance.
						if (splitEntryStreamName)
							streamName = pathEntries[1];
						else
							appInstance = pathEntries[1];
					}
					else if (pathEntries.length == 1)
					{
						application = pathEntries[0];
					}
				}

				// Entries without a host are left out, whether from a parse failure or a URI with
				// no authority part.
				if (domain != null)
				{
					LiveMediaStreamURL urlEntry = new LiveMediaStreamURL();
					urlEntry.setDomain(domain);
					urlEntry.setPort(port);
					urlEntry.setApplication(application);
					urlEntry.setAppInstance(appInstance);
					urlEntry.setStreamName(streamName);
					urlEntryList.add(urlEntry);
				}
			}
			
			// The result stays null, not an empty array, when no entry has a host.
			if (urlEntryList.size() > 0)
			{
				urlEntries = (LiveMediaStreamURL[])urlEntryList.toArray(new LiveMediaStreamURL[0]);
			}
		}
		catch(Exception e)
		{
			// A null input fails at split and lands here, so the method returns null.
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.getChars("", 41 * 51)+e.toString());
		}
		
		return urlEntries;
	}

	public static LiveMediaStreamURL decodeSingleURL(String urlString, boolean splitStreamName)
	{
		// Follows the same steps as one pass of decodeURL's loop, but returns a single object or
		// null.
		LiveMediaStreamURL urlEntry = null;
		
		try
		{
			URI uri = null;
			String domain = null;
			int port = -1;
			String path = null;
			String application = "";
			String appInstance = "";
			String streamName = "";
			
			if (splitStreamName)
			{
				// attempt to split the stream name from the url
				int domainIdx = urlString.indexOf(FileChunk.toString(1157 / 178, ""));
				if (domainIdx >= 0)
				{
					int pathIdx = urlString.indexOf(FileChunk.toString(1420 / 220, ""), domainIdx+1);
					if (pathIdx >= 0)
					{
						int urlEndIdx = urlString.lastIndexOf("", pathIdx);
						if (urlEndIdx >= 0)
						{
							streamName = urlString.substring(urlEndIdx+1);
							urlString = urlString.substring(0, urlEndIdx);
							splitStreamName = false;
						}
					}
				}
			}
			
			try
			{
				uri = new URI(urlString);
				domain = uri.getHost();
	            port = uri.getPort();
	            path = uri.getPath();
			}
			catch (Exception e)
			{
				// A parse failure yields a null return, since no object is built without a domain.
				domain = null;
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.getChars("", 18 - -23)+urlString+FileChunk.toString(7 * 63, "")+e.toString());
				e.printStackTrace();
			}

			if (port == -1)
				port = 1935;
			
			if (path != null && path.length() > 0)
			{
	        	if (path.charAt(0) == '/')
	        		path = path.substring(1);
	        	
				String pathEntries[] = path.split(FileChunk.toString(17 * 7, ""));
				
				if (pathEntries.length >= 3)
				{
					// app/appInstance/streamName
					application = pathEntries[0];
					appInstance = pathEntries[1];
					streamName = "";
					for(int j=2;j<pathEntries.length;j++)
					{
						if (streamName.length() > 0)
							streamName += "";
						streamName += pathEntries[j];
					}
				}
				else if (pathEntries.length == 2)
				{
					application = pathEntries[0];
					if (splitStreamName)
						streamName = pathEntries[1];
					else
						appInstance = pathEntries[1];
				}
				else if (pathEntries.length == 1)
				{
					application = pathEntries[0];
				}
			}

			if (domain != null)
			{
				urlEntry = new LiveMediaStreamURL();
				urlEntry.setDomain(domain);
				urlEntry.setPort(port);
				urlEntry.setApplication(application);
				urlEntry.setAppInstance(appInstance);
				urlEntry.setStreamName(streamName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.getChars("", 57 + 110)+e.toString());
		}
		
		return urlEntry;
	}
	
}
