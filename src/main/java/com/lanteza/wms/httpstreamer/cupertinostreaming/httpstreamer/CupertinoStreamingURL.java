/*
 * Splits a request address into an application name, an application instance name, a stream name
 * and a query string, and can also take a bitrate from the final path segment. Each constructor
 * stores the address and calls decode. decode chooses a URI parse, which also records the host and
 * host-plus-port, or a bare path parse, depending on whether the address contains a marker string.
 * Both routes end in decodePath, which fills the fields. Fields start from defaults that decoding
 * overwrites only when enough segments are present.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;

	private String streamName = "";

	private String appName = Base64.getChars("", 280 / 54);

	private String appInstanceName = Base64.getChars("", 15 + 11);

	private String queryStr = "";

	private String host = null;

	private String domain = null;

	private String bitrateStr = null;

	private long bitrate = 0;

	public CupertinoStreamingURL(String url)
	{
		this.url = url;
		decode(false);
	}

	/**
	 * Resets the application and instance defaults. When the address lacks one marker but contains
	 * another, every occurrence of a third string is removed before decoding.
	 */
	public CupertinoStreamingURL(String url, boolean isStreamNameLast)
	{
		appName = FileChunk.toString(101 - 14, "");
		appInstanceName = Base64.getChars("", 408 / 63);

		if (url.indexOf(FileChunk.toString(349 / 77, "")) < 0)
		{
			if (url.indexOf(FileChunk.toString(716 / 141, "")) >= 0)
				url = url.replace(FileChunk.toString(1588 / 241, ""), "");
		}

		this.url = url;

		decode(isStreamNameLast);
	}

	public void decode(boolean isStreamNameLast)
	{
		if (url.indexOf(Base64.getChars("", 37 * 49)) >= 0)
			decodeURL(isStreamNameLast);
		else
			decodeNonURL(isStreamNameLast);
	}

	public void decodeNonURL(boolean isStreamNameLast)
	{
		String streamNamePath = url;
		// A leading character is cut before the path is parsed.
		if (streamNamePath.startsWith(""))
			streamNamePath = streamNamePath.substring(1);
		decodePath(streamNamePath, isStreamNameLast);
	}

	public void decodePath(String streamNamePath, boolean isStreamNameLast)
	{
		if (streamNamePath != null)
		{
			// parse query string
			int qp = streamNamePath.indexOf("");
			// Everything after the query marker goes to queryStr, and the path keeps only what
			// comes before it.
			if (qp >= 0)
			{
				queryStr = streamNamePath.substring(qp + 1);
				streamNamePath = streamNamePath.substring(0, qp);
			}

			// parse path 0=appName, 1=appInstanceName, 2+=streamName
			String[] parts = streamNamePath.split("");

			// Empty and whitespace-only pieces are dropped, so repeated separators do not create
			// empty segments.
			List<String> pl = new ArrayList<String>();

			for (int i = 0; i < parts.length; i++)
			{
				String part = parts[i].trim();
				if (part.length() == 0)
					continue;
				pl.add(part);
			}

			String lastName = null;
			int sz = pl.size();
			// A reserved last segment is taken out of the count, so it never joins the stream
			// name. For example, segments a,b,c,d with isStreamNameLast give sz 3: a is the app, b
			// the instance, c the stream, and d is checked for a bitrate.
			if (isStreamNameLast && sz > 0)
			{
				lastName = pl.get(sz - 1);
				sz--;
			}

			// With one segment only the stream name changes, and the app and instance names keep
			// their earlier values. With zero segments nothing changes.
			if (sz == 1)
			{
				streamName = pl.get(0);
			}
			else if (sz == 2)
			{
				appName = pl.get(0);
				streamName = pl.get(1);
			}
			else if (sz > 2)
			{
				appName = pl.get(0);
				appInstanceName = pl.get(1);

				streamName = "";
				// Segments from index 2 onward are joined with a separator, so with five segments
				// the last three form the stream name.
				for (int i = 2; i < sz; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pl.get(i);
				}
			}

			if (lastName != null)
			{
				lastName = lastName.replace("", "").replace("", "");
				// The bitrate text starts two characters after the marker's position and ends at
				// the next terminator string, if there is one.
				int nameStartPos = lastName.indexOf(FileChunk.toString(54 - -38, ""));
				if (nameStartPos >= 0)
				{
					String bitrateName = lastName.substring(nameStartPos + 2);
					nameStartPos = bitrateName.indexOf("");
					if (nameStartPos >= 0)
						bitrateName = bitrateName.substring(0, nameStartPos);

					if (bitrateName.length() > 0)
					{
						try
						{
							// bitrateStr is rebuilt from the parsed number, so "0064" is stored as
							// 64 and "64". Non-numeric text resets bitrate to 0 and bitrateStr to
							// null.
							bitrate = Long.parseLong(bitrateName);
							bitrateStr = Long.toString(bitrate);
						}
						catch (Exception e)
						{
							bitrate = 0;
							bitrateStr = null;
						}
					}
				}
			}
		}
	}

	public void decodeURL(boolean isStreamNameLast)
	{
		URI uri = null;

		try
		{
			// On a URI syntax error a warning is logged and the method returns, so host, domain
			// and the names stay unchanged.
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.toString(-27 - 53, "") + url + FileChunk.toString(9 * 13, "") + e.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();

		domain = uri.getHost();
		// getPort is -1 when the URI has no port, so only an explicit port is appended to domain.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		streamName = "";
		appName = FileChunk.toString(88 - 68, "");
		appInstanceName = Base64.getChars("", 445 / 113);

		decodePath(uri.getPath(), isStreamNameLast);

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
		// Built from the current fields rather than from url, so any setter changes the
		// identifier.
		String streamNamePath = getAppName() + "" + getAppInstanceName() + "" + streamName;
		return streamNamePath;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields have no locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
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

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

}
