/*
 * Implements a player that accepts every call and does nothing. init() keeps the stream and stream
 * map, the int play methods return 0, the boolean ones return false, and length() and size()
 * report 0. It can fill any place that needs an ILivePlayer when no playback should happen.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public class NullLivePlayer implements ILivePlayer
{
	/**
	 * Set by init() and protected, so subclasses can reach the stream and map.
	 */
	protected IMediaStream stream = null;
	protected MediaStreamMap streams = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.stream = stream;
		this.streams = streams;
	}

	/**
	 * Writes nothing to out and leaves counts unchanged.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counts)
	{
		return 0;
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counts)
	{
		return 0;
	}

	public boolean play(IMediaStream stream)
	{
		return false;
	}

	public boolean play()
	{
		return false;
	}

	public void pause(int type, long location)
	{
	}

	public void pauseRaw(int type, long location)
	{
	}

	public void seek(int seekType)
	{
	}

	public void setName(String streamName, String oldStreamName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	public void switchName(String streamName, String oldStreamName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	public void stopName(String streamName, String oldStreamName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void interruptPlay()
	{
	}

	public void reset(boolean removeStream)
	{
	}

	public void resetNoLookup()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public void close()
	{
	}

	public void shutdown()
	{
	}
}
