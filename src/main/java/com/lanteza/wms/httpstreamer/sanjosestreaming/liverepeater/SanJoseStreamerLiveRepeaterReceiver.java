/*
 * Receives a repeated live stream on an edge server and feeds it into the local packetizer. Audio
 * and data input are only counted, never stored. Video bytes are collected into one buffer until a
 * whole packet of packetSize bytes has arrived. That buffer is then deserialized into a
 * SanJoseRepeaterHolder and passed on, by its repeater type, to the LiveStreamPacketizerSanJose
 * registered under streamName and packetizerName. The first video data after init, close or
 * resetTimecodes first replaces that packetizer with a fresh one marked as a repeater edge.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> logClass = SanJoseStreamerLiveRepeaterReceiver.class;

	private IMediaStream stream = null;
	/**
	 * Holds the bytes of the video packet being collected. It is sized to packetSize by the first
	 * piece and set back to null once the packet is complete, so the next piece allocates a fresh
	 * buffer.
	 */
	private byte[] repeaterBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int chunkCount = 0;
	/**
	 * Stays true until the first video data after init or a reset. While it is true, addVideoData
	 * calls setupRepeaterEdge before it handles the data.
	 */
	private boolean needsInit = true;
	
	public SanJoseStreamerLiveRepeaterReceiver()
	{
		super();
	}

	public void init(IMediaStream inStream)
	{		
		super.init(inStream);
		this.stream = inStream;
		this.appInstance = this.stream.getStreams().getAppInstance();
		this.streamName = this.stream.getName();
		String name = MediaCasterItem.parseIdString(this.streamName).getName();
		// The name parsed from the id is decoded only when it contains the marker string. If
		// decoding returns null, streamName keeps the stream's full name instead of the parsed
		// name.
		if (name.indexOf(FileChunk.toString(1116/243,"")) >= 0)
		{
			String streamNameDecoded = LiveMediaStreamURL.decodeURLToStreamName(name);
			if (streamNameDecoded != null)
				this.streamName = streamNameDecoded;
		}
		else
			this.streamName = name;
		this.packetizerName = this.stream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		return this.appInstance.getApplication().getName()+ ""+this.appInstance.getName()+ ""+this.streamName;
	}
	
	/**
	 * Drops any partly collected packet and sets needsInit again, so the next video data rebuilds
	 * the repeater-edge packetizer. Both close and resetTimecodes call it.
	 */
	protected void internalResetStream()
	{		
		WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("",80+52)+this.getContextStr()+ ""+this.packetizerName);
		this.repeaterBuffer = null;
		this.chunkCount = 0;
		this.needsInit = true;
	}

	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(19+72,"")+this.getContextStr()+ ""+this.streamName+ ""+this.packetizerName);
		// Removes this stream's packetizer from the stream map before the state is reset.
		this.stream.getStreams().removeLiveStreamPacketizer(this.streamName, this.packetizerName);
		internalResetStream();
	}

	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	/**
	 * Removes the existing packetizer for this stream and packetizer name, fetches it again and
	 * marks the new one as a repeater edge. Holding the map's packetizer lock keeps the remove and
	 * the re-fetch together for any other code that takes the same lock.
	 */
	private final void setupRepeaterEdge()
	{
		MediaStreamMap mediaStreams = this.stream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("",11*43)+this.getContextStr()+ ""+this.streamName+ ""+this.packetizerName);
		synchronized (mediaStreams.getLiveStreamPacketizerLock())
		{
			mediaStreams.removeLiveStreamPacketizer(this.streamName, this.packetizerName);

			ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(this.streamName, this.packetizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}
		
	
	/**
	 * Returns how many bytes a packet of len still needs, using the level the base class keeps.
	 * For example, len 1000 with audioLevel 600 gives 400. The data and video versions below work
	 * the same way.
	 */
	public int getAudioMissing(int len)
	{
		return len - super.audioLevel;
	}

	public int getDataMissing(int len)
	{
		return len - super.dataLevel;
	}

	public int getVideoMissing(int len)
	{
		return len - super.videoLevel;
	}

	
	/**
	 * Only advances the level and wraps it to 0 once a packet is complete. For example, with
	 * packetSize 500, pieces of 200, 200 and 100 give levels 200, 400 and then 0. The bytes
	 * themselves are ignored.
	 */
	public void addAudioData(byte[] srcData, int off, int len, int packetSize, long timecode)
	{
		super.audioLevel += len;
		if (super.audioLevel >= packetSize)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] srcData, int off, int len, int packetSize, long timecode)
	{
		super.dataLevel += len;
		if (super.dataLevel >= packetSize)
			super.dataLevel = 0;
	}

	/**
	 * Allocates the buffer only when none exists, and restarts videoLevel at 0 with it. Because of
	 * this, pieces of one packet keep being appended into the same buffer.
	 */
	private final void allocateBuffer(int packetSize)
	{
		if (this.repeaterBuffer == null)
		{
			this.repeaterBuffer = new byte[packetSize];
			super.videoLevel = 0;
		}
	}
	
	/**
	 * Appends each piece at videoLevel. For example, with packetSize 1000, pieces of 600 and 400
	 * fill offsets 0 and 600, and the second piece brings the level to 1000, which triggers
	 * dispatch.
	 */
	public void addVideoData(byte[] srcData, int off, int len, int packetSize, long timecode)
	{
		if (this.needsInit)
		{
			setupRepeaterEdge();
			this.needsInit = false;
		}
		
		this.allocateBuffer(packetSize);

		try
		{
			System.arraycopy(srcData, off, this.repeaterBuffer, super.videoLevel, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(-66-(-53),"")+this.getContextStr()+ ""+this.packetizerName+FileChunk.toString(9+31,"")+e.toString());
		}
		super.videoLevel += len;

		int repeaterType = -1;
		try
		{
			// A packet is handled only once the collected level reaches packetSize.
			if (super.videoLevel >= packetSize && this.repeaterBuffer != null)
			{
				MediaStreamMap mediaStreams = this.stream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(this.streamName, this.packetizerName, true);
				// Other packetizer types are skipped, but the collected packet is still discarded
				// further down.
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
				{
					LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
					liveStreamPacketizerSanJose.touch(System.currentTimeMillis());
					// Deserializes the whole buffer, whose length is the packetSize seen when it
					// was allocated.
					SanJoseRepeaterHolder holder = SanJoseRepeaterHolder.deserialize(this.repeaterBuffer, 0, this.repeaterBuffer.length);
					if (holder != null)
					{
						repeaterType = holder.getRepeaterType();
						switch (repeaterType)
						{
						case 1: // chunk start
							liveStreamPacketizerSanJose.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncUrl(), holder.getEncRepeaterBytes());
						    
						    break;
						case 2: // chunk end
							this.chunkCount = 0;
							liveStreamPacketizerSanJose.endChunkTS(holder.getTimecode());
							break;
						case 3: // chunk data
							this.chunkCount++;
							liveStreamPacketizerSanJose.addToChunkTS(holder.getHolder());
							break;
						case 4: // reset stream
							liveStreamPacketizerSanJose.resetStream();
							break;
						case 5: // video codec info
							liveStreamPacketizerSanJose.setCodecInfoVideo(holder.getCodecInfoVideo());
							break;
						case 6: // audio codec info
							liveStreamPacketizerSanJose.setCodecInfoAudio(holder.getCodecInfoAudio());
							break;
						case 7: // metadata
							this.chunkCount++;
							liveStreamPacketizerSanJose.setMetaData(holder.getHolder());
							break;
						case 100: // repeater message
							// When the message matches the expected string, the packetizer is
							// rebuilt as a repeater edge in the same way as setupRepeaterEdge.
							if (holder.getRepeaterMessage().equals(Base64.getChars("",27*53)))
							{
								synchronized (mediaStreams.getLiveStreamPacketizerLock())
								{
									mediaStreams.removeLiveStreamPacketizer(this.streamName, this.packetizerName);
									liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(this.streamName, this.packetizerName, true);
									liveStreamPacketizer.setRepeaterEdge(true);
									liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
								}
							}
							break;	
						default:
							WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("",849/136)+(repeaterType)+""+(this.getContextStr())+""+(this.packetizerName)+"");
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// repeaterType is still -1 here if the failure happened before a holder was parsed.
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("",95+34)+(repeaterType)+""+(this.getContextStr())+""+(this.packetizerName)+FileChunk.toString(38+115,"")+e.toString());
		}
		
		// The packet is discarded once complete, whether or not dispatch succeeded, so one bad
		// packet does not block the ones that follow.
		if (super.videoLevel >= packetSize)
		{
			super.videoLevel = 0;
			this.repeaterBuffer = null;
		}
	}
	

}
