/*
 * Decodes a live video stream for transcoding: packets queued by handlePacket are pulled by run
 * under the session's shared lock, filtered, and fed to a native decoder through decodePacket.
 * Codec config packets are parsed to describe the stream, trigger one-time decoder creation and
 * encoder buffer allocation, and set up every video encoder. Decoded frames come back from the
 * native side in order and are matched to a FIFO of timecodes before going to the scaler worker. A
 * packet stays "in process" until the decoder reports it consumed, and run pulls no new packet
 * from the queue until then.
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
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{	
	/**
	 * Supplies the GPU id, the codec fourcc, the decode parameters and the logging switches used
	 * when the native decoder is created.
	 */
	private TranscoderStreamSourceVideo streamSource = null;
	private TranscoderSessionVideo sessionVideo = null;
	
	/**
	 * Receives every decoded frame that has a pending timecode; when null, decoded output is
	 * counted but handed to no one.
	 */
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	
	/**
	 * Cleared only after a codec config packet arrives while the session has at least one encoder,
	 * so with no encoders it stays true and no frame is ever decoded.
	 */
	private boolean needDecoderInit = true;
	/**
	 * Cleared after the first codec config packet sets up every encoder; frames are skipped until
	 * then.
	 */
	private boolean needEncoderSetup = true;
	
	/**
	 * FIFO of timecode and frame type for frames handed to the decoder, popped in the same order
	 * as decoded output appears; it is only touched in decodePacket, which runs on the worker
	 * thread.
	 */
	private List<TranscoderDecodedFrame> decodedFrames = new ArrayList<>();
	
	/**
	 * Must run before any packet is handled: it takes the session's lock so this worker and the
	 * session state share one monitor.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
	{
		super.init(liveStreamTranscoder);
		
		this.sessionVideo = transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
		
		this.streamSource = streamSource;
		
		this.videoScalerWorker = transcodingSession.getVideoScalerWorker();
	}
	
	/**
	 * Sizes are only resolved once the source dimensions are known, so this is called from
	 * decodePacket with the display size from the first codec config.
	 */
	public void allocateEncoderBuffers(long gpuWidth, long gpuHeight)
	{
		long nativeRet = 0;
		
		try
		{
			// One buffer set per encoder frame slot; if creation fails nothing else is allocated
			// and the size holders keep no frame index.
			nativeRet = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(29 * 41, "") + e.toString());
		}
	
		if (nativeRet != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(31 - -36, "") + sessionVideo.getEncoderTotalFrames());
			return;
		}
	
		try
		{
			List<TranscoderVideoFrameSizeHolder> sizeList = sessionVideo.getEncoderFrameSizes();
			
			for (TranscoderVideoFrameSizeHolder sizeHolder : sizeList)
			{
				// Each output size is resolved against the source dimensions, for example a fit
				// mode may scale 1920x1080 down while keeping aspect, before the native buffer is
				// requested.
				sizeHolder.calculateActualSize(gpuWidth, gpuHeight);
				
				TranscoderLongByReference longRef = new TranscoderLongByReference();
				// -1 marks "no index returned" so a call that reports success but never writes the
				// index is still caught by the check below.
				longRef.value = -1;
				TranscoderVideoFrameSize frameSize = sizeHolder.getVideoFrameSize();
				
				try
				{
					nativeRet = nativeSession.videoEncoderBufferAdd(nativeObj, sizeHolder.getActualWidth(), sizeHolder.getActualHeight(),
							frameSize.getFitMode(), frameSize.getFourcc(), longRef);
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", -25 - 55) + sizeHolder.toString() + FileChunk.toString(-4 - -53, "") + e.toString());
				}

				// A failed size is logged and skipped; later sizes are still tried, so some
				// holders can end up with an index and others without.
				if (nativeRet != 0 || longRef.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 23 - -12) + sizeHolder.toString() + FileChunk.toString(-22 - -44, ""));
				}
				else
				{
					// The native buffer index is kept on the holder so encoders can find the
					// buffer for that output size.
					sizeHolder.setFrameIndex(longRef.value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 74 - 65) + e.toString());
		}
	}
	
	/**
	 * Steps run in a fixed order (create, set GPU, set parameters, initialize, create frame
	 * buffers), since parameters must reach the decoder before it is initialized; each failure is
	 * only logged and the next step still runs.
	 */
	private final void initDecoder(int streamFourCC)
	{
		try
		{
			long nativeRet = 0;
			// The transcoder picks the decoder implementation from the stream's codec id.
			int decoderImplementation = liveStreamTranscoder.getDecoderVideoImplementation(streamFourCC);
			
			nativeRet = nativeSession.videoDecoderCreate(nativeObj, streamFourCC, decoderImplementation, streamSource.getFourcc());
			doNativeLogging();
			
			if (nativeRet != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 253 / 69) + nativeRet);
			}
			
			nativeRet = nativeSession.videoDecoderSetGPUID(nativeObj, streamSource.getGPUID());
			doNativeLogging();

			if (nativeRet != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(87 + 121, "") + nativeRet);
			}
			
			
			Map decodeParams = streamSource.getEncodingParameters();
		
			// Only user-supplied decode parameters that resolve to native values are pushed; an
			// empty or null map leaves the decoder at its defaults.
			if (decodeParams != null && decodeParams.size() > 0)
			{
				List nativeParams = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(decodeParams, 0);
				if (nativeParams!=null && nativeParams.size()>0)
				{
					TranscoderNativeParameterValue[] paramValues = (TranscoderNativeParameterValue[]) nativeParams.toArray(new TranscoderNativeParameterValue[nativeParams.size()]);
					nativeRet = nativeSession.videoDecoderSetParameterValues(nativeObj, paramValues);
					doNativeLogging();
					
					if (nativeRet != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(53 * 55, "") + nativeRet);
				}		
			}
			
			// Reads back every decode parameter and logs its type, description, name and value,
			// one pair of lines per parameter.
			if (streamSource.isLogDecodingParameters())
			{
				List params1 = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (params1 != null && params1.size()>0)
				{
					TranscoderNativeParameterValue[] nativeParams = (TranscoderNativeParameterValue[]) params1.toArray(new TranscoderNativeParameterValue[params1.size()]);
					nativeRet = nativeSession.videoDecoderGetParameterValues(nativeObj, nativeParams);
					doNativeLogging();

					if (nativeRet != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", -27 - 24) + nativeRet);
					else
					{
						WMSLogger logger =  WMSLoggerFactory.getLogger(TranscoderSession.class);
						
						logger.info(FileChunk.toString(676 / 154, ""));
					
						for(int i = 0 ; i < nativeParams.length ; i++)
						{
							TranscoderNativeParameterHolder param = (TranscoderNativeParameterHolder) nativeParams[i];
							logger.info(Base64.getChars("", 40 + 123) + param.dataTypeToString() + FileChunk.toString(80 - 58, "") + param.getDescription() );
							logger.info(param.getGroupName() + "" + param.getVariableName() + Base64.getChars("", 35 * 61) + param.valueToString());
						}
					}
				}
			}
			
			
			nativeRet = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();

			if (nativeRet != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(-18 - 54, "") + nativeRet);
			}

			// Frame buffer count matches the session's decoder total, which decodePacket uses as
			// the modulus for slot indexes.
			nativeRet = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			doNativeLogging();

			if (nativeRet != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 47 - -53) + nativeRet);
			}
		
			MediaCodecInfoVideo videoCodecInfo = sessionVideo.getCodecInfo();
		
			StringBuffer logInfo = new StringBuffer();
	        
			// Builds one summary line of codec, profile, level, coded size, display size and frame
			// rate; H.264 (codec id 7) profile and level are turned into names, other codecs print
			// the raw numbers.
			if (videoCodecInfo != null)
	        {
	        	logInfo.append(Base64.getChars("", 15 - 20));
	        	logInfo.append(FLVUtils.videoCodecToString(videoCodecInfo.getCodecId()));
	        	logInfo.append(FileChunk.toString(59 * 17, ""));
				
	        	logInfo.append(Base64.getChars("", 489 / 150));
	        	if (videoCodecInfo.getCodecId()==7)
	        		logInfo.append(H264Utils.profileIDCToString(videoCodecInfo.getVideoProfile()));
	        	else
	        		logInfo.append(videoCodecInfo.getVideoProfile()+"");
	        	logInfo.append(Base64.getChars("", 11 + 8));
	        	
	        	logInfo.append(FileChunk.toString(350 / 104, ""));
	        	if (videoCodecInfo.getCodecId()==7)
	        		logInfo.append(H264Utils.levelIDCToString(videoCodecInfo.getVideoLevel()));
	        	else
	        		logInfo.append(videoCodecInfo.getVideoLevel()+"");
	        	logInfo.append(FileChunk.toString(58 + 114, ""));
	        	
	        	logInfo.append(FileChunk.toString(-51 - 44, ""));
	        	logInfo.append(videoCodecInfo.getVideoWidth()+"");
	        	logInfo.append(videoCodecInfo.getVideoHeight()+"");
	        	logInfo.append(FileChunk.toString(8 + 83, ""));
	        	
	        	logInfo.append(Base64.getChars("", 31 + 67));
	        	logInfo.append(videoCodecInfo.getDisplayWidth()+"");
	        	logInfo.append(videoCodecInfo.getDisplayHeight()+"");
	        	logInfo.append(Base64.getChars("", 631 / 207));
	        	
	        	logInfo.append(FileChunk.toString(39 * 61, ""));
	        	logInfo.append(videoCodecInfo.getFrameRate());
	        }
		
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + logInfo.toString() + "", null, Base64.getChars("", 37 * 35), "", 200, liveStreamTranscoder.getStreamName());
			
			// Switched on once the decoder is ready, whether or not the codec summary could be
			// built.
			streamSource.setLogStop(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.getChars("", 620 / 205) + e.toString());
		}
	}
	
	/**
	 * Reports no work while inactive, so a stopped worker is never rescheduled.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			return active ? sessionVideo.isDecoderWorkWaiting() : false;
		}
	}
	
	/**
	 * Packets are only queued here; decoding happens on the worker thread started through
	 * runIfNeeded.
	 */
	public void handlePacket(IMediaStream stream,AMFPacket packet)
	{	
		synchronized (lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * Advances the session's decoder frame counter and then calls runIfNeeded, both under the
	 * shared lock.
	 */
	public void incDecoderCurrentFrame()
	{	
		synchronized (lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Runs decode cycles until there is no slot, no packet, the worker is inactive, or more than
	 * maxCycleCount frames were handled; an exception is logged and the outer loop starts a fresh
	 * pass with the same count.
	 */
	public void run()
	{
		int count = 0;
		
		while (true)
		{
			try
			{
				while (true)
				{
					TranscoderAMFPacketHolder packetHolder;
					AMFPacket packet = null;
					// Ring position for this cycle; a negative value from the session means no
					// decoder slot is free and the cycle ends.
					long decoderNextFrame = -1;
					boolean addframe = true;
					boolean breakOut = false;
				
					synchronized (lock)
					{
						if (!active || count > maxCycleCount)
							breakOut = true;
						else
						{
							decoderNextFrame = sessionVideo.getDecoderNextFrame();
						
							if (decoderNextFrame < 0)
								breakOut = true;
							else
							{	
								// While the previous packet is still in the decoder no new packet
								// is popped, and packet stays null so decodePacket only drives the
								// decoder again.
								if (!sessionVideo.isPacketInProcess())
								{
									packetHolder = sessionVideo.popPacket();
									
									if (packetHolder == null)
										breakOut = true;
									else
									{
										packet = packetHolder.packet;
										
										boolean keyFrame = false;
										boolean lastKeyFrame = false;
										
										if (packet != null)
										{
											// Codec config packets bypass all filtering so the
											// decoder can always be (re)configured.
											if (!FLVUtils.isVideoCodecConfig(packet))
											{
												keyFrame = FLVUtils.isVideoKeyFrame(packet);
												lastKeyFrame = sessionVideo.isLastDecodeKeyFrame();
												int decoderFilter = sessionVideo.getDecoderFilter();
												// Filter 0xFF drops every frame; filter 1 keeps key
												// frames plus the frame right after one, for example
												// key, delta, delta decodes only the first two.
												if (decoderFilter == 0xFF || (decoderFilter == 1 && !keyFrame && !lastKeyFrame))
													addframe = false;
												else if (sessionVideo.isWaitForKeyFrame())
												{
													if (keyFrame)
														sessionVideo.setWaitForKeyFrame(false);
													else
														addframe = false;
												}
											}								
										}
									}
								}					
						
								// Dropped frames do not count toward maxCycleCount; config packets
								// and null-packet decode passes do.
								if (addframe)
									count++;
							}
						}
				
						// isRunning is cleared and runIfNeeded called inside the lock, before
						// returning, so work queued during the cycle is checked against a worker
						// marked as stopped.
						if (breakOut)
						{
							isRunning = false;
							runIfNeeded();
							return;
						}
					}
					
					// Decoding runs outside the lock so new packets can be queued while the native
					// decoder works.
					if (addframe)
						decodePacket(packet, decoderNextFrame);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.getChars("", 23 + 52) + e.toString());
			}
		}
	}
	
	/**
	 * With a packet, it handles pass-through, codec config and frame submission before decoding;
	 * with a null packet it only runs the decode loop for the packet already in the decoder.
	 */
	private final void decodePacket(AMFPacket packet, long decoderNextFrame)
	{
		try
		{
			long nativeRet = 0;
			
			long videoDecoderTotalFrames = sessionVideo.getDecoderTotalFrames();

			if (packet != null)
			{
				// Only FLV video tags (type 9) are handled; anything else is dropped.
				if (packet.getType() != 9)
					return;
				
				// hand the packet to pass-through encoders; skip decoding when no other encoder needs it
				boolean addFrames = true;
				if (sessionVideo.getPassThroughCount() > 0)
				{
					List<TranscoderWorkerVideoEncoder> encoders = transcodingSession.getVideoEncoderWorkers();
					
					int activeEncoders = 0;
					
					for (TranscoderWorkerVideoEncoder encoder : encoders)
					{
						if (encoder.isPassThrough())
							encoder.addPassThroughPacket(packet);
						else
							activeEncoders++;
					}
					
					// With only pass-through encoders there is nothing to decode, so the frame is
					// marked sent and done here and the decoder is skipped.
					if (activeEncoders==0)
					{
						sessionVideo.incDecoderSentFrames();      // keep count of frames sent so that total doesn't run over
						sessionVideo.markEncoderAllFramesDone();  // set frames done to session total if no active encoders
						
						addFrames = false;
					}
				}
				
				
				boolean isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				boolean outputKeyFrame = FLVUtils.isVideoKeyFrame(packet);
			
				// Config packets do not change the last-key-frame flag that run's filter reads.
				if (!isCodecConfig)
					sessionVideo.setLastDecodeKeyFrame(outputKeyFrame);
				
				byte[] data = packet.getData();
				int size = packet.getSize();
			
				// The first five bytes are the FLV video tag header; a packet of five bytes or
				// fewer has no payload.
				if (size <= 5)
					return;
			
				long absTC = packet.getAbsTimecode();
				long tcOffset = FLVUtils.getVideoTimecodeOffset(packet);
				long frameType = FLVUtils.getFrameType(data[0]);
				int codecId = FLVUtils.getVideoCodec(data[0]);
				
				// Presentation time is the decode time plus the composition offset, for example
				// 1000 ms with an offset of 40 gives 1040.
				long timecode = absTC+tcOffset;
						
				long codecConfigTS = 0;
				if (isCodecConfig)
				{
					int width = 0;
					int height = 0;
					double frameRate = 0.0;
					
					// Codec id 10 is parsed as MPEG-4, 11 as MPEG-2 and 7 as an H.264 AVC config;
					// any other id leaves width, height and frame rate at zero.
					switch (codecId)
					{
						case 10:
						{
							MPEG4CodecConfigInfo decoderConfigInfo = MPEG4Utils.decodeConfigBytes(data, 5, data.length-5);
						
							if (decoderConfigInfo != null)
							{
								System.out.println(Base64.getChars("", -38 - -17) + decoderConfigInfo.toString());
								
								sessionVideo.setDecoderConfigInfo(decoderConfigInfo);
								
								MediaCodecInfoVideo videoCodecConfig = new MediaCodecInfoVideo();
								// The config bytes after the tag header are copied so the stored
								// codec info does not hold the packet's array.
								byte[] videoConfigData = new byte[data.length-5];
								System.arraycopy(data, 5, videoConfigData, 0, videoConfigData.length);
								
								videoCodecConfig.setCodecId(codecId);
								videoCodecConfig.setVideoLevel(decoderConfigInfo.level);
								videoCodecConfig.setVideoProfile(decoderConfigInfo.profile);
								videoCodecConfig.setVideoWidth(decoderConfigInfo.frameWidth);
								videoCodecConfig.setVideoHeight(decoderConfigInfo.frameHeight);
								videoCodecConfig.setDisplayWidth(decoderConfigInfo.displayWidth);
								videoCodecConfig.setDisplayHeight(decoderConfigInfo.displayHeight);
								videoCodecConfig.setFrameRate(decoderConfigInfo.frameRate);
								videoCodecConfig.setCodecConfig(videoConfigData);
								
								// Display size, not coded size, is what encoder buffers and
								// encoders are sized from.
								width = decoderConfigInfo.displayWidth;
								height = decoderConfigInfo.displayHeight;
								frameRate = decoderConfigInfo.frameRate;
								
								sessionVideo.setCodecInfo(videoCodecConfig);
								
								
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecConfig);
							}
						}
						break;
		    			
		    			case 11:
						{
							MPEG2CodecConfigInfo decoderConfigInfo = MPEG2Utils.decodeConfigBytes(data, 5, data.length-5);
							
							if (decoderConfigInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(decoderConfigInfo);
								
								MediaCodecInfoVideo videoCodecConfig = new MediaCodecInfoVideo();
								byte[] videoConfigData = new byte[data.length-5];
								System.arraycopy(data, 5, videoConfigData, 0, videoConfigData.length);
								
								videoCodecConfig.setCodecId(codecId);
								videoCodecConfig.setVideoLevel(decoderConfigInfo.level);
								videoCodecConfig.setVideoProfile(decoderConfigInfo.profile);
								videoCodecConfig.setVideoWidth(decoderConfigInfo.frameWidth);
								videoCodecConfig.setVideoHeight(decoderConfigInfo.frameHeight);
								videoCodecConfig.setDisplayWidth(decoderConfigInfo.displayWidth);
								videoCodecConfig.setDisplayHeight(decoderConfigInfo.displayHeight);
								videoCodecConfig.setFrameRate(decoderConfigInfo.frameRate);
								videoCodecConfig.setCodecConfig(videoConfigData);
								
								width = decoderConfigInfo.displayWidth;
								height = decoderConfigInfo.displayHeight;
								frameRate = decoderConfigInfo.frameRate;
								
								sessionVideo.setCodecInfo(videoCodecConfig);
								
								
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecConfig);
							}
						}
						break;
								
						case 7:
						{
							H264CodecConfigInfo decoderConfigInfo = H264Utils.decodeAVCC(data, 5);
							
							if (decoderConfigInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(decoderConfigInfo);
								
								MediaCodecInfoVideo videoCodecConfig = new MediaCodecInfoVideo();
								byte[] videoConfigData = new byte[data.length-5];
								System.arraycopy(data, 5, videoConfigData, 0, videoConfigData.length);
								
								videoCodecConfig.setCodecId(codecId);
								videoCodecConfig.setVideoLevel(decoderConfigInfo.levelIDC);
								videoCodecConfig.setVideoProfile(decoderConfigInfo.profileIDC);
								videoCodecConfig.setVideoWidth(decoderConfigInfo.width);
								videoCodecConfig.setVideoHeight(decoderConfigInfo.height);
								videoCodecConfig.setDisplayWidth(decoderConfigInfo.displayWidth);
								videoCodecConfig.setDisplayHeight(decoderConfigInfo.displayHeight);
								videoCodecConfig.setFrameRate(decoderConfigInfo.frameRate);
								videoCodecConfig.setCodecConfig(videoConfigData);
								
								width = decoderConfigInfo.displayWidth;
								height = decoderConfigInfo.displayHeight;
								frameRate = decoderConfigInfo.frameRate;
								
								sessionVideo.setCodecInfo(videoCodecConfig);
								
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecConfig);
							}
						}
						break;
					}
					
					// A missing frame rate falls back to the source stream's configured rate.
					if (frameRate<=0.0)
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 969 / 220) + liveStreamTranscoder.getContextStr() + FileChunk.toString(918 / 198, "") + frameRate);
					}
					
					
					double maxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					// A rate above the configured maximum is also replaced, for example 120 with a
					// maximum of 60 and a source rate of 30 becomes 30; a maximum of zero or less
					// disables this check.
					if (maxFrameRate > 0.0 && frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(120 - 57, "") + liveStreamTranscoder.getContextStr() + Base64.getChars("", -39 - -53) + maxFrameRate + FileChunk.toString(749 / 164, "") + frameRate);
					}
						
					if (sessionVideo.getEncoderCount() > 0)
					{
						// The FLV codec id is passed as the stream fourcc for decoder creation.
						int streamFourCC = codecId;
						
						// init decoder from the codec config
						if (needDecoderInit)
						{
							initDecoder(streamFourCC);	
							
							// Buffers are only allocated when the config gave a size; otherwise
							// the decoder is still marked initialized.
							if (width>0 && height>0)
								allocateEncoderBuffers(width, height);
							
							needDecoderInit = false;
						}
					
						// Every config packet is passed to the decoder, not just the first, and a
						// failure returns before encoders are set up.
						nativeRet = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, data, 5, size-5);
						doNativeLogging();
					
						if (nativeRet != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(359 / 101, "") + nativeRet);
							return;
						}
					}
							
					// Encoders are set up once from the first config's size and rate, even when
					// the session has no encoders and the decoder stays uninitialized.
					if (needEncoderSetup)
					{
						// init all the video encoders
						List<TranscoderWorkerVideoEncoder> encoders = transcodingSession.getVideoEncoderWorkers();
							
						for (TranscoderWorkerVideoEncoder encoder : encoders)
						{
							encoder.setSourceVideoParams(width, height, frameRate);
							encoder.setupEncoder();
						}
							
						needEncoderSetup = false;
					}
				}
				
				if (!addFrames || isCodecConfig || needDecoderInit || needEncoderSetup)	// waiting for all inits before starting to decode
					return;
				
				// frameCount is the index of this frame for the before and after hooks and is only
				// advanced once the frame is submitted.
				sessionVideo.notifyOnBeforeDecodeFrame(streamSource, frameCount);
			
				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.timecode = timecode;
				decodedFrame.frameType = frameType;
			
				// The timecode entry is queued before the native call so a frame decoded during
				// this call finds its entry.
				decodedFrames.add(decodedFrame);

				nativeSession.videoDecoderAddFrame(nativeObj, data, 5, size-5, timecode, frameType);
				doNativeLogging();
				
				// Blocks run from popping another packet until the decoder reports this one
				// consumed through bit 0x01.
				sessionVideo.setPacketInProcess(true);

				sessionVideo.notifyOnAfterDecodeFrame(streamSource, frameCount);
				
				frameCount++;
				
			}
			
			TranscoderLongByReference videoDecode = new TranscoderLongByReference();
				
			boolean breakOut = false;
			do
			{
				videoDecode.value = 0;
			
				// The next frame number wraps into the decoder's ring of buffers, for example
				// frame 9 with 4 buffers writes slot 1.
				nativeSession.videoDecoderDecode(nativeObj, decoderNextFrame%videoDecoderTotalFrames, videoDecode);
				doNativeLogging();

					TranscoderDecodedFrame decodedFrame = null; 

					// if decoded then set flag
					if ((videoDecode.value & 0x01) == 0x01)
					{
						sessionVideo.setPacketInProcess(false);
						
						breakOut = true;
					}
					
					// Output is only taken when both the output bit (0x02) and the done bit (0x04)
					// are set; the oldest queued timecode is paired with it.
					if ((videoDecode.value & 0x02) == 0x02)    // if output frame set
					{
						if ((videoDecode.value & 0x04) == 0x04)  // if frame is done
						{
							if (decodedFrames.size()>0)
								decodedFrame = decodedFrames.remove(0); 
							
							boolean outputKeyFrame = ((videoDecode.value & 0x08) == 0x08);
						
		    				synchronized(lock)
		    				{
		    					{
		    						// Output with no queued timecode is not counted or forwarded,
		    						// but still ends the loop.
		    						if (decodedFrame != null)
		    						{
		    							sessionVideo.incDecoderSentFrames();

		    							if (videoScalerWorker != null)
		    							{
		    								decodedFrame.decoderNextFrame = decoderNextFrame;
		    								videoScalerWorker.addDecodedFrame(decodedFrame);
		    							}	
		    						}							
									
									// One finished output frame ends the pass, so each call
									// advances at most one decoder slot even if the packet is not
									// yet consumed.
									breakOut = true;
		    					}
		    				}

						}
					}

			}while (!breakOut);
		}
		
		catch (Exception e)
		{
			// Errors end this pass only; the in-process flag keeps its value, so the next run
			// cycle retries with a null packet if it was set.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(-17 - 27, "") + e.toString());
			e.printStackTrace();
		}
	}
}
