/*
 * Takes the live audio, video and data packets of one stream, filters and times them, and cuts
 * them into chunks for an IDvrPacketWriter. handlePacket can reorder packets by arrival time
 * before handing each to handlePacketSorted. That method drops packets of disabled types, packets
 * whose timecodes step backwards, overlong packets, and video before the first key frame. It also
 * records H.264, AAC and MP3 codec details and rebuilds sample-exact 90 kHz audio timecodes.
 * Surviving packets become DvrPacketHolder objects, with audio batched into groups. handleHolder
 * passes them to handleHolderInternal, which holds them until the codecs are known, then opens
 * chunks, writes holders, decides chunk breaks and replays held holders after each break.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> logClass = DvrPacketHandler.class;

	/**
	 * Shared by every handler instance; when true, stream start and chunk start/end details are
	 * logged at info level.
	 */
	private static boolean debugEnabled = false;
	
	/**
	 * Set by resetStream and consumed by the next key frame (or next holder when there is no
	 * video), which it forces to break the chunk.
	 */
	private boolean codecResetPending = false;
	private boolean waitingForVideoKey = true;
	/**
	 * Last accepted timecode per packet type, -1 until the first; a later packet with a smaller
	 * timecode is dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastMetaTimecode = -1;
	private long lastAudioFrameTimecode = -1;
	private long lastVideoFrameTimecode = -1;
	/**
	 * AAC config from the latest codec-config packet; its sample count and rate drive AAC timecode
	 * rebuilding.
	 */
	private AACFrame aacFrameConfig = null;
	/**
	 * AAC sample rate in use and the running sample count, in samples rather than milliseconds, of
	 * the last timed frame.
	 */
	private int lastAacSampleRate = -1;
	private long aacTimecodeBase = -1;
	/**
	 * Same pair for MP3, taken from each frame header instead of a config packet.
	 */
	private int mp3SampleRate = -1;
	private long mp3TimecodeBase = -1;
	/**
	 * Audio group being filled; null between groups, and not cleared by resetState.
	 */
	private DvrPacketHolder audioGroupHolder = null;

	/**
	 * FLV codec ids read from the stream's publish info, -1 while unknown; both survive
	 * resetState.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Once true, holders skip the wait-for-codecs path; nothing in this class sets it back to
	 * false.
	 */
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first media holder seen while waiting for codecs, the reference for
	 * waitForCodecTime.
	 */
	private long firstTimecode = -1;

	/**
	 * Passed to startChunk; stays 1 unless codec resolution picks an audio-only mode (2 for MP3, 3
	 * for AAC).
	 */
	private int chunkMode = 1;
	/**
	 * Holders refused by handleHolderInternal, kept in arrival order and replayed from the front
	 * on a flush.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();
	/**
	 * Tunable limits with their defaults, changed only through the setters below.
	 */
	private int audioGroupCount = 3; 
	private int waitForCodecTime = 8000; 
	private int chunkDurationMinimum = 1500; 
	private int chunkTargetDuration = 2000; 
	private int maxSaveHolderSize = 500;
	private int packetDurationMaximum = 5000;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;

	/**
	 * Codec info fixed for the current chunk and whether it has been passed to the writer yet;
	 * cleared when the chunk ends.
	 */
	private MediaCodecInfoAudio chunkAudioInfo = null;
	private boolean audioInfoSent = false;
	private MediaCodecInfoVideo chunkVideoInfo = null;
	private boolean videoInfoSent = false;

	/**
	 * Per-chunk break state; all of it is cleared when a pending chunk end is processed.
	 */
	private long lastAudioPacketTimecode = -1;
	private long audioEndTimecode = -1;
	/**
	 * Timecode of the key frame that armed the break; audio ending after it completes the break.
	 */
	private long videoKeyTimecode = -1;
	private boolean chunkBreakArmed = false;
	private long chunkStartTimecode = -1;
	private long chunkStartUtcTimecode = -1;
	private long keyFrameCount = 0;
	/**
	 * chunkOpen means startChunk was called; chunkEndPending means a break was decided but
	 * endChunk has not run yet.
	 */
	private boolean chunkOpen = false;
	private boolean chunkEndPending = false;
	
	private IDvrPacketWriter chunkWriter = null;
	private String streamName = null;
	
	/**
	 * Consecutive backward-timecode counts per track; more than ten on either forces a stream
	 * reset.
	 */
	private int audioGapCount = 0;
	private int videoGapCount = 0;
	private boolean firstAudioGapLog = true;
	private boolean firstVideoGapLog = true; 
	/**
	 * Latest decoded codec details, attached to each new holder and compared at key frames to
	 * detect codec changes.
	 */
	private MediaCodecInfoAudio audioConfigInfo = null;
	private MediaCodecInfoVideo videoConfigInfo = null;
	private AMFPacket videoConfigPacket = null;

	private boolean metadataSent = false;
	/**
	 * Latest data packet whose leading name matched in the metadata scan; preferred by
	 * sendStartMetadata and kept across resets.
	 */
	private AMFPacket metaDataPacket;
	
	private boolean audioRecordable = true;
	private boolean videoRecordable = true;
	private boolean dataRecordable = true;
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	/**
	 * Number of packets already logged by logRawPacket; never reset, so the limit applies across
	 * streams.
	 */
	private int debugRawPacketCount = 0;
	private boolean debugTossedHolders = false;
	private int packetSortTime = 0;
	/**
	 * Reorders packets by arrival time when packetSortTime is above zero; replaced by resetState.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Sets which packet types are recorded. Waiting for a video key frame is re-armed only when
	 * video is recordable, so audio-only setups never wait for one.
	 */
	public void initCapabilities(boolean audioRecordable, boolean videoRecordable, boolean dataRecordable)
	{
		this.audioRecordable = audioRecordable;
		this.videoRecordable = videoRecordable;
		this.dataRecordable = dataRecordable;
		waitingForVideoKey = canRecordVideo();
	}

	/**
	 * Clears per-stream state without setting codecResetPending, so the next key frame is not
	 * forced to break a chunk.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(15 * 57, "") + describeStream(stream) + "");
	}

	/**
	 * Also called from handlePacketSorted after too many backward timecodes; the pending codec
	 * reset makes the next chunk decision break the chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		resetState();
		codecResetPending = true;
	}
	
	/**
	 * Clears only gap tracking, last timecodes, the key-frame wait, the metadata flag, held
	 * holders and the sorter. Codec ids, codecsResolved, chunk state, the audio group and the
	 * audio timecode bases survive.
	 */
	private final void resetState()
	{
		audioGapCount = 0;
		videoGapCount = 0;
		firstAudioGapLog = true;
		firstVideoGapLog = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastMetaTimecode = -1;
		lastAudioFrameTimecode = -1;
		lastVideoFrameTimecode = -1;
		
		waitingForVideoKey = canRecordVideo();
		metadataSent = false;

		// Held holders are discarded here, including any still waiting for codec resolution or a
		// retry.
		pendingHolders.clear();
		// A fresh sorter discards any packets buffered for reordering.
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Logs one line per incoming packet with its absolute timecode. Video lines add the key-frame
	 * flag, config flag and codec id; audio lines add the config flag and codec id.
	 */
	private final void logRawPacket(IMediaStream stream, DvrAMFPacket packet)
	{
		String streamMessage = String.format(FileChunk.toString(614 / 170, ""), describeStream(stream));
		
		int type = packet.getType();
		int codec = -1;
		boolean keyFrame = false;
		boolean codecConfig = false;

		if (type == 9)
		{
			keyFrame = FLVUtils.isVideoKeyFrame(packet);
			codecConfig = FLVUtils.isVideoCodecConfig(packet);
			codec = FLVUtils.getVideoCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(55 * 53, ""), streamMessage, packet.getAbsTimecode(), keyFrame ? FileChunk.toString(22 + 90, "") : FileChunk.toString(117 - 26, ""), codecConfig ? Base64.getChars("", 32 - -8) : Base64.getChars(";<=>?", 3 - -24), codec, packet));
		}
		else if (type == 8)
		{
			codecConfig = FLVUtils.isAudioCodecConfig(packet);
			codec = FLVUtils.getAudioCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(1 + 1, ""), streamMessage, packet.getAbsTimecode(), codecConfig ? Base64.getChars("", 33 * 31) : FileChunk.toString(-35 - -63, ""), codec, packet));
		}
		else if (type == 18)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", -44 - 51), streamMessage, packet.getAbsTimecode(), packet));
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(120 + 105, ""), packet.getAbsTimecode(), streamMessage, packet.getAbsTimecode(), packet));
		}		 
	}
	
	/**
	 * Concatenates the application name, application instance name and stream name for log
	 * messages.
	 */
	private final String describeStream(IMediaStream stream)
	{
		String message = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		return message;
	}
	
	/**
	 * Entry point for each received packet. With packetSortTime zero or less, packets go straight
	 * through. Otherwise each is stamped with the wall-clock arrival time, and the sorter releases
	 * the packets ready under the packetSortTime window. That may be none or several, processed in
	 * the order returned.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		// A limit of zero logs every packet.
		if (debugRawPackets && (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit))
		{
			debugRawPacketCount++;
			logRawPacket(stream, packet);
		}
		
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet);
		else
		{
			long ts = System.currentTimeMillis();
			packetSorter.addPacket(packet, ts);
			List packets = packetSorter.getPackets(ts, packetSortTime);
			if (packets.size() > 0)
			{
				for (DvrAMFPacket apkt : (List<DvrAMFPacket>) packets)
					handlePacketSorted(stream, apkt);
			}
		}
	}
	
	/**
	 * Filters one packet in order and turns it into holders. Any exception is logged and swallowed
	 * so one bad packet does not stop the stream; the gap check after the try still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
			int type = packet.getType();
			if (shouldIgnorePacket(packet, type))
				return;
			
			long timecode = packet.getAbsTimecode();
			// Milliseconds times 90 gives 90 kHz clock ticks, so 1000 ms becomes 90000; the AAC
			// and MP3 branches below may replace this with a sample-exact value.
			long packetTimecode = timecode * 90;
			int length = packet.getSize();
				
			if (length > 0)
			{
				// Labelled so a non-string first entry can leave the metadata scan with break
				// while the packet itself is still processed.
				scanMetaData:
				try
				{
					if (type == 18)
					{
						byte[] data = packet.getData();
						if (data != null && data.length > 0)
						{
							int offset = 0;
							// A single leading zero byte is skipped so AMF decoding starts at the
							// first value.
							if (data[0] == 0)
								offset++;
							AMFDataList messageList = new AMFDataList(data, offset, data.length - offset);
							if (messageList.size() > 1)
							{
								// first entry must be a string
								if (messageList.get(0).getType() != 2)
									break scanMetaData;
								
								String mdType = messageList.getString(0);
								// When the first string matches, it is removed so the name check
								// below looks at the following entry.
								if (mdType.equals(Base64.getChars("", 35 * 23)))
									messageList.remove(0);
								
								// The latest matching data packet is remembered for
								// sendStartMetadata; the packet also continues through normal data
								// handling.
								if (messageList.size() > 1 && messageList.get(0).getType() == 2 && messageList.getString(0).equalsIgnoreCase(Base64.getChars("", 1044 / 155)))
									metaDataPacket = packet;
							}
						}
					}
				}
				catch (Exception e)
				{
					// A decoding failure is only logged; the packet still goes on to normal
					// handling.
					WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(29 - -26, "") + e.toString());
				}
				
				// Publish codec ids are read only until codec resolution, and each is kept as soon
				// as the stream reports something other than -1.
				if (!codecsResolved)
				{
					// take the publish codec ids while they are still unknown
					if (videoCodecId == -1 && canRecordVideo())
					{
						int publishVideoCodecId = stream.getPublishVideoCodecId();
						if (publishVideoCodecId != -1)
						{
							videoCodecId = publishVideoCodecId;
							WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", 45 - -37) + describeStream(stream) + Base64.getChars("", 50 - -51) + FLVUtils.videoCodecToString(publishVideoCodecId) + FileChunk.toString(37 * 59, "") + isValidVideoCodec(publishVideoCodecId));
						}
					}
					if (audioCodecId == -1 && canRecordAudio())
					{
						int publishAudioCodecId = stream.getPublishAudioCodecId();
						if (publishAudioCodecId != -1)
						{
							audioCodecId = publishAudioCodecId;
							WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(123 / 34, "") + describeStream(stream) + Base64.getChars("", 35 * 29) + FLVUtils.audioCodecToString(publishAudioCodecId) + Base64.getChars("", 628 / 118) + isValidAudioCodec(publishAudioCodecId));
						}
					}
				}

				boolean codecConfig = false;
				boolean keyFrame = false;
				int videoCodec = -1;
				int audioCodec = -1;
				boolean okToSend = true;
				
				if (type == 9)
				{
					codecConfig = FLVUtils.isVideoCodecConfig(packet);
					keyFrame = FLVUtils.isVideoKeyFrame(packet);
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
					
					// FLV codec id 7 is H.264; the AVC decoder configuration follows the five-byte
					// header of tag byte, packet type and composition time offset.
					if (codecConfig && videoCodec == 7)
					{
						H264CodecConfigInfo h264Info = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
						if (h264Info != null)
						{
							// Everything after that header is saved as the codec config and
							// becomes the video info attached to later video holders.
							byte[] codecBytes = new byte[packet.getSize() - 5];
							System.arraycopy(packet.getData(), 5, codecBytes, 0, codecBytes.length);
							videoConfigInfo = new MediaCodecInfoVideo();
							
							videoConfigInfo.setCodecId(7);
							videoConfigInfo.setVideoLevel(h264Info.levelIDC);
							videoConfigInfo.setVideoProfile(h264Info.profileIDC);
							videoConfigInfo.setVideoWidth(h264Info.width);
							videoConfigInfo.setVideoHeight(h264Info.height);
							videoConfigInfo.setDisplayWidth(h264Info.displayWidth);
							videoConfigInfo.setDisplayHeight(h264Info.displayHeight);
							videoConfigInfo.setFrameRate(h264Info.frameRate);
							videoConfigInfo.setCodecConfig(codecBytes);
						}
					}
					
					// Until a key frame arrives, video is not sent; a config packet seen meanwhile
					// is kept in videoConfigPacket.
					if (waitingForVideoKey)
					{
						if (keyFrame)
							waitingForVideoKey = false;
						else
						{
							okToSend = false;
							if (codecConfig)
								videoConfigPacket = packet;
						}
					}
				}
				else if (type == 8)
				{
					codecConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
	
					if (codecConfig)
					{
						// Codec id 10 is AAC; its config follows the two-byte header, so at least
						// four bytes are required before decoding from offset 2.
						if (audioCodec == 10)
						{
							aacFrameConfig = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
							if (aacFrameConfig != null)
							{
								byte[] codecBytes = new byte[packet.getSize() - 2];
								System.arraycopy(packet.getData(), 2, codecBytes, 0, codecBytes.length);
								audioConfigInfo = new MediaCodecInfoAudio();
								
								audioConfigInfo.setCodecId(10);
								audioConfigInfo.setAudioObjectType(aacFrameConfig.getProfileObjectType());
								audioConfigInfo.setAudioSamplesPerFrame(aacFrameConfig.getSampleCount());
								audioConfigInfo.setAudioChannels(aacFrameConfig.getChannels());
								audioConfigInfo.setAudioSampleFrequency(aacFrameConfig.getSampleRate());
								audioConfigInfo.setCodecConfig(codecBytes);
							}
						}
					}
					else 
					{
						// Codec id 2 is MP3, which has no config packet. Audio info is built once,
						// from the frame header found after the tag byte of the first packet that
						// has one.
						if (audioCodec == 2)
						{
							if (audioConfigInfo == null)
							{
								if (packet.getSize() >= 5)
								{
									byte[] data = new byte[4];
									MP3HeaderData tmpHeader = new MP3HeaderData();
									System.arraycopy(packet.getData(), 1, data, 0, data.length);
									// A zero result means no frame header was found, and no info
									// is built from this packet.
									int header = MP3BufferedDecoder.syncHeader((byte) 0, data, tmpHeader);						
									if (header != 0)
									{
										MP3BufferedDecoder.decodeHeader(header, 0, tmpHeader);
										// Defaults to two channels; only mode 3 (mono) gives one.
										int channelCount = 2;									
										switch (tmpHeader.h_mode)
										{
											case 0:	// MPG_MD_STEREO 
												channelCount = 2;
												break;
											case 1:	// MPG_MD_JOINT_STEREO 
												channelCount = 2;
												break;
											case 2:	// MPG_MD_DUAL_CHANNEL 
												channelCount = 2;
												break;
											case 3:	// MPG_MD_MONO 
												channelCount = 1;
												break;
										}

										audioConfigInfo = new MediaCodecInfoAudio();
										
										audioConfigInfo.setCodecId(2);
										audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(tmpHeader.h_layer));	// MPEG audio layer 1, 2 or 3
										audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(tmpHeader));
										audioConfigInfo.setAudioChannels(channelCount);
										audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(tmpHeader));
										// The four raw header bytes are stored as the codec
										// config.
										audioConfigInfo.setCodecConfig(data);
									}
								}
							}
						}	
					}
				}
				else if (type == 18)
				{
					// data packets are always sent
				}
				else
					okToSend = false;

				// Each type keeps its own last timecode, so backward steps are judged per track;
				// equal timecodes are accepted.
				if (okToSend)
				{
					// drop packets whose timecodes go backwards or that are too long
					if (type == 9)
					{
						// Only the first backward video step after a reset is logged. The counter
						// grows until an accepted packet clears it, and more than ten forces
						// resetStream at the end of this method.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (firstVideoGapLog)
							{
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(-14 - 43, "") + describeStream(stream) + FileChunk.toString(541 / 152, "") + timecode + "" + lastVideoTimecode);
								firstVideoGapLog = false;
							}
							videoGapCount++;
							okToSend = false;
						}
						else if (!codecConfig && packet.getTimecode() > packetDurationMaximum)
						{
							WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(63 * 33, "") + describeStream(stream) + FileChunk.toString(21 * 59, "") + packet);
							okToSend = false;
						}
						else
						{
							// Config packets advance lastVideoTimecode but not
							// lastVideoFrameTimecode.
							lastVideoTimecode = timecode;
							if (!codecConfig)
								lastVideoFrameTimecode = timecode;
							videoGapCount = 0;
							
							if (okToSend)
							{
								// Metadata goes to the writer once, ahead of the first accepted
								// packet after a start or reset.
								sendStartMetadata(stream, timecode);
								
								// Video config packets never become holders; their content reaches
								// the writer only as videoConfigInfo attached to frames.
								if (!codecConfig)
								{
									DvrPacketHolder holder = new DvrPacketHolder(packet, 9, videoCodec, codecConfig, timecode, packetTimecode);
									holder.setUtcTimecode(packet.getUtcTime());
									holder.setKey(keyFrame);
									holder.setCodecInfo(videoConfigInfo);
									handleHolder(holder);
								}
							}
						}
					}
					else if (type == 8)
					{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (firstAudioGapLog)
							{
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(406 / 64, "") + describeStream(stream) + Base64.getChars("", 13 * 5) + timecode + Base64.getChars("", 730 / 217) + lastAudioTimecode);
								firstAudioGapLog = false;
							}
							audioGapCount++;
							okToSend = false;
						}
						else if (!codecConfig && packet.getTimecode() > packetDurationMaximum)
						{
							WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(-42 - -64, "") + describeStream(stream) + FileChunk.toString(-2 - 15, "") + packet);
							okToSend = false;
						}
						else
						{
							lastAudioTimecode = timecode;
							if (!codecConfig)
								lastAudioFrameTimecode = timecode;
							audioGapCount = 0;

							// MP3 timecodes are rebuilt from samples. Each frame adds
							// samplesPerFrame to mp3TimecodeBase, and when that predicts the
							// packet's millisecond timecode within 1 ms, the 90 kHz value comes
							// from the sample count instead of timecode*90.
							if (length >= 5 && audioCodec == 2)
							{
								// The header buffer and parser state are allocated once and reused
								// for every MP3 packet.
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3Header = new MP3HeaderData();
								}
								
								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
								int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
								if (header != 0)
								{
									MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
									int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
									int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
																			
									// Example at 44100 Hz with 1152 samples per frame: base 44100
									// after a frame at 1000 ms gives 45252 samples, predicting
									// round(45252000/44100)=1026 ms. A packet at 1026 ms then gets
									// round(45252*90000/44100)=92351 ticks instead of 92340.
									if (mp3SampleRate != -1 && mp3SampleRate == sampleRate)
									{
										long samplesOfTime = mp3TimecodeBase + samplesPerFrame;
										long packetTimecodeMS = Math.round((samplesOfTime * 1000.0) / (double) mp3SampleRate);
										int delta = (int) Math.abs(packetTimecodeMS - timecode);
										if (debugMP3Timecodes)
											System.out.println(Base64.getChars("", 29 + 69) + delta + Base64.getChars("", 54 - 9) + packetTimecodeMS + "" + timecode + "" + mp3SampleRate);	
										if (delta <= 1)
										{
											long samplesOfTime90 = samplesOfTime * 90000L;
											packetTimecode = Math.round((double) samplesOfTime90 / (double) mp3SampleRate);
											mp3TimecodeBase = samplesOfTime;
										}
										else
										{
											// sync up w/ timecode
											mp3TimecodeBase = Math.round((timecode * mp3SampleRate) / 1000.0);
											if (debugMP3Timecodes)
												System.out.println(FileChunk.toString(-40 - -27, "") + mp3TimecodeBase);	
										}
									}
									else
									{
										// A first or changed sample rate restarts the count from
										// this packet's millisecond timecode; this packet itself
										// keeps timecode*90.
										mp3SampleRate = sampleRate;
										mp3TimecodeBase = Math.round((timecode * mp3SampleRate) / 1000.0);
									}
								}								
							}
							else if (!codecConfig && audioCodec == 10)
							{
								// AAC uses the same scheme with the sample count from the last AAC
								// config; without a config the timecode stays timecode*90. Example
								// at 44100 Hz and 1024 samples: base 44100 gives 45124, predicting
								// 1023 ms, so a packet at 1023 ms gets 92090 ticks instead of
								// 92070.
								if (aacFrameConfig != null)
								{
									if (lastAacSampleRate != -1 && lastAacSampleRate == aacFrameConfig.getSampleRate())
									{
										long samplesOfTime = aacTimecodeBase + aacFrameConfig.getSampleCount();
										long packetTimecodeMS = Math.round((samplesOfTime * 1000.0) / (double) lastAacSampleRate);
										int delta = (int) Math.abs(packetTimecodeMS - timecode);
										if (debugAACTimecodes)
											System.out.println(FileChunk.toString(86 + 75, "") + delta + FileChunk.toString(55 * 7, "") + packetTimecodeMS + "" + timecode + "" + lastAacSampleRate);	
										if (delta <= 1)
										{
											long samplesOfTime90 = samplesOfTime * 90000L;
											packetTimecode = Math.round((double) samplesOfTime90 / (double) lastAacSampleRate);
											aacTimecodeBase = samplesOfTime;
										}
										else
										{
											// sync up w/ timecode
											aacTimecodeBase = Math.round((timecode * lastAacSampleRate) / 1000.0);
											if (debugAACTimecodes)
												System.out.println(FileChunk.toString(860 / 167, "") + aacTimecodeBase);	
										}
									}
									else
									{
										lastAacSampleRate = aacFrameConfig.getSampleRate();
										aacTimecodeBase = Math.round((timecode * lastAacSampleRate) / 1000.0);
									}									
								}								
							}
				
							if (okToSend)
							{
								sendStartMetadata(stream, timecode);

								// The group holder takes its timecodes, UTC time and codec info
								// from the first packet that creates it. It collects frames until
								// audioGroupCount is reached and then goes to handleHolder as one
								// holder.
								if (audioGroupHolder == null)
								{
									audioGroupHolder = new DvrPacketHolder(null, 8, audioCodec, false, timecode, packetTimecode);
									audioGroupHolder.setCodecInfo(audioConfigInfo);
									audioGroupHolder.setUtcTimecode(packet.getUtcTime());
								}
								
								DvrPacketHolder holder = new DvrPacketHolder(packet, 8, audioCodec, codecConfig, timecode, packetTimecode);
								holder.setCodecInfo(audioConfigInfo);
								holder.setUtcTimecode(packet.getUtcTime());
									
								// An audio config packet may create the group holder but is never
								// added to it.
								if (!codecConfig)
									audioGroupHolder.addHolder(holder);
	
								if (audioGroupHolder.getPacketCount() >= audioGroupCount)
								{
									handleHolder(audioGroupHolder);
									audioGroupHolder = null;
								}
							}
						}
					}
					else if (type == 18)
					{
						// Data packets are dropped only when their timecode goes backwards, and
						// they do not count toward gap resets.
						if (lastMetaTimecode >= 0 && timecode < lastMetaTimecode)
							okToSend = false;
						else
						{
							lastMetaTimecode = timecode;
		
							sendStartMetadata(stream, timecode);

							if (okToSend)
							{
								if (!codecConfig)
								{
									DvrPacketHolder holder = new DvrPacketHolder(packet, 18, -1, codecConfig, timecode, packetTimecode);
									holder.setKey(keyFrame);
									holder.setUtcTimecode(packet.getUtcTime());
									handleHolder(holder);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(66 - 15, "") + e.toString());
			e.printStackTrace();
		}

		// More than ten consecutive backward audio or video timecodes trigger a full stream reset;
		// this check runs even after an exception above.
		if (audioGapCount > 10 || videoGapCount > 10)
		{
			WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(41 - 25, "") + describeStream(stream) + Base64.getChars("", 709 / 107) + audioGapCount + "" + videoGapCount + Base64.getChars("", 25 + 24));
			audioGapCount = 0;
			videoGapCount = 0;
			resetStream(stream);
		}		
	}
	
	/**
	 * True for audio, video or data when that type was disabled by initCapabilities; other types
	 * pass here and are rejected later in handlePacketSorted.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int type)
	{
		if (type == 8)
		{
			if (!canRecordAudio())
				return true;
		}
		else if (type == 9)
		{
			if (!canRecordVideo())
				return true;
		}
		else if (type == 18)
		{
			if (!canRecordData())
				return true;
		}
		return false;
	}

	/**
	 * Sends the stream's metadata packet once, before the first media packet
	 * after the stream is started or reset.
	 */
	private final void sendStartMetadata(IMediaStream stream, long timecode)
	{
		if (!metadataSent)
		{
			AMFPacket metaPacket = null;
			if (this.metaDataPacket != null)
				metaPacket = this.metaDataPacket;
			else
				metaPacket = findMetadataPacket(stream, timecode);
			
			if (metaPacket != null)
				writeMetadata(timecode, metaPacket);
			// The flag is set even when no packet is found, so the lookup happens at most once per
			// start or reset.
			metadataSent = true;
		}
	}

	/**
	 * Asks the stream's metadata provider to fill a list for the given timecode and returns the
	 * first packet. Returns null when the stream or provider is null or the list stays empty.
	 */
	private final AMFPacket findMetadataPacket(IMediaStream stream, long timecode)
	{
		if (stream == null)
			return null;
		IMediaStreamMetaDataProvider provider = stream.getMetaDataProvider();
		if (provider == null)
			return null;
		
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		provider.onStreamStart(packets, timecode);
		if (packets.size() <= 0)
			return null;

		return packets.get(0);
	}
	
	/**
	 * Outcome for one holder: shouldAdd means it was not written and must be kept for later,
	 * shouldFlush means held holders should be replayed now.
	 */
	class HandlerHolderResult
	{
		boolean shouldAdd = false;
		boolean shouldFlush = false;

		@Override
		public String toString()
		{
			return Base64.getChars("", 202 / 48) + shouldAdd + Base64.getChars("", 26 - -20) + shouldFlush;
		}
	}
	
	/**
	 * Runs one holder through the chunk logic with the current backlog size and queues it if
	 * refused. On a flush it replays the backlog from the front with a size of zero. A refused
	 * holder goes back to the front and is retried once; refused twice in a row, it is dropped
	 * with a warning.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size());
			if (result.shouldAdd)
			{
				pendingHolders.add(holder);
			}
			
			if (result.shouldFlush)
			{
				DvrPacketHolder lastHolder = null;
				while(!pendingHolders.isEmpty())
				{
					DvrPacketHolder firstHolder = pendingHolders.remove(0);										
					HandlerHolderResult holderResult = handleHolderInternal(firstHolder, 0);
					if (holderResult.shouldAdd)
					{
						if (firstHolder != lastHolder)
							pendingHolders.add(0, firstHolder);
						else
						{
							// the same holder was refused twice in a row: toss it
							WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", 197 / 58) + firstHolder);

							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
								logger.warn(Base64.getChars("", 12 - -43));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", firstHolder);								
								logger.warn(Base64.getChars("", 25 * 11));
								for (DvrPacketHolder heldHolder : pendingHolders)
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", heldHolder);
							}
						}
					}
					lastHolder = firstHolder;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 55 * 59) + e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isValidVideoCodec(int videoCodecId)
	{
		if (videoCodecId == 7)
			return true;
		return false;
	}

	public boolean isValidAudioCodec(int audioCodecId)
	{
		if (audioCodecId == 10 || audioCodecId == 2)
			return true;
		return false;
	}

	/**
	 * Core chunk step for one holder; holderSize is the backlog length, or zero during a replay.
	 * It may end the pending chunk, open a new one, push codec info, write the holder, or refuse
	 * it and ask for a replay.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int holderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		// timecode and pts_timecode both start from the holder's packet timecode; pts_timecode
		// adds the video composition offset when chunkBreakOnPTS is set and is used only for the
		// duration checks.
		long timecode = holder.getPacketTimecode();
		long utcTimecode = holder.getUtcTimecode();
		long pts_timecode = holder.getPacketTimecode();
		int type = holder.getType();
		int holderCodec = holder.getCodec();
		long videoTimeOffset = 0;
		if (type == 9 && holder.getPacket() != null)
			videoTimeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		
		if (chunkBreakOnPTS)
			pts_timecode += videoTimeOffset;
		
		long endTimecode = timecode + holder.getDuration();
		
		// Before resolution every holder is refused and queued. Resolution happens when each
		// recordable track has a codec id, when the backlog passes maxSaveHolderSize, or when the
		// timecode is more than waitForCodecTime past the first media holder. A flush then
		// follows; data holders alone never resolve.
		if (!codecsResolved)
		{
			boolean resolveCodecs = false; 
			if (type == 18)
			{
				resolveCodecs = true;
				result.shouldAdd = true;
			}
			else
			{
				if (firstTimecode == -1)
					firstTimecode = timecode;

				if ((canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1) ||
						(canRecordAudio() && !canRecordVideo() && audioCodecId != -1) ||
						(!canRecordAudio() && canRecordVideo() && videoCodecId != -1))
				{
					codecsResolved = true;
					resolveCodecs = true;
					result.shouldAdd = true;
					result.shouldFlush = true;
				}
				else if (holderSize > maxSaveHolderSize || timecode - firstTimecode > waitForCodecTime)
				{
					codecsResolved = true;
					resolveCodecs = true;
					result.shouldAdd = true;
					result.shouldFlush = true;
				}
				else
				{
					// keep holding packets while waiting for the codecs
					resolveCodecs = true;
					result.shouldAdd = true;
				}
			}
			
			if (resolveCodecs)
			{
				if (codecsResolved)
				{
					// audio-only chunks when there is no video or the writer can't record it
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						// The chosen mode is passed to startChunk for every later chunk; otherwise
						// the mode stays 1.
						chunkMode = 2;
						return result;
					}
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkMode = 3;
						return result;
					}
				}
				// Even the resolving holder is refused, so it is written during the replay that
				// follows.
				return result;
			}
		}
	
		// After resolution, audio and video holders with unsupported codecs get a default result
		// and are dropped silently; in MP3 audio-only mode (2), video is dropped with a warning.
		if (type == 8)
		{
			if (!isValidAudioCodec(holderCodec))
				return result;
		}
		else if (type == 9)
		{
			if (!isValidVideoCodec(holderCodec))
				return result;
			if (chunkMode == 2)
			{
				logger.warn(Base64.getChars("", 608 / 112));
				return result;
			}
		}
		
		// A break decided earlier ends the chunk only here, on the next holder, which is normally
		// the first one replayed. endChunk receives this holder's timecode and the last audio end
		// timecode, and all per-chunk state is cleared.
		if (chunkEndPending)
		{
			if (debugEnabled)
				logger.info(String.format(Base64.getChars("", 530 / 128), timecode, lastAudioPacketTimecode));
			finishChunk(timecode, audioEndTimecode);
			lastAudioPacketTimecode = -1;
			audioEndTimecode = -1;
			videoKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartUtcTimecode = -1;
			chunkBreakArmed = false;
			chunkAudioInfo = null;
			audioInfoSent = false;
			chunkVideoInfo = null;
			videoInfoSent = false;
			keyFrameCount = 0;
			chunkEndPending = false;
		}
		
		// A new chunk starts at the first holder handled after the previous one ended; during a
		// replay that is the oldest held holder.
		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;

		if (chunkStartUtcTimecode == -1)
			chunkStartUtcTimecode = utcTimecode;

		// check if break is needed
		boolean breakChunk = false;
		
		// audio/video
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean keyFrame = false;
			if (type == 9)
			{
				// With audio and video, a qualifying key frame only arms the break. That key frame
				// and later video are held until an audio holder ends past the key frame's
				// timecode, so audio covering it still lands in the old chunk.
				if (chunkBreakArmed) 
				{
					result.shouldAdd = true;
					// A second key frame while armed forces the break without waiting for audio.
					keyFrame = holder.isKey();	// do split now
				}
				else
				{
					if (holder.isKey())
					{
						boolean codecsChanged = false;
						MediaCodecInfoVideo videoInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (videoInfo != null)
						{
							// Codec info is compared with equals against the first info seen in
							// this chunk; a difference or a pending reset breaks the chunk at this
							// key frame.
							if (chunkVideoInfo != null && !chunkVideoInfo.equals(videoInfo))
								codecsChanged = true;
							if (chunkVideoInfo == null)
								chunkVideoInfo = videoInfo;
						}
						
						if (codecResetPending)
						{
							codecsChanged = true;
							codecResetPending = false;
						}
						
						keyFrameCount++;
						
						// The first key frame of a chunk never breaks it. Example with default
						// limits: chunk start 0 and key frames at 0, 1000 and 2000. The one at
						// 1000 does not exceed 1500, but the one at 2000 does and arms the break.
						if (keyFrameCount > 1 && (codecsChanged || keyFrameCount > maxChunkKeyCount || timecode < chunkStartTimecode || (pts_timecode - chunkStartTimecode) > chunkDurationMinimum))
						{
							videoKeyTimecode = timecode;
							chunkBreakArmed = true;
							result.shouldAdd = true;
						}
					}
				}
			}
			else if (type == 8)
			{
				// Audio only updates the chunk's audio info and its end time, which is the
				// timecode plus the holder's duration.
				if (chunkAudioInfo == null)
					chunkAudioInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				audioEndTimecode = endTimecode;
				lastAudioPacketTimecode = timecode;				
			}
			
			if (chunkBreakArmed)
			{
				// check for audio split after video
				if (audioEndTimecode > videoKeyTimecode || holderSize > maxSaveHolderSize || keyFrame)
				{
					breakChunk = true;
					if (type == 8)
						result.shouldAdd = true;
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// video only
			if (holder.isKey())
			{
				boolean codecsChanged = false;
				MediaCodecInfoVideo videoInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (videoInfo != null)
				{
					if (chunkVideoInfo != null && !chunkVideoInfo.equals(videoInfo))
						codecsChanged = true;
					if (chunkVideoInfo == null)
						chunkVideoInfo = videoInfo;
				}
				if (codecResetPending)
				{
					codecsChanged = true;
					codecResetPending = false;
				}
				keyFrameCount++;
				
				if (codecsChanged || holderSize > maxSaveHolderSize || keyFrameCount > maxChunkKeyCount || (timecode < chunkStartTimecode) || isChunkDurationExceeded(pts_timecode))
				{
					videoKeyTimecode = timecode;
					chunkBreakArmed = true;
					breakChunk = true;
					result.shouldAdd = true;
				}
			}
		}
		else
		{
			// Audio-only or data-only: the chunk breaks on a pending reset, a large backlog, a
			// backward timecode, or once the timecode is more than chunkTargetDuration past the
			// chunk start. The breaking holder is held for the next chunk.
			boolean codecsChanged = false;
			if (codecResetPending)
			{
				codecsChanged = true;
				codecResetPending = false;
			}
			if (codecsChanged || holderSize > maxSaveHolderSize || timecode < chunkStartTimecode || isChunkTargetExceeded(timecode))
			{
				breakChunk = true;		// just close chunk here
				result.shouldAdd = true;
			}
		}
		
		// A holder that was not refused is written now, opening the chunk first if needed, so the
		// first written holder fixes the chunk's start timecodes.
		if (!result.shouldAdd)
		{
			if (!chunkOpen)
			{
				if (debugEnabled)
					logger.info(Base64.getChars("", -50 - 54) + streamName + Base64.getChars("", 23 * 51) + chunkStartTimecode + FileChunk.toString(35 * 27, "") + chunkStartUtcTimecode);
				beginChunk(chunkStartTimecode, chunkStartUtcTimecode);
				chunkOpen = true;
			}
			
			if (holder.getType() == 8 && chunkAudioInfo == null)
				chunkAudioInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			
			// Codec info is sent at most once per chunk, before the holder is written; the flags
			// reset when the chunk ends.
			if (chunkAudioInfo != null && !audioInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioInfo);
				audioInfoSent = true;
			}
			
			if (chunkVideoInfo != null && !videoInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoInfo);
				videoInfoSent = true;
			}

			// The writer can still decline a type; such holders are dropped instead of held.
			boolean holderOk = true;
			switch (holder.getType())
			{
				case 8:
					if (!chunkWriter.canRecordAudio())
						holderOk = false;
					break;
				case 9:
					if (!chunkWriter.canRecordVideo())
						holderOk = false;
					break;
				case 18:
					if (!chunkWriter.canRecordData())
						holderOk = false;
					break;
			}
			
			if (holderOk)
				writeHolder(holder);
		}
		
		// A break only marks the chunk for ending; endChunk runs on the next holder. If no chunk
		// is open, only the flush is requested.
		if (breakChunk)
		{
			if (chunkOpen)
			{
				chunkEndPending = true;
				chunkOpen = false;
			}
			result.shouldFlush = true;
		}
		
		return result;
	}
	
	/**
	 * True when the span from the chunk start exceeds chunkDurationMinimum; e.g. start 1000 and
	 * pts 2600 gives 1600, which is above 1500.
	 */
	private final boolean isChunkDurationExceeded(long pts_timecode)
	{
		long duration = pts_timecode - chunkStartTimecode;
		if (duration > chunkDurationMinimum)
			return true;
		
		return false;
	}
	
	/**
	 * Same test against chunkTargetDuration using the plain timecode; with start 1000, a timecode
	 * of 3001 exceeds the default 2000.
	 */
	private final boolean isChunkTargetExceeded(long timecode)
	{
		long duration = timecode - chunkStartTimecode;
		if (duration > chunkTargetDuration)
			return true;
		
		return false;
	}
	
	
	/**
	 * Hands the metadata packet to the writer at the given timecode and marks it sent; a null
	 * packet is ignored.
	 */
	private final void writeMetadata(long timecode, AMFPacket packet)
	{
		if (packet != null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, packet);
		}
	}

	
	/**
	 * Opens a chunk with chunkMode and the codec ids, which may still be -1 when resolution timed
	 * out.
	 */
	private final void beginChunk(long timecode, long utcTimecode)
	{
		chunkWriter.startChunk(chunkMode, videoCodecId, audioCodecId, timecode, utcTimecode);
	}

	private final void finishChunk(long timecode, long utcTimecode)
	{
		chunkWriter.endChunk(timecode, utcTimecode);
	}

	private final void writeHolder(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Number of audio frames batched into one holder; 1 sends each frame as its own group.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Compared with the timecode advance since the first media holder while codecs are still
	 * unknown.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	/**
	 * Non-config audio and video packets whose own getTimecode exceeds this are dropped.
	 */
	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}
		
	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	/**
	 * Must be set before chunking starts, since every chunk operation calls the writer without a
	 * null check.
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of zero removes the cap; the count of packets already logged is kept.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int packetLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = packetLimit;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Backlog size past which codec waiting ends and armed breaks fire.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * Key frames allowed in one chunk before the next qualifying key frame forces a break.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		return audioRecordable;
	}
	
	public boolean canRecordVideo()
	{
		return videoRecordable;
	}

	public boolean canRecordData()
	{
		return dataRecordable;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Values above zero send packets through the sorter with this window; zero or less processes
	 * them directly.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * When true, video composition offsets are added before the chunk duration checks.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}
