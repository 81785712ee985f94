/*
 * Re-encodes the H.264 video packets of a VOD packet list through a native transcoder and writes
 * the new payloads back into the same AMFPacket objects. transcode reads settings from the JSON in
 * transcoderData, collects frame payloads and an SPS/PPS header from the codec config packet, and
 * passes them to one native vodTranscodeFrames call between init and shutdown. It then pairs
 * outputs with inputs by index. transcode2 is a frame-by-frame path that drives separate native
 * decoder and encoder calls, does setup once per destination through the pending flags, and also
 * dumps Annex B data to a file. doNativeLogging drains the native log after nearly every native
 * call, and instance holds the native handle shared by all of them.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderWorkerVideoDecoder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.VHostUtils;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds one native transcoder handle plus the per-destination settings and setup state that
 * transcode and transcode2 share.
 */
public class TranscoderVODDestination
{
	/**
	 * getContextStr appends this name to the session context, so it appears in every log line
	 * built from the context.
	 */
	private String name = Base64.getChars("", 75 + 103);
	private TranscoderVODSession session = null;
	private String transcoderData = null;
	private MediaListRendition rendition = null;

	/**
	 * Each flag stays true until transcode2 performs the matching setup, and nothing here sets it
	 * back, so that setup runs at most once through transcode2. transcode calls init directly on
	 * every call, whatever initPending says.
	 */
	private boolean initPending = true;
	private boolean decoderSetupPending = true;
	private boolean encoderSetupPending = true;

	private TranscoderSessionNative nativeSession = null;
	/**
	 * Native handle; 0 means no instance, which shutdown relies on to skip destroyInstance.
	 */
	private long instance = 0;
	/**
	 * Receives the buffer handle from videoEncoderBufferAdd; it is set to -1 just before that
	 * call.
	 */
	private TranscoderLongByReference encoderBufferRef = new TranscoderLongByReference();
	private TranscoderLongByReference spareRef = new TranscoderLongByReference();
	/**
	 * Filled from the AVCC config in transcode2; setupEncoder reads its frame rate, so it must be
	 * set before the encoder is configured.
	 */
	private MediaCodecInfoVideo videoInfo = null;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public TranscoderVODSession getSession()
	{
		return session;
	}

	public void setSession(TranscoderVODSession session)
	{
		this.session = session;
	}

	public String getTranscoderData()
	{
		return transcoderData;
	}

	public void setTranscoderData(String transcoderData)
	{
		this.transcoderData = transcoderData;
	}
	
	public MediaListRendition getRendition()
	{
		return rendition;
	}
	
	public void setRendition(MediaListRendition rendition)
	{
		this.rendition = rendition;
	}
	
	/**
	 * Requires session to be set; the result is the session context followed by this destination's
	 * name.
	 */
	public String getContextStr()
	{
		return (session.getContextStr()) + name;
	}

