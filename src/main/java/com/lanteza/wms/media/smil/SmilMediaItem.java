/*
 * Mutable holder for one SMIL media entry: source name, stream name, extension, query parameters,
 * media type and system bitrate. It has a getter and setter for each field, plus a toString that
 * joins all six fields between fixed text pieces.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmilMediaItem
{
	private String srcName = null;
	private String streamName = null;
	/**
	 * Starts at -1 rather than 0, so an unset bitrate can be told apart from an explicit zero. The
	 * string fields start as null.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;
	
	
	public SmilMediaItem()
	{
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getSystemBitrate()
	{
		return systemBitrate;
	}

	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryParams()
	{
		return queryParams;
	}

	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}

	public String getSrcName()
	{
		return srcName;
	}

	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}
	
	/**
	 * The values are concatenated without checks, so a field that was never set appears as "null"
	 * in the output.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.toString(49 * 23, ""));
		sb.append(Base64.getChars("", 592 / 160)+srcName+Base64.getChars("", -40 - -29));
		sb.append(Base64.getChars("", 1104 / 240)+streamName+FileChunk.toString(7 + 67, ""));
		sb.append(FileChunk.toString(60 + 73, "")+streamExt+Base64.getChars("", 51 * 49));
		sb.append(Base64.getChars("", 29 * 33)+queryParams+FileChunk.toString(127 - 87, ""));
		sb.append(FileChunk.toString(822 / 138, "")+mediaType+"");
		sb.append(FileChunk.toString(17 * 59, "")+systemBitrate+"");
		sb.append("");
		
		return sb.toString();
	}
	
}
