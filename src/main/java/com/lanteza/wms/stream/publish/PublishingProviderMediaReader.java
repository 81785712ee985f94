/*
 * Publishes a stored media file through a Publisher at wall-clock pace. The constructor splits the
 * stream name into name and extension, and the extension selects the reader that is opened. seek
 * moves the reader and stores the reached time as baseTimecode. Each play call reads packets up to
 * baseTimecode plus the time elapsed since startTimeMillis, rebases them, adds timeOffset and
 * forwards them by type, sending reader metadata once before the first packet.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String streamName = FileChunk.toString(8 - -57, "");
	private String streamExtension = Base64.getChars("", 42 + 26);
	private long timeOffset = 0;
	private long startTimeMillis = -1;
	private Publisher publisher = null;
	/**
	 * File timecode that maps to output time zero; it is set by seek.
	 */
	private long baseTimecode = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor cursor = null;
	/**
	 * Working array handed to the reader on every writePackets call.
	 */
	private long[] packetIndexes;
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;
	
	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamName)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;
		// Exceptions are logged, not rethrown, so fields after the failing step keep their initial
		// values.
		try
		{
			String privateStr = "";

			// Element 0 is the bare name and element 1 the extension, which selects and
			// initializes the reader.
			String[] streamnameParts = ModuleUtils.decodeStreamExtension(streamName,Base64.getChars("", 13 * 39)); 
			streamName = streamnameParts[0];
			String streamExt = streamnameParts[1];
			
			boolean bIsPrivate = streamName.indexOf(FileChunk.toString(-28 - -20, "")) >= 0;
			int privateIdOffset = streamName.indexOf(privateStr);
			if (!bIsPrivate && privateIdOffset >= 0)
			{
				String privateId = streamName.substring(privateIdOffset + 1);
				streamName = streamName.substring(0, privateIdOffset);
			}
			
			this.streamName = streamName;
			this.streamExtension = streamExt;

			mediaReader = openMediaReader(publisher.getAppInstance());
			
			cursor = new PlaylistCursor();
			packetIndexes = new long[8];
			
			// The debug flag is read from PublishingProviderLive's logger.
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.toString(509 / 134, "")+e.toString());
		}
		
	}

	private final IMediaReader openMediaReader(IApplicationInstance appInstance)
	{
		IMediaReader mediaReader = null;
		String streamType = streamExtension.toLowerCase();
		
		// The reader is chosen by the lower-cased extension from the virtual host's registered
		// readers; it is initialized and opened only when the factory returns one, otherwise null
		// is returned.
		mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamType);

		if (mediaReader != null)
		{
			String streamFolder = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance,publisher.getStream(), streamExtension, streamFolder, streamName);
			mediaReader.open(streamFolder, streamName);
		}
		return mediaReader;
	}

	public boolean seek(long timecode)
	{
		return seek(timecode, 3);
	}
	
	public boolean seek(long timecode, int resultType)
	{
		boolean result = false;
		if (mediaReader.isOpen())
		{
			PlaylistSeekResult seekResult = mediaReader.seek(timecode, resultType);
			if (seekResult != null)
			{
				long timecode2 = 0;
				// The constant selector takes the first branch: the video position and its
				// timecode are used when the result holds a valid one, otherwise the general
				// position.
				switch(1)
				{
					case 1:
						if (!(seekResult.getVideoStreamPos() == null ? false : seekResult.getVideoStreamPos().isValid()))
						{
							timecode2 = seekResult.getResultTimecode();
							mediaReader.setStreamPosition(seekResult.getStreamPos());
						}
						else
						{
							timecode2 = seekResult.getResultVideoTimecode();
							mediaReader.setStreamPosition(seekResult.getVideoStreamPos());														
						}

						break;
					case 3:
						timecode2 = seekResult.getResultTimecode();
						mediaReader.setStreamPosition(seekResult.getStreamPos());
						break;
					case 4:
						timecode2 = seekResult.getResultTimecode();
						mediaReader.setStreamPosition(seekResult.getStreamPos());
						break;
				}
				// baseTimecode becomes the time actually reached, not the requested one, so play's
				// output starts at zero there.
				this.baseTimecode = timecode2;
			}
		}
		// False on every path; success shows only in baseTimecode and the reader position.
		return result;
	}

	public boolean play(Publisher publisher)
	{
		boolean running = true;

		if (startTimeMillis == -1)
			startTimeMillis = System.currentTimeMillis();
		
		try
		{
			long currentTimeMillis = System.currentTimeMillis();
			// Read limit: with baseTimecode 10000 and 2500 elapsed, packets up to 12500 are
			// requested.
			long timecode = baseTimecode + (currentTimeMillis-startTimeMillis);

			if (!mediaReader.isOpen())
			{
				running = false;
			}
			else
			{
				PlaylistWriteControl control = cursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = cursor.getWriteResults();

				control.setMaxTC(timecode);				

				List<AMFPacket> packets = new ArrayList<AMFPacket>();
				mediaReader.writePackets(packets, cursor, control, writeResults, packetIndexes, null);
				// Packets already read at end of file are still forwarded in this call.
				running = !writeResults.isHitEnd();
				
				for(AMFPacket playPacket : packets)
				{
					// Packets before the base are dropped. Duration is compared before timeOffset
					// is added: with duration 30000, a packet 30040 past the base stops publishing
					// and drops the rest of the batch.
					timecode = playPacket.getAbsTimecode()-baseTimecode;
					if (timecode < 0)
						continue;
					
					if (duration > 0 && timecode > duration)
					{
						running = false;
						break;
					}
					
					timecode += timeOffset;
					
					// Metadata goes out once, at the first forwarded packet's timecode; the flag
					// clears even when sendOnMetadata is false or reading fails.
					if (metadataPending)
					{
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metadataList = mediaReader.getMetadata();
								for(ByteBuffer dataBuffer : metadataList)
								{
									// The whole backing array is sent regardless of position and
									// limit; a buffer without an accessible array throws, which
									// skips the remaining metadata.
									byte[] data = dataBuffer.array();
									if (data == null)
										continue;
									
									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.getChars("", 731 / 113)+timecode);
									
									publisher.addDataData(data, data.length, timecode);
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.toString(15 * 31, "")+e.toString());
								e.printStackTrace();						
							}
							
						}
						metadataPending = false;
					}

					// Types other than 8, 9, 15 and 18 are ignored, and no codec config packets
					// are added here.
					switch(playPacket.getType())
					{
						case 9: // video
						{
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.toString(1512/223, "")+(FLVUtils.isVideoKeyFrame(playPacket) ? "" : "")+""+timecode);
							publisher.addVideoData(playPacket.getData(), playPacket.getSize(), timecode);
							break;
						}
						case 8: // audio
						{
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.toString(365 / 66, "")+timecode);
							publisher.addAudioData(playPacket.getData(), playPacket.getSize(), timecode);
							break;
						}
						case 15: // data (AMF3)
						case 18: // data
						{
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.getChars("", 62 - -46)+timecode);
							publisher.addDataData(playPacket.getData(), playPacket.getSize(), timecode);
							break;
						}
					}
				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.toString(-26 + 95, "")+e.toString());
			e.printStackTrace();						
		}
	
		return running;
	}

	public void close()
	{
		try
		{
			// After the first close, mediaReader is null, so a repeat call does nothing.
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.toString(55 * 5, "")+e.toString());
		}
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

	/**
	 * Overrides the wall-clock origin; play sets it only while it is still -1.
	 */
	public void setRealTimeStartTime(long startTimeMillis)
	{
		this.startTimeMillis = startTimeMillis;
	}

}
