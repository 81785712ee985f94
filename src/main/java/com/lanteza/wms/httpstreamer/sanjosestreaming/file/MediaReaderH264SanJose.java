/*
 * Builds the fragment index for an MP4 file and later fills each fragment's chunk with FLV tags.
 * indexFile walks the video key frames and cuts a fragment once the gap reaches indexChunkDuration
 * minus segmentMinDuration. Without key frames it cuts fixed time slices instead. Each item
 * records its time range and, for video, its first sample and the sample that ends it. fillChunk
 * moves the cursor to the item and writes codec config tags whenever the sample description
 * changes. It then copies samples from the file until the item ends. Both methods hold the reader
 * lock, because they share the cursor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;

/**
 * MP4 (H.264/AAC) reader for the sanjose fragments: fragments start at video key frames (or every
 * indexChunkDuration for audio only files) and hold the samples as FLV tags.
 */
public class MediaReaderH264SanJose extends MediaReaderH264 implements IMediaReaderSanJose
{
	/**
	 * Slack in ms. With indexChunkDuration 4000, a key frame at least 3500 ms after the open
	 * fragment's start closes that fragment.
	 */
	private int segmentMinDuration = 500;
	/**
	 * Target fragment length in ms, and the exact slice length for files without key frames.
	 */
	private int indexChunkDuration = 4000;

	@Override
	public void open(String mediaName, String extension)
	{
		setCursorType(0);
		super.open(mediaName, extension);
	}

