/*
 * Turns an MP3 file into HTTP live-streaming segments. indexFile runs first: it loads settings
 * once, attaches one embedded picture to the index's ID3 header, fills in bitrate, duration and
 * audio codec info, and cuts the play range into fixed-length index items. fillChunk then works on
 * one item. It moves the reader to the item's start when needed, reads MP3 frames into packets up
 * to the item's stop time, and hands them to a lazily created chunker. Both methods hold the
 * superclass lock, so indexing and filling never overlap on one reader.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3
	implements IMediaReaderCupertino
{

	private int minChunkDurationMs = 500;	
	private int chunkDurationMs = 10000; //10 seconds
	
	/**
	 * Passed to the chunker when it is created.
	 */
	private int audioGroupCount = 3;

	public MediaReaderMP3Cupertino()
	{
		super();
	}
	
	/**
	 * Created on first use in getChunker and reused for every chunk this reader fills.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Cleared after the first loadConfig call, even when there is no application context, so
	 * settings are read at most once per reader.
	 */
	private boolean needsConfig = true;
	private boolean layerLogPending = true;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	
	/**
	 * Each setting is looked up under four keys, alternating application and server properties,
	 * and each lookup falls back to the value so far. The last key that is present therefore wins,
	 * and the field default applies when none is.
	 */
	private final void loadConfig(IHTTPStreamerCupertinoIndex index)
	{
		if (needsConfig)
		{
			IHTTPStreamerApplicationContext httpStreamerApplicationContext = index.getApplicationContext();
			if (httpStreamerApplicationContext != null)
			{
				if(httpStreamerApplicationContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).isOnChunkStartResetCounter();
				}
				
				WMSProperties appProps = httpStreamerApplicationContext.getProperties();
				WMSProperties serverProps = httpStreamerApplicationContext.getAppInstance().getHTTPStreamerProperties();
				minChunkDurationMs = appProps.getPropertyInt(FileChunk.toString(-47 - 30, ""), minChunkDurationMs);
				minChunkDurationMs = serverProps.getPropertyInt(Base64.getChars("", 37 * 9), minChunkDurationMs);
				minChunkDurationMs = appProps.getPropertyInt(FileChunk.toString(49 + 24, ""), minChunkDurationMs);
				minChunkDurationMs = serverProps.getPropertyInt(Base64.getChars("", 266 / 49), minChunkDurationMs);

				chunkDurationMs = appProps.getPropertyInt(Base64.getChars("", 87 + 55), chunkDurationMs);
				chunkDurationMs = serverProps.getPropertyInt(Base64.getChars("", 45 * 57), chunkDurationMs);
				chunkDurationMs = appProps.getPropertyInt(FileChunk.toString(33 * 17, ""), chunkDurationMs);
				chunkDurationMs = serverProps.getPropertyInt(Base64.getChars("", 68 - 14), chunkDurationMs);
				
				audioGroupCount = appProps.getPropertyInt(FileChunk.toString(505 / 82, ""), audioGroupCount);
				audioGroupCount = serverProps.getPropertyInt(Base64.getChars("", 59 * 21), audioGroupCount);
				audioGroupCount = appProps.getPropertyInt(Base64.getChars("", 1121 / 230), audioGroupCount);
				audioGroupCount = serverProps.getPropertyInt(FileChunk.toString(31 * 43, ""), audioGroupCount);
			}
			
			needsConfig = false;
		}
	}
	
	/**
	 * Any exception is logged and swallowed, so the index may be left partly populated.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		loadConfig(index);
		synchronized (super.lock)
		{
			try
			{
				index.setStreamMode(2);
				index.setAudioCodec(2);

				// Picks one picture. If there is exactly one, that one is used; otherwise the
				// picture under key 16, then key 3, then the first one the map iterates.
				if (super.attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture targetFrame = null;
					if(super.attachedPictures.size() == 1 && targetFrame == null)
					{
						Iterator<ID3V2FrameAttachedPicture> it = super.attachedPictures.values().iterator();
						if(it.hasNext())
							targetFrame = (ID3V2FrameAttachedPicture) it.next();
					}
					if(targetFrame == null)
						targetFrame = (ID3V2FrameAttachedPicture) super.attachedPictures.get(new Integer(16));
					if(targetFrame == null)
						targetFrame = (ID3V2FrameAttachedPicture) super.attachedPictures.get(new Integer(3));
					if(targetFrame == null)
					{
						Iterator<ID3V2FrameAttachedPicture> it = super.attachedPictures.values().iterator();
						if(it.hasNext())
							targetFrame = (ID3V2FrameAttachedPicture) it.next();
					}

					if (targetFrame != null)
					{
						ID3Frames ID3V3Frames = index.getID3FramesHeader();
						if (ID3V3Frames != null)
						{
							int targetSize = targetFrame.getSize();
							// Pictures of 256 KiB (262144 bytes) or more are logged and left out
							// of the ID3 header.
							if (targetSize < 256*1024)
								ID3V3Frames.putFrame(targetFrame);
							else
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.toString(26 + 95, "") + super.stream.getContextStr() + Base64.getChars("", 34 + 10) + targetSize);
							}
						}
					}
				}	
				
				double durationSeconds = ((double) super.duration) / 1000.0;
				// Bits per second over the whole stream. For example, 4,000,000 bytes over 250000
				// ms (250 s) gives 32,000,000 / 250 = 128000. This is skipped when either value is
				// zero, so the index keeps its previous bitrate.
				if (durationSeconds > 0 && super.streamSize > 0)
					index.setAudioBitrate((int) Math.round(((double) super.streamSize * 8) / durationSeconds));
				index.setDuration(durationSeconds);
				
				MediaCodecInfoAudio codecInfo = index.getCodecInfoAudio();
				codecInfo.setAudioChannels(super.channels);
				codecInfo.setAudioSampleFrequency(super.frequency);
				codecInfo.setAudioSamplesPerFrame(super.samplesPerFrame);
	
	            codecInfo.setCodecId(2);
				int aot = MP3Utils.layerToObjectType(super.layers);
				codecInfo.setAudioObjectType(aot);
				// Logs at warn level when the derived object type is not 34, and at info level
				// otherwise.
				if(codecInfo.getAudioObjectType() != 34)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.toString(18 - 42, "") + super.stream.getContextStr() + FileChunk.toString(-65 - 32, "") + codecInfo.toCodecsStr() + FileChunk.toString(500 / 146, "") + codecInfo.toString());
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(-7 - -42, "") + super.stream.getContextStr() + FileChunk.toString(21 * 15, "") + codecInfo.toCodecsStr() + FileChunk.toString(500 / 126, "") + codecInfo.toString());

	            long duration = index.getPlayDuration();
	            long start = index.getPlayStart();
	
	            long startTimecode = 0;
	            if (start > 0)
	                startTimecode = start;
	
	            // The stop point is the file end, or start plus play duration when a play duration
	            // is given, capped at the file end.
	            long stopTimecode = super.duration;
	            if (duration > 0)
	                stopTimecode = Math.min(super.duration, start + duration);
	
	            // Cuts [start, stop) into items of chunkDurationMs, with the last one shortened.
	            // With a 25000 ms file and 10000 ms chunks this gives 0–10000, 10000–20000 and
	            // 20000–25000. With start 3000 and play duration 12000 it gives 3000–13000 and
	            // 13000–15000. If start is at or past stop, the first length is at most zero and
	            // no item is added.
	            int idx = 0;
	            do
	            {
	                long segmentLen = chunkDurationMs;
	                if ((startTimecode + segmentLen) > stopTimecode)
	                    segmentLen = stopTimecode - startTimecode;
	                if (segmentLen <= 0)
	                    break;
	
	                idx++;
	
	                HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
	                indexItem.setIndex(idx);
	                indexItem.setStartTimecode(startTimecode);
	                indexItem.setStopTimecode(startTimecode+segmentLen);
	                indexItem.setStartVideoSample(-1);
	                indexItem.setLastVideoSample(-1);
	
	                index.addIndexItem(indexItem);
	
	                startTimecode += segmentLen;
				}
				while (startTimecode < stopTimecode);

				//cache file info in the session
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				// Stores the stream name, length and duration in seconds in the session, keyed by
				// stream name.
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), super.length, super.duration / 1000.0);
					httpSession.putFileInfo(index.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.toString(437 / 119, "") + e.toString());
			}
		}
	}

	/**
	 * The chunker copies audioGroupCount, enableDataEvents and onChunkStartResetCounter only when
	 * it is built. Later changes, including setOnChunkStartResetCounter, do not reach an existing
	 * chunker. If fillChunk runs before indexFile has loaded config, the defaults are used.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
		}

		return chunker;
	}

	/**
	 * Any exception is logged and printed. The chunker is then not called, so the chunk keeps only
	 * the timing fields already set.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean resetChunk, ID3Frames id3HeaderFrames1, ID3Frames id3HeaderFrames2)
	{
		synchronized(super.lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				long startTimecode = indexItem.getStartTimecode();
				long stopTimecode = indexItem.getStopTimecode();
				
				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode-startTimecode);
				chunk.setStreamMode(2);

				long absTimecode = sample2TC(super.currentSample);
				// Milliseconds times 90 gives ticks of a 90 kHz clock; packets are stamped with
				// this value.
				long timecode = absTimecode * 90;

				// Seeks only when the reader sits before the chunk start or at or beyond half a
				// chunk past it. With 10000 ms chunks and a start of 20000, positions from 20000
				// to 24999 are read from as they are. This lets chunks requested in order carry on
				// from where the previous fill stopped.
				if(absTimecode < startTimecode || absTimecode >= (startTimecode+chunkDurationMs/2))
				{
					PlaylistSeekResult playlistSeekResult = seek(startTimecode, 3);
					if (playlistSeekResult != null)
					{
						setStreamPosition(playlistSeekResult.getStreamPos());
						absTimecode = sample2TC(super.currentSample);
						timecode = absTimecode * 90;
					}
				}


				List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();

				// Ends at end of stream, on a bad frame size, or once the next frame would start
				// at or after the item's stop time. A frame that starts on the boundary is
				// therefore left for the next chunk.
				while ((super.header = super.bitstream.readFrame()) != null)
				{
					if (super.bitstream.framesize <= 0)
					{
						// The error is logged only once per reader, but the loop still stops each
						// time, and whatever packets were collected are chunked.
						if (!super.bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.toString(82 - 55, "") + super.bitstream.framesize + Base64.getChars("", 26 - 7));
							super.bitrateErrorSent = true;
						}
						break;
					}

					// The five extra bytes make room for the single packet-header byte and the
					// sync header that are written before the frame bytes.
					int packetSize = super.bitstream.framesize + 5;
					if (packetSize > 0)
					{
						AMFPacket packet = null;
						if (layerLogPending)
						{
							int aot = MP3Utils.layerToObjectType(super.header.layer());
							String aotBString = FileChunk.toString(97 - 30, "") + aot;
							layerLogPending = false;
						}
						// init packet
						packet = new AMFPacket(8, 0, packetSize);
						packet.setAbsTimecode(absTimecode);

						int pos = 0;
						byte[] data = packet.getData();

						super.header.getSyncHeader(super.syncHeader);

						data[pos++] = super.packetHeader[0];
						System.arraycopy(super.syncHeader, 0, data, pos, super.syncHeader.length);
						pos += super.syncHeader.length;
						System.arraycopy(super.bitstream.frame_bytes, 0, data, pos, super.bitstream.framesize);
						pos += super.bitstream.framesize;
						
						packets.add(new CupertinoPacketHolder(packet, timecode));
					}


					// The frame is closed and the sample counter advanced even when no packet was
					// built, so the timecodes keep pace with the frames read.
					super.bitstream.closeFrame();

					super.currentSample+=super.samplesPerFrame;
					absTimecode = sample2TC(super.currentSample);
					timecode = absTimecode * 90;

					if(absTimecode >= stopTimecode)
						break;
				}
				// Packets are handed over in read order, each with its 90 kHz timecode.
				chunker.fillChunk(httpStreamerCtx, index, indexItem, resetChunk, chunk, packets, -1, 2, id3HeaderFrames1, id3HeaderFrames2);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.getChars("", 72 + 29) + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reading this flag is independent of the chunker, which keeps the value it had when it was
	 * created.
	 */
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}
