/*
 * Declares what a chunk writer offers: starting, adding packet holders to and ending a chunk,
 * taking audio and video codec info, resetting the stream, and saying which track kinds and codec
 * IDs it accepts.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ILiveStreamPacketizerChunkWriter {
	public void startChunk(int currentReadVersion, int stagger, int bitrate, long chunkStartTime);
	public void endChunk(long chunkDuration);
	public void addToChunk(LiveStreamPacketizerPacketHolder dataSink);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public void resetStream();
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public boolean isValidAudioCodec(int codec);
	public boolean isValidVideoCodec(int codec);
}
