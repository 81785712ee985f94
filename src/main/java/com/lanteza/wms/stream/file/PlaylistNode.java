/*
 * Carries one queued playlist item. It holds the content URL and name that the stream play layer
 * fills in, plus the requested start, length and reset mode. It also holds values that other
 * components attach later, such as duration, size, reader state and start and stop timecodes. It
 * stores data only and does no checks on the values set.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;

import java.net.URL;

public class PlaylistNode
{
	private URL url;
	private String name;
	private String id;
	private int duration = 0;
	private int size = 0;
	private Object extra = null;
	
	/**
	 * These defaults apply only when a caller never sets the values; setName in the file-play
	 * class always overwrites start, length, reset and extension.
	 */
	private double playStart = -2;
	private double playLen = -1;
	/**
	 * Defaults to 1, a value the file-play class treats as clearing the queue before adding.
	 */
	private int playReset = 1;
	private String streamExt = Base64.getChars("9,7", 55 * 25);
	private String queryStr = "";
	
	/**
	 * Opaque slot for whatever state a media reader keeps for this item; it is stored and returned
	 * as given.
	 */
	private Object readerData = null;
	
	/**
	 * -1 marks a timecode as not yet set; the validity checks test for exactly that value, so any
	 * other number, 0 included, counts as set.
	 */
	private long startTC = -1;
	private long stopTC = -1;
	
	private boolean sentStreamNotFound = false;
	
	/**
	 * The fields already start null; the constructor sets extra and readerData again and nothing
	 * else.
	 */
	public PlaylistNode()
	{
		extra = null;
		readerData = null;
	}
	
	public Object getExtra()
	{
		return extra;
	}
	
	public void setExtra(Object extra)
	{
		this.extra = extra;
	}

	public int getDuration()
	{
		return duration;
	}
	
	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public void setSize(int size)
	{
		this.size = size;
	}
	
	public String getID()
	{
		return id;
	}
	
	public void setID(String id)
	{
		this.id = id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public URL getURL()
	{
		return url;
	}
	
	public void setURL(URL url)
	{
		this.url = url;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public Object getReaderData()
	{
		return readerData;
	}

	public void setReaderData(Object readerData)
	{
		this.readerData = readerData;
	}

	public long getStartTC()
	{
		return startTC;
	}
	
	public boolean isStartTCValid()
	{
		return startTC != -1 ;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStopTC()
	{
		return stopTC;
	}
	
	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isStopTCValid()
	{
		return stopTC != -1;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
}
