/*
 * Records a live stream's audio, video and data into a QuickTime-style media file, one batch of
 * packets at a time. The public writePackets calls writePacketsInternal and then empties the
 * caller's lists. On a batch with append set, the writer decides whether to resume the existing
 * file or start a new one. On each batch it opens the output and a side temp file and interleaves
 * the packets into AAC/MP3 audio, H.264 video and data tracks through a shared QTWriterContext. On
 * the last batch it flushes queued samples, writes the moov metadata, deletes the temp file and
 * notifies the application.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.LantezaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps per-recording state across calls, such as track configuration, time rebasing and key-frame
 * gating, so one instance must receive every batch of a recording in order.
 */
public class MediaWriterH264 implements IMediaWriter
{
	private IMediaStream stream = null;
	private MediaWriterItem writerItem = null;

	/**
	 * Filled through putMetaData and setExtraMetadata; writePacketsInternal never reads this map.
	 */
	private Map extraMetadata = new HashMap();
	private boolean versionFile = false;

	/**
	 * Each of these flags stays true until the first batch that carries a usable buffer of its
	 * kind configures the matching track.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	private boolean dataConfigPending = true;

	/**
	 * Each track's first written sample is forced to timecode 0, even if it arrives after another
	 * track has set the base time.
	 */
	private boolean firstAudioPacket = true;
	private boolean firstVideoPacket = true;
	private boolean firstDataPacket = true;

	private int audioCodecId = -1;
	private int videoCodecId = -1;

	/**
	 * Bytes skipped at the front of each FLV payload before the sample is stored: 1 by default, 2
	 * for AAC (tag byte plus packet type), 5 for H.264 (tag, packet type, 3-byte composition
	 * offset).
	 */
	private int videoHeaderSize = 1;
	private int audioHeaderSize = 1;
	private int reserved = 1;

	/**
	 * Owns the output path, the temp output and the tracks; loadForAppend, flush and writeMOOVAtom
	 * all work on this same context.
	 */
	private QTWriterContext writerContext = new QTWriterContext();

	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;

	/**
	 * Passed to FLVUtils.interleavePackets on every batch so that interleaving can carry its state
	 * from one batch to the next.
	 */
	private long[] interleaveState = new long[3];
	private boolean audioWarningPending = true;
	private boolean videoWarningPending = true;

	/**
	 * When waitForVideoKeyFrame is set, keyFrameFound stays false until the first H.264 key frame
	 * arrives, and skipPackets holds back audio until then.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipPackets = false;
	private boolean keyFrameFound = false;

	/**
	 * Absolute timecode of the first kept packet; every later packet's timecode is measured from
	 * it, with negative results clamped to 0.
	 */
	private long timeOffset = 0;
	private boolean baseTimeSet = false;
	
	private double reservedRate = 0.0;
	private long duration = 0;
	private boolean debugLogging = false;
	
	/**
	 * Length of the content already in a resumed file, taken from the writer context; it shifts
	 * the cue point timecodes written into data packets.
	 */
	private long appendDuration = 0;
	
	private boolean recordData = true;
	private boolean recordOnMetaData = false;
	
	/**
	 * Reset to true at the start of each recording, so the write-complete notification is sent at
	 * most once per recording.
	 */
	protected boolean notifyWriteComplete = true;

	/**
	 * True until the stream properties have been read on the first batch; those reads use the
	 * current field values as defaults.
	 */
	private boolean optionsLoaded = true;
	
