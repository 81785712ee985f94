/*
 * Adapts a media stream for recording by handing nearly every operation to the one RecordReceiver
 * built in the constructor. The base stream is initialized first, then two boolean stream
 * properties are copied into the receiver before its own init runs. Incoming audio, video and data
 * packets go to the receiver together with the stream's inherited size and timecode fields, and
 * the missing-byte queries pass those same sizes.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	private RecordReceiver recordReceiver = null;

	public MediaStreamRecord()
	{
		recordReceiver = new RecordReceiver(this);
	}

	@Override
	public void init(MediaStreamMap streamMap, int streamId, WMSProperties streamProps)
	{
		super.init(streamMap, streamId, streamProps);

		// Both flags default to false when the property is absent, and the receiver's init runs
		// only after both have been set.
		boolean versionFile = getProperties().getPropertyBoolean(Base64.getChars("", 33 * 31), false);
		boolean waitForKeyFrame = getProperties().getPropertyBoolean(Base64.getChars("", -61 - -18), false);

		recordReceiver.setVersionFile(versionFile);
		recordReceiver.setWaitForVideoKeyFrame(waitForKeyFrame);
		recordReceiver.init();
	}

	public void resetRecord()
	{
		recordReceiver.resetRecord();
	}

	public void addVideoData(byte[] data, int ts, int tc)
	{

		recordReceiver.addVideoData(data, ts, tc, videoSize, videoTC);
	}

	public void addDataData(byte[] data, int ts, int tc)
	{

		recordReceiver.addDataData(data, ts, tc, dataSize, dataTC);
	}

	public void addAudioData(byte[] data, int ts, int tc)
	{

		recordReceiver.addAudioData(data, ts, tc, audioSize, audioTC);
	}

	public int getAudioMissing()
	{
		return recordReceiver.getAudioMissing(audioSize);
	}

	public int getVideoMissing()
	{
		return recordReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		return recordReceiver.getDataMissing(dataSize);
	}

	public void publish()
	{

		recordReceiver.publish();
		// This class's own reset() is empty, so the base reset is called directly to clear
		// inherited state once the receiver has published.
		super.reset();
	}

	public void trim()
	{
	}

	/**
	 * Playback is never started from this stream, so this always reports false.
	 */
	public boolean play()
	{
		return false;
	}

	public void resetNoLookup()
	{
	}

	/**
	 * Left empty so a general reset leaves the stream state alone; publish reaches the base reset
	 * directly.
	 */
	@Override
	public void reset()
	{
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Receiver logging values are refreshed only when not playing, matching the choice made in
		// length and size.
		if (!isPlay())
		{
			recordReceiver.updateLoggingValues();
		}
	}

	@Override
	public double length()
	{
		// While the stream is playing the base class answers; otherwise the receiver's recorded
		// length is used. size follows the same rule.
		double ret = isPlay() ? super.length() : recordReceiver.length();
		return ret;
	}

	@Override
	public long size()
	{
		long ret = isPlay() ? super.size() : recordReceiver.size();
		return ret;
	}

	public void startPublishing()
	{
		recordReceiver.startPublishing();
	}

	public void stopPublishing()
	{
		recordReceiver.stopPublishing();
	}

	public void setVersionFile(boolean versionFile)
	{
		recordReceiver.setVersionFile(versionFile);
	}

	public void startAudioPacket()
	{
		recordReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		recordReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		recordReceiver.startDataPacket();
	}

	public int getPublishVideoCodecId()
	{
		return recordReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return recordReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		recordReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		recordReceiver.setAudioCodecId(audioCodecId);
	}
}
