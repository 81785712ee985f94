/*
 * Turns a repeated Smooth Streaming feed back into a live packetizer on this server. Video packets
 * are collected into a chunk-sized buffer, and each full chunk is deserialized into a
 * SmoothStreamingRepeaterHolder whose type selects which fragment call is made on this stream's
 * LiveStreamPacketizerSmoothStreaming. Audio and data packets only move level counters that wrap
 * at their buffer size. The first video packet after init or a reset drops and re-requests the
 * packetizer, marking it as a repeater edge, and close removes it. init must run before any add
 * method, since the other members read the stream, name and packetizer id it sets.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	/**
	 * Logger key shared by every log call in this receiver.
	 */
	private static final Class<SmoothStreamerLiveRepeaterReceiver> receiverClass = SmoothStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream mediaStream = null;
	/**
	 * Holds one chunk of video bytes; it is allocated on demand and released after each full chunk
	 * so the next chunk starts empty.
	 */
	private byte videoBuffer[] = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance=null;
	private int pendingCount=0;
	/**
	 * Stays true until the first video packet after init or a reset, so that packet triggers
	 * resetPacketizerEdge exactly once.
	 */
	private boolean firstVideoPacket = true;
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		this.appInstance = stream.getStreams().getAppInstance();
		this.streamName = mediaStream.getName();
		// The raw stream name is parsed as an id string, and only its name part is kept.
		String decodedStreamName=MediaCasterItem.parseIdString(this.streamName).getName(); 
		
		// When the parsed name contains the marker from FileChunk.toString, it is decoded as a
		// stream URL; if decoding returns null, the raw name from getName stays in place rather
		// than the parsed one.
		if (decodedStreamName.indexOf(FileChunk.toString(147 / 39, "")) >= 0)
		{
			String stringName = LiveMediaStreamURL.decodeURLToStreamName(decodedStreamName);
			if (stringName != null)
				this.streamName = stringName;
		}
		else
			this.streamName = decodedStreamName;
		
		// This id, together with streamName, is the key for every packetizer lookup and removal in
		// this class.
		this.packetizerId = this.mediaStream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		// Log context made of the application name, instance name and stream name, joined with no
		// separator.
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}

	/**
	 * Clears per-stream receive state so the next video packet reallocates the buffer and runs the
	 * edge reset again.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(receiverClass).info(FileChunk.toString(-59 - 4, "")+getContextStr()+""+packetizerId);
		videoBuffer = null;
		
		pendingCount = 0;

		firstVideoPacket = true;
	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(receiverClass).info(Base64.getChars("", -11 - 62)+getContextStr()+""+streamName+""+packetizerId);
		
		MediaStreamMap streams = mediaStream.getStreams();

		// Removes this stream's packetizer before the local state is cleared.
		streams.removeLiveStreamPacketizer(streamName, packetizerId);	
		
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		
		// A timecode reset also restarts buffering and forces the edge reset on the next video
		// packet.
		internalResetStream();
	}
	
	private final void resetPacketizerEdge()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(receiverClass).info(FileChunk.toString(706 / 185, "")+getContextStr()+""+streamName+""+packetizerId);
		// Removal and re-fetch happen under the map's packetizer lock, so other code holding the
		// same lock cannot run between them.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerId);
			// Fetched with the flag set to true right after removal, then flagged as a repeater
			// edge.
			ILiveStreamPacketizer iPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId,true);
			iPacketizer.setRepeaterEdge(true);
		}
	}
	
	public int getAudioMissing(int chunkTime)
	{
		// Space left before the audio level reaches chunkTime; for chunkTime 10 and a level of 8,
		// this returns 2.
		return chunkTime - super.audioLevel;
	}
	
	public int getDataMissing(int chunkTime)
	{
		return chunkTime - super.dataLevel;
	}
	
	public int getVideoMissing(int chunkTime)
	{
		return chunkTime - super.videoLevel;
	}
	
	public void addAudioData(byte[] audioData, int size, int packetSize,int bufferSize,long timecode)
	{
		// Only bytes are counted and the payload is not kept; with packetSize 4 and bufferSize 10,
		// the level goes 4, 8, then 12, which wraps to 0.
		super.audioLevel += packetSize;

		if (super.audioLevel >= bufferSize)
		{
			super.audioLevel = 0;
		}
	}
	
	public void addDataData(byte[] inBuf, int len, int chunkTimeMS,int bufferTimeMS,long timecode)
	{
		// Same wrapping counter as audio, but advanced by chunkTimeMS; the data bytes are dropped.
		super.dataLevel += chunkTimeMS;
		
		if (super.dataLevel >= bufferTimeMS)
		{
			super.dataLevel = 0;
		}
	}

	private final void allocateVideoBuffer(int bufferSize)
	{
		// Allocates only when empty, so the buffer length is the chunkSize of the first packet of
		// a chunk, and later chunkSize values for that chunk do not resize it.
		if (videoBuffer == null)
		{
			videoBuffer = new byte[bufferSize];
			super.videoLevel = 0;
		}
	}
	
	public void addVideoData(byte[] videoData, int offset, int packetSize,int chunkSize,long timecode)
	{
		// first packet in the stream so reset the packetizer
		if (firstVideoPacket)
		{
			resetPacketizerEdge();
			firstVideoPacket = false;
		}
		
		allocateVideoBuffer(chunkSize);
		
		try
		{
			// Appends the packet at the current level; if it does not fit, the exception is logged
			// and the level still advances below.
			System.arraycopy(videoData, offset, videoBuffer, super.videoLevel, packetSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(receiverClass).error(Base64.getChars("", -41 - -39)+getContextStr()+""+packetizerId+FileChunk.toString(-48 + 98, "")+e.toString());
		}
		
		// The level advances even after a failed copy, so a chunk still completes once chunkSize
		// is reached.
		super.videoLevel += packetSize;
		
		int repeaterType = -1;
		
		try
		{
			// The holder is decoded only once the level reaches chunkSize; for chunkSize 100 and
			// 50-byte packets, that happens on the second packet.
			if (super.videoLevel >= chunkSize && videoBuffer != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();
				
				ILiveStreamPacketizer iPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
				
				if (iPacketizer != null && iPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
				{
					LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)iPacketizer;
					// The packetizer is touched with the current time on every completed chunk.
					liveStreamPacketizerSmoothStreaming.touch(System.currentTimeMillis());

					// The whole buffer is decoded, starting at offset 0.
					SmoothStreamingRepeaterHolder holder = SmoothStreamingRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
					if (holder != null)
					{
						repeaterType = holder.getRepeaterType();
					
						// Type 100 is a control message; only a message equal to the
						// Base64.getChars value makes the packetizer be removed and re-fetched as
						// an edge, as in resetPacketizerEdge.
						if (repeaterType == 100)
						{
							if (holder.getRepeaterMessage().equals(Base64.getChars("", 673 / 105)))
							{
								synchronized(streams.getLiveStreamPacketizerLock())
								{
									streams.removeLiveStreamPacketizer(streamName, packetizerId);
									ILiveStreamPacketizer iPacketizer2 = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
									iPacketizer2.setRepeaterEdge(true);
									LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming2 = (LiveStreamPacketizerSmoothStreaming)iPacketizer2;
								}
							}
						}
						else if (repeaterType == 6)
						{
							// Type 6 is checked before getType, so its key info reaches the
							// packetizer whatever the holder's type.
							liveStreamPacketizerSmoothStreaming.setPlayReadKeyInfo(holder.getPlayReadyKeyInfo());
						}
						else if (holder.getType() == 9)
						{
							// Holders of type 9 drive the video fragment calls, with codes 1 to 5
							// mapped to start, add packet, set header, end and clear; any other
							// code is logged.
							switch(repeaterType)
							{
								case 1:
									liveStreamPacketizerSmoothStreaming.startFragmentVideo(holder.getStartTime());
									break;
								case 2:
									liveStreamPacketizerSmoothStreaming.addFragmentVideoMediaPacket(holder.getStartTime(), holder.getMediaPacket());
									break;
								case 3:
									liveStreamPacketizerSmoothStreaming.setFragmentVideoHeader(holder.getStartTime(), holder.getFragmentHeader(), holder.getMediaInfoVideo());
									break;
								case 4:
									liveStreamPacketizerSmoothStreaming.endFragmentVideo(holder.getStartTime(), holder.getEndTime());
									break;
								case 5:
									liveStreamPacketizerSmoothStreaming.clearFragmentVideo();
									break;
								default:
									WMSLoggerFactory.getLogger(receiverClass).error(Base64.getChars("", 9 * 59)+repeaterType+""+getContextStr()+""+packetizerId+"");
									break;
							}
						}
						else if (holder.getType() == 8)
						{
							// Holders of type 8 map the same codes 1 to 5 onto the audio fragment
							// calls.
							switch(repeaterType)
							{
								case 1:
									liveStreamPacketizerSmoothStreaming.startFragmentAudio(holder.getStartTime());
									break;
								case 2:
									liveStreamPacketizerSmoothStreaming.addFragmentAudioMediaPacket(holder.getStartTime(), holder.getMediaPacket());	
									break;
								case 3:
									liveStreamPacketizerSmoothStreaming.setFragmentAudioHeader(holder.getStartTime(), holder.getFragmentHeader(), holder.getMediaInfoAudio());
									break;
								case 4:
									liveStreamPacketizerSmoothStreaming.endFragmentAudio(holder.getStartTime(), holder.getEndTime());
									break;
								case 5:
									liveStreamPacketizerSmoothStreaming.clearFragmentAudio();
									break;
								default:
									WMSLoggerFactory.getLogger(receiverClass).error(Base64.getChars("", 37 * 23)+repeaterType+""+getContextStr()+""+packetizerId+"");
									break;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while decoding or dispatching is logged with the repeater type, which is
			// still -1 if the failure came before the holder was read.
			WMSLoggerFactory.getLogger(receiverClass).error(Base64.getChars("", 20 + 21)+repeaterType+""+getContextStr()+""+packetizerId+Base64.getChars("", -5 - -1)+e.toString());
		}
		
		// After a full chunk, the level and buffer are cleared even if decoding failed, so a bad
		// chunk is dropped rather than retried.
		if (super.videoLevel >= chunkSize)
		{
			super.videoLevel = 0;
			videoBuffer = null;
		}
	}
}