	public MediaWriterH264()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.toString(61 * 37, ""));
	}

	public void setMediaWriterItem(MediaWriterItem writerItem)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.toString(124 / 37, "") + getClientLogTag() + FileChunk.toString(-28 - -64, "") + writerItem);
		this.writerItem = writerItem;
	}

	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.toString(607 / 95, "") + getClientLogTag() + FileChunk.toString(19 * 21, "") + stream);
	}

	/**
	 * The lists are cleared only after writePacketsInternal has read them, so callers can reuse
	 * the same list objects for the next batch.
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimes, List videoTimes, List dataTimes, List flags, boolean append, boolean lastBatch)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.toString(520 / 163, "") + getClientLogTag() + Base64.getChars("", 255 / 64) + append + FileChunk.toString(-59 - -14, "") + append);
		
		writePacketsInternal(audioBuffers, videoBuffers, dataBuffers, audioTimes, videoTimes, dataTimes, flags, append, lastBatch);
		
		audioBuffers.clear();
		videoBuffers.clear();
		dataBuffers.clear();
		audioTimes.clear();
		videoTimes.clear();
		dataTimes.clear();
		if (flags != null)
			flags.clear();
	}
	
	/**
	 * Returns the stream client's id as text, or a fixed default string when there is no stream or
	 * client; used only in debug log lines.
	 */
	private final String getClientLogTag()
	{
		String clientId = Base64.getChars("", 372 / 60);
		if (this.stream != null)
		{
			IClient client = this.stream.getClient();
			if (client != null)
				clientId = client.getClientId() + "";
		}
		return clientId;
	}
	
	/**
	 * Steps run in a fixed order: prepare the file when append is set, configure tracks from the
	 * first buffers, gate on key frames, write interleaved packets, then finalize if lastBatch is
	 * set. Any exception during writing is logged, and both files are still closed afterwards.
	 */
	public void writePacketsInternal(List<ByteBuffer> audioBuffers, List<ByteBuffer> videoBuffers, List<ByteBuffer> dataBuffers, List<Long> audioTimes, List<Long> videoTimes, List<Long> dataTimes, List flags, boolean append, boolean lastBatch)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.toString(35 * 33, "") + getClientLogTag() + Base64.getChars("", 1038 / 187) + append + Base64.getChars("", 49 * 17) + append + Base64.getChars("", 59 * 7) + this.stream.isAppend());
		
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.getChars("", 1126 / 238) + append + Base64.getChars("", 14 + 103) + lastBatch + Base64.getChars("", 1582 / 245) + audioBuffers.size() + Base64.getChars("", 89 - 44) + videoBuffers.size() + FileChunk.toString(64 + 95, "") + dataBuffers.size());

		File mediaOutFile = this.stream.getStreamFileForWrite();
		
		// The temp file sits beside the output under a suffixed name and is opened through the
		// writer context on every batch.
		File mediaTmpOutFile = new File(mediaOutFile.getAbsolutePath() + Base64.getChars("", 757 / 208));

		if (optionsLoaded)
		{
			if (this.stream != null)
			{
				WMSProperties prop = this.stream.getProperties();
				recordData = prop.getPropertyBoolean(Base64.getChars("", 32 - 16), recordData);
				recordOnMetaData = prop.getPropertyBoolean(Base64.getChars("", 91 + 80), recordOnMetaData);
			}
			optionsLoaded = false;
		}
		
		boolean isAppend = false;
		
		// This block runs only for a batch with append set; otherwise the files are just reopened
		// and appended to at their current ends.
		if (append)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.getChars("", 282 / 45) + mediaOutFile.getAbsolutePath() + Base64.getChars("", 140 / 46) + mediaTmpOutFile.getAbsolutePath());

			boolean versionExistingFile = versionFile;
			isAppend = this.stream.isAppend();
			
			notifyWriteComplete = true;
			
			writerContext.setOutPath(mediaOutFile.getAbsolutePath());
			
			// A temp file left over from an earlier run is deleted so that it cannot mix with this
			// recording's queued data.
			if (mediaTmpOutFile.exists())
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(null).info(FileChunk.toString(868 / 137, "") + getClientLogTag() + FileChunk.toString(545 / 130, ""));
				try { mediaTmpOutFile.delete(); } catch (Exception e){}
			}
			
			// if the output file exists, then check to see if it was properly finalized
			if (mediaOutFile.exists())
			{
				// Resuming is attempted only if the stream itself asks to append; otherwise the
				// existing file is replaced.
				if (isAppend)
				{		
					RandomAccessFile mediaFile = null;
					RandomAccessFile mediaTmpFile = null;
					try
					{
						mediaFile = new LantezaRandomAccessFile(mediaOutFile, FileChunk.toString(90 + 112, ""));
					}
					catch (Exception e) {}
					if (mediaFile != null)
					{
						try
						{
							mediaTmpFile = new LantezaRandomAccessFile(mediaTmpOutFile, Base64.getChars("", 49 * 25));
						}
						catch (Exception e) {}
						if (mediaTmpFile != null)
						{
							// If loadForAppend returns false, the existing file is versioned
							// rather than deleted, so its content is kept while a new file is
							// started.
							if (!QTWriterUtils.loadForAppend(mediaFile, mediaTmpFile, writerContext))
							{
								isAppend = false;
								versionExistingFile = true;
							}
							appendDuration = writerContext.getAppendDurationMillis();
						}
					}
	
					if (mediaTmpFile != null)
					{
						try{ mediaTmpFile.close(); } catch (Exception e) {}
						mediaTmpFile = null;
					}
	
					if (mediaFile != null)
					{
						try{ mediaFile.close(); } catch (Exception e) {}
						mediaFile = null;
					}
				}
				
				// A file that is not being resumed is moved aside by FileUtils.versionFile when
				// versioning is on, or deleted otherwise.
				if (!isAppend)
				{
					if (versionExistingFile)
						FileUtils.versionFile(mediaOutFile);
					else
					{
						try { mediaOutFile.delete(); } catch (Exception e){}
					}
				}
			}
			else
			{
				// With no existing output file, a fresh header is always written further down.
				isAppend = false;
			}
		}

		if (audioConfigPending)
		{
			if (audioBuffers.size() > 0)
			{
				long timecode = audioTimes.get(0).longValue();
				ByteBuffer buf = audioBuffers.get(0);
				if (buf.limit() > 0)
				{
					byte audioTag = buf.get(0);
					
					// The FLV audio tag keeps the codec id in its upper four bits; for example,
					// tag 0xAF gives (0xAF >> 4) & 0x0f = 10, which takes the AAC branch.
					audioCodecId = (audioTag >> 4) & 0x0f;
					String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodecId);

					WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.toString(-62 - 45, "") + timecode + Base64.getChars("", 37 * 55) + Integer.toHexString(audioCodecId) + Base64.getChars("", -20 - -49) + audioCodecName + Base64.getChars("", 33 * 15) + audioHeaderSize);
					
					// AAC configuration is pulled from the stream rather than from this packet,
					// while MP3 configuration is parsed from the first buffer's backing array.
					if (audioCodecId == 10)
					{
						audioHeaderSize = 2;
						// extract AAC config frame from live stream
						if (audioTrack == null)
							audioTrack = writerContext.getAudioTrack();
						QTWriterUtils.extractAACCodecInfoFromStream(this.stream, audioTrack, timecode);
					}
					else if (audioCodecId == 2)
					{
						// extract MP3 config frame from live stream
						byte[] mp3Data = audioBuffers.get(0).array();
						if (audioTrack == null)
							audioTrack = writerContext.getAudioTrack();
						QTWriterUtils.extractMP3CodecInfoFromPacket(mp3Data, audioTrack);
					}
					else
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.toString(107 + 34, "") + audioCodecName);
					}

					// Cleared even for an unsupported codec, so the warning is logged once;
					// packets of that codec are later skipped in the write loop.
					audioConfigPending = false;
				}
			}
		}
		if (videoConfigPending)
		{
			if (videoBuffers.size() > 0)
			{
				long timecode = videoTimes.get(0).longValue();
				ByteBuffer buf = videoBuffers.get(0);
				if (buf.limit() > 0)
				{
					byte videoTag = buf.get(0);
					
					// The FLV video tag keeps the codec id in its lower four bits; for example,
					// 0x17 & 0x0f = 7, which is H.264.
					videoCodecId = videoTag & 0x0f;
					String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodecId);
					
					WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.getChars("", 697 / 219) + timecode + FileChunk.toString(12 - 46, "") + Integer.toHexString(videoCodecId) + Base64.getChars("", 710 / 210) + videoCodecName + FileChunk.toString(337 / 62, "") + videoHeaderSize);
					
					if (videoCodecId == 7)
					{
						videoHeaderSize = 5;
						// extract H.264 config frame from live stream
						if (videoTrack == null)
							videoTrack = writerContext.getVideoTrack();
						QTWriterUtils.extractH264CodecInfoFromStream(this.stream, videoTrack, timecode);
					}
					else
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.toString(3 * 41, "") + videoCodecName);
					}

					videoConfigPending = false;
				}
			}
		}
		// The data track gets two data types, sample type 3 and a timescale of 1000, so its
		// millisToTimecode values are plain milliseconds.
		if (dataConfigPending)
		{
			if (dataBuffers.size() > 0)
			{
				if (dataTrack == null)
					dataTrack = writerContext.getDataTrack();
				if (dataTrack != null)
				{
					QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
					codecConfig.addDataType(FileChunk.toString(236 / 47, ""));
					codecConfig.addDataType(FileChunk.toString(118 + 75, ""));
					dataTrack.addCodecConfig(codecConfig);
					dataTrack.setSampleType(3);
					dataTrack.setTimescale(1000L);
					dataConfigPending = false;
				}
			}
		}

		// When the recording starts while waiting for a key frame, audio is skipped if the batch
		// holds more than two video buffers. Otherwise skipPackets keeps its last value.
		if (append)
		{
			if (this.waitForVideoKeyFrame)
				this.skipPackets = videoBuffers.size() > 2;
		}

		RandomAccessFile mediaFile = null;
		RandomAccessFile mediaTmpFile = null;
		try
		{
			mediaFile = new LantezaRandomAccessFile(mediaOutFile, Base64.getChars("", 47 - 44));
			// Both files are positioned at their current length, so each batch adds to what
			// earlier batches wrote.
			mediaFile.seek(mediaFile.length());
			
			mediaTmpFile = new LantezaRandomAccessFile(mediaTmpOutFile, FileChunk.toString(34 + 2, ""));
			mediaTmpFile.seek(mediaTmpFile.length());
			
			writerContext.setTmpOut(mediaTmpFile);
			
			// A new file header is written only for a recording that is starting over, never when
			// an existing file is being resumed.
			if (append)
			{
				if (!isAppend)
					QTWriterUtils.writeNewFileHeader(mediaFile, writerContext);
			}
			
			List<AMFPacket> interleavePackets = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimes, videoTimes, dataTimes, flags, interleaveState);
			for (AMFPacket packet : interleavePackets)
			{
				// Example: if the first kept packet has an absolute timecode of 5000, timeOffset
				// becomes 5000 and that packet is written at 0. A video packet at 5040 then gets
				// timecode 40.
				long timecode = packet.getAbsTimecode() - timeOffset;
				if (timecode < 0)
					timecode = 0;

				int amfType = packet.getType();
				// Types 18 and 15 are FLV data messages; recordData drops all of them, and
				// recordOnMetaData controls whether onMetaData packets are kept.
				if (amfType == 18 || amfType == 15)
				{
					if (!recordData)
						continue;
					if (!recordOnMetaData && FLVUtils.isOnMetadataPacket(packet))
						continue;
				}
					
				byte[] data = packet.getData();
				int len = packet.getSize();
				
				if (len <= 0)
					continue;

				int byte1 = packet.getFirstByte();
				
				if (amfType == 8)
				{
					int audioCodecId = FLVUtils.getAudioCodec(byte1);
					
					// For AAC only raw frames (second byte 1) are stored. Sequence headers are
					// dropped because configuration came from the stream.
					if (audioCodecId == 10)
					{
						if (len >= 2)
						{
							int byte2 = packet.getSecondByte();
							if (byte2 != 1 && audioCodecId == 10)
								continue;
						}
					}
					else if (audioCodecId != 2)
					{
						// Audio other than AAC or MP3 is dropped, with a warning logged only once
						// per writer.
						if (audioWarningPending)
						{
							String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodecId);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.toString(17 - -21, "") + audioCodecName);
							audioWarningPending = false;
						}
						continue;
					}
					
					// Audio is held back only after its codec checks, while the writer still waits
					// for the first video key frame.
					if (skipPackets)
						continue;
					
					// Whichever accepted audio, video or data packet comes first sets the shared
					// base time for all tracks.
					if (!baseTimeSet)
					{
						baseTimeSet = true;
						timeOffset = timecode;
						
						timecode = 0;
					}
					if (firstAudioPacket)
					{
						timecode = 0;
						firstAudioPacket = false;
					}
					// audioHeaderSize bytes are skipped, so the stored sample is the bare audio
					// frame; the duration kept is the largest timecode in milliseconds.
					audioTrack.addPacket(mediaFile, data, audioHeaderSize, len - audioHeaderSize, false, audioTrack.millisToTimecode(timecode));
					if (timecode > duration)
						duration = timecode;
				}
				else if (amfType == 9)
				{
					int videoCodecId = FLVUtils.getVideoCodec(byte1);

					if (videoCodecId != 7)
					{
						if (videoWarningPending)
						{
							String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodecId);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.toString(-53 - -22, "") + videoCodecName);
							videoWarningPending = false;
						}
						continue;
					}

					// Only H.264 NALU packets (second byte 1) go on. Sequence headers,
					// end-of-sequence markers and two-byte command packets are skipped.
					if (len >= 2)
					{
						int byte2 = packet.getSecondByte();
						
						if ((len == 2 && (byte1 & 0x50) == 0x50 && (byte2 == 0 || byte2 == 1))
							|| (videoCodecId == 7 && byte2 != 1))
						{
							continue;
						}
					}

					// Frame type 1 marks a key frame. While waiting, non-key frames are dropped,
					// and the first key frame releases both video and audio.
					boolean isKeyframe = FLVUtils.getFrameType(byte1) == 1;
					if (this.waitForVideoKeyFrame && !this.keyFrameFound)
					{
						if (!isKeyframe)
							continue;
						this.keyFrameFound = true;
						this.skipPackets = false;
					}
					
					if (!baseTimeSet)
					{
						baseTimeSet = true;
						timeOffset = timecode;
						
						timecode = 0;
					}
					if (firstVideoPacket)
					{
						timecode = 0;
						firstVideoPacket = false;
					}
					
					// composition time offset from the packet header
					long cto =  0;
					// The composition offset is converted as the difference of two converted
					// times, rather than by converting the offset alone, so it matches the
					// rounding of the sample's own timecode.
					if (videoCodecId == 7 && len > 5)
					{
						long ctoMillis = FLVUtils.getVideoTimecodeOffset(data);
						if (ctoMillis != 0)
						{
							long ctoTime = videoTrack.millisToTimecode(timecode + ctoMillis);
							long curTime = videoTrack.millisToTimecode(timecode);
							cto = ctoTime-curTime;
						}
					}

					// Passes the key-frame flag and the composition offset so the track can record
					// sync samples and composition offsets.
					videoTrack.addPacket(mediaFile, data, videoHeaderSize, len - videoHeaderSize, isKeyframe, videoTrack.millisToTimecode(timecode),cto);
					
					if (timecode > duration)
						duration = timecode;
				}
				else if (amfType == 18 || amfType == 15)
				{
					if (!baseTimeSet)
					{
						baseTimeSet = true;
						timeOffset = timecode;
						
						timecode = 0;
					}
					
					// Before the first data packet, an onTimeCoordInfo packet for time 0 is
					// written if the track supplies one.
					if (firstDataPacket)
					{
						byte[] packetData = dataTrack.getOnTimeCoordInfoPacket(0.0);
						if (packetData != null)
							dataTrack.addPacket(mediaFile, packetData, 0, packetData.length, false, dataTrack.millisToTimecode(0));
						firstDataPacket = false;
					}

					// Cue point timecodes inside the payload are moved by appendDuration so they
					// stay correct in a resumed file; when updateOnCuePointTimecode returns null,
					// the original bytes are written.
					AMFPacket modifiedPacket = FLVUtils.updateOnCuePointTimecode(packet, timecode+appendDuration);
					if (modifiedPacket != null)
					{
						data = modifiedPacket.getData();
						len = modifiedPacket.getSize();
					}
					
					dataTrack.addPacket(mediaFile, data, 0, len, false, dataTrack.millisToTimecode(timecode));
					
					if (timecode > duration)
						duration = timecode;
				}
			}
			
			// Samples still queued in the context are flushed before the moov metadata is written,
			// because that metadata describes every sample.
			if (lastBatch)
			{
				// write out any queued audio/video samples
				QTWriterUtils.flush(mediaFile, mediaTmpFile, writerContext);
				
				// write out the final metadata
				QTWriterUtils.writeMOOVAtom(mediaFile, writerContext);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(FileChunk.toString(1225 / 209, "") + mediaOutFile.getPath() + Base64.getChars("", 45 * 7) + e.toString());
			e.printStackTrace();
		}
		
		// Closed whether or not writing failed, so no handle stays open between batches.
		if (mediaFile != null)
		{
			try{ mediaFile.close(); } catch (Exception e) {}
			mediaFile = null;
		}

		if (mediaTmpFile != null)
		{
			try{ mediaTmpFile.close(); } catch (Exception e) {}
			mediaTmpFile = null;
		}

		// The temp file matters only while a recording is open, so it is deleted once the last
		// batch has been finalized.
		if (lastBatch)
		{
			try
			{
				if (mediaTmpOutFile.exists())
					mediaTmpOutFile.delete();
			}
			catch (Exception e) {}

			// The application is told the file is complete only once, until append starts a new
			// recording and resets the flag.
			if (this.stream != null && notifyWriteComplete)
			{
				this.stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(this.stream, mediaOutFile);
				notifyWriteComplete = false;
			}
		}
	}
	
	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map metadata)
	{
		extraMetadata = metadata;
	}
	
	public boolean isVersionFile()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 1454 / 241) + getClientLogTag() + "");
		
		return versionFile;
	}

	public void setVersionFile(boolean version)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 51 * 47) + getClientLogTag() + Base64.getChars("", 2 + 111) + version);
		this.versionFile = version;
	}

	public void putMetaData(String key, AMFData data)
	{
		extraMetadata.put(key, data);
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}
	
	public void setWaitForVideoKeyFrame(boolean value)
	{
		waitForVideoKeyFrame = value;
	}
	
	/**
	 * Largest rebased timecode written so far, in milliseconds, across all three tracks.
	 */
	public long getDuration()
	{
		return duration;
	}
	
	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean value)
	{
		recordData = value;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean value)
	{
		recordOnMetaData = value;
	}
}
