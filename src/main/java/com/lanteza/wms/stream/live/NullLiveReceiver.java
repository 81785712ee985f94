/*
 * Implements a receiver that keeps no media. It only counts the bytes of each packet in progress
 * so that the missing-byte calls give consistent answers, stores the codec ids and always reports
 * the stream as ready. Packet and codec-config lookups return null or an empty list.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	protected int src = 0;
	/**
	 * Bytes received so far for the packet in progress on each track. The count returns to 0 when
	 * a packet starts, when it completes, or when timecodes are reset.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;
	/**
	 * -1 until a codec id is set.
	 */
	protected int audioCodecId = -1;
	protected int videoCodecId = -1;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void startAudioPacket()
	{
		audioLevel = 0;
	}

	public void startVideoPacket()
	{
		videoLevel = 0;
	}

	public void startDataPacket()
	{
		dataLevel = 0;
	}

	/**
	 * Returns the declared size minus the bytes received so far; a size of 300 after chunks of 128
	 * and 128 gives 44.
	 */
	public int getAudioMissing(int size)
	{
		return size - audioLevel;
	}

	public int getVideoMissing(int size)
	{
		return size - videoLevel;
	}

	public int getDataMissing(int size)
	{
		return size - dataLevel;
	}

	/**
	 * Only the length is counted and the bytes themselves are ignored. With size 300, chunks of
	 * 128, 128 and 44 bring the level to 300, which resets it to 0, so the next
	 * getAudioMissing(300) returns 300.
	 */
	public void addAudioData(byte[] data, int offset, int length, int size, long timecode)
	{
		audioLevel += length;
		if (audioLevel >= size)
			audioLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int length, int size, long timecode)
	{
		videoLevel += length;
		if (videoLevel >= size)
			videoLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int length, int size, long timecode)
	{
		dataLevel += length;
		if (dataLevel >= size)
			dataLevel = 0;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	/**
	 * Returns a new empty list on each call.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return new ArrayList<AMFPacket>();
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	/**
	 * Looks the packetizer up in the stream's map under this stream's name, so init() must have
	 * set the stream first.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, false);
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public void setAudioCodecId(int audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public boolean isPublishStreamReady(boolean hasAudio, boolean hasVideo)
	{
		return true;
	}

	/**
	 * Clears only the byte counts; the codec ids are kept.
	 */
	public void resetTimecodes()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void trim()
	{
	}

	public void flush()
	{
	}

	public void updateLoggingValues()
	{
	}

	public void close()
	{
	}

	public void shutdown()
	{
	}
}
