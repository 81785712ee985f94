/*
 * Contract for writing a stream's packets into DVR chunks. It is set up from the application,
 * stream and recorder properties and reports which media kinds it can record. It receives the
 * audio and video codec info and onMetadata, and handles chunks by start, add and end calls.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;

public interface IDvrPacketWriter
{
	public void init(String appName, String streamName, IApplicationInstance appInstance, DvrRecorderItem properties);
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
	public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo);
	public void sendOnMetadata(long timecode, AMFPacket metaDataPacket);
	public void startChunk(int streamID, int videoCodec, int audioCodec, long timecode, long utcTimecode);
	public void endChunk(long streamTime, long audioEndTime);
	public void addToChunk(DvrPacketHolder packetHolder);
}
