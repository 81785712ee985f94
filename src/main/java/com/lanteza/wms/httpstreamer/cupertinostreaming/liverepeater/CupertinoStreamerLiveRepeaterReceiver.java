/*
 * Receives a repeated live stream on an edge and feeds it into a Cupertino live stream packetizer.
 * Video data arrives in pieces that addVideoData copies into videoBuffer until a full chunk is in.
 * The whole chunk is then deserialized into a CupertinoRepeaterHolder, and its repeater type picks
 * the packetizer call: start, add to or end a video or audio TS chunk, reset, set codec info, or a
 * message. The packetizer is replaced on the first video data, and close and resetTimecodes clear
 * the buffer, the counters and needsSetup so the next video data replaces it again. Audio and data
 * pieces are only counted, never stored.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> logClass = CupertinoStreamerLiveRepeaterReceiver.class;

	private IMediaStream mediaStream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	
	private int videoChunkCount = 0;
	private int audioChunkCount = 0;

	/**
	 * True after init and after every reset; the next addVideoData then replaces the packetizer
	 * and clears it.
	 */
	private boolean needsSetup = true;

 	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		appInstance = mediaStream.getStreams().getAppInstance();  	
		streamName = mediaStream.getName();
		// The incoming name is parsed as a media caster id string, and only its name part is kept
		// for the packetizer lookups.
		String srcStreamName = MediaCasterItem.parseIdString(streamName).getName();
		// A source name holding this marker is decoded from a URL form to a stream name alias; if
		// decoding returns null, streamName keeps the unparsed name of the media stream.
		if (srcStreamName.indexOf(Base64.getChars("", -38 - -5)) >= 0)
		{
			
			String streamNameAlias = LiveMediaStreamURL.decodeURLToStreamName(srcStreamName);
			if (streamNameAlias != null)
				streamName = streamNameAlias;

		}
		else
		{
			streamName = srcStreamName;
		}
		
		// This name together with streamName keys every packetizer lookup and removal in the
		// stream map.
		packetizerName = mediaStream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		// Joins the application name, the instance name and the stream name for log lines.
		String contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+"" + streamName;
		return contextStr;
	}
	
	/**
	 * Drops any partly filled video chunk and zeroes both counters; needsSetup makes the next
	 * video piece replace the packetizer.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(488 / 160, "")+getContextStr()+""+ packetizerName);
		videoBuffer = null;
		videoChunkCount = 0;
		audioChunkCount = 0;
		needsSetup = true;
	}

	@Override
	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(39 * 23, "")+getContextStr()+""+ streamName+""+packetizerName);

		// Removes this stream's packetizer from the stream map before the local state is cleared.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}
	
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	private final void setupPacketizer()
	{
		MediaStreamMap mediaStreams = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", 987 / 184) + getContextStr() + "" + streamName + "" + packetizerName);
		// Removal and the new lookup run under the map's packetizer lock, so no other holder of
		// that lock sees the entry between the two steps.
		synchronized(mediaStreams.getLiveStreamPacketizerLock())
		{
			mediaStreams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer streamPacketizer = mediaStreams.getLiveStreamPacketizer(streamName, packetizerName, true);
			// The returned packetizer is marked as a repeater edge.
			streamPacketizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Bytes still to come in a chunk of the given size; for example, a chunk of 100 with
	 * audioLevel at 40 gives 60.
	 */
	public int getAudioMissing(int chunk)
	{
		return (chunk-super.audioLevel);
	}

	public int getDataMissing(int chunk)
	{
		return (chunk-super.dataLevel);
	}

	public int getVideoMissing(int chunk)
	{
		return (chunk-super.videoLevel);
	}

	/**
	 * Only counts audio bytes, and the payload is dropped. The count wraps to 0 once it reaches
	 * the chunk size: with a chunk of 100, pieces of 60 and 40 bring it to 100 and then back to 0.
	 */
	public void addAudioData(byte[] bb, int f, int l, int chunk, long tc)
	{
		super.audioLevel += l;
		if (super.audioLevel >= chunk) // done
		{
			super.audioLevel = 0;
		}
	}

	public void addDataData(byte[] bb, int f, int l, int chunk, long tc)
	{
		// Same counting as for audio, on dataLevel.
		super.dataLevel += l;
		if (super.dataLevel >= chunk) // done
		{
			super.dataLevel = 0;
		}
	}

	private final void allocateVideoBuffer(int chunk)
	{
		// Allocates only when no buffer is held, so later pieces of the same chunk append to it;
		// the chunk size of the first piece fixes the buffer size.
		if(videoBuffer == null)
		{
			videoBuffer = new byte[chunk];
			super.videoLevel = 0;
		}		
	}
	
	public void addVideoData(byte[] bb, int f, int l, int chunk, long tc)
	{
		if (needsSetup)
		{
			setupPacketizer();
			needsSetup = false;
		}
			
		allocateVideoBuffer(chunk);
		
		try
		{
			// Appends at offset videoLevel. A piece that would overrun the buffer throws here; the
			// error is logged and the byte count below still advances.
			System.arraycopy(bb, f, videoBuffer, super.videoLevel, l);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(-2 + 113, "")+getContextStr()+""+packetizerName+Base64.getChars("", 1294 / 197)+e.toString());
		}
				
		super.videoLevel += l;
		int rt = -1;
		
		try
		{
			// A chunk is complete once the counted bytes reach the chunk size; for example, a
			// chunk of 1000 sent as 600 then 400 is handled on the second call.
			if (super.videoLevel >= chunk)
			{
				if(videoBuffer != null)
				{
					MediaStreamMap mediaStreams = mediaStream.getStreams();
					
					ILiveStreamPacketizer streamPacketizer = mediaStreams.getLiveStreamPacketizer(streamName, packetizerName, true);
					// Only a Cupertino packetizer is fed; with any other result the complete chunk
					// is dropped.
					if (streamPacketizer != null && streamPacketizer instanceof LiveStreamPacketizerCupertino)
					{
						LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)streamPacketizer;
						packetizer.touch(System.currentTimeMillis());
						
						// The whole buffer is deserialized at once; a null result drops the chunk.
						CupertinoRepeaterHolder cupertinoRepeaterHolder = CupertinoRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
						if (cupertinoRepeaterHolder != null)
						{
							rt = cupertinoRepeaterHolder.getRepeaterType();
	
							// Types 1 to 3 start, add to and end a video TS chunk, and 11 to 13 do
							// the same for audio; each counter counts the additions since the last
							// end of its kind.
							switch (rt)
							{
								case 1:
								{
									packetizer.startChunkTS(cupertinoRepeaterHolder.getChunkId(), true, cupertinoRepeaterHolder.getStreamMode(), cupertinoRepeaterHolder.getVideoCodec(), cupertinoRepeaterHolder.getAudioCodec(), cupertinoRepeaterHolder.getTimecode(), cupertinoRepeaterHolder.getEncUrl(), cupertinoRepeaterHolder.getEncRepeaterBytes());
									break;
								}
								case 2:
								{
									videoChunkCount = 0;
									packetizer.endChunkTS(cupertinoRepeaterHolder.getTimecode());
									break;
								}
								case 3:
								{
									videoChunkCount++;
									packetizer.addToChunkTS(cupertinoRepeaterHolder.getHolder());
									break;
								}
								case 11:
								{
									packetizer.startChunkAudioTS(cupertinoRepeaterHolder.getChunkId(), true, cupertinoRepeaterHolder.getStreamMode(), cupertinoRepeaterHolder.getVideoCodec(), cupertinoRepeaterHolder.getAudioCodec(), cupertinoRepeaterHolder.getTimecode(), cupertinoRepeaterHolder.getEncUrl(), cupertinoRepeaterHolder.getEncRepeaterBytes());
									break;
								}
								case 12:
								{
									audioChunkCount = 0;
									packetizer.endChunkAudioTS(cupertinoRepeaterHolder.getTimecode());
									break;
								}
								case 13:
								{
									audioChunkCount++;
									packetizer.addToChunkAudioTS(cupertinoRepeaterHolder.getHolder());
									break;
								}
								case 4:
								{
									packetizer.resetStream();
									break;
								}
								case 5:
								{
									packetizer.setCodecInfoVideo(cupertinoRepeaterHolder.getCodecInfoVideo());
									break;
								}
								case 6:
								{
									packetizer.setCodecInfoAudio(cupertinoRepeaterHolder.getCodecInfoAudio());
									break;
								}
								case 100:
								{
									String repeaterMsg = cupertinoRepeaterHolder.getRepeaterMessage();
									
									// Only a message equal to this string replaces the packetizer,
									// in the same way as setupPacketizer; other messages change
									// nothing. A null message throws here, and the outer catch
									// logs it.
									if(repeaterMsg.equals(Base64.getChars("", 6 + 123)))
									{
										synchronized(mediaStreams.getLiveStreamPacketizerLock())
										{
											mediaStreams.removeLiveStreamPacketizer(streamName, packetizerName);
											ILiveStreamPacketizer sPacketizer = mediaStreams.getLiveStreamPacketizer(streamName, packetizerName, true);
											sPacketizer.setRepeaterEdge(true);
											LiveStreamPacketizerCupertino csPacketizer = (LiveStreamPacketizerCupertino)sPacketizer;
										}
									}
									break;
								}
								default:
								{
									WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 51 * 63) + rt + "" + getContextStr() + "" + packetizerName + "");
									break;
								}
							}
						}
					}
			
				}
			}
		}
		catch (Exception e)
		{
			// Logs the repeater type, which is still -1 if the failure came before deserialization
			// finished.
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 18 - 37) + rt + "" + getContextStr() + "" + packetizerName + FileChunk.toString(201 / 64, "") + e.toString());
		}

		// Whether or not the chunk was handled, a complete chunk resets the level and releases the
		// buffer, so the next piece allocates a new one.
		if (super.videoLevel >= chunk)
		{
			super.videoLevel = 0;
			videoBuffer = null;
		}
	}
	
}
