/*
 * Turns a live stream's packets (type 9 video, 8 audio, 18 data) into chunks written through an
 * ICupertinoChunkWriter. handlePacket can first pass packets through a LiveReceiverPacketSorter
 * delay. Each packet then has its codec settings read, is dropped if it arrives late, and is
 * wrapped in a CupertinoPacketHolder; audio holders are grouped first. handleHolder asks
 * handleHolderInternal whether each holder is written now or kept in pendingHolders, and replays
 * the kept list whenever a flush is signalled. Chunks split at video key frames on multiples of
 * chunkDurationTarget, or by duration when there is no usable video, so setChunkWriter must be
 * called before codecs resolve.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> selfClass = CupertinoPacketHandler.class;
	/**
	 * When true, the next video key frame (or the next holder when there is no usable video)
	 * forces a chunk split; only resetStream sets it, and the chunk logic clears it.
	 */
	private boolean firstKeyPending = false;
	/**
	 * Until a key frame arrives, non-key video is not saved, so every written video run opens with
	 * a decodable frame.
	 */
	private boolean waitingForVideoKey = true;
	/**
	 * The last accepted timecode per packet type; -1 means none yet, so the first packet of each
	 * type is never treated as late.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	private boolean logVideoConfig = true;
	private boolean logAudioConfig = true;

	/**
	 * AAC decoder config from the last AAC config packet; its sample rate and samples per frame
	 * drive the AAC pts smoothing.
	 */
	private AACFrame aacConfigFrame = null;
	private int aacSampleRate = -1;
	/**
	 * Running sample count for AAC; it is divided by aacSampleRate to get sample-accurate
	 * timestamps.
	 */
	private long aacSamplePosition = -1;
	private int mp3SampleRate = -1;
	private long mp3SamplePosition = -1;
	/**
	 * Audio group being filled; it takes the timecode and pts of its first packet and is handed on
	 * once it holds audioGroupSize holders.
	 */
	private CupertinoPacketHolder audioGroupHolder = null;

	/**
	 * Codec ids reported by the stream's publish info; -1 means not yet known, which keeps holders
	 * waiting in handleHolderInternal.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	// set to true when chunk params are set and chunking can start
	private boolean codecResolved = false;

	/**
	 * Timecode of the first holder seen while codecs are unresolved; waitForCodecTime is measured
	 * from it.
	 */
	private long firstTimecode = -1;

	/**
	 * Passed to the writer on each startChunk; it stays 1 unless audio-only MP3 (2) or AAC (3) is
	 * chosen when codecs resolve.
	 */
	private int chunkCodecMode = 1;

	// the holders in here need to be 'handled' before more packets get saved
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();

	// the number of audio frames to group in a holder
	private int audioGroupSize = 3;

	// the amount of time to wait to determine if an audio/video codec is available for the media stream
	private int waitForCodecTime = 9000;
	/**
	 * Target chunk length in milliseconds; video chunk boundaries fall on multiples of it.
	 */
	private int chunkDurationTarget = 10000;
	@SuppressWarnings("unused")
	private int chunkDurationTolerance = 500;
	/**
	 * Pending-holder count above which waiting for codecs stops and open chunks are ended.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Key frames allowed in one chunk before a key frame forces a split.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, the video composition offset is added before boundary checks, so splits follow
	 * presentation time.
	 */
	private boolean chunkBreakOnPts = true;

	// the amount of time to delay to sort the data
	private int packetSortTime = 0;
	
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	
	/**
	 * Reused buffer and header object for the 4-byte MP3 frame header, created on the first MP3
	 * audio packet.
	 */
	private byte mp3HeaderBytes[] = null;
	private MP3HeaderData mp3HeaderData = null;

	private boolean enableDataEvents = true;

	/**
	 * Internal properties 
	 */
	
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	/**
	 * The sent flags make each chunk pass codec info to the writer once; they are cleared when a
	 * chunk is closed.
	 */
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;

	/**
	 * End time of the latest audio holder in the current chunk; in the audio/video case the chunk
	 * may close once this reaches chunkStartTimecode.
	 */
	private long chunkAudioEndTimecode = -1;
	/**
	 * Timecode of the key frame chosen to open the next chunk; -1 until one is chosen.
	 */
	private long chunkStartTimecode = -1;
	private boolean chunkStarted = false;
	/**
	 * Timecode of the first holder handled since the last chunk close; it is passed to startChunk.
	 */
	private long chunkFirstTimecode = -1;
	/**
	 * With chunkBoundaryTimecode, set by the first key frame after each chunk close; the boundary
	 * is the next multiple of chunkDurationTarget above that key frame.
	 */
	private long keyframeStartTimecode = -1;
	private long chunkBoundaryTimecode = -1;
	/**
	 * Key frames counted since the last chunk close, checked against maxChunkKeyCount.
	 */
	private long keyCount = 0;
	/**
	 * chunkStartSent records that the writer got startChunk; chunkEndPending defers endChunk to
	 * the next holder so that holder's timecode ends the chunk.
	 */
	private boolean chunkStartSent = false;
	private boolean chunkEndPending = false;

	/**
	 * Receives start, end, codec info and holders; it must be set before any holder passes the
	 * codec-wait phase.
	 */
	private ICupertinoChunkWriter chunkWriter = null;
	
	/**
	 * Codec config packet kept while waiting for the first key frame, then written just before
	 * that key frame.
	 */
	private AMFPacket pendingKeyPacket = null;
	/**
	 * Only handlePacketSorted reads this; when false, packets are dropped there.
	 */
	private boolean enabled = true;
	/**
	 * Refreshed from the stream on each sorted packet and used in the codec-resolution log lines.
	 */
	private String streamKey = null;
	/**
	 * Consecutive late packets per type; above 10 of either, handlePacket calls resetStream.
	 */
	private int lateAudioCount = 0;
	private int lateVideoCount = 0;
	private boolean logLateAudio = true;
	private boolean logLateVideo = true;
	/**
	 * Codec info built from the latest config packet (AAC, H.264) or the first MP3 header, and
	 * attached to each new holder.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	/**
	 * Replaced on every reset, so packets still held in the old sorter are discarded.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	/**
	 * When set, a stream whose video codec is still unknown after the codec wait is treated as
	 * H.264 (7).
	 */
	private boolean assumeStreamHasVideo = false;


	/**
	 * Clears late-packet tracking and the sorter, and logs with the stream key. Unlike resetStream
	 * it leaves firstKeyPending alone, so the next key frame does not force a split.
	 */
	public void startStream(IMediaStream stream)
	{
		resetChunkState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(FileChunk.toString(33*37,"") + getStreamKey(stream)+"");
	}

	/**
	 * Also called from handlePacket after too many late packets; setting firstKeyPending makes the
	 * next key frame (or holder, without video) start a new chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		lateAudioCount = 0;
		lateVideoCount = 0;
		logLateAudio = true;
		logLateVideo = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForVideoKey = true;
		firstKeyPending = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetChunkState()
	{
		lateAudioCount = 0;
		lateVideoCount = 0;
		logLateAudio = true;
		logLateVideo = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForVideoKey = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins application name, instance name and stream name; the empty strings between them add no
	 * separator.
	 */
	private final String getStreamKey(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// With a sort time of zero or less, packets go straight through in arrival order.
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet);
		else
		{
			// Each packet is stamped with its arrival time; the sorter returns those it releases
			// for this time and delay, which are handled in the order returned.
			long currentTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, currentTime);

			List<AMFPacket> packets = packetSorter.getPackets(currentTime, packetSortTime);
			if (packets.size() > 0)
			{
				for (AMFPacket p : packets)
				{
					handlePacketSorted(stream, p);
				}
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		// The key is recomputed on every packet so the log lines use the current stream names.
		streamKey = this.getStreamKey(stream);
		if (enabled)
			handlePacket(stream, packet, false);
	}

	/**
	 * Reads codec settings, drops late or unwanted packets, and turns the rest into holders for
	 * handleHolder; exceptions are caught and logged so the late-packet check at the end still
	 * runs.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean force)
	{
		try
		{
			long timecode = packet.getAbsTimecode();
			int type = packet.getType();
			int size = packet.getSize();

			// Empty packets carry no media and are ignored.
			if (size <= 0)
				return;

			boolean keyFrame = false;
			boolean codecConfig = false;

			CupertinoPacketHolder holder = null;
			boolean saveToPending = true;

			// Codec ids are taken from the stream once each, and only until handleHolderInternal
			// marks codecs resolved.
			if (!codecResolved)
			{
				if (videoCodecId == -1)
				{
					int codecId = stream.getPublishVideoCodecId();
					if (codecId != -1)
					{
						videoCodecId = codecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("",68+79)+getStreamKey(stream) + Base64.getChars("",23*37) + FLVUtils.videoCodecToString(codecId) + FileChunk.toString(13*51,"") + isValidVideoCodec(codecId));
					}
				}

				if (audioCodecId == -1)
				{
					int codecId = stream.getPublishAudioCodecId();
					if (codecId != -1)
					{
						audioCodecId = codecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("",53*37) + getStreamKey(stream) + Base64.getChars("",84+52) + FLVUtils.audioCodecToString(codecId) + Base64.getChars("",1693/250) + isValidAudioCodec(codecId));
					}
				}

			}

			int videoCodec = -1;
			int audioCodec = -1;

			if (type == 9)
			{
				codecConfig = FLVUtils.isVideoCodecConfig(packet);
				keyFrame = FLVUtils.isVideoKeyFrame(packet);

				// Codec of this packet, read from its first byte; the config switch below uses the
				// stream-wide videoCodecId instead.
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

				if (codecConfig)
				{
					switch (videoCodecId)
					{
					case 7:
						// An FLV H.264 video tag has five header bytes (frame/codec byte, packet
						// type, three-byte composition time), so the decoder config record starts
						// at offset 5.
						H264CodecConfigInfo configInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
						if (configInfo != null)
						{
							// Copies the config record without those five bytes; a 40-byte packet
							// gives 35 bytes.
							byte[] codecConfigData = new byte[packet.getSize() - 5];
							System.arraycopy(packet.getData(), 5, codecConfigData, 0, codecConfigData.length);
							
							videoCodecInfo = new MediaCodecInfoVideo();
							videoCodecInfo.setCodecId(7);
							videoCodecInfo.setVideoLevel(configInfo.levelIDC);
							videoCodecInfo.setVideoProfile(configInfo.profileIDC);
							videoCodecInfo.setVideoWidth(configInfo.width);
							videoCodecInfo.setVideoHeight(configInfo.height);
							videoCodecInfo.setDisplayWidth(configInfo.displayWidth);
							videoCodecInfo.setDisplayHeight(configInfo.displayHeight);
							videoCodecInfo.setFrameRate(configInfo.frameRate);
							videoCodecInfo.setCodecConfig(codecConfigData);

							if (logVideoConfig)
							{
								String codecStr = FileChunk.toString(70+70,"") + configInfo.profileIDC+""+configInfo.levelIDC;

								// Profile 66 with level up to 30 gets one log message, every other
								// profile or level another; logging happens once per handler.
								if (configInfo.profileIDC == 66 && configInfo.levelIDC <= 30)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(-52-(-59),"") + getStreamKey(stream) + Base64.getChars("",-62-(-11)) + codecStr + Base64.getChars("",229/52) + configInfo.toString());
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(59*43,"") + getStreamKey(stream) + Base64.getChars("",-46-(-19)) + codecStr + FileChunk.toString(18-7,"") + configInfo.toString());

								logVideoConfig = false;
							}
						}

						break;
					}
				}

				// Non-key video before the first key frame is dropped; if it is a config packet it
				// is kept to be sent first once the key frame comes.
				if (waitingForVideoKey)
				{
					if (keyFrame)
						waitingForVideoKey = false;
					else
					{
						saveToPending = false;

						if (codecConfig)
						{
							pendingKeyPacket = packet;
						}
					}
				}
			}
			else if (type == 8)
			{
				codecConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

				// An FLV AAC tag has two header bytes (sound format, AAC packet type), so at least
				// four bytes are needed for a two-byte decoder config.
				if (codecConfig && audioCodec==10)
				{
					aacConfigFrame = packet.getSize() >= 4?AACUtils.decodeAACCodecConfig(packet.getData(), 2):null;
					if (aacConfigFrame != null)
					{
						byte[] codecConfigData = new byte[packet.getSize() - 2];
						System.arraycopy(packet.getData(), 2, codecConfigData, 0, codecConfigData.length);
						
						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(10);
						audioCodecInfo.setAudioObjectType(aacConfigFrame.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(aacConfigFrame.getSampleCount());
						audioCodecInfo.setAudioChannels(aacConfigFrame.getChannels());
						audioCodecInfo.setAudioSampleFrequency(aacConfigFrame.getSampleRate());
						audioCodecInfo.setCodecConfig(codecConfigData);
						
						if (logAudioConfig)
						{
							String codecStr = Base64.getChars("",37*63) + aacConfigFrame.getProfileObjectType();
							if (aacConfigFrame.getChannels() <= 2 && aacConfigFrame.getSampleRate() <= 48000)
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(46+88,"") + getStreamKey(stream) + Base64.getChars("",57-(-32)) + codecStr + FileChunk.toString(345/65,"") + aacConfigFrame.toString());
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(25*9,"") + getStreamKey(stream) + Base64.getChars("",110+7) + codecStr + FileChunk.toString(679/104,"") + aacConfigFrame.toString());

							logAudioConfig = false;
						}
					}
				}

				// MP3 codec info is built once, from the first MP3 packet with one tag byte plus a
				// 4-byte frame header; later headers feed only pts smoothing.
				if (audioCodecInfo == null && audioCodec == 2 && packet.getSize() >= 5)
				{
					byte encodedMp3Frame[] = new byte[4];
					MP3HeaderData header = new MP3HeaderData(); 
					System.arraycopy(packet.getData(), 1, encodedMp3Frame, 0, 4);
					// A zero result means no frame sync was found, and the packet yields no codec
					// info.
					int bitHeader = MP3BufferedDecoder.syncHeader((byte)0, encodedMp3Frame, header);
					if (bitHeader != 0)
					{
						MP3BufferedDecoder.decodeHeader(bitHeader, 0, header);
						
						// map stereo modes
						int channels = 2;

						// Stereo, Joint Stereo, Dual Channel
						switch (header.h_mode)
						{
						// Only header mode 3 is mono; modes 0 to 2 all count as two channels.
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							// Mono
							channels = 1;
							break;
						}

						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(2);
						audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
						audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
						audioCodecInfo.setAudioChannels(channels);
						audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
						
						if (logAudioConfig)
						{
							String mp3Codec = audioCodecInfo.toCodecsStr();
							// Object type 34 logs at info level, any other MP3 object type at warn
							// level.
							if (audioCodecInfo.getAudioObjectType() != 34)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.toString(736/121,"") + getStreamKey(stream) + Base64.getChars("",35+99) + mp3Codec + FileChunk.toString(-43-(-61),""));
							}
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("",621/89) + getStreamKey(stream) + Base64.getChars("",89+34) + mp3Codec + FileChunk.toString(63*53,""));
							
							logAudioConfig = false;
						}
					}
				}
			}
			else if (type != 18)
				saveToPending = false;

			// Only video, audio and data reach here; other types have saveToPending cleared above.
			if (saveToPending)
			{
				if (type == 9)
				{
					// A packet older than the last accepted one of its type is dropped, logged
					// once until the next reset, and counted toward the reset threshold.
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						if (logLateVideo)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.getChars("",-53-(-36)) + getStreamKey(stream) + FileChunk.toString(120+118,"") + timecode+""+lastVideoTimecode);
							logLateVideo = false;
						}
						lateVideoCount++;
					}
					else
					{
						// An accepted packet clears the consecutive late count, so only an
						// unbroken run of late packets triggers a reset.
						lastVideoTimecode = timecode;
						lateVideoCount = 0;

						if (saveToPending)
						{
							// send the codec config packet saved while waiting for the first key frame
							if (pendingKeyPacket != null)
							{
								// The kept config packet takes this key frame's timecode and is
								// marked as codec config so the writer gets it first; pts uses the
								// 90 kHz clock, so 1000 ms gives 90000.
								holder = new CupertinoPacketHolder(pendingKeyPacket, 9, videoCodec, true, timecode, timecode * 90);
								pendingKeyPacket = null;
								handleHolder(holder);
							}

							holder = new CupertinoPacketHolder(packet, 9, videoCodec, codecConfig, timecode, timecode * 90);
							holder.setKey(keyFrame);
							holder.setCodecInfo(videoCodecInfo);
							handleHolder(holder);
						}
					}
				}
				else if (type == 8)
				{
					// Same late-packet rule as video, with its own counter and log flag.
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if (logLateAudio)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.getChars("",1031/170) + getStreamKey(stream) +FileChunk.toString(23*25,"") + timecode+""+lastAudioTimecode);
							logLateAudio = false;
						}
						lateAudioCount++;
					}
					else
					{
						lastAudioTimecode = timecode;
						lateAudioCount = 0;

						// Default pts is timecode times 90; the MP3 and AAC branches replace it
						// with a sample-count value when the timing stays consistent.
						long pts = timecode * 90;

						if (size >= 5 && audioCodec == 2)
						{
							if (mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}
							
							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
							int bitHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
							if (bitHeader != 0)
							{
								MP3BufferedDecoder.decodeHeader(bitHeader, 0, mp3HeaderData);
								int samples = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
								// With an unchanged rate, the position moves on by one frame's
								// samples. At 44100 Hz and 1152 samples, 44100 becomes 45252, or
								// round(1026.12) = 1026 ms; a packet at 1025 to 1027 ms then gets
								// pts round(45252 * 90000 / 44100) = 92351 rather than 92340.
								if (mp3SampleRate != -1 && mp3SampleRate == sampleRate)
								{
									long newPos = mp3SamplePosition + samples;
									long ts = Math.round(newPos * 1000.0 / mp3SampleRate);
									int diff = (int)Math.abs(ts - timecode);
									if (debugMP3Timecodes)
										System.out.println(Base64.getChars("",56-(-54)) + diff + Base64.getChars("",50+22) + ts + ""+timecode+""+mp3SampleRate);
									if (diff <= 1)
									{
									  pts = Math.round((double)newPos * (double)90000 / (double)mp3SampleRate);
									  mp3SamplePosition = newPos;
									}
									else
									{
										// If the packet timecode drifts more than 1 ms from the
										// sample count, the position is rebuilt from the timecode
										// and this packet keeps the timecode-based pts.
										mp3SamplePosition = Math.round((double)timecode * (double)mp3SampleRate / (double)1000);
										if (debugMP3Timecodes)
											System.out.println(FileChunk.toString(-43-(-27),"") + mp3SamplePosition);
									}
								}
								else
								{
									// First MP3 frame, or a rate change: the position is seeded
									// from the timecode, for example 2000 ms at 44100 Hz gives
									// 88200.
									mp3SampleRate = sampleRate;
									mp3SamplePosition = Math.round((double)timecode * (double)mp3SampleRate / (double)1000);
								}
							}
						}
						else if (!codecConfig && audioCodec == 10 && aacConfigFrame != null)
						{
							// Same smoothing for AAC, with samples per frame taken from the
							// decoder config. At 48000 Hz and 1024 samples, 48000 becomes 49024,
							// or 1021 ms, giving pts 49024 * 90000 / 48000 = 91920.
							if (aacSampleRate != -1 && aacSampleRate == aacConfigFrame.getSampleRate())
							{
								long newPos = aacSamplePosition + aacConfigFrame.getSampleCount();
								long ts = Math.round(newPos * 1000.0 / aacSampleRate);
								int diff = (int)Math.abs(ts - timecode);
								if (debugAACTimecodes)
									System.out.println(Base64.getChars("",19*53) + diff + Base64.getChars("",13*51) + ts + ""+timecode+""+aacSampleRate);
								if (diff <= 1)
								{
								  pts = Math.round((double)newPos * (double)90000 / (double)aacSampleRate);
								  aacSamplePosition = newPos;
								}
								else
								{
									aacSamplePosition = Math.round((double)timecode * (double)aacSampleRate / (double)1000);
									if (debugAACTimecodes)
										System.out.println(FileChunk.toString(-21-31,"") + aacSamplePosition);
								}
							}
							else
							{
								aacSampleRate = aacConfigFrame.getSampleRate();
								aacSamplePosition = Math.round((double)timecode * (double)aacSampleRate / (double)1000);
							}
						}

						if (saveToPending)
						{
							// Each packet gets its own holder, which is placed in the current
							// group instead of being handled directly.
							holder = new CupertinoPacketHolder(packet, 8, audioCodec, codecConfig, timecode, pts);
							holder.setCodecInfo(audioCodecInfo);
							
							if (audioGroupHolder == null)
							{
								// The group has no packet of its own; its timecode and pts come
								// from its first member.
								audioGroupHolder = new CupertinoPacketHolder(null, 8, audioCodec, false, timecode, pts);
								audioGroupHolder.setCodecInfo(audioCodecInfo);
							}

							audioGroupHolder.addHolder(holder);

							// With the default group size of 3, every third accepted audio packet
							// hands the group to handleHolder; a size of 1 or less passes each
							// packet alone.
							if (audioGroupHolder.getPacketCount() >= audioGroupSize)
							{
								handleHolder(audioGroupHolder);
								audioGroupHolder = null;
							}
						}
					}
				}
				else if (type == 18)
				{
					// Data packets older than the last data timecode are dropped silently and do
					// not count toward a reset.
					if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
					{
						lastDataTimecode = timecode;
						if (saveToPending)
						{
							holder = new CupertinoPacketHolder(packet, type, -1, codecConfig, timecode, timecode * 90);
							holder.setKey(keyFrame);
							handleHolder(holder);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(1169/229,"") + e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive late packets of either type reset late tracking and the sorter,
		// so the next packet of each type is accepted whatever its timecode.
		if (lateAudioCount > 10 || lateVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.getChars("",23*11) + getStreamKey(stream) + FileChunk.toString(273/45,"") + lateAudioCount+""+lateVideoCount + Base64.getChars("",311/78));
			lateAudioCount = 0;
			lateVideoCount = 0;
			this.resetStream(stream);
		}
	}

	/**
	 * appendHolder asks for the holder to be kept in pendingHolders; flushHolders asks for the
	 * whole pending list to be replayed.
	 */
	class HandlerHolderResult
	{
		boolean appendHolder = false;
		boolean flushHolders = false;
	}

	public void handleHolder(CupertinoPacketHolder holder)
	{
		try
		{
			// The current pending count lets handleHolderInternal stop waiting once more than
			// maxSaveHolderSize holders are queued.
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
			if (result.appendHolder)
				pendingHolders.add(holder);

			if (result.flushHolders)
			{
				// The replay includes the holder just added and runs in arrival order; only
				// holders that ask to be kept again form the new list, and flush requests made
				// during the replay are not acted on.
				List<CupertinoPacketHolder> holdersLeft = new ArrayList<CupertinoPacketHolder>();
				for (CupertinoPacketHolder h : pendingHolders)
				{
					// Replays pass a count of 0, so the size limit cannot trip while the backlog
					// is being drained.
					result = this.handleHolderInternal(h, true, 0);
					if(result.appendHolder)
						holdersLeft.add(h);
				}

				pendingHolders.clear();
				pendingHolders = holdersLeft;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(42-57,"") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isValidVideoCodec(int videoCodecId)
	{
		// Only codec 7 counts as usable video; holders of other video codecs are dropped once
		// codecs resolve.
		return videoCodecId==7;
	}

	public boolean isValidAudioCodec(int audioCodecId)
	{
		// Codec 10 (AAC) and codec 2 (MP3) are the only audio codecs kept.
		return (audioCodecId==10 || audioCodecId==2);
	}

	// returns whether the holder needs to be saved for later and whether the saved holders should be handled again
	@SuppressWarnings("unused")
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean force, int pendingHolderCount)
	{
		// Works in two phases: before codecs resolve, every holder is kept; afterwards, the valid
		// codecs pick a splitting rule (audio and video, video only, or neither), the holder is
		// written unless it must wait for a split, and an end is marked when a boundary is
		// reached.
		HandlerHolderResult result = new HandlerHolderResult();

		long timecode = holder.getTimecode();
		long timecodeExt = holder.getTimecode();
		int type = holder.getType();

		long videoOffset = 0;

		// The composition offset moves the boundary checks from decode time to presentation time
		// when chunkBreakOnPts is on.
		if (type==9 && holder.getPacket() != null)
			videoOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		if (chunkBreakOnPts)
			timecodeExt += videoOffset;

		// End time of the holder; for audio groups this is the end of the last grouped frame and
		// drives duration splits.
		long timecodeEnd = timecode + holder.getDuration();

		int codecId = holder.getCodec();

		// While codecs are unresolved every holder is kept and nothing is written; resolution
		// triggers a flush that replays them through the branches below.
		if (!codecResolved)
		{
			boolean firstMedia = false;

			// remember the timecode of the first holder
			if (firstTimecode == -1)
			{
				firstTimecode = timecode;
			}

			boolean processPending = false;

			// while either codec is unknown, save the holder until
			// too many holders are pending or enough time has passed
			if (videoCodecId == -1 || audioCodecId == -1)
			{
				// With the defaults, waiting ends when more than 500 holders are pending or a
				// holder is over 9000 ms past the first, for example first at 0 ms and this one at
				// 9001 ms.
				if ((pendingHolderCount > maxSaveHolderSize) || (timecode - firstTimecode) > waitForCodecTime)
				{
					processPending = true;
					codecResolved = true;

					result.appendHolder = true;
					result.flushHolders = true;

					// Forcing video to 7 lets the audio-and-video rules run even though no video
					// codec was reported.
					if (this.assumeStreamHasVideo && videoCodecId == -1)
					{
						// assume video is encoded H264 if it's not got anything on it
						videoCodecId = 7;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.getChars("",28+11), Base64.getChars("",112-69), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId)));
					}
				}
				else
					result.appendHolder = true;
			}
			else
			{
				// Both codecs known: resolve at once and replay the kept holders.
				codecResolved = true;
				processPending = true;
				result.appendHolder = true;
				result.flushHolders = true;
			}

			if (processPending)
			{
				if (codecResolved)
				{
					if (videoCodecId != -1 && videoCodecId != 7)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.getChars("",1386/228), Base64.getChars("",122+22), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId)));

					if (videoCodecId == 7)
					{
						if (audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2))
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.toString(3*43,""), FileChunk.toString(163/47,""), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId) + FileChunk.toString(1227/226,"") + FLVUtils.audioCodecToString(audioCodecId)));
					}

					if (audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2))
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.getChars("",363/75), Base64.getChars("",204/36), StringUtils.valueOf(streamKey), FLVUtils.audioCodecToString(audioCodecId)));

					// MP3 or AAC audio with no video, or with video the writer does not packetize,
					// selects the matching audio-only mode before the first chunk starts; the
					// writer must already be set here.
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						this.chunkCodecMode = 2;
						return result;
					}

					if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						this.chunkCodecMode = 3;
						return result;
					}
				}
			}

			return result;
		}

		// skip audio and video holders with unsupported codecs
		if (type == 8)
		{
			// Holders with unsupported codecs are dropped here, neither written nor kept.
			if (!this.isValidAudioCodec(codecId))
				return result;
		}
		else if (type == 9)
		{
			// Video is also dropped in MP3 audio-only mode.
			if (!this.isValidVideoCodec(codecId) || (this.chunkCodecMode == 2))
				return result;
		}

		// The chunk marked for ending is closed here, at the next holder's timecode, and all
		// per-chunk state is cleared so this holder opens the next chunk.
		if (chunkEndPending)
		{
			// close the previous chunk before starting a new one
			endChunk(timecode);
			chunkAudioEndTimecode = -1;
			chunkStartTimecode = -1;
			chunkFirstTimecode = -1;
			keyframeStartTimecode = -1;
			chunkBoundaryTimecode = -1;
			chunkStarted = false;

			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;

			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;

			keyCount = 0;
			chunkEndPending = false;

		}

		// The first holder after a close fixes the start timecode passed to the writer.
		if (chunkFirstTimecode == -1)
			chunkFirstTimecode = timecode;

		boolean endChunk = false;

		// With both audio and video, video waits at a chosen key frame until audio has caught up
		// to it, so the old chunk ends with audio up to that time.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean hasKey = false;

			if (type == 9)
			{
				// Once a split key frame is chosen, later video is held too; a further key frame
				// also ends the chunk.
				if (chunkStarted)
				{
					result.appendHolder = true;	// keep collecting holders till we get the audio holder

					hasKey = holder.isKey();
				}
				else if (holder.isKey())
				{
					// A change in video codec info between key frames forces a split so each chunk
					// has one set of video parameters.
					boolean videoCodecInfoChanged = false;

					MediaCodecInfoVideo holderCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (holderCodecInfo != null)
					{
						if (chunkVideoCodecInfo != null)
						{
							if (!chunkVideoCodecInfo.equals(holderCodecInfo))
								videoCodecInfoChanged = true;  
						}

						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = holderCodecInfo;
					}

					// make sure we start the chunk if the codec info changes or the timecode is too far out
					if (this.firstKeyPending || videoCodecInfoChanged)
					{
						videoCodecInfoChanged = true;
						firstKeyPending = false;
					}

					// Key frames are counted whether or not they start a chunk.
					keyCount++;

					if (keyframeStartTimecode < 0)
					{
						keyframeStartTimecode = timecodeExt;
						// With a target of 10000, a first key frame at 23500 sets the boundary to
						// 30000; a key frame at 30040 then splits.
						chunkBoundaryTimecode = ((timecodeExt / chunkDurationTarget) + 1) * chunkDurationTarget;
					}

					// A split also happens when the timecode falls below the chunk's first
					// timecode or after too many key frames; the key frame is kept so it can open
					// the new chunk.
					if (videoCodecInfoChanged
							|| keyCount > maxChunkKeyCount
							|| timecode < chunkFirstTimecode
							|| timecodeExt >= chunkBoundaryTimecode)
					{
						// start a new chunk at this key frame
						chunkStartTimecode = timecode;
						chunkStarted = true;
						result.appendHolder = true;
					}
				}

			}
			else if (type == 8)
			{
				// The first audio codec info in a chunk is the one passed to the writer.
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				chunkAudioEndTimecode = timecodeEnd;
			}

			// wait till the chunk has started and we have audio or video to append
			if (chunkStarted)
			{
				// The chunk ends when audio reaches the split key frame, another key frame
				// arrives, or too many holders are pending.
				if (pendingHolderCount > maxSaveHolderSize || (hasKey || chunkAudioEndTimecode >= chunkStartTimecode))
				{
					endChunk = true;
					
					// if audio, save the last audio holder
					if (type == 8)
						result.appendHolder = true;
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// Video only: a qualifying key frame ends the chunk at once and is kept, then replayed
			// into the next chunk.
			if (holder.isKey())
			{
				boolean videoCodecInfoChanged = false;

				MediaCodecInfoVideo holderCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (holderCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null)
					{
						if (!chunkVideoCodecInfo.equals(holderCodecInfo))
							videoCodecInfoChanged = true;  
					}

					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = holderCodecInfo;
				}

				// make sure we start the chunk if the codec info changes or the timecode is too far out
				if (firstKeyPending || videoCodecInfoChanged)
				{
					videoCodecInfoChanged = true;
					firstKeyPending = false;
				}

				keyCount++;

				if (keyframeStartTimecode < 0)
				{
					keyframeStartTimecode = timecodeExt;
					chunkBoundaryTimecode = ((timecodeExt / this.chunkDurationTarget) + 1) * this.chunkDurationTarget;
				}

				if (videoCodecInfoChanged
						|| keyCount > maxChunkKeyCount
						|| timecode < chunkFirstTimecode
						|| timecodeExt >= chunkBoundaryTimecode)
				{
					// start a new chunk at this key frame
					chunkStartTimecode = timecode;
					chunkStarted = true;
					endChunk = true;

					result.appendHolder = true;
				}
			}
		}
		else
		{
			// No usable video: audio and data split by duration, or when a reset asks for it, or
			// when the holder ends before the chunk started.
			boolean firstChunk = false;

			if (firstKeyPending)
			{
				this.firstKeyPending = false;
				firstChunk = true;
			}

			// This holder is still written before the end is marked. With a target of 10000 and a
			// chunk starting at 0, a group ending at 10020 stays in this chunk, which closes on
			// the next holder.
			if (firstChunk 
					|| pendingHolderCount > maxSaveHolderSize
					|| timecodeEnd < chunkFirstTimecode
					|| (timecodeEnd - chunkFirstTimecode) >= this.chunkDurationTarget
					)
			{
				endChunk = true;
			}
		}

		// if previous action has signaled that the holder needs to be saved, we skip adding it to the chunk now
		if (!result.appendHolder)
		{
			// The writer gets startChunk lazily, on the first holder actually written to the
			// chunk.
			if (!chunkStartSent)
			{
				startChunk(chunkFirstTimecode);
				chunkStartSent = true;
			}

			if (holder.getType() == 8)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			}

			// Codec info goes to the writer once per chunk, after startChunk and before any media.
			if (chunkAudioCodecInfo != null && !this.audioCodecInfoSent)
			{
				this.chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				this.audioCodecInfoSent = true;
			}
			
			if (chunkVideoCodecInfo != null && !this.videoCodecInfoSent)
			{
				this.chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				this.videoCodecInfoSent = true;
			}


			// Types the writer does not packetize still advance the chunk logic but are not added.
			boolean packetizePacket = true;

			switch (holder.getType())
			{
			case 8:
				if (!chunkWriter.isPacketizeAudio())
					packetizePacket = false;
				break;
			case 9:
				if (!chunkWriter.isPacketizeVideo())
					packetizePacket = false;
				break;
			case 18:
				if (!chunkWriter.isPacketizeData())
					packetizePacket = false;
				break;
			}

			if (packetizePacket)
				addHolderToChunk(holder);
		}

		if (endChunk)
		{
			// A chunk is only marked for ending once its start was sent; the close itself waits
			// for the next holder.
			if (chunkStartSent)
			{
				chunkEndPending = true;
				chunkStartSent = false;
			}

			// Any end request replays the pending holders so kept key frames and audio move into
			// the new chunk.
			result.flushHolders = true;
		}

		return result;
	}

	/**
	 * Passes the current mode and codec ids to the writer along with the first timecode.
	 */
	private final void startChunk(long timecode)
	{
		chunkWriter.startChunk(chunkCodecMode, videoCodecId, audioCodecId, timecode);
	}

	/**
	 * Called only from handleHolderInternal, which then clears the per-chunk state.
	 */
	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}

	/**
	 * Called only when the writer packetizes the holder's type.
	 */
	private final void addHolderToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupSize;
	}

	/**
	 * Number of audio packets per group; takes effect when the next group fills.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupSize = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		// Milliseconds of media, measured by holder timecodes, to wait for both codec ids before
		// resolving with what is known.
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		// Used as a divisor in the video boundary; zero makes that division throw, which
		// handleHolder catches and logs.
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		// Must be called before holders leave the codec-wait phase, since the writer is used from
		// then on.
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

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		// Also limits how many holders can wait for audio during a split.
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

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		// Counted from each chunk close; a key frame past this count starts a new chunk.
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		// Milliseconds of sorting delay; zero or less handles packets in arrival order.
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPts;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		// Read on each holder, so a change applies to the next boundary check.
		this.chunkBreakOnPts = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		// Read only when the codec wait times out without a video codec id.
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}

}