	/**
	 * Pulls the statements queued in the native instance and writes each one to the logger at the
	 * level it carries. Every log line gets a fixed prefix, and a placeholder token inside it is
	 * replaced by this destination's context, or by a fixed default when the statement has a
	 * negative contextType. The statement text is rewritten in place before logging.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(instance, statements);
		if (statements.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement statement : statements)
			{
				// Default substituted for the token when the statement has no context.
				String contextStr = Base64.getChars("", 5 * 53);
				if (statement.contextType >= 0)
					contextStr = getContextStr();
				statement.statement = FileChunk.toString(29 * 19, "") + statement.statement.replace(Base64.getChars("", 55 + 39), contextStr);
				// Levels 1 to 5 map to debug, info, warn, error and fatal; any other level is
				// dropped without output.
				switch (statement.level)
				{
					case 1:
						logger.debug(statement.statement);
						break;
					case 2:
						logger.info(statement.statement);
						break;
					case 3:
						logger.warn(statement.statement);
						break;
					case 4:
						logger.error(statement.statement);
						break;
					case 5:
						logger.fatal(statement.statement);
						break;
				}
			}
		}
	}

	/**
	 * Destroys the native instance only when one exists. instance is reset to 0 only after
	 * destroyInstance returns, so if that call throws, the handle stays set and the error is
	 * logged.
	 */
	public void shutdown()
	{
		try
		{
			if (instance != 0)
				nativeSession.destroyInstance(instance);

			instance = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.getChars("", 45 * 59) + this.getContextStr() + FileChunk.toString(617 / 91, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Creates a new native session and instance on every call, replacing the previous references.
	 * If the license check passes, it then answers the native license challenge. A zero handle
	 * means creation failed, and the method returns before the license step.
	 */
	public void init()
	{
		try
		{
			nativeSession = new TranscoderSessionNative();
			if (nativeSession == null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(17 + 116, "") + getContextStr() + FileChunk.toString(1564 / 225, ""));
				return;
			}

			instance = nativeSession.createInstance();
			doNativeLogging();

			if (instance == 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(39 - 45, "") + getContextStr() + FileChunk.toString(26 - 21, ""));
				return;
			}

			// Both values come from the shared MediaStreamBase.sinfo map; the BigInteger's bytes
			// and the string go through fS to produce the text searched below.
			String configPassword = (String) MediaStreamBase.sinfo.get("");
			BigInteger flag = (BigInteger) MediaStreamBase.sinfo.get("");
			String hash = RTMPRequestAdapter.fS(flag.toByteArray(), configPassword);
			String hashKey = "" + (String) MediaStreamBase.sinfo.get(Base64.getChars("", 86 - 60)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147));

			// The challenge and response step runs only when the computed text contains hashKey;
			// otherwise the instance gets no response.
			if (hash.indexOf(hashKey) >= 0)
			{
				TranscoderLongByReference challengeRef = new TranscoderLongByReference();
				nativeSession.getLicenseChallenge(this.instance, challengeRef);

				byte[] keyBytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
				// The 64-bit challenge becomes 8 bytes. The key must hold at least 16 bytes for
				// the indexing below, or the loop throws and the catch logs it.
				byte[] challengeBytes = BufferUtils.longToByteArray(challengeRef.value);

				// Both start indexes are read before the loop changes challenge bytes 3 and 5.
				int challengeStart = (int) (challengeBytes[3] & 255);
				int keyStart = (int) (challengeBytes[5] & 255);
				
				// Sixteen passes over an 8-byte array XOR each challenge byte twice, with two
				// different key bytes. Example with challengeStart 2 and keyStart 15: pass 0 XORs
				// byte 2 with key[15], pass 1 XORs byte 3 with key[0], and pass 8 XORs byte 2
				// again with key[7].
				for (int i = 0; i < 16; i++)
					challengeBytes[(challengeStart + i) % 8] = (byte) (challengeBytes[(challengeStart + i) % 8] ^ keyBytes[(keyStart + i) % 16]);

				long response = BufferUtils.byteArrayToLong(challengeBytes);
				nativeSession.setLicenseResponse(this.instance, response);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.toString(-46 - 36, "") + getContextStr() + Base64.getChars("", 31 * 3) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds the decoder in four native steps: create it with output format YV12, set GPU id -1,
	 * initialize it, and create one buffer. A nonzero status from any step is only logged, and the
	 * next step still runs.
	 */
	private final void createVideoDecoder(int video_codec)
	{
		try
		{
			long errorCode = 0;
			long licenseStatus = 0;

			// 842094169 is the YV12 fourcc
			errorCode = nativeSession.videoDecoderCreate(instance, video_codec, 0, 842094169L);
			doNativeLogging();

			if (errorCode != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 153 / 35) + errorCode);

			licenseStatus = nativeSession.videoDecoderSetGPUID(instance, -1);
			doNativeLogging();

			if (licenseStatus != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 22 - -2) + licenseStatus);

			licenseStatus = nativeSession.videoDecoderInitialize(instance);
			doNativeLogging();

			if (licenseStatus != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(-40 - -8, "") + licenseStatus);
			
			licenseStatus = nativeSession.videoDecoderBuffersCreate(instance, 1);
			doNativeLogging();
			
			if (licenseStatus != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", -55 - -61) + licenseStatus);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.toString(1110 / 186, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Creates one encoder buffer set, then adds one 800x600 YV12 buffer with alignment 5. A
	 * nonzero status from set creation logs a warning and stops before the add. If set creation
	 * throws, status stays 0 and the add still runs.
	 */
	public void allocateEncoderBuffers()
	{
		long status = 0;

		try
		{
			status = nativeSession.videoEncoderBufferSetsCreate(instance, 1);
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", -10 - 9) + e.toString());
		}

		if (status != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", -33 - 33));
			return;
		}

		try
		{
			encoderBufferRef.value = -1;
			int width = 800;
			int height = 600;
			int alignment = 5;
			// YV12 fourcc
			int fourcc = 842094169;

			try
			{
				nativeSession.videoEncoderBufferAdd(instance, width, height, alignment, fourcc, encoderBufferRef);
				doNativeLogging();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(73 + 79, "") + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(1354 / 253, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Adds an encoder for video_codec and configures it through the returned handle in this order:
	 * defaults, frame rate taken from videoInfo, a fixed 800000 bitrate, an 800x600 frame size
	 * matching the buffer from allocateEncoderBuffers, key-frame-follow on, GPU id -1, then
	 * initialize. The first nonzero status logs the step and returns, leaving the later steps
	 * undone.
	 */
	public void setupEncoder(int video_codec)
	{
		long status = 0;

		try
		{
			TranscoderLongByReference encHandleRef = new TranscoderLongByReference();

			status = nativeSession.videoEncoderAdd(instance, video_codec, 0, encHandleRef);
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(36 - -57, "") + name + Base64.getChars("", 33 * 45) + FLVUtils.videoCodecToString(video_codec));
				return;
			}

			// The handle exists only in this local variable; every later configuration call passes
			// it.
			long encHandle = encHandleRef.value;

			doNativeLogging();

			status = nativeSession.videoEncoderSetDefaults(instance, encHandle, 0, 0);
			doNativeLogging();

			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(112 - 27, "") + name + Base64.getChars("", 1255 / 227) + FLVUtils.videoCodecToString(video_codec) + FileChunk.toString(9 * 5, "") + status);
				return;
			}

			status = nativeSession.videoEncoderSetFrameRate(instance, encHandle, videoInfo.getFrameRate());
			doNativeLogging();

			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", -18 - 27) + name + FileChunk.toString(43 * 21, "") + FLVUtils.videoCodecToString(video_codec) + Base64.getChars("", 56 - 26) + status);
				return;
			}

			int bitrate = 800000;
			status = nativeSession.videoEncoderSetBitrate(instance, encHandle, bitrate);
			doNativeLogging();

			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 930 / 239) + name + FileChunk.toString(-39 - 63, "") + FLVUtils.videoCodecToString(video_codec) + Base64.getChars("", 19 + 26) + status);
				return;
			}

			int width = 800;
			int height = 600;
			status = nativeSession.videoEncoderSetFrameSize(instance, encHandle, width, height);
			doNativeLogging();

			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(25 * 61, "") + name + FileChunk.toString(283 / 86, "") + FLVUtils.videoCodecToString(video_codec) + Base64.getChars("", -13 - 49) + status);
				return;
			}

