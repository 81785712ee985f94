/*
 * Live MediaStream that delegates buffering, timecode tracking, codec config storage and
 * packetizer lookup to a single LiveReceiver. init binds the receiver to this stream, sets its
 * latency and packet-rate limits from stream properties, tags it with the stream id and installs
 * it as metadata provider; later data, query and lifecycle calls forward to it. The add*Data
 * methods pass the parent's current per-type size and timecode fields along with the new bytes.
 * startPublishing, stopPublishing and publish do nothing here.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{	    
	/**
	 * Created with the stream but bound to it only when init calls liveReceiver.init(this).
	 */
	protected LiveReceiver liveReceiver=new LiveReceiver();

	public MediaStreamLive()
	{
		super();
	}

	@Override
	public void init(MediaStreamMap streamMap,int streamid,WMSProperties properties)
	{
	    super.init(streamMap,streamid,properties);
	
	    this.liveReceiver.init(this);
	
    	// 8000 and 200 are passed as the fallback values when the properties give none.
    	int latency=getProperties().getPropertyInt(FileChunk.toString(4-31, ""), 8000);
	    this.liveReceiver.setMaximumLiveLatency(latency);
	
	    int packetsPerSecond=getProperties().getPropertyInt(FileChunk.toString(29-3, ""), 200);
	    this.liveReceiver.setMaximumPacketsPerSecond(packetsPerSecond);
	
	    // The receiver's source id is the stream id.
	    this.liveReceiver.setSrc(streamid);
	
    	// Metadata requests on this stream are answered by the receiver.
    	setMetaDataProvider(this.liveReceiver);
	}

    public void startPublishing()
    {
    }

    public void stopPublishing()
    {
    }

    public int getVideoMissing()
    {
    	// Missing byte counts are derived by the receiver from the parent's recorded size for the
    	// same media type.
    	return this.liveReceiver.getVideoMissing(super.videoSize);
    }

    public int getDataMissing()
    {
    	return this.liveReceiver.getDataMissing(super.dataSize);
    }

    public int getAudioMissing()
    {
    	return this.liveReceiver.getAudioMissing(super.audioSize);
    }

    public void addVideoData(byte[] data,int size,int timecode)
    {
    	// The parent's current video size and timecode fields are handed over with each chunk;
    	// audio and data calls below follow the same rule.
    	this.liveReceiver.addVideoData(data,size,timecode,super.videoSize,super.videoTC);
    }

    public void addDataData(byte[] data,int size,int timecode)
    {
    	this.liveReceiver.addDataData(data,size,timecode,super.dataSize,super.dataTC);
    }

    public void addAudioData(byte[] data,int size,int timecode)
    {
    	this.liveReceiver.addAudioData(data,size,timecode,super.audioSize,super.audioTC);
    }

    public long getMaxTimecode()
    {
    	return this.liveReceiver.getMaxTimecode();
    }

    public int getPacketCount()
    {
    	return this.liveReceiver.getPacketCount();
    }

    public AMFPacket getLastPacket()
    {
    	return this.liveReceiver.getLastPacket();
    }

    public AMFPacket getLastKeyFrame()
    {
    	return this.liveReceiver.getLastKeyFrame();
    }

	public List<AMFPacket> getPlayPackets()
    {
    	return this.liveReceiver.getPlayPackets();
    }

    public void trim()
    {
    	this.liveReceiver.trim();
    }

    public void publish()
    {
    }

    @Override
    public void shutdown()
    {
    	// The receiver is shut down before the parent; close below uses the same order.
    	this.liveReceiver.shutdown();

    	super.shutdown();
    }

    @Override
    public void close()
    {
    	this.liveReceiver.close();

    	super.close();
    }
    
    public void resetTimecodes()
    {
        this.liveReceiver.resetTimecodes();
    }
    
	@Override
	public void updateLoggingValues()
	{
	    super.updateLoggingValues();

	    // Receiver values are refreshed only for publishing streams, and RTP session values only
	    // when both an RTP stream and its session exist.
	    if (!isPlay())
	    {
    		liveReceiver.updateLoggingValues();
	    }
		RTPStream rtpStream = getRTPStream();
		if (rtpStream == null)
			return;
		RTPSession rtpSession = rtpStream.getSession();
		if (rtpSession == null)
			return;
	    rtpSession.updateLoggingValues();
	}    
    
	/**
	 * Timecode getters below read the receiver's received, sent and flushed state for each media
	 * type.
	 */
	public long getTimecodeOffset() { return this.liveReceiver.getTimecodeOffset(); };

	public long getLastReceivedAudioTC() { return this.liveReceiver.getLastReceivedAudioTC(); };
	public long getLastReceivedVideoTC() { return this.liveReceiver.getLastReceivedVideoTC(); };
	public long getLastReceivedDataTC() { return this.liveReceiver.getLastReceivedDataTC(); };
	public long getLastSentAudioTC() { return this.liveReceiver.getLastSentAudioTC(); };
	public long getLastSentVideoTC() { return this.liveReceiver.getLastSentVideoTC(); };
	public long getLastSentDataTC() { return this.liveReceiver.getLastSentDataTC(); };
	public long getLastFlushAudioTC(){ return this.liveReceiver.getLastFlushAudioTC(); };
	public long getLastFlushVideoTC(){ return this.liveReceiver.getLastFlushVideoTC(); };
	public long getLastFlushDataTC(){ return this.liveReceiver.getLastFlushDataTC(); };
	public long getLastFlushTimecode(){ return this.liveReceiver.getLastFlushTimecode(); };
	public long getLastFlushRTTimecode(){ return this.liveReceiver.getLastFlushRTTimecode(); };
	public long getLastFlushTime() { return this.liveReceiver.getLastFlushTime(); };

    public long getLastPacketTC()
    {
    	return this.liveReceiver.getLastPacketTC();
    }

    public long getFirstPacketTC()
    {
    	return this.liveReceiver.getFirstPacketTC();
    }

    /**
     * LiveStreamTranscoderRunner calls this with a media packet's absolute timecode to get a
     * config copy to send ahead of it.
     */
    public AMFPacket getAudioCodecConfigPacket(long newOffset)
    {
    	return this.liveReceiver.getAudioCodecConfigPacket(newOffset);
    }
    
    public AMFPacket getVideoCodecConfigPacket(long newOffset)
    {
    	return this.liveReceiver.getVideoCodecConfigPacket(newOffset);
    }

    public void addAudioCodecConfigPacket(long absTimecode, AMFPacket amfPacket)
    {
    	this.liveReceiver.addAudioCodecConfigPacket(absTimecode, amfPacket);
    }

    public void addVideoCodecConfigPacket(long absTimecode, AMFPacket amfPacket)
    {
    	this.liveReceiver.addVideoCodecConfigPacket(absTimecode, amfPacket);
    }
    
    public void flush()
    {
    	this.liveReceiver.flush();
    }

    public void startAudioPacket()
    {
    	this.liveReceiver.startAudioPacket();
    }

    public void startVideoPacket()
    {
    	this.liveReceiver.startVideoPacket();
    }

    public void startDataPacket()
    {
    	this.liveReceiver.startDataPacket();
    }
    
    public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
    {
    	return liveReceiver.getLiveStreamPacketizer(name);
    }
    
    public int getPublishVideoCodecId()
    {
    	// Publish codec ids are held by the receiver, so getters and setters here read and write
    	// its state.
    	return liveReceiver.getVideoCodecId();
    }
    
    public int getPublishAudioCodecId()
    {
		return liveReceiver.getAudioCodecId();
    }
    
    public void setPublishVideoCodecId(int videoCodec)
    {
    	liveReceiver.setVideoCodecId(videoCodec);
    }
    
    public void setPublishAudioCodecId(int audioCodec)
    {
    	liveReceiver.setAudioCodecId(audioCodec);
    }

	public boolean isPublishStreamReady(boolean isPlaying, boolean isPaused)
	{
		// Readiness depends on the receiver and the caller's playing and paused flags.
		return liveReceiver.isPublishStreamReady(isPlaying, isPaused);
	}	
}
