/*
 * Parses a request URL or a bare path into app name, app instance name, stream name, query string,
 * host, domain and an optional bitrate. The constructor may rewrite the text and then calls
 * decode. decode takes either the URI route, which reads host, port and path through java.net.URI,
 * or treats the text as a path. Both routes end in decodePath. Parts the input lacks keep their
 * starting empty or null values.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;

	private String streamName = "";

	private String appName = "";

	private String appInstanceName = "";

	private String queryStr = "";

	private String host = null;

	private String domain = null;

	/**
	 * Set only when a trailing part holds a bitrate that parses as a long; otherwise it stays
	 * null, as bitrate stays 0.
	 */
	private String bitrateStr = null;

	private long bitrate = 0;

	/**
	 * trailingCount is the number of final path parts excluded from the names. Only the last of
	 * them is read, for a bitrate.
	 */
	public SanJoseStreamingURL(String url, int trailingCount)
	{
		appName = "";
		appInstanceName = "";

		if (url.indexOf("") < 0)
		{
			if (url.indexOf("") >= 0)
				url = url.replace("", "");
		}

		this.url = url;

		decode(trailingCount);
	}

	public void decode(int trailingCount)
	{
		if (url.indexOf("") >= 0)
			decodeURL(trailingCount);
		else
			decodeNonURL(trailingCount);
	}

	public void decodeNonURL(int trailingCount)
	{
		String streamNamePath = url;
		// At most one leading character is removed.
		if (streamNamePath.startsWith(""))
			streamNamePath = streamNamePath.substring(1);
		decodePath(streamNamePath, trailingCount);
	}

	public void decodePath(String streamNamePath, int trailingCount)
	{
		if (streamNamePath != null)
		{
			// parse query string
			int qp = streamNamePath.indexOf("");
			// The text after the marker becomes the query; the path keeps only what comes before
			// it.
			if (qp >= 0)
			{
				queryStr = streamNamePath.substring(qp + 1);
				streamNamePath = streamNamePath.substring(0, qp);
			}

			// parse path 0=appName, 1=appInstanceName, 2+=streamName
			String[] parts = streamNamePath.split("");

			// Parts are trimmed and blank ones dropped, so repeated separators produce no empty
			// names.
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
			// With parts app, inst, stream and seg and trailingCount 1, lastName is seg and sz
			// becomes 3. If there are fewer parts than trailingCount, nothing is trimmed and no
			// bitrate is read.
			if (trailingCount > 0 && sz >= trailingCount)
			{
				lastName = pl.get(sz - 1);
				sz -= trailingCount;
			}

			// One part is only a stream name and two are app and stream; zero parts leave every
			// name unchanged.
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
				int nameStartPos = lastName.indexOf("");
				if (nameStartPos >= 0)
				{
					// The bitrate text begins two characters past the found position and is cut at
					// the next marker.
					String bitrateName = lastName.substring(nameStartPos + 2);
					nameStartPos = bitrateName.indexOf("");
					if (nameStartPos >= 0)
						bitrateName = bitrateName.substring(0, nameStartPos);

					if (bitrateName.length() > 0)
					{
						try
						{
							bitrate = Long.parseLong(bitrateName);
							// Reformatting drops leading zeros, so 0800 becomes 800. A value that
							// doesn't parse resets both fields.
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

	public void decodeURL(int trailingCount)
	{
		URI uri = null;

		try
		{
			// A malformed URL is logged and leaves all fields as they were before.
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseStreamingURL.class).warn("" + url + "" + e.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		// host never includes the port. domain appends the port only when the URI has one, since
		// getPort is -1 otherwise.
		host = uri.getHost();

		domain = uri.getHost();
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		// The names are reset so values from an earlier decode don't survive a path with fewer
		// parts.
		streamName = "";
		appName = "";
		appInstanceName = "";

		decodePath(uri.getPath(), trailingCount);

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
		// Built anew from the current names on every call, so the setters change the result.
		String streamNamePath = getAppName() + "" + getAppInstanceName() + "" + streamName;
		return streamNamePath;
	}

	/**
	 * Only the query accessors are synchronized; the other fields are read and written without a
	 * lock.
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
