/*
 * Turns a live stream's FLV-style packets into Smooth Streaming fragments for a
 * LiveStreamPacketizerSmoothStreaming, with type 8 as AAC or MP3 audio, type 9 as H.264 video and
 * types 18 and 15 as data. handlePacket can reorder packets through a LiveReceiverPacketSorter and
 * then feeds each one to handlePacketSorted. That method converts millisecond timecodes to
 * 100-nanosecond units (ms × 10000), reads codec setup from config packets and adds frames to one
 * open fragment per track, which it closes at key frames or duration limits. Closed fragments wait
 * in a queue until readAheadSize later fragments exist, so each MP4 moof/mdat header can carry the
 * start times and durations of the fragments after it. The packetizer must be set by init before
 * startStream, because the reset there clears the packetizer's open fragments.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Keeps the running state of one stream's audio, video and data tracks between packets.
 * startStream clears all of it, while resetStream clears only the timecode tracking and the
 * sorter.
 */
public class SmoothStreamingPacketHandler
{
	/**
	 * Parts of the H.264 AVCC record, taken from a format-0 video packet or fetched from the
	 * stream. Video frames are dropped while this is null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded AVCC details used for the picture size and the NAL unit length size. Only a format-0
	 * video packet sets it.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Used only in the fallback frame duration when two audio timecodes are equal or out of order,
	 * as sampling rate / 1024.
	 */
	protected int audioSamplesPerFrame = 1024;

	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	/**
	 * The fragment being filled for each track. Null means the next accepted packet opens a new
	 * fragment that starts at its own timecode.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	/**
	 * Closed fragments that have no header yet. Each build call turns the oldest ones into headers
	 * until only readAheadSize remain.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();
	
	/**
	 * Stays true until the first video key frame, so any non-key frame before it is discarded.
	 */
	protected boolean waitingForKeyFrame = true;
	/**
	 * Timecode of the last accepted packet in 100 ns units, or -1 when none has been seen since a
	 * reset. A packet earlier than this one is dropped as backwards.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * Lets the backwards-timecode warning be logged once per track until the next reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	/**
	 * Counts backwards packets in a row and goes back to 0 on a forward packet. If either count
	 * passes 10, the stream is reset at the end of handlePacketSorted.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	/**
	 * Set by the first video frame after config. With alignAudioWithVideo it switches audio from
	 * time-based breaks to breaks that follow the video key frames.
	 */
	protected boolean videoExists = false;
	/**
	 * Set by each video key frame and cleared when an audio fragment closes, so an aligned audio
	 * fragment closes at most once per video key frame.
	 */
	protected boolean videoHitKeyFrame = false;
	/**
	 * Counts key frames in a row that did not close a video fragment because it was shorter than
	 * smoothMinimumVideoFragmentDuration.
	 */
	protected int videoMinDurationSkipBreakCount = 0;

	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
    protected PlayReadyEncryptor playReadyEncryptorAudio = null;
    protected PlayReadyEncryptor playReadyEncryptorVideo = null;
    
	/**
	 * Holds the durations of the last three closed video fragments in a ring of three.
	 * fragmentDurationIndex keeps counting past 3, so the summary log runs only once after each
	 * startStream.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;
	
	/**
	 * Holds packets back for packetSortTime so they reach handlePacketSorted in order, for example
	 * with B-frames.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	// data track related
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Absolute timecode in ms of the last data-track callback. The value -1 makes the next packet
	 * trigger a callback at once.
	 */
	protected long lastLiveDataRequestTimecode = -1;
	
	public SmoothStreamingPacketHandler()
	{
	}
	
