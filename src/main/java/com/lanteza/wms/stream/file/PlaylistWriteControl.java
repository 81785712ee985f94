/*
 * Holds the filters a playlist writer applies: a maximum timecode, a video frame-type bit mask,
 * audio flags and a chunk size. reset() restores all of them except the chunk size.
 */
package com.lanteza.wms.stream.file;

public class PlaylistWriteControl
{
	private long maxTC = 0;
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private int chunkSize = 128;

	public void reset()
	{
		maxTC = 0;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
	}

	/**
	 * Bits 4 and 5 of the byte, minus one, select a bit of videoFilter. 0x17 gives index 0, 0x27
	 * gives 1 and 0x37 gives 2, so the default mask 7 passes all three. When both bits are clear
	 * the index is -1, Java shifts by 31, and mask 7 rejects the frame.
	 */
	public boolean testVideoFrame(int firstByte)
	{
		int frameType = ((firstByte & 0x30) >> 4) - 1;
		return (videoFilter & (1 << frameType)) != 0;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}
}
