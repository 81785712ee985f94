/*
 * Turns the packets of a live published stream into chunks handed to a chunk writer. handlePacket
 * can first reorder packets through a sorter and then classifies each one as video (type 9), audio
 * (type 8) or data (type 18). It parses codec config into codec info, drops video until a key
 * frame arrives, drops packets whose timecode goes backwards, and maps timecodes to a 90 kHz
 * clock, smoothing AAC and MP3 by sample counts. Each accepted packet becomes a holder that
 * handleHolder passes to handleHolderInternal, which saves holders while codecs are unknown or a
 * chunk break is pending and replays them afterwards. chunkWriter must be set before packets
 * arrive, because codec checks and all output go through it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Stream modes passed to the writer in startChunk; STREAMMODE_AUDIO is chosen at codec lock
	 * when no video codec is known or the writer does not packetize video.
	 */
	public static final int STREAMMODE_AUDIOVIDEO = 1;
	public static final int STREAMMODE_AUDIO = 2;
	
	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

	// stream state
	protected boolean didStreamReset = false;
	/**
	 * Stays true after each reset until a video key frame arrives; video packets seen meanwhile
	 * are dropped, but the last codec config among them is kept in saveVideoCodecConfig.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Last accepted timecode in ms for each packet type, -1 meaning none yet; a later packet of
	 * that type with a smaller timecode is dropped.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;

	/**
	 * Set from the latest AAC codec config packet; its sample rate and samples per frame drive AAC
	 * timecode smoothing, which stays off while it is null.
	 */
	protected AACFrame aacFrame = null;
	/**
	 * Counts AAC position in samples, not ms: at 48000 Hz with 1024-sample frames, lastAACTimecode
	 * advances by 1024 per frame.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	/**
	 * Same sample-based position tracking as the AAC fields, for MP3 frames.
	 */
	protected int lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;

	/**
	 * Collects audio holders when audioGroupCount is above 1; it is passed on and cleared once it
	 * holds that many packets.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;

	/**
	 * Codec support
	 */
	protected int videoCodec = -1;
	/**
	 * Publish codec ids, -1 until the stream reports them; once both are known, the next holder
	 * locks the codecs.
	 */
	protected int audioCodec = -1;
	/**
	 * After locking, codec ids are no longer read from the stream and holders are no longer saved
	 * while waiting for codecs; codecLockStartTimecode is the first unlocked holder's timecode and
	 * the base for waitForCodecTime.
	 */
	protected boolean codecIsLocked = false;
	protected long codecLockStartTimecode = -1;
	protected int streamMode = STREAMMODE_AUDIOVIDEO;

	/**
	 * Tells handleHolder what to do: saveHolder appends the holder to savedHolders instead of
	 * writing it, and flushHolders replays savedHolders afterwards.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean flushHolders = false;
	}

	/**
	 * Holder support
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();

	/**
	 * Configuration
	 */
	protected int audioGroupCount = 0;
	/**
	 * Milliseconds to wait for both codec ids before locking with whatever is known;
	 * chunkDurationTarget is the ms grid that chunk boundaries fall on.
	 */
	protected int waitForCodecTime = 9000;
	protected int chunkDurationTarget = 10000;
	protected int chunkDurationTolerance = 500;
	/**
	 * When the saved list grows past this, codec waiting ends, and in audio-plus-video mode a
	 * pending chunk break is forced.
	 */
	protected int maxSaveHolderSize = 500;
	/**
	 * Key frames allowed in one chunk before a break is forced.
	 */
	protected int maxChunkKeyCount = 50;
	/**
	 * When true, chunk boundaries compare a key frame's presentation time (timecode plus the video
	 * composition offset) instead of its decode timecode.
	 */
	protected boolean chunkBreakOnPTS = true;
	/**
	 * Reorder window in ms; zero or less sends packets straight to processing.
	 */
	protected int packetSortTime = 0;

	/**
	 * When set, drift and expected timecodes for AAC or MP3 frames are printed to standard output.
	 */
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	
	/**
	 * Reused by the MP3 timecode path and allocated on the first MP3 packet it handles.
	 */
	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;
	
	protected boolean enableDataEvents = true;

	/**
	 * Chunk support
	 */
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	/**
	 * Codec info for the current chunk and whether the writer has received it; cleared each time a
	 * chunk is ended.
	 */
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;
	/**
	 * End timecode of the latest audio holder in this chunk; chunkHitEndKey marks that a video key
	 * frame at chunkHitEndKeyTimecode should start the next chunk.
	 */
	protected long chunkLastAudioTimecode = -1;
	protected long chunkHitEndKeyTimecode = -1;
	protected boolean chunkHitEndKey = false;
	/**
	 * chunkStartTimecode is the first holder timecode of the chunk; chunkStopKeyTimecode is the
	 * next multiple of chunkDurationTarget above the chunk's first key frame time.
	 */
	protected long chunkStartTimecode = -1;
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	/**
	 * isChunkOpen means startChunk has been called for this chunk; sendEndChunk means the chunk is
	 * closed, and endChunk waits for the next accepted holder so it can use that holder's
	 * timecode.
	 */
	protected boolean isChunkOpen = false;
	protected boolean sendEndChunk = false;
	
	/**
	 * Receives all chunk output and answers codec validity and packetize questions; a null writer
	 * makes packet handling throw NullPointerException.
	 */
	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;

	/**
	 * Codec config packet held during the key frame wait and emitted just before the next accepted
	 * video packet.
	 */
	protected AMFPacket saveVideoCodecConfig = null;
	
	/**
	 * Consecutive dropped backward audio or video timecodes; more than 10 of either triggers
	 * resetStream, and each warning flag limits its log message to once per reset.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	
	/**
	 * Latest codec info parsed from config packets, attached to every later holder of that type.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	
	/**
	 * Replaced on each reset, so packets it is still holding are discarded.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public LiveStreamPacketizerPacketHandler()
	{
	}

	/**
	 * Resets timecode tracking for a new publish and logs the stream context.
	 */
	public void startStream(IMediaStream stream)
	{
		doStreamReset();
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(-10 - 1, "") + getContextStr(stream) + "");
	}

	/**
	 * Clears only the per-stream timecode state; chunk state, codec lock and saved holders remain.
	 */
	public void resetStream(IMediaStream stream)
	{
		doStreamReset();
	}

	/**
	 * Data timecodes and the AAC and MP3 sample positions are not cleared here.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitForKeyFrame = true;

		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins the application name, the instance name and the stream name for log messages.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	/**
	 * With sorting on, each packet is added with the current wall-clock time, and whatever the
	 * sorter releases for that time and window is processed in the order returned.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet);
		else
		{
			long timeNow = System.currentTimeMillis();
			packetSorter.addPacket(packet, timeNow);
			List<AMFPacket> packets = packetSorter.getPackets(timeNow, packetSortTime);
			if (packets.size() > 0)
			{
				for (AMFPacket sortedPkt : packets)
				{
					handlePacketSorted(stream, sortedPkt);
				}
			}
		}
	}
	
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}

	/**
	 * The labeled block lets a packet with a rejected codec skip to the backwards-count check at
	 * the end; exceptions are logged and swallowed, so processing goes on with the next packet.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean force)
	{

		processPacket:
		try
		{
			long currentTimecode = packet.getAbsTimecode();
			int type = packet.getType();
			int size = packet.getSize();

			// Packets with no payload are ignored entirely.
			if (size > 0)
			{

				boolean isKeyFrame = false;
				boolean isCodecConfig = false;
				boolean supportedPacket = true;

				int packetCodec = -1;

				int videoCodecLocal = -1;
				int audioCodecLocal = -1;

				// Each codec id is read from the stream once, the first time it is not -1.
				if (!codecIsLocked)
				{
					if (videoCodec == -1)
					{
						int videoCodecTemp = stream.getPublishVideoCodecId();
						
						if (videoCodecTemp != -1)
						{
							videoCodec = videoCodecTemp;
							
							WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", 35 * 17) + getContextStr(stream) + Base64.getChars("", 87 + 85) + FLVUtils.videoCodecToString(videoCodecTemp) + Base64.getChars("", 183 / 54) + isValidVideoCodec(videoCodecTemp));
						}
					}

					if (audioCodec == -1)
					{
						int audioCodecTemp = stream.getPublishAudioCodecId();
						
						if (audioCodecTemp != -1)
						{
							audioCodec = audioCodecTemp;

							WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", 66 - 49) + getContextStr(stream) + Base64.getChars("", -56 - -57) + FLVUtils.audioCodecToString(audioCodecTemp) + Base64.getChars("", 15 * 3) + isValidAudioCodec(audioCodecTemp));
						}
					}
				}

				// Filled only from an AAC config packet.
				int audioObjectType = -1;
				int audioSampleRate = -1;
				int audioChannelCount = -1;
				
				if (type == 9)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
					// Codec id comes from the first payload byte.
					videoCodecLocal = packetCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

					// A codec the writer rejects leaves the packet unprocessed, though the
					// backwards-count check below still runs.
					if (!isValidVideoCodec(videoCodecLocal))
					{
						break processPacket;
					}
					
					if (isCodecConfig)
					{			
						switch(packetCodec)
						{
							// H.264
							case 7:
								// The AVC config record starts at byte 5 and is decoded only when
								// there is more than 5 bytes; if decoding fails, the earlier
								// codecInfoVideo stays.
								H264CodecConfigInfo h264Info = (packet.getSize() > 5)?H264Utils.decodeAVCC(packet.getData(), 5):null;
								if (h264Info != null)
								{
									byte [] codecConfigData = new byte[packet.getSize()-5];
									System.arraycopy(packet.getData(), 5, codecConfigData, 0, codecConfigData.length);
									
									codecInfoVideo = new MediaCodecInfoVideo();
									codecInfoVideo.setCodecId(7);
									codecInfoVideo.setVideoLevel(h264Info.levelIDC);
									codecInfoVideo.setVideoProfile(h264Info.profileIDC);
									codecInfoVideo.setVideoWidth(h264Info.width);
									codecInfoVideo.setVideoHeight(h264Info.height);
									codecInfoVideo.setDisplayWidth(h264Info.displayWidth);
									codecInfoVideo.setDisplayHeight(h264Info.displayHeight);
									codecInfoVideo.setFrameRate(h264Info.frameRate);									
		        					codecInfoVideo.setCodecConfig(codecConfigData);
								}
								break;

							// WEBM
							case 8:
								byte[] data = packet.getData();
								// WebM track data starts after 5 header bytes.
								int byteOffset = 1 + 1 + 3;
								int byteLen = data.length - byteOffset;
								
								codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(data, byteOffset, byteLen);
								break;
						}
					}
					
					if (waitForKeyFrame)
					{
						if (isKeyFrame)
							waitForKeyFrame = false;
						else
						{
							// save any config packet so it can be applied to the next
							// good frame
							// before the keyframe
							supportedPacket = false;
							// Only the last config packet before the key frame is kept; earlier
							// ones are overwritten.
							if (isCodecConfig)
								saveVideoCodecConfig = packet;
						}
					}
				}
				else if (type == 8)
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodecLocal = packetCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

					if (!isValidAudioCodec(audioCodecLocal))
					{
						break processPacket;
					}

					if (isCodecConfig)
					{
						switch(packetCodec)
						{
							// WEBM
							case 9:
								byte[] data = packet.getData();
								// WebM audio track data starts after 2 header bytes.
								int byteOffset = 1 + 1;
								int byteLen = data.length - byteOffset;
								
								codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(data, byteOffset, byteLen);
								break;
								
							// AAC
							case 10:
								// AAC config needs at least 4 bytes with the config starting at
								// offset 2; a short packet sets aacFrame to null, which turns off
								// AAC smoothing until a valid config arrives.
								aacFrame = (packet.getSize() >= 4) ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
								if (aacFrame != null)
								{
									audioObjectType = aacFrame.getProfileObjectType();
									audioSampleRate = aacFrame.getSampleRate();
									audioChannelCount = aacFrame.getChannels();
									
									byte [] codecConfigData = new byte[packet.getSize()-2];
									System.arraycopy(packet.getData(), 2, codecConfigData, 0, codecConfigData.length);

									codecInfoAudio = new MediaCodecInfoAudio();
									codecInfoAudio.setCodecId(10);
									codecInfoAudio.setAudioObjectType(audioObjectType);
									codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									codecInfoAudio.setAudioChannels(audioChannelCount);
									codecInfoAudio.setAudioSampleFrequency(audioSampleRate);

									codecInfoAudio.setCodecConfig(codecConfigData);
								}
								break;
						}
					}
					
					// Because codecInfoAudio must still be null, MP3 codec info is built once,
					// from the first MP3 packet whose header at offset 1 syncs.
					if (audioCodecLocal == 2 && codecInfoAudio == null)
					{				
						if (packet.getSize() >= 5)
						{
							byte[] headerData = new byte[4];
							MP3HeaderData mp3HeaderData = new MP3HeaderData();
							System.arraycopy(packet.getData(), 1, headerData, 0, 4);
							
							int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, headerData, mp3HeaderData);
							if (mp3Header != 0)
							{
								MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);	
								
								// Mode 3 gives one channel; every other mode gives two.
								int channels = 2;
								
								switch (mp3HeaderData.h_mode)
								{
									case 0:
										channels = 2; // "Stereo";
										break;
									case 1:
										channels = 2; // "Joint Stereo";
										break;
									case 2:
										channels = 2; // "Dual Channel (2 mono channels)";
										break;
									case 3:
										channels = 1; // "Single Channel";
										break;
								}
								
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(2);
								codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
								codecInfoAudio.setAudioChannels(channels);
								codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
							}
						}
					}
				}
				else if (type != 18)
					supportedPacket = false;
				// Reached for audio, for data, and for video once the key frame wait is over.
				if (supportedPacket)
				{
					boolean validTimecode = true;
					// Default mapping to 90 kHz: 1000 ms becomes 90000.
					long mappedTimecode = currentTimecode * 90;
					if (type == 9)
					{
						// packets whose timecode goes backwards are dropped and counted
						if (lastVideoTimecode >= 0 && currentTimecode < lastVideoTimecode)
						{
							if (lastAdjVideoTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.toString(862 / 241, "") + getContextStr(stream) + FileChunk.toString(88 + 105, "") + currentTimecode + "" + lastVideoTimecode);
								lastAdjVideoTimecodeWarning = false;
							}
							
							validTimecode = false;
							lastAdjVideoTimecodeBackwardsCount++;
						}
						else
						{
							validTimecode = true;
							lastVideoTimecode = currentTimecode;
							lastAdjVideoTimecodeBackwardsCount = 0;
						}
					}
					else if (type == 8)
					{
						if (lastAudioTimecode >= 0 && currentTimecode < lastAudioTimecode)
						{
							if (lastAdjAudioTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars("", 576 / 132) + getContextStr(stream) + FileChunk.toString(31 * 63, "") + currentTimecode + "" + lastAudioTimecode);
								lastAdjAudioTimecodeWarning = false;
							}
							validTimecode = false;
							lastAdjAudioTimecodeBackwardsCount++;
						}
						else
						{
							validTimecode = true;
							lastAudioTimecode = currentTimecode;
							lastAdjAudioTimecodeBackwardsCount = 0;
		
							// MP3 smoothing, for example at 44100 Hz with 1152 samples per frame
							// and lastMP3Timecode 44100: the expected position is 45252, about
							// 1026 ms, and a packet at 1025 to 1027 ms is mapped to round(45252 ×
							// 90000 / 44100) = 92351 instead of 1026 × 90 = 92340.
							if (size >= 5 && audioCodecLocal == 2)
							{				
								if (mp3HeaderBuf == null)
								{
									mp3HeaderBuf = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								
								System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);
								
								int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
								if (mp3Header != 0)
								{
									MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);	
									int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									
									int mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
									
									// The first frame or a change of sample rate resyncs the
									// sample position from the packet's ms timecode.
									if (lastMP3SampleRate != -1 && lastMP3SampleRate == mp3SampleRate)
									{
										long mp3ExpectedTimecode = lastMP3Timecode + samplesPerFrame;
										
										long mp3MSTimecode = Math.round((mp3ExpectedTimecode * 1000.0) / lastMP3SampleRate);
										
										int mp3Drift = (int)Math.abs(mp3MSTimecode - currentTimecode);
										
										if (debugMP3Timecodes)
											System.out.println(FileChunk.toString(12 - 3, "") + mp3Drift + Base64.getChars("", 37 * 39) + mp3MSTimecode + "" + currentTimecode + "" + lastMP3SampleRate);									
										if (mp3Drift <= 1)
										{
											long mp3TimecontKHz = mp3ExpectedTimecode * 90000;
											mappedTimecode = Math.round(mp3TimecontKHz / (double)lastMP3SampleRate);
										
											lastMP3Timecode = mp3ExpectedTimecode;
										}
										else
										{
											// Drift over 1 ms resyncs from the packet timecode,
											// and mappedTimecode stays at ms × 90.
											lastMP3Timecode = Math.round(currentTimecode * lastMP3SampleRate / 1000.0);
											if (debugMP3Timecodes)
												System.out.println(Base64.getChars("", 35 - -60) + lastMP3Timecode);									
										}
									}
									else
									{
										lastMP3SampleRate = mp3SampleRate;
										lastMP3Timecode = Math.round(currentTimecode * lastMP3SampleRate / 1000.0);
									}
								}
							}
							else if (!isCodecConfig && audioCodecLocal == 10 && aacFrame != null)
							{
								// For example at 48000 Hz with 1024 samples and lastAACTimecode
								// 48000, the expected position is 49024, about 1021 ms, mapped to
								// 91920 instead of 1021 × 90 = 91890.
								if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
								{
									long aacExpectedTimecode = lastAACTimecode + aacFrame.getSampleCount();
									
									long aacMSTimecode = Math.round((aacExpectedTimecode * 1000.0) / lastAACSampleRate);
									int aacDrift = (int)Math.abs(aacMSTimecode - currentTimecode);
								
									if (debugAACTimecodes)
										System.out.println(Base64.getChars("", 126 - 14) + aacDrift + FileChunk.toString(33 * 15, "") + aacMSTimecode + "" + currentTimecode + "" + lastAACSampleRate);									
									if (aacDrift <= 1)
									{
										// if source errors are small then adjust timecode to make things work properly
										long aacExpectedKTimecode = aacExpectedTimecode * 90000;
										mappedTimecode = Math.round(aacExpectedKTimecode / (double)lastAACSampleRate);
									
										lastAACTimecode = aacExpectedTimecode;
									}
									else
									{
										lastAACTimecode = Math.round(currentTimecode * lastAACSampleRate / 1000.0);
										if (debugAACTimecodes)
										{
											System.out.println(FileChunk.toString(-32 - -46, "") + lastAACTimecode);									
										}
									}
								}
								else
								{
									lastAACSampleRate = aacFrame.getSampleRate();
									lastAACTimecode = Math.round(currentTimecode * lastAACSampleRate / 1000.0);
								}
							}
						}
					}
					else if (type == 18)
					{
						// Backward data packets are dropped but do not count toward a reset.
						if (lastDataTimecode >= 0 && currentTimecode < lastDataTimecode)
							validTimecode = false;
						else
						{
							lastDataTimecode = currentTimecode;
						}
					}

					// create the packet holder
					if (validTimecode)
					{
						if (type == 9)
						{
							LiveStreamPacketizerPacketHolder holder = null;

							// The held config packet goes out first with the current packet's
							// timecode, flagged as codec config.
							if (saveVideoCodecConfig != null)
							{
								holder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, 9, videoCodecLocal, true, currentTimecode, currentTimecode * 90);
								saveVideoCodecConfig = null;
								handleHolder(holder);
							}

							// Video holders always use the ms × 90 mapping, never the audio
							// smoothing.
							holder = new LiveStreamPacketizerPacketHolder(packet, 9, videoCodecLocal, isCodecConfig, currentTimecode, currentTimecode * 90);
							holder.setKey(isKeyFrame);
							holder.setCodecInfo(codecInfoVideo);
							handleHolder(holder);
						}
						else if (type == 8)
						{
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 8, audioCodecLocal, isCodecConfig, currentTimecode, mappedTimecode);
							holder.setCodecInfo(codecInfoAudio);
							
							// A group holder takes its timecodes from its first packet; a partly
							// filled group waits until enough audio arrives.
							if (audioGroupCount > 1)
							{
								if (audioGroupPacket == null)
								{
									audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, audioCodecLocal, false, currentTimecode, mappedTimecode);
									audioGroupPacket.setCodecInfo(codecInfoAudio);
								}

								audioGroupPacket.addHolder(holder);
								if (audioGroupPacket.getPacketCount() >= audioGroupCount)
								{
									handleHolder(audioGroupPacket);
									audioGroupPacket = null;
								}
							}
							else
							{
								handleHolder(holder);
							}
						}
						else if (type == 18)
						{
							// isKeyFrame is only set for video, so data holders are never marked
							// key.
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 18, -1, isCodecConfig, currentTimecode, currentTimecode * 90);
							holder.setKey(isKeyFrame);

							handleHolder(holder);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(34 + 107, "") + e.toString());
			e.printStackTrace();
		}
		
		// Runs after every packet, including ones skipped or failed; for example the 11th
		// consecutive backward video packet resets the stream.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.toString(43 - 13, "") + getContextStr(stream) + FileChunk.toString(46 - -38, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + Base64.getChars("", 1561 / 224));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}

	}

	/**
	 * A saved holder is appended before any flush, so the current holder is replayed too; replay
	 * passes flushMode with a saved length of 0 and keeps, in order, the holders that ask to be
	 * saved again.
	 */
	public void handleHolder(LiveStreamPacketizerPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, savedHolders.size());
			
			// if we need to save holders then we don't write anything
			if (result.saveHolder)
			{
				savedHolders.add(holder);
			}

			// if been flushed then write the saved holders to the output
			if (result.flushHolders)
			{
				List<LiveStreamPacketizerPacketHolder> newSavedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				
				for (LiveStreamPacketizerPacketHolder savedHolder : savedHolders)
				{
					HandlerHolderResult flushResult = handleHolderInternal(savedHolder, true, 0);
					if (flushResult.saveHolder)
						newSavedHolders.add(savedHolder);
				}
				savedHolders.clear();
				savedHolders = newSavedHolders;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("", -28 - 44) + e.toString());
			e.printStackTrace();
		}
	}
	
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean flushMode, int holderSavedLen)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		long startTimecode = holder.getTimecode();
		long pduTimecode = holder.getTimecode();
		int holderType = holder.getType();

		long videoTimecodeOffset = 0;
		// Only video holders that carry a packet have a composition offset.
		if (holderType == 9 && holder.getPacket() != null)
		{
			videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		
		if (chunkBreakOnPTS)
			pduTimecode = pduTimecode + videoTimecodeOffset;
		
		// End timecode of the holder, used for audio catch-up and for audio-only chunk length.
		long entTimecode = startTimecode + holder.getDuration();
		int holderCodec = holder.getCodec();

		// if we're not locked onto the correct codecs then
		// Wait until we get both audio and video headers
		// or until we get at least one and it attempt to continue
		if (codecIsLocked == false)
		{
			int receivedCodecInfo = 0;
			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = startTimecode;
				
			if (videoCodec != -1 && audioCodec != -1)
			{
				codecIsLocked = true;
				result.saveHolder = true;
				result.flushHolders = true;
				
				receivedCodecInfo = 1;
			}
			else if (holderSavedLen <= maxSaveHolderSize && startTimecode - codecLockStartTimecode <= waitForCodecTime)
			{
				result.saveHolder = true;
				receivedCodecInfo = 1;
			}
			else
			{
				codecIsLocked = true;
				result.saveHolder = true;
				result.flushHolders = true;

				receivedCodecInfo = 1;
			}
			
			if (receivedCodecInfo > 0)
			{
				if (codecIsLocked)
				{
					if (videoCodec == -1 || chunkWriter.isPacketizeVideo() == false)
						streamMode = STREAMMODE_AUDIO;
				}
				
				// While unlocked, every branch sets receivedCodecInfo, so the holder always
				// returns here as saved.
				return result;
			}
		}

		// Audio or video with a rejected codec, and video in audio-only mode, fall through with an
		// empty result and are dropped.
		if ((holderType == 8 && isValidAudioCodec(holderCodec)) || (holderType == 9 && isValidVideoCodec(holderCodec) && streamMode != STREAMMODE_AUDIO) || (holderType != 8 && holderType != 9))
		{
			// The deferred end of the previous chunk uses this holder's timecode, then resets
			// per-chunk state so this holder starts the next chunk.
			if (sendEndChunk)
			{
				endChunk(startTimecode);

				chunkLastAudioTimecode = -1;
				
				chunkHitEndKeyTimecode = -1;
				chunkStartTimecode = -1;
				chunkStartKeyTimecode = -1;
				chunkStopKeyTimecode = -1;
				chunkHitEndKey = false;
				
				chunkCodecInfoAudio = null;
				chunkCodecInfoAudioSent = false;
				chunkCodecInfoVideo = null;
				chunkCodecInfoVideoSent = false;
				chunkKeyCount = 0;
				
				sendEndChunk = false;
			}
			
			if (chunkStartTimecode == -1)
				chunkStartTimecode = startTimecode;
			
			boolean sendChunk = false;
			// With both audio and video, a chunk breaks at a key frame but stays open until audio
			// reaches that key frame's time.
			if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
			{
				boolean track = false;
				if (holderType == 9)
				{
					// After the break key is found, video is saved; a further key frame sets track
					// and forces the chunk to send.
					if (chunkHitEndKey)
					{
						result.saveHolder = true;
						track = holder.isKey();
					}
					else if (holder.isKey())
					{
						boolean videoCodecChanged = false;

						MediaCodecInfoVideo holderCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
						if (holderCodecInfo != null)
						{
							if (chunkCodecInfoVideo != null)
							{
								if (!chunkCodecInfoVideo.equals(holderCodecInfo))
									videoCodecChanged = true;
							}
							if (chunkCodecInfoVideo == null)
								chunkCodecInfoVideo = holderCodecInfo;
						}
						
						if (didStreamReset)
						{
							videoCodecChanged = true;
							didStreamReset = false;
						}

						chunkKeyCount++;
						if (chunkStartKeyTimecode < 0)
						{
							chunkStartKeyTimecode = pduTimecode;
							// For example, with target 10000 and first key frame time 23400, the
							// stop is (2 + 1) × 10000 = 30000.
							chunkStopKeyTimecode = (pduTimecode / chunkDurationTarget + 1) * chunkDurationTarget;
						}

						// Breaks on a codec info change, too many key frames, a timecode earlier
						// than the chunk start, or reaching the stop time.
						if (videoCodecChanged || chunkKeyCount > maxChunkKeyCount || startTimecode < chunkStartTimecode || pduTimecode >= chunkStopKeyTimecode)
						{
							chunkHitEndKeyTimecode = startTimecode;
							chunkHitEndKey = true;
							
							result.saveHolder = true;
						}
					}
				}
				else if (holderType == 8)
				{
					if (chunkCodecInfoAudio == null)
						chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();

					chunkLastAudioTimecode = entTimecode;
				}

				if (chunkHitEndKey)
				{
					// The audio holder that completes the break is saved, so it is replayed into
					// the next chunk after the key frame.
					if (holderSavedLen > maxSaveHolderSize || track || (chunkLastAudioTimecode >= chunkHitEndKeyTimecode))
					{
						sendChunk = true;

						if (holderType == 8)
							result.saveHolder = true;
					}
				}
			}
			else if (isValidVideoCodec(videoCodec))
			{
				if (holder.isKey())
				{
					boolean videoCodecChanged = false;

					MediaCodecInfoVideo holderCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (holderCodecInfo != null)
					{
						if (chunkCodecInfoVideo != null)
						{
							if (!chunkCodecInfoVideo.equals(holderCodecInfo))
								videoCodecChanged = true;
						}
						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = holderCodecInfo;
					}
					
					if (didStreamReset)
					{
						videoCodecChanged = true;
						didStreamReset = false;
					}

					chunkKeyCount++;
					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = pduTimecode;
						chunkStopKeyTimecode = (pduTimecode / chunkDurationTarget + 1) * chunkDurationTarget;
					}

					if (videoCodecChanged || chunkKeyCount > maxChunkKeyCount || startTimecode < chunkStartTimecode || pduTimecode >= chunkStopKeyTimecode)
					{
						chunkHitEndKeyTimecode = startTimecode;
						chunkHitEndKey = true;
						
						sendChunk = true;

						result.saveHolder = true;
					}
				}
			}
			else
			{
				// Without a valid video codec, chunks break on duration: with target 10000 and
				// start 0, a holder ending at 10010 is written and then the chunk closes.
				boolean forceChunk = false;
				if (didStreamReset)
				{
					forceChunk = true;
					didStreamReset = false;
				}

				if (forceChunk || (holderSavedLen > maxSaveHolderSize || entTimecode < chunkStartTimecode) || entTimecode - chunkStartTimecode >= chunkDurationTarget)
				{
					sendChunk = true;
				}
			}

			if (!result.saveHolder)
			{
				// The chunk opens lazily at its first written holder, and codec info goes to the
				// writer once per chunk before any holder.
				if (isChunkOpen == false)
				{
					startChunk(chunkStartTimecode);
					isChunkOpen = true;
				}

				if (holder.getType() == 8)
				{
					if (chunkCodecInfoAudio == null)
						chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();
				}

				if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
				{
					chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
					chunkCodecInfoAudioSent = true;
				}
				if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
				{
					chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
					chunkCodecInfoVideoSent = true;
				}
				
				// A type the writer does not packetize is skipped but still drives chunk timing.
				boolean packetizeCheck = true;
				switch (holder.getType())
				{
					case 8:
						packetizeCheck = chunkWriter.isPacketizeAudio();
						break;	
					case 9:
						packetizeCheck = chunkWriter.isPacketizeVideo();
						break;	
					case 18:
						packetizeCheck = chunkWriter.isPacketizeData();
						break;	
				}
				
				if (packetizeCheck)
					addToChunk(holder);
			}

			if (sendChunk)
			{
				// Only marks the end; endChunk runs when the next accepted holder arrives.
				if (isChunkOpen)
				{
					sendEndChunk = true;
					isChunkOpen = false;
				}

				result.flushHolders = true;
			}
		}
			
		return result;
	}

	protected void startChunk(long startTimecode)
	{
		// Passes the current mode and codec ids fixed at lock time.
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, startTimecode);
	}

	protected void endChunk(long endTimecode)
	{
		chunkWriter.endChunk(endTimecode);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}
	
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Zero or one turns grouping off, and each audio holder is handled on its own.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Used as a divisor at key frames, so zero throws ArithmeticException there.
	 */
	public void setChunkDurationTarget(int chunkDuration)
	{
		chunkDurationTarget = chunkDuration;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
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

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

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

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Zero or less turns reordering off.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}
	
	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean breakOnPTS)
	{
		this.chunkBreakOnPTS = breakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
	
	/**
	 * Both validity checks go to chunkWriter, so the writer decides which codecs are packetized.
	 */
	protected boolean isValidAudioCodec(int codec)
	{
		return chunkWriter.isValidAudioCodec(codec);
	}
	
	protected boolean isValidVideoCodec(int codec)
	{
		return chunkWriter.isValidVideoCodec(codec);
	}
}