	/**
	 * Must run before startStream and before any packet, because every other method reads
	 * smoothStreamingPacketizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming packetizer)
	{
		smoothStreamingPacketizer = packetizer;
	}
	
	/**
	 * Fully clears pending fragments and timing, including the packetizer's open fragments, before
	 * logging the stream start.
	 */
	public void startStream(IMediaStream stream)
	{
		resetPendingState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.toString(714 / 161, "") + smoothStreamingPacketizer.getContextStr() + "");
	}

	/**
	 * Clears only timecode tracking and the sorter. The open and queued fragments, the codec
	 * config and waitingForKeyFrame stay, so with the last timecodes at -1 the next packet of each
	 * track is accepted as-is and goes on filling the current fragments.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Full reset behind startStream. The pending lists are cleared without building headers, so
	 * queued fragments that were never emitted are lost.
	 */
	private final void resetPendingState()
	{
		waitingForKeyFrame = true;

		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		videoExists = false;
		videoHitKeyFrame = false;
		
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		
		lastLiveDataRequestTimecode = -1;
		
		packetSorter = new LiveReceiverPacketSorter();
		
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		
		pendingDataFragments.clear();
		
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}
	
	/**
	 * Sums the gaps between frame timecodes plus the gap from the last frame to nextStartTime. A
	 * negative gap is replaced by the last non-negative one, or 0 if none came before. Example:
	 * frames at 0, 400000 and 300000 with next start 800000 give 400000, then -100000 becomes
	 * 400000, then 500000, for a total of 1300000. No frames gives 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long nextStartTime)
	{
		long lastTimecode = -1;
		long dur = 0;
		
		long defaultFrameDur = 0;
		
		for(IMP4MediaPacket mp4Packet : pendingFragment.frames)
		{
			long timecode = mp4Packet.getTimecode();
			
			if (lastTimecode >= 0)
			{
				long frameDur = timecode - lastTimecode;
				if (frameDur < 0)
					frameDur = defaultFrameDur;
				else
					defaultFrameDur = frameDur;
				dur += frameDur; 
			}
			lastTimecode = timecode;
		}
		
		if (lastTimecode >= 0)
		{
			long frameDur = nextStartTime - lastTimecode;
			if (frameDur < 0)
				frameDur = defaultFrameDur;
			dur += frameDur; 
		}

		return dur;
	}
	
	/**
	 * This is so if a sorter is used it can be sent to the appropriate handler
	 * @param currentTimerTick
	 * @param stream
	 * @param packet
	 */
	public void handlePacket(long currentTimerTick, IMediaStream stream, AMFPacket packet)
	{
		// A packetSortTime of zero or less means sorting is off, so each packet is handled at once
		// in arrival order.
		if (smoothStreamingPacketizer.packetSortTime <= 0)
		{
			// no sorter
			handlePacketSorted(currentTimerTick, stream, packet);
		}
		else
		{
			packetSorter.addPacket(packet, currentTimerTick);
			// Whatever the sorter releases for this tick is handled in the order it returns, so
			// one call can handle zero, one or many packets.
			List<AMFPacket> tmp = packetSorter.getPackets(currentTimerTick, smoothStreamingPacketizer.packetSortTime);
			if (tmp.size() > 0)
			{
				for (AMFPacket tmpPacket : tmp)
				{
					handlePacketSorted(currentTimerTick, stream, tmpPacket);
				}
			}
		}
	}

	/**
	 * This handles the actually packet, but may or may not get just the one packet at a time.
	 * This is so a packet sorter (for B-Frames) can be implemented and send the appropriate sequence
	 * of ordered packets to this method.
	 * @param currentTimerTick
	 * @param stream
	 * @param packet
	 */
	public void handlePacketSorted(long currentTimerTick, IMediaStream stream, AMFPacket packet)
	{
		// Used only by the 1.x video path, which needs the codec config to build delimited NAL
		// units.
		H264CodecConfigParts configParts = null;
		
		int packetType = packet.getType();
		int packetSize = packet.getSize();
		long absTimecode = packet.getAbsTimecode();
		// 100 ns units used throughout the fragment timeline, for example 1500 ms becomes
		// 15,000,000.
		long histTimecode = absTimecode * 10000;
		
		// A break out of this labeled block skips the rest of the packet but still reaches the
		// backwards-timecode check below the try.
		processPacket:
		try
		{
			// If data callbacks are enabled 
			if (smoothStreamingPacketizer.enableDataEvents)
			{
				// If its time for another callback.
				if (lastLiveDataRequestTimecode == -1 || absTimecode >= lastLiveDataRequestTimecode + smoothStreamingPacketizer.dataEventFrequency)
				{
					// Runs before the packet itself is handled. It fires on the first packet and
					// then whenever absTimecode reaches the last callback time plus
					// dataEventFrequency in ms; for example, with a frequency of 2000 and a last
					// callback at 10000, the next one comes at 12000 or later.
					performDataTrackCallbacks(absTimecode);
					
					// Don't forget to update the last data request timecode value.
					lastLiveDataRequestTimecode = absTimecode;
				}
			}
			
			if (packetType == 8)
			{
				// Byte 0 holds the FLV audio flags and byte 1 the AAC packet type, so anything
				// shorter is skipped.
				if (packetSize < 2)
					break processPacket;

				byte[] data = packet.getData();
				
				int flags = data[0] & 0xff;
				int format = data[1] & 0xff;
				
				int audioCodecId = FLVUtils.getAudioCodec(flags);

				// Only AAC (10) and MP3 (2) are packetized, and every other audio codec is
				// ignored.
				if (audioCodecId == 10 || audioCodecId == 2)
				{					
					// AAC packet type 0 is the codec config, and any type other than 0 or 1 is
					// ignored. MP3 always takes the frame branch.
					if (audioCodecId == 10 && format != 1)
					{
						if (format == 0)
						{
							// setup aac config
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
							// Rate and channels change only if the config decodes, but the FourCC,
							// tag and WAVEFORMATEX are always replaced.
							if (aacFrame != null)
							{
								mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
								mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								// The block size is 2 bytes per channel at 16 bits, so stereo
								// gives 4.
								mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() << 1);
							}
							mediaInfoAudio.setAudioFourCC(Base64.getChars("", 61 - 53));
							mediaInfoAudio.setAudioTag(FileChunk.toString(10 - -57, ""));
							// The AudioSpecificConfig starts after the two FLV header bytes.
							byte[] codecConfig = AACUtils.codecConfigToWaveFormatEX(data, 2, packetSize-2);
							mediaInfoAudio.setAudioWaveFormatEx(codecConfig);
						}
					}
					else
					{
						boolean breakAudioFragment = false;
						
						// MP3 has no config packet, so its format comes from the 4-byte frame
						// header at data[1]. This repeats on each packet until
						// mp3FrameToWaveFormatEX returns a value.
						if (audioCodecId == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
						{
							if (packetSize < 5)
								break processPacket;
							
							byte[] mp3HeaderBytes = new byte[4];
							System.arraycopy(data, 1, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							
							byte[] waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(mp3HeaderBytes);
							if (waveFormatEx != null)
								mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
							
							MP3HeaderData mp3HeaderData = new MP3HeaderData();
							int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
							// A zero from syncHeader means no valid header, which leaves rate and
							// channels as they were.
							if (header != 0)
							{
								MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
								int frequency = MP3BufferedDecoder.frequency(mp3HeaderData);
								int channels = 2;
								// Mode 3 (single channel) is mono, and every other mode counts as
								// 2 channels.
								switch(mp3HeaderData.h_mode)
								{
								case 3:
									channels = 1;
									break;
								case 2:
								case 0:
								case 1:
									break;
								}
								mediaInfoAudio.setAudioSamplingRate(frequency);
								mediaInfoAudio.setAudioChannels(channels);
								mediaInfoAudio.setAudioBitsPerSample(16);
								mediaInfoAudio.setAudioPacketSize(channels<<1);
							}
							mediaInfoAudio.setAudioFourCC(Base64.getChars("", 1482 / 215));
							mediaInfoAudio.setAudioTag(mp3HeaderData.h_layer < 3 ? FileChunk.toString(19 * 29, "") : Base64.getChars("", 10 + 1));
							
							// The tag differs for layers below 3, and those streams also get a
							// warning naming the layer.
							if (mp3HeaderData.h_layer < 3)
							{
								String layer = (Base64.getChars("", 23 - -10) + MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.toString(61 * 35, "") + stream.getContextStr() + Base64.getChars("", 5 - 61) + layer + FileChunk.toString(-54 - -21, ""));
							}
							
						}
						
						// Audio frames are dropped until an AAC config or an MP3 header has set
						// the WAVEFORMATEX.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
						{
							if (pendingAudioFragment != null)
							{
								// When aligned with video, the fragment closes once it has
								// started, holds frames, and either a video key frame came since
								// the last audio break or durationAccum passed the maximum.
								// Otherwise it closes when the timecode falls before its start or
								// is more than the target past it; with a 2000 ms target, a
								// fragment starting at 0 closes on a packet at 20,010,000.
								if(videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
								{
									breakAudioFragment = 
										pendingAudioFragment.startTime >= 0 &&
										pendingAudioFragment.frames.size() > 0 && 
										(videoHitKeyFrame || pendingAudioFragment.durationAccum > smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration*10000);
								}
								else
								{
									breakAudioFragment =
										pendingAudioFragment.startTime >= 0 && 
										(histTimecode < pendingAudioFragment.startTime || (histTimecode-pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration*10000));
								}
							}
							
							if (breakAudioFragment == true)
							{
								// This frame does not consume the key frame, so the next aligned
								// break waits for a new video key frame.
								videoHitKeyFrame = false;
								
								// The current packet's timecode becomes both this fragment's end
								// and the next fragment's start, so the fragments leave no gap.
								pendingAudioFragment.duration = histTimecode - pendingAudioFragment.startTime;
								
								// recalculate duration if it is negative
								if (pendingAudioFragment.duration < 0)
									pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, histTimecode); 
								
								// Queued before headers are built. A header comes out only once
								// readAheadSize newer fragments follow it, and then it goes to the
								// packetizer by start time.
								pendingAudioFragments.add(pendingAudioFragment);
								
								// calls end fragment
								smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, histTimecode);
								
								Map<Long, SmoothStreamingFragmentHeader> newFragmentHeaders = buildAudioFragmentHeaders(pendingAudioFragments);
								
								for (Long fragmentTimecode : newFragmentHeaders.keySet())
								{
									SmoothStreamingFragmentHeader header = newFragmentHeaders.get(fragmentTimecode);
									smoothStreamingPacketizer.setFragmentAudioHeader(fragmentTimecode, header, mediaInfoAudio);
								}
								newFragmentHeaders.clear();
								pendingAudioFragment = null;
							}
							
							if (pendingAudioFragment == null)
							{
								pendingAudioFragment = new SmoothStreamingPendingFragment();
								// The startTime -1 check keeps any start the new fragment already
								// has and otherwise uses this packet's timecode.
								if (pendingAudioFragment.startTime == -1)
									pendingAudioFragment.startTime = histTimecode;
								smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
								// Sample data is collected only when the packetizer has an audio
								// encryptor, and the header builder later writes it as a PlayReady
								// box.
								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
								{
									pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
								}
							}
							
							// A backwards packet is neither stored nor timed. It only adds to the
							// count that can reset the stream.
							if (lastAdjAudioTimecode >= 0 && histTimecode < lastAdjAudioTimecode)
							{
								if (lastAdjAudioTimecodeWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.getChars("", 11 * 41) + smoothStreamingPacketizer.getContextStr() + FileChunk.toString(19 * 55, "") + histTimecode + "" + lastAdjAudioTimecode);
									lastAdjAudioTimecodeWarning = false;
								}
								lastAdjAudioTimecodeBackwardsCount++;
							}
							else
							{
								if (lastAdjAudioTimecode >= 0)
								{
									// This gap is measured from the previous accepted packet even
									// when that packet is in the previous fragment, because
									// lastAdjAudioTimecode is not cleared on a break.
									long frameDur = histTimecode - lastAdjAudioTimecode;
									if (frameDur <= 0)
									{
										// fall back to sampling rate / samples per frame
										frameDur = 48000;
										if (mediaInfoAudio != null)
											frameDur = mediaInfoAudio.getAudioSamplingRate();
										// Fallback gap from the sampling rate, for example 44100 /
										// 1024 = 43.
										frameDur = frameDur / audioSamplesPerFrame;
									}
									pendingAudioFragment.durationAccum += frameDur;
								}

								lastAdjAudioTimecode = histTimecode;
								lastAdjAudioTimecodeBackwardsCount = 0;
								
								boolean isADTS = false;
								if (audioCodecId == 10)
									isADTS = true;
								// Skips the FLV audio header: 2 bytes for AAC (flags and packet
								// type) and 1 for MP3 (flags only).
								int offset = isADTS ? 2: 1;
								SmoothStreamingMediaPacket fragmentPacket = new SmoothStreamingMediaPacket();
				            	fragmentPacket.setType(8);
				            	fragmentPacket.setTimecode(histTimecode);
				            	
				            	if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
				            	{
				            		// The encrypted fragments stand in for the payload, and the
				            		// same result goes into the fragment's sample data so the
				            		// header can describe each sample's encryption.
				            		PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, data, offset, packetSize-offset);
				            		if (playReadyEncryptionResult != null)
				            		{
				            			fragmentPacket.setFragmentList(playReadyEncryptionResult.getFragments());
				            			pendingAudioFragment.playReadySampleData.add(playReadyEncryptionResult);
				            		}
				            	}
				            	else
				            	{
				            		fragmentPacket.getFragmentList().addPacketFragment(new PacketFragment(data, offset, packetSize-offset));
				            	}
				            	
								// The packet goes to the packetizer at once, keyed by the fragment
								// start, and is also kept in frames and size for the header and
								// bitrate later.
								smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, fragmentPacket);
				            	pendingAudioFragment.frames.add(fragmentPacket);
				            	pendingAudioFragment.size += fragmentPacket.getSize();
							}
						}
					}
				}
			}
			else if (packetType == 9)
			{
				// Five bytes are needed for the flags, the AVC packet type and the 3-byte
				// composition offset, which is why the payload starts at offset 5.
				if (packetSize < 5)
					break processPacket;

				byte[] data = packet.getData();
				int offset = 5;
				int length = packetSize - offset;
				
				int flags = data[0] & 0xff;
				int format = data[1] & 0xff;

				int videoCodecId = FLVUtils.getVideoCodec(flags);
				
				if (videoCodecId == 7)
				{
					// Packet type 0 is the AVCC sequence header, 1 is a frame, and any other type
					// is ignored.
					if (videoCodecId == 7 && format != 1)
					{
						if (format == 0)
						{
							// Both the split parts and the decoded info come from the same AVCC
							// bytes after the 5-byte header. The private data is set only when the
							// split succeeds.
							h264CodecConfigPart = H264Utils.breakApartAVCC(data, offset, length);
							
							h264CodecConfigInfo = H264Utils.decodeAVCC(data, offset);
							
							if (h264CodecConfigPart != null)
							{
								byte[] privateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);							
								mediaInfoVideo.setVideoCodecPrivateData(privateData);
							}
							
							mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
							mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
							mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
							mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
							mediaInfoVideo.setVideoFourCC(FileChunk.toString(-5 - 9, ""));
						}
					}
					else
					{
						// Frame type 1 is a key frame, and only key frames can close a video
						// fragment.
						int frameType = FLVUtils.getFrameType(flags);
						
						videoExists = true;
						
						int cttsValue = 0;
						if (videoCodecId == 7)
						{
							// The FLV composition offset in ms is scaled to 100 ns units to match
							// the timecodes.
							if (packetSize >= 5)
								cttsValue = FLVUtils.getVideoTimecodeOffset(data) * 10000;
						}
	
	
						// After the first key frame, waitingForKeyFrame stays false until
						// startStream, so later non-key frames are accepted.
						if (waitingForKeyFrame == false || frameType == 1)
						{
							if (frameType == 1)
							{
								videoHitKeyFrame = true;
							}
							
							waitingForKeyFrame = false;
	
							if (h264CodecConfigPart == null)
							{
								// If no config packet has arrived on this path, the stream's
								// stored config for this time is used, with its 5-byte FLV header
								// skipped.
								AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(absTimecode);
								if (videoCodecConfigPacket != null)
								{
									h264CodecConfigPart = H264Utils.breakApartAVCC(videoCodecConfigPacket.getData(), 5, videoCodecConfigPacket.getSize()-5);
								}
							}
	
							if (h264CodecConfigPart != null)
							{
								if (pendingVideoFragment != null)
								{
									// A fragment closes only on a key frame and never while it is
									// empty, so each video fragment starts on the frame that
									// opened it.
									boolean breakVideoFragment = frameType == 1 && pendingVideoFragment.frames.size() > 0;
									
									// a fragment shorter than the minimum duration is not broken, at most 3 times in a row
						            if (breakVideoFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
						            {
						            	long fragmentVideoDuration = histTimecode - pendingVideoFragment.startTime;
						            	// Example: with a 2000 ms minimum (20,000,000), a key
						            	// frame 15,000,000 after the start is skipped. The count
						            	// is cleared only on a real break, so the fourth short one
						            	// in a row closes the fragment.
						            	if (fragmentVideoDuration > 0 && fragmentVideoDuration < smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*10000)
						            	{
						            		videoMinDurationSkipBreakCount++;
						            		if(videoMinDurationSkipBreakCount < 4)
						            			breakVideoFragment = false;
						            	}
						            }
						            
						            if (breakVideoFragment)
						            {
							            pendingVideoFragment.duration = histTimecode - pendingVideoFragment.startTime;
							            
							            // recalculate duration if it is negative
							            if (pendingVideoFragment.duration < 0)
							            	pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, histTimecode);
							            
							            pendingVideoFragments.add(pendingVideoFragment);
							        	smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, histTimecode);
							        	videoMinDurationSkipBreakCount = 0;
							        	
							        	// Durations go into the ring in the order the fragments
							        	// close.
							        	fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
							        	fragmentDurationIndex++;
							        	// Runs only when exactly three durations are recorded.
							        	// Each duration is cut to tenths of a second, for example
							        	// 20,000,000 becomes 20 and then 2.0, and the log is a
							        	// warning if any value is 4.1 or more and info otherwise.
							        	if (fragmentDurationIndex == fragmentDurations.length)
							        	{
							        		String durStr = "";
							        		boolean WarnDuration = true;
							        		for(int i=0; i<fragmentDurations.length; i++)
							        		{
							        			if (i > 0)
							        				durStr += "";
							        			double dur = fragmentDurations[i] / 1000000l / 10.0;
							        			if (dur >= 4.1)
							        				WarnDuration = false;
							        			durStr += dur + "";
							        		}
							        		if (WarnDuration)
							        			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.getChars("", 15 * 31) + smoothStreamingPacketizer.getContextStr() + FileChunk.toString(56 - -10, "") + durStr + "");
							        		else
							        			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.getChars("", 362 / 96) + smoothStreamingPacketizer.getContextStr() + FileChunk.toString(1625 / 253, "") + durStr + "");
							        	}
						            	
										// As with audio, headers come out only for fragments that
										// have readAheadSize newer fragments after them.
										Map<Long, SmoothStreamingFragmentHeader> newFragmentHeaders = buildVideoFragmentHeaders(pendingVideoFragments);
										
										for (Long fragmentTimecode : newFragmentHeaders.keySet())
										{
											SmoothStreamingFragmentHeader header = newFragmentHeaders.get(fragmentTimecode);
											smoothStreamingPacketizer.setFragmentVideoHeader(fragmentTimecode, header, mediaInfoVideo);
										}
										newFragmentHeaders.clear();
			
										pendingVideoFragment = null;
						            }
								}
								
								if (pendingVideoFragment == null)
								{
									pendingVideoFragment = new SmoothStreamingPendingFragment();
									if (pendingVideoFragment.startTime == -1)
										pendingVideoFragment.startTime = histTimecode;
									// The packetizer's fragment is keyed by this key frame's
									// timecode, which is also the new fragment's start.
									smoothStreamingPacketizer.startFragmentVideo(histTimecode);
									if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
									{
										pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
									}
								}
								
								// Backwards video frames are dropped and counted like audio, and
								// they never close a fragment.
								if (lastAdjVideoTimecode >= 0 && histTimecode < lastAdjVideoTimecode)
								{
									if (lastAdjVideoTimecodeWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.getChars("", 850 / 220) + smoothStreamingPacketizer.getContextStr() + FileChunk.toString(28 + 82, "") + histTimecode + "" + lastAdjVideoTimecode);
										lastAdjVideoTimecodeWarning = false;
									}
									lastAdjVideoTimecodeBackwardsCount++;
								}
								else
								{
									lastAdjVideoTimecode = histTimecode;
									lastAdjVideoTimecodeBackwardsCount = 0;
									
									byte[] videoData = data;
									int nalUnitLengthSize = 4;
									// Frames are rewritten to 4-byte NAL lengths when the AVCC
									// uses another length size. The new array holds only NAL data,
									// so the offset becomes 0; if the rewrite returns null, the
									// original bytes are used.
									if (h264CodecConfigInfo != null)
										nalUnitLengthSize = h264CodecConfigInfo.nalUnitLen;
									if (nalUnitLengthSize != 4)
									{
										byte[] newVideoData = H264Utils.fixNALUnitSizeLen(data, offset, length, nalUnitLengthSize, 4);
										if (newVideoData != null)
										{
											videoData = newVideoData;
											offset = 0;
											length = videoData.length;
										}
									}
									
									PacketFragmentList fragmentatedMP4VideoPacket = null;	

									// 2.x based streaming
									if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
									{
										// PlayReady DRM
										if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
										{
											PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, videoData, offset, length, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
											if (playReadyEncryptionResult != null)
											{
								        		fragmentatedMP4VideoPacket = playReadyEncryptionResult.getFragments();
												pendingVideoFragment.playReadySampleData.add(playReadyEncryptionResult);
											}
										}
										else
										{
											fragmentatedMP4VideoPacket = new PacketFragmentList();
											fragmentatedMP4VideoPacket.addPacketFragment(new PacketFragment(videoData, offset, length));
										}
									}
									else
									{
										// 1.x: the H.264 packet is split into delimited NAL units
										
										configParts = h264CodecConfigPart;

										// break apart the AVCC packet and build the smooth streaming data
										fragmentatedMP4VideoPacket = H264Utils.breakH264PacketIntoDelimitedNALUnits(videoData, offset, length, frameType, configParts);
									}
									
									// When no fragment list was produced the frame is left out,
									// even though lastAdjVideoTimecode has already moved to it.
									if (fragmentatedMP4VideoPacket != null)
									{
										SmoothStreamingMediaPacket fragmentPacket = new SmoothStreamingMediaPacket();
										fragmentPacket.setType(9);
										fragmentPacket.getFragmentList().addPacketFragments(fragmentatedMP4VideoPacket);
										fragmentPacket.setTimecode(histTimecode);
										// The CTTS lets the MP4 writer give presentation offsets
										// for reordered frames.
										fragmentPacket.setCTTS(cttsValue);
										fragmentPacket.setFrameType(frameType);
										smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, fragmentPacket);
										pendingVideoFragment.frames.add(fragmentPacket);
										pendingVideoFragment.size += fragmentatedMP4VideoPacket.size();
									}
								}
							}
						}
					}
				}
			}
			else if (smoothStreamingPacketizer.enableDataEvents && (packetType == 18 || packetType == 15))
			{
	    		// Metadata-type packets are passed straight to the packetizer's data handler and
	    		// never reach the fragment queues.
	    		IHTTPStreamerSmoothLivePacketizerDataHandler packetizerDataHandler = (IHTTPStreamerSmoothLivePacketizerDataHandler)smoothStreamingPacketizer.getDataHandler();
	    		if (packetizerDataHandler != null)
	    			packetizerDataHandler.onFillChunkDataPacket(packet);
			}
		}
		catch (Exception e)
		{
			// Any exception from one packet is logged, and handling still reaches the backwards
			// check, so the next packet is processed as usual.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.getChars("", 39 + 68) + e.toString());
			e.printStackTrace();
		}
		
		// if we get more than 10 backwards time packets, reset the stream.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.toString(31 * 51, "") + smoothStreamingPacketizer.getContextStr() + Base64.getChars("", 91 + 68) + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + Base64.getChars("", -14 - 12));
			// The counts are cleared before resetStream, which clears them too. Open and queued
			// fragments survive the reset.
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Bits per second over every fragment in the list: bytes × 8 × 10,000,000 / duration in 100
	 * ns. For example, 500,000 bytes over 20,000,000 units (2 s) gives 2,000,000. An empty list or
	 * a zero total duration gives 0.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		int bitrate = 0;

		long duration = 0;
		long size = 0;
		for(SmoothStreamingPendingFragment pendingFragment : pendingFragments)
		{
			duration += pendingFragment.duration;
			size += pendingFragment.size;
		}
		if (duration > 0)
			bitrate = (int)(size*8L*10000000L/duration);
		
		return bitrate;
	}
	
	/**
	 * Pops the oldest closed fragments until only readAheadSize remain, and builds an MP4 header
	 * for each with the following fragments as read-ahead. The result is keyed by start time in a
	 * HashMap, so callers get the headers in no set order.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> result = new HashMap<Long, SmoothStreamingFragmentHeader>();
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// The bitrate is measured only until it is first set, and it uses the whole queue,
			// including the read-ahead fragments.
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.toString(117 / 36, "") + smoothStreamingPacketizer.getContextStr() + FileChunk.toString(465 / 68, "") + bitrate);
					mediaInfoVideo.setVideoBitrate(bitrate);
				}
			}
			try
			{
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);
				// After the removal the head is the next fragment, and its start ends this one's
				// timeline.
				long nextFragmentStartTime = pendingFragments.get(0).startTime;
				
				MP4FragmentWriterContext fragmentWriterContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = pendingFragment.frames;
				media.lastTimecode = nextFragmentStartTime;
				media.timescaleAdjust = 1;
				media.playReadySampleData = pendingFragment.playReadySampleData;
				if (media.playReadySampleData != null)
				{
					// Flushed before the sizes are computed, so the PlayReady box size matches
					// what is written.
					media.playReadySampleData.flush();
				}

				// set duration and start timecode
				media.startTimecode = pendingFragment.startTime;
				media.duration = pendingFragment.duration;
				
				// get future fragment range
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
				
				// The buffer size is computed first, and the writes below must match what
				// getFragmentSize counted. Only the mdat header is written here, using the media
				// size from getMediaSize; the sample bytes are not copied into this buffer.
				int mp4FragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
				int mp4MediaSize = MP4FragmentWriter.getMediaSize(media);
				byte[] mp4FragmentBuffer = new byte[mp4FragmentSize];

				// write the fragment header to a byte array, box by box in this order
				int fragmentWriteOffset = 0;
				fragmentWriteOffset = MP4FragmentWriter.writeStartMOOF(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext);
				fragmentWriteOffset = MP4FragmentWriter.writeAtomMFHD(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext, media);
				fragmentWriteOffset = MP4FragmentWriter.writeStartTRAF(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext);
				fragmentWriteOffset = MP4FragmentWriter.writeAtomTFHD(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext, media);
				fragmentWriteOffset = MP4FragmentWriter.writeAtomTRUN(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext, media);
				fragmentWriteOffset = MP4FragmentWriter.writeAtomSDTP(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext, media);
				// the PlayReady track uuid follows sdtp
                if(media.playReadySampleData != null)
                {
                	fragmentWriteOffset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext, media);
                }
				fragmentWriteOffset = MP4FragmentWriter.writeAtomUUID(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext, media);
				fragmentWriteOffset = MP4FragmentWriter.writeStopTRAF(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext);
				fragmentWriteOffset = MP4FragmentWriter.writeStopMOOF(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext);
				fragmentWriteOffset = MP4FragmentWriter.writeStartMDAT(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext);
				fragmentWriteOffset = MP4FragmentWriter.writeStopMDAT(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext, mp4MediaSize);
				
				SmoothStreamingFragmentHeader smoothStreamingFragmentHeader = new SmoothStreamingFragmentHeader();
				smoothStreamingFragmentHeader.setHeaderData(new PacketFragment(mp4FragmentBuffer, 0, mp4FragmentSize));
				
				result.put(new Long(pendingFragment.startTime), smoothStreamingFragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.toString(49 * 27, "") + e.toString());
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Same steps as the video builder, but for the audio queue and the audio bitrate.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> result = new HashMap<Long, SmoothStreamingFragmentHeader>();
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.getChars("", 59 * 31) + smoothStreamingPacketizer.getContextStr() + FileChunk.toString(38 - -52, "") + bitrate);
					mediaInfoAudio.setAudioBitrate(bitrate);
				}
			}
			try
			{
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);
				long nextFragmentStartTime = pendingFragments.get(0).startTime;
				
				MP4FragmentWriterContext fragmentWriterContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = pendingFragment.frames;
				media.lastTimecode = nextFragmentStartTime;
				media.timescaleAdjust = 1;
				media.playReadySampleData = pendingFragment.playReadySampleData;
				if (media.playReadySampleData != null)
				{
					media.playReadySampleData.flush();
				}
				
				// set duration and start timecode
				media.startTimecode = pendingFragment.startTime;
				media.duration = pendingFragment.duration;
				
				// get future fragment range
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
				
				int mp4FragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
				int mp4MediaSize = MP4FragmentWriter.getMediaSize(media);
				byte[] mp4FragmentBuffer = new byte[mp4FragmentSize];

				int fragmentWriteOffset = 0;
				fragmentWriteOffset = MP4FragmentWriter.writeStartMOOF(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext);
				fragmentWriteOffset = MP4FragmentWriter.writeAtomMFHD(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext, media);
				fragmentWriteOffset = MP4FragmentWriter.writeStartTRAF(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext);
				fragmentWriteOffset = MP4FragmentWriter.writeAtomTFHD(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext, media);
				fragmentWriteOffset = MP4FragmentWriter.writeAtomTRUN(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext, media);
				fragmentWriteOffset = MP4FragmentWriter.writeAtomSDTP(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext, media);
				// the PlayReady track uuid follows sdtp
                if(media.playReadySampleData != null)
                {
                	fragmentWriteOffset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext, media);
                }
				fragmentWriteOffset = MP4FragmentWriter.writeAtomUUID(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext, media);
				fragmentWriteOffset = MP4FragmentWriter.writeStopTRAF(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext);
				fragmentWriteOffset = MP4FragmentWriter.writeStopMOOF(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext);
				fragmentWriteOffset = MP4FragmentWriter.writeStartMDAT(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext);
				fragmentWriteOffset = MP4FragmentWriter.writeStopMDAT(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext, mp4MediaSize);
				
				SmoothStreamingFragmentHeader smoothStreamingFragmentHeader = new SmoothStreamingFragmentHeader();
				smoothStreamingFragmentHeader.setHeaderData(new PacketFragment(mp4FragmentBuffer, 0, mp4FragmentSize));
				
				result.put(new Long(pendingFragment.startTime), smoothStreamingFragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.toString(31 * 13, "") + e.toString());
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Builds text-track headers for queued data fragments in the same read-ahead way, but with the
	 * payload written into the mdat. The buffer is sized as the payload length plus the writer's
	 * header size.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> result = new HashMap<Long, SmoothStreamingFragmentHeader>();
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
				SmoothStreamingPendingDataFragment pendingFragment = pendingFragments.remove(0);
				
				// Grab the data payload
				String dataPayload = pendingFragment.dataPayload;				
				if (dataPayload == null) dataPayload = "";
				// A null payload becomes an empty mdat. getBytes uses the platform default
				// charset, so non-ASCII text depends on it.
				byte[] dataPayloadBytes = dataPayload.getBytes();
				
				// Save the start timecode and duration
				long startTimecode = pendingFragment.startTime;
				long duration = pendingFragment.duration;
				
				// Create writer context and writer media
				MP4FragmentWriterContext fragmentWriterContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.timescaleAdjust = 1;
				
				// set duration and start timecode
				media.startTimecode = startTimecode;
				media.duration = duration;
				
				// get future fragment range
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
				
				int mp4FragmentSize = dataPayloadBytes.length + MP4TextTrackFragmentWriter.getFragmentSize(media);
				byte[] mp4FragmentBuffer = new byte[mp4FragmentSize];
				
				int fragmentWriteOffset = 0;
				fragmentWriteOffset = MP4TextTrackFragmentWriter.writeStartMOOF(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext);
				fragmentWriteOffset = MP4TextTrackFragmentWriter.writeAtomMFHD(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext, media);
				fragmentWriteOffset = MP4TextTrackFragmentWriter.writeStartTRAF(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext);
				fragmentWriteOffset = MP4TextTrackFragmentWriter.writeAtomTFHD(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext, media);
				fragmentWriteOffset = MP4TextTrackFragmentWriter.writeAtomTRUN(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext, media);
				fragmentWriteOffset = MP4TextTrackFragmentWriter.writeAtomSDTP(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext, media);
				// the uuid is applied after sdtp
				fragmentWriteOffset = MP4TextTrackFragmentWriter.writeAtomUUID(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext, media);
				fragmentWriteOffset = MP4TextTrackFragmentWriter.writeStopTRAF(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext);
				fragmentWriteOffset = MP4TextTrackFragmentWriter.writeStopMOOF(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext);
				fragmentWriteOffset = MP4TextTrackFragmentWriter.writeStartMDAT(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext);
				// The offset from writeStopMDAT is ignored, so the copy below starts where
				// writeStartMDAT left off.
				MP4TextTrackFragmentWriter.writeStopMDAT(mp4FragmentBuffer, fragmentWriteOffset, fragmentWriterContext, dataPayloadBytes.length);
				
				// Copy the payload into place, right after the mdat start.
				System.arraycopy(dataPayloadBytes, 0, mp4FragmentBuffer, fragmentWriteOffset, dataPayloadBytes.length);
				
				SmoothStreamingFragmentHeader smoothStreamingFragmentHeader = new SmoothStreamingFragmentHeader();
				smoothStreamingFragmentHeader.setHeaderData(new PacketFragment(mp4FragmentBuffer, 0, mp4FragmentSize));
				
				result.put(new Long(pendingFragment.startTime), smoothStreamingFragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.getChars("", 33 * 35) + e.toString());
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Adds one data fragment per callback interval, starting at the packet time in 100 ns units.
	 * For example, timecode 12000 ms with a frequency of 2000 gives start 120,000,000 and duration
	 * 20,000,000.
	 */
	public void performDataTrackCallbacks(long timecode)
	{
		// If there is no data track handler, exit
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
		if (dataTrackHandler == null)
			return;

		// Grab the data payload
		String dataPayload = dataTrackHandler.getTrackData(timecode);
		
		// Calculate the duration from the data event interval
		long duration = smoothStreamingPacketizer.dataEventFrequency * 10000;
		
		// Create a pending data fragment structure
		SmoothStreamingPendingDataFragment pendingDataFragment = new SmoothStreamingPendingDataFragment();
		pendingDataFragment.startTime = timecode * 10000;
		pendingDataFragment.duration = duration;
		pendingDataFragment.dataPayload = dataPayload;
		// The fragment is only queued here, and its header comes out on a later callback once
		// readAheadSize newer data fragments exist.
		pendingDataFragments.add(pendingDataFragment);
		
		Map<Long, SmoothStreamingFragmentHeader> newFragmentHeaders = buildDataFragmentHeaders(pendingDataFragments);

		for (Long fragmentTimecode : newFragmentHeaders.keySet())
		{
			SmoothStreamingFragmentHeader header = newFragmentHeaders.get(fragmentTimecode);
			// Every emitted header gets the current interval as its duration, not the duration
			// stored in its own pending fragment.
			smoothStreamingPacketizer.addDataFragment(fragmentTimecode, duration, header);
		}
		
		newFragmentHeaders.clear();
	}
}
