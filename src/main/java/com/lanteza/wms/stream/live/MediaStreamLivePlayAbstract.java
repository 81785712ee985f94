/*
 * Implements a play stream that passes every playback operation to an ILivePlayer. init() first
 * runs the base setup. It then creates a LivePlayer bound to this stream, unless a player was set
 * earlier, and initialises it with the parent stream and stream map. The other methods forward to
 * the player one for one and assume init() has already run.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
	/**
	 * A subclass may set this field before init() to supply its own player.
	 */
	protected ILivePlayer player = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);

		if (player == null)
			player = new LivePlayer(this);
		player.init(parent, streams);
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counts)
	{
		return player.play(stream, out, audioObj, videoObj, dataObj, counts);
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counts)
	{
		return player.play(out, audioObj, videoObj, dataObj, counts);
	}

	public boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}

	public boolean play()
	{
		return player.play();
	}

	public void pause(int type, long location)
	{
		player.pause(type, location);
	}

	public void pauseRaw(int type, long location)
	{
		player.pauseRaw(type, location);
	}

	public void seek(int seekType)
	{
		player.seek(seekType);
	}

	public void setName(String streamName, String oldStreamName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		player.setName(streamName, oldStreamName, streamExt, queryStr, playStart, playLen, playReset);
	}

	public void switchName(String streamName, String oldStreamName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		player.switchName(streamName, oldStreamName, streamExt, queryStr, playStart, playLen, playReset);
	}

	public void stopName(String streamName, String oldStreamName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		player.stopName(streamName, oldStreamName, streamExt, queryStr, playStart, playLen, playReset);
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	/**
	 * The buffer time is set on both the base stream and the player so that the two agree.
	 */
	public void setBufferTime(int bufferTime)
	{
		super.setBufferTime(bufferTime);
		player.setBufferTime(bufferTime);
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	/**
	 * The argument is passed to the player's reset(boolean), where it is named removeStream.
	 */
	public void reset(boolean shutdown)
	{
		player.reset(shutdown);
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	/**
	 * Forwards only to the player; the base class version is not called.
	 */
	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}

	/**
	 * Only the player is closed and shut down here; the base stream's close() and shutdown() are
	 * not called.
	 */
	public void close()
	{
		player.close();
	}

	public void shutdown()
	{
		player.shutdown();
	}
}
