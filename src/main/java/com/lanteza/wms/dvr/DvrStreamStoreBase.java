/*
 * Abstract base for a per-stream DVR store. It takes batches of audio, video and data packets,
 * checks them, and maps their packet timecodes onto one continuous DVR timeline. Each chunk is
 * written as an artifact inside a time-grouped container, and the resulting manifest entries are
 * handed to the stream manager. init must run before anything else: it reads properties, lets the
 * subclass set up storage, then builds the chunk cache, converter, purge controller, chunker,
 * manifest and time mapper in that order. Reads fall back from the memory cache to the subclass
 * store, then an optional media cache, then repeater origins. The recording flags gate writes, and
 * most mutable work runs under the instance lock while listeners use a separate lock.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	/**
	 * Class key used for every logger lookup in this store, so all messages share one logger.
	 */
	private static final Class<DvrStreamStoreBase> loggerClass = DvrStreamStoreBase.class;
	
	/**
	 * Diagnostic switches, read in initProperties; logStateChanges gates logState, and the other
	 * two gate the per-retrieval and failed-retrieval logs in retrieveChunk.
	 */
	private boolean logStateChanges = false;
	private boolean logChunkRetrieval = false;
	private boolean logFailedRetrievals = false;
	
	/**
	 * Turns packet holders into DvrChunk objects; when it is null, each store method logs and
	 * returns null instead of writing a chunk.
	 */
	protected IDvrPacketConverter packetConverter;
	/**
	 * Created at the end of init, seeded with the next DVR time already in the manifest; it stays
	 * null before init, so resetTimeMap returns early.
	 */
	private DvrTimeMapper timeMapper;
	
	/**
	 * Largest accepted gap between audio and video packet timecodes, and between audio and video
	 * durations, in timecode units; storeChunks uses it to reject a chunk and to warn about
	 * metadata drift.
	 */
	protected int allowableAVPacketDelta = 2000;
	/**
	 * Upper bound for a single audio or video chunk duration; a longer chunk is rejected as
	 * invalid.
	 */
	protected int allowableMaximumChunkDuration = 120000;
	
	/**
	 * Invalid-chunk detail logging is capped at maxInvalidChunksLogged calls, and a cap of zero
	 * means no limit; the counter is never reset here.
	 */
	protected boolean logInvalidChunkDetails = false;	
	protected int maxInvalidChunksLogged = 10;	
	protected int numInvalidChunksLogged = 0;
	
	/**
	 * Same capped logging scheme as the invalid-chunk fields, applied to chunks that pass
	 * validation.
	 */
	protected boolean logValidChunkDetails = false;	
	protected int maxValidChunksLogged = 10;	
	protected int numValidChunksLogged = 0;
	
	
	/**
	 * If a packet timecode misses its expected value by more than packetDeltaToTriggerTimeReset, a
	 * new time mapping is written; packetDeltaToNotify is checked only inside that branch, so the
	 * manager is notified only when the gap exceeds both.
	 */
	protected int packetDeltaToTriggerTimeReset = 200; 
	protected int packetDeltaToNotify = 200;
	
	protected long maxRecordingLengthSeconds = 108000L;
			
	/**
	 * Optional hook created only when a delegate class property is set; when present,
	 * determineUtcTimes passes the reference UTC through it before deriving the other channels.
	 */
	protected IDvrChunkUtcDelegate utcDelegate = null;
		
	/**
	 * The store's own properties; initProperties layers them over the manager's, so a key set here
	 * wins.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamName = null;

	/**
	 * Built by the subclass's createManifest during init; readers check it for null, but setters
	 * and storeChunks assume it exists.
	 */
	protected IDvrManifest manifest = null;
		
	protected int chunkGroupingSeconds = 600; // chunks are stored in groups based on chunk grouping seconds	
	/**
	 * Default cache class name; initProperties replaces it with the property value or an empty
	 * string before initChunkCaching reads it.
	 */
	protected String chunkMemoryCacheClass = Base64.getChars("", 44 - -35);
	protected String purgeControlClass = Base64.getChars("", -50 - 28);
	/**
	 * Set by the subclass in initPurgeController; changeCurrentTime keeps its current time from
	 * going backwards.
	 */
	protected IDvrPurgeController purgeController;
	
	/**
	 * Built in init from chunkGroupingSeconds; it maps a DVR time to the group identifier used as
	 * the artifact container name.
	 */
	protected DvrArtifactChunker chunker = null;
	/**
	 * Set by the subclass in initializeStorageSystem; createChunkArtifact calls it without a null
	 * check, so storage must be ready before any chunk is stored.
	 */
	protected IDvrFileSystem fileSystem = null;
	protected IDvrManifestPersister manifestWriter = null;
	protected String manifestPersisterClass = null;
	
	/**
	 * Capability flags. Their setters refresh the manifest, and canRecord can only change while
	 * not recording.
	 */
	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;

	/**
	 * Recording state. startRecording sets isRecording and isLive together, stopRecording clears
	 * all three, and notifyStateChange sends these and the capability flags to the manager.
	 */
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false; 
	protected boolean isLive = false; 
	protected boolean isManifestLoaded = false;
	
	/**
	 * Manager context plus stream name, built in init and used to prefix log messages.
	 */
	protected String contextString = "";

	/**
	 * Guarded by its own monitor, not the instance lock; copyChunkListeners snapshots it for
	 * notification.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();
	/**
	 * Next packet timecode expected per channel, equal to the last timecode plus its duration; -1
	 * until the first stored chunk, which forces a new time mapping.
	 */
	protected long vNextExpectedPacketTime = -1;
	protected long aNextExpectedPacketTime = -1;
	
	/**
	 * Memory cache filled on write in addChunk and on every successful read in retrieveChunk.
	 */
	protected IDvrChunkMemoryCache chunkCache = null;
	protected IDvrStreamManager dvrManager = null;
	
	/**
	 * Origin URL for repeater and media-cache lookups, taken from the DVR application context or
	 * else the application's repeater origin.
	 */
	protected String repeaterChunkOriginUrl = null;
	/**
	 * One-shot flags so the "no origins" and "all origins failed" warnings appear at most once for
	 * the life of the store.
	 */
	private boolean repeaterWarningLogged = false;
	private boolean mediaCacheWarningLogged = false;
	
	/**
	 * Choose the UTC source in determineUtcTimes: whether audio may serve as the reference, and
	 * whether the UTC comes from the first AMF packet or from the holder.
	 */
	private boolean utcFromVideoTimecode = true;
	private boolean utcFromAmfPacket = false;
	
	/**
	 * The media cache step in retrieveChunk runs only when enabled; the reader class name is
	 * passed to RandomAccessReaderFactory.
	 */
	private boolean mediaCacheEnabled = false;
	private String randomAccessReaderClass = Base64.getChars("", 98 - 26);
	
	/**
	 * Per-store names for the cupertino, smooth and sanJose outputs; initProperties appends an
	 * 8-character random suffix when the matching property is enabled.
	 */
	String cupertinoMediaName = Base64.getChars("", 11 * 45);			
	String smoothRandomString = "";
	String sanJoseRandomString = "";

	/**
	 * Storage window in seconds, from the manager unless overridden by a property.
	 */
	protected int dvrWindowSeconds = 0;
	
	/**
	 * Only stores references; init must be called before the store can record or serve chunks.
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}

	public void init()
	{
		// The whole setup runs under the instance lock, so no store or read can run against a
		// half-built store.
		synchronized (this)
		{
			contextString = dvrManager.getContextStr() + "" + streamName;
			logState(Base64.getChars("", -38 + 44));
			
			// Properties come first because every later step reads values it sets, such as the
			// cache class and chunkGroupingSeconds.
			initProperties();
			// The subclass creates the file system here; createManifest and artifact writing
			// depend on it.
			initializeStorageSystem();
			initChunkCaching();
			initPacketConverter();
			initPurgeController();			
			// The chunker needs chunkGroupingSeconds from initProperties, so it must follow that
			// call.
			chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);
			createManifest();
			// Seeding the mapper from the manifest makes new packets continue after the latest
			// stored DVR time rather than restarting at zero.
			long nextTimeFromManifest = getNextDvrTimeFromManifest();
			timeMapper = new DvrTimeMapper(nextTimeFromManifest);
		}
	}
	
	protected abstract void initializeStorageSystem();	
	protected abstract void initPurgeController();	
	
	/**
	 * Default converter; subclasses may override to supply another.
	 */
	protected void initPacketConverter()
	{
		packetConverter = new DvrPacketConverter();
	}
	
	protected void initChunkCaching()
	{
		// Uses the class name chosen in initProperties, which defaults to an empty string there.
		chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}
	
	protected void initProperties()
	{
		// Reads every tunable with the manager's properties as the base and the store's own
		// properties on top. Each call falls back to the literal default or the current field
		// value when a key is missing.
		DvrApplicationContext appContext = getDvrApplicationContext();

		// manager properties first, then the store's own properties override them
		WMSProperties dvrManagerProperties = new WMSProperties();
		dvrManagerProperties.putAll(dvrManager.getProperties());

		dvrManagerProperties.putAll(properties);

		chunkGroupingSeconds = dvrManagerProperties.getPropertyInt(Base64.getChars("", 57 * 21), 600);		
		allowableAVPacketDelta = dvrManagerProperties.getPropertyInt(Base64.getChars("", 47 * 13), 2000);		
		allowableMaximumChunkDuration = dvrManagerProperties.getPropertyInt(Base64.getChars("", 118 - 95), 120000);		
		packetDeltaToTriggerTimeReset = dvrManagerProperties.getPropertyInt(FileChunk.toString(147 / 39, ""), 200);		
		packetDeltaToNotify = dvrManagerProperties.getPropertyInt(FileChunk.toString(-63 - 10, ""), 200);
		
		maxInvalidChunksLogged = dvrManagerProperties.getPropertyInt(FileChunk.toString(173 / 34, ""), 10);
		
		// A filter only narrows logging that is already on: when details are enabled and a filter
		// is set, logging stays on only if the stream base name matches the filter.
		logInvalidChunkDetails = dvrManagerProperties.getPropertyBoolean(Base64.getChars("", 670 / 197), logInvalidChunkDetails);
		String logInvalidDetailsFilter = dvrManagerProperties.getPropertyStr(Base64.getChars("", 19 * 13), null);
		if (logInvalidChunkDetails && !StringUtils.isEmpty(logInvalidDetailsFilter))
			logInvalidChunkDetails = matchesStreamPattern(dvrManager.getStreamBaseName(), logInvalidDetailsFilter);
		
		maxValidChunksLogged = dvrManagerProperties.getPropertyInt(FileChunk.toString(94 - 17, ""), 10);
		
		logValidChunkDetails = dvrManagerProperties.getPropertyBoolean(FileChunk.toString(1345 / 254, ""), logValidChunkDetails);
		String logValidDetailsFilter = dvrManagerProperties.getPropertyStr(Base64.getChars("", 92 - 20), null);
		if (logValidChunkDetails && !StringUtils.isEmpty(logValidDetailsFilter))
			logValidChunkDetails = matchesStreamPattern(dvrManager.getStreamBaseName(), logValidDetailsFilter);
		
		// An empty or missing DVR context URL falls back to the application-level repeater origin.
		repeaterChunkOriginUrl = appContext.getRepeaterChunkOriginUrl();
		if (repeaterChunkOriginUrl == null || repeaterChunkOriginUrl.equals(""))
		{
			// fall back to the application's repeater origin URL
			repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();			
		}
		
		// The default here is an empty string, overriding the field initializer whenever the key
		// is absent.
		chunkMemoryCacheClass = dvrManagerProperties.getPropertyStr(FileChunk.toString(78 - 27, ""), "");
		manifestPersisterClass = dvrManagerProperties.getPropertyStr(FileChunk.toString(33 * 7, ""), "");
		
		utcFromVideoTimecode = dvrManagerProperties.getPropertyBoolean(Base64.getChars("", 300 / 58), utcFromVideoTimecode);
		utcFromAmfPacket = dvrManagerProperties.getPropertyBoolean(FileChunk.toString(28 - 22, ""), utcFromAmfPacket);
		
		// A delegate is created only when a class name is configured; otherwise utcDelegate stays
		// null and UTC selection uses the flags alone.
		String utcDelegateClass = dvrManagerProperties.getPropertyStr(FileChunk.toString(51 * 41, ""), "");		
		if (!StringUtils.isEmpty(utcDelegateClass))
		{
			utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);		
		}	
		

		mediaCacheEnabled = dvrManagerProperties.getPropertyBoolean(FileChunk.toString(-12 - 19, ""), mediaCacheEnabled);
		randomAccessReaderClass = dvrManagerProperties.getPropertyStr(FileChunk.toString(27 * 55, ""), randomAccessReaderClass);
				
		logStateChanges = dvrManagerProperties.getPropertyBoolean(Base64.getChars("", 577 / 186), logStateChanges);
		logChunkRetrieval = dvrManagerProperties.getPropertyBoolean(FileChunk.toString(729 / 123, ""), logChunkRetrieval);
		logFailedRetrievals = dvrManagerProperties.getPropertyBoolean(Base64.getChars("", 56 + 76), logFailedRetrievals);

		
		// Starts from the manager's storage window; a property, when present, overrides it.
		dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
		dvrWindowSeconds = dvrManagerProperties.getPropertyInt(FileChunk.toString(645 / 115, ""), dvrWindowSeconds);
		
		// Each enabled output gets a fresh 8-character random suffix per store instance, so two
		// stores with the same name still get different values.
		boolean cupertinoEnabled = dvrManagerProperties.getPropertyBoolean(FileChunk.toString(28 + 72, ""), false);
		if (cupertinoEnabled)
			cupertinoMediaName = Base64.getChars("", 451 / 65) + HTTPStreamerUtils.getRandomString(8);				
		
		boolean smoothEnabled = dvrManagerProperties.getPropertyBoolean(FileChunk.toString(100 + 122, ""), false);
		if (smoothEnabled)
			smoothRandomString = FileChunk.toString(31 * 3, "") + HTTPStreamerUtils.getRandomString(8) + "";		
		
		boolean sanJoseEnabled = dvrManagerProperties.getPropertyBoolean(FileChunk.toString(25 * 59, ""), false);
		if (sanJoseEnabled)
			sanJoseRandomString = FileChunk.toString(1392 / 225, "") + HTTPStreamerUtils.getRandomString(8);
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);		
			
		logger.info(String.format(FileChunk.toString(558 / 103, ""), FileChunk.toString(39 * 31, ""), getContextStr(), repeaterChunkOriginUrl));
		// The settings summary list is built only when info logging is on, which avoids formatting
		// work otherwise.
		if (logger.isInfoEnabled())
		{
			List<String> messages = new ArrayList<String>();
			
			messages.add(String.format(FileChunk.toString(102 - 47, ""), Base64.getChars("", 82 + 83), chunkGroupingSeconds));
		
			messages.add(String.format(FileChunk.toString(-18 - 11, ""), Base64.getChars("", -19 - -62), allowableAVPacketDelta));	
			
			messages.add(String.format(FileChunk.toString(735 / 135, ""), Base64.getChars("", 85 + 90), packetDeltaToTriggerTimeReset));
			
			messages.add(String.format(FileChunk.toString(58 + 39, ""), FileChunk.toString(59 + 12, ""), packetDeltaToNotify));
									
			if (cupertinoEnabled) {			
				messages.add(String.format(Base64.getChars("", 19 - 28), cupertinoMediaName));
			}
			
			if (smoothEnabled) {			
				messages.add(String.format(FileChunk.toString(409 / 130, ""), smoothRandomString));
			}
			
			if (sanJoseEnabled) {			
				messages.add(String.format(Base64.getChars("", 19 - -21), sanJoseRandomString));
			}
			
			logger.info(String.format(FileChunk.toString(-38 - 16, ""), Base64.getChars("", 661 / 105), getContextStr(), messages));	
		}
		
	}
	
	/**
	 * Returns true for an empty pattern, an exact name match, or a full-string regex match through
	 * String.matches. Any exception, such as an invalid regex or a null stream name, yields false.
	 * For example, pattern cam.* matches cam1 but not mycam1.
	 */
	private final boolean matchesStreamPattern(String streamName, String pattern)
	{
		if (StringUtils.isEmpty(pattern))
			return true;
		
		if (pattern.equals(streamName))
			return true;
		
		try
		{
			if (streamName.matches(pattern))
				return true;
			
			return false;
		}
		catch (Exception e)
		{
			// ignore, just return false
			return false;
		}
	}
	
	/**
	 * With no application instance, a context built from null is returned, so initProperties can
	 * still ask it for the repeater origin URL.
	 */
	private final DvrApplicationContext getDvrApplicationContext()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return new DvrApplicationContext(null);
		
		DvrApplicationContext appContext = appInstance.getDvrApplicationContext();
		return appContext;
	}
	
	/**
	 * Does nothing here; subclasses may override it to release their resources.
	 */
	public void shutdown()
	{
	
	}

	/**
	 * Returns the larger of the manifest's video (channel 8) and audio (channel 9) DVR times, or 0
	 * when the manifest or a channel is missing. For example, video 60000 and audio 59980 give
	 * 60000, so the next mapping starts after both channels.
	 */
	protected long getNextDvrTimeFromManifest()
	{
		long videoDvrTime = 0;
		long audioDvrTime = 0;
		long metadataDvrTime = 0;

		if (manifest != null)
		{
			DvrChannelManifest videoChannelManifest = manifest.getManifestChannel(8);
			if (videoChannelManifest != null)
				videoDvrTime = videoChannelManifest.getDvrTime();

			DvrChannelManifest audioChannelManifest = manifest.getManifestChannel(9);
			if (audioChannelManifest != null)
				audioDvrTime = audioChannelManifest.getDvrTime();
		}

		long baseTime = audioDvrTime;
		if (videoDvrTime > audioDvrTime)
			baseTime = videoDvrTime;
		
		return baseTime;
	}
	
	public abstract void createManifest();
	
	/**
	 * Removes every match of a fixed regex from the name.
	 */
	protected String normalizeStreamName(String streamName)
	{
		return streamName.replaceAll(Base64.getChars("", 28 + 88), "");
	}
	
	/**
	 * The hasVideo, hasAudio, hasData and hasOnMetadata queries delegate to the manifest and
	 * report false before it exists.
	 */
	public boolean hasVideo()
	{
		if (manifest != null)
			return manifest.hasVideo();
		
		return false;
	}

	public boolean hasAudio()
	{
		if (manifest != null)
			return manifest.hasAudio();
		
		return false;
	}
	
	public boolean hasData()
	{
		if (manifest != null)
			return manifest.hasData();
		
		return false;
	}
	
	public boolean hasOnMetadata()
	{
		if (manifest != null)
			return manifest.hasOnMetadata();
		
		return false;
	}
	
	public boolean canRecord()
	{
		return canRecord;
	}

	/**
	 * The flag can only change while not recording; while recording, the call only warns. The
	 * manifest must already exist, and the state is logged in both paths.
	 */
	public void setCanRecord(boolean canRecord)
	{
		if (!isRecording())
		{
			this.canRecord = canRecord;
			
			manifest.refreshManifest();
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String message = String.format(FileChunk.toString(-56 - 31, ""), Base64.getChars("", 58 + 54), getContextStr());
			logger.warn(message);
		}
		
		logState(FileChunk.toString(53 * 9, ""));
		
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	/**
	 * Unlike setCanRecord this has no recording guard, so playback can be toggled at any time; the
	 * manifest must exist.
	 */
	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;

		manifest.refreshManifest();
		logState(Base64.getChars("", 378 / 101));
	}
	
	public boolean hasEncryption()
	{
		return hasEncryption;
	}

	public void setHasEncryption(boolean hasEncryption)
	{
		this.hasEncryption = hasEncryption;

		manifest.refreshManifest();
		logState(Base64.getChars("", 57 * 39));
	}

	public boolean isRecordingPaused()
	{
		return isRecordingPaused;
	}

	public boolean isRecording()
	{
		return isRecording;
	}
	
	public boolean isLive()
	{
		return isLive;
	}
	
	public boolean isLoaded()
	{
		return isManifestLoaded;
	}

	/**
	 * Returns true only on a real transition to recording. It warns without changing state when
	 * recording is disallowed or already running, and only the successful path notifies the
	 * manager.
	 */
	public boolean startRecording()
	{
		boolean didChange = false;
		
		if (canRecord() && !isRecording())
		{
			isRecording = true;
			isLive = true;
			
			notifyStateChange();
			
			didChange = true;
		}
		else if (!canRecord())
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String message = String.format(Base64.getChars("", -45 - 26), FileChunk.toString(426 / 70, ""), getContextStr());
			logger.warn(message);
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String message = String.format(Base64.getChars("", 140 / 31), FileChunk.toString(3 * 29, ""), getContextStr());
			logger.warn(message);
		}
		
		logState(FileChunk.toString(17 * 29, ""));
		
		return didChange;
	}
	
	/**
	 * Sends a snapshot of the five flags to the manager, keyed by stream name.
	 */
	private final void notifyStateChange()
	{
		DvrStreamStoreState newState = new DvrStreamStoreState(isRecording, isRecordingPaused, isLive, canRecord, canPlay);
		dvrManager.stateChange(streamName, newState);		
	}

	/**
	 * Pausing re-seeds the time mapper from the manifest, so packets after resume continue from
	 * the latest stored DVR time. A second pause only warns, and pausing does not check
	 * isRecording.
	 */
	public boolean pauseRecording()
	{
		boolean didChange = false;
		
		if (!isRecordingPaused())
		{
			isRecordingPaused = true;
			
			notifyStateChange();
			
			resetTimeMap();
			didChange = true;
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String message = String.format(Base64.getChars("", 43 - 21), FileChunk.toString(13 * 21, ""), getContextStr());
			logger.warn(message);
		}

		logState(Base64.getChars("", 664 / 176));

		return didChange;
	}

	/**
	 * Resume does not touch the time map; the expected-time check in storeChunks sees the gap and
	 * writes a new mapping.
	 */
	public boolean resumeRecording()
	{
		boolean didChange = false;
		
		if (isRecordingPaused())
		{
			isRecordingPaused = false;
			
			notifyStateChange();
			
			didChange = true;
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String message = String.format(FileChunk.toString(67 - 49, ""), Base64.getChars("", 24 - 16), getContextStr());
			logger.warn(message);				
		}

		logState(Base64.getChars("", 7 - 5));
		return didChange;
	}

	/**
	 * Stopping clears paused, recording and live together; the expected packet times are kept.
	 */
	public boolean stopRecording()
	{
		boolean didChange = false;
		
		if (isRecording())
		{
			isRecordingPaused = false;
			isRecording = false;
			isLive = false;
			
			notifyStateChange();
			
			didChange = true;
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String message = String.format(FileChunk.toString(16 - 61, ""), FileChunk.toString(91 + 118, ""), getContextStr());
			logger.warn(message);				
		}

		logState(FileChunk.toString(1143 / 180, ""));
		return didChange;
	}
	
	/**
	 * Does nothing here; subclasses may override it.
	 */
	public void start()
	{
		
	}
	
	/**
	 * Re-seeds the time mapper under the instance lock so it cannot interleave with storeChunks.
	 */
	public void reset()
	{
		synchronized (this)
		{
			resetTimeMap();
		}
	}
	
	/**
	 * Stores one aligned batch of video, audio and data and returns the chunk index shared by all
	 * channels, or -1 when rejected. Order: gate on state, derive UTC times, validate, map
	 * timecodes to DVR time (writing a new mapping when timecodes jump), detect codec changes,
	 * write chunks, then, outside the lock, hand the collected entries to the manager and notify
	 * it of a time reset.
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
	{
		int chunkIndex = -1;
		
		boolean invalidChunk = false;

		boolean expectedPacketTimeExceeded = false;
		boolean notifyThresholdExceeded = false;	
		
		long newDvrTime = 0;
		long dvrTimeComparer = 0;
		
		long reference = 0;
		long dvrReference = 0;
		long audioDvrReference = 0;
		long videoDvrReference = 0;
		long metadataDvrReference = 0;
		TimeMapRecord reportedTimeMapRecord = null;
		
		ArrayList<DvrManifestEntry> newEntriesAdded = new ArrayList<DvrManifestEntry>();
		
		// Rejected without taking the lock when recording is off, disallowed or paused; nothing is
		// stored and the expected times are not updated.
		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			long rejectedTimecode = videoHolder != null ? videoHolder.getPacketTimecode() : -1L;
			String message = String.format(Base64.getChars("", 1 - -57), Base64.getChars("", 24 - 16), getContextStr(), rejectedTimecode, videoDuration);
			logger.info(message);			
			
			logState(Base64.getChars("", 844 / 244));
			return -1;
		}
		
		// Stays -1 unless at least one entry is stored; it feeds changeCurrentTime.
		long highestLiveTimecode = -1;
		synchronized (this)
		{
			long audioPacketTimecode = 0;
			long videoPacketTimecode = 0;
			long metadataPacketTimecode = 0;
			
			boolean hasAudio = false;
			boolean hasVideo = false;
			boolean hasMetadata = false;
						
			// A channel counts as present only when its holder is non-null; absent channels keep
			// timecode 0.
			if (audioHolder != null)
			{
				hasAudio = true;
				audioPacketTimecode = audioHolder.getPacketTimecode();
			}
			if (videoHolder != null)
			{
				hasVideo = true;
				videoPacketTimecode = videoHolder.getPacketTimecode();
			}
			if (dataHolder != null)
			{
				hasMetadata = true;
				metadataPacketTimecode = dataHolder.getPacketTimecode();
			}

			// UTC times are worked out before validation, using the raw timecodes of every present
			// channel.
			DvrRelatedTimecodes relatedTimecodes = determineUtcTimes(audioHolder, videoHolder, dataHolder);
			
			// check durations, reject if <= 0
			if (hasVideo && videoDuration <= 0)
			{
				// The checks set invalidChunk instead of returning, so every problem with a batch
				// is logged before it is rejected.
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				String message = String.format(FileChunk.toString(842 / 164, ""), Base64.getChars("", 58 - 11), getContextStr(), videoDuration);

				logger.warn(message);

				invalidChunk = true;				
			}

			if (hasAudio && audioDuration <= 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				String message = String.format(FileChunk.toString(9 * 15, ""), Base64.getChars("", 510 / 161), getContextStr(), audioDuration);

				logger.warn(message);

				invalidChunk = true;
			}
			
			
			// check durations, reject if > allowed
			if (hasVideo && videoDuration > allowableMaximumChunkDuration)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				String message = String.format(Base64.getChars("", 1143 / 201), FileChunk.toString(-44 - 48, ""), getContextStr(), videoDuration,
						allowableMaximumChunkDuration);

				logger.warn(message);

				invalidChunk = true;
			}
			// Only positive durations up to allowableMaximumChunkDuration pass; with defaults,
			// 120000 passes and 120001 fails.
			if (hasAudio && audioDuration > allowableMaximumChunkDuration)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				String message = String.format(FileChunk.toString(1178 / 253, ""), Base64.getChars("", 44 - -48), getContextStr(), audioDuration,
						allowableMaximumChunkDuration);

				logger.warn(message);

				invalidChunk = true;
			}
			
			// check incoming timecodes
			// if audio and video timestamps are too far apart, abort
			if (hasAudio && hasVideo)
			{
				// Example with the default 2000: audio 10000 and video 12500 differ by 2500, so
				// the batch is rejected.
				long delta = Math.abs(audioPacketTimecode - videoPacketTimecode);
				if (delta > allowableAVPacketDelta)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					String message = String.format(Base64.getChars("", 215 / 66), Base64.getChars("", -38 - 13),
						getContextStr(), delta, allowableAVPacketDelta, audioPacketTimecode, videoPacketTimecode);

					logger.warn(message);

					invalidChunk = true;
				}
				else
				{
					// if audio is longer than video by more than the allowed delta, abort
					long durationDiff = audioDuration - videoDuration;
					// Only audio running longer than video is checked. Audio 4000 against video
					// 1500 gives 2500 > 2000 and is rejected, while video longer than audio is
					// never flagged here.
					if (durationDiff > allowableAVPacketDelta)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
						String message = String.format(FileChunk.toString(28 - 19, ""), Base64.getChars("", 43 * 25),
							getContextStr(), durationDiff, allowableAVPacketDelta, audioDuration, videoDuration);

						logger.warn(message);

						invalidChunk = true;
					}
				}
			}

			if (invalidChunk)
			{
				if (this.logInvalidChunkDetails)
				{
					// A cap of zero disables the limit; otherwise the first maxInvalidChunksLogged
					// rejections are logged in detail.
					if (numInvalidChunksLogged < this.maxInvalidChunksLogged || this.maxInvalidChunksLogged == 0)
					{
						numInvalidChunksLogged++;
						logChunk(Level.WARN, FileChunk.toString(840 / 143, ""), 
								 videoDuration, videoHolder, 
								 audioDuration, audioHolder, 
								 dataDuration, dataHolder);
					}
						
				}
								
				// Rejection happens before any mapping or storage, so the expected packet times
				// and the time mapper are unchanged.
				return -1;
			}
			else
			{
				if (this.logValidChunkDetails)
				{
					if (numValidChunksLogged < this.maxValidChunksLogged || this.maxValidChunksLogged == 0)
					{
						numValidChunksLogged++;
						logChunk(Level.INFO, FileChunk.toString(17 * 27, ""), 
								videoDuration, videoHolder, 
								audioDuration, audioHolder, 
								dataDuration, dataHolder);
					}
				}						
			}

			
			// pick video packet base time as metadata basis
			if (hasVideo && hasMetadata)
			{
				// Drift between metadata and the reference channel only warns; the metadata
				// timecode is replaced by the video timecode either way, and by audio when there
				// is no video.
				long delta = Math.abs(videoPacketTimecode - metadataPacketTimecode);
				if (delta > allowableAVPacketDelta)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					String message = String.format(Base64.getChars("", 838 / 187), FileChunk.toString(720 / 240, ""), getContextStr(), allowableAVPacketDelta, videoPacketTimecode, metadataPacketTimecode);
					logger.warn(message);
				}

				metadataPacketTimecode = videoPacketTimecode;
			}
			else if (hasAudio && hasMetadata)
			{
				long delta = Math.abs(audioPacketTimecode - metadataPacketTimecode);
				if (delta > allowableAVPacketDelta)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					String message = String.format(FileChunk.toString(865 / 172, ""), FileChunk.toString(-20 - -39, ""), getContextStr(), allowableAVPacketDelta, audioPacketTimecode, metadataPacketTimecode);
					logger.warn(message);
				}

				metadataPacketTimecode = audioPacketTimecode;
			}

			
			// check AV against current recorded time
			if (hasVideo)
			{
				// With no expected time yet, the first video batch forces a new mapping and a
				// notification.
				if (vNextExpectedPacketTime == -1)
				{
					expectedPacketTimeExceeded = true;
					notifyThresholdExceeded = true;
				}
				else
				{
					long delta = Math.abs(vNextExpectedPacketTime - videoPacketTimecode);
					// Example with both thresholds at 200: expected 20000 and received 20150 gives
					// 150, which keeps the mapping; received 21000 gives 1000, which remaps and
					// notifies.
					if (delta > packetDeltaToTriggerTimeReset)
					{
						expectedPacketTimeExceeded = true;
						
						if (delta > packetDeltaToNotify)
							notifyThresholdExceeded = true;
					}
				}
			}
			
			if (hasAudio)
			{
				if (aNextExpectedPacketTime == -1)
				{
					expectedPacketTimeExceeded = true;
					notifyThresholdExceeded = true;
				}
				else
				{
					// Audio applies the same rule independently, so a jump on either channel
					// triggers a remap.
					long delta = Math.abs(aNextExpectedPacketTime - audioPacketTimecode);
					if (delta > packetDeltaToTriggerTimeReset)
					{
						expectedPacketTimeExceeded = true;
						
						if (delta > packetDeltaToNotify)
							notifyThresholdExceeded = true;
					}					
				}
			}
						
			
			// One index is drawn per batch, and all channels and any time map entry of this call
			// share it.
			chunkIndex = manifest.getNextChunkIndex();
					
			
			
			// A new mapping anchors the earliest present channel's packet timecode to the next DVR
			// time after what the manifest holds, so the timeline continues without overlapping
			// stored chunks.
			if (expectedPacketTimeExceeded)
			{
				
				// set new time mapping
				dvrTimeComparer  = getNextDvrTimeFromManifest();		
								
				// Audio leads only when strictly earlier than video; on a tie video leads, and a
				// single present channel leads by itself.
				boolean beginWithAudio = false;
				if (hasAudio && hasVideo)
				{
					// figure out who starts first
					if (audioPacketTimecode < videoPacketTimecode)
						beginWithAudio = true;
					
				}
				else if (hasVideo)
					beginWithAudio = false;
				else if (hasAudio)
					beginWithAudio = true;
				
				// The previous mapping is read before it is replaced; these values go to the log
				// and to notifyTimeReset.
				reference = timeMapper.getPacketTime();
				dvrReference = timeMapper.getDvrTime();
				
				videoDvrReference = 0;
				audioDvrReference = 0;
				
				long start = relatedTimecodes.v;
				long mappedPacketTimecode = videoPacketTimecode;
				
				if (beginWithAudio)
				{
					mappedPacketTimecode = audioPacketTimecode;
					start = relatedTimecodes.a;
				}
				
				
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				String message = String.format(FileChunk.toString(597 / 182, ""), FileChunk.toString(31 * 39, ""), getContextStr(), dvrReference, reference, dvrTimeComparer, mappedPacketTimecode, start);
				logger.info(message);
				
				// The mapping must change before the per-channel conversions below so they use the
				// new anchor.
				timeMapper.setMapping(dvrTimeComparer, mappedPacketTimecode);
				
				TimeMapRecord timeMapRecord = new TimeMapRecord(dvrTimeComparer, mappedPacketTimecode, start);
			
				// The time map entry goes into the list first, so the manager receives it ahead of
				// the chunk entries it governs.
				DvrManifestTimeMapEntry timeMapEntry = new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), chunkIndex, dvrTimeComparer, mappedPacketTimecode, start, timeMapRecord);

				newEntriesAdded.add(timeMapEntry);								
			}
			
			// each channel's start time will be converted into DVR time using the time map data we just created						
			videoDvrReference = -1;
			audioDvrReference = -1;
			metadataDvrReference = -1;
			
			if (hasVideo)
			{		
				// The expected time advances before the negative check. A negative DVR time aborts
				// the whole call, and the entries collected so far, including a new time map
				// entry, are dropped because they are only handed over at the end.
				videoDvrReference = timeMapper.getDvrTime(videoPacketTimecode);	
				vNextExpectedPacketTime = videoPacketTimecode + videoDuration;
				
				if (videoDvrReference < 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					String message = String.format(Base64.getChars("", 39 * 55), FileChunk.toString(6 + 19, ""), getContextStr(), videoDvrReference);
					logger.warn(message);
					
					return -1;				
				}
			}
			
			if (hasAudio)
			{
				// Audio also advances its expected time before the mapping is checked.
				aNextExpectedPacketTime = audioPacketTimecode + audioDuration;
				audioDvrReference = timeMapper.getDvrTime(audioPacketTimecode);
				
				if (audioDvrReference < 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					String message = String.format(Base64.getChars("", 31 * 61), FileChunk.toString(1048 / 182, ""), getContextStr(), audioDvrReference);
					logger.warn(message);
					
					return -1;
				}
			}			
			
			if (hasMetadata)
			{
				metadataDvrReference = timeMapper.getDvrTime(metadataPacketTimecode);
				
				if (metadataDvrReference < 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					String message = String.format(Base64.getChars("", 53 * 11), FileChunk.toString(-23 - -47, ""), getContextStr(), metadataDvrReference);
					logger.warn(message);
					
					return -1;
				}				
			}		
			
			// Codec entries are written only on change: when no codec entry covers the mapped DVR
			// time, or when the covering entry's codec differs from the incoming one.
			MediaCodecInfoVideo newVideoCodec = null;
			MediaCodecInfoAudio newAudioCodec = null;
			DvrManifestCodecEntry latestCodecEntry = null;
			
			boolean newCodecInfoArrived = false;
			
			// video
			if (hasVideo)
			{
				if (videoHolder != null)
				{
					IMediaCodecInfo codecInfo = videoHolder.getCodecInfo();
					
					if (codecInfo != null && codecInfo instanceof MediaCodecInfoVideo)
					{
						newVideoCodec = (MediaCodecInfoVideo)codecInfo;
						
						// Looks up the codec entry in force at this video chunk's DVR time, before
						// the chunk itself is stored.
						latestCodecEntry = manifest.getCodecEntryForTime(videoDvrReference);
						if (latestCodecEntry == null)
						{
							newCodecInfoArrived = true;
						}						
						else
						{
							
							
							if (latestCodecEntry instanceof DvrManifestCodecEntry)
							{
								if (!newVideoCodec.equals(((DvrManifestCodecEntry)latestCodecEntry).getVideoCodec()))
								{
									newCodecInfoArrived = true;
								}
							}
							
						}
					}
					
				}
			
				// A null result means the holder was empty or conversion failed; the batch goes on
				// with the other channels.
				DvrManifestEntry videoEntry = storeVideoChunk(chunkIndex, videoDvrReference, videoPacketTimecode, relatedTimecodes.v, videoDuration, videoHolder);
				
				if (videoEntry != null)
				{
					newEntriesAdded.add(videoEntry);
					highestLiveTimecode = getLaterTimecode(highestLiveTimecode, videoEntry);
				}	
			}
			
			if (hasAudio)
			{
				if (audioHolder != null)
				{
					IMediaCodecInfo codecInfo = audioHolder.getCodecInfo();
					
					if (codecInfo != null && codecInfo instanceof MediaCodecInfoAudio)
					{
						newAudioCodec = (MediaCodecInfoAudio)codecInfo;												
						// This overwrites the video lookup; the comparison uses the entry found at
						// the audio DVR time.
						latestCodecEntry = manifest.getCodecEntryForTime(audioDvrReference);
						
						if (latestCodecEntry == null)
						{
							newCodecInfoArrived = true;							
						}
						
						else 
						{
							if (latestCodecEntry instanceof DvrManifestCodecEntry)
							{
								if (!newAudioCodec.equals(((DvrManifestCodecEntry)latestCodecEntry).getAudioCodec()))
								{
									newCodecInfoArrived = true;
								}
							}
							
						}
					}
				}
				
				// store audio				
				DvrManifestEntry audioEntry = storeAudioChunk(chunkIndex, audioDvrReference, audioPacketTimecode, relatedTimecodes.a, audioDuration, audioHolder);
				if (audioEntry != null)
				{
					newEntriesAdded.add(audioEntry);
					highestLiveTimecode = getLaterTimecode(highestLiveTimecode, audioEntry);
				}
			}
			
			// The new codec entry carries whatever codec info each present channel supplied in
			// this call, not just the changed one, so an absent channel is recorded as null.
			if (newCodecInfoArrived)
			{
				// Video values are the default; both channels present take the earlier of each
				// value. For example, audio DVR 60000 and video 60040 place the entry at 60000.
				long dvrTime = videoDvrReference;
				long packetTimecode = videoPacketTimecode;
				long utcTimecode = relatedTimecodes.v;
				
				if (hasAudio && hasVideo)
				{
					// use the earlier of audio and video
					dvrTime = Math.min(audioDvrReference, videoDvrReference);
					packetTimecode = Math.min(audioPacketTimecode, videoPacketTimecode);
					utcTimecode = Math.min(relatedTimecodes.a, relatedTimecodes.v);
				}
				else if (hasAudio)
				{
					dvrTime = audioDvrReference;
					packetTimecode = audioPacketTimecode;
					utcTimecode = relatedTimecodes.a;
				}
				
				DvrManifestCodecEntry codecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), dvrTime, packetTimecode, utcTimecode, newAudioCodec, newVideoCodec);
				
				if (codecEntry != null)
				{
					newEntriesAdded.add(codecEntry);
				}
			}
			
			if (hasMetadata)
			{	
				// Data chunks take the video duration, else the audio duration, so metadata spans
				// the same interval; the data duration is used only when neither is positive.
				int metadataDuration = dataDuration;
				if (hasVideo && videoDuration > 0)
				{
					metadataDuration = videoDuration;
				}
				else if (hasAudio && audioDuration > 0)
				{
					metadataDuration = audioDuration;	
				}
			
				DvrManifestEntry metaEntry = storeDataChunk(chunkIndex, metadataDvrReference, metadataPacketTimecode, relatedTimecodes.d, metadataDuration, dataHolder);
				if (metaEntry != null)
				{
					newEntriesAdded.add(metaEntry);
					highestLiveTimecode = getLaterTimecode(highestLiveTimecode, metaEntry);
				}
			}
			
			// Advances the purge controller to the latest start reported by the stored entries;
			// changeCurrentTime ignores a value that would move it backwards, including -1 when
			// nothing was stored.
			changeCurrentTime(highestLiveTimecode);
		}
		
		// Entries are handed to the manager outside the instance lock, so manager callbacks cannot
		// deadlock against store calls.
		dvrManager.addManifestEntries(streamName, newEntriesAdded);
		
		if (notifyThresholdExceeded)
		{
			// Sent only after a remap beyond the notify threshold; dvrReference and reference then
			// hold the mapping that was just replaced.
			dvrManager.notifyTimeReset(this, dvrReference, reference, reportedTimeMapRecord);
		}		
		
		// Hook run after each accepted batch; it does nothing here.
		stopIfMaximumRecordingReached();

		return chunkIndex;
	}
	
	protected void stopIfMaximumRecordingReached()
	{
	
	}
	
	/**
	 * Picks one reference UTC and derives every other channel from it by adding packet timecode
	 * differences. Audio is the reference only when present and utcFromVideoTimecode is set,
	 * otherwise video. utcFromAmfPacket chooses AMF over holder UTC. Example: audio reference UTC
	 * 1000000, audio timecode 5000, video 5040 and data 5100 give video 1000040 and data 1000100.
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder audioHolder, DvrPacketHolder videoHolder, DvrPacketHolder dataHolder)
	{
		long audioUtcTimecode = -1;
		long videoUtcTimecode = -1;		
		long videoAmfUtcTimecode = -1;
		long audioAmfUtcTimecode = -1;
		long dataUtcTimecode = -1;		
		
		long audioPacketTimecode = 0;
		long videoPacketTimecode = 0;
		long dataPacketTimecode = 0;
		
		boolean hasAudio = false;
		boolean hasVideo = false;
		boolean hasMetadata = false;
		
		if (audioHolder != null)
		{
			hasAudio = true;
			audioPacketTimecode = audioHolder.getPacketTimecode();
			audioUtcTimecode = audioHolder.getUtcTimecode();
			audioAmfUtcTimecode = getUtcTimeFromPacket(audioHolder);
		}
		if (videoHolder != null)
		{
			hasVideo = true;
			videoPacketTimecode = videoHolder.getPacketTimecode();
			videoUtcTimecode = videoHolder.getUtcTimecode();
			videoAmfUtcTimecode = getUtcTimeFromPacket(videoHolder);
		}
		if (dataHolder != null)
		{			
			hasMetadata = true;
			dataPacketTimecode = dataHolder.getPacketTimecode();
		}
		
		// Starts from the holders' own UTC values with data at -1; the branches below replace the
		// channels derived from the reference.
		DvrRelatedTimecodes relatedTimecodes = new DvrRelatedTimecodes(audioUtcTimecode, videoUtcTimecode, dataUtcTimecode);		
		
		long audioReportedTimecode = -1;
		if (hasAudio && utcFromVideoTimecode)
		{
			if (utcFromAmfPacket)
				audioReportedTimecode = audioAmfUtcTimecode;
			else
				audioReportedTimecode = audioUtcTimecode;
		}
		else // use video as the reference
		{			
			if (utcFromAmfPacket)
				audioReportedTimecode = videoAmfUtcTimecode;
			else
				audioReportedTimecode = videoUtcTimecode;
		}
		
		
		// The delegate sees both candidate UTCs for each channel plus the first packets, and its
		// result replaces the reference before anything is derived from it.
		if (utcDelegate != null)
		{
			audioReportedTimecode = utcDelegate.determineUtcTime(audioReportedTimecode, 
																audioUtcTimecode, 
																audioAmfUtcTimecode, 
																DvrPacketHolder.getFirstPacket(audioHolder),
																videoUtcTimecode, 
																videoAmfUtcTimecode, 
																DvrPacketHolder.getFirstPacket(videoHolder));
			
		}
		

		if (hasAudio && utcFromVideoTimecode)
		{			
			relatedTimecodes.a = audioReportedTimecode;

			if (hasVideo)
			{
				// Video keeps its offset from audio: a video timecode 40 after audio gives a UTC
				// 40 after the audio reference.
				long delta = videoPacketTimecode - audioPacketTimecode;
				relatedTimecodes.v = audioReportedTimecode + delta;
			}

			if (hasMetadata)
			{
				long delta = dataPacketTimecode - audioPacketTimecode;
				relatedTimecodes.d = audioReportedTimecode + delta;
			}
		}
		else // use video as the reference
		{
			// With video as reference, audio and data are offset from the video timecode; absent
			// channels keep -1, as does video when no video holder exists.
			relatedTimecodes.v = audioReportedTimecode;

			if (hasAudio)
			{
				long delta = audioPacketTimecode - videoPacketTimecode;
				relatedTimecodes.a = audioReportedTimecode + delta;
			}

			if (hasMetadata)
			{
				long delta = dataPacketTimecode - videoPacketTimecode;
				relatedTimecodes.d = audioReportedTimecode + delta;
			}
		}	
		
		return relatedTimecodes;
		
	}
	
	
	/**
	 * Returns the UTC carried by the holder's first packet when it is a DvrAMFPacket, otherwise
	 * -1.
	 */
	private final long getUtcTimeFromPacket(DvrPacketHolder holder)
	{
		AMFPacket firstAMFPacket = DvrPacketHolder.getFirstPacket(holder);
		if (firstAMFPacket != null && firstAMFPacket instanceof DvrAMFPacket)
		{
			long amfUtcTime = ((DvrAMFPacket)firstAMFPacket).getUtcTime();
			return amfUtcTime;
		}
		
		return -1;
	}
	
	/**
	 * Prefixes the label with the store context and hands the full batch to the debug logger at
	 * the given level.
	 */
	protected void logChunk(Level level, String messageLabel, int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
	{				
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		DvrDebugUtils.logChunk(logger, level, 
							   String.format(FileChunk.toString(5 * 45, ""), getContextStr(), messageLabel),
							   videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);		
		
	}
	
	/**
	 * Stores an onMetadata packet at the audio channel's current DVR time from the manifest. It
	 * returns false for a null packet, while not recording or paused, when that time is negative,
	 * or when conversion yields nothing. On success the entry is sent to the manager right away,
	 * not batched.
	 */
	public boolean storeOnMetadata(long absoluteTimecode, long utcTimecode, AMFPacket packet)
	{
		if (packet == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String message = String.format(Base64.getChars("", 93 + 53), FileChunk.toString(8 - -40, ""), getContextStr(), absoluteTimecode);

			logger.warn(message);
			return false;
		}
		
		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String message = String.format(Base64.getChars("", 173 / 35), Base64.getChars("", 61 * 53), getContextStr(), packet.getAbsTimecode());
			logger.info(message);			
			
			logState(Base64.getChars("", 5 + 118));
			return false;
		}
	
		long nextTime = manifest.getDvrTime(9);	
		
		if (nextTime < 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String message = String.format(FileChunk.toString(23 + 25, ""), FileChunk.toString(11 * 43, ""), getContextStr(), nextTime);
			logger.error(message);
			
			return false;
		}
		
		DvrChunk onMetadataChunk = null;
		if (packetConverter != null)
		{
			onMetadataChunk = packetConverter.createDvrOnMetadataChunk(nextTime, absoluteTimecode, packet);
		}
		
		if (onMetadataChunk == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String message = String.format(FileChunk.toString(48 - 28, ""), Base64.getChars("", 12 - 14), getContextStr(), absoluteTimecode);

			logger.warn(message);
			return false;
		}
		
		addOnMetadataChunk(nextTime, absoluteTimecode, utcTimecode, onMetadataChunk, packet);

		return true;
	}
	
	/**
	 * Returns null without writing when the holder is missing or empty, or when conversion fails;
	 * otherwise the written entry carries the holder's encryption info.
	 */
	protected DvrManifestEntry storeAudioChunk(int chunkIndex, long dvrReference, long packetTimecode, long utcTimecode, int audioDuration, DvrPacketHolder audioHolder)
	{
		String chunkMessageLabel = FileChunk.toString(762 / 220, "");	
		DvrChunk audioChunk = null;
		
		if (audioHolder == null || audioHolder.getPacketCount() <= 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String message = String.format(Base64.getChars("", 95 - 14), FileChunk.toString(53 - 7, ""), Base64.getChars("", 53 - 30), getContextStr(), audioDuration);

			logger.warn(message);
			return null;
		}
		
		if (packetConverter != null)
		{			
			audioChunk = packetConverter.createDvrAudioChunk(dvrReference, chunkIndex, audioDuration, audioHolder);
		}
		
		if (audioChunk == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String message = String.format(FileChunk.toString(103 / 33, ""), FileChunk.toString(168 / 50, ""), Base64.getChars("", 40 + 114), getContextStr(), dvrReference, audioDuration);

			logger.warn(message);
			return null;
		}
		
		DvrManifestChunkEntry manifestEntry = addChunk(audioHolder.getType(), dvrReference, packetTimecode, utcTimecode, audioDuration, chunkIndex, audioChunk);
		
		manifestEntry.setEncryptions(audioHolder.getEncryptions());

		return manifestEntry;
	}
	
	/**
	 * Same flow as storeAudioChunk, applied to the video holder.
	 */
	protected DvrManifestEntry storeVideoChunk(int chunkIndex, long dvrReference, long packetTimecode, long utcTimecode, int videoDuration, DvrPacketHolder videoHolder)
	{
		String chunkMessageLabel = FileChunk.toString(29 - 22, "");	
		DvrChunk videoChunk = null;
		
		if (videoHolder == null || videoHolder.getPacketCount() <= 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String message = String.format(Base64.getChars("", 289 / 86), Base64.getChars("", -33 - -16), FileChunk.toString(945 / 138, ""), getContextStr(), videoDuration);

			logger.warn(message);
			return null;
		}
		
		if (packetConverter != null)
		{			
			videoChunk = packetConverter.createDvrVideoChunk(dvrReference, chunkIndex, videoDuration, videoHolder);
		}
		
		if (videoChunk == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String message = String.format(Base64.getChars("", 88 + 122), FileChunk.toString(71 + 73, ""), Base64.getChars("", -11 - 63), getContextStr(), dvrReference, videoDuration);

			logger.warn(message);
			return null;
		}
		
		DvrManifestChunkEntry manifestEntry = addChunk(videoHolder.getType(), dvrReference, packetTimecode, utcTimecode, videoDuration, chunkIndex, videoChunk);
		
		manifestEntry.setEncryptions(videoHolder.getEncryptions());

		return manifestEntry;
	}
	
	/**
	 * Like the audio and video variants, but a negative duration is rejected with an error while
	 * zero is accepted, and no encryption info is copied.
	 */
	protected DvrManifestEntry storeDataChunk(int chunkIndex, long dvrReference, long packetTimecode, long utcTimecode, int dataDuration, DvrPacketHolder dataHolder)
	{
		String chunkMessageLabel = FileChunk.toString(123 + 1, "");		
		DvrChunk dataChunk = null;
		
		if (dataHolder == null || dataHolder.getPacketCount() <= 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String message = String.format(Base64.getChars("", 40 - 1), FileChunk.toString(49 + 5, ""), FileChunk.toString(21 - -23, ""), getContextStr(), dataDuration);

			logger.warn(message);
			return null;
		}		
		
		if (dataDuration < 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String message = String.format(FileChunk.toString(118 - 33, ""), FileChunk.toString(402 / 63, ""), Base64.getChars("", 48 - 39), getContextStr(), dataDuration);
			logger.error(message);

			return null;
			
		}
		
		if (packetConverter != null)
		{
			dataChunk = packetConverter.createDvrDataChunk(dvrReference, chunkIndex, dataDuration, dataHolder);
		}
		
		if (dataChunk == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String message = String.format(FileChunk.toString(41 * 29, ""), Base64.getChars("", 896 / 243), FileChunk.toString(27 + 1, ""), getContextStr(), dvrReference, dataDuration);

			logger.warn(message);
			return null;
		}
		
		DvrManifestChunkEntry manifestEntry = addChunk(dataHolder.getType(), dvrReference, packetTimecode, utcTimecode, dataDuration, chunkIndex, dataChunk);

		return manifestEntry;
	}	
	
	protected DvrManifestChunkEntry addChunk(int type, long chunkTime, long sourceTimecode, long utcTimecode, int duration, int index, DvrChunk chunk)
	{
		// Listeners bracket the write: pre runs before the artifact exists, post after the entry
		// is built and cached.
		notifyPreChunkAdded(this);
		
		DvrChunkArtifact chunkArtifact = createChunkArtifact(type, chunkTime, chunk);
		
		// The entry spans the chunk's start to start plus duration; a chunk at 60000 with duration
		// 2000 ends at 62000.
		DvrManifestChunkEntry manifestEntry = new DvrManifestChunkEntry(type, index, chunkTime, chunkTime + duration, sourceTimecode, utcTimecode, chunkArtifact);
		
		// Caching the freshly written chunk lets an immediate read skip the store.
		if (chunkCache != null)
		{
			chunkCache.addToCache(manifestEntry, chunk);
		}
		
		notifyPostChunkAdded(this);		
		
		return manifestEntry;
	}
	
	protected void addOnMetadataChunk(long chunkTime, long sourceTimecode, long utcTimecode, DvrChunk onMetadataChunk, AMFPacket packet)
	{
		notifyPreChunkAdded(this);
		
		// onMetadata artifacts use type 0 and draw from the manifest's separate metadata index
		// counter, not the chunk index.
		DvrChunkArtifact chunkArtifact = createChunkArtifact(0, chunkTime, onMetadataChunk);
		
		int index = manifest.getNextMetadataIndex();
		
		DvrManifestOnMetadataEntry onMetadataEntry = new DvrManifestOnMetadataEntry(index, chunkTime, sourceTimecode, utcTimecode, chunkArtifact, packet.getData());
		
		ArrayList<DvrManifestEntry> onMetaEntryCollection = new ArrayList<DvrManifestEntry>();
		onMetaEntryCollection.add(onMetadataEntry);
		
		dvrManager.addManifestEntries(streamName, onMetaEntryCollection);
		
		notifyPostChunkAdded(this);		
	}
	
	protected DvrChunkArtifact createChunkArtifact(int type, long time, DvrChunk chunk)
	{
		// Writes the chunk under its time group's container, creating the container when absent. A
		// failed creation logs an error and returns null. An existing file at the same path is
		// deleted first, and a failed delete only warns before the write is tried. The size
		// recorded in the artifact is read back from the file system after writing.
		String artifactGroupId = chunker.determineChunkGroupIdentifier(time);		
		
		String recordingPath = null;
		if (!fileSystem.exists(artifactGroupId))	
		{
			if (fileSystem.createContainer(artifactGroupId))
			{	
				recordingPath = artifactGroupId;
			}
		}
		else
		{
			recordingPath = artifactGroupId;
		}
		
		if (recordingPath == null)
		{
			String errorMessage = String.format(Base64.getChars("", 44 - 11), Base64.getChars("", 61 * 19), getContextStr(), artifactGroupId);
			WMSLoggerFactory.getLogger(loggerClass).error(errorMessage);
			return null;
		}
		
		String chunkFileName = createChunkFileName(type, time, chunk);
		String artifactLocationPath = recordingPath + IDvrFileSystem.separator + chunkFileName; 				
		
		if (fileSystem.exists(artifactLocationPath))
		{
			if (!fileSystem.delete(artifactLocationPath))
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				String message = String.format(FileChunk.toString(34 - 18, ""), getContextStr(), artifactLocationPath);
				logger.warn(message);
			}
		}			
		
		// A write failure is logged and the path cleared; the artifact is still built from the
		// read-back size.
		try
		{
			DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), artifactLocationPath, chunk);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String message = String.format(FileChunk.toString(78 + 99, ""), Base64.getChars("", 27 - 20), getContextStr(), artifactLocationPath);
			logger.error(message, e);
			artifactLocationPath = null;
		}
		
		long chunkSize = fileSystem.getSize(artifactLocationPath);
		
		// The size is narrowed to int, so chunk files must stay below 2 GiB to keep a correct
		// size.
		DvrChunkArtifact artifact = new DvrChunkArtifact(artifactGroupId, chunkFileName, (int)chunkSize);
		
		return artifact;
	}

	/**
	 * Splits the DVR time, taken as milliseconds, into hours, minutes, seconds and milliseconds,
	 * for example 3723456 gives 1, 2, 3 and 456. Type codes 0, 8, 9 and 18 each select their own
	 * name pattern, and any other code keeps the default one.
	 */
	private final String createChunkFileName(int type, long time, DvrChunk chunk)
	{
		// split the time into hours, minutes, seconds and milliseconds
		long timeHours = time / 3600000;
		long temp = time % 3600000;
		
		long timeMin = temp / 60000;
		temp = temp % 60000;
		
		long timeSec = temp / 1000;
		long timeMs = temp % 1000;

		String formatString = Base64.getChars("", 5 * 17);

		switch (type)
		{
		case 0:
			formatString = FileChunk.toString(1465 / 237, "");
			break;
		case 8:
			formatString = Base64.getChars("", 9 * 63);
			break;
		case 9:
			formatString = Base64.getChars("", 26 - -23);
			break;
		case 18:
			formatString = FileChunk.toString(154 / 34, "");
			break;
		}

		return String.format(formatString, timeHours, timeMin, timeSec, timeMs);
	}
	
	/**
	 * Exact lookup by start time on one channel. Null comes back when the manifest is missing, no
	 * entry has that key, the entry is not a chunk entry, or every retrieval source fails.
	 */
	public DvrChunk getDvrChunkAtTime(int channel, long chunkTime)
	{
		DvrChunk chunk = null;

		if (manifest == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String errorMessage = String.format(FileChunk.toString(33 * 43, ""), Base64.getChars("", 507 / 88), getContextStr(), channel, chunkTime);
			logger.debug(errorMessage);

			return null;
		}

		synchronized (this)
		{
			DvrManifestEntry time = manifest.getRecordedEntryByTimeKey(channel, chunkTime);

			if (time != null && time instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) time;
				chunk = retrieveChunk(chunkEntry);
			}
			
			if (this.logChunkRetrieval)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

				String errorMessage = String.format(Base64.getChars("", 31 - -25), Base64.getChars("", 666 / 207), getContextStr(), channel, chunkTime, time, chunk);
				logger.info(errorMessage);				
			}
		}

		return chunk;
	}
	
	/**
	 * Snaps the request to the closest recorded start time and accepts it only within epsilon,
	 * inclusive. For example, a request at 10000 with the closest start at 9980 succeeds for
	 * epsilon 50 but returns null for epsilon 10.
	 */
	public DvrChunk getDvrChunkNearTime(int channel, long chunkTime, long epsilon)
	{
		DvrChunk chunk = null;

		if (manifest == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String errorMessage = String.format(Base64.getChars("", 49 * 5), Base64.getChars("", 43 * 47), getContextStr(), channel, chunkTime, epsilon);
			logger.debug(errorMessage);

			return null;
		}

		synchronized (this)
		{
			long closestTime = getClosestStartTime(channel, chunkTime);
			
			long delta = Math.abs(chunkTime - closestTime);
			if (delta > epsilon)
			{
				
				if (this.logChunkRetrieval)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

					String errorMessage = String.format(FileChunk.toString(39 + 99, ""), Base64.getChars("", -66 - 32), getContextStr(), channel, chunkTime, epsilon, closestTime);
					logger.info(errorMessage);				
				}
				
				return null;
			}

			DvrManifestEntry time = manifest.getRecordedEntryByTimeKey(channel, closestTime);

			if (time != null && time instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) time;
				chunk = retrieveChunk(chunkEntry);
			}
			
			if (this.logChunkRetrieval)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

				String errorMessage = String.format(FileChunk.toString(-42 - 34, ""), Base64.getChars("", 66 + 10), getContextStr(), channel, chunkTime, epsilon, closestTime, time, chunk);
				logger.info(errorMessage);				
			}
		}

		return chunk;
	}
	/**
	 * Index-based variant of the chunk lookups, with the same null cases.
	 */
	public DvrChunk getDvrChunkByIndex(int channel, int chunkIndex)
	{
		DvrChunk chunk = null;

		if (manifest == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String errorMessage = String.format(Base64.getChars("", 16 - 38), Base64.getChars("", 100 + 26), getContextStr(), channel, chunkIndex);
			logger.debug(errorMessage);

			return null;
		}

		synchronized (this)
		{
			DvrManifestEntry index = manifest.getRecordedEntryByIndex(channel, chunkIndex);

			if (index != null && index instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) index;

				chunk = retrieveChunk(chunkEntry);
			}
			
			if (this.logChunkRetrieval)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

				String errorMessage = String.format(Base64.getChars("", 95 + 21), Base64.getChars("", 35 * 55), getContextStr(), channel, chunkIndex, index, chunk);
				logger.info(errorMessage);					
			}
		}

		return chunk;
	}

	
	/**
	 * Tries each source in order and stops at the first hit: memory cache, the subclass store, the
	 * media cache when enabled, then repeater origins. Every hit, even from the memory cache, is
	 * written back to the memory cache. A miss on every source returns null.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry manifestEntry)
	{
		DvrChunk chunk = null;
		if (manifestEntry != null)
		{		
			chunk = retrieveChunkFromMemoryCache(manifestEntry);
			if (logChunkRetrieval && chunk != null)
			{
				logRetrieval(FileChunk.toString(98 - 28, ""), manifestEntry, chunk);									
			}			
			
			if (chunk == null)
			{
				chunk = retrieveChunkFromDvrStore(manifestEntry);	
				if (logChunkRetrieval && chunk != null)
				{
					logRetrieval(Base64.getChars("", 5 - -24), manifestEntry, chunk);							
				}	
			}			
			
			if (chunk == null && mediaCacheEnabled)
			{
				chunk = retrieveChunkFromMediaCache(manifestEntry);
				
				if (logChunkRetrieval && chunk != null)
				{
					logRetrieval(Base64.getChars("", 57 * 49), manifestEntry, chunk);							
				}																	
			}
			
			if (chunk == null)
			{
				chunk = retrieveChunkFromRepeater(manifestEntry);
				if (logChunkRetrieval && chunk != null)
				{
					logRetrieval(FileChunk.toString(68 + 19, ""), manifestEntry, chunk);				
				}
			}
			
			if (chunk != null)
			{
				addChunkToMemoryCache(manifestEntry, chunk);				
			}
			
			if (logFailedRetrievals && chunk == null)
			{
				logFailedRetrieval(FileChunk.toString(-28 - -53, ""), manifestEntry);
			}
			
		}
		
		return chunk;
	}
	
	/**
	 * Returns null when the entry is null or no cache was created.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry manifestEntry)
	{
		if (manifestEntry == null)
			return null;
		
		DvrChunk chunk = null;
		if (chunkCache != null)
		{
			chunk = chunkCache.retrieveRawChunk(manifestEntry);
		}
		
		return chunk;
	}
	
	/**
	 * Ignores null arguments and does nothing when no cache exists.
	 */
	protected void addChunkToMemoryCache(DvrManifestChunkEntry manifestEntry, DvrChunk chunk)
	{
		if (manifestEntry == null || chunk == null)
			return;
		
		if (chunkCache != null)
		{
			chunkCache.addToCache(manifestEntry, chunk);
		}
	}
	
	/**
	 * Subclass-specific lookup in its own storage; a null return sends retrieveChunk on to the
	 * remote sources.
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestEntry);	
	
	/**
	 * Origins are resolved on every call and tried in order; the first one whose response
	 * deserializes into a chunk wins. The shared one-shot flag means only the first failure of
	 * either kind is ever logged.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry manifestEntry)
	{		
		DvrChunk chunk = null;
		
		LiveMediaStreamURL[] originURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		
		if (originURLs == null || originURLs.length == 0)
		{
			if (!repeaterWarningLogged)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				String message = String.format(Base64.getChars("", -23 - 48), Base64.getChars("", 440 / 112), getContextStr());
				logger.warn(message);
				repeaterWarningLogged = true;
			}
			
			return null;
		}
		
		// try each origin until one returns the chunk
		for (int i = 0; i < originURLs.length; i++)
		{
			LiveMediaStreamURL liveMediaStreamURL = originURLs[i];
			
			// The request path is built from the origin's application name, this stream's name and
			// the entry's channel type and index, so the origin must hold the same indexing.
			String pathString = String.format(FileChunk.toString(37 * 33, ""), liveMediaStreamURL.getApplication(), streamName, manifestEntry.type, manifestEntry.index);
			String connectString = String.format(FileChunk.toString(53 - -11, ""), liveMediaStreamURL.getDomain(), liveMediaStreamURL.getPort());
			String repeaterUrlString = String.format(FileChunk.toString(13 + 7, ""), connectString);
			
			HTTPDvrRawChunkReader httpReader = new HTTPDvrRawChunkReader();
					
			httpReader.init(repeaterUrlString, pathString);
			
			byte[] chunkByteArray = httpReader.read();	
			
			chunk = deserializeChunk(chunkByteArray);
			
			if (chunk != null)
				break;
		}
			
		if (chunk == null)
		{	
			if (!repeaterWarningLogged)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				String message = String.format(FileChunk.toString(666 / 120, ""), Base64.getChars("", 39 * 61), getContextStr());
				logger.warn(message);
				
				for (int i = 0; i < originURLs.length; i++)
				{
					LiveMediaStreamURL liveMediaStreamURL = originURLs[i];
					logger.warn(String.format(Base64.getChars("", 39 * 33), Base64.getChars("", 60 - -20), getContextStr(), liveMediaStreamURL.toString().replace(FileChunk.toString(21 * 39, ""), "")));
				}
				
				repeaterWarningLogged = true;
			}			
		}
		
		return chunk;		
	}	
	
	/**
	 * Looks the chunk up through a random-access reader for each origin, using a disconnected
	 * placeholder stream whose name combines the connect string and chunk path so the reader
	 * factory can resolve it. Any exception for one origin is logged and the next origin is tried.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry manifestEntry)
	{		
		DvrChunk chunk = null;
		
		if (!mediaCacheEnabled)
			return null;
		
		LiveMediaStreamURL[] originURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		
		if (originURLs == null || originURLs.length == 0)
		{
			if (!mediaCacheWarningLogged)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				String message = String.format(Base64.getChars("", -37 - -60), Base64.getChars("", 397 / 94), getContextStr());
				logger.warn(message);
				mediaCacheWarningLogged = true;
			}
			
			return null;
		}
		
		for (int i = 0; i < originURLs.length; i++)
		{
			LiveMediaStreamURL liveMediaStreamURL = originURLs[i];
			
			String pathString = String.format(FileChunk.toString(688 / 174, ""), liveMediaStreamURL.getApplication(), streamName, manifestEntry.type, manifestEntry.index);
			String connectString = String.format(FileChunk.toString(-40 - 37, ""), liveMediaStreamURL.getDomain(), liveMediaStreamURL.getPort());
			String repeaterUrlString = String.format(FileChunk.toString(-3 - 55, ""), connectString);								
			
			try
			{
				IApplicationInstance appInstance = dvrManager.getApplicationInstance();
				String storagePath = appInstance.getStreamStoragePath();
				IRandomAccessReader reader = null;
				
				MediaStreamMap streamsContainer = appInstance.getStreams();						
					
				// manufacture a stream name
				String streamNameWrapper = Base64.getChars("", 14 - -19) + "" + connectString + "" + pathString;				
				
				String resolvedStreamName = null;
				String fileName = FileChunk.toString(31 * 49, "");
				String srcQueryStr = "";
				
				// The placeholder stream exists only to give the reader factory a named stream to
				// resolve; it is never connected.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streamsContainer, 0, new WMSProperties());
				stream.setName(streamNameWrapper, resolvedStreamName, fileName, srcQueryStr, 0.0, -1.0, 1);
        		
				reader =  RandomAccessReaderFactory.createInstance(appInstance, this.randomAccessReaderClass, storagePath, streamNameWrapper, fileName, stream);

				// A missing reader for one origin is logged and skipped rather than ending the
				// search.
				if (reader == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					String message = String.format(FileChunk.toString(51 * 31, ""), FileChunk.toString(56 + 54, ""), getContextStr(), randomAccessReaderClass);

					logger.error(message);
					continue;
				}

				if (reader.exists())
				{
					try
					{
						
						reader.open();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					
					// The whole resource is read in one buffer sized from reader.length(), so it
					// must fit in an int.
					int bufferSize = (int) reader.length();
					byte[] chunkByteArray = new byte[bufferSize];
					reader.read(chunkByteArray, 0, bufferSize);						
					
					try
					{
												
						reader.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					
					chunk = deserializeChunk(chunkByteArray);				
				}
				
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				String message = String.format(FileChunk.toString(29 * 21, ""), FileChunk.toString(260 / 46, ""), getContextStr(), e.getMessage());

				logger.error(message, e);
				
				chunk = null;
			}
			
			if (chunk != null)
				break;
		}
			
		if (chunk == null)
		{	
			if (!mediaCacheWarningLogged)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				String message = String.format(Base64.getChars("", 17 * 49), FileChunk.toString(49 - -50, ""), getContextStr());
				logger.warn(message);
				
				for (int i = 0; i < originURLs.length; i++)
				{
					LiveMediaStreamURL liveMediaStreamURL = originURLs[i];
					logger.warn(String.format(Base64.getChars("", -63 - -43), Base64.getChars("", -20 - -53), getContextStr(), liveMediaStreamURL.toString().replace(FileChunk.toString(-49 - -19, ""), "")));
				}
				
				mediaCacheWarningLogged = true;
			}			
		}
		
		return chunk;		
	}
	
	
	protected void logRetrieval(String label, DvrManifestChunkEntry manifestEntry, DvrChunk chunk)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		String logMessage = String.format(FileChunk.toString(7 * 19, ""), FileChunk.toString(37 * 23, ""), label, getContextStr(), manifestEntry.getType(), manifestEntry.getIndex(), manifestEntry, chunk);
		logger.info(logMessage);
	}
	
	protected void logFailedRetrieval(String errorLabel, DvrManifestChunkEntry manifestEntry)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		String logMessage = String.format(Base64.getChars("", 11 * 33), Base64.getChars("", 87 - 14), errorLabel, getContextStr(), manifestEntry.getType(), manifestEntry.getIndex(), manifestEntry);
		logger.warn(logMessage);		
		
		
		
		// Adds the first and last recorded entries of the same channel to the warning, so a
		// request outside the stored range can be spotted.
		IDvrManifest manifest = getManifest();
		if (manifest != null)
		{			
			String firstEntryLabel = "";
			String lastEntryLabel = "";
			DvrManifestEntry firstEntry = manifest.getFirstEntry(manifestEntry.getType());
			
			if (firstEntry != null)
			{
				firstEntryLabel = String.format(FileChunk.toString(46 - 10, ""), firstEntry.getIndex(),firstEntry );
			}
			
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(manifestEntry.getType());
			if (lastEntry != null)
			{
				lastEntryLabel = String.format(Base64.getChars("", 45 * 27), lastEntry.getIndex(),lastEntry );
			}
			
			logMessage = String.format(FileChunk.toString(87 + 21, ""), FileChunk.toString(67 + 1, ""), errorLabel, getContextStr(), firstEntryLabel, lastEntryLabel);
			logger.warn(logMessage);		
		}		
	}	
	
	/**
	 * Parses a raw chunk holder and returns only its first block's chunk; null or empty input, or
	 * a holder with no blocks, gives null.
	 */
	private final DvrChunk deserializeChunk(byte[] chunkByteArray)
	{
		DvrChunk chunk = null;
		if (chunkByteArray != null && chunkByteArray.length > 0)
		{
			DvrRawChunksHolder rawHolder = new DvrRawChunksHolder();
			rawHolder.deserialize(chunkByteArray);
			List<DvrRawChunkBlock> rawChunkBlocks = rawHolder.getBlockList();
			if (!rawChunkBlocks.isEmpty())
			{
				DvrRawChunkBlock rawChunkBlock = rawChunkBlocks.get(0);
				chunk = rawChunkBlock.getChunk();
			}			
		}
		
		return chunk;
	}
	
	/**
	 * Reads the manifest without the instance lock and logs a miss at debug level.
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int channel, int index)
	{
		DvrManifestEntry manifestEntry = null;

		if (manifest == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String errorMessage = String.format(Base64.getChars("", 93 + 38), Base64.getChars("", 370 / 116), getContextStr(), channel, index);
			logger.debug(errorMessage);

			return null;
		}

		manifestEntry = manifest.getRecordedEntryByIndex(channel, index);
		if (manifestEntry == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String errorMessage = String.format(Base64.getChars("", 9 * 21), FileChunk.toString(-58 - 18, ""), getContextStr(), channel, index);
			logger.debug(errorMessage);
		}

		return manifestEntry;

	}

	/**
	 * Returns null when no manifest exists; otherwise the manifest answers under the instance lock
	 * so it cannot change mid-query.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int channel, long time, int max)
	{
		List<DvrManifestEntry> manifestEntries = null;

		if (manifest == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String errorMessage = String.format(FileChunk.toString(1512 / 243, ""), Base64.getChars("", -66 - -46), getContextStr(), channel, time);
			logger.debug(errorMessage);

			return null;
		}

		synchronized (this)
		{
			manifestEntries = manifest.getLiveEntriesWithLimit(channel, time, max);
		}

		return manifestEntries;
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int channel, long time, int max)
	{
		List<DvrManifestEntry> manifestEntries = null;

		if (manifest == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String errorMessage = String.format(Base64.getChars("", 52 + 95), Base64.getChars("", 11 * 43), getContextStr(), channel, time);
			logger.debug(errorMessage);

			return null;
		}

		synchronized (this)
		{
			manifestEntries = manifest.getRecordedEntriesWithLimit(channel, time, max);
		}

		return manifestEntries;
	}
	
	/**
	 * Does nothing before init. Otherwise the mapper's next DVR time is set to the manifest's
	 * current end, the same base init uses.
	 */
	protected void resetTimeMap()
	{
		if (timeMapper == null)
			return;
				
		long baseDvrTime = getNextDvrTimeFromManifest();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		String message = String.format(Base64.getChars("", 35 * 9), FileChunk.toString(847 / 207, ""), getContextStr(), baseDvrTime);
		logger.info(message);

		timeMapper.resetNextDvrTime(baseDvrTime);
	}
	
	/**
	 * Requires a manifest; before createManifest this throws NullPointerException.
	 */
	public long getClosestStartTime(int channel, long time)
	{
		return manifest.getClosestStartTime(channel, time);
	}	
	
	/**
	 * Returns the larger of the current value and the entry's start timecode; a null entry leaves
	 * the value unchanged.
	 */
	private final long getLaterTimecode(long currentTimecode, DvrManifestEntry newEntry)
	{
		if (newEntry != null)
		{
		
			long newEntryTimecode = newEntry.getStartTimecode();
			if (newEntryTimecode > currentTimecode)
			{
				currentTimecode = newEntryTimecode;
			}
		}
		return currentTimecode;
	}

	protected void changeCurrentTime(long newDvrTime)
	{
		if (purgeController != null)
		{

			// never move the purge controller's time backwards
			if (newDvrTime < purgeController.getCurrentTime())
			{
				// For example, a controller at 90000 ignores 85000 and keeps 90000, while 95000
				// moves it forward.
				String specialMessage = String.format(Base64.getChars("", 55 + 1), FileChunk.toString(4 - 1, ""), getContextStr(), purgeController.getCurrentTime(), newDvrTime);

				WMSLoggerFactory.getLogger(loggerClass).warn(specialMessage);
				
				return;
			}
			
			
			purgeController.setCurrentDvrTime(newDvrTime);
		}
	}
	
	/**
	 * An empty or null group does nothing. Otherwise listeners are told before and after, outside
	 * the lock, and the manifest removal and artifact deletion run together under the instance
	 * lock. Post listeners get the removed entries, or null when no manifest exists.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup group)
	{
		if (group == null || group.isEmpty())
			return;
		
		notifyPreChunksPurged(this, group);
		
		List<DvrManifestEntry> removedEntries = null;
			
		synchronized (this)
		{
			if (manifest != null)
			{
				Collection<DvrManifestEntry> entriesToRemove = new ArrayList<DvrManifestEntry>();
				for (DvrManifestEntryRange range : group.ranges)
				{
					entriesToRemove.addAll(manifest.getRecordedEntriesInRange(range));
				}				
				
				// The manifest decides which entries are removed; its returned list is what gets
				// deleted from storage and reported.
				removedEntries = manifest.purgeEntries(group);
				
				removeArtifacts(removedEntries);			
			}
		}
		
		notifyPostChunksPurged(this, group, removedEntries);
	}
	
	/**
	 * Subclasses delete the stored files for entries already removed from the manifest.
	 */
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> removedEntries);
	
	
	/**
	 * Listener changes lock the list itself, so they never wait on the instance lock held during
	 * stores and purges.
	 */
	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized (dvrChunkListeners)
		{
			dvrChunkListeners.add(listener);
		}
	}
	
	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized (dvrChunkListeners)
		{
			dvrChunkListeners.remove(listener);
		}
	}
	
	/**
	 * Listeners always receive this store; each notifier iterates a snapshot, so callbacks may add
	 * or remove listeners without disturbing the loop.
	 */
	final void notifyPreChunkAdded(IDvrStreamStore dvrStore)
	{
		ArrayList<IDvrStoreChunkListener> chunkListeners = copyChunkListeners();
		
		for (IDvrStoreChunkListener listener : chunkListeners)
		{
			listener.preChunkAdded(this);
		}		
	}

	final void notifyPostChunkAdded(IDvrStreamStore dvrStore)
	{
		ArrayList<IDvrStoreChunkListener> chunkListeners = copyChunkListeners();
		
		for (IDvrStoreChunkListener listener : chunkListeners)
		{
			listener.postChunkAdded(this);
		}
	}
	
	final void notifyPreChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup rangeGroup)
	{
		ArrayList<IDvrStoreChunkListener> chunkListeners = copyChunkListeners();
		
		for (IDvrStoreChunkListener listener : chunkListeners)
		{
			listener.preChunksPurged(this, rangeGroup);
		}		
	}
	
	final void notifyPostChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup rangeGroup, List<DvrManifestEntry> list)
	{
		ArrayList<IDvrStoreChunkListener> chunkListeners = copyChunkListeners();
		
		for (IDvrStoreChunkListener listener : chunkListeners)
		{
			listener.postChunksPurged(this, rangeGroup, list);
		}		
	}
	
	/**
	 * The copy is taken under the list monitor and then used without it, so no lock is held while
	 * listener code runs.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		ArrayList<IDvrStoreChunkListener> chunkListeners = null;
		
		synchronized (this.dvrChunkListeners)
		{
			chunkListeners = new ArrayList<IDvrStoreChunkListener>(this.dvrChunkListeners);
		}
		
		return chunkListeners;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	public String getContextStr()
	{
		return contextString;
	}	
	
	/**
	 * Null until init has completed.
	 */
	public DvrTimeMapper getTimeMapper()
	{
		return timeMapper;
	}
	
	public IDvrPurgeController getPurgeController()
	{
		return purgeController;
	}
	
	public int getDvrStorageWindowSeconds()
	{		
		return dvrWindowSeconds;
	}
	
	public IDvrChunker getChunker()
	{
		return chunker;
	}
	
	public IDvrFileSystem getFileSystem()
	{
		return fileSystem;
	}
		
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return dvrManager.getApplicationInstance();
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
	
	/**
	 * Applies entries straight to the manifest; the manifest must already exist.
	 */
	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		manifest.addToManifest(entries);
	}
	
	public String getCupertinoMediaName()
	{
		return cupertinoMediaName;
	}
	
	public String getSmoothRandomString()
	{
		return smoothRandomString;
	}
	
	public String getSanJoseRandomString()
	{
		return sanJoseRandomString;
	}
	
	/**
	 * Logs the action with all five state flags, only when state-change logging is enabled.
	 */
	private final void logState(String action)
	{
		if (logStateChanges)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			String message = String.format(Base64.getChars("", 124 - 64), getContextStr(), action, 
						isRecording, isRecordingPaused, isLive, canRecord, canPlay);
			
			logger.info(message);
						
		}
		
	}

	/**
	 * Summarizes the flags, stream name and store properties for diagnostics.
	 */
	@Override
	public String toString()
	{
		return String.format(FileChunk.toString(690 / 119, ""),
					  FileChunk.toString(45 * 3, ""), isManifestLoaded, canPlay, canRecord, hasEncryption, isRecording, isRecordingPaused, streamName, properties);
	}

}
