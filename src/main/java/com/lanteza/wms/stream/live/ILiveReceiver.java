/*
 * Declares how a live stream takes in published audio, video and data. A start call begins each
 * packet, the add calls deliver its payload in pieces along with the full size and timecode, and
 * the missing calls report how many bytes are still due. The receiver also hands players the
 * latest packet, the last key frame and the codec-config packets. It also keeps codec ids and
 * gives access to named packetizers.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public void setSrc(int src);
	public void startAudioPacket();
	public void startVideoPacket();
	public void startDataPacket();
	/**
	 * Given the packet's full size, returns how many bytes of the packet in progress have not
	 * arrived yet.
	 */
	public int getAudioMissing(int size);
	public int getVideoMissing(int size);
	public int getDataMissing(int size);
	public void addAudioData(byte[] data, int offset, int length, int size, long timecode);
	public void addVideoData(byte[] data, int offset, int length, int size, long timecode);
	public void addDataData(byte[] data, int offset, int length, int size, long timecode);
	public AMFPacket getLastPacket();
	public AMFPacket getLastKeyFrame();
	public List<AMFPacket> getPlayPackets();
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name);
	public int getAudioCodecId();
	public int getVideoCodecId();
	public void setAudioCodecId(int audioCodecId);
	public void setVideoCodecId(int videoCodecId);
	public boolean isPublishStreamReady(boolean hasAudio, boolean hasVideo);
	public void resetTimecodes();
	public void trim();
	public void flush();
	public void updateLoggingValues();
	public void close();
	public void shutdown();
}