	public void indexFile(HTTPStreamerSanJoseIndexItem itemIn)
	{
		synchronized(lock)
		{
			try
			{
				// Metadata is stored only when extraction yields a string.
				String metaStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				if (metaStr != null)
					itemIn.setMetaData(metaStr);
				itemIn.setDuration(duration);
				// Bitrate in bits per second from bytes and ms. For example, 5,000,000 bytes over
				// 40,000 ms gives 5,000,000 * 8 * 1000 / 40,000 = 1,000,000. Both values must be
				// positive, which also avoids a division by zero.
				if (length > 0 && duration > 0)
					itemIn.setCalculatedBitrate(length * 8 * 1000 / duration);

				long playStart = itemIn.getPlayStart();
				long playDuration = itemIn.getPlayDuration();
				// End of the play window: the whole duration, or start plus length capped at the
				// duration. For example, duration 60000, start 10000 and length 20000 give 30000.
				long stopTC = duration;
				if (playDuration > 0)
					stopTC = Math.min(duration, playStart + playDuration);

				int index = 0;
				int keyCount = cursor.getVideoKeyFrameCount();
				if (keyCount > 0)
				{
					// -1 means no fragment has been opened yet.
					long startTC = -1;
					long startSample = -1;
					for (int i = 0; i < keyCount; i++)
					{
						long sampleNumber = cursor.getVideoKeyFrameSample(i);
						// Negative sample numbers are skipped.
						if (sampleNumber < 0)
							continue;
						long startMS = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(sampleNumber));
						// Key frames at or past the window end stop the scan, so no fragment
						// starts there.
						if (startMS >= stopTC)
							break;
						// The first key frame, and every later one at or before playStart, only
						// moves the open start. The first fragment therefore begins at the last
						// key frame not after playStart.
						if (startTC < 0 || startMS <= playStart)
						{
							startTC = startMS;
							startSample = sampleNumber;
							continue;
						}
						// Trace with start 0 and key frames at 2000 and 3600: 2000 is under 3500
						// and kept open; 3600 closes fragment 1 as 0 to 3600, and a new fragment
						// opens at 3600.
						if ((startMS - startTC) >= (indexChunkDuration - segmentMinDuration))
						{
							// The key frame that closes a fragment is stored as its last sample
							// and also starts the next one; fillChunk stops on reaching it.
							itemIn.addIndexItem(newItem(++index, startTC, startMS, startSample, sampleNumber));
							startTC = startMS;
							startSample = sampleNumber;
						}
					}
					// The final fragment runs to stopTC with last sample -1, so fillChunk ends it
					// by time instead.
					if (startTC >= 0 && startTC < stopTC)
						itemIn.addIndexItem(newItem(++index, startTC, stopTC, startSample, -1));
				}
				else
				{
					// Slices of at most indexChunkDuration from max(playStart, 0). With stopTC
					// 9000 this gives 0-4000, 4000-8000 and 8000-9000. A window ending at or
					// before the start yields no items.
					long currentTC = Math.max(playStart, 0);
					while (currentTC < stopTC)
					{
						long itemDuration = Math.min(indexChunkDuration, stopTC - currentTC);
						itemIn.addIndexItem(newItem(++index, currentTC, currentTC + itemDuration, -1, -1));
						currentTC += itemDuration;
					}
				}

				// The session, when present, gets the file length and the duration in seconds.
				IHTTPStreamerSession httpStreamerSession = itemIn.getIndex().getHttpStreamerSession();
				if (httpStreamerSession != null)
					httpStreamerSession.putFileInfo(itemIn.getStreamName(), new HTTPStreamerFileInfo(itemIn.getStreamName(), length, duration / 1000.0));
			}
			catch (Exception e)
			{
				// Failures are only logged; the item keeps any index items added before the
				// failure.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(e.toString());
			}
		}
	}

	/**
	 * Callers pre-increment the number, so the first item is 1. -1 sample values mark time-sliced
	 * or final fragments.
	 */
	private static final HTTPStreamerSanJoseIndexItemH264 newItem(int index, long startTC, long stopTC, long startSample, long lastSample)
	{
		HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
		item.setIndex(index);
		item.setStartTimecode(startTC);
		item.setStopTimecode(stopTC);
		item.setStartVideoSample(startSample);
		item.setLastVideoSample(lastSample);
		return item;
	}

	public void fillChunk(HTTPStreamerSanJoseIndexItem itemIn, IHTTPStreamerSanJoseIndexItem indexItemIn, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized(lock)
		{
			try
			{
				long startTC = indexItemIn.getStartTimecode();
				long stopTC = indexItemIn.getStopTimecode();
				// The casts need items built by newItem; any other type throws and is only logged.
				long startVideoSample = ((HTTPStreamerSanJoseIndexItemH264)indexItemIn).getStartVideoSample();
				long lastVideoSample = ((HTTPStreamerSanJoseIndexItemH264)indexItemIn).getLastVideoSample();
				chunk.setStartTimecode(startTC);
				// Duration comes from the index range, not from the samples actually written.
				chunk.setDuration(stopTC - startTC);

				// With a key-frame start, audio and data are placed at that frame's time so all
				// tracks begin together. Otherwise only the audio position is set from startTC.
				if (startVideoSample >= 0)
				{
					long startTimeMillis = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(startVideoSample));
					long startAudioSample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(startTimeMillis));
					long startDataSample = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(startTimeMillis));
					setStreamPosition(new H264StreamPosition(startAudioSample, startVideoSample, startDataSample));
					cursor.resetVideoAtEnd();
					cursor.resetAudioAtEnd();
				}
				else
					cursor.setAudioSample(cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(startTC)));

				// -1 makes the first sample of each track in the chunk get a config tag, and any
				// later change of description triggers another.
				long prevVideoDesc = -1;
				long prevAudioDesc = -1;
				while (!cursor.isAtEnd())
				{
					int type = cursor.getCurrentType();
					long timecode = cursor.getTimeMillis();
					// Time-sliced items end at the first sample at or after stopTC. Key-frame
					// items are checked after each advance at the bottom of the loop instead.
					if (startVideoSample < 0 && timecode >= stopTC)
						break;
					cursor.getSample();
					long sampleDesc = cursor.getSampleDesc();

					// Bytes written before the raw sample: 1 by default, 5 for video, 2 for audio
					// when audioCodec is 10.
					int firstByteDelta = 1;
					int ctts = 0;
					if (type == 9)
					{
						// Time-sliced items carry no video start, so their video samples are
						// skipped.
						if (startVideoSample < 0)
						{
							cursor.moveNextSample();
							continue;
						}
						if (prevVideoDesc != sampleDesc)
						{
							byte[] codecConfig = getVideoCodecConfig(sampleDesc);
							if (codecConfig != null)
							{
								// The tag starts with 0x17, then four zero bytes left by array
								// initialisation, then the codec config.
								byte[] config = new byte[5 + codecConfig.length];
								config[0] = 0x17;
								System.arraycopy(codecConfig, 0, config, 5, codecConfig.length);
								addTag(chunk, 9, config, timecode);
							}
							prevVideoDesc = sampleDesc;
						}
						firstByteDelta = 5;
						ctts = cursor.getCTTSMillis();
					}
					else if (type == 8)
					{
						if (prevAudioDesc != sampleDesc)
						{
							byte[] codecConfig = getAudioCodecConfig(sampleDesc);
							// Config tags are written only when audioCodec is 10, but the
							// description is still recorded so the lookup isn't repeated.
							if (codecConfig != null && audioCodec == 10)
							{
								byte[] config = new byte[2 + codecConfig.length];
								config[0] = (byte)0xAF;
								System.arraycopy(codecConfig, 0, config, 2, codecConfig.length);
								addTag(chunk, 8, config, timecode);
							}
							prevAudioDesc = sampleDesc;
						}
						if (audioCodec == 10)
							firstByteDelta = 2;
					}

					int dataSize = (int)cursor.getSize();
					// Empty samples write nothing, but the cursor still advances.
					if (dataSize > 0)
					{
						byte[] data = new byte[firstByteDelta + dataSize];
						data[0] = getFirstByte(cursor);
						// Byte 1 is set to 1 for both prefixed forms. For video, bytes 2 to 4 hold
						// the CTTS in ms as 24-bit big-endian; 40 becomes 00 00 28.
						if (firstByteDelta > 1)
							data[1] = 1;
						if (firstByteDelta > 2)
						{
							data[2] = (byte)(ctts >> 16);
							data[3] = (byte)(ctts >> 8);
							data[4] = (byte)ctts;
						}
						int sizeRead = 0;
						// The seek and read must not interleave with other users of the same
						// stream.
						synchronized(videoFileStream)
						{
							videoFileStream.seek(cursor.getFileLoc());
							sizeRead = videoFileStream.read(data, firstByteDelta, dataSize);
						}
						// A short read drops the sample without error.
						if (sizeRead == dataSize)
							addTag(chunk, type, data, timecode);
					}

					cursor.moveNextSample();
					// After each advance, a key-frame item stops at the end of the file or on
					// reaching its closing key frame. The final item, which has no closing frame,
					// stops once time passes stopTC.
					if (startVideoSample >= 0)
					{
						if (cursor.isAtEnd())
							break;
						long videoSample = cursor.getVideoSample();
						if (lastVideoSample >= 0 && videoSample >= lastVideoSample)
							break;
						if (lastVideoSample < 0 && cursor.getTimeMillis() > stopTC)
							break;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(e.toString());
			}
		}
	}

	/**
	 * The header carries type, size and timecode, followed by the payload and then a footer sized
	 * from the same length.
	 */
	private static final void addTag(LiveStreamPacketizerSanJoseChunk chunk, int type, byte[] data, long timecode)
	{
		chunk.addRTMPHeader(type, data.length, timecode);
		chunk.addBlock(data, 0, data.length);
		chunk.addRTMPFooter(data.length);
	}
}
