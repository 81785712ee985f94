/*
 * Republishes another live stream from the same application instance through a Publisher, one
 * batch each time play is polled. The constructor records the sequence number and absolute
 * timecode of that stream's newest packet. The first play call picks a start point: the newest
 * packet plus the last keyframe, or, when startOnPreviousKeyFrame is set, an earlier keyframe
 * inside a buffer window. Each later call forwards the packets whose sequence numbers follow
 * lastSeq. sendPacket rebases every timecode against lastTimecode and adds timeOffset, sending
 * stream metadata once and each codec config packet once before the first media of its kind.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every rebased timecode just before it is handed to the publisher.
	 */
	private long timeOffset = 0;
	private String streamName = null;
	private boolean firstPlay = true;
	/**
	 * lastSeq is the sequence number of the last forwarded packet; lastTimecode is the absolute
	 * timecode that maps to output time zero.
	 */
	private long lastSeq = -1;
	private long lastTimecode = -1;
	private long realTimeStart = -1;
	/**
	 * While true, video packets that are not keyframes are dropped; it is set again whenever the
	 * buffer has lost packets since lastSeq.
	 */
	private boolean waitingForKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	private long duration = 0;
	private boolean running = true;
	private long startTimeMillis = -1;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Window, in packet timecode units, searched backwards for an earlier keyframe; gaps are
	 * summed as in play.
	 */
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Span from the chosen earlier keyframe to the newest video packet, set on the first play;
	 * later calls hold back that much recent video.
	 */
	private long keyFrameOffset = 0;
	
	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;

		IMediaStream liveStream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		// When the stream is missing or empty, lastSeq and lastTimecode stay -1 and debugEnabled
		// stays false.
		if (liveStream == null)
			return;

		List<AMFPacket> playPackets = liveStream.getPlayPackets();
		if (playPackets.size() == 0)
			return;

		AMFPacket lastPacket = playPackets.get(playPackets.size()-1); 

		lastSeq = lastPacket.getSeq();
		lastTimecode = lastPacket.getAbsTimecode();
		
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	public void close()
	{
	}

	public boolean play(Publisher publisher)
	{
		MediaStreamMap streamMap = publisher.getAppInstance().getStreams();
		long currentTimeMillis = System.currentTimeMillis();
		if (startTimeMillis < 0)
			startTimeMillis = currentTimeMillis;
		
		// A duration of zero means no limit; once it has elapsed, running stays false and nothing
		// more is forwarded.
		if (duration > 0 && currentTimeMillis-startTimeMillis >= duration)
		{
			running = false;
		}
		else
		{
			IMediaStream liveStream = streamMap.getStream(streamName);
			if (liveStream != null)
			{
				List<AMFPacket> playPackets = liveStream.getPlayPackets();
				if (playPackets.size() > 0)
				{
					if (realTimeStart < 0)
						realTimeStart = currentTimeMillis;
					
					if (firstPlay)
					{
						// Default start: the newest packet, with the stream's last keyframe sent
						// separately ahead of it.
						AMFPacket startPacket = playPackets.get(playPackets.size()-1); 
						AMFPacket keyNALUPacket = liveStream.getLastKeyFrame(); // Latest keyframe packet
						
						if (startOnPreviousKeyFrame)
						{
							long lastTimecode = -1;
							long bufferTime = 0;

							// Walk back through the video packets (type 9) looking for an earlier keyframe
							for (int i=playPackets.size()-1; i>=0; i--)
							{
								AMFPacket playPacket = playPackets.get(i);
								
								if (playPacket == null || playPacket.getType() != 9)
									continue;
								
						        long timecode = playPacket.getAbsTimecode();

						        if (lastTimecode >= 0)
						        {
						        	long packetDelta = lastTimecode - timecode;
						        	if (packetDelta < 0)
						        		packetDelta = 0;
						        	if (packetDelta > 1500)
						        		packetDelta = 33;
						        	bufferTime += packetDelta;
						        	if (bufferTime >= startOnPreviousBufferTime)
						        		break;
								}
						        
								lastTimecode = timecode;
								
								if (FLVUtils.isVideoKeyFrame(playPacket))
								{
									startPacket = playPacket;
									// The earlier keyframe is sent by the normal forwarding loop,
									// so the latest keyframe is not sent separately.
									keyNALUPacket = null;
									
								    long backBufferTime = timecode;
								    long lastNaluTimecode = timecode;

								    // Sums clamped gaps from the keyframe forward to the newest
								    // video packet. For a keyframe at 1000 followed by video at
								    // 1040 and 1080, keyFrameOffset becomes 80.
								    for (int j=i+1; j<playPackets.size(); j++)
									{
										AMFPacket nextPlayPacket = playPackets.get(j);
										
										if (nextPlayPacket == null || nextPlayPacket.getType() != 9)
											continue;
										
								        long nextTimecode = nextPlayPacket.getAbsTimecode();
					        			long packetDelta = nextTimecode - lastNaluTimecode;
				        				if (packetDelta < 0)
				        					packetDelta = 0;
				        				if (packetDelta > 1500)
				        					packetDelta = 33;
						        		backBufferTime += packetDelta;
								       
						        		lastNaluTimecode = nextTimecode;
								    }
							        
									keyFrameOffset = backBufferTime - timecode;
									
									break;
								}
							}
						}

						if (startPacket != null)
						{
							// Setting lastSeq one below the start makes the forwarding loop
							// include startPacket, and lastTimecode makes that packet leave at
							// timecode zero plus timeOffset.
							lastSeq = startPacket.getSeq()-1; // Start at last packet so get the latest increment
							lastTimecode = startPacket.getAbsTimecode();
						}

						if (keyNALUPacket != null)
						{
							// The null packet goes out as empty audio at rebased time 0 and
							// triggers the one-time metadata; the keyframe then follows at time 0
							// with its video config.
							sendPacket(liveStream, publisher, null, lastTimecode);
							sendPacket(liveStream, publisher, keyNALUPacket, lastTimecode);
						}
						
						firstPlay = false;
					}
					
					AMFPacket lastPacket = playPackets.get(playPackets.size()-1);
					
					if (lastPacket.getSeq() != lastSeq)
					{
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.getChars("", 23*43)+playPackets.size()+""+lastPacket.getSeq()+""+lastSeq);
						// Assumes consecutive sequence numbers: with 50 buffered packets, newest
						// seq 1000 and lastSeq 990, forwarding starts at index 40. If more packets
						// arrived than the buffer holds, forwarding restarts at 0 and waits for a
						// keyframe.
						int startIndex = (int)(playPackets.size() - (lastPacket.getSeq()-lastSeq)); 
						
						if (startIndex < 0)
						{
							waitingForKeyFrame = true;
							startIndex = 0;
						}
						
						int endIndex = playPackets.size();
					
						// Walks back from the newest video and moves endIndex earlier until about
						// keyFrameOffset of video is excluded, so output stays that far behind the
						// live edge.
						if (keyFrameOffset > 0)
						{
							long lastTimecode = -1;
							long backBufferTime = 0;

							for (int i=playPackets.size()-1; i>=0; i--)
							{
								AMFPacket playPacket = playPackets.get(i);
								
								if (playPacket == null || playPacket.getType() != 9)
									continue;
								
						        long timecode = playPacket.getAbsTimecode();

						        if (lastTimecode >= 0)
						        {
						        	long packetDelta = lastTimecode - timecode;
						        	if (packetDelta < 0)
						        		packetDelta = 0;
						        	if (packetDelta > 1500)
						        		packetDelta = 33;
						        	backBufferTime += packetDelta;
						        	if (backBufferTime >= keyFrameOffset-1)
						        		break;
						        	endIndex = i+1;
								}
						        
								lastTimecode = timecode;
							}
						}
					
						// Skipped non-keyframes leave lastSeq unchanged; forwarded packets use
						// their own timecode because -1 is passed.
						for (int i=startIndex; i<endIndex; i++)
						{
							AMFPacket playPacket = playPackets.get(i);
							
							if (waitingForKeyFrame && playPacket.getType() == 9)
							{
								if (!FLVUtils.isVideoKeyFrame(playPacket))
									continue;
								else
									waitingForKeyFrame = false;
							}
							
							sendPacket(liveStream, publisher, playPacket, -1);
							lastSeq = playPacket.getSeq();
						}
					}
						
					
				}
			}
		}

		return running;
	}

	private final void sendPacket(IMediaStream liveStream, Publisher publisher, AMFPacket playPacket, long absTimecode)
	{
		// Output time is relative to lastTimecode: with lastTimecode 5000, a packet at 5040 goes
		// out at 40 plus timeOffset, and packets older than the start are dropped.
		long timecode = (absTimecode >= 0 ? absTimecode : playPacket.getAbsTimecode())-lastTimecode;
		if (timecode < 0)
			return;
		
		timecode += timeOffset;

		// Runs on the first packet to pass the timecode check; the flag is cleared even when
		// sendOnMetadata is false or the provider throws. onStreamStart receives -1 when called
		// from the forwarding loop.
		if (metadataPending)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = liveStream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaDataList, absTimecode);
						for(AMFPacket metaDataPacket : metaDataList)
						{
							if (metaDataPacket != null && metaDataPacket.getSize() > 0)
							{
								byte[] data = metaDataPacket.getData();
								if (data == null)
									continue;
								
								if (debugEnabled)
									WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.toString(200 / 50, "")+timecode);
								
								publisher.addDataData(data, data.length, timecode);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.getChars("", 696 / 109)+e.toString());
					e.printStackTrace();						
				}
			}
			metadataPending = false;
		}
		
		if (playPacket == null)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.toString(69 + 65 + 35, "")+timecode+Base64.getChars("", 34 - 44));
			publisher.addAudioData(new byte[0], 0, timecode);
		}
		else
		{
			switch (playPacket.getType())
			{
				case 9 : { // video
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.getChars("", 8 - 45)+(FLVUtils.isVideoKeyFrame(playPacket) ? "" : "")+""+timecode+""+playPacket.getSeq());
					if (videoConfigPending)
					{
						// The config packet is looked up for this packet's absolute time and sent
						// at the same output time; the flag clears even if none is found.
						AMFPacket videoCodecConfigPacket = liveStream.getVideoCodecConfigPacket(playPacket.getAbsTimecode());
						if (videoCodecConfigPacket != null)
							publisher.addVideoData(videoCodecConfigPacket.getData(), videoCodecConfigPacket.getSize(), timecode);
						videoConfigPending = false;
					}
					publisher.addVideoData(playPacket.getData(), playPacket.getSize(), timecode);
				}
				break;
				case 8: { // audio
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.toString(120 - 77, "")+timecode+""+playPacket.getSeq());
					if (audioConfigPending)
					{
						AMFPacket audioCodecConfigPacket = liveStream.getAudioCodecConfigPacket(playPacket.getAbsTimecode());
						if (audioCodecConfigPacket != null)
							publisher.addAudioData(audioCodecConfigPacket.getData(), audioCodecConfigPacket.getSize(), timecode);
						audioConfigPending = false;
					}
					publisher.addAudioData(playPacket.getData(), playPacket.getSize(), timecode);
				}
				break;
				case 15: // data (AMF3)
				case 18: { // data
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.toString(7 + 87, "")+timecode+""+playPacket.getSeq());
					publisher.addDataData(playPacket.getData(), playPacket.getSize(), timecode);
				}
				break;
			}
		}
	}
	
	/**
	 * A live source cannot be repositioned, so both seek forms report false.
	 */
	public boolean seek(long timecode)
	{
		return false;
	}

	public boolean seek(long timecode, int flags)
	{
		return false;
	}

	/**
	 * Get the stream duration when this provider has a fix length, otherwise zero for infinite.
	 */
	public long getDuration()
	{
		return duration;
	}
	
	/**
	 * Set the length of the stream that will be published. (default = zero (infinite)).
	 */
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.realTimeStart = realTimeStartTime;
	}

	/**
	 * @return The flag determining whether the stream subscriber will start playback of the stream on an earlier keyframe.
	 */
	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	/**
	 * Sets the flag determining whether the stream subscriber will start playback of the stream on an earlier keyframe
	 */
	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	/**
	 * @return The amount of time to buffer on startOnPreviousKeyFrame
	 */
	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	/**
	 * Sets the amount of time to buffer on startOnPreviousKeyFrame
	 * @param startOnPreviousBufferTime - the new startOnPreviousBufferTime
	 */
	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}
}
