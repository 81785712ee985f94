/*
 * Records a live stream for DVR playback. Incoming packets go to a DvrPacketHandler, which calls
 * back into this recorder as its chunk writer. Through those calls the recorder opens a chunk,
 * files packet holders into pending audio, video and data holders, and closes the chunk. When a
 * chunk closes, each pending holder's duration is taken from its timecodes, checked against limits
 * and against the sum of its packet durations, and passed to the DVR manager if recording is on.
 * The pending holders are then cleared so the next startChunk builds fresh ones. init must run
 * before packets arrive, because it reads the settings and pushes them into the handler; packets
 * and metadata are dropped while the license holder is not valid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	// CONSTANTS
	private static final Class<LiveStreamDvrRecorder> ownClass = LiveStreamDvrRecorder.class;
	/**
	 * Class-wide switch for the per-call info lines in sendOnMetadata and startChunk; nothing in
	 * this class sets it.
	 */
	private static boolean debugLogging = false;
	
	// PROPERTIES
	private int chunkLogLimit = 10;

	/**
	 * These five defaults are copied unchanged into the packet handler by
	 * applyPacketHandlerSettings; init may replace each one from the recorder properties first.
	 */
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8 * 1000;
	
	private int maxSaveHolderSize = 500;
	/**
	 * Upper bound on a chunk duration computed from timecodes in endChunk; a larger value is
	 * re-derived from the summed packet durations instead.
	 */
	private int maxPendingDuration = 60 * 1000;
	/**
	 * Largest gap allowed between the audio and video end timestamps in endChunk before both
	 * durations are re-derived from their packet sums.
	 */
	private int timecodeTolerance = 500;
	
	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketLimit = 200;
	
	/**
	 * Forwarded to the packet handler; init logs it only when it is greater than zero.
	 */
	private int packetSortTime = 0;
	
	// INSTANCE FIELDS
	private DvrPacketHandler packetHandler = new DvrPacketHandler();
	/**
	 * Counts the successful chunk info lines logged by endChunk, compared against chunkLogLimit.
	 */
	private int chunkLogCount = 0;
	
	/**
	 * Defaults to this recorder, so the handler's startChunk and addToChunk callbacks land on the
	 * methods below.
	 */
	private IDvrPacketWriter chunkWriter = this;
	
	/**
	 * Open chunk state, null between chunks: startChunk creates these holders, and endChunk or
	 * resetStream discards them. addToChunk dereferences them without a null check, so startChunk
	 * must come first.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;

	/**
	 * Makes codec details get logged once, at the first endChunk; internalResetStream does not set
	 * it back.
	 */
	private boolean codecInfoLogPending = true;
	
	// license
	private LicenseHolder licenseHolder = new LicenseHolder();
		
	private boolean chunkBreakOnPts = true;

	public LiveStreamDvrRecorder() throws LicensingException
	{
	}
	
	/**
	 * Calls super.init first so that getProperties returns this item's properties; each setting
	 * keeps its current default when its property is absent. It then reads the audio, video and
	 * data capability flags into the base class and narrows raw-packet debugging to the allowed
	 * streams. Finally it copies everything into the packet handler and logs a summary of the
	 * effective settings.
	 */
	@Override
	public void init(String appName, String streamName, IApplicationInstance appInstance, DvrRecorderItem properties) 
	{
		super.init(appName, streamName, appInstance, properties);
		
		WMSProperties props = getProperties();
		
		chunkLogLimit = props.getPropertyInt(FileChunk.toString(471 / 101, ""), chunkLogLimit);
		
		packetSortTime = props.getPropertyInt(Base64.getChars("", 1450 / 251), packetSortTime);
		
		chunkDurationMinimum = props.getPropertyInt(Base64.getChars("", -58 - -63), chunkDurationMinimum);
		packetDurationMaximum = props.getPropertyInt(Base64.getChars("", 174 / 33), packetDurationMaximum);
		chunkTargetDuration = props.getPropertyInt(Base64.getChars("", 81 + 15), chunkTargetDuration);
		
		waitForCodecTime = props.getPropertyInt(FileChunk.toString(56 - 42, ""), waitForCodecTime);
		
		maxSaveHolderSize =  props.getPropertyInt(FileChunk.toString(55 * 51, ""), maxSaveHolderSize);
		
		maxPendingDuration =  props.getPropertyInt(Base64.getChars("", 415 / 111), maxPendingDuration);
		
		timecodeTolerance =  props.getPropertyInt(FileChunk.toString(-63 - -60, ""), timecodeTolerance);
		
		super.canRecordAudio =  props.getPropertyBoolean(Base64.getChars("", 938 / 163), super.canRecordAudio);
		super.canRecordVideo =  props.getPropertyBoolean(FileChunk.toString(-2 - 2, ""), super.canRecordVideo);
		super.canRecordData =  props.getPropertyBoolean(FileChunk.toString(287 / 54, ""), super.canRecordData);
		
		// Only an error is logged here; initialisation continues with both capabilities off.
		if (!super.canRecordAudio && !super.canRecordVideo)
			WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.getChars("", 55 + 115), getContextStr()));
		
		
		String rawPacketStreams = props.getPropertyStr(FileChunk.toString(60 - -62, ""), null);
		debugRawPackets = props.getPropertyBoolean(Base64.getChars("", -6 - 54), debugRawPackets);
		// A non-empty stream filter can only turn debugging off, never on; the name passed for
		// matching is appName.
		if (debugRawPackets && !StringUtils.isEmpty(rawPacketStreams))
			debugRawPackets = isStreamNameAllowed(appName, rawPacketStreams);
		debugRawPacketLimit = props.getPropertyInt(FileChunk.toString(51 + 26, ""), debugRawPacketLimit);
		debugTossedHolders = props.getPropertyBoolean(FileChunk.toString(13 * 25, ""), debugTossedHolders);
		
		chunkBreakOnPts =  props.getPropertyBoolean(FileChunk.toString(3 * 5, ""), chunkBreakOnPts);
		
		chunkBreakOnPts =  props.getPropertyBoolean(FileChunk.toString(35 - -33, ""), chunkBreakOnPts);


		audioGroupCount = props.getPropertyInt(Base64.getChars("", -19 - 48), audioGroupCount);
		
		// Must follow every property read, because the handler takes copies of the values at this
		// point; later field changes reach it only on the next apply.
		applyPacketHandlerSettings();
			
		WMSLogger logger = WMSLoggerFactory.getLogger(ownClass);
		if (packetSortTime > 0)
			logger.info(Base64.getChars("", 53 * 45) + getContextStr() + FileChunk.toString(17 * 41, "") + packetSortTime + FileChunk.toString(53 - 43, ""));
		logger.info(FileChunk.toString(1173 / 211, "") + getContextStr() + Base64.getChars("", 56 - 7) + chunkTargetDuration + FileChunk.toString(572 / 147, ""));
		logger.info(FileChunk.toString(21 * 11, "") + getContextStr() + Base64.getChars("", 52 + 33) + waitForCodecTime + FileChunk.toString(51 - 25, ""));
		logger.info(Base64.getChars("", 23 * 37) + getContextStr() + FileChunk.toString(99 + 104, "") + canRecordAudio());
		logger.info(FileChunk.toString(-2 - -3, "") + getContextStr() + Base64.getChars("", 5 * 55) + canRecordVideo());
		
	}
	
	/**
	 * An empty filter allows everything, and an exact string match allows the name. Otherwise the
	 * filter is used as a regular expression that must match the whole name, so "live.*" allows
	 * "live1". An invalid pattern, or a null name that makes matches throw, is caught and yields
	 * false.
	 */
	private final boolean isStreamNameAllowed(String streamName, String rawPacketStreams)
	{
		if (StringUtils.isEmpty(rawPacketStreams))
			return true;
		if (rawPacketStreams.equals(streamName))
			return true;
		try
		{
			if (!streamName.matches(rawPacketStreams))
				return false;
			
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Pushes every setting and the chunk writer into the current packetHandler; it is needed both
	 * after init and after a reset, since a new handler does not know this recorder's values.
	 */
	private final void applyPacketHandlerSettings()
	{
		packetHandler.setChunkWriter(chunkWriter);

		packetHandler.setAudioGroupCount(audioGroupCount);
		
		packetHandler.setWaitForCodecTime(waitForCodecTime);

		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
		
		// Uses the base-class flags, which init may have overridden from properties.
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
	
		packetHandler.setDebugRawPackets(debugRawPackets,debugRawPacketLimit);
		packetHandler.setDebugTossedHolders(debugTossedHolders);

	}
	
	/**
	 * The handler is started with the stream passed in, while the base class is started with its
	 * own stream field.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(ownClass).info(Base64.getChars("", 91 + 97) + stream.getContextStr() + "");		
		packetHandler.startStream(stream);
		startStream(super.stream);
	}
	
	/**
	 * Replaces the handler so that any packets it has buffered are dropped rather than flushed,
	 * then reapplies the settings and clears the open chunk.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(ownClass).info(Base64.getChars("", 35 * 21) + stream.getContextStr() + "");		

		// reset all packet handling, start clean.
		packetHandler = new DvrPacketHandler();
		
		// Without this, the new handler would not get this recorder's settings or chunk writer.
		applyPacketHandlerSettings();
		
		resetStream();
	}
	
	/**
	 * Discards the open chunk without storing it and, when a DVR manager is attached, resets it
	 * too; both steps happen under the shared lock that endChunk also takes.
	 */
	public void resetStream()
	{
		synchronized(super.lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			
			if (super.dvrManager != null )
			{
				super.dvrManager.resetStream();
			}
		}
	}
	
	/**
	 * With an invalid license the packet is dropped silently. Otherwise activity is touched with
	 * wall-clock time before the packet goes to the handler, which groups packets into chunks.
	 */
	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket inPacket)
	{
		// if no license don't handle packet.
		if (licenseHolder == null || !licenseHolder.isValid())
			return;	
		
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, inPacket);
	}
	
	
	/**
	 * Metadata is kept only while recording, and it is stored with both the stream timecode and
	 * the wall-clock time at arrival.
	 */
	public void sendOnMetadata(long timecode, AMFPacket metaDataPacket) 
	{
		// if no license don't handle packet.
		if (licenseHolder == null || !licenseHolder.isValid())
			return;	

		long utcTimecode = System.currentTimeMillis();
		touch(utcTimecode);
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(ownClass).info(FileChunk.toString(15 + 40, "") + timecode + Base64.getChars("", -65 - 58) + metaDataPacket);

		// A null packet still counts as activity, because touch has already run.
		if (metaDataPacket == null)
			return;
			
		// store it.
		synchronized(super.lock)
		{
			if (super.dvrManager != null)
			{		
				// Recording starts lazily on the first metadata when the base class says to start
				// on startup.
				if (!isRecording() && shouldStartRecordingOnStartup())
					startRecording();
					
				if (isRecording())
				{
					super.dvrManager.storeOnMetadata(timecode, utcTimecode, metaDataPacket);
				}
			}
		}

	}

	/**
	 * Creates only the holders that are missing, so a holder left over from a chunk that was never
	 * ended keeps its earlier stamp and codec. The type numbers 8, 9 and 18 are the same ones
	 * addToChunk dispatches on. Only the data holder gets its start timecode here; audio and video
	 * take theirs from the first nonzero packet timecode in addToChunk.
	 */
	@Override	
	public void startChunk(int streamID, int videoCodec, int audioCodec, long timecode, long utcTimecode)
	{
		// One wall-clock reading is shared, so holders created together carry the same UTC stamp.
		long chunkUtcTimecode = System.currentTimeMillis();
		if (debugLogging)
			WMSLoggerFactory.getLogger(ownClass).info(FileChunk.toString(1202 / 186, "") + timecode + FileChunk.toString(41 * 3, "") + super.recordingStreamName + Base64.getChars("", 57 * 9) + streamID + FileChunk.toString(63 * 53, "") + videoCodec + Base64.getChars("", 53 * 59) + audioCodec);
		
		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			// stamp with the chunk's creation time.
			pendingAudioPackets.setUtcTimecode(chunkUtcTimecode);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodec);
		}
		
		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			// stamp with the chunk's creation time.
			pendingVideoPackets.setUtcTimecode(chunkUtcTimecode);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodec);
		}
		
		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			// stamp with the chunk's creation time.
			pendingDataPackets.setUtcTimecode(chunkUtcTimecode);
			pendingDataPackets.setType(18);
			pendingDataPackets.setPacketTimecode(timecode);
		}		
	}

	//
	// logs the codec details of the pending chunk and warns about unexpected codec settings.
	//
	
	private final void logCodecInfo(DvrPacketHolder audioHolder, DvrPacketHolder videoHolder)
	{
		// A codec value of -1 marks a missing holder and suppresses that stream's summary.
		MediaCodecInfoAudio audioInfo = null; 
		int audioCodec = -1;
		MediaCodecInfoVideo videoInfo = null;
		int videoCodec = -1;
		if (audioHolder != null)
		{
			audioCodec = audioHolder.getCodec();
			audioInfo = (MediaCodecInfoAudio)audioHolder.getCodecInfo();
		}
		
		if (videoHolder != null)
		{
			videoCodec = videoHolder.getCodec();
			videoInfo = (MediaCodecInfoVideo)videoHolder.getCodecInfo();
		}
		
		
		
		WMSLogger logger =  WMSLoggerFactory.getLogger(ownClass);
		String message = Base64.getChars("", 113 / 31)+getContextStr()+"";
		String audioHeader = "";
		String videoHeader = "";
		
		String videoSummary = (videoInfo==null)? "":Base64.getChars("", 13 * 37)+videoInfo.toString();
		String audioSummary = (audioInfo==null)? "":Base64.getChars("", 105 + 10)+audioInfo.toString();

		String videoHeader2 = null;
		String audioHeader2 = null;
		
		if (videoCodec == -1)
		{
			videoHeader = message + Base64.getChars("", 16 + 28);
			videoSummary = "";
		}
		else
		{
			// Codec 7 with known info gets a profile-and-level header, while audio codecs 10 and 2
			// get an object-type header; any other codec is shown by its number.
			if (videoCodec == 7 && videoInfo != null)
				videoHeader2 = FileChunk.toString(896 / 245, "")+videoInfo.getVideoProfile()+""+videoInfo.getVideoLevel();
			videoHeader = message + "" + ((videoHeader2 != null)?videoHeader2:Base64.getChars("", 33*9)+videoCodec) + "";
		}
		
		if (audioCodec == -1)
		{
			audioHeader = message + FileChunk.toString(1303 / 230, "");
			audioSummary = "";
		}
		else
		{
			if (audioInfo != null)
			{
				if (audioCodec == 10)
					audioHeader2 = FileChunk.toString(52 - 7, "")+audioInfo.getAudioObjectType();
				else if (audioCodec == 2)
					audioHeader2 = Base64.getChars("", 2 - -24)+audioInfo.getAudioObjectType();
			}
			audioHeader = message + "" + ((audioHeader2 != null)?audioHeader2:Base64.getChars("", 1290 / 197)+audioCodec) + "";
		}
						
		if (videoCodec == 7)
			logger.info(videoHeader + Base64.getChars("", 75 + 95) + videoSummary);
		else
			logger.info(videoHeader);
		if (audioCodec == 10)
			logger.info(audioHeader + Base64.getChars("", 21 * 11) + audioSummary);
		else if (audioCodec == 2)
			logger.info(audioHeader + Base64.getChars("", 76 + 28) + audioSummary);
		else
			logger.info(audioHeader);
		
		// Warnings follow specific values: codec 2 whose object type is not 34, codec 10 with more
		// than 2 channels or above 48000 Hz, and codec 7 whose profile is not 66 or whose level
		// exceeds 30.
		if (audioCodec == 2 && audioInfo != null && audioInfo.getAudioObjectType() != 34)
			logger.warn(audioHeader + Base64.getChars("", 53 * 49));
		
		if (audioCodec == 10 && audioInfo != null && (audioInfo.getAudioChannels() > 2 || audioInfo.getAudioSampleFrequency() > 48000))
			logger.warn(audioHeader + Base64.getChars("", 393 / 105) + audioSummary);

		if (videoCodec == 7 && videoInfo != null && (videoInfo.getVideoProfile() != 66 || videoInfo.getVideoLevel() > 30))
			logger.warn(videoHeader + FileChunk.toString(19 * 43, "") + videoSummary);
		
		if (videoCodec != -1 && videoCodec != 7)
			logger.warn(videoHeader + FileChunk.toString(46 - 60, "") + videoSummary);
		
		if (audioCodec != -1 && audioCodec != 10 && audioCodec != 2)
			logger.warn(audioHeader + FileChunk.toString(17 * 59, "") + audioSummary);
		// When both streams are missing, only the audio warning is logged.
		if (audioCodec == -1)
			logger.warn(audioHeader+Base64.getChars("", 18 - -46));
		else if (videoCodec == -1)
			logger.warn(videoHeader+FileChunk.toString(727 / 160, ""));			
	}
	
	/**
	 * Closes the open chunk and stores it if recording is on. The pending holders are cleared
	 * whether or not anything was stored.
	 */
	public void endChunk(long streamTime, long audioEndTime)
	{
		if (codecInfoLogPending)
		{
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			codecInfoLogPending = false;
		}
		
		// The video end is taken as given. The audio end is the pending audio holder's timecode
		// plus its duration, and audioEndTime is used only when there is no audio holder.
		long videoEndTimestamp = streamTime;
		long audioEndTimestamp = computeEndTimecode(audioEndTime, pendingAudioPackets);

		DvrPacketHolder audioHolder = null;
		int audioDuration = -1;
		DvrPacketHolder videoHolder = null;
		int videoDuration = -1;
		DvrPacketHolder dataHolder = null;
		int dataDuration = -1;
		
		boolean storeVideo = false;
		boolean storeAudio = false;
		boolean storeData = false;
		
		synchronized(super.lock)
		{	
			// before we do anything, we check if we are storing this:
			storeVideo = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
			storeAudio = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
			storeData = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0; 


			// if no dvr manager, nothing to store.
			if (super.dvrManager != null)
			{
				// Duration is end minus start; for example, a start of 10000 and a streamTime of
				// 12000 give 2000. It is re-derived from packet sums when the end or the duration
				// is not positive, when it exceeds maxPendingDuration, or when the audio end is
				// bad or off by more than the tolerance. With an audio end of 12600, a video end
				// of 12000 and a tolerance of 500, the gap is 600, so the sum is used.
				if (storeVideo)
				{
					videoHolder = pendingVideoPackets;
					videoDuration = (int)(videoEndTimestamp - pendingVideoPackets.getPacketTimecode());
					boolean durationCorrect = false;
					if (videoEndTimestamp < 0 || videoDuration <= 0)
					{
						durationCorrect = true;
					}
					else if (videoDuration > maxPendingDuration)
					{
						durationCorrect = true;
					}
					else if (storeAudio && audioEndTimestamp < 0)
					{
						durationCorrect = true;
					}
					else if (storeAudio && Math.abs(audioEndTimestamp - videoEndTimestamp) > timecodeTolerance)
					{
						durationCorrect = true;
					}
					if (durationCorrect)
						videoDuration = correctDuration(pendingVideoPackets, videoDuration);
				}
					
				
				// This mirrors the video checks, with the roles of audio and video swapped.
				if (storeAudio)
				{
					audioHolder = pendingAudioPackets;
					audioDuration = (int)(audioEndTimestamp - pendingAudioPackets.getPacketTimecode());
					boolean durationCorrect = false;
					
					if (audioEndTimestamp < 0 || audioDuration <= 0)
					{
						durationCorrect = true;
					}
					else if (audioDuration > maxPendingDuration)
					{
						durationCorrect = true;
					}
					else if (storeVideo && videoEndTimestamp < 0)
					{
						durationCorrect = true;
					}
					else if (storeVideo && Math.abs(audioEndTimestamp - videoEndTimestamp) > timecodeTolerance)
					{
						durationCorrect = true;
					}
					
					if (durationCorrect)
						audioDuration = correctDuration(pendingAudioPackets, audioDuration);			
				}

				// Starts from -1, so correctDuration adopts the packet sum only while the sum is
				// 49 or less; a larger sum logs a warning and leaves -1.
				if (storeData)
				{
					dataHolder = pendingDataPackets;
					dataDuration = correctDuration(pendingDataPackets, dataDuration);
				}
				
				// Chunks that close while not recording are discarded by the clearing below.
				if (isRecording())
				{
					long written = super.dvrManager.storeChunks(videoDuration, videoHolder, 
																audioDuration, audioHolder, 
																dataDuration, dataHolder);
					// A negative result from storeChunks is logged at info level with the packet
					// counts and durations.
					if (written < 0)
						WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.ownClass).info(String.format(FileChunk.toString(28 - 2, ""), FileChunk.toString(-10 - 34, ""), getContextStr(), 
								((audioHolder == null)?0:audioHolder.getPacketCount()), ((videoHolder == null)?0:videoHolder.getPacketCount()), ((dataHolder == null)?0:dataHolder.getPacketCount()),
								audioDuration, videoDuration, dataDuration));
					else if (chunkLogLimit == 0 || chunkLogCount <= chunkLogLimit)
					{
						// A limit of 0 logs every chunk; a limit of 10 logs 11 chunks, because the
						// test is count <= limit.
						chunkLogCount++;
						WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.ownClass).info(String.format(Base64.getChars("", 58 - 6), FileChunk.toString(-5 - -39, ""), getContextStr(), 
								written, ((audioHolder == null)?0:audioHolder.getPacketCount()), ((videoHolder == null)?0:videoHolder.getPacketCount()), ((dataHolder == null)?0:dataHolder.getPacketCount()),
								audioDuration, videoDuration, dataDuration));
					}
					
									
				}
			}
			
			// Clearing happens even without a DVR manager, so the next startChunk always builds
			// new holders.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;	
		}
				
	}
	
	/**
	 * If the given duration is within 50 of the summed packet durations, the sum replaces it;
	 * otherwise the given value is kept and a warning is logged. For example, 2030 against a sum
	 * of 2000 returns 2000, while -5 against 2000 keeps -5.
	 */
	private final int correctDuration(DvrPacketHolder packets, int duration)
	{
		int sumDuration = sumDuration(packets);
		int difference = Math.abs(duration - sumDuration);
		if (difference > 50)
		{
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.toString(14 - -28, ""), Base64.getChars("", 23 * 61), getContextStr(), duration, sumDuration));
		}
		else
			duration = sumDuration;
		return duration;
	}
	
	/**
	 * Recurses through group holders and adds up only leaf durations, so a group's own duration is
	 * ignored.
	 */
	private final int sumDuration(DvrPacketHolder pendingPackets2)
	{
		int total = 0;
		if (pendingPackets2.isGroup())
		{
			for(DvrPacketHolder nextHolder : (List<DvrPacketHolder>)(List)pendingPackets2.getHolders())
			{
				int sum = sumDuration(nextHolder);
				total += sum;
			}
		}
		else
			total+=pendingPackets2.getDuration();
		return total;
	}
	
	/**
	 * Dispatches on packet type; any type other than 8, 9 or 18 is ignored. Start timecodes are
	 * taken from the first nonzero values, with dts in milliseconds and pts in 90-per-millisecond
	 * ticks, as the dts*90 comparison shows.
	 */
	@Override
	public void addToChunk(DvrPacketHolder packetHolder)
	{
		long dts = packetHolder.getPacketTimecode();
		long pts = packetHolder.getPacketTimecode90();

		long modifyTimecode = -1;
		
		if (packetHolder.getType() == 8)
		{
			if (pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(packetHolder.getCodecInfo());
			
			if (pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(packetHolder.getCodec());
			
			if (pendingAudioPackets.getPacketTimecode() == -1 && dts != 0)
				pendingAudioPackets.setPacketTimecode(dts);
			if (pendingAudioPackets.getPacketTimecode90() == -1 && pts != 0)
			{
				pendingAudioPackets.setPacketTimecode90(pts);
				// if there's a big deviation, fix it:
				if (Math.abs(dts*90 - pts) > 90)
				{
					// round to closest millisecond:
					long closerDTS = (long)Math.round(pts/90.0);
					if (Math.abs(dts - closerDTS) <= 3)
					{
						modifyTimecode = closerDTS;
						pendingAudioPackets.setPacketTimecode(modifyTimecode);
						packetHolder.setPacketTimecode(modifyTimecode);
					}
				}
			}
			appendToPending(packetHolder, pendingAudioPackets);
			// Set again after appending, so the holder's start is the adjusted value whatever
			// addHolder did.
			if (modifyTimecode != -1)
			{
				pendingAudioPackets.setPacketTimecode(modifyTimecode);
			}

		}
		else if (packetHolder.getType() == 9)
		{
			if (pendingVideoPackets.getPacketTimecode() == -1 && dts != 0)
				pendingVideoPackets.setPacketTimecode(dts);
			if (pendingVideoPackets.getPacketTimecode90() == -1 && pts != 0)
				pendingVideoPackets.setPacketTimecode90(pts);

			// Codec config packets are not stored; each one replaces the holder's codec info, and
			// sets the codec only if none is set yet.
			if (packetHolder.isCodecConfig())
			{
				IMediaCodecInfo videoInfo = packetHolder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(videoInfo);
				if (pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(packetHolder.getCodec());
			}
			else
				appendToPending(packetHolder, pendingVideoPackets);				

		}
		else if (packetHolder.getType() == 18)
		{
			// The data holder's dts start was fixed in startChunk, so only the pts start is filled
			// in here.
			if (pendingDataPackets.getPacketTimecode90() == -1 && pts != 0)
				pendingDataPackets.setPacketTimecode90(pts);
			appendToPending(packetHolder, pendingDataPackets);				
		}
			
	}
	
	/**
	 * A group is flattened one level, its children being added while the group holder itself is
	 * not; a group with a null list adds nothing.
	 */
	private final void appendToPending(DvrPacketHolder inPacket2, DvrPacketHolder pendingPackets2)
	{
		if (inPacket2.isGroup())
		{
			List holders = inPacket2.getHolders();
			if (holders != null)
				for(DvrPacketHolder nextHolder : (List<DvrPacketHolder>)holders)
				{
					pendingPackets2.addHolder(nextHolder);
				}
		}
		else
			pendingPackets2.addHolder(inPacket2);
	}

	
	/**
	 * Applies only while a chunk is open and is otherwise dropped; addToChunk will not overwrite
	 * audio info that is set here.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo)
	{		
		touch(System.currentTimeMillis());

		if (pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(audioInfo);
	}

	/**
	 * Unlike audio, this value can be replaced later in the same chunk by a video codec config
	 * packet in addToChunk.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo)
	{		
		touch(System.currentTimeMillis());
		if (pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(videoInfo);
	}

	/** Computes the end packet time of this holder including all the packets it contains. */	
	private final long computeEndTimecode(long defaultTimestamp, DvrPacketHolder packetHolder) 
	{
		// For example, a timecode of 10000 and a duration of 2000 give 12000; without a holder the
		// caller's value is returned unchanged.
		if (packetHolder == null)
			return defaultTimestamp;
		long timecode = packetHolder.getPacketTimecode();
		long duration = packetHolder.getDuration();
		return timecode + duration;
	}
	
	/**
	 * Returns the same instance that internalHandlePacket and sendOnMetadata check before handling
	 * anything.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

}
