/*
 * Holds one output chunk as a list of byte blocks, plus counters that the chunker updates while
 * filling it: block bytes, source payload bytes, audio, video and key-frame counts, and timing and
 * codec metadata. Only addBlock grows size together with the block list. The setters overwrite
 * values directly, so a caller that replaces the block list or the size must keep the two
 * consistent itself.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex = 0;
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	private int size = 0;
	private int dataSize = 0;
	/**
	 * -1 marks a start timecode that has not been set yet.
	 */
	private long startTimecode = -1L;
	private long duration = 0L;
	private boolean cacheable = false;

	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	/**
	 * Defaults to 1, the value the chunker treats as its TS mode.
	 */
	private int streamMode = 1;

	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private boolean newCodecInfo = false;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return this.chunkIndex;
	}

	/**
	 * The block keeps a reference to data, not a copy, so the caller must not overwrite that array
	 * afterwards; size grows by len only, e.g. blocks of 188 and 376 bytes give size 564.
	 */
	public void addBlock(byte[] data, int off, int len)
	{
		this.blockList.add(new LiveStreamingCupertinoBlock(data, off, len));
		this.size += len;
	}

	public int getSize()
	{
		return this.size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public long getStartTimecode()
	{
		return this.startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return this.duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Returns the live list, so adding to it changes getBlockCount but leaves size untouched.
	 */
	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return this.blockList;
	}

	/**
	 * Replaces the list without recomputing size, so getSize stops matching the blocks unless
	 * setSize is also called.
	 */
	public void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		this.blockList = blockList;
	}

	public boolean isCacheable()
	{
		return this.cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return this.blockList.size();
	}

	public String getEncUrl()
	{
		return this.encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return this.encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return this.dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	/**
	 * Counts source packet payload bytes, unlike size, which counts the bytes written into blocks.
	 */
	public void incDataSize(int len)
	{
		this.dataSize += len;
	}

	public void incAudioCount()
	{
		this.audioCount++;
	}

	public void incVideoCount()
	{
		this.videoCount++;
	}

	public void incVideoKeyCount()
	{
		this.videoKeyCount++;
	}

	public int getAudioCount()
	{
		return this.audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return this.videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return this.videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return this.streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}
}
