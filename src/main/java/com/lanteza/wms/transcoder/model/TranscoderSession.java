/*
 * Runs one live-stream transcoding session. init builds encoder, data and sort workers for each
 * enabled destination plus the shared source decoders, reads lag thresholds from the transcoder's
 * properties and opens a native session. Packets then arrive through handlePacket and
 * handleOnMetadata, which set up destinations on first use, record source codecs and bitrates,
 * feed the optional packet sorter, and route audio and video to the decoders and data to the data
 * encoders. About once a second, updateBehindFilter averages how long the oldest queued packet has
 * waited and switches frame-skip or decode filters when the session falls behind. init must run
 * before packets flow, and shutdown tears everything down in a fixed order.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession
{
	/**
	 * Levels of the video behind filter, from no skipping up to no video decoding.
	 * updateBehindFilter picks one by comparing the averaged delay against behindThreshold1..5,
	 * and behindVideoFilterName gives each level its log label.
	 */
	public static final int BEHINDFILTER_VIDEO_ALL = 0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
	public static final int BEHINDFILTER_VIDEO_OFF = 255;

	/**
	 * Levels of the audio behind filter: either all audio is decoded or audio decoding is switched
	 * off once behindAudioThreshold is reached.
	 */
	public static final int BEHINDFILTER_AUDIO_ALL = 0;
	public static final int BEHINDFILTER_AUDIO_OFF = 255;

	/**
	 * Indexes into the array returned by getEncoderCounts. TRANSCODERCOUNT_TOTAL is the array
	 * length, not a slot.
	 */
	public static final int TRANSCODERCOUNT_AUDIO = 0;
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;

	/**
	 * Guards the source bitrate and codec fields, the packet counters, lastPacketReceived and
	 * sessionActiveTimeout. Every getter and setter for those fields takes this lock, and getLock
	 * exposes it to other classes.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds that shutdownWorkers waits for deactivated workers to stop running before it
	 * gives up on them.
	 */
	private int shutdownTimeout = 3000;

	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder transcoder = null;
	/**
	 * Native instance handle returned by createInstance. Zero means no instance exists, either
	 * because creation failed or because shutdown has destroyed it.
	 */
	private long nativeHandle = 0;

	private TranscoderStream transcoderStream = null;

	private TranscoderWorkerVideoDecoder videoDecoder = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	private TranscoderWorkerAudioDecoder audioDecoder = null;

	/**
	 * Worker maps keyed by destination name. A destination that has no video, audio or data part
	 * gets no entry in the matching map, but every enabled destination gets a sort adder.
	 */
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoders = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoders = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoders = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdders = new HashMap<String, TranscoderWorkerSortAdder>();

	private Map<String, TranscoderSessionDestination> destinations = new HashMap<String, TranscoderSessionDestination>();
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData sessionData = new TranscoderSessionData();

	/**
	 * Stays true until the first handlePacket or handleOnMetadata call has tried initDestinations.
	 * It is cleared even if that attempt throws, so destination init is never retried.
	 */
	private boolean pendingDestinationInit = true;

	/**
	 * Created only when the transcoder has packet sorting enabled; otherwise it stays null, which
	 * is why every use is null-checked.
	 */
	private TranscoderPacketSorterSession packetSorter = null;

	/**
	 * State for the behind check. lastCheckTime throttles checks to one per behindCheckInterval
	 * milliseconds. frameDelays is a five-slot ring of delay samples whose running total is
	 * delaySum, and delayCount counts every sample taken so far.
	 */
	private long lastCheckTime = -1;
	private long behindCheckInterval = 1000;
	private long[] frameDelays = new long[5];
	private long delaySum = 0;
	private long delayCount = 0;

	private boolean disableBehindFilter = false;
	/**
	 * Delay thresholds in milliseconds for the video filter levels and for switching audio off.
	 * init can override each one from properties. A value of zero or less disables that level.
	 */
	private int behindThreshold1 = 1500;
	private int behindThreshold2 = 2500;
	private int behindThreshold3 = 3500;
	private int behindThreshold4 = 4000;
	private int behindThreshold5 = 6000;
	private int behindAudioThreshold = 6000;

	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	/**
	 * The filter levels currently applied. Settings are pushed to the decoders and encoders only
	 * when a newly computed level differs from these.
	 */
	private int currentVideoFilter = 0;
	private int currentAudioFilter = 0;
	private boolean sessionFlag = true;

	/**
	 * Source bitrates, which stay -1 until known. They come from stream metadata, RTP tracks or
	 * the bitrate calculator, whichever supplies them first. The matching Available flag marks a
	 * bitrate as settled, so later sources do not overwrite it.
	 */
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;

	/**
	 * Source codec ids, which stay -1 until handlePacket first learns them. After that they never
	 * change.
	 */
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;

	/**
	 * True means the unsupported-codec warning has not been logged yet. isSupportedCodec clears it
	 * after the first warning, so each kind warns at most once per session.
	 */
	private boolean audioCodecWarned = true;
	private boolean videoCodecWarned = true;

	/**
	 * Maps a native log context key (context type followed by context index) to an extra id that
	 * doNativeLogging appends to the log context. Filled through addLogContextMap.
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();

	private long audioPacketsProcessed = 0;
	private long videoPacketsProcessed = 0;
	/**
	 * System time of the last audio or video packet handed to a decoder, or -1 if none has been.
	 * isSessionActive compares it against sessionActiveTimeout, which is in milliseconds.
	 */
	private long lastPacketReceived = -1;
	private long sessionActiveTimeout = 500;

	// When enabled, the measured delay cycles through the behind thresholds in fixed windows
	int cycleWindowMs = 20000;
	/**
	 * cycleWindowStart is -1 until the first cycled check. cycleIndex picks the position in an
	 * eleven-step sequence of threshold values. No code here sets cycleBehindDelays, so cycling is
	 * off unless something else sets it.
	 */
	long cycleWindowStart = -1;
	int cycleIndex = 0;
	boolean cycleBehindDelays = false;

	/**
	 * The order matters here. Properties are read first, then the native instance is created, then
	 * the sorter is started. All worker objects and encode sessions are created before any of them
	 * is initialized, and the source decoders are initialized before the destination encoders.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		this.transcoder = transcoder;
		this.transcoderStream = transcoderStream;

		bitrateCalculator.init(transcoder, transcoderStream);

		WMSProperties properties = transcoder.getProperties();
		// Each property falls back to the field's current value, so any threshold that is not
		// configured keeps its default.
		disableBehindFilter = properties.getPropertyBoolean(FileChunk.toString(3 - 50, ""), disableBehindFilter);
		behindThreshold1 = properties.getPropertyInt(Base64.getChars("", 27 - 42), behindThreshold1);
		behindThreshold2 = properties.getPropertyInt(Base64.getChars("", 347 / 78), behindThreshold2);
		behindThreshold3 = properties.getPropertyInt(Base64.getChars("", 24 - -53), behindThreshold3);
		behindThreshold4 = properties.getPropertyInt(Base64.getChars("", 55 + 91), behindThreshold4);
		behindThreshold5 = properties.getPropertyInt(Base64.getChars("", 78 - 38), behindThreshold5);
		behindAudioThreshold = properties.getPropertyInt(FileChunk.toString(59 + 62, ""), behindAudioThreshold);

		try
		{
			nativeHandle = nativeSession.createInstance();
			// Flushes any native log output produced while the instance was being created, whether
			// or not creation succeeded.
			doNativeLogging();

			if (nativeHandle == 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 21 * 7));
			else
			{

				String licenseKey = (String)MediaStreamBase.sinfo.get("");

				if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey).indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.toString(109 + 10, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
				{
					// Answers the native session's license challenge. The 64-bit challenge becomes
					// 8 bytes, and each of 16 steps XORs one of those bytes with a key byte. The
					// starting positions come from challenge bytes 3 and 5, taken as unsigned, so
					// each challenge byte is mixed twice. The result is packed back into a long
					// and handed to the native side.
					TranscoderLongByReference ref = new TranscoderLongByReference();
					nativeSession.getLicenseChallenge(nativeHandle, ref);
					byte[] rk = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte[] ca = BufferUtils.longToByteArray(ref.value);
					int offset1 = ((int)ca[3]) & 0xff;
					int offset2 = ((int)ca[5]) & 0xff;
					for (int i = 0; i < 16; i++)
						ca[(i + offset1) % 8] ^= rk[(i + offset2) % 16];
					nativeSession.setLicenseResponse(nativeHandle, BufferUtils.byteArrayToLong(ca));
				}
			}
		}
		catch (Exception e)
		{
			// A failure while creating the native instance or doing the license exchange is only
			// logged. Setup of the sorter and workers still continues.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", -56 - -62) + e.toString());
			e.printStackTrace();
		}

		// The sorter starts before any destination exists. If sorting is disabled, packetSorter
		// stays null.
		startSorter();

		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();

		int videoEncoderCount = 0;
		int audioEncoderCount = 0;
		int dataEncoderCount = 0;

		Set<Integer> fourccSet = new HashSet<Integer>();

		for (TranscoderStreamDestination destination : destinations)
		{
			// Disabled destinations get no session destination, workers or encode sessions.
			if (!destination.isEnable())
				continue;

			// Destinations are keyed by name, so a later destination with the same name replaces
			// the earlier one in this map and in every worker map.
			TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, destination);
			this.destinations.put(destination.getName(), sessionDestination);

			transcoder.notifySessionDestinationCreate(sessionDestination);
			
			TranscoderStreamDestinationVideo tdv = destination.getVideo();
			if (tdv != null)
			{

				TranscoderWorkerVideoEncoder videoEncoder = new TranscoderWorkerVideoEncoder();
				videoEncoders.put(destination.getName(), videoEncoder);

				TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.addEncodeSession(destination.getName());
				// The encode session shares the encoder worker's lock object, so code that locks
				// either one is serialized with the other.
				sessionVideoEncode.setLock(videoEncoder.getLock());

				// The set collects the distinct output fourcc codes of all video destinations,
				// which the decoder-format choice below depends on.
				fourccSet.add(tdv.getFourcc());
				
				videoEncoderCount++;

				transcoder.notifySessionVideoEncodeCreate(sessionVideoEncode);
			}

			if (destination.getAudio() != null)
			{
				TranscoderWorkerAudioEncoder audioEncoder = new TranscoderWorkerAudioEncoder();
				audioEncoders.put(destination.getName(), audioEncoder);

				TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.addEncodeSession(destination.getName());
				sessionAudioEncode.setLock(audioEncoder.getLock());

				audioEncoderCount++;

				transcoder.notifySessionAudioEncodeCreate(sessionAudioEncode);
			}

			if (destination.getData() != null)
			{
				TranscoderWorkerDataEncoder dataEncoder = new TranscoderWorkerDataEncoder();
				dataEncoders.put(destination.getName(), dataEncoder);

				TranscoderSessionDataEncode sessionDataEncode = sessionData.addEncodeSession(destination.getName());
				sessionDataEncode.setLock(dataEncoder.getLock());

				dataEncoderCount++;

				transcoder.notifySessionDataEncodeCreate(sessionDataEncode);
			}

			TranscoderWorkerSortAdder sortAdder = new TranscoderWorkerSortAdder();
			sortAdders.put(destination.getName(), sortAdder);
		}

		// When every video destination asks for the same fourcc, the source video is told to
		// decode straight into that format. With mixed formats, or no video destinations, the
		// source fourcc is left unchanged.
		if(fourccSet.size() == 1 && transcoderStream.getSource().getVideo() != null)
		{
			int singleFourcc = -1;
			// The set holds exactly one element here, so this loop simply extracts it.
			for(Integer fourcc : fourccSet)
			{
				singleFourcc = fourcc;
			}
			// NV12 is decoded as YV12
			if(singleFourcc == 0x3231564E)
				singleFourcc = 0x32315659;
			transcoderStream.getSource().getVideo().setFourcc(singleFourcc);
		}

		TranscoderStreamSource transcoderStreamSource = transcoderStream.getSource();
		TranscoderStreamSourceVideo transcoderStreamSourceVideo = transcoderStreamSource.getVideo();
		TranscoderStreamSourceAudio transcoderStreamSourceAudio = transcoderStreamSource.getAudio();

		// Buffer counts and encode counts are handed to the shared video and audio session state
		// before any worker is initialized.
		sessionVideo.setDecoderTotalFrames(transcoder.getVideoDecodingBuffers());
		sessionVideo.setEncoderTotalFrames(transcoder.getVideoEncodingBuffers());
		sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
		sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());

		sessionAudio.setDecoderTotalFrames(transcoder.getAudioDecodingBuffers());
		sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
		sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());

		// The decoder and scaler exist only when at least one destination encodes video and the
		// source has video. Otherwise videoDecoder stays null and handlePacket drops video
		// packets.
		if (videoEncoderCount > 0 && transcoderStreamSourceVideo != null)
		{
			videoDecoder = new TranscoderWorkerVideoDecoder();
			videoScaler = new TranscoderWorkerVideoScaler();

			videoDecoder.init(transcoder, transcoderStreamSourceVideo);
			videoScaler.init(transcoder, transcoderStreamSourceVideo);
		}

		// Same rule for audio: no audio encoders or no source audio means no audio decoder, and
		// audio packets are then ignored.
		if (audioEncoderCount > 0 && transcoderStreamSourceAudio != null)
		{
			audioDecoder = new TranscoderWorkerAudioDecoder();
			audioDecoder.init(transcoder, transcoderStreamSourceAudio);
		}

		// Second pass: the workers created earlier are initialized now that the decoders exist.
		// Each destination's init notification fires after its worker's init.
		for (TranscoderStreamDestination destination : destinations)
		{
			if (!destination.isEnable())
				continue;
			TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
			if (destinationVideo != null)
			{
				TranscoderWorkerVideoEncoder videoEncoder = videoEncoders.get(destination.getName());
				if (videoEncoder != null)
					videoEncoder.init(transcoder, destinationVideo);
				transcoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(destination.getName()));
			}

			TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
			if (destinationAudio != null)
			{
				TranscoderWorkerAudioEncoder audioEncoder = audioEncoders.get(destination.getName());
				if (audioEncoder != null)
					audioEncoder.init(transcoder, destinationAudio);
				transcoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(destination.getName()));
			}

			TranscoderStreamDestinationData destinationData = destination.getData();
			if (destinationData != null)
			{
				TranscoderWorkerDataEncoder dataEncoder = dataEncoders.get(destination.getName());
				if (dataEncoder != null)
					dataEncoder.init(transcoder, destinationData);
				transcoder.notifySessionDataEncodeInit(sessionData.getEncode(destination.getName()));
			}

			TranscoderWorkerSortAdder sortAdder = sortAdders.get(destination.getName());
			if (sortAdder != null)
				sortAdder.init(transcoder, destination);

		}

		// Flushes native log output produced while the workers were being set up.
		doNativeLogging();

		IMediaStream mediaStream = transcoder.getStream();
		// Source bitrates are taken from the stream's metadata or RTP tracks right away if the
		// stream already exists.
		if (mediaStream != null)
			extractStreamInfo(mediaStream);
	}

	/**
	 * Pulls pending log statements from the native session and forwards them to the logger. Levels
	 * 1 to 5 map to debug, info, warn, error and fatal; statements with any other level are
	 * dropped.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeHandle, logStatements);
		if (logStatements.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement statement : logStatements)
			{
				String contextStr = Base64.getChars("", 47 * 41);
				// Only statements with a non-negative context type get the transcoder's context
				// string. The extra id from logContextMap is appended only if one was registered
				// for that type and index, for example type 1 with index 2 uses the key "12".
				if (statement.contextType >= 0)
				{
					contextStr = transcoder.getContextStr();

					String contextID = null;
					String contextKey = statement.contextType + "" + statement.contextIndex;
					synchronized (logContextMap)
					{
						contextID = logContextMap.get(contextKey);
					}
					if (contextID != null)
						contextStr += "" + contextID;
				}

				// Replaces a fixed token in the native text with the context string and adds a
				// prefix. The statement object is modified in place.
				statement.statement = Base64.getChars("", 21 * 45) + statement.statement.replace(FileChunk.toString(941 / 140, ""), contextStr);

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

	public Object getLock()
	{
		return lock;
	}

	/**
	 * The sorter runs as a daemon thread, so it cannot keep the JVM alive on its own. Its name is
	 * built from the application context and the stream name.
	 */
	private final void startSorter()
	{
		// sort packets for Destinations
		if (transcoder.isSortPackets())
		{
			String sorterName = transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName();

			packetSorter = new TranscoderPacketSorterSession(this);

			packetSorter.setBufferSize(transcoder.getSortBufferSize());
			packetSorter.setFlushInterval(transcoder.getSortFlushInterval());
			packetSorter.setSorterName(sorterName);
			packetSorter.setName(FileChunk.toString(30 - -35, "") + sorterName);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}

	private final void stopSorter()
	{
		if (packetSorter != null)
			packetSorter.shutdown();
	}

	/**
	 * Called at most once, from the first handlePacket or handleOnMetadata call, under the
	 * pendingDestinationInit flag.
	 */
	private final void initDestinations(IMediaStream stream)
	{
		for (TranscoderSessionDestination destination : destinations.values())
			destination.init(stream);
	}

	private final void shutdownDestinations()
	{
		for (TranscoderSessionDestination destination : destinations.values())
			destination.shutdown();
	}

	private final void resetDestinations()
	{
		for (TranscoderSessionDestination destination : destinations.values())
			destination.reset();
	}

	private final void closeDestinations()
	{
		for (TranscoderSessionDestination destination : destinations.values())
			destination.close();
	}

	/**
	 * Handles a metadata packet. It runs lazy destination init, submits the given system time to
	 * the sorter as a data timecode, feeds the bitrate calculator, and passes the packet to every
	 * active data encoder.
	 */
	public void handleOnMetadata(IMediaStream mediaStream, AMFPacket packet, long systime, boolean ignoreTimecode)
	{
		if (pendingDestinationInit)
		{
			try
			{
				initDestinations(mediaStream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(178 / 41, "") + e.toString());
			}
			// The flag is cleared after the attempt, even when initDestinations threw, so a failed
			// init is not retried on later packets.
			pendingDestinationInit = false;
		}

		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(systime);

		calculateBitrate(mediaStream, packet);
		encodeOnMetadataPacket(mediaStream, packet, systime, ignoreTimecode);
	}

	/**
	 * Packet type 8 is treated as audio and type 9 as video, as in handlePacket, and each is
	 * checked against a fixed list of codec ids. Types 15 and 18 always count as supported, and
	 * any other type counts as unsupported. Empty packets never log a warning.
	 */
	private final boolean isSupportedCodec(AMFPacket packet)
	{
		boolean supported = false;
		switch (packet.getType())
		{
			case 8:
				int audioCodecId = FLVUtils.getAudioCodec(packet);
				supported = (audioCodecId == 10 || audioCodecId == 2 || audioCodecId == 11 || audioCodecId == 7 || audioCodecId == 8);

				if (packet.getSize() > 0)
				{
					if (!supported && audioCodecWarned)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 1476 / 250) + transcoder.getAppInstance().getContextStr() + FileChunk.toString(-7 - -45, "") + FLVUtils.audioCodecToString(audioCodecId));
						audioCodecWarned = false;
					}
				}
				break;
			case 9:
				int videoCodecId = FLVUtils.getVideoCodec(packet);
				supported = (videoCodecId == 7 || videoCodecId == 10 || videoCodecId == 11 || videoCodecId == 9);
				if (packet.getSize() > 0)
				{
					if (!supported && videoCodecWarned)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 19 + 93) + transcoder.getAppInstance().getContextStr() + FileChunk.toString(393 / 67, "") + FLVUtils.videoCodecToString(videoCodecId));
						videoCodecWarned = false;
					}
				}
				break;
			case 15:
			case 18:
				supported = true;
				break;
		}
		return supported;
	}

	/**
	 * Seeds the source bitrates from the stream itself. The metadata data rates are multiplied by
	 * 1024; for example a videodatarate of 500 becomes 512000. RTP track bitrates are used as they
	 * are, and only for a kind that metadata did not already supply.
	 */
	public void extractStreamInfo(IMediaStream mediaStream)
	{
		boolean gotASSI = false;
		boolean gotVSSI = false;
		// The metadata lookup uses the later of the audio and video timecodes. A negative result,
		// meaning no timecode yet, is clamped to 0.
		long tcLookup = Math.max(mediaStream.getAudioTC(), mediaStream.getVideoTC());
		if (tcLookup < 0)
			tcLookup = 0;

		IMediaStreamMetaDataProvider metadata = mediaStream.getMetaDataProvider();
		if (metadata != null)
		{
			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			metadata.onStreamStart(packets, tcLookup);
			if (packets.size() > 0)
			{
				OnMetadataBasic onMetaData = FLVUtils.getOnMetadataData(packets.get(0));
				if (onMetaData != null)
				{
					if (onMetaData.audiodatarate > 0 && !gotASSI)
					{
						synchronized (lock)
						{
							sourceAudioBitrate = (int)(onMetaData.audiodatarate * 1024.0);
							sourceAudioBitrateAvailable = true;
						}

						// Listeners are notified outside the lock, through the synchronized
						// getter.
						transcoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());

						gotASSI = true;
					}

					if (onMetaData.videodatarate > 0 && !gotVSSI)
					{
						synchronized (lock)
						{
							sourceVideoBitrate = (int)(onMetaData.videodatarate * 1024.0);
							sourceVideoBitrateAvailable = true;
						}

						transcoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());

						gotVSSI = true;
					}
				}
			}
		}
		RTPStream rtpStream = mediaStream.getRTPStream();
		if (rtpStream != null)
		{
			RTPTrack videoTrack = rtpStream.getVideoTrack();
			if (videoTrack != null)
			{
				int bitrate = videoTrack.getBitrate();
				if (bitrate > 0 && !gotVSSI)
				{
					synchronized (lock)
					{
						sourceVideoBitrate = bitrate;
						sourceVideoBitrateAvailable = true;
					}

					transcoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());

					gotVSSI = true;
				}
			}
			RTPTrack audioTrack = rtpStream.getAudioTrack();
			if (audioTrack != null)
			{
				int bitrate = audioTrack.getBitrate();
				if (bitrate > 0 && !gotASSI)
				{
					synchronized (lock)
					{
						sourceAudioBitrate = bitrate;
						sourceAudioBitrateAvailable = true;
					}

					transcoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());

					gotASSI = true;
				}
			}
		}

		// Once both bitrates are known, the packet-based calculator is stopped so it does not
		// overwrite them.
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
			bitrateCalculator.setCalculating(false);
	}

	/**
	 * While the calculator is running, every packet is fed to it. On the packet where it finishes,
	 * only bitrates that metadata or RTP did not already supply are filled in from it, and a
	 * notification is sent for each one filled. After that, calls do nothing.
	 */
	public void calculateBitrate(IMediaStream mediaStream, AMFPacket packet)
	{
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(mediaStream, packet);
			if (!bitrateCalculator.isCalculating())
			{
				boolean videoBitrateCalculated = false;
				boolean audioBitrateCalculated = false;
				synchronized (lock)
				{
					if (!sourceVideoBitrateAvailable)
					{
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						sourceVideoBitrateAvailable = true;
						videoBitrateCalculated = true;
					}

					if (!sourceAudioBitrateAvailable)
					{
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						sourceAudioBitrateAvailable = true;
						audioBitrateCalculated = true;
					}
				}

				if (videoBitrateCalculated)
					transcoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());

				if (audioBitrateCalculated)
					transcoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
			}
		}
	}

	/**
	 * Main entry point for each incoming packet. The packet is stamped with the current system
	 * time, that time drives the behind check, the source codecs are recorded, and the packet is
	 * routed by type. Routing errors are logged with the packet type and are not rethrown.
	 */
	public void handlePacket(IMediaStream mediaStream, AMFPacket packet)
	{
		// Called only for its warn-once side effect; the result does not gate routing.
		isSupportedCodec(packet);

		if (pendingDestinationInit)
		{
			try
			{
				initDestinations(mediaStream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(41 - 15, "") + e.toString());
			}
			pendingDestinationInit = false;
		}

		long packetSystemTimecode = System.currentTimeMillis();

		// Runs before routing, so a filter change applies to the packet about to be decoded.
		updateBehindFilter(packetSystemTimecode);

		int packetType = packet.getType();

		synchronized (lock)
		{
			// The codec id announced when the stream was published is preferred. Reading the
			// packet header is the fallback, used only for a packet of the matching kind. The
			// value is latched once it is not -1.
			if (sourceAudioCodec == -1)
			{
				int audioCodecId = mediaStream.getPublishAudioCodecId();
				if (audioCodecId == -1 && packetType == 8)
				{
					audioCodecId = FLVUtils.getAudioCodec(packet);
				}
				if (audioCodecId != -1)
					sourceAudioCodec = audioCodecId;
			}

			if (sourceVideoCodec == -1)
			{
				int videoCodecId = mediaStream.getPublishVideoCodecId();
				if (videoCodecId == -1 && packetType == 9)
				{
					videoCodecId = FLVUtils.getVideoCodec(packet);
				}
				if (videoCodecId != -1)
					sourceVideoCodec = videoCodecId;
			}
		}

		calculateBitrate(mediaStream, packet);

		try
		{
			switch (packetType)
			{
				case 8:

					// The sorter receives the packet's absolute timecode before decoding, even
					// when no decoder exists for that kind.
					if (packetSorter != null)
						packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());

					if (audioDecoder != null)
					{
						// The counters and lastPacketReceived move only when a decoder actually
						// takes the packet, so isSessionActive reflects decoded media only.
						incMediaPacketsAudioProcessed();
						touchMediaPacketsReceived(packetSystemTimecode);
						audioDecoder.handlePacket(mediaStream, packet);
					}

					break;
				case 9:

					if (packetSorter != null)
						packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());

					if (videoDecoder != null)
					{
						incMediaPacketsVideoProcessed();
						touchMediaPacketsReceived(packetSystemTimecode);
						videoDecoder.handlePacket(mediaStream, packet);
					}

					break;
				case 15:
				case 18:

					if (packetSorter != null)
						packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());

					// Data packets skip the decoders and go to every active data encoder as
					// pass-through.
					encodeDataPacket(mediaStream, packet);

					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 1153 / 180) + packetType + Base64.getChars("", 37 * 55) + e.toString());
		}
	}

	/**
	 * Runs at most once per behindCheckInterval, which is 1000 ms, measured by the caller's clock.
	 * Each run samples the lag as the current time minus the system time of the oldest packet
	 * queued for video or audio, with 0 if both queues are empty. It averages the last five
	 * samples and maps the average onto the filter levels.
	 */
	protected void updateBehindFilter(long nowTS)
	{
		if (lastCheckTime < 0 || nowTS - lastCheckTime > behindCheckInterval)
		{
			lastCheckTime = nowTS;

			// lastCheckTime is updated before this return, so a disabled filter still throttles
			// checks but never samples or changes filters.
			if (disableBehindFilter)
				return;

			long olderTS = Long.MAX_VALUE;

			TranscoderAMFPacketHolder videoPeek = sessionVideo.peekPacket();
			if (videoPeek != null)
			{
				if (videoPeek.systime < olderTS)
					olderTS = videoPeek.systime;
			}

			TranscoderAMFPacketHolder audioPeek = sessionAudio.peekPacket();
			if (audioPeek != null)
			{
				if (audioPeek.systime < olderTS)
					olderTS = audioPeek.systime;
			}

			long avgDelay = 0;
			// When cycling is on, the real lag is ignored. A fixed value steps up through 0,
			// thresholds 1 to 5 and the audio threshold, then back down through thresholds 4 to 1,
			// with one step per window of cycleWindowMs (20000 ms) and a log line at each step
			// change.
			if (cycleBehindDelays)
			{
				if (cycleWindowStart < 0)
					cycleWindowStart = nowTS;

				boolean newWindow = false;
				if (nowTS - cycleWindowStart > cycleWindowMs)
				{
					cycleWindowStart = nowTS;
					cycleIndex++;
					newWindow = true;
				}

				switch (cycleIndex % 11)
				{
					case 0:
						avgDelay = 0;
						break;
					case 1:
						avgDelay = behindThreshold1;
						break;
					case 2:
						avgDelay = behindThreshold2;
						break;
					case 3:
						avgDelay = behindThreshold3;
						break;
					case 4:
						avgDelay = behindThreshold4;
						break;
					case 5:
						avgDelay = behindThreshold5;
						break;
					case 6:
						avgDelay = behindAudioThreshold;
						break;
					case 7:
						avgDelay = behindThreshold4;
						break;
					case 8:
						avgDelay = behindThreshold3;
						break;
					case 9:
						avgDelay = behindThreshold2;
						break;
					case 10:
						avgDelay = behindThreshold1;
						break;
				}
				if (newWindow)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.toString(11 * 11, "") + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + FileChunk.toString(-20 - -24, "") + avgDelay);
				}
			}
			else
			{
				avgDelay = olderTS == Long.MAX_VALUE ? 0 : nowTS - olderTS;
			}

			// Ring buffer update: the slot being reused has its old sample subtracted from
			// delaySum before the new one is added, so delaySum always equals the sum of the
			// current samples.
			int delayIndex = (int)(delayCount % frameDelays.length);
			if (delayCount >= frameDelays.length)
				delaySum -= frameDelays[delayIndex];

			delaySum += avgDelay;
			frameDelays[delayIndex] = avgDelay;

			delayCount++;
			// Filters change only from the sixth check onward. For example, samples 1000, 1500,
			// 2000, 2500 and 3000 give a sum of 10000. A sixth sample of 3000 replaces the 1000,
			// making the sum 12000 and the average 2400. With the default thresholds that is at
			// least 1500 but below 2500, so the level becomes SKIP1FRAME.
			if (delayCount > frameDelays.length)
			{
				avgDelay = delaySum / frameDelays.length;

				// compute the video filter
				int behindVideoFilter = TranscoderSession.BEHINDFILTER_VIDEO_ALL;

				// Checks run from the highest threshold down, so the most severe level whose
				// enabled threshold is reached wins.
				if (behindThreshold5 > 0 && avgDelay >= behindThreshold5)
					behindVideoFilter = TranscoderSession.BEHINDFILTER_VIDEO_OFF;
				else if (behindThreshold4 > 0 && avgDelay >= behindThreshold4)
					behindVideoFilter = TranscoderSession.BEHINDFILTER_VIDEO_KEYONLY;
				else if (behindThreshold3 > 0 && avgDelay >= behindThreshold3)
					behindVideoFilter = TranscoderSession.BEHINDFILTER_VIDEO_SKIP4FRAME;
				else if (behindThreshold2 > 0 && avgDelay >= behindThreshold2)
					behindVideoFilter = TranscoderSession.BEHINDFILTER_VIDEO_SKIP2FRAME;
				else if (behindThreshold1 > 0 && avgDelay >= behindThreshold1)
					behindVideoFilter = TranscoderSession.BEHINDFILTER_VIDEO_SKIP1FRAME;

				if (behindVideoFilter != currentVideoFilter)
				{
					// Skip levels keep the decoder filter at 0 and set the skip count on every
					// video encode session. KEYONLY and OFF instead set decoder filter 1 or 255
					// and clear the skip count.
					switch (behindVideoFilter)
					{
						case BEHINDFILTER_VIDEO_ALL:
							sessionVideo.setDecoderFilter(0);
							applyVideoSkipFrames(0);
							break;
						case BEHINDFILTER_VIDEO_SKIP1FRAME:
							sessionVideo.setDecoderFilter(0);
							applyVideoSkipFrames(1);
							break;
						case BEHINDFILTER_VIDEO_SKIP2FRAME:
							sessionVideo.setDecoderFilter(0);
							applyVideoSkipFrames(2);
							break;
						case BEHINDFILTER_VIDEO_SKIP4FRAME:
							sessionVideo.setDecoderFilter(0);
							applyVideoSkipFrames(4);
							break;
						case BEHINDFILTER_VIDEO_KEYONLY:
							sessionVideo.setDecoderFilter(1);
							applyVideoSkipFrames(0);
							break;
						case BEHINDFILTER_VIDEO_OFF:
							sessionVideo.setDecoderFilter(255);
							applyVideoSkipFrames(0);
							break;
					}
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.getChars("", 5 * 19) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + FileChunk.toString(349 / 64, "") + behindVideoFilterName(behindVideoFilter));
					currentVideoFilter = behindVideoFilter;
				}

				// compute the audio filter
				int behindAudioFilter = TranscoderSession.BEHINDFILTER_AUDIO_ALL;
				// Audio has a single threshold. At or above it, the audio decoder filter is set to
				// 255, which matches the BEHINDFILTER_AUDIO_OFF value; below it, the filter is 0.
				if (behindAudioThreshold > 0 && avgDelay >= behindAudioThreshold)
					behindAudioFilter = TranscoderSession.BEHINDFILTER_AUDIO_OFF;

				if (behindAudioFilter != currentAudioFilter)
				{
					switch (behindAudioFilter)
					{
						case BEHINDFILTER_AUDIO_ALL:
							sessionAudio.setDecoderFilter(0);
							break;
						case BEHINDFILTER_AUDIO_OFF:
							sessionAudio.setDecoderFilter(255);
							break;
					}
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.getChars("", 242 / 66) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + FileChunk.toString(15 + 109, "") + behindAudioFilterName(behindAudioFilter));
					currentAudioFilter = behindAudioFilter;
				}

			}
		}
	}

	/**
	 * Applies the same skip count to every video encode session registered with sessionVideo.
	 */
	private final void applyVideoSkipFrames(int skipFrames)
	{
		List<TranscoderSessionVideoEncode> encodeList = sessionVideo.getEncodes();
		for (TranscoderSessionVideoEncode encoder : encodeList)
			encoder.setSkipFrameCount(skipFrames);
	}

	/**
	 * Returns the log label for a video filter level. Values outside the defined levels get a
	 * default label.
	 */
	private final String behindVideoFilterName(int behindVideoFilter)
	{
		String out = Base64.getChars("", 47 * 63);
		switch (behindVideoFilter)
		{
			case TranscoderSession.BEHINDFILTER_VIDEO_ALL:
				out = FileChunk.toString(1355 / 197, "");
				break;
			case TranscoderSession.BEHINDFILTER_VIDEO_SKIP1FRAME:
				out = Base64.getChars("", 174 / 34);
				break;
			case TranscoderSession.BEHINDFILTER_VIDEO_SKIP2FRAME:
				out = Base64.getChars("", 23 * 41);
				break;
			case TranscoderSession.BEHINDFILTER_VIDEO_SKIP4FRAME:
				out = Base64.getChars("", 333 / 73);
				break;
			case TranscoderSession.BEHINDFILTER_VIDEO_KEYONLY:
				out = Base64.getChars("", -57 - 29);
				break;
			case TranscoderSession.BEHINDFILTER_VIDEO_OFF:
				out = FileChunk.toString(-21 - 22, "");
				break;
		}
		return out;
	}

	private final String behindAudioFilterName(int behindAudioFilter)
	{
		String out = FileChunk.toString(93 + 68, "");
		switch (behindAudioFilter)
		{
			case TranscoderSession.BEHINDFILTER_AUDIO_ALL:
				out = Base64.getChars("", 937 / 164);
				break;
			case TranscoderSession.BEHINDFILTER_AUDIO_OFF:
				out = Base64.getChars("", 31 + 12);
				break;
		}
		return out;
	}

	/**
	 * Only data encoders reporting isActive receive the packet. The original system time and the
	 * ignoreTimecode flag are passed through unchanged.
	 */
	protected void encodeOnMetadataPacket(IMediaStream mediaStream, AMFPacket packet, long packetSystemTimecode, boolean ignoreTimecode)
	{
		for (TranscoderWorkerDataEncoder dataEncoder : dataEncoders.values())
		{
			if (dataEncoder.isActive())
				dataEncoder.addPassThroughOnMetadataPacket(packet, packetSystemTimecode, ignoreTimecode);
		}
	}

	protected void encodeDataPacket(IMediaStream mediaStream, AMFPacket packet)
	{
		for (TranscoderWorkerDataEncoder dataEncoder : dataEncoders.values())
		{
			if (dataEncoder.isActive())
				dataEncoder.addPassThroughPacket(packet);
		}
	}

	/**
	 * Deactivates every worker. Only workers whose deactivate returned true are collected for
	 * waiting. With fWaitForShutdown set, the method polls them about once per millisecond until
	 * none is running or shutdownTimeout milliseconds have passed. After a timeout it returns with
	 * workers possibly still running.
	 */
	public void shutdownWorkers(boolean fWaitForShutdown)
	{
		List<ITranscoderWorker> itranscoderList = new ArrayList<ITranscoderWorker>();

		if (videoDecoder != null && videoDecoder.deactivate())
			itranscoderList.add(videoDecoder);
		if (videoScaler != null && videoScaler.deactivate())
			itranscoderList.add(videoScaler);
		if (audioDecoder != null && audioDecoder.deactivate())
			itranscoderList.add(audioDecoder);

		for (TranscoderWorkerVideoEncoder videoEncoder : videoEncoders.values())
		{
			if (videoEncoder.deactivate())
				itranscoderList.add(videoEncoder);
		}

		for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoders.values())
		{
			if (audioEncoder.deactivate())
				itranscoderList.add(audioEncoder);
		}

		for (TranscoderWorkerDataEncoder dataEncoder : dataEncoders.values())
		{
			if (dataEncoder.deactivate())
				itranscoderList.add(dataEncoder);
		}

		// wait for the workers to stop, up to the shutdown timeout
		if (fWaitForShutdown && itranscoderList.size() > 0)
		{
			long lastSysTs = System.currentTimeMillis();
			do
			{
				// The loop iterates over a copy because removing entries from itranscoderList
				// while iterating it directly would throw a ConcurrentModificationException.
				List<ITranscoderWorker> threadCopyList = new ArrayList<ITranscoderWorker>();
				threadCopyList.addAll(itranscoderList);

				for (ITranscoderWorker o : threadCopyList)
				{
					if (!o.isRunning())
						itranscoderList.remove(o);
				}

				long sysTs = System.currentTimeMillis();
				if (sysTs - lastSysTs > shutdownTimeout || itranscoderList.size() <= 0)
					break;

				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
				}
			}
			while (itranscoderList.size() > 0);
		}
	}

	/**
	 * Writes a stop entry for the source video, the source audio and each destination's video and
	 * audio, but only where that configuration has log-stop enabled.
	 */
	private final void logStops()
	{
		TranscoderStreamSource source = transcoderStream.getSource();
		if (source.getVideo() != null)
		{
			if (source.getVideo().isLogStop())
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, FileChunk.toString(445 / 131, ""), "", 200, transcoder.getStreamName());
			}
		}
		if (source.getAudio() != null)
		{
			if (source.getAudio().isLogStop())
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, FileChunk.toString(-78 + 84, ""), "", 200, transcoder.getStreamName());
			}
		}

		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		for (TranscoderStreamDestination destination : destinations)
		{
			if (destination.getVideo() != null)
			{
				if (destination.getVideo().isLogStop())
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.getChars("", 67 - 8) + destination.getName() + Base64.getChars("", 12 + 65), null, Base64.getChars("", 857 / 132), "", 200, transcoder.getStreamName());
				}
			}
			if (destination.getAudio() != null)
			{
				if (destination.getAudio().isLogStop())
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.getChars("", 51 - 26) + destination.getName() + Base64.getChars("", 191 / 43), null, FileChunk.toString(-4 - -9, ""), "", 200, transcoder.getStreamName());
				}
			}
		}
	}

	/**
	 * Resets every session destination. A failure is logged and the session stays up.
	 */
	public void resetStream(IMediaStream mediaStream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.getChars("", 19 + 85) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + "");
		try
		{
			resetDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(30 + 11, "") + e.toString());
		}

	}

	/**
	 * Closes every session destination. The workers and the native instance are left running,
	 * unlike in shutdown.
	 */
	public void close(IMediaStream mediaStream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.getChars("", 98 - 95) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + "");

		try
		{
			closeDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 256 / 44) + e.toString());
		}
	}

	/**
	 * Each teardown step runs in its own try block, so one failure does not skip the later steps.
	 * Workers are waited on before the native instance is destroyed. nativeHandle is zeroed even
	 * when there was no instance, and destinations are shut down last, outside any try block.
	 */
	public void shutdown(IMediaStream mediaStream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.getChars("", 978 / 214) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + "");

		logStops();

		try
		{
			stopSorter();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 398 / 100) + e.toString());
		}

		try
		{
			shutdownWorkers(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", -42 - -15) + e.toString());
		}

		try
		{
			if (nativeHandle != 0)
				nativeSession.destroyInstance(nativeHandle);
			nativeHandle = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(21 * 13, "") + e.toString());
		}

		shutdownDestinations();
	}

	/* Worker Getters */

	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoder;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScaler;
	}

	/* Worker Video Encoder Getters */
	public void putVideoEncoderWorker(String name, TranscoderWorkerVideoEncoder encoderWorker)
	{
		synchronized (videoEncoders)
		{
			videoEncoders.put(name, encoderWorker);
		}
	}

	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String name)
	{
		synchronized (videoEncoders)
		{
			return videoEncoders.get(name);
		}
	}

	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String name)
	{
		synchronized (videoEncoders)
		{
			return videoEncoders.remove(name);
		}
	}

	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> keys = new HashSet<String>();
		synchronized (videoEncoders)
		{
			keys.addAll(videoEncoders.keySet());
		}
		return keys;
	}

	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> output = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized (videoEncoders)
		{
			output.addAll(videoEncoders.values());
		}
		return output;
	}

	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
		TranscoderWorkerDataEncoder encoder = null;
		synchronized (dataEncoders)
		{
			return dataEncoders.get(name);
		}
	}

	public TranscoderWorkerSortAdder getSortAdderWorker(String name)
	{
		TranscoderWorkerSortAdder adder = null;
		synchronized (sortAdders)
		{
			return sortAdders.get(name);
		}
	}

	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> output = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized (dataEncoders)
		{
			output.addAll(dataEncoders.values());
		}
		return output;
	}

	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> output = new ArrayList<TranscoderWorkerSortAdder>();
		synchronized (sortAdders)
		{
			output.addAll(sortAdders.values());
		}
		return output;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> output = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized (audioEncoders)
		{
			output.addAll(audioEncoders.values());
		}
		return output;
	}

	/* Session Destinations */

	public TranscoderSessionDestination getSessionDestination(String name)
	{
		synchronized (destinations)
		{
			return destinations.get(name);
		}
	}

	/**
	 * Removes only the session destination entry. That destination's workers stay in their maps
	 * until they are removed separately.
	 */
	public TranscoderSessionDestination removeSessionDestination(String name)
	{
		synchronized (destinations)
		{
			return destinations.remove(name);
		}
	}

	public Set<String> getSessionDestinationNames()
	{
		Set<String> keys = new HashSet<String>();
		synchronized (destinations)
		{
			keys.addAll(destinations.keySet());
		}
		return keys;
	}

	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> output = new ArrayList<TranscoderSessionDestination>();
		synchronized (destinations)
		{
			output.addAll(destinations.values());
		}
		return output;
	}

	/**
	 * Returns 0 when no native instance exists, including after shutdown.
	 */
	public long getNativeObj()
	{
		return nativeHandle;
	}

	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	/* Session Getters */

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoder;
	}

	public int getWaitForShutdownTimeout()
	{
		return shutdownTimeout;
	}

	/**
	 * Takes effect on the next shutdownWorkers call that waits.
	 */
	public void setWaitForShutdownTimeout(int shutdownTimeout)
	{
		this.shutdownTimeout = shutdownTimeout;
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}

	public long getSourceVideoBitrate()
	{
		synchronized (lock)
		{
			return sourceVideoBitrate;
		}
	}

	public long getSourceAudioBitrate()
	{
		synchronized (lock)
		{
			return sourceAudioBitrate;
		}
	}

	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized (lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized (lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}

	public int getSourceAudioCodec()
	{
		synchronized (lock)
		{
			return sourceAudioCodec;
		}
	}

	public int getSourceVideoCodec()
	{
		synchronized (lock)
		{
			return sourceVideoCodec;
		}
	}

	public void addLogContextMap(String key, String value)
	{
		synchronized (logContextMap)
		{
			logContextMap.put(key, value);
		}
	}

	public long getMediaPacketsAudioProcessed()
	{
		synchronized (lock)
		{
			return audioPacketsProcessed;
		}
	}

	/**
	 * Returns the new count after incrementing. handlePacket calls it for each audio packet handed
	 * to the audio decoder.
	 */
	public long incMediaPacketsAudioProcessed()
	{
		synchronized (lock)
		{
			audioPacketsProcessed++;
			return audioPacketsProcessed;
		}
	}

	public void setMediaPacketsAudioProcessed(long audioPacketsProcessed)
	{
		synchronized (lock)
		{
			this.audioPacketsProcessed = audioPacketsProcessed;
		}
	}

	public long getMediaPacketsVideoProcessed()
	{
		synchronized (lock)
		{
			return videoPacketsProcessed;
		}
	}

	public long incMediaPacketsVideoProcessed()
	{
		synchronized (lock)
		{
			videoPacketsProcessed++;
			return videoPacketsProcessed;
		}
	}

	public void setMediaPacketsVideoProcessed(long videoPacketsProcessed)
	{
		synchronized (lock)
		{
			this.videoPacketsProcessed = videoPacketsProcessed;
		}
	}

	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}

	/**
	 * handlePacket passes the system time it took for the packet, so the timestamp matches the one
	 * the behind check used.
	 */
	public void touchMediaPacketsReceived(long receivedTime)
	{
		synchronized (lock)
		{
			this.lastPacketReceived = receivedTime;
		}
	}

	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized (lock)
		{
			return this.lastPacketReceived;
		}
	}

	public void setMediaPacketsLastReceivedTimecode(long receivedTime)
	{
		synchronized (lock)
		{
			this.lastPacketReceived = receivedTime;
		}
	}

	/**
	 * A session is active only if a packet was decoded within sessionActiveTimeout milliseconds
	 * before sysTimecode. For example, with the default of 500 and the last packet at 1000, a
	 * query at 1500 gives true and one at 1501 gives false. If no packet was ever received, the
	 * result is false.
	 */
	public boolean isSessionActive(long sysTimecode)
	{
		synchronized (lock)
		{
			if (lastPacketReceived < 0)
				return false;
			return (sysTimecode - lastPacketReceived) <= sessionActiveTimeout;
		}
	}

	public long getSessionActiveTimeout()
	{
		synchronized (lock)
		{
			return sessionActiveTimeout;
		}
	}

	public void setSessionActiveTimeout(long sessionActiveTimeout)
	{
		synchronized (lock)
		{
			this.sessionActiveTimeout = sessionActiveTimeout;
		}
	}

	/**
	 * Counts session destinations, which means only the enabled ones that init created, minus any
	 * removed since.
	 */
	public int getDestinationCount()
	{
		int totalDestinations = 0;            // Total output renditions

		synchronized (destinations)
		{
			totalDestinations = destinations.size();
		}

		return(totalDestinations);
	}

	/**
	 * Classifies each destination by whether its audio and video encoders report isEncoderInUse. A
	 * destination where both are in use counts in AUDIOVIDEO, one with only audio in use counts in
	 * AUDIO, and one with only video in use counts in VIDEO; a destination where neither is in use
	 * is not counted. For example, one destination with both in use and one with audio only give
	 * {1, 0, 1}.
	 */
	public int[] getEncoderCounts()
	{
		int[] numActiveEncoders = new int[TRANSCODERCOUNT_TOTAL];
		ITranscoderWorker audio = null;
		ITranscoderWorker video = null;
		boolean audioInUse;
		boolean videoInUse;
		List<String> dests = new ArrayList<String>();

		synchronized (destinations)
		{
			// The names are copied first so the map lock is not held while the encoders are
			// queried.
			dests.addAll(destinations.keySet());
		}

		for (String destName : dests)
		{
			audio = null;
			video = null;

			synchronized (destinations)
			{
				audio = audioEncoders.get(destName);
				video = videoEncoders.get(destName);
			}

			audioInUse = (audio != null) && audio.isEncoderInUse();
			videoInUse = (video != null) && video.isEncoderInUse();

			if (audioInUse && videoInUse)
			{
				numActiveEncoders[TRANSCODERCOUNT_AUDIOVIDEO]++;
			}
			else if (audioInUse)
			{
				numActiveEncoders[TRANSCODERCOUNT_AUDIO]++;
			}
			else if (videoInUse)
			{
				numActiveEncoders[TRANSCODERCOUNT_VIDEO]++;
			}
		}

		return(numActiveEncoders);
	}
}
