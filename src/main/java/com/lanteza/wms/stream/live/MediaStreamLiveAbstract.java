/*
 * Implements a published live stream that passes all incoming media to a live receiver. init()
 * builds the receiver or reuses one already set, binds it to this stream and its id, and registers
 * it as the metadata provider when it can act as one. After that, the packet, codec and timecode
 * methods forward to the receiver, passing it the inherited per-track size and timecode fields.
 * close() and shutdown() stop the receiver before the base stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * A subclass may set this field before init() to use its own receiver. No other method checks
	 * it for null, so init() must run first.
	 */
	protected ILiveReceiver liveReceiver = null;

	public void init(MediaStreamMap streamMap, int streamId, WMSProperties properties)
	{
		super.init(streamMap, streamId, properties);

		if (liveReceiver == null)
			liveReceiver = new LiveReceiver();
		// Every init() call binds the receiver, including one that was set in advance.
		liveReceiver.init(this);
		liveReceiver.setSrc(streamId);

		if (liveReceiver instanceof IMediaStreamMetaDataProvider)
			setMetaDataProvider((IMediaStreamMetaDataProvider)liveReceiver);
	}

	/**
	 * These publish hooks do nothing in this class, and subclasses may override them.
	 */
	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	public void publish()
	{
	}

	/**
	 * Passes the size of the packet being received, from the inherited audioSize field, so the
	 * receiver can work out how many bytes are still due.
	 */
	public int getAudioMissing()
	{
		return liveReceiver.getAudioMissing(audioSize);
	}

	public int getVideoMissing()
	{
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		return liveReceiver.getDataMissing(dataSize);
	}

	/**
	 * The receiver gets the chunk together with the full packet size and the packet's timecode,
	 * both of which come from the base stream's fields.
	 */
	public void addAudioData(byte[] data, int offset, int size)
	{
		liveReceiver.addAudioData(data, offset, size, audioSize, audioTC);
	}

	public void addVideoData(byte[] data, int offset, int size)
	{
		liveReceiver.addVideoData(data, offset, size, videoSize, videoTC);
	}

	public void addDataData(byte[] data, int offset, int size)
	{
		liveReceiver.addDataData(data, offset, size, dataSize, dataTC);
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}

	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}

	public boolean isPublishStreamReady(boolean hasAudio, boolean hasVideo)
	{
		return liveReceiver.isPublishStreamReady(hasAudio, hasVideo);
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	public void trim()
	{
		liveReceiver.trim();
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// The receiver's logging values are updated only when this stream is not a play stream.
		if (!isPlay())
			liveReceiver.updateLoggingValues();
	}

	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}
}
