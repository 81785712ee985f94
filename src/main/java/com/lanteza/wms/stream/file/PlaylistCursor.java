/*
 * Tracks one reader's state as it walks a playlist: the current node, the timecodes last sent per
 * track, seek requests, codec-config caches, packet counts and the write filters. Callers read and
 * write this state through the accessors. The reader brackets each read loop with enterReader()
 * and leaveReader(). Another caller can ask that loop to stop through setInterruptPlay(), and the
 * loop sees the request through isBreakLoop().
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistCursor
{
	private PlaylistNode node = null;
	private boolean firstStream = true;
	private boolean playlistReset = false;
	private long startTC = 0;
	private long startTCOffset = 0;
	/**
	 * -1 means no end timecode is set, and reset() restores this value.
	 */
	private long endTC = -1;
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	/**
	 * -1 means no video timecode is forced, and reset() restores this value.
	 */
	private long forceVideoTC = -1;
	private long realStartTime = 0;
	private long realStartTC = 0;
	private int lastSendBufferTime = 0;
	private long sendSeqCount = 0;
	private boolean startPlaying = false;
	private boolean waitForKeyFrame = true;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean sendAbsAudioTC = false;
	private boolean sendAbsVideoTC = false;
	private boolean sendAbsBroadcastTC = false;
	private boolean seeking = false;
	private int seekType = 0;
	private int seekTarget = 1;
	private int seekVideoTarget = 1;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	/**
	 * -1 means no sample description has been recorded yet; resetSampleDesc() puts both tracks
	 * back to -1.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	private boolean lastAudioWasZero = false;
	private boolean videoCanDFrame = true;
	private boolean videoCanPFrame = true;
	/**
	 * Seek types queued by addSeekType(). getSeekTypes() hands out this same list, so changes made
	 * through it are seen here, and reset() empties it.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	/**
	 * The last codec configuration seen on each track, kept by reference so the compareAndSet
	 * methods can tell whether a new one differs.
	 */
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;
	/**
	 * True only between enterReader() and leaveReader(); setInterruptPlay() has no effect outside
	 * that window.
	 */
	private boolean inReader = false;
	private boolean interruptPlay = false;
	/**
	 * Null means normal-speed play, and then calcTCAdj() returns timecodes unchanged.
	 */
	private FastPlaySettings fastPlaySettings = null;
	/**
	 * Created once with the cursor and reused; reset() clears its filters instead of replacing it.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public long getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(long sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	/**
	 * Returns the per-item playback state to its start values. This also empties the seek-type
	 * queue and clears the sample descriptions, codec configs, packet counts and write-control
	 * filters. It leaves untouched the node, firstStream, playlistReset, startTCOffset, the
	 * in-reader and interrupt flags and fastPlaySettings.
	 */
	public void reset()
	{
		startTC = 0;
		endTC = -1;
		lastTC = 0;
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		lastVideoFastTC = 0;
		forceVideoTC = -1;
		realStartTime = 0;
		realStartTC = 0;
		lastSendBufferTime = 0;
		sendSeqCount = 0;
		startPlaying = false;
		waitForKeyFrame = true;
		fillBuffer = false;
		delayedFillBuffer = false;
		sendAbsAudioTC = false;
		sendAbsVideoTC = false;
		sendAbsBroadcastTC = false;
		seeking = false;
		seekType = 0;
		seekTarget = 1;
		seekVideoTarget = 1;
		seekReqLocation = 0;
		seekResLocation = 0;
		seekStartStreamPos = null;
		seekVideoStreamPos = null;
		lastAudioWasZero = false;
		videoCanDFrame = true;
		videoCanPFrame = true;
		seekTypes.clear();
		// Clearing the cached configs here means the next non-null codec config compares as
		// changed.
		resetSampleDesc();
		resetPacketCounts();
		writeControl.reset();
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	public void incLastVideoFastTC(long delta)
	{
		lastVideoFastTC += delta;
	}

	public void enterReader()
	{
		inReader = true;
	}

	/**
	 * Clearing interruptPlay here makes an interrupt request apply to the current read loop only,
	 * so it does not carry over into the next one.
	 */
	public void leaveReader()
	{
		inReader = false;
		interruptPlay = false;
	}

	/**
	 * A request made while no read loop is running is dropped, because inReader is false at that
	 * time.
	 */
	public void setInterruptPlay()
	{
		if (inReader)
			interruptPlay = true;
	}

	public boolean isBreakLoop()
	{
		return interruptPlay;
	}

	/**
	 * Appends to the list, so duplicate seek types are kept in the order they arrive.
	 */
	public void addSeekType(int seekType)
	{
		seekTypes.add(new Integer(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	/**
	 * Stores the new config and reports whether it has the same content as the previous one, using
	 * Arrays.equals. Two nulls count as equal, and a null against a non-null array does not. The
	 * array is kept by reference, so changing it afterwards also changes what the next call
	 * compares against.
	 */
	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		boolean same = Arrays.equals(lastAudioCodecConfig, codecConfig);
		lastAudioCodecConfig = codecConfig;
		return same;
	}

	/**
	 * Same comparison and replacement as the audio version, applied to the video track's config.
	 */
	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		boolean same = Arrays.equals(lastVideoCodecConfig, codecConfig);
		lastVideoCodecConfig = codecConfig;
		return same;
	}

	/**
	 * Replaces the cached config without comparing it to the old one.
	 */
	public void setLastAudioCodecConfig(byte[] codecConfig)
	{
		lastAudioCodecConfig = codecConfig;
	}

	public void setLastVideoCodecConfig(byte[] codecConfig)
	{
		lastVideoCodecConfig = codecConfig;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	/**
	 * Maps a timecode onto the fast-play timeline. The distance from the fast-play start is
	 * multiplied by the direction and divided by the multiplier, then added back to the start, and
	 * the result is cast to long. For example, start 1000, timecode 5000, direction 1 and
	 * multiplier 4 give 1000 + 4000 / 4 = 2000; with direction -1 the same input gives 0.
	 */
	public long calcTCAdj(long timecode)
	{
		if (fastPlaySettings == null)
			return timecode;
		long start = fastPlaySettings.getStartTC();
		return start + (long)(((timecode - start) * fastPlaySettings.getDirection()) / fastPlaySettings.getMultiplier());
	}

	/**
	 * Applies the fast-play mapping of calcTCAdj() to lastTC.
	 */
	public long getLastTCAdj()
	{
		return calcTCAdj(lastTC);
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	/**
	 * Builds a new, empty results object on every call; the cursor neither keeps nor fills it.
	 */
	public PlaylistReaderWriteResults getWriteResults()
	{
		return new PlaylistReaderWriteResults();
	}
}
