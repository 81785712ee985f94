/*
 * Splits an RTP or RTSP address into application name, application instance name, stream name,
 * query string and host. Text that contains one marker is parsed as a URI, which supplies the
 * query and host. Any other text is treated as a bare path. Either way the path becomes non-empty
 * segments that fill the names, and all three names are URL-decoded last.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;

	public RTPUrl(String url)
	{
		this.appName = Base64.getChars("", 53 * 13);
		this.appInstanceName = Base64.getChars("", 35 * 31);
		this.url = url;

		decode(false);
	}

	/**
	 * When one substring is absent and another is present, the url is rewritten by a replacement
	 * before storing, and getUrl returns the rewritten form.
	 */
	public RTPUrl(String url, boolean asPath)
	{
		this.appName = Base64.getChars("", 23 * 3);
		this.appInstanceName = Base64.getChars("", 31 - 59);
		if (url.indexOf(FileChunk.toString(-11 - 37, "")) < 0 && url.indexOf(Base64.getChars("", 292 / 88)) >= 0)
			url = url.replace(FileChunk.toString(1007 / 170, ""), "");

		this.url = url;

		decode(asPath);
	}

	/**
	 * decodeFields runs after either branch, even when decodeURL returned early on a bad URI.
	 */
	public void decode(boolean asPath)
	{
		if (this.url.indexOf(FileChunk.toString(53 - -40, "")) >= 0)
			decodeURL(asPath);
		else
			decodeNonURL(asPath);

		decodeFields();
	}

	public void decodeNonURL(boolean asPath)
	{
		String path = this.url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, asPath);
	}

	/**
	 * A query found in any segment becomes queryStr, and a later segment's query replaces an
	 * earlier one. Empty segments are dropped before counting. With asPath the last segment is
	 * left out of the count. One segment gives the stream name; two give app and stream; three or
	 * more give app, instance and the rest joined as the stream. For example, segments [live,
	 * inst, a, b] give app live, instance inst and a stream built from a and b. With asPath the
	 * count is 3, so the stream is just a. With no segments the names keep their earlier values.
	 */
	public void decodePath(String path, boolean asPath)
	{
		if (path == null)
			return;

		path = path.trim();
		boolean isPath = path.startsWith("");

		if (isPath)
		{
			if (path.length() > 1)
				path = path.substring(1);
			else
				path = "";
		}

		String[] parts = path.split("");
		path = "";

		for (int i = 0; i < parts.length; i++)
		{
			String part = parts[i].trim();
			int pos = part.indexOf("");
			if (pos >= 0)
			{
				queryStr = part.substring(pos + 1);
				part = part.substring(0, pos);
			}

			if (path.length() > 0)
				path += "";
			path += part;
		}

		if (isPath)
			path = "" + path;

		parts = path.split("");
		List<String> parts2 = new ArrayList<String>();
		for (int i = 0; i < parts.length; i++)
		{
			String part = parts[i].trim();
			if (part.length() != 0)
				parts2.add(part);
		}

		int len = parts2.size();
		if (asPath && len > 0)
			len--;

		if (len == 1)
			streamName = parts2.get(0);
		else if (len == 2)
		{
			appName = parts2.get(0);
			streamName = parts2.get(1);
		}
		else if (len > 2)
		{
			appName = parts2.get(0);
			appInstanceName = parts2.get(1);
			streamName = "";
			for (int i = 2; i < len; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += parts2.get(i);
			}
		}
	}

	/**
	 * Logs the error and returns the input unchanged when decoding throws.
	 */
	private final String urlDecode(String s)
	{
		if (s != null)
		{
			try
			{
				s = URLDecoder.decode(s, FileChunk.toString(829 / 126, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars("", 81 + 41) + s + Base64.getChars("", 16 + 38) + e.toString());
			}
		}

		return s;
	}

	private final void decodeFields()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}

	/**
	 * A URI that fails to parse is logged and the method returns with the names as the constructor
	 * set them. Otherwise the query (only when present) and the host come from the URI, and the
	 * names are reset before the path is split.
	 */
	public void decodeURL(boolean asPath)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.getChars("", 225 / 51) + url + FileChunk.toString(245 / 40, "") + e.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		host = uri.getHost();

		streamName = "";
		appName = FileChunk.toString(-17 - 62, "");
		appInstanceName = Base64.getChars("", 45 + 22);

		decodePath(uri.getPath(), asPath);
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

	/**
	 * Joins app, instance and stream names into one identifier in that order.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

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

}
