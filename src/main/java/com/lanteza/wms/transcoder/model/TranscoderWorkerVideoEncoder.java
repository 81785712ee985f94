/*
 * Runs one video output of a live transcoding session: it configures a native encoder for one
 * destination, takes decoded frames or pass-through packets off a single FIFO queue, and delivers
 * the results to that destination. init must run first to bind the session objects and register
 * the frame size. setSourceVideoParams stores the decoder frame rate that setupEncoder later
 * copies into the encoder, and setupEncoder then performs a chain of native calls, most of which
 * end setup on failure. run drains the queue on the worker thread, applies the key-frame-only and
 * frame-skip rules, encodes through the native session, sends codec configuration ahead of
 * ordinary frames when the destination asks for it, and hands each frame slot back to the scaler.
 * Output goes to the session's packet sorter when one exists, otherwise straight to the
 * destination's publisher, and the queue and skip state are guarded by the session video lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	/**
	 * Destination name used as the key for every per-destination lookup in the session (encode
	 * state, destination, sorter worker) and in log lines.
	 */
	private String destinationName = null;
	private TranscoderStreamDestinationVideo streamDestination = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	
	/**
	 * Requested output geometry; stays null for pass-through or disabled destinations, because
	 * init only builds it for destinations that encode.
	 */
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	/**
	 * Index of this frame size in the session's encoder buffers; -1 until setupEncoder resolves
	 * it, and passed to every native buffer and encode call.
	 */
	private long frameSizeIndex = -1;
	/**
	 * Native encoder handle; -1 until videoEncoderAdd succeeds.
	 */
	private long encoderId = -1;
	/**
	 * Passed unchanged as the last argument of videoEncoderSetDefaults.
	 */
	private long encoderDefaultsValue = 0;
	private long profileId = 0;
	
	/**
	 * Single FIFO shared by pass-through packets and decoded frames so both keep their arrival
	 * order; only touched while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	
	private boolean passThrough = false;
	private boolean disabled = false;
	
	private int codec = -1;
	/**
	 * Static skip count from the destination; run adds the session's dynamic skip count to it for
	 * each frame.
	 */
	private int skipFrameCount = 0;
	
	private TranscoderSessionVideoEncode sessionVideoEncode = null;
	
	/**
	 * Only read and updated by sendH264Frame.
	 */
	private long lastTimecode = -1;
	
	private boolean keyFrameIntervalFollowSource = true;
	/**
	 * Overwritten in init; used only when keyFrameIntervalFollowSource is false.
	 */
	private int keyFrameInterval = 60;
	
    /**
     * Passed into every sorter holder so sorted packets can be routed back to this destination.
     */
    private ITranscoderWorkerSorterSender sortAdderWorker = null;

	/**
	 * Binds this worker to one destination; must run before any other method because the session,
	 * lock and destination fields stay null until it does.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo streamDestination)
	{
		super.init(liveStreamTranscoder);
		this.destinationName = streamDestination.getDestination().getName();
		this.sessionVideo = transcodingSession.getSessionVideo();
		this.sessionDestination = transcodingSession.getSessionDestination(destinationName);
		this.sortAdderWorker = transcodingSession.getSortAdderWorker(destinationName);
    
		// The lock comes from the shared session video object, so all workers that use it
		// serialize against each other and not only against this worker.
		this.lock = this.sessionVideo.getLock();
		
		this.passThrough = streamDestination.isPassThrough();
		this.disabled = streamDestination.isDisable();
		
		// register frame size with session
		if (!passThrough && !disabled)
		{
			this.frameSize = new TranscoderVideoFrameSize(
					streamDestination.getFrameSizeWidth(),
					streamDestination.getFrameSizeHeight(),
					streamDestination.getFrameSizeFitMode(),
					streamDestination.getCrop(),
					streamDestination.getSrcRect(),
					streamDestination.getFourcc());
			// Registration with the session happens here, before setupEncoder, which later asks
			// the session for the resolved size holder of this same object.
			this.sessionVideo.addEncoderFrameSize(this.frameSize);
		}

		this.streamDestination = streamDestination;
		this.videoScaler = transcodingSession.getVideoScalerWorker();
		// Converts the profile setting to the numeric id that setupEncoder passes to
		// videoEncoderSetDefaults.
		this.profileId = TranscoderStreamUtils.videoProfileToId(streamDestination.getProfile());
		this.codec = streamDestination.getCodec();
		this.skipFrameCount = streamDestination.getSkipFrameCount();
		
		// Cached for run and the send methods; setupEncoder looks it up again under the lock when
		// it stores the encoder dimensions.
		sessionVideoEncode = sessionVideo.getEncode(destinationName);
		
		keyFrameIntervalFollowSource = streamDestination.isKeyFrameIntervalFollowSource();
		keyFrameInterval = streamDestination.getKeyFrameIntervalInterval();
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

	/**
	 * Writes the source geometry and rate into the shared session video; setupEncoder reads
	 * getDecoderFrameRate for the encoder rate, so this should run before it.
	 */
	public void setSourceVideoParams(int sourceWidth, int sourceHeight, double sourceFrameRate)
	{
		synchronized(lock)
		{
			sessionVideo.setDecoderWidth(sourceWidth);
			sessionVideo.setDecoderHeight(sourceHeight);
			sessionVideo.setDecoderFrameRate(sourceFrameRate);
		}
	}
	
	/**
	 * Configures the native encoder in a fixed order: add, set defaults, frame rate, bitrate,
	 * frame size, key frame follow mode, GPU id, optional extra parameters, then initialize. Each
	 * failing step except the extra parameter calls logs and returns, leaving encoderId as set so
	 * far, and the finally block marks setup and notifies the transcoder in all cases.
	 */
	public void setupEncoder()
	{
		long returnCode = 0;
		
		try
		{
			// Pass-through and disabled destinations never get a native encoder; the finally block
			// still runs and reports setup.
			if (streamDestination.isPassThrough() || streamDestination.isDisable())
				return;
			
			// Null means the session has no holder for this registered size, so there is no buffer
			// index to encode from.
			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
			if (frameSizeHolder == null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(FileChunk.toString(37 * 47, "") + destinationName + Base64.getChars("", 4 + 59) + frameSize.toString());
				return;
			}

			// Stored both here and on the destination so the scaler side and run use the same
			// buffer index.
			frameSizeIndex = frameSizeHolder.getFrameIndex();
			streamDestination.setFrameSizeIndex(frameSizeIndex);
			
			int[] crop = streamDestination.getCrop();
			int[] customSrcRect = streamDestination.getSrcRect();
			// Crop takes precedence: a custom source rectangle is applied only when no crop is
			// set. Both arrays are read as exactly four values and widened to long for the native
			// call.
			if (crop != null)
			{
				long[] crpNum = new long[4];
				for(int i=0;i<crpNum.length;i++)
					crpNum[i] = crop[i];
				nativeSession.videoEncoderBufferSetCrop(nativeObj, frameSizeIndex, crpNum);
			}
			else if (customSrcRect != null)
			{
				long[] srcRect = new long[4];
				for(int i=0;i<srcRect.length;i++)
					srcRect[i] = customSrcRect[i];
				nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameSizeIndex, srcRect);
			}
			
			// The native call returns the new encoder id through this holder and reports success
			// as a zero return code.
			TranscoderLongByReference encoderIdReference = new TranscoderLongByReference();
			returnCode = nativeSession.videoEncoderAdd(nativeObj, streamDestination.getCodec(), streamDestination.getImplementation(), encoderIdReference);
			if (returnCode != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(FileChunk.toString(150 / 32, "") + destinationName + Base64.getChars("", 45 * 21) + FLVUtils.videoCodecToString(streamDestination.getCodec()));
				return;
			}
			encoderId = encoderIdReference.value;
			
			// Maps the native encoder id to the destination name in the session's log context.
			transcodingSession.addLogContextMap(Base64.getChars("", 42 - 41)+encoderId, destinationName);

			doNativeLogging();

			// Defaults are applied first so the rate, bitrate, size and other settings that follow
			// override them.
			returnCode = nativeSession.videoEncoderSetDefaults(nativeObj, encoderId, profileId, encoderDefaultsValue);
			doNativeLogging();
			if (returnCode != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(FileChunk.toString(942 / 220, "") + destinationName + Base64.getChars("", 114 + 56) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.getChars("", 13 - 4) + returnCode);
				return;
			}

			returnCode = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderId, sessionVideo.getDecoderFrameRate());
			doNativeLogging();
			if (returnCode != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(Base64.getChars("", 61 * 55) + destinationName + FileChunk.toString(661 / 201, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + FileChunk.toString(47 - 45, "") + returnCode);
				return;
			}
			
			returnCode = nativeSession.videoEncoderSetBitrate(nativeObj, encoderId, streamDestination.getBitrate());
			doNativeLogging();
			if (returnCode != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(FileChunk.toString(82 + 55, "") + destinationName + Base64.getChars("", 29 * 17) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.getChars("", 100 + 8) + returnCode);
				return;
			}

			// Uses the actual size from the session holder, which may differ from the requested
			// destination size.
			returnCode = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderId, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
			doNativeLogging();
			if (returnCode != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(Base64.getChars("", 14 - -52) + destinationName + Base64.getChars("", 52 + 90) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.getChars("", 89 + 52) + returnCode);
				return;
			}
			
			// Passes the follow-source flag as 1 or 0; run separately decides the per-frame key
			// frame hint.
			returnCode = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderId, streamDestination.isKeyFrameIntervalFollowSource() ? 1 : 0);
			doNativeLogging();
			if (returnCode != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(Base64.getChars("", 685 / 116) + destinationName + FileChunk.toString(22 - 14, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.getChars("", -64 - -35) + returnCode);
				return;
			}

			returnCode = nativeSession.videoEncoderSetGPUID(nativeObj, encoderId, streamDestination.getGPUID());
			doNativeLogging();
			if (returnCode != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(Base64.getChars("", 2 - -58) + destinationName + FileChunk.toString(346 / 64, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.getChars("", 384 / 120) + returnCode);
				return;
			}
			
			// Extra encoder parameters are resolved against the implementation; a failure to apply
			// them is only logged and setup continues to initialize.
			Map encodeParameters = streamDestination.getEncodingParameters();
			if (encodeParameters != null && encodeParameters.size() > 0)
			{
				List<TranscoderNativeParameterValue> valueParams = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodeParameters, streamDestination.getImplementation());
				if (valueParams != null && valueParams.size() > 0)
				{
					TranscoderNativeParameterValue[] valueParamsArry = valueParams.toArray(new TranscoderNativeParameterValue[valueParams.size()]);
					returnCode = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderId, valueParamsArry);
					doNativeLogging();
					if (returnCode != 0)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.warn(FileChunk.toString(59 * 33, "") + destinationName + FileChunk.toString(714 / 177, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.getChars("", 23 * 41) + returnCode);
					}
				}
			}

			// When enabled, reads back the full parameter list of the implementation from the
			// encoder and logs each entry's type, description, group, name and value before
			// initialization.
			if (streamDestination.isLogEncodingParameters())
			{
				List<TranscoderNativeParameterHolder> paramList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(streamDestination.getImplementation(), true);
				if (paramList != null && paramList.size() > 0)
				{
					// The holders double as value objects, which is why each array element can be
					// cast back to a holder when logging.
					TranscoderNativeParameterValue[] valueParamsArry = paramList.toArray(new TranscoderNativeParameterValue[paramList.size()]);
					returnCode = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderId, valueParamsArry);
					doNativeLogging();
					if (returnCode != 0)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.warn(Base64.getChars("", 50 + 90) + destinationName + FileChunk.toString(39 * 35, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.getChars("", 47 * 49) + returnCode);
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(Base64.getChars("", -59 - 60) + destinationName + Base64.getChars("", 43 * 55));
						for(int i=0;i<valueParamsArry.length;i++)
						{
							TranscoderNativeParameterHolder holder = (TranscoderNativeParameterHolder)valueParamsArry[i];
							logger.info(FileChunk.toString(656 / 149, "") + holder.dataTypeToString() + Base64.getChars("", -61 - 6) + holder.getDescription());
							logger.info(holder.getGroupName()+""+holder.getVariableName() + FileChunk.toString(1386 / 254, "") + holder.valueToString());
						}
					}
				}
			}
			
			// Initialization is the last native step; only after it succeeds are the encoder
			// dimensions published.
			returnCode = nativeSession.videoEncoderInitialize(nativeObj, encoderId);
			doNativeLogging();
			if (returnCode != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(FileChunk.toString(162 / 34, "") + destinationName + Base64.getChars("", 49 * 45) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.getChars("", 307 / 44) + returnCode);
				return;
			}
			
			// Takes the session video lock and then the encode object's own lock, in that order,
			// so readers of either see the dimensions and rate updated together.
			synchronized(lock)
			{
				TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.getEncode(destinationName);
				if (sessionVideoEncode != null)
				{
					synchronized(sessionVideoEncode.getLock())
					{
						sessionVideoEncode.setEncoderWidth((int)frameSizeHolder.getActualWidth());
						sessionVideoEncode.setEncoderHeight((int)frameSizeHolder.getActualHeight());
						sessionVideoEncode.setEncoderFrameRate(sessionVideo.getDecoderFrameRate());
					}
				}
			}

		}
		catch(Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.warn(FileChunk.toString(-62 - 63, "") + destinationName + FileChunk.toString(1203 / 188, "") + returnCode);
		}
		finally
		{
			// setup is reported as done even when the encoder could not be configured
			sessionVideoEncode.setSetup(true);
			liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
		}
	}

	/**
	 * Builds a single log line with the destination, bitrate and, when known, the codec, profile,
	 * level, coded and display size and frame rate; profile and level are shown as names only for
	 * codec 7.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo videoCodecInfo = sessionVideoEncode.getCodecInfo();
		
		StringBuffer codecLogLine = new StringBuffer();
		codecLogLine.append(Base64.getChars("", 675 / 200) + destinationName + FileChunk.toString(35 * 29, ""));
		codecLogLine.append(Base64.getChars("", 29 * 15) + streamDestination.getBitrate() + Base64.getChars("", 103 + 99));
		
		if (videoCodecInfo != null)
		{
			codecLogLine.append(FileChunk.toString(356 / 65, "") + FLVUtils.videoCodecToString(videoCodecInfo.getCodecId()) + Base64.getChars("", 426 / 69));
			// codec id 7 is H.264
			codecLogLine.append(FileChunk.toString(46 - -53, "") + (videoCodecInfo.getCodecId() == 7?H264Utils.profileIDCToString(videoCodecInfo.getVideoProfile()):videoCodecInfo.getVideoProfile()) + FileChunk.toString(-28 - 5, ""));
			codecLogLine.append(FileChunk.toString(29 * 47, "") + (videoCodecInfo.getCodecId() == 7?H264Utils.levelIDCToString(videoCodecInfo.getVideoLevel()):videoCodecInfo.getVideoLevel()) + Base64.getChars("", 39 - -59));
			codecLogLine.append(FileChunk.toString(-59 - 4, "") + videoCodecInfo.getVideoWidth() + "" + videoCodecInfo.getVideoHeight() + Base64.getChars("", 10 - -6));
			codecLogLine.append(FileChunk.toString(2 + 65, "") + videoCodecInfo.getDisplayWidth() + "" + videoCodecInfo.getDisplayHeight() + Base64.getChars("", 89 - 35));
			codecLogLine.append(FileChunk.toString(-32 - -45, "") + videoCodecInfo.getFrameRate());
		}
		
		// The line is written only when getAndSetLogStop returns false.
		if (!streamDestination.getAndSetLogStop())
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
			logger.info("" + codecLogLine.toString() + "", null, Base64.getChars("", 45 * 35), "", 200, liveStreamTranscoder.getStreamName());
		}
	}
	
	/**
	 * Queues an incoming packet that skips encoding; run sends it in queue order after any earlier
	 * frames.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * Queues a decoded frame reference from the scaler; run encodes it and then releases its slot
	 * through markEncoderFrameDone.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame frame)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(frame));
			runIfNeeded();
		}
	}

	/**
	 * Reports no work while inactive even if frames are still queued, so a stopped worker is not
	 * rescheduled.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			
			return (frameQueue.size() > 0);
		}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String destinationName)
	{
		this.destinationName = destinationName;
	}

	/**
	 * Wraps one encoded packet in a five byte FLV-style video header and forwards it. Returns true
	 * whenever the packet has data, even if delivery throws, since that exception is caught and
	 * logged inside; returns false for an empty packet or an outer failure.
	 */
	public boolean sendH264Frame(TranscoderPacket packet)
	{
		boolean sendSuccess = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				int compositionTime = 0;
				
				if (lastTimecode >= 0)
				{
					long lastDuration = packet.timecode - lastTimecode;
				}
				lastTimecode = packet.timecode;
				
				// Header layout: frame type in the high nibble and codec in the low nibble of byte
				// 0, packet type in byte 1, then a 24 bit composition time that is always 0 here.
				// For codec 7 and frame type 1 byte 0 is 7 + 16 = 23.
				byte[] tag = new byte[5];
				tag[0] = (byte) (codec + (packet.frameType << 4));
				// Packet type 1 marks coded frame data; the codec config methods use 0 here
				// instead.
				tag[1] = 1;
				tag[2] = (byte) ((compositionTime >> 16) & 0xFF);
				tag[3] = (byte) ((compositionTime >> 8) & 0xFF);
				tag[4] = (byte) ((compositionTime) & 0xFF);
				
				try
				{
					// With a sorter, the header and payload are added as two fragments of one
					// sortable packet; without one, they go to the publisher as a single sized
					// write split into two incremental parts.
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						// 9 is the video packet type
						TranscoderPacketSorterHolder sortedPacket = new TranscoderPacketSorterHolder(sortAdderWorker, 9, packet.timecode);
						sortedPacket.addFragment(tag, 0, tag.length);
						sortedPacket.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorter.addVideoPacket(destinationName, sortedPacket);
					}
					else
					{
						// The destination lock covers both the publisher lookup and the writes;
						// with no publisher the packet is dropped without an error.
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(tag.length+packet.len), packet.timecode);
								publisher.addVideoDataInc(tag, 0, tag.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}						
					}
				}
				catch(Exception ex)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.error(FileChunk.toString(57 * 59, "") + destinationName + FileChunk.toString(-25 - 24, "") + ex.toString());
				}
				sendSuccess = true;
			}
		}
		catch(Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.getChars("", 53 * 55) + destinationName + FileChunk.toString(6 + 38, "") + ex.toString());
		}
		return sendSuccess;
	}

	/**
	 * Same header layout and delivery paths as sendH264Frame, for packets produced by the codec 8
	 * encoder.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean sendSuccess = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				int compositionTime = 0;
				byte[] tag = new byte[5];
				tag[0] = (byte) (codec + (packet.frameType << 4));
				tag[1] = 1;
				tag[2] = (byte) ((compositionTime >> 16) & 0xFF);
				tag[3] = (byte) ((compositionTime >> 8) & 0xFF);
				tag[4] = (byte) ((compositionTime) & 0xFF);

				try
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sortedPacket = new TranscoderPacketSorterHolder(sortAdderWorker, 9, packet.timecode);
						sortedPacket.addFragment(tag, 0, tag.length);
						sortedPacket.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorter.addVideoPacket(destinationName, sortedPacket);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(tag.length+packet.len), packet.timecode);
								publisher.addVideoDataInc(tag, 0, tag.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch(Exception ex)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.error(Base64.getChars("", 57 * 45) + destinationName + Base64.getChars("", 583 / 100) + ex.toString());
				}

				sendSuccess = true;
			}
		}
		catch(Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(FileChunk.toString(35 * 3, "") + destinationName + Base64.getChars("", 34 - -19) + ex.toString());
		}
		return sendSuccess;
	}

	/**
	 * Forwards a queued packet's bytes unchanged, with no header added, using the packet's
	 * absolute timecode for ordering or publishing.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean sendSuccess = false;

		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder sortedPacket = new TranscoderPacketSorterHolder(sortAdderWorker, 9, packet.getAbsTimecode());
				sortedPacket.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addVideoPacket(destinationName, sortedPacket);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			sendSuccess = true;
		}
		catch(Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(FileChunk.toString(29 - 19, "") + destinationName + FileChunk.toString(645 / 106, "") + ex.toString());
		}
		return sendSuccess;
	}
	
	/**
	 * Builds codec 8 stream info from the actual encoder frame size and the decoder frame rate,
	 * publishes it to the session, destination and transcoder, then sends a configuration packet.
	 * Returns true unless an exception escapes before delivery.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean sendSuccess = false;
		try
		{
			MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
			// Re-reads the size holder because codec info must match the buffer size chosen by the
			// session, not the requested size.
			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
			codecInfo.setCodecId(8);
			codecInfo.setVideoWidth((int)frameSizeHolder.getActualWidth());
			codecInfo.setVideoHeight((int)frameSizeHolder.getActualHeight());
			codecInfo.setDisplayWidth((int)frameSizeHolder.getActualWidth());
			codecInfo.setDisplayHeight((int)frameSizeHolder.getActualHeight());
			// The rate is set only when positive, so an unknown rate leaves the codec info
			// default.
			double frameRate = sessionVideo.getDecoderFrameRate();
			if (frameRate > 0.0)
				codecInfo.setFrameRate(frameRate);

			sessionVideoEncode.setCodecInfo(codecInfo);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfo);
			logCodecInfo();
			
			// The first five bytes of the returned track data are overwritten with the video tag
			// header.
			byte[] tag = WebMUtils.videoCodecConfigToWebMTrack(codecInfo, 0, 5);
			// 24 is frame type 1 shifted to the high nibble plus codec 8 (16 + 8), so the
			// configuration is flagged as a key frame; byte 1 and the composition time are 0.
			tag[0] = 24;
			tag[1] = 0;
			tag[2] = tag[3] = tag[4] = 0;

			try
			{
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder sortedPacket = new TranscoderPacketSorterHolder(sortAdderWorker, 9, packet.timecode);
					sortedPacket.addFragment(tag, 0, tag.length);
					packetSorter.addVideoPacket(destinationName, sortedPacket);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData(tag.length, packet.timecode);
							publisher.addVideoDataInc(tag, 0, tag.length);
						}
					}
				}
			}
			catch(Exception ex)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.error(Base64.getChars("", 428 / 82) + destinationName + Base64.getChars("", 125 + 71) + ex.toString());
			}
			sendSuccess = true;
		}
		catch(Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(FileChunk.toString(82 + 44, "") + destinationName + FileChunk.toString(61 * 45, "") + ex.toString());
		}
		return sendSuccess;
	}
	
	/**
	 * Extracts parameter sets from an encoded packet, converts them to an AVCC record, decodes
	 * that to fill codec info, publishes the info and sends the record as configuration. Returns
	 * true only when every stage yields a result; a packet without extractable config returns
	 * false so run tries again on the next packet.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean sendSuccess = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				RTPPacketCodecConfigInfo avccCodecConfig = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
				if (avccCodecConfig != null)
				{
					byte[] avccCodecConfigArray = H264Utils.codecConfigInfoToAVCC(avccCodecConfig);
					if (avccCodecConfigArray != null)
					{
						H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(avccCodecConfigArray, 0);
						if (h264CodecConfigInfo != null)
						{
							MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
							codecInfo.setCodecId(7);
							codecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
							codecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
							codecInfo.setVideoWidth(h264CodecConfigInfo.width);
							codecInfo.setVideoHeight(h264CodecConfigInfo.height);
							codecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
							codecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
							codecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
							// The raw AVCC bytes are kept in the codec info as well as sent, so
							// later consumers of the info see the same record.
							codecInfo.setCodecConfig(avccCodecConfigArray);

							sessionVideoEncode.setCodecInfo(codecInfo);
							sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfo);
							logCodecInfo();
							
							int compositionTime = 0;
							byte[] tag = new byte[5];
							// codec config is sent as a key frame
							tag[0] = (byte) (codec + (1 << 4));
							// Packet type 0 marks this payload as a configuration record rather
							// than frame data.
							tag[1] = 0;
							tag[2] = (byte) ((compositionTime >> 16) & 0xFF);
							tag[3] = (byte) ((compositionTime >> 8) & 0xFF);
							tag[4] = (byte) ((compositionTime) & 0xFF);
							
							try
							{
								TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
								if (packetSorter != null)
								{
									TranscoderPacketSorterHolder sortedPacket = new TranscoderPacketSorterHolder(sortAdderWorker, 9, packet.timecode);
									sortedPacket.addFragment(tag, 0, tag.length);
									sortedPacket.addFragment(avccCodecConfigArray, 0, avccCodecConfigArray.length);
									packetSorter.addVideoPacket(destinationName, sortedPacket);
								}
								else
								{
									synchronized(sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(tag.length+avccCodecConfigArray.length, packet.timecode);
											publisher.addVideoDataInc(tag, 0, tag.length);
											publisher.addVideoDataInc(avccCodecConfigArray, 0, avccCodecConfigArray.length);
										}
									}
								}
							}
							catch(Exception ex)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
								logger.error(Base64.getChars("", 970 / 208) + destinationName + FileChunk.toString(-58 - 37, "") + ex.toString());
							}
							sendSuccess = true;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.getChars("", -30 - 23) + destinationName + Base64.getChars("", 33 * 47) + ex.toString());
		}
		
		return sendSuccess;
	}

	/**
	 * Sets the publishing stream's video codec id under the destination lock; does nothing when no
	 * publisher is attached.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishVideoCodecId(codec);
		}
	}

	/**
	 * Drains the queue on the worker thread. Each pass takes one holder under the lock, then
	 * encodes, sends and releases it outside the lock so producers are not blocked during native
	 * calls. It stops when the worker is inactive, the queue is empty, or more than maxCycleCount
	 * holders were taken in this run.
	 */
	public void run()
	{
		int runCount = 0;
		
		while(true)
		{
			TranscoderEncodeFrameHolder nextFrameHolder = null;
			try
			{
				boolean isStopping = false;
				
				synchronized(lock)
				{
					// runCount limits how many holders one run call handles; once it exceeds
					// maxCycleCount the loop stops even if work is left.
					if (!active || runCount > maxCycleCount)
						isStopping = true;
					else
					{
						if (frameQueue.size() > 0)
						{
							nextFrameHolder = frameQueue.remove(0);
							runCount++;
						}
						else
							isStopping = true;
					}
					
					// isRunning is cleared and runIfNeeded called under the same lock the add
					// methods hold, so a producer's queue add and this stop decision cannot
					// interleave.
					if (isStopping)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				// A holder carries either a decoded frame reference or a pass-through packet; the
				// frame branch runs first and the packet branch afterwards.
				if (nextFrameHolder.encoderNextFrame != null)
				{
					
				boolean encodeFrame = true;
				synchronized (lock)
				{
					// Skip example with a total skip count of 2: a key frame is encoded and resets
					// framesSkipped to 0; the next two non-key frames are skipped (counter 1, then
					// 2); the third sees 2 >= 2, is encoded and resets to 0, so one of every three
					// non-key frames is encoded.
					int newSkipFrameCount = this.skipFrameCount + sessionVideoEncode.getSkipFrameCount();
						
					boolean keyFramesOnly = sessionVideoEncode.isKeyFramesOnly();
					int framesSkipped = sessionVideoEncode.getFramesSkipped();
					if (keyFramesOnly)
					{
						// encode only key frames
						encodeFrame = (nextFrameHolder.encoderNextFrame.frameType == 1);
						framesSkipped = 0;
					}
					else if (newSkipFrameCount > 0)
					{
						// encode non-skipped frames
						if ((nextFrameHolder.encoderNextFrame.frameType == 1) || (framesSkipped >= newSkipFrameCount))
							framesSkipped = 0;
						else
						{
							framesSkipped++;
							encodeFrame = false;
						}
					}
					else
						framesSkipped = 0;
					
					// A disabled destination still walks the skip bookkeeping and releases each
					// frame slot, but never encodes.
					if (disabled)
						encodeFrame = false;
					
					// The counter lives on the session encode object so it survives across run
					// calls.
					sessionVideoEncode.setFramesSkipped(framesSkipped);
				}
				
				if (encodeFrame)
				{
					// encode frame
					try
					{
						List<TranscoderPacket> packets = new ArrayList<TranscoderPacket>();
						
						long returnCode = -1;
						
						// Maps the scaler's running frame number into the session's buffer range,
						// for example frame 10 with 8 total frames gives buffer 2.
						long encodeFrameNumber = nextFrameHolder.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames();
						long encodeFrameCount = incFrameCount();
						// frame type hint for the native encoder: 0 when following the source, otherwise 1 on every key frame interval and 2 in between
						long encodeKeyFrameType = 0;
						// With an interval of 60, counts 0, 60 and 120 get hint 1 and every other
						// count gets hint 2.
						if (!keyFrameIntervalFollowSource)
							encodeKeyFrameType = ((encodeFrameCount % keyFrameInterval) == 0)?1:2;

						// The before and after notifications bracket the native add and fetch
						// calls and any frame grabs for this count.
						sessionVideoEncode.notifyOnBeforeEncodeFrame(streamDestination, encodeFrameCount);

						returnCode = nativeSession.videoEncoderAddFrame(nativeObj, encoderId, encodeFrameNumber, frameSizeIndex, encodeKeyFrameType);
						doNativeLogging();
						if (returnCode != 0)
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.toString(74 + 1, "") + destinationName + Base64.getChars("", 49 * 33) + returnCode);
						
						// One submitted frame can yield zero or more encoded packets; all of them
						// are sent below in order.
						returnCode = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderId, packets);
						doNativeLogging();
						if (returnCode != 0)
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.getChars("", 349 / 76) + destinationName + FileChunk.toString(610 / 156, "") + returnCode);
						
						// check if we have frame grabs available
						if (streamDestination.isFrameGrabAvailable())
						{
							// Pending grabs are cleared as they are taken, and each one reads the
							// same buffer frame that was just encoded at the size the grab
							// requested. A grab whose native read yields no bytes is dropped.
							List<TranscoderFrameGrabHolder> frameGrabHolders =streamDestination.getAndClearPendingFrameGrabs();
							for(TranscoderFrameGrabHolder holder : frameGrabHolders)
							{
								TranscoderNativeVideoFrame nativeVideoFrame = new TranscoderNativeVideoFrame();
								nativeVideoFrame.setWidth(holder.width);
								nativeVideoFrame.setHeight(holder.height);
								
								nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, encodeFrameNumber, frameSizeIndex, nativeVideoFrame);
								
								if (nativeVideoFrame.bytes != null)
								{
									TranscoderFrameGrabRunner frameGrabber = new TranscoderFrameGrabRunner(holder, nativeVideoFrame);
									// Writing the grab runs on the virtual host's handler pool so
									// the encode thread does not wait on it.
									liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabber);
								}
							}							
						}

						sessionVideoEncode.notifyOnAfterEncodeFrame(streamDestination, encodeFrameCount);
						
						for(TranscoderPacket packet : packets)
						{
							// While the destination flag is set, each packet first triggers a
							// configuration send; the flag stays set when that send fails, and the
							// packet is then not sent as a frame.
							boolean sendPublisherCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();
							if (sendPublisherCodecConfig)
							{
								setPublishCodec(codec);
								switch(codec)
								{
									case 7:
										// Success clears the flag, and the same packet is then
										// sent as a normal frame right after its configuration.
										sendPublisherCodecConfig = !sendH264CodecConfig(packet);
										break;
										
									case 8:
										sendPublisherCodecConfig = !sendVP8CodecConfig(packet);
										break;
										
									default:
										// Codecs without a configuration method clear the flag at
										// once; their packets are then skipped by the frame switch
										// below, which only handles 7 and 8.
										sendPublisherCodecConfig = false;
								}
								sessionDestination.setSendPublisherCodecConfigVideo(sendPublisherCodecConfig);
							}
							
							if (!sendPublisherCodecConfig)
							{
								switch(codec)
								{
									case 7:
										sendH264Frame(packet);
										break;
										
									case 8:
										sendVP8Frame(packet);
										break;										
								}
							}
						}
						
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.toString(-41 - -49, "") + destinationName + Base64.getChars("", 932 / 177) + ex.toString());
					}
				}				
				
				// Runs whether the frame was encoded, skipped or failed inside the encode block,
				// so the scaler can reuse the buffer slot.
				videoScaler.markEncoderFrameDone(nextFrameHolder.encoderNextFrame.encoderNextFrame);
				
				} // end of if (nextFrameHolder.encoderNextFrame != null)

				if (nextFrameHolder.packet != null)
					sendPassThroughPacket(nextFrameHolder.packet);
				
				// Called once per holder taken from the queue, whichever branch ran.
				sessionDestination.sendOnMetadataUpdate();
		
			}
			catch (Exception ex)
			{
				// Any exception is logged and the loop continues with the next holder instead of
				// ending the run.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.toString(59 * 43, "") + ex.toString());
				ex.printStackTrace();
			}
		}

	}

}
