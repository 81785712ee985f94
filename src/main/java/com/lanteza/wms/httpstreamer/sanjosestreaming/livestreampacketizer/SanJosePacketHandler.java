/*
 * Splits a live stream of FLV-style audio (8), video (9) and data (18) packets into chunks and
 * hands them to an ISanJoseChunkWriter. handlePacket can reorder packets through a
 * LiveReceiverPacketSorter. handlePacketSorted then decodes codec config, holds back video until a
 * key frame, drops packets whose timecode goes backward, and wraps each accepted packet in a
 * SanJosePacketHolder. handleHolder passes every holder to handleHolderInternal. That method
 * either writes the holder to the current chunk or defers it in pendingHolders until the codecs
 * are known or a scheduled chunk break is resolved, and then replays the queue. startChunk and the
 * per-chunk metadata and codec-info calls use chunkWriter without a null check, so setChunkWriter
 * must be called before the first holder is written.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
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

public class SanJosePacketHandler
{
	/**
	 * Set by resetStream. The next key frame (or the next holder when there is no video) treats it
	 * as a codec change and breaks the chunk, then clears it.
	 */
	private boolean forceChunkBreak = false;

	
	/**
	 * After a start or reset, video packets are not appended until the first key frame arrives.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Last accepted timecode per packet type, or -1 when none. An audio or video packet older than
	 * this is dropped and counted, and an older data packet is dropped silently.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	private boolean videoCodecConfigPending = true;
	private boolean audioCodecConfigPending = true;
	/**
	 * Last decoded AAC config. Its sample count and sample rate drive the audio sample accumulator
	 * below.
	 */
	private AACFrame aacFrame = null;
	private int audioSampleRate = -1;
	/**
	 * Running sample position, at audioSampleRate, of the last AAC frame accepted into the
	 * accumulator.
	 */
	private long audioSampleAccumulator = -1;
	
	private SanJosePacketHolder pendingHolder = null;
	/**
	 * Publish codec ids read from the stream, or -1 while unknown. Which of them are known selects
	 * the break rules in handleHolderInternal.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * False until both codec ids are known or a wait limit is passed. Until then every holder is
	 * queued.
	 */
	private boolean initialized = false;
	private long firstHolderTimecode = -1;
	
	private int chunkStartParam = 1;
	
	/**
	 * Holders deferred by handleHolderInternal, in arrival order. A flush replays them, and those
	 * that ask to be queued again become the new list.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();
	
	/**
	 * Milliseconds after the first holder to wait for unknown codec ids before flushing anyway.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Grid in milliseconds for chunkPtsLimit and the audio-only chunk length. It must be above
	 * zero because it is used as a divisor.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;	
	/**
	 * Queue length above which waiting for codecs, or for audio to reach a scheduled break, is
	 * abandoned.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;

	/**
	 * When true, the video composition offset is added to the timecode before comparing against
	 * chunkPtsLimit.
	 */
	private boolean	chunkBreakOnPTS	= true;
	
	/**
	 * Reorder window passed to the packet sorter. A value of zero or less bypasses sorting.
	 */
	private int packetSortTime = 0;
	
	private boolean debugAACTimecodes = false;
	
	/**
	 * End timecode of the latest audio holder seen since the chunk was reset. It is compared with
	 * chunkBreakTimecode to decide when audio has caught up with a scheduled break.
	 */
	private long lastAudioPts = -1;
	
	/**
	 * Per-chunk break state. All of it is cleared when a pending chunk end is carried out.
	 */
	private long chunkBreakTimecode = -1;
	private boolean chunkBreakScheduled = false;
	private long chunkStartTimecode = -1;
	private long chunkFirstPts = -1;
	private long chunkPtsLimit = -1;
	private long keyFrameCount = 0;
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	
	private ISanJoseChunkWriter chunkWriter = null;

	/**
	 * Per-chunk counts by type. A count of zero makes addHolderToChunk insert a codec config
	 * packet first.
	 */
	private int audioHolderCount = 0;
	private int videoHolderCount = 0;
	private int dataHolderCount = 0;
	
	private boolean holderQueueOpen = true;

	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	
	/**
	 * Codec info captured for the current chunk, with flags so that each is sent to the writer
	 * only once per chunk.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	
	/**
	 * Latest data packet whose script name matched the check in handlePacketSorted, or the first
	 * packet from the stream's metadata provider.
	 */
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;
	
	/**
	 * Consecutive out-of-order drops. More than 10 of either kind resets the stream.
	 */
	private int audioDropCount = 0;
	private int videoDropCount = 0;
	
	/**
	 * True while a backward-timecode warning may still be logged. Cleared after the first warning
	 * so the log is not flooded.
	 */
	private boolean audioTimecodeWarned = true;
	private boolean videoTimecodeWarned = true;
	
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	public SanJosePacketHandler()
	{
	}
	
	/**
	 * Clears drop counters and last timecodes, re-arms the key frame wait, replaces the sorter,
	 * and logs the stream name.
	 */
	public void startStream(IMediaStream stream)
	{
		resetTimecodes();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.getChars("", 35*53) + streamName(stream) + "");
	}
	
	/**
	 * Does the same as resetTimecodes, and also sets forceChunkBreak so the next chunk boundary
	 * comes at the next key frame. lastDataTimecode and the chunk state are left as they are.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioDropCount = 0;
		videoDropCount = 0;
		audioTimecodeWarned = true;
		videoTimecodeWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		forceChunkBreak = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetTimecodes()
	{
		audioDropCount = 0;
		videoDropCount = 0;
		audioTimecodeWarned = true;
		videoTimecodeWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}
		
	private final String streamName(IMediaStream stream)
	{
		// Joins the application, instance and stream names for log lines.
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket dataPacket)
	{
		handlePacket(stream, dataPacket, false);
	}

	/**
	 * With sorting enabled, the packet is stamped with the wall-clock arrival time. Whatever
	 * packets the sorter releases for this time and window are then processed in the order
	 * returned, so a call may process none, one or several packets.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket dataPacket, boolean videoDataChanged)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, dataPacket, videoDataChanged);
		}
		else
		{
			long time = System.currentTimeMillis();
			packetSorter.addPacket(dataPacket, time);
			
			List<AMFPacket> packets = packetSorter.getPackets(time, packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket packet : packets)
					handlePacketSorted(stream, packet, videoDataChanged);
			}
		}
	}
	
	
	/**
	 * Classifies one packet, updates codec and timing state, and passes accepted packets on as
	 * holders. Any exception is logged and swallowed. The drop-count check at the end runs even
	 * after an exception or for an empty packet.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket dataPacket, boolean videoDataChanged)
	{
		try
		{
			long timecode = dataPacket.getAbsTimecode();
			int dataSize = dataPacket.getSize();
			int type = dataPacket.getType();
				
			// Zero-size packets are ignored, apart from the drop-count check below.
			if (dataSize > 0)
			{
				boolean canAppend=true;
				boolean isKeyFrame = false;
				boolean isCodecInfo = false;
				int videoCodec = -1;
				int audioCodec = -1;

				// 18: data (notify) packet
				if (type == 18)
				{
					try
					{	
						byte[] dataBytes = dataPacket.getData();
						if (dataBytes != null && dataBytes.length > 0)
						{
							int off=0;
							// A leading zero byte is skipped so AMF decoding starts at the first
							// value.
							if (dataBytes[off] == 0x00)
								off++;
							AMFDataList dataList = new AMFDataList(dataBytes, off, dataBytes.length-off);
							
							if (dataList.size() > 1)
							{
								// 2: AMF string
								if (dataList.get(0).getType() == 2)
								{
									String method = dataList.getString(0);
									// If the first string matches this method name, it is removed
									// so that the next string is read as the script name.
									if (method.equals(Base64.getChars("", 63 - -42)))
									{
										dataList.remove(0);
									}
			
									if (dataList.size() > 1)
									{
										if (dataList.get(0).getType() == 2)
										{
											String script = dataList.getString(0);
											if (script.equalsIgnoreCase(FileChunk.toString(42 - -54, "")))
											{
												// The packet is kept as stream metadata and is still
												// appended below as an ordinary data holder.
												metaDataPacket = dataPacket;
											}
										}
									}
								}
							}
						}
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.getChars("", 21*53) + ex.toString());	
					}
				}
				
				// Used only when no matching data packet has been seen. The provider fills the
				// list, and the first non-null entry becomes the metadata.
				if (metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaDataPackets, timecode);
						if (metaDataPackets.size() > 0)
						{
							AMFPacket metaDataPacket = metaDataPackets.get(0);
							if (metaDataPacket != null)
							{
								this.metaDataPacket = metaDataPacket;
							}
						}
					}
				}

				// Codec ids are polled from the stream on every packet until initialization. Once
				// set they are never changed here.
				if (!initialized)
				{
					if (videoCodecId == -1)
					{
						int codec = stream.getPublishVideoCodecId();
						if (codec != -1)
						{
							videoCodecId = codec;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.toString(9 - -4, "") + streamName(stream) + FileChunk.toString(661 / 103, "") + FLVUtils.videoCodecToString(codec));
						}
					}
	
					if (audioCodecId == -1)
					{
						int codec = stream.getPublishAudioCodecId();
						if (codec != -1)
						{
							audioCodecId = codec;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.toString(15 - 12, "") + streamName(stream) + Base64.getChars("", 63 * 37) + FLVUtils.audioCodecToString(codec));
						}
					}
				}

				// 9: video packet
				if (type == 9)
				{
					isCodecInfo = FLVUtils.isVideoCodecConfig(dataPacket);
					isKeyFrame = FLVUtils.isVideoKeyFrame(dataPacket);
					videoCodec = FLVUtils.getVideoCodec(dataPacket.getFirstByte());
					
					if (isCodecInfo)
					{
						// The switch uses the published codec id, not the packet's own codec, and
						// only H.264 config is decoded.
						switch(videoCodecId)
						{
							// 7: H.264
							case 7:
								// In an FLV AVC video tag, the first 5 bytes are the frame/codec
								// byte, the packet type and a 3-byte composition time, so the
								// decoder configuration starts at offset 5. For example, a 40-byte
								// packet yields a 35-byte codecConfig.
								H264CodecConfigInfo h264CodecInfo = dataPacket.getSize() > 5 ? H264Utils.decodeAVCC(dataPacket.getData(), 5):null;
								if (h264CodecInfo != null)
								{
									byte[] codecConfig = new byte[dataPacket.getSize()-5];
									System.arraycopy(dataPacket.getData(), 5, codecConfig, 0, codecConfig.length);
									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(h264CodecInfo.levelIDC);
									videoCodecInfo.setVideoProfile(h264CodecInfo.profileIDC);
									videoCodecInfo.setVideoWidth(h264CodecInfo.width);
									videoCodecInfo.setVideoHeight(h264CodecInfo.height);
									videoCodecInfo.setDisplayWidth(h264CodecInfo.displayWidth);
									videoCodecInfo.setDisplayHeight(h264CodecInfo.displayHeight);
									videoCodecInfo.setFrameRate(h264CodecInfo.frameRate);
									videoCodecInfo.setCodecConfig(codecConfig);
									if (videoCodecConfigPending)
									{
										videoCodecConfigPending = false;
									}
								}
								break;
						}
					}
					// Non-key video before the first key frame is dropped here, so each chunk can
					// start with a decodable frame.
					if (waitingForKeyFrame)
					{
						if (isKeyFrame)
						{
							waitingForKeyFrame = false;
						}
						else
						{
							canAppend = false;
						}
					}
				}
				// 8: audio packet
				else if (type == 8)
				{
					isCodecInfo = FLVUtils.isAudioCodecConfig(dataPacket);
					audioCodec = FLVUtils.getAudioCodec(dataPacket.getFirstByte());
					
					if (isCodecInfo)
					{
						// 10: AAC
						if (audioCodec == 10)
						{
							// In an FLV AAC audio tag, the AudioSpecificConfig follows a
							// sound-format byte and a packet-type byte. At least 4 bytes are
							// required, which leaves 2 bytes of config.
							aacFrame = dataPacket.getSize()>=4 ? AACUtils.decodeAACCodecConfig(dataPacket.getData(), 2) : null;
							if (aacFrame != null)
							{
								byte[] codecConfig = new byte[dataPacket.getSize()-2];
								System.arraycopy(dataPacket.getData(), 2, codecConfig, 0, codecConfig.length);
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(10);
								audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								audioCodecInfo.setAudioChannels(aacFrame.getChannels());
								audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								audioCodecInfo.setCodecConfig(codecConfig);
								if (audioCodecConfigPending)
								{
									audioCodecConfigPending = false;
								}
							}
						}
					}
					
					// 2: MP3
					if (audioCodec == 2 && audioCodecInfo == null && dataPacket.getSize()>=5)
					{					
						byte[] frameData = new byte[4];
						
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						
						System.arraycopy(dataPacket.getData(), 1, frameData, 0, 4);
						int headerBits = MP3BufferedDecoder.syncHeader((byte)0, frameData, mp3HeaderData);
						if (headerBits != 0)
						{
							MP3BufferedDecoder.decodeHeader(headerBits, 0, mp3HeaderData);
						
							int channels = 2;
							// Header mode 3 gives one channel. Modes 0 to 2, and any other value,
							// keep the default of two.
							switch(mp3HeaderData.h_mode)
							{
								case 0:
								case 1:
								case 2:
									channels = 2;
									break;
								// mono
								case 3:
									channels = 1;
									break;
							}
							
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							audioCodecInfo.setAudioChannels(channels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
							
							if (audioCodecConfigPending)
							{
								String codecStr = audioCodecInfo.toCodecsStr();
								
								// A warning is logged once, when the layer maps to an object type
								// other than 34.
								if (audioCodecInfo.getAudioObjectType() != 34)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.getChars("",7*41) + streamName(stream) + Base64.getChars("",1+48) + codecStr + Base64.getChars("",421/98));
								}
								
								audioCodecConfigPending = false;
							}
						}
					}					
				}
				else if (type != 18)
				{
					// Packet types other than 8, 9 and 18 are never appended.
					canAppend = false;
				}
				
				if (canAppend)
				{
					if (type == 9)
					{
						// A video timecode equal to the last one is accepted, and only a strictly
						// older one is dropped.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (videoTimecodeWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.getChars("", -51 - 52) + streamName(stream) + Base64.getChars("", 45 * 39)+ timecode + "" + lastVideoTimecode);
								videoTimecodeWarned = false;
							}
							videoDropCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							videoDropCount = 0;
							
							if (canAppend)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(dataPacket, 9, videoCodec, isCodecInfo, timecode);
								holder.setKey(isKeyFrame);
								holder.setCodecInfo(videoCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
					else if (type == 8)
					{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (audioTimecodeWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.getChars("",17-10) + streamName(stream) + FileChunk.toString(82+81, "")+ timecode + "" + lastAudioTimecode);
								audioTimecodeWarned = false;
							}
							audioDropCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							audioDropCount = 0;
							
							// The default audio PTS is the millisecond timecode in 90 kHz ticks,
							// so 1000 ms gives 90000.
							long audioPts = timecode * (long)90;

							if (isCodecInfo==false)
							{
								if (audioCodec == 10)
								{
									if (aacFrame != null)
									{
										// The first AAC frame, or a change of sample rate, anchors
										// the accumulator at the frame's own timecode. For
										// example, 1000 ms at 44100 Hz gives 44100 samples.
										if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
										{
											audioSampleRate = aacFrame.getSampleRate();
											audioSampleAccumulator = Math.round(timecode * audioSampleRate / 1000.0);
										}
										else
										{
											// This predicts the next frame's start from the sample
											// count. Continuing the example, 44100 + 1024 = 45124
											// samples is round(1023.22) = 1023 ms. If the packet
											// says 1023 ms the difference is 0, so audioPts
											// becomes round(45124 * 90000 / 44100) = 92090 instead
											// of 92070.
											long adjustedSamples = audioSampleAccumulator + aacFrame.getSampleCount();
											long adjustedTimecode = Math.round(adjustedSamples * (double)1000 / (long)audioSampleRate);
											
											int diff = (int)Math.abs((adjustedTimecode - timecode));
											if (debugAACTimecodes)
												System.out.println(FileChunk.toString(53*29, "")+diff+Base64.getChars("", -25 - 9)+adjustedTimecode+ "" +timecode+ "" + audioSampleRate);
											
											if (diff <= 1)
											{
												audioPts = Math.round((double)(adjustedSamples * (long)90000) / (long)audioSampleRate);
												audioSampleAccumulator = adjustedSamples;
											}
											else
											{
												// A gap of more than 1 ms re-anchors the accumulator
												// at this frame's timecode and leaves audioPts at
												// timecode * 90.
												audioSampleAccumulator = Math.round((timecode*(long)audioSampleRate)/(double)1000);
						
												if (debugAACTimecodes)
													System.out.println(FileChunk.toString(-64 - 41, "") + audioSampleAccumulator);
											}
										}
									}

								}
							}
											
							
							if (canAppend)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(dataPacket, 8, audioCodec, isCodecInfo, timecode);
								holder.setCodecInfo(audioCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
					else if (type == 18)
					{
						// Out-of-order data packets are dropped without being counted toward a
						// reset.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;
							if (canAppend)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(dataPacket, 18, -1, false, timecode);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(755/228, "") + ex.toString());
			ex.printStackTrace();
		}

		// More than 10 consecutive backward timecodes on either track is treated as a
		// discontinuity. The counters are cleared and the stream state is reset, which also forces
		// a chunk break.
		if (audioDropCount>10 || videoDropCount>10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.toString(4 + 43, "") + streamName(stream) + Base64.getChars("", 932/214) + audioDropCount + "" + videoDropCount + FileChunk.toString(74-7, ""));
			audioDropCount = 0;
			videoDropCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Result of handleHolderInternal. addToQueue means the holder was not written and must be
	 * kept. flushQueue means the pending queue should be replayed now.
	 */
	class HandlerHolderResult
	{
		boolean addToQueue = false;
		boolean flushQueue = false;
	}
	
	/**
	 * The new holder is judged with the current queue length. If it is deferred it is appended,
	 * and a flush then replays every queued holder, including the new one, with a queue size of 0.
	 * For example, with a break scheduled at key frame K and then triggered by audio, K is the
	 * first holder replayed. K ends the old chunk, resets the chunk state, and starts and enters
	 * the new chunk, because its pts lies below the new limit.
	 */
	public void handleHolder(SanJosePacketHolder dataHolder)
	{
		try
		{
			HandlerHolderResult rhh = handleHolderInternal(dataHolder, false, pendingHolders.size());

			if (rhh.addToQueue)
				pendingHolders.add(dataHolder);
			
			if (rhh.flushQueue)
			{				
				List<SanJosePacketHolder> holdersToRemove = new ArrayList<SanJosePacketHolder>();
				for(SanJosePacketHolder holder : pendingHolders)
				{
					HandlerHolderResult rhh2 = handleHolderInternal(holder, true, 0);
					if (rhh2.addToQueue)
						holdersToRemove.add(holder);
				}
				pendingHolders.clear();
				
				pendingHolders = holdersToRemove;
			}
			
			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(66-19, "") + ex.toString());
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Decides for one holder whether to write it, defer it, or break the chunk. Its result and the
	 * shared chunk fields are the only ways it communicates with handleHolder.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder dataHolder, boolean forceClose, int holderQueueSize)
	{		
		HandlerHolderResult rhh = new HandlerHolderResult();

		long timecode = dataHolder.getTimecode();
		long endTimecode = timecode + dataHolder.getDuration();
		int type = dataHolder.getType();
		int codec = dataHolder.getCodec();
		long ptsOffset=0;
		
		AMFPacket dataPacket = dataHolder.getPacket();
		
		// pts starts as the decode timecode. For video, the composition offset is added when
		// chunkBreakOnPTS is set.
		long pts = dataHolder.getTimecode();
		
		if (type == 9)
		{
			if (dataPacket != null)
			{
				ptsOffset = FLVUtils.getVideoTimecodeOffset(dataPacket);
			}
		}
		
		if (chunkBreakOnPTS)
			pts += ptsOffset;
		
		// Before initialization nothing is written. The queue is flushed once both codec ids are
		// known, the queue exceeds maxSaveHolderSize, or the holder is more than waitForCodecTime
		// after the first one. For example, with the default of 9000 ms, an audio-only stream
		// flushes at first + 9001 ms.
		if (!initialized)
		{
			if (firstHolderTimecode == -1)
				firstHolderTimecode = timecode;
			
			// queue holders until both codecs are known or the wait limits are exceeded
			if (videoCodecId==-1 || audioCodecId==-1)
			{
				if (holderQueueSize > maxSaveHolderSize || (timecode - firstHolderTimecode) > waitForCodecTime)
				{
					initialized = true;
					rhh.addToQueue = true;
					rhh.flushQueue = true;
					return rhh;
				}
				else
				{
					rhh.addToQueue = true;
					return rhh;
				}
			}
			else
			{
				initialized = true;
				rhh.addToQueue = true;
				rhh.flushQueue = true;
				return rhh;			
			}
		}
		
		// A chunk end is carried out lazily by the next holder handled, which is normally the
		// first holder replayed in a flush. The old chunk closes at that holder's timecode, and
		// all per-chunk state is cleared so that this holder opens the next chunk.
		if (chunkEndPending)
		{
			endChunk(timecode);
			lastAudioPts = -1;
			chunkBreakTimecode = -1;
			chunkStartTimecode = -1;
			chunkFirstPts = -1;
			chunkPtsLimit = -1;
			chunkBreakScheduled = false;
			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;
			metaDataSent = false;
			keyFrameCount = 0;
			chunkEndPending = false;
		}

		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;
		
		boolean chunkBreak = false;
		boolean keyFrameInHolder = false;
		
		boolean codecInfoAltered = false;
		
		// With both audio and video, breaks happen only at video key frames. Once a break is
		// scheduled, video is deferred until the audio has caught up to the break point.
		if (videoCodecId !=-1 && audioCodecId!=-1)
		{
			if (type == 9)
			{
				// While a break is pending, every video holder is queued for the next chunk. A key
				// frame among them completes the break at once.
				if (chunkBreakScheduled)
				{
					keyFrameInHolder = dataHolder.isKey();
					rhh.addToQueue = true;
				}
				else if (dataHolder.isKey())
				{
					MediaCodecInfoVideo dataHolderVideoCodecInfo = (MediaCodecInfoVideo)dataHolder.getCodecInfo();
					if (dataHolderVideoCodecInfo != null)
					{
						if (chunkVideoCodecInfo != null && chunkVideoCodecInfo.equals(dataHolderVideoCodecInfo)==false)
							codecInfoAltered = true;
						
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = dataHolderVideoCodecInfo;
					}

					if (forceChunkBreak)
					{
						codecInfoAltered = true;
						forceChunkBreak = false;
					}
					
					keyFrameCount++;
					
					if (chunkFirstPts < 0)
					{
						chunkFirstPts = pts;
						// The limit is the next multiple of the target above the chunk's first key
						// frame pts. For example, pts 23500 with a target of 10000 gives 30000, so
						// a key frame at pts 30040 schedules a break.
						chunkPtsLimit = ((pts / chunkDurationTarget)+1) * chunkDurationTarget;
					}
				
					// A break is also scheduled on a codec change or forced break, on more than
					// maxChunkKeyCount key frames, or when the timecode goes back before the chunk
					// start.
					if (codecInfoAltered || keyFrameCount>maxChunkKeyCount || timecode < chunkStartTimecode || pts >= chunkPtsLimit)
					{
						chunkBreakTimecode = timecode;
						chunkBreakScheduled = true;
						rhh.addToQueue = true;
					}
				}
			} 
			else if (type == 8)
			{
				if (chunkAudioCodecInfo == null)
				{
					chunkAudioCodecInfo = (MediaCodecInfoAudio)dataHolder.getCodecInfo();
				}
				
				// When an audio holder ends at or after the break key frame's timecode, the break
				// fires. For example, with the break at 30000, audio at 29977 lasting 23 ms ends
				// at 30000, so it triggers the break and is itself queued for the next chunk.
				lastAudioPts = endTimecode;
			}
			
			if (chunkBreakScheduled)
			{
				if (holderQueueSize > maxSaveHolderSize || (keyFrameInHolder || lastAudioPts >= chunkBreakTimecode))
				{
					chunkBreak = true;					
					if (type == 8)
						rhh.addToQueue = true;
				}
			}
		}
		else if (videoCodecId !=-1)
		{
			if (dataHolder.isKey())
			{
				MediaCodecInfoVideo dataHolderVideoCodecInfo = (MediaCodecInfoVideo)dataHolder.getCodecInfo();
				if (dataHolderVideoCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null && chunkVideoCodecInfo.equals(dataHolderVideoCodecInfo)==false)
						codecInfoAltered = true;
					
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = dataHolderVideoCodecInfo;
				}
				
				if (forceChunkBreak)
				{
					codecInfoAltered = true;
					forceChunkBreak = false;
				}				
				
				keyFrameCount++;
								
				if (chunkFirstPts < 0)
				{
					chunkFirstPts = pts;
					chunkPtsLimit = ((pts / chunkDurationTarget)+1) * chunkDurationTarget;
				}
				
				if (codecInfoAltered || keyFrameCount>maxChunkKeyCount || timecode < chunkStartTimecode || pts >= chunkPtsLimit)
				{
					chunkBreakTimecode = timecode;
					chunkBreakScheduled = true;
					chunkBreak = true;
					rhh.addToQueue = true;
				}
			}
		}
		else
		{
			if (forceChunkBreak)
			{
				codecInfoAltered = true;
				forceChunkBreak = false;
			}
			
			// without video, break on queue size or chunk duration
			if (codecInfoAltered || holderQueueSize > maxSaveHolderSize || (endTimecode < chunkStartTimecode || endTimecode - chunkStartTimecode >= chunkDurationTarget))
				chunkBreak = true;
		}
		
		// A holder that is not deferred is written now. The chunk is started on demand, and the
		// metadata and codec info are sent once per chunk, before the holder.
		if (rhh.addToQueue == false)
		{
			if (!chunkStarted)
			{
				startChunk(chunkStartTimecode);
				chunkStarted = true;
			}
							
			if (metaDataSent == false)
			{
				AMFPacket metaDataPacket = dataHolder.getMetaDataPacket();
				if (metaDataPacket != null)
				{
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(metaDataPacket, 18, -1, false, dataHolder.getTimecode());
					chunkWriter.setMetaData(metaDataHolder);
					metaDataSent = true;
				}
			}
			
			if (dataHolder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio)dataHolder.getCodecInfo();
			
			if (chunkAudioCodecInfo != null && audioCodecInfoSent == false)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}
			
			if (chunkVideoCodecInfo != null && videoCodecInfoSent == false)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}

			boolean useHolder = true;
			// The writer may refuse a type. The holder then counts as handled and is not queued.
			switch (dataHolder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						useHolder = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						useHolder = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						useHolder = false;
					break;
			}	
			
			if (useHolder)
				addHolderToChunk(dataHolder);
		}

		// A break only marks the chunk for ending on the next holder. The queue is still flushed
		// even if no chunk was started.
		if (chunkBreak)
		{
			if (!chunkStarted)
				System.out.println(FileChunk.toString(235/60, ""));
			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}
			rhh.flushQueue = true;
		}
		
		return rhh;
	}
	
	private final void startChunk(long timecode)
	{
		// The per-type counts are reset so that each chunk begins with fresh codec config packets.
		chunkWriter.startChunk(chunkStartParam, videoCodecId, audioCodecId, timecode);
		audioHolderCount = 0;
		videoHolderCount = 0;
		dataHolderCount = 0;		
	}

	private final void endChunk(long timecode)
	{		
		chunkWriter.endChunk(timecode);
		audioHolderCount = 0;
		videoHolderCount = 0;
		dataHolderCount = 0;		
	}

	/**
	 * Before the first H.264 video holder and the first AAC audio holder of each chunk, a config
	 * packet rebuilt from the stored codec config is written with the same timecode, so each chunk
	 * carries its own decoder setup. The counts increase even when no writer is set.
	 */
	private final void addHolderToChunk(SanJosePacketHolder dataHolder)
	{
		int type = dataHolder.getType();
		if (chunkWriter != null)
		{	
			long timecode = dataHolder.getTimecode();
			
			if (type == 9 && videoHolderCount == 0 && dataHolder.getCodec() == 7)
			{
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)dataHolder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					byte[] codecConfig = videoCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						byte[] codecConfigData = new byte[codecConfig.length+5];
						// Per the FLV tag layout, 0x17 is a key frame with codec id 7, byte 1
						// value 0 marks a sequence header, and bytes 2 to 4 stay as a zero
						// composition time.
						codecConfigData[0]=0x17;
						codecConfigData[1]=0x0;
						System.arraycopy(codecConfig, 0, codecConfigData, 5, codecConfig.length);
						
						// handle adding a copy so as not to damage the original
						AMFPacket videoPacket = new AMFPacket(9,0,codecConfigData.length);
						videoPacket.setAbsTimecode(timecode);
						videoPacket.addData(codecConfigData, 0, codecConfigData.length);
							
						SanJosePacketHolder videoHolder = new SanJosePacketHolder(videoPacket, 9, 7, false, timecode);
						chunkWriter.addToChunk(videoHolder);
					}
				}
			}
			
			if (type == 8 && audioHolderCount == 0 && dataHolder.getCodec() == 10)
			{
				MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio)dataHolder.getCodecInfo();
				if (audioCodecInfo != null)
				{
					byte[] codecConfig = audioCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						byte[] codecConfigData = new byte[codecConfig.length+2];
						// Per the FLV tag layout, 0xAF is AAC with the rate, size and stereo flags
						// all set, and byte 1 value 0 marks the AAC sequence header.
						codecConfigData[0]=(byte)0xAF;
						codecConfigData[1]=0x0;
						System.arraycopy(codecConfig, 0, codecConfigData, 2, codecConfig.length);
						
						// handle adding a copy so as not to damage the original
						AMFPacket audioPacket = new AMFPacket(8,0,codecConfigData.length);
						audioPacket.setAbsTimecode(timecode);
						audioPacket.addData(codecConfigData, 0, codecConfigData.length);
							
						SanJosePacketHolder videoHolder = new SanJosePacketHolder(audioPacket, 8, 10, false, timecode);
						chunkWriter.addToChunk(videoHolder);
					}
				}
			}
			
			chunkWriter.addToChunk(dataHolder);
		}
		
		if (type == 9)
			videoHolderCount++;
		else if (type == 8)
			audioHolderCount++;
		else
			dataHolderCount++;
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
	

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		// The new value takes effect when chunkPtsLimit is next computed, that is, at the first
		// key frame of the next chunk. It also changes the audio-only duration test.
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
	
	
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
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

	/**
	 * This cap applies both to the wait for codec ids and to the wait for audio to catch up with a
	 * scheduled break.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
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

	public void setPacketSortTime(int packetSortTime)
	{
		// A change takes effect on the next handlePacket call. Packets already held in the sorter
		// are only released when the sorter returns them.
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) {
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}