			boolean keyFrameFollow = true;
			// The boolean is passed to native code as 1 or 0.
			status = nativeSession.videoEncoderSetKeyFrameFollow(instance, encHandle, keyFrameFollow ? (long) 1 : (long) 0);
			doNativeLogging();

			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", -14 - -51) + name + FileChunk.toString(42 + 45, "") + FLVUtils.videoCodecToString(video_codec) + Base64.getChars("", 38 - -50) + status);
				return;
			}

			long gpuID = -1;
			status = nativeSession.videoEncoderSetGPUID(instance, encHandle, gpuID);
			doNativeLogging();

			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 123 / 41) + name + FileChunk.toString(15 * 21, "") + FLVUtils.videoCodecToString(video_codec) + Base64.getChars("", 919 / 210) + status);
				return;
			}

			status = nativeSession.videoEncoderInitialize(instance, encHandle);
			doNativeLogging();

			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(46 + 62, "") + name + Base64.getChars("", 40 + 122) + FLVUtils.videoCodecToString(video_codec) + Base64.getChars("", -38 - -4) + status);
				return;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 49 + 42) + name + Base64.getChars("", 45 * 35) + status);
			e.printStackTrace();
		}
	}
	
	/**
	 * Incremented on each transcode2 call and built into the dump file name, so every call writes
	 * its own file.
	 */
	int transcodeCount = 0;

	/**
	 * Frame-by-frame path. Each config packet sets up the decoder and encoder once and feeds them
	 * the codec config. Each other video frame is appended to the Annex B dump, decoded, and
	 * re-encoded. Encoded outputs replace source payloads in FIFO order through pendingPacketList.
	 */
	public void transcode2(List<AMFPacket> amfPacketList)
	{
		AMFPacket videoConfigPacket = null;
		// FLV codec id 7 is assumed for every packet; it is used both for native setup and for the
		// rebuilt tag headers.
		int videoCodec = 7;
		List<AMFPacket> pendingPacketList = new ArrayList<AMFPacket>();
		String outputDir = Base64.getChars("", 63 * 61);

		transcodeCount++;

		long startTime = System.currentTimeMillis();

		byte[] prefix = null;

		RandomAccessFile outputFile = null;

		try
		{
			// If the file cannot be opened, the exception goes to the outer catch and no packet is
			// processed.
			outputFile = new RandomAccessFile(outputDir + Base64.getChars("", 527 / 106) + transcodeCount + FileChunk.toString(50 + 115, ""), FileChunk.toString(119 - 44, ""));

			if (initPending)
			{
				init();
				initPending = false;
			}

			for (AMFPacket amfPacket : amfPacketList)
			{
				int type = amfPacket.getType();
				long timecode = amfPacket.getAbsTimecode();
				int size = amfPacket.getSize();
				byte[] dataBuffer = amfPacket.getData();

				// only video packets (type 9) are handled
				if (type != 9)
					continue;

				// Stays 0, so every rebuilt header carries a zero composition time offset in bytes
				// 2 to 4.
				long timecodeOffset = 0;

				if (FLVUtils.isVideoCodecConfig(amfPacket))
				{
					videoConfigPacket = amfPacket;

					if (outputFile != null)
					{
						// The AVCC record starts after the 5-byte FLV video tag header: the frame
						// type and codec byte, the AVC packet type, and a 3-byte composition time.
						H264CodecConfigParts h264ConfigParts = H264Utils.breakApartAVCC(dataBuffer, 5, size - 5);
						if (h264ConfigParts != null)
						{
							byte[] pps = (byte[]) h264ConfigParts.ppss.get(0);
							int prefixBufferSize = 4 + h264ConfigParts.sps.length + 4 + pps.length;
							
							// Layout: start code 00 00 00 01, an access unit delimiter (NAL type 9
							// plus one byte set per frame), a start code and the SPS, then a start
							// code and the first PPS. Example with a 20-byte SPS and a 4-byte PPS:
							// the size is 32 + 6 = 38, the SPS sits at 10..29 and the PPS at
							// 34..37.
							prefix = new byte[prefixBufferSize + 6];

							int writeOffset = 0;
							prefix[writeOffset + 3] = 1;
							writeOffset += 4;
							
							prefix[writeOffset] = 9;
							writeOffset += 2;
							
							prefix[writeOffset + 3] = 1;
							writeOffset += 4;

							System.arraycopy(h264ConfigParts.sps, 0, prefix, writeOffset, h264ConfigParts.sps.length);
							writeOffset += h264ConfigParts.sps.length;
							
							prefix[writeOffset + 3] = 1;
							writeOffset += 4;

							System.arraycopy(pps, 0, prefix, writeOffset, pps.length);
							writeOffset += pps.length;
						}
					}

					H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(dataBuffer, 5);
					if (configInfo != null)
					{
						videoInfo = new MediaCodecInfoVideo();
						// Copies everything after the 5 header bytes up to the array's end, using
						// the array length rather than size.
						byte[] configData = new byte[dataBuffer.length - 5];
						System.arraycopy(dataBuffer, 5, configData, 0, configData.length);

						videoInfo.setCodecId(videoCodec);
						videoInfo.setVideoLevel(configInfo.levelIDC);
						videoInfo.setVideoProfile(configInfo.profileIDC);
						videoInfo.setVideoWidth(configInfo.width);
						videoInfo.setVideoHeight(configInfo.height);
						videoInfo.setDisplayWidth(configInfo.displayWidth);
						videoInfo.setDisplayHeight(configInfo.displayHeight);
						videoInfo.setFrameRate(configInfo.frameRate);
						videoInfo.setCodecConfig(configData);
					}

					// Setup happens at the first config packet, so videoInfo is already filled
					// when setupEncoder reads the frame rate. Buffers are allocated before the
					// encoder is added.
					if (decoderSetupPending)
					{
						createVideoDecoder(videoCodec);
						decoderSetupPending = false;
					}

					if (encoderSetupPending)
					{
						allocateEncoderBuffers();
						setupEncoder(videoCodec);
						encoderSetupPending = false;
					}

					// Every config packet is passed to the decoder, not only the first one.
					long configStatus = nativeSession.videoDecoderDecodeCodecConfig(instance, dataBuffer, 5, size - 5);
					doNativeLogging();

					if (configStatus != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(3 + 87, "") + getContextStr() + Base64.getChars("", 31 * 11) + configStatus);

					// Config packets are never decoded as frames, and they are not queued for
					// replacement here.
					continue;
				}

				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
				int frameType = FLVUtils.getVideoFrameType(amfPacket);

				// The dump is written only after a config packet has built the prefix.
				if (prefix != null && outputFile != null)
				{
					// FLV frame types: 1 key, 2 inter, 3 disposable inter
					switch (frameType)
					{
						case 1:
							prefix[5] = (byte) (0x10);
							break;
						case 2:
							prefix[5] = (byte) (0x30);
							break;
						case 3:
							prefix[5] = (byte) (0x50);
							break;
					}
					
					// The whole prefix, including SPS and PPS, goes before every frame in the
					// dump.
					outputFile.write(prefix);
					
					// Walks the 4-byte length-prefixed NAL units after the 5-byte header and
					// writes each one behind a start code instead of its length. Example with size
					// 19 and a length of 10 read at 5..8: bytes 9..18 are written and count
					// reaches 19. A length running past size stops the walk.
					int count = 5;
					do
					{
						if (count + 4 > size)
							break;

						int len = BufferUtils.byteArrayToInt(dataBuffer, count, 4);
						count += 4;
						if (count + len > size)
							break;

						outputFile.write(prefix, 0, 4);
						outputFile.write(dataBuffer, count, len);

						count += len;
					} while (count < size);
				}
				
				long destTimecode = 0;
				long encoderIndex = 0;
				long requestOutputFrameNumber = 0;
				long actualOutputFrameNumber = 0;

				List<TranscoderPacket> tempPacketList = new ArrayList<TranscoderPacket>();
				
				// The payload after the tag header goes to the decoder with the absolute timecode.
				// The source packet is queued so a later encoded output can replace its data.
				nativeSession.videoDecoderAddFrame(instance, dataBuffer, 5, size - 5, timecode, frameType);
				doNativeLogging();
				
				pendingPacketList.add(amfPacket);

				// decode as many frames as are available
				TranscoderLongByReference asyncHandleRef = new TranscoderLongByReference();
				boolean frameHandled = false;
				boolean isDone = false;

				// asyncHandleRef is cleared on each pass before the decode fills it. The loop ends
				// only on a pass whose result has bit 1 set. When bits 2 and 4 are both set, a
				// decoded frame is moved to the encoder, and the loop keeps going.
				do
				{
					asyncHandleRef.value = 0;
					nativeSession.videoDecoderDecode(instance, requestOutputFrameNumber, asyncHandleRef);
					doNativeLogging();
					
					AMFPacket sourcePacket = null;

					if ((asyncHandleRef.value & 1L) == 1L)
					{
						frameHandled = true;
						isDone = true;
					}
					
					if ((asyncHandleRef.value & 2L) == 2L && (asyncHandleRef.value & 4L) == 4L)
					{
						boolean isLastPacket = (asyncHandleRef.value & 8L) == 8L;

						// The oldest pending packet is read but not removed; it is removed only
						// when an encoded output replaces its data.
						sourcePacket = pendingPacketList.get(0);

						boolean isInKeyFrame = FLVUtils.isVideoKeyFrame(sourcePacket);

						// The encoder frame type is 1 when the packet just added is a key frame,
						// otherwise 2.
						int videoFrameType = isKeyFrame ? 1 : 2;

						try
						{
							nativeSession.videoDecoderTransferFrame(instance, requestOutputFrameNumber, requestOutputFrameNumber);
							doNativeLogging();

						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.toString(-13 - 43, "") + e.toString());
						}

						long vencAsyncHandle = 0;

						long encStatus = nativeSession.videoEncoderAddFrame(instance, encoderIndex, requestOutputFrameNumber, actualOutputFrameNumber, videoFrameType);
						doNativeLogging();

						if (encStatus != 0)
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.getChars("", 1056 / 182) + name + Base64.getChars("", 76 + 28) + encStatus);

						// Encoded frames collect in tempPacketList, which is rebuilt into packets
						// after the loop.
						encStatus = nativeSession.videoEncoderGetEncodedFrames(instance, encoderIndex, tempPacketList);
						doNativeLogging();

						if (encStatus != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.getChars("", -23 - 4) + name + Base64.getChars("", 45 * 7) + encStatus);
						}

						frameHandled = true;
					}
					
				} while (!frameHandled || !isDone);

				for (TranscoderPacket packet : tempPacketList)
				{
					// On the first encoded packet after a config packet, the SPS and PPS are
					// pulled from the encoded frame and the config packet gets a new sequence
					// header with first byte 0x17 (7 + 16) and packet type 0. videoConfigPacket is
					// cleared whether or not this succeeds, so it is tried only once.
					if (videoConfigPacket != null)
					{
						if (packet.buffer != null && packet.len > 0)
						{
							RTPPacketCodecConfigInfo nfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int) packet.len);
							if (nfo != null)
							{
								byte[] dataBuffer2 = H264Utils.codecConfigInfoToAVCC(nfo);
								if (dataBuffer2 != null)
								{
									H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(dataBuffer2, 0);
									if (configInfo != null)
									{
										MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
										videoInfo.setCodecId(videoCodec);
										videoInfo.setVideoLevel(configInfo.levelIDC);
										videoInfo.setVideoProfile(configInfo.profileIDC);
										videoInfo.setVideoWidth(configInfo.width);
										videoInfo.setVideoHeight(configInfo.height);
										videoInfo.setDisplayWidth(configInfo.displayWidth);
										videoInfo.setDisplayHeight(configInfo.displayHeight);
										videoInfo.setFrameRate(configInfo.frameRate);
										videoInfo.setCodecConfig(dataBuffer2);

										byte[] configBuffer = new byte[5 + dataBuffer2.length];
										
										configBuffer[0] = (byte) (videoCodec + 16);
										configBuffer[1] = 0;
										configBuffer[2] = (byte) ((timecodeOffset >> 16) & 0xff);
										configBuffer[3] = (byte) ((timecodeOffset >> 8) & 0xff);
										configBuffer[4] = (byte) (timecodeOffset & 0xff);
										System.arraycopy(dataBuffer2, 0, configBuffer, 5, dataBuffer2.length);
										
										videoConfigPacket.setDataBuffer(configBuffer);
									}
								}
							}
						}
						
						videoConfigPacket = null;
					}
					
					// Header byte is codec plus frameType shifted left by 4; for example, frame
					// type 2 gives 7 + 32 = 0x27, and byte 1 = 1 marks NAL unit data. Each output
					// replaces the oldest pending source packet. Sources left without output stay
					// queued, and their count is printed at the end.
					if (packet.buffer != null && packet.len > 0 && pendingPacketList.size() > 0)
					{
						byte[] mediaBuffer2 = new byte[5 + packet.buffer.length];
						
						mediaBuffer2[0] = (byte) (videoCodec + (packet.frameType << 4));
						mediaBuffer2[1] = 1;
						mediaBuffer2[2] = (byte) ((timecodeOffset >> 16) & 0xff);
						mediaBuffer2[3] = (byte) ((timecodeOffset >> 8) & 0xff);
						mediaBuffer2[4] = (byte) (timecodeOffset & 0xff);
						System.arraycopy(packet.buffer, 0, mediaBuffer2, 5, packet.buffer.length);
						
						AMFPacket amfPacket2 = pendingPacketList.remove(0);
						amfPacket2.setDataBuffer(mediaBuffer2);
					}
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.toString(108 / 33, "") + getContextStr() + Base64.getChars("", -5 - -31) + e.toString());
		}

		// The file is closed whether processing finished or failed; a close error is ignored.
		if (outputFile != null)
		{
			try
			{
				outputFile.close();
			}
			catch (Exception e)
			{
			}

			outputFile = null;
		}

		long endTime = System.currentTimeMillis();
		
		System.out.println(Base64.getChars("", 117 - 114) + getContextStr() + FileChunk.toString(49 - -30, "") + pendingPacketList.size() + Base64.getChars("", 56 + 45) + (endTime - startTime));
		
		
		return;
	}
	
	/**
	 * Returns null instead of throwing when the key is missing, holds the wrong type, or
	 * jsonObject is null.
	 */
	public JSONObject safeGetJSONObject(JSONObject jsonObject, String name)
	{
		JSONObject jjo = null;
		try
		{
			jjo = jsonObject.getJSONObject(name);
		}
		catch (Exception e)
		{
		}
		return jjo;
	}
	
	/**
	 * Same null-on-failure behaviour as safeGetJSONObject, but for a string value.
	 */
	public String safeGetJSONString(JSONObject jsonObject, String name)
	{
		String js = null;
		try
		{
			js = jsonObject.getString(name);
		}
		catch (Exception e)
		{
		}
		return js;
	}
	
	/**
	 * Fills videoTranscoderSettings from the JSON in transcoderData and changes only the fields
	 * whose values are valid. Fields that are absent or invalid keep the defaults set by the
	 * caller.
	 */
	public void parseTranscoderData(TranscoderNativeVODTranscoderSettings videoTranscoderSettings, String contextStr)
	{
		try
		{
			String jsonString = transcoderData;
			if (!jsonString.startsWith(""))
			{
				jsonString = "" + jsonString + "";
			}
			jsonString = jsonString.replace("", "");
			JSONObject jsonObject = new JSONObject(jsonString);
			System.out.println(Base64.getChars("", -24 - 19) + jsonObject.toString());
			JSONObject videoEncodeSettings = null;
			JSONObject videoSizeSettings = null;
			// Looks up the nested objects: destination, then video encode, then frame size. Each
			// lookup may return null, and every later block checks for null first. The lookups
			// whose results are not assigned have no effect.
			JSONObject destinationSettings = safeGetJSONObject(jsonObject, Base64.getChars("", 35 * 5));
			if (destinationSettings != null)
			{
				safeGetJSONObject(destinationSettings, FileChunk.toString(27 * 13, ""));
				videoEncodeSettings = safeGetJSONObject(destinationSettings, Base64.getChars("", -21 - -7));
				if (videoEncodeSettings != null)
				{
					safeGetJSONObject(videoEncodeSettings, Base64.getChars("", 592 / 109));
					videoSizeSettings = safeGetJSONObject(videoEncodeSettings, FileChunk.toString(100 + 59, ""));
				}
			}
			if (videoEncodeSettings != null)
			{
				// Two name prefixes map to the codec values -1 and -2. Any other name goes through
				// videoCodecStringToId, and a -1 result there is logged and leaves the codec
				// unchanged.
				String codec = safeGetJSONString(videoEncodeSettings, Base64.getChars("", 241 / 38));
				if (codec != null)
				{
					if (codec.toLowerCase().startsWith(FileChunk.toString(-34 - -35, "")))
					{
						videoTranscoderSettings.videoCodec = -1;
					}
					else if (codec.toLowerCase().startsWith(Base64.getChars("", 56 + 10)))
					{
						videoTranscoderSettings.videoCodec = -2;
					}
					else
					{
						int videoCodec = FLVUtils.videoCodecStringToId(codec);
						if (videoCodec == -1)
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.toString(-9 - -53, "") + getContextStr() + Base64.getChars("", 35 * 27) + codec);
						}
						else
						{
							videoTranscoderSettings.videoCodec = videoCodec;
						}
					}
				}
				// One prefix selects profile 2 and another selects 0. Anything else is logged and
				// leaves the profile unchanged.
				String profile = safeGetJSONString(videoEncodeSettings, FileChunk.toString(11 * 55, ""));
				if (profile != null)
				{
					String profileMatchStr = profile.toLowerCase();
					if (profileMatchStr.startsWith(Base64.getChars("", 45 * 53)))
					{
						videoTranscoderSettings.videoProfile = 2;
					}
					else if (profileMatchStr.startsWith(FileChunk.toString(81 + 92, "")))
					{
						videoTranscoderSettings.videoProfile = 0;
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 402 / 58) + getContextStr() + FileChunk.toString(17 * 41, "") + profileMatchStr);
					}
				}
				String bitrateStr = safeGetJSONString(videoEncodeSettings, Base64.getChars("", 31 * 35));
				if (bitrateStr != null)
				{
					int bitrate = 0;
					// A value starting with the checked prefix is skipped without any change. Text
					// that is not a number leaves bitrate at 0, so it logs both the parse warning
					// and the not-positive warning. For example, "abc" produces two warnings.
					if (!bitrateStr.trim().startsWith(FileChunk.toString(13 * 13, "")))
					{
						try
						{
							bitrate = Integer.parseInt(bitrateStr);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(117 - 9, "") + getContextStr() + Base64.getChars("", 17 * 53) + bitrateStr);
						}
						if (bitrate > 0)
						{
							videoTranscoderSettings.videoBitrate = bitrate;
						}
						else
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(784 / 204, "") + getContextStr() + Base64.getChars("", 100 - 76) + bitrateStr);
						}
					}
				}
				if (videoSizeSettings != null)
				{
					String widthStr = safeGetJSONString(videoSizeSettings, Base64.getChars("", 61 - 38));
					String heightStr = safeGetJSONString(videoSizeSettings, Base64.getChars("", 41 * 53));
					String fitModeStr = safeGetJSONString(videoSizeSettings, FileChunk.toString(15 * 25, ""));
					int width = 0;
					if (widthStr != null)
					{
						try
						{
							width = Integer.parseInt(widthStr);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(11 * 35, "") + getContextStr() + FileChunk.toString(49 - 19, "") + widthStr);
						}
					}
					int height = 0;
					if (heightStr != null)
					{
						try
						{
							height = Integer.parseInt(heightStr);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(100 - 32, "") + getContextStr() + Base64.getChars("", 560 / 145) + heightStr);
						}
					}
					// A fit mode id of 0 or less is logged and ignored.
					if (fitModeStr != null)
					{
						int fitMode = TranscoderStreamUtils.frameSizeFitModeToId(fitModeStr);
						if (fitMode <= 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(15 * 43, "") + getContextStr() + FileChunk.toString(171 / 47, "") + fitModeStr);
						}
						if (fitMode > 0)
						{
							videoTranscoderSettings.videoFitMode = fitMode;
						}
					}
					// Width and height are applied only together. For example, width "640" with no
					// height leaves both at 0, and transcode then skips transcoding.
					if (width > 0 && height > 0)
					{
						videoTranscoderSettings.videoWidth = width;
						videoTranscoderSettings.videoHeight = height;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, such as malformed JSON, is logged here. Fields set before the failure
			// keep their new values.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 41 * 55) + getContextStr() + Base64.getChars("", 311 / 91) + e.toString());
		}
	}

	/**
	 * Single-call path. It parses the settings, gathers every video frame as a native input
	 * packet, runs one native transcode between init and shutdown, and writes the outputs back
	 * into the source packets by index. Unless the settings name codec 7 with positive width,
	 * height and bitrate, no packet is changed, and only the final summary is logged.
	 */
	public void transcode(List<AMFPacket> amfPacketList)
	{
		long startTime = System.currentTimeMillis();
		
		AMFPacket videoConfigPacket = null;
		
		List<TranscoderPacket> inputPacketList = new ArrayList<TranscoderPacket>();
		List<TranscoderPacket> outputPacketList = new ArrayList<TranscoderPacket>();
		List<AMFPacket> amfPacketList2 = new ArrayList<AMFPacket>();

		TranscoderNativeVODTranscoderSettings videoTranscoderSettings = new TranscoderNativeVODTranscoderSettings();
		// Defaults: codec -1 means no transcoding unless the JSON sets a codec, fit mode is 5, and
		// size and bitrate are 0 until the JSON supplies them.
		videoTranscoderSettings.videoCodec = -1;
		videoTranscoderSettings.videoImplementation = 0;
		videoTranscoderSettings.videoGPUID = -1;
		videoTranscoderSettings.videoProfile = 0;
		videoTranscoderSettings.videoFitMode = 5;
		videoTranscoderSettings.videoWidth = 0;
		videoTranscoderSettings.videoHeight = 0;
		videoTranscoderSettings.videoBitrate = 0;
		videoTranscoderSettings.videoHeader = null;

		if (transcoderData != null)
		{
			parseTranscoderData(videoTranscoderSettings, transcoderData);
		}

		if (videoTranscoderSettings.videoCodec != -1)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.toString(54 - 16, "") + getContextStr() + Base64.getChars("", 124 - 105) + FLVUtils.videoCodecToString(videoTranscoderSettings.videoCodec) + Base64.getChars("", 57 + 54) + videoTranscoderSettings.videoWidth + "" + videoTranscoderSettings.videoHeight + FileChunk.toString(23 - 11, "") + videoTranscoderSettings.videoBitrate);
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.getChars("", 33 + 7) + getContextStr() + Base64.getChars("", 37 * 13) + FileChunk.toString(61 * 31, ""));
		}

		// only H.264 (codec 7) with a full size and bitrate is transcoded
		if (videoTranscoderSettings.videoCodec == 7 && videoTranscoderSettings.videoWidth > 0 && videoTranscoderSettings.videoHeight > 0 && videoTranscoderSettings.videoBitrate > 0)
		{

			try
			{
				for (AMFPacket amfPacket : amfPacketList)
				{
					int type = amfPacket.getType();
					if (type != 9)
						continue;
	
					// Adds the tag's composition time offset to the absolute timecode, so the
					// native side gets the presentation time.
					long timecode = amfPacket.getAbsTimecode() + FLVUtils.getVideoTimecodeOffset(amfPacket);
					int size = amfPacket.getSize();
					byte[] dataBuffer = amfPacket.getData();
					
					boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
	
					if (isVideoCodecConfig)
					{
						videoConfigPacket = amfPacket;
						
						// Header for the native side: a start code plus SPS, then a start code
						// plus the first PPS, with no delimiter, unlike transcode2. Example: a
						// 20-byte SPS and a 4-byte PPS give 32 bytes. A later config packet
						// overwrites this header.
						H264CodecConfigParts h264ConfigParts = H264Utils.breakApartAVCC(dataBuffer, 5, size - 5);
						if (h264ConfigParts != null && h264ConfigParts.ppss.size() > 0)
						{
							byte[] pps = (byte[]) h264ConfigParts.ppss.get(0);
							int prefixBufferSize = 4 + h264ConfigParts.sps.length + 4 + pps.length;
							
							videoTranscoderSettings.videoHeader = new byte[prefixBufferSize];
				    
							int writeOffset = 0;
							videoTranscoderSettings.videoHeader[writeOffset + 3] = 1;
							writeOffset += 4;
				    
							System.arraycopy(h264ConfigParts.sps, 0, videoTranscoderSettings.videoHeader, writeOffset, h264ConfigParts.sps.length);
							writeOffset += h264ConfigParts.sps.length;
				    
							videoTranscoderSettings.videoHeader[writeOffset + 3] = 1;
							writeOffset += 4;
				    
							System.arraycopy(pps, 0, videoTranscoderSettings.videoHeader, writeOffset, pps.length);
							writeOffset += pps.length;
						}
						continue;
					}
	
					// The input packet refers to the packet's own array at offset 5.
					// amfPacketList2 records the source at the same index so outputs can be
					// matched back.
					TranscoderPacket inputPacket = new TranscoderPacket();
					inputPacket.buffer = dataBuffer;
					inputPacket.offset = 5;
					inputPacket.len = size - 5;
					inputPacket.timecode = timecode;
					inputPacket.frameType = FLVUtils.getVideoFrameType(amfPacket);
					inputPacketList.add(inputPacket);
					amfPacketList2.add(amfPacket);
				}
			}
			catch (Exception e)
			{
				// An exception here ends collection early, but the frames already collected are
				// still transcoded below.
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(1525 / 218, "") + getContextStr() + FileChunk.toString(53 * 9, "") + e.toString());
			}
			
			try
			{
				// init builds a new native instance for this call, and shutdown destroys it after
				// the frames are converted.
				init();
				// convert video packets
				nativeSession.vodTranscodeFrames(instance, videoTranscoderSettings, (TranscoderPacket[]) inputPacketList.toArray(new TranscoderPacket[inputPacketList.size()]), outputPacketList);
				doNativeLogging();

				// shutdown
				shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 31 * 61) + getContextStr() + Base64.getChars("", 13 * 39) + e.toString());
			}

			try
			{
				// rebuild packets
				if (outputPacketList.size() > 0)
				{
					// Outputs must match inputs one to one; on a mismatch, only a warning is
					// logged and every packet keeps its original data.
					if (outputPacketList.size() != amfPacketList2.size())
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(25 + 59, "") + this.getContextStr() + Base64.getChars("", 639 / 200) + amfPacketList2.size() + Base64.getChars("", 112 + 117) + outputPacketList.size());
					}else
					{
						int videoCodec = 7;

						if (videoConfigPacket != null)
						{
							TranscoderPacket firstOutputPacket = outputPacketList.get(0);
							if (firstOutputPacket != null)
							{
								// Output buffers are read as starting with 5 header bytes, so the
								// SPS and PPS are extracted from offset 5 of the first output. The
								// config packet then gets a sequence header with first byte 0x17
								// and packet type 0.
								RTPPacketCodecConfigInfo nfo = H264Utils.extractCodecConfigFromFrame(firstOutputPacket.buffer, 5, firstOutputPacket.buffer.length - 5);
								if (nfo != null)
								{
									byte[] dataBuffer2 = H264Utils.codecConfigInfoToAVCC(nfo);
									if (dataBuffer2 != null)
									{
										long timecodeOffset = 0;
										byte[] mediaBuffer2 = new byte[5 + dataBuffer2.length];
										
										mediaBuffer2[0] = (byte) (videoCodec + 16);
										mediaBuffer2[1] = 0;
										mediaBuffer2[2] = (byte) ((timecodeOffset >> 16) & 0xff);
										mediaBuffer2[3] = (byte) ((timecodeOffset >> 8) & 0xff);
										mediaBuffer2[4] = (byte) (timecodeOffset & 0xff);
										System.arraycopy(dataBuffer2, 0, mediaBuffer2, 5, dataBuffer2.length);
										
										videoConfigPacket.setDataBuffer(mediaBuffer2);
									}
								}
							}
						}
						
						int outputPacketListLen = outputPacketList.size();
						for (int i=0; i<outputPacketListLen; i++)
						{
							AMFPacket amfPacket = amfPacketList2.get(i);
							
							TranscoderPacket outputPacket = outputPacketList.get(i);
								
							long timecodeOffset = 0;
							
							// The 5 header bytes are written into each output buffer in place, and
							// that buffer becomes the data of the source packet at the same index.
							// For example, frame type 1 gives 7 + 16 = 0x17.
							outputPacket.buffer[0] = (byte) (videoCodec + (outputPacket.frameType << 4));
							outputPacket.buffer[1] = 1;
							outputPacket.buffer[2] = (byte) ((timecodeOffset >> 16) & 0xff);
							outputPacket.buffer[3] = (byte) ((timecodeOffset >> 8) & 0xff);
							outputPacket.buffer[4] = (byte) (timecodeOffset & 0xff);
							
							amfPacket.setDataBuffer(outputPacket.buffer);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(25 - 27, "") + this.getContextStr() + FileChunk.toString(19 * 19, "") + e.toString());
			}
		}

		long endTime = System.currentTimeMillis();

		// Summary line with the input count, output count and elapsed milliseconds.
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.toString(37 * 25, "") + this.getContextStr() + FileChunk.toString(97 - 2, "") + inputPacketList.size() + FileChunk.toString(60 - -43, "") + outputPacketList.size() + Base64.getChars("", 57 - -47) + (endTime - startTime));
	}

}
