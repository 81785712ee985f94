/*
 * Receives parsed audio stream data: metadata and header maps, and AAC codec config and frames
 * with a timecode offset. It also receives MP3 frames with their rate and channel indexes and
 * their header and trailer bytes, plus a trim signal. The maps are raw types.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

@SuppressWarnings("rawtypes")
public interface IShoutCastFrameReceiver
{
	public void onMetaData(Map metaData);
	public void onHeaderData(Map headerData);
	public void onCodecConfigAAC(AACFrame aacFrame, byte[] data, long timecodeOffset);
	public void onFrameAAC(AACFrame aacFrame, byte[] data, long timecodeOffset);
	public void onFrameMP3(int samplingRateIndex, int bitRateIndex, int channelConfig, byte[] frameData, byte[] mp3header, byte[] mp3trailer);
	public void onTrim();
}
