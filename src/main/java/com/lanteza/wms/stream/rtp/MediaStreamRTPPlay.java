/*
 * Play-side stream for RTP output; the actual sending is done by an RTPPlayer. play writes nothing
 * while the parent stream is closed. The name, pause, seek and play-control calls have no effect
 * here, and every reset, close or shutdown just clears the player's sequence and VOD state.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

public class MediaStreamRTPPlay extends MediaStreamPlay
{
	/**
	 * One player per play stream, given this object so it can reach the parent stream.
	 */
	private RTPPlayer player = new RTPPlayer(this);

	public RTPPlayer getInternalPlayer()
	{
		return player;
	}

	/**
	 * The player's live path drops packets of that type whose sequence is below the target.
	 */
	public void setRTPTargetAudioPacketSeq(long seq)
	{
		player.setTargetAudioPacketSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		player.setTargetVideoPacketSeq(seq);
	}

	/**
	 * The AMF objects and counts are ignored. The result is the number of bytes the player wrote.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counts)
	{
		if (!parent.isOpen())
			return 0;
		return player.play(out);
	}

	public boolean play()
	{
		return parent.isOpen();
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

	public void pause(int type, long location)
	{
	}

	public void pauseRaw(int type, long location)
	{
	}

	public void seek(int seekType)
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void reset(boolean shutdown)
	{
		player.reset();
	}

	public void resetNoLookup()
	{
		player.reset();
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
		player.reset();
	}

	public void shutdown()
	{
		player.reset();
	}
}
