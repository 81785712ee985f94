/*
 * Declares the calls a chunk writer accepts: opening a chunk with a stream mode, group id, variant
 * and packet timecode, adding packet holders, and closing it at a timecode, plus codec info
 * setters and flags for which media it packetizes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int chunkGroupId, int chunkVariant, long packetTimecode);

	public void endChunk(long timecode);

	public void addToChunk(CupertinoPacketHolder holder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
