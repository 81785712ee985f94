/*
 * Contract for turning a chunk's packets into a DVR chunk for video, audio or data, given the DVR
 * start, chunk index and duration. An onMetadata packet becomes its own chunk with a packet
 * timecode instead of a duration.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrVideoChunk(long dvrTime, int chunkIndex, int duration, DvrPacketHolder packetHolder);
	public DvrChunk createDvrAudioChunk(long dvrTime, int chunkIndex, int duration, DvrPacketHolder packetHolder);
	public DvrChunk createDvrDataChunk(long dvrTime, int chunkIndex, int duration, DvrPacketHolder packetHolder);
	public DvrChunk createDvrOnMetadataChunk(long dvrTime, long packetTimecode, AMFPacket packet);
}
