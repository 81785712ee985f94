/*
 * Receives a live stream whose video tags carry serialized DVR repeater payloads and applies them
 * to the DVR stream manager on this edge. init resolves the stream and packetizer names that every
 * later packetizer lookup and removal uses. addVideoData gathers each tag's bytes into a buffer
 * until the fill level reaches the packet length, then deserializes a DvrRepeaterHolder and
 * dispatches on its repeater type to manifest, purge, reset, state or heartbeat calls. The first
 * video tag replaces the packetizer with a fresh repeater-edge one before anything is applied, and
 * close removes it. Audio and data tags only advance level counters.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver 
{
	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;

	private boolean debugLogging = false;
	
	private IMediaStream stream = null;
	private byte videoBuffer[] = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Stays true until the first video tag, so the packetizer reset in resetRepeaterEdge runs once
	 * per receiver.
	 */
	private boolean initPending = true;
	/**
	 * Shared by the missing-secret and failed-deserialize paths, so at most one of those errors is
	 * logged per receiver.
	 */
	private boolean errorLogPending = true;
	
	@Override
    public void init(IMediaStream stream)
	{
		super.init(stream);

		this.stream = stream;
		appInstance = stream.getStreams().getAppInstance();
		
		debugLogging = appInstance.getDvrProperties().getPropertyBoolean(Base64.getChars("",5), debugLogging);
		
		streamName = this.stream.getName();

		// A parsed name containing the marker is decoded as a live media stream URL, keeping the
		// raw stream name if decoding yields null; any other parsed name is used as is.
		MediaCasterStreamId mediacaster = MediaCasterItem.parseIdString(streamName);
		String modifiedStreamName = mediacaster.getName();
		if (modifiedStreamName.indexOf(FileChunk.toString(173,"")) >= 0)
		{
			String mediaName = LiveMediaStreamURL.decodeURLToStreamName(modifiedStreamName);
			if (mediaName != null)
			{
				streamName = mediaName;
			}
		}
		else 
		{
			streamName = modifiedStreamName;
		}
		
		// Together with streamName, this keys every packetizer lookup and removal in this class.
		packetizerName = this.stream.getLiveStreamPacketizer();
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(17,""), FileChunk.toString(7,""), getContextStr(), streamName, packetizerName));
	}

	@Override
	public void close()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(1599,""), Base64.getChars("",213), getContextStr()));
		
		super.close();
		
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		
	}
	
	private final void resetRepeaterEdge()
	{
		MediaStreamMap streams = stream.getStreams();	

		if (debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(3,""), FileChunk.toString(45,""), getContextStr(), streamName, packetizerName));
		
		// Removal, re-fetch and the repeater-edge flag happen under the map's packetizer lock, so
		// other holders of that lock never see the gap between removing and fetching.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}

	/**
	 * Bytes still needed to reach level; for example level 1000 with audioLevel 400 gives 600.
	 */
	public int getAudioMissing(int level)
	{
		return level - super.audioLevel; 
	}

	public int getDataMissing(int level)
	{
		return level - super.dataLevel; 
	}

	public int getVideoMissing(int level)
	{
		return level - super.videoLevel; 
	}

	/**
	 * Only counts audio bytes without storing them; with packetLen 1000, tags of 600 and 500 move
	 * the level to 600, then to 1100, which wraps it back to 0.
	 */
	public void addAudioData(byte[] audioData, int tagLen, int tagSize, int packetLen, long firstTimecode)
	{
		super.audioLevel = super.audioLevel + tagSize;

		if (super.audioLevel >= packetLen)
			super.audioLevel = 0;
	}
	
	public void addDataData(byte[] audioData, int tagLen, int tagSize, int packetLen, long firstTimecode)
	{
		super.dataLevel = super.dataLevel + tagSize;

		if (super.dataLevel >= packetLen)
			super.dataLevel = 0;
	}

	
	/**
	 * Allocates only when no buffer exists, so the packetLen of a packet's first tag fixes the
	 * buffer size, and the fill level restarts at 0 with it.
	 */
	private final void ensureVideoBuffer(int packetLen)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[packetLen];
			super.videoLevel = 0;
		}
	}
	
	public void addVideoData(byte[] videoData, int tagLen, int tagSize, int packetLen, long firstTimecode)
	{
		if (initPending)
		{
			resetRepeaterEdge();
			initPending = false;
		}

		ensureVideoBuffer(packetLen);

		try
		{
			// Copies tagSize bytes starting at offset tagLen to the current fill level; a failed
			// copy is only logged and the level below still advances.
			System.arraycopy(videoData, tagLen, videoBuffer, super.videoLevel, tagSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(57,""), Base64.getChars("",305), getContextStr(), e.toString()));
		}

		super.videoLevel = super.videoLevel + tagSize;
		
		try
		{
			// Acts only once the fill level has reached the packet length, i.e. the whole payload
			// is in videoBuffer.
			if ((super.videoLevel >= packetLen) && (videoBuffer != null))
			{
	        	// a complete repeater payload has been collected, apply it to the stream manager
	        	MediaStreamMap streams = stream.getStreams();
				// Looked up again for every completed payload, and applied only when the
				// packetizer is a DvrStreamManagerBase; any other packetizer drops the payload.
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
	        	if (liveStreamPacketizer != null && liveStreamPacketizer instanceof DvrStreamManagerBase)
	        	{
	        		IDvrStreamManager streamManager = (DvrStreamManagerBase)liveStreamPacketizer;
	        		streamManager.touch(System.currentTimeMillis());
	        		
	        		String encryptionSecret = streamManager.getEncryptionRepeaterSharedSecret();
	        		
	        		// A payload that looks encrypted while no shared secret is configured is
	        		// dropped without being deserialized.
	        		if (DvrRepeaterHolder.sniffForEncryption(videoBuffer, 0, videoBuffer.length) && StringUtils.isEmpty(encryptionSecret))
	        		{
	        			if (errorLogPending)
	        			{
	        				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(92,""), FileChunk.toString(23,""), getContextStr(), Base64.getChars("",67)));
	        				errorLogPending = false;
	        			}
	        		}
	        		else
	        		{
	          			// A null result means the payload could not be decoded; it is logged only
	          			// when a secret is set, since the missing-secret case is handled above.
	          			DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length, encryptionSecret);
	        		
	          			if (repeaterHolder == null)
	          			{
	          				if (errorLogPending && !StringUtils.isEmpty(encryptionSecret))
	          				{
        						WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("",18), Base64.getChars("",513), getContextStr(), FileChunk.toString(47,"")));
        						errorLogPending = false;
	          				}
	          			}
	          			else
	          			{
	          				String repeaterStreamName = repeaterHolder.getVersionedStreamName();

	          				if (debugLogging)
	          					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("",123), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), repeaterHolder));

	        				// Types 4, 8, 5, 6 and 7 pass the holder's manifest, entries, ranges
	        				// or state to the matching stream manager call for the versioned
	        				// stream name; 3 resets the stream; other types are ignored.
	        				switch(repeaterHolder.getRepeaterType())
	        				{
	        					case 4:
	        						streamManager.initialManifest(repeaterStreamName, repeaterHolder.getManifest());
	        						break;
	        					case 8:
	        						streamManager.initialManifestEnd(repeaterStreamName);
	        						break;
	        					case 5:
	        						streamManager.addManifestEntries(repeaterStreamName, repeaterHolder.getManifestEntries());
	        						break;
	        					case 6:
	        						DvrManifestEntryRangeGroup manifestEntryRanges = repeaterHolder.getEntryRanges();
	        		        		if (debugLogging)
	        		          			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("",99), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), manifestEntryRanges));

	        						streamManager.purgeManifestEntries(repeaterStreamName, manifestEntryRanges);
	        						break;
	        					case 3:
	        						streamManager.resetStream();
	        						break;
	        					// Carries a text message: one value rebuilds the packetizer as
	        					// resetRepeaterEdge does and rebinds the local streamManager,
	        					// another adds a heartbeat item, and any other message does
	        					// nothing.
	        					case 100:
	        						String msg = repeaterHolder.getRepeaterMessage();
	        						if (msg.equals(Base64.getChars("",689)))
	        						{
	        		       				synchronized(streams.getLiveStreamPacketizerLock())
	        		       				{
	        		       					streams.removeLiveStreamPacketizer(streamName, packetizerName);
	        		       					liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
	        		       					liveStreamPacketizer.setRepeaterEdge(true);
	        		       					streamManager = (IDvrStreamManager)liveStreamPacketizer;
	        		       				}
	        						}
	        						else if (msg.equals(Base64.getChars("",68)))
	        						{
	        							streamManager.addRepeaterHeartBeatItem();
	        						}
	        				
	        						break;
	      						case 7:
	        						streamManager.stateChange(repeaterStreamName, repeaterHolder.getState());
	      							break;
	        				}
	          			}
	        		}
	        	}				
			}
		}
		catch(Exception e)
		{
			// Any failure while applying a payload is logged here, so the buffer reset below still
			// runs.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(825,"") + e.toString());
			e.printStackTrace();
		}
		
		// After a full packet, successful or not, the level and buffer are cleared so the next tag
		// starts a new buffer through ensureVideoBuffer.
		if ((super.videoLevel >= packetLen))
		{
			super.videoLevel = 0;
			videoBuffer = null;
		}
	}
	
	/**
	 * Joins the application name, instance name and stream name; before init sets appInstance it
	 * falls back to a fixed prefix plus the stream name.
	 */
	public String getContextStr()
	{
		String context;
		if (appInstance != null)
			context = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		else 
			context = Base64.getChars("",945) + streamName;
			
		return context;
	}


}
