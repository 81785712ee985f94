/*
 * Manages the DVR stream stores that back one live stream in an application instance: it records
 * incoming media into versioned stores, tracks which store is recording and which is the default
 * for playback, and feeds a sequenced queue of repeater messages to edge servers. init layers the
 * configuration, resolves the storage location, sets up Cupertino and PlayReady encryption and
 * then checks storage; the recording and repeater methods depend on the flags and class names it
 * sets, so it must run first. Stores live in a TreeMap keyed by the version number parsed from
 * each store's stream name, so the highest key also drives the next version. Recording calls
 * delegate to the current recording store and then notify recording listeners outside the locks,
 * while store creation, loading and removal notify store listeners. Subclasses decide the concrete
 * store type through constructStreamStore.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base for DVR stream managers; it extends the live packetizer so it takes part in the
 * packetizer's stream lifecycle and timeouts while delegating media storage to IDvrStreamStore
 * instances.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	/**
	 * Class used to look up the logger for every message this manager writes.
	 */
	private static final Class<DvrStreamManagerBase> logClass = DvrStreamManagerBase.class;
	
	/**
	 * Verbose tracing of method entry; initProperties overwrites it from the properties,
	 * defaulting to false.
	 */
	protected boolean debugMethods = false;
	/**
	 * Tracing of repeater queue traffic; initProperties overwrites it from the properties, keeping
	 * the current value as the default.
	 */
	protected boolean debugRepeater = false;

	/**
	 * Static, so it is shared by every manager; it gates logging in the store-listener notifiers.
	 */
	protected static boolean debugStoreNotifications = false;
	
	/**
	 * Static and shared by every manager; it gates logging in the recording-listener notifiers.
	 */
	protected static boolean debugRecordingNotifications = false;
	
	/**
	 * Store that currently receives media; setRecordingStreamStore only accepts a value on a
	 * recorder, and stopRecording and removeStreamStore set it back to null.
	 */
	protected IDvrStreamStore recordingStore = null;
	/**
	 * Default store for playback when no other selection applies; startRecording sets it,
	 * initialManifest fills it when empty, and removeStreamStore clears it when its store goes
	 * away.
	 */
	protected IDvrStreamStore streamingStore = null;
	
	/**
	 * Stores keyed by the version parsed from their stream name; the sorted keys let lastKey
	 * return the highest version, which createVersionedStreamName uses to pick the next one.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();
	
	/**
	 * Listener lists are guarded by synchronizing on the list itself, and the notifiers iterate
	 * over copies, so a listener may add or remove listeners during a callback without disturbing
	 * the loop.
	 */
	protected List<IDvrStoreListener>	dvrStoreListeners		= new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();
	
	/**
	 * These defaults are replaced during init: the storage directory, archive strategy and window
	 * come from the application context or property overrides, and initProperties resets every
	 * class name to the property value or an empty string.
	 */
	protected String dvrStorageDirectory = Base64.getChars("", 346 / 70);
	protected String archiveStrategy = FileChunk.toString(23 - -17, "");
	protected int dvrWindowSeconds = 0;
	/**
	 * Minimum chunk count; initProperties raises any configured value below 3 up to 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;
	protected String chunkReaderClass = FileChunk.toString(3 * 37, "");
	protected String chunkWriterClass = FileChunk.toString(62 - 49, "");
	protected String dvrFileSystemClass = Base64.getChars("", 601 / 151);
	protected String manifestPersisterClass = FileChunk.toString(31 - 49, "");
	protected String manifestWriterClass = Base64.getChars("", 703 / 120);
	protected String manifestReaderClass = FileChunk.toString(49 + 19, "");
	protected String chunkMemoryCacheClass = FileChunk.toString(126 + 70, "");
	protected String dvrRecordingsLoaderClass = FileChunk.toString(930 / 188, "");
	
	/**
	 * Decides which existing store a new recording may reuse and which archived stores are deleted
	 * when recording starts.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	
	protected int nextVersion = 0;
	/**
	 * Guards the repeater queue, the repeater sequence counter and store resets.
	 */
	protected Object lock = new Object();

	/**
	 * Incremented under lock for each message appended to repeaterHolders, so consecutive holders
	 * carry consecutive sequence numbers, which getRepeaterItemsDvr relies on to turn a sequence
	 * number into a list index.
	 */
	private long repeaterSequence = 0;
	
	/**
	 * Queue of repeater messages in append order; edges read it through getRepeaterItemsDvr and
	 * getRepeaterLastSeqence.
	 */
	private List<DvrRepeaterHolder> repeaterHolders	= new ArrayList<DvrRepeaterHolder>();
	
	/**
	 * True when the application instance has a non-empty DVR recorder list; recording methods
	 * refuse to act when it is false.
	 */
	protected boolean isRecorder = false;
	
	protected DvrStoreItem dvrStoreItem = null;
	protected LiveStreamPacketizerItem packItem = null;
	protected String storeItemName;
	/**
	 * Set only by initStorage; loadArchivedStore returns null while it is false.
	 */
	protected boolean hasStorage; // does the provided storage path exists on the disk.

	/**
	 * Guards swaps of cupertinoEncInfo between initialization and per-chunk key rotation.
	 */
	protected Object encLock = new Object();
	/**
	 * Incremented before each stored chunk group, so the first chunk handed to key rotation has id
	 * 1.
	 */
	protected int nextChunkId = 0;

	/**
	 * Encryption settings read from properties in initProperties; a non-null base URL or the API
	 * flag selects the Cupertino key source in initCupertinoEncryption.
	 */
	protected String dvrEncryptionRepeaterSharedSecret	= null;
	protected CupertinoEncInfo cupertinoEncInfo			= null;
	protected String cupertinoEncryptionBaseURL			= null;
	protected boolean cupertinoEncryptionAPIBased		= false;
	
	/**
	 * Holds PlayReady key data only when initPlayReadyEncryption found it complete; null means no
	 * PlayReady encryption.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo			= null;
	/**
	 * Default encryption-info delegate, replaced in initProperties when a time-map strategy
	 * property is set.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();

	public DvrStreamManagerBase()
	{
		super();
		
		// Timeouts checked by checkTimeout, treated as milliseconds: 300000 is five minutes
		// without updates and 60000 is one minute to start.
		streamTimeout = 300000;
		streamStartupTimeout = 60000;
	}
		
	/**
	 * Builds the configuration in layers, resolves the storage directory, identifies the store
	 * definition and recorder role, and then initializes properties, encryption and storage in
	 * that order.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", -19 - 2), Base64.getChars("", 372 / 65), getContextStr(), streamName, packetizerName, appInstance, packItem));

		// Bluntly move everything from the app instance properties into the packetizer properties
		properties.putAll(appInstance.getDvrProperties());
		
		// The application's DVR properties are already in place when the packetizer base
		// initializes.
		super.init(streamName, packetizerName, appInstance, packItem);

		IVHost vhost = appInstance.getVHost();
		
		// The application context supplies the defaults that the property lookups below may
		// override.
		DvrApplicationContext appContext = appInstance.getDvrApplicationContext();
		
		// property values must be resolvable to their platform environment variables.
		Map<String, String> envMap = buildEnvironmentMap();
		
		String sourceStorageDir = appContext.getStorageDir();
		// A property can override the context's storage directory; environment placeholders in
		// either value are then expanded using the map from buildEnvironmentMap.
		String storageDir = properties.getPropertyStr(Base64.getChars("", 57 * 39), sourceStorageDir);
		storageDir = SystemUtils.expandEnvironmentVariables(storageDir, envMap);
		dvrStorageDirectory = storageDir;
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(211 / 39, ""), Base64.getChars("", -50 - 11), getContextStr(), storageDir));

		// A null store name skips the lookup and leaves dvrStoreItem null, which later makes
		// initStorage report no storage.
		this.storeItemName = appContext.getStoreName();

		DvrStoreList storeList = vhost.getDvrStoreList();
		
		if (this.storeItemName != null)
		{
			// An unknown store name only logs a warning here; initStorage then treats the manager
			// as having no storage.
			dvrStoreItem = storeList.getDvrStoreDef(this.storeItemName);
			if (dvrStoreItem == null)
				WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(304 / 79, "") + this.storeItemName);
		}			
				
		// is the current app instance acting as a recorder
		isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());

		// The context value is the default; a property override, when present, replaces it.
		archiveStrategy = appContext.getArchiveStrategy();
		// allows an override via properties
		archiveStrategy	= properties.getPropertyStr(Base64.getChars("", 690 / 102), archiveStrategy);
		
		// Window length in seconds from the context, replaceable by a property.
		dvrWindowSeconds = appContext.getWindowDuration();
		dvrWindowSeconds = properties.getPropertyInt(Base64.getChars("", 21 * 17), dvrWindowSeconds);
		
		// The packetizer definition is looked up by name from the virtual host, so it may be null
		// when no such definition exists; initProperties checks for that.
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);

		// Properties must be read before encryption setup, which uses the Cupertino settings, and
		// before initStorage, which needs dvrFileSystemClass.
		initProperties();
		initEncryption();
		
		// register facilities used by this recorder
		initStorage();
		
		// Be sure you have initialized the properties prior to initStorage
	}
	
	/**
	 * Decides hasStorage: with no store definition it is false; a recorder accepts an existing
	 * file system or tries to create one; a non-recorder only accepts a file system that already
	 * exists.
	 */
	protected void initStorage()
	{
		hasStorage = false;
		
		if (dvrStoreItem == null)
		{
			// fail the name as we know it didn't exist during context
			// resolution
			hasStorage = false;
		}
		else
		{
			// add system folder configured at the application level.
			String systemFolderPath = appInstance.getContextStr();
			
			// The file system is built from the configured class name and storage directory, using
			// the application instance's context string as the system folder path.
			IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, systemFolderPath);
			
			if (isRecorder)
			{
				// A recorder that finds its file system uses it as is; otherwise it attempts
				// creation and logs the base path if that fails.
				if (dvrFileSystem.doesFileSystemExist())
				{	
					hasStorage = true;
				}
				else
				{
					// no store to record into yet, try to create one.
					hasStorage = dvrFileSystem.createFileSystem();
					
					if (!hasStorage)
						WMSLoggerFactory.getLogger(logClass).warn(
							String.format(
								FileChunk.toString(118 / 34, ""), 
								FileChunk.toString(-49 - -41, ""), getContextStr(),
								dvrFileSystem.getBasePath()));
				}
			}
			else
			{
				// Players and repeaters do not create storage, so a missing file system leaves
				// hasStorage false with a warning naming the store.
				hasStorage = dvrFileSystem.doesFileSystemExist();
				
				if (!hasStorage)
					WMSLoggerFactory.getLogger(logClass).warn(
							String.format(
									Base64.getChars("", 189 / 45), 
									Base64.getChars("", 49 * 3), getContextStr(),
									dvrFileSystem.getBasePath(),
									dvrStoreItem.getName()));
			}
		}

		// This logs the final state of the resolved context
		WMSLoggerFactory.getLogger(logClass).info(
			String.format(FileChunk.toString(39 * 33, ""),
					Base64.getChars("", 124 + 121), getContextStr(), 
					storeItemName,
					isRecorder, 
					hasStorage));
	}
	
	/**
	 * Merges packetizer, store and application DVR properties in that order, so later layers
	 * overwrite earlier keys and application values win; then reads the tuning values and class
	 * names from the merged set.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		// layers configurations via packetizer, store group, and finally
		// application instance values - the application instance values always win.
		if (packItem != null)
		{
			properties.putAll(packItem.getProperties());
		}

		if (dvrStoreItem != null)
		{
			properties.putAll(dvrStoreItem.getProperties());
		}
				
		// Re-applied after the packetizer and store layers so application values override them,
		// even though init copied them once already.
		properties.putAll(appInstance.getDvrProperties());

		logger.info(FileChunk.toString(19 * 3, "") + this.properties);
		
		// Defaults to 3; for example a configured 2 logs a warning and becomes 3, while 5 is kept.
		dvrMinimumAvailableChunks = properties.getPropertyInt(Base64.getChars("", 43 * 37), 3);
		if (dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(FileChunk.toString(7 * 61, ""), FileChunk.toString(19 + 75, ""), 
					dvrMinimumAvailableChunks,
					3));
			
			dvrMinimumAvailableChunks = 3;
		}

		// An empty or missing strategy keeps the default delegate; any other value asks the
		// factory for a matching delegate.
		String timeMapStrategy = properties.getPropertyStr(Base64.getChars("", 29 - -31), "");
		if (!StringUtils.isEmpty(timeMapStrategy))
		{
			this.encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(timeMapStrategy);
		}

		dvrEncryptionRepeaterSharedSecret					= properties.getPropertyStr(Base64.getChars("", 101 + 57), dvrEncryptionRepeaterSharedSecret);
		cupertinoEncryptionBaseURL							= properties.getPropertyStr(FileChunk.toString(17 * 19, ""), cupertinoEncryptionBaseURL);
		cupertinoEncryptionAPIBased							= properties.getPropertyBoolean(FileChunk.toString(55 * 25, ""), cupertinoEncryptionAPIBased);
		
		// Each class name defaults to an empty string when its property is absent, replacing the
		// field initializers.
		this.chunkReaderClass = properties.getPropertyStr(FileChunk.toString(15 - 18, ""),"");
		this.chunkWriterClass = properties.getPropertyStr(Base64.getChars("", 244 / 38),"");
		this.dvrFileSystemClass = properties.getPropertyStr(FileChunk.toString(1319 / 201, ""),"");
		this.manifestPersisterClass = properties.getPropertyStr(FileChunk.toString(21 + 77, ""),"");
		this.manifestWriterClass = properties.getPropertyStr(Base64.getChars("", -60 - -9),"");
		this.manifestReaderClass = properties.getPropertyStr(Base64.getChars("", -5 - -38),"");
		this.chunkMemoryCacheClass = properties.getPropertyStr(FileChunk.toString(23 * 63, ""),"");
		this.dvrRecordingsLoaderClass = properties.getPropertyStr(Base64.getChars("", -28 - -39),"");
		
		debugMethods = properties.getPropertyBoolean(Base64.getChars("", 39 * 55), false);
		debugRepeater = properties.getPropertyBoolean(Base64.getChars("", 274 / 73), debugRepeater);
	}
	
	// place to populate supported substitution environment values
	private final Map<String, String> buildEnvironmentMap()
	{
		// Supplies four substitution values: the virtual host name, its home path, the application
		// name and the application instance name, each under a key produced by the string helpers.
		IVHost vhost = appInstance.getVHost();
		
		// any env values we know about here
		Map<String, String> envMap = new HashMap<String, String>();
		
		envMap.put(FileChunk.toString(105 - 53, ""), vhost.getName());
		envMap.put(Base64.getChars("", 92 - 37), vhost.getHomePath());
		
		envMap.put(FileChunk.toString(88 - 9, ""), appInstance.getApplication().getName());
		envMap.put(Base64.getChars("", 100 - 16), appInstance.getName());

		return envMap;
	}
		
	/**
	 * Return the base stream name used by this media stream group.
	 * 
	 * @return String the base stream name.
	 */
	public String getStreamBaseName()
	{
		return streamName;
	}
	
	/**
	 * Return the name of this packetizer.
	 * 
	 * @return String the name of this packetizer.
	 */
	public String getPacketizerName()
	{
		return packetizerName;
	}
	
	/**
	 * This method returns the stream store used for recording when a recording is in progress or needs to be used for recording.
	 * 
	 * @return IDvrStreamStore the stream store used for recording.
	 */
	public IDvrStreamStore getRecordingStreamStore()
	{
		return this.recordingStore;
	}
	
	/**
	 * Keeps consistent tracking of the recording store used; only a recorder accepts it.
	 * 
	 * @param recordingStore
	 */
	public void setRecordingStreamStore(IDvrStreamStore recordingStore)
	{	
		if (this.isRecorder)
			this.recordingStore = recordingStore;
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(540 / 93, ""), FileChunk.toString(57 * 49, ""), getContextStr()));			
	}
	
	/**
	 * Set the default streaming store to be used. A default is chosen for play when no other criteria is used to match or select the streaming stream store.
	 * 
	 * @param streamingStore The stream store to use when no other criteria is provided.
	 */
	public void setDefaultStreamingStore(IDvrStreamStore streamingStore)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(
				String.format(FileChunk.toString(13 * 29, ""), 
					FileChunk.toString(25 - -27, ""), getContextStr(), 
					streamingStore));

		this.streamingStore = streamingStore;
	}
	
	/**
	 * Fetch the current streaming store that should be used when no other information is provided.
	 * 
	 * @return IDvrStreamStore the default streaming store.
	 */
	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(
				String.format(Base64.getChars("", 381 / 55), 
					Base64.getChars("", 200 / 54), getContextStr(), 
					streamingStore));

		return this.streamingStore;
	}
	
	/**
	 * Registers a store under the version parsed from its stream name; null stores are ignored, a
	 * negative version logs a warning and is skipped, and a version already present keeps its
	 * first store.
	 */
	protected void addStreamStore(IDvrStreamStore store)
	{
		if (store == null)
		{
			return;
		}
		
		String streamName = store.getStreamName();
		
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		
		if (version < 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(21 * 25, ""), FileChunk.toString(610 / 142, ""), getContextStr(), version, streamName));
			return;
		}
		
		// The first store registered for a version stays; the later one is left out of the map.
		if (streams.containsKey(version))
		{
			// TODO: when it already exists we should probably check to see if
			// its lingered too long and just remove it.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 44 - 41), Base64.getChars("", 50 - 25), getContextStr(), streamName));
			return;
		}
		
		synchronized (streams)
		{
			streams.put(version, store);
		}
	}
	
	/**
	 * Unregisters a store by the version in its stream name and clears the recording or default
	 * streaming reference when either points at a store with the same stream name.
	 */
	protected void removeStreamStore(IDvrStreamStore store)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(23 * 19, ""), FileChunk.toString(8 + 98, ""), getContextStr(), store));

		if (store == null)
		{
			return;
		}
		
		String streamName = store.getStreamName();
		
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);

		// Holds this monitor so the map change and the clearing of both references happen together
		// with the other store methods that synchronize on this.
		synchronized(this)
		{
			if (streams.containsKey(version))
			{
				streams.remove(version);
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(43 + 16, ""), FileChunk.toString(61 - -24, ""), getContextStr(), streamName));
			}
			
			IDvrStreamStore streamStore = getRecordingStreamStore();
			
			if (streamStore != null)
			{
				if (streamName.equals(streamStore.getStreamName()))
				{
					// this clears this local instance variable tracking the stream store used.
					setRecordingStreamStore(null);
				}
			}
			
			streamStore = getDefaultStreamingStore();
			
			if (streamStore != null)
			{
				if (streamName.equals(getDefaultStreamingStore().getStreamName()))
				{
					// this clears this local instance variable tracking the general streaming stream store.
					setDefaultStreamingStore(null);
				}
			}
		}
	}

	/**
	 * Returns a snapshot copy ordered by ascending version, so callers can iterate or modify it
	 * without touching the map.
	 */
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
		return new ArrayList<IDvrStreamStore>(this.streams.values());
	}
	
	
	/**
	 * Null when no store is registered; otherwise the store with the largest version key.
	 */
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{
		if (this.streams == null || this.streams.isEmpty())
		{
			return null;
		}
		
		return this.streams.get(this.streams.lastKey());
	}
	
	/**
	 * Returns -1 when empty, so createVersionedStreamName then produces version 0.
	 */
	public synchronized int getHighestVersion()
	{
		if (this.streams == null || this.streams.isEmpty())
		{
			return -1;
		}
		
		return this.streams.lastKey();
	}
	
	
	/**
	 * Looks the store up by the version number parsed from the name, so any name that parses to
	 * the same version returns the same store; a null name returns null.
	 */
	public IDvrStreamStore getStreamStore(String streamName)
	{
		if (streamName == null)
			return null;
		
		synchronized(this)
		{
			// A lookup counts as activity and refreshes the packetizer's last-update time used by
			// checkTimeout.
			touch();
			
			if (streams == null)
			{	
				return null;
			}
			
			int requestedVersionedNumber = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			
			IDvrStreamStore store = streams.get(requestedVersionedNumber);
			return store;
		}
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 */
	public IDvrStreamStore startRecording()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		if (debugMethods)
			logger.info(String.format(Base64.getChars("", 80 + 94), Base64.getChars("", 12 - 48), getContextStr(), this));
		
		// Non-recorders and managers that are already recording get null without any state change.
		if (!this.isRecorder)
		{
			logger.warn(String.format(Base64.getChars("", 86 + 41), Base64.getChars("", 62 + 20), getContextStr()));
			return null;
		}
		
		if (isRecording())
		{
			logger.warn(String.format(Base64.getChars("", -10 - 28), Base64.getChars("", 37 * 27), getContextStr()));
			return null;
		}
		
		IDvrStreamStore streamStore = null;
		synchronized (this)
		{
			// use the last store when resuming
			streamStore	= getRecordingStreamStore();
			if (streamStore == null)
			{
				streamStore = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);
			}
			if (streamStore == null)
			{
				String versionedStreamName = createVersionedStreamName();
			
				streamStore	= createStreamStore(versionedStreamName);
				if (streamStore == null)
				{
					logger.warn(String.format(FileChunk.toString(720 / 156, ""), Base64.getChars("", 1079 / 182), getContextStr(), versionedStreamName));
					return null;
				}
			}
			
			// On failure the recording and default references are left unchanged and null is
			// returned.
			boolean success = streamStore.startRecording();
			if (!success)
			{
				logger.warn(String.format(Base64.getChars("", 1320 / 203), Base64.getChars("", 53 - -14), getContextStr(), streamStore.getStreamName()));
				return null;
			}
		
			setRecordingStreamStore(streamStore);
			setDefaultStreamingStore(streamStore);
		
			// The store records whether Cupertino or PlayReady encryption is configured on this
			// manager.
			streamStore.setHasEncryption(hasEncryption());
			
			if (this.streamVersionHandler != null)
			{
				// remove all other stores identified for deletion.
				List<IDvrStreamStore> streamStores = getStreamStores();
				// The store just started is removed from the snapshot so it is never offered for
				// deletion.
				streamStores.remove(streamStore);
				
				removeStoresOnRecord(streamStores);
			}
		}
		
		// Listeners are notified after the monitor is released.
		notifyRecordingStarted(streamStore);
		
		return streamStore;
	}
	
	/**
	 * Asks the version handler about each store in the list and deletes those it flags, by stream
	 * name, through deleteArchivedStore.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> streamStores)
	{
		if (this.streamVersionHandler == null)
		{
			return;
		}
				
		for (IDvrStreamStore archivedStreamStore : streamStores)
		{
			String archiveStreamName = archivedStreamStore.getStreamName();
			
			if (this.streamVersionHandler.shouldDeleteArchivedStream(this, archivedStreamStore))
			{
				deleteArchivedStore(archiveStreamName);
			}
		}
	}

	/**
	 * Next version is the highest registered version plus one; for example registered versions 0
	 * and 2 give 3, and an empty map gives -1 + 1 = 0; the number is formatted together with the
	 * base stream name.
	 */
	private final String createVersionedStreamName()
	{
		int version = getHighestVersion();
		version++;

		String versionedStreamName = String.format(FileChunk.toString(-4 - 51, ""), streamName, version);
		
		return versionedStreamName;
	}

	/**
	 * Stops the current recording and clears the recording reference, but leaves the default
	 * streaming store so playback can continue from it; returns null when not a recorder, when
	 * nothing is recording, or when the store refuses to stop.
	 */
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 1012 / 195), FileChunk.toString(43 * 17, ""), getContextStr(), this));
	
		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 6 - 26), Base64.getChars("", 689 / 166), getContextStr()));
			return null;
		}
		
		IDvrStreamStore streamStore = null;

		synchronized (this)
		{
			streamStore	= getRecordingStreamStore();
			if (streamStore == null)
			{
				return null;
			}
			
			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(17 * 41, ""), Base64.getChars("", 21 * 37), getContextStr()));
				return null;
			}
			
			boolean success = streamStore.stopRecording();
			if (!success)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 1006 / 207), FileChunk.toString(106 + 15, ""), getContextStr(), streamStore.getStreamName()));
				return null;
			}
			
			// Clearing the reference means a later startRecording will not resume this store
			// directly and asks the version handler or creates a new version instead.
			setRecordingStreamStore(null);
		}
		
		notifyRecordingStopped(streamStore);
		
		return streamStore;
	}
	
	/**
	 * Pauses the current recording store; the store itself decides whether the pause applies, and
	 * a refusal returns null without notifying listeners.
	 */
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 406 / 80), Base64.getChars("", 63 * 63), getContextStr(), this));
		
		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(3 + 88, ""), FileChunk.toString(63 * 23, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;

		// The recording reference stays set while paused, so storeChunks and storeOnMetadata see
		// isRecordingPaused and drop input.
		synchronized (this)
		{
			streamStore	= getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(41 * 41, ""), FileChunk.toString(41 * 47, ""), getContextStr()));
				return null;
			}
			
			boolean ok = streamStore.pauseRecording();
			if (!ok)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(-5 - -16, ""), Base64.getChars("", 442 / 107), getContextStr(), streamStore.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingPaused(streamStore);
		
		return streamStore;
	}
	
	/**
	 * Resumes the current recording store; like pause, it keeps the reference and notifies
	 * listeners only when the store accepts.
	 */
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 25 - 40), FileChunk.toString(53 * 45, ""), getContextStr(), this));
	
		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(-26 - -13, ""), FileChunk.toString(55 * 37, ""), getContextStr()));
			return null;
		}
		
		IDvrStreamStore streamStore	= null;
		
		synchronized (this)
		{
			streamStore	= getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 533 / 133), FileChunk.toString(75 + 30, ""), getContextStr()));
				return null;
			}
			
			boolean success = streamStore.resumeRecording();
			if (!success)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", -55 - 60), FileChunk.toString(51 * 17, ""), getContextStr(), streamStore.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingResumed(streamStore);
		
		return streamStore;
	}
	
	/**
	 * Hook used for a recorder to discover archived stores.
	 * 
	 * @param streamName
	 * @return IDvrStreamStore
	 */
	public IDvrStreamStore loadArchivedStore(String streamName, final DvrManifestHolder holder)
	{
		if (!this.hasStorage) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(39 * 39, ""), Base64.getChars("", 69 + 1), getContextStr()));
			return null;
		}
		
		boolean canRecord		= holder.getPropertyBoolean(Base64.getChars("", 48 + 42), false);
		boolean canPlay			= holder.getPropertyBoolean(Base64.getChars("", 512 / 128), false);
		boolean hasEncryption	= holder.getPropertyBoolean(FileChunk.toString(13 + 52, ""), false);
		
		IDvrStreamStore streamStore = null;

		synchronized (this)
		{
			// createStreamStore already registers and initializes the store and sends the create
			// and init notifications before the manifest is loaded.
			streamStore = createStreamStore(streamName);
				
			// configure the loaded stream store.
			if (streamStore != null)
			{
				IDvrFileSystem fs = streamStore.getFileSystem();
				
				// load the available stored stream manifests
				DvrManifestReader manifestReader = new DvrManifestReader(fs, this.getApplicationInstance());
				
				// If the manifest cannot be loaded, the store keeps its empty manifest but still
				// receives the capability flags below.
				boolean ok = manifestReader.loadManifestFromFileSystem();	
				if (ok)
				{
					IDvrManifest manifest = manifestReader.getManifest();
					
					DvrManifestHolder mainHolder = manifestReader.getMainManifestInfo();
					
					streamStore.getManifest().importManifest(manifest, false);
					
					// A chunk group duration of zero or less leaves the chunker's own setting in
					// place.
					int chunkGroupDuration = mainHolder.getPropertyInt(FileChunk.toString(56 + 83, ""), 0);
					
					if (chunkGroupDuration > 0)
						streamStore.getChunker().setChunkGroupDuration(chunkGroupDuration);				
				}    
				
				// configure each stream to remember its capabilities.
				streamStore.setCanRecord(canRecord);
				streamStore.setCanPlay(canPlay);
				streamStore.setHasEncryption(hasEncryption);
			}
		}
		
		// The loaded notification goes out after the monitor is released and only when a store was
		// built.
		if (streamStore != null)
			notifyDvrStreamStoreLoaded(streamStore);
				
		return streamStore;
	}
	
	/**
	 * Hook for an external controller to delete an archived stream.
	 * 
	 * @param streamName The name of the stream to delete.
	 */
	public void deleteArchivedStore(String streamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(19 * 29, ""), Base64.getChars("", 9 - -25), getContextStr(), streamName));

		IDvrStreamStore streamStore = getStreamStore(streamName);
			
		if (streamStore != null)
			this.removeStreamStore(streamStore);
		
		try
		{
			String systemFolderPath = appInstance.getContextStr();
			IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(), systemFolderPath);
			String newStreamName = streamName;
			
			// Augmented with renaming the folder
			String candidateDeletedName = determineUniqueDeleteFolderName(fs, streamName);
			// When the rename fails, the original name is kept and the deletion targets the
			// original folder.
			if (fs.rename(streamName, candidateDeletedName))
			{
				newStreamName = candidateDeletedName;
				
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 987 / 241), FileChunk.toString(-41 - 54, ""), getContextStr(), streamName, newStreamName));
			}

			// The new file system is rooted at the stream's own folder inside the system folder,
			// so the runnable works only within that folder.
			String deletedStreamContext = systemFolderPath+IDvrFileSystem.separator+newStreamName;
						
			// yank the archived stream from the main file store
			fs = DvrFileSystemFactory.createInstance(appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(), deletedStreamContext);
			
			// The runnable receives the store found earlier, which is null when the name was not
			// registered.
			appInstance.getVHost().getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, streamStore, fs));
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(18 + 98, ""), Base64.getChars("", 14 - 7), getContextStr()));
		}
	}
	
	
	/**
	 * Tries the original path with a suffix first; if that exists it appends a counter starting at
	 * 0 and a suffix, increasing the counter until a path is free; for example for "s" it tries
	 * the suffixed "s", then "s0" with its suffix, then "s1", and so on.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fs, String pathOriginal)
	{
		String candidatePath = pathOriginal + FileChunk.toString(15 + 62, "");

		// first attempt without a counter
		if (!fs.exists(candidatePath))
		{
			return candidatePath;
		}
		
		int count = 0;
		
		while (true)
		{
			candidatePath = pathOriginal+""+count+FileChunk.toString(727 / 110, "");
			
			if (!fs.exists(candidatePath))
			{
				return candidatePath;
			}
			
			count++;
		}
	}
	
	/**
	 * This is to handle new connects which can reset an established stream
	 * without an explicit disconnect/close.
	 */
	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(21 * 13, ""), FileChunk.toString(44 - 34, ""), getContextStr(), stream));
		// Only traced here; the base packetizer queues the reset, which later arrives in
		// internalResetStream.
		super.resetStream(stream);
	}
	
	/**
	 * Handle the queued reset request.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", 43 * 11)+getContextStr()+"");
		
		resetStream();
	}
	
	/**
	 * Resets the recording store to its beginning under the repeater lock, then notifies recording
	 * listeners even when there is no recording store, in which case they receive null.
	 */
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", -14 - 48), Base64.getChars("", 7 * 13), getContextStr()));

		IDvrStreamStore streamStore	= this.getRecordingStreamStore();
			
		if (streamStore != null)
		{
			synchronized(lock)
			{
				// this resets the storage to the beginning.
				streamStore.reset();
			}
		}
			
		// let the listeners know this happened.
		this.notifyRecordingReset(streamStore);
	}
	
	public boolean canRecord()
	{
		return this.isRecorder;
	}
	
	/**
	 * False for non-recorders and when no recording store is set; otherwise the store's own state
	 * decides.
	 */
	public boolean isRecording()
	{
		// the most strict check the allows an early bail out.
		if (!canRecord())
		{
			return false;
		}
		
		IDvrStreamStore streamStore = this.getRecordingStreamStore();
		
		if (streamStore == null)
		{
			return false;
		}
		
		return streamStore.isRecording();
	}
	
	/**
	 * Same guards as isRecording, then the store reports whether it is paused.
	 */
	public boolean isRecordingPaused()
	{
		if (!canRecord())
		{
			return false;
		}
		
		IDvrStreamStore streamStore = this.getRecordingStreamStore();
		
		if (streamStore == null)
		{
			return false;
		}
		
		return streamStore.isRecordingPaused();		
	}

	/**
	 * Creates a new stream store and adds it to the unversioned stream.
	 * 
	 * @param streamName The versioned stream name.
	 * 
	 * @return The new stream store instance, or null if it could not be constructed.
	 */
	protected IDvrStreamStore createStreamStore(String streamName)
	{		
		IDvrStreamStore streamStore = null;
		
		synchronized (this)
		{
			try
			{	
				streamStore = constructStreamStore(streamName);
				
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 75 - 64), Base64.getChars("", 7 - -17), getContextStr(), this.streamName, e.toString()));
			}
			
			// addStreamStore may skip a store whose name has a negative or already used version,
			// yet the store is still initialized and returned.
			if (streamStore != null)
				this.addStreamStore(streamStore);
		}
		
		if (streamStore != null)
		{
			notifyDvrStreamStoreCreate(streamStore);

			streamStore.init();

			notifyDvrStreamStoreInit(streamStore);
			
			if (debugMethods)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 407 / 97), Base64.getChars("", 83 + 91), getContextStr(), streamStore));
		}
		
		return streamStore;
	}

	/**
	 * Subclass needs to instantiate the corresponding stream store type for recording context types.
	 * 
	 * @param streamName The stream name to use with the new instance.
	 * 
	 * @return A new stream store of the corresponding type.
	 */
	protected abstract IDvrStreamStore constructStreamStore(String streamName);
	
	/**
	 * Shuts the packetizer down first, then the recording store, then every other registered
	 * store; the recording store is skipped in the loop so it is not shut down twice.
	 */
	@Override
	public void shutdown()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(57 * 63, ""), Base64.getChars("", 27 * 17), getContextStr()));

		super.shutdown();
		
		IDvrStreamStore streamStore = null;
		
		streamStore = this.getRecordingStreamStore();
		
		if (streamStore != null)
			shutdownStore(streamStore);
		
		List<IDvrStreamStore> streamStores = this.getStreamStores();
		
		if (!streamStores.isEmpty())
		{
			for (IDvrStreamStore ss : streamStores)
			{
				if (ss != streamStore)
				{
					shutdownStore(ss);
				}
			}
		}
		
	}

	/**
	 * Extend checkTimeout to include timeouts for recorders.
	 */
	@Override
	protected void checkTimeout(long diff)
	{
		if (this.isRepeater)
		{
			return;
		}
	
		if (this.isRepeaterEdge)
		{
			return;
		}
		
		boolean exceedsTimeout = false;

		synchronized (this.timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				// initial timeout
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = diff;
				}
				else if (diff-lastStreamStartTime > streamStartupTimeout)
				{
					exceedsTimeout = true;
				}
			}
			else if (diff-lastStreamUpdate > streamTimeout)
			{
				exceedsTimeout = true;
			}
		}
		
		if (exceedsTimeout)
		{
			// A manager with a recording store also removes its DVR recorder entry before the
			// packetizer itself is removed.
			if (this.recordingStore != null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.info(String.format(Base64.getChars("", 19 * 9), Base64.getChars("", -60 - -51), getContextStr()));	
				appInstance.getStreams().removeDvrRecorder(streamName);
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.info(String.format(Base64.getChars("", 816 / 172), FileChunk.toString(80 + 117, ""), getContextStr()));	

			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	/**
	 * Shuts down the store, unregisters it, then tells store listeners it was destroyed.
	 */
	protected void shutdownStore(IDvrStreamStore streamStore)
	{
		streamStore.shutdown();
		
		this.removeStreamStore(streamStore);
		
		this.notifyDvrStreamStoreDestroy(streamStore);
	}
		
		
	/**
	 * This entry point accepts all the available packet groups for a given timestamp.
	 * The calling party should identify an available version of each expected entry type.
	 * Each stored media stream context will have different configurations to represent an
	 * internal consistency for that context.
	 */
	public long storeChunks(int p1ChunkLength, DvrPacketHolder p1PacketHolder, int p2ChunkLength, DvrPacketHolder p2PacketHolder, int p3ChunkLength, DvrPacketHolder p3PacketHolder)
	{
		touch();
		
		if (isRecordingPaused())
		{
			return -1;
		}
		
		// The first chunk arriving with no active recording starts one automatically.
		if (!isRecording())
		{
			// TODO: Should a new instance be created due to the instance being created with an ingest point.
			this.startRecording();
		}
				
		if (!isRecording())
		{
			// TODO: how do we recover or can you start a recording without a proper stream store configuration?
			return -1;
		}
				
		IDvrStreamStore streamStore	= this.getRecordingStreamStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 29 * 7), FileChunk.toString(7 - 12, ""), FileChunk.toString(1148 / 183, ""), getContextStr()));
			return -1;
		}
		
		// The id is advanced even when no encryption is configured, so it counts every stored
		// chunk group.
		nextChunkId++;

		rotateEncryptionKeys(nextChunkId);
		
		List<IDvrEncryptionInfo> encryptions = this.getCurrentEncryptions();
		
		// Only the second and first packet holders receive encryption info; the third is passed
		// through unchanged.
		if (p2PacketHolder != null)
			p2PacketHolder.addEncryptions(encryptions);
		
		if (p1PacketHolder != null)
			p1PacketHolder.addEncryptions(encryptions);
				
		long timecode = streamStore.storeChunks(p1ChunkLength, p1PacketHolder, p2ChunkLength, p2PacketHolder, p3ChunkLength, p3PacketHolder);
				
		return timecode;
	}
	
	/**
	 * Stores metadata on the recording store, starting recording on demand like storeChunks; a
	 * null packet returns false before any recording is started, and paused recordings drop
	 * metadata.
	 */
	public boolean storeOnMetadata(long clientId, long metadataId, AMFPacket amfPacket)
	{
		touch();
		
		if (isRecordingPaused())
		{
			return false;
		}

		if (amfPacket == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(265 / 62, ""), FileChunk.toString(745 / 205, ""), FileChunk.toString(62 - 9, ""), getContextStr()));
			return false;
		}
		
		if (!isRecording())
		{
			// TODO: Should a new instance be created due to the instance being created with an ingest point.
			this.startRecording();
		}
		
		if (!isRecording())
		{
			// TODO: how do we recover or can you start a recording without a proper stream store configuration?
			return false;
		}
		
		IDvrStreamStore streamStore	= this.getRecordingStreamStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(608 / 87, ""), Base64.getChars("", 17 * 51), FileChunk.toString(386 / 71, ""), getContextStr()));
			return false;
		}
		
		return streamStore.storeOnMetadata(clientId, metadataId, amfPacket);
	}
	
	
	//
	// Event Listeners
	//
		
	public void addDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (this.dvrRecordingListeners)
		{
			dvrRecordingListeners.add(listener);
		}
	}
	
	public void removeDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (this.dvrRecordingListeners)
		{
			this.dvrRecordingListeners.remove(listener);
		}
	}
			
	/**
	 * Copies the listener list under its monitor so the notifiers can call listeners without
	 * holding the lock.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> array = null;
		
		synchronized (this.dvrRecordingListeners)
		{
			array = new ArrayList<IDvrRecordingListener>(this.dvrRecordingListeners);
		}
			
		return array;
	}
	
	
			
	protected void notifyRecordingStarted(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(29 * 19, "") + streamStore);

		final ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
			
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingStarted(streamStore);
		}
	}
		
	protected void notifyRecordingPaused(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", 41 + 51) + streamStore);

		final ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
			
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingPaused(streamStore);
		}
	}
	
	protected void notifyRecordingResumed(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", 23 * 55) + streamStore);

		final ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
			
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingResumed(streamStore);
		}
	}
	
	protected void notifyRecordingReset(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(1222 / 182, "") + streamStore);

		final ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
			
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingReset(streamStore);
		}
	}

	protected void notifyRecordingStopped(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(63 * 29, "") + streamStore);

		final ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
			
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingStopped(streamStore);
		}
	}

	/**
	 * Passes a time reset from a store to every recording listener with the new start and end
	 * times and the sync record.
	 */
	public void notifyTimeReset(IDvrStreamStore streamStore, long startTime, long endTime, TimeMapRecord syncRecord)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 678 / 110), streamStore, endTime, startTime, syncRecord));

		final ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
			
		for (IDvrRecordingListener listener : listeners)
			listener.timeReset(streamStore, startTime, endTime, syncRecord);
	}
	
	
	/*
	 * Add/Remove IDvrStoreListener add and remove notifiers
	 */
	public void addDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized (this.dvrStoreListeners)
		{
			this.dvrStoreListeners.add(listener);
		}
	}
		
	public void removeDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized (this.dvrStoreListeners)
		{
			this.dvrStoreListeners.remove(listener);
		}
	}
		
		/*
		 * IDvrStoreListener notifiers 
		 */
	public void notifyDvrStreamStoreCreate(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", 20 - 3) + dvrStreamStore);
			
		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
			
		for (IDvrStoreListener listener : listeners)
		{
			listener.dvrStreamStoreCreate(dvrStreamStore);
		}
	}
		
	public void notifyDvrStreamStoreInit(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", -54 - 13) + dvrStreamStore);
		
		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
			
		for (IDvrStoreListener listener : listeners)
		{
			listener.dvrStreamStoreInit(dvrStreamStore);
		}
	}
		
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", 61 - 9) + dvrStreamStore);

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
			
		for (IDvrStoreListener listener : listeners)
		{
			listener.dvrStreamStoreDestroy(dvrStreamStore);
		}
	}
		
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(821 / 197, "") + dvrStreamStore);

		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
			
		for (IDvrStoreListener listener : listeners)
		{
			// The loaded notification also passes this manager so listeners know which stream it
			// belongs to.
			listener.dvrStreamStorageLoaded(this, dvrStreamStore);
		}
	}
		
	/**
	 * Reports the outcome of deleting a store's storage, with the file system used and whether
	 * deletion succeeded.
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem dvrFileSystem, boolean deleted)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(82 - 60, "") + deleted + Base64.getChars("", 314 / 83) + dvrStreamStore + Base64.getChars("", 49 * 59) + dvrFileSystem);
	
		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
			
		for (IDvrStoreListener listener : listeners)
		{
			listener.dvrStreamStorageDeleted(dvrStreamStore, dvrFileSystem, deleted);
		}
	}
		
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> array = null;
		
		synchronized (this.dvrStoreListeners)
		{
			array = new ArrayList<IDvrStoreListener>(this.dvrStoreListeners);
		}

		return array;
	}
	
	//
	// Innocuous getters
	//

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return this.appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public int getDvrStorageWindowSeconds()
	{
		return this.dvrWindowSeconds;
	}
	
	public int getMinimumAvailableChunks()
	{
		return this.dvrMinimumAvailableChunks;
	}
	
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}
	
	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}
	
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}
	
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}
	
	public String getChunkReaderClass()
	{
		return this.chunkReaderClass;
	}
	
	public String getChunkWriterClass()
	{
		return this.chunkWriterClass;
	}
	
	public String getDvrFileSystemClass()
	{
		return this.dvrFileSystemClass;
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}
	
	/**
	 * Packets delivered through this path are not stored; media reaches the stores through
	 * storeChunks and storeOnMetadata.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		
	}
	
	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(668 / 101, ""), Base64.getChars("", 29 * 63), getContextStr(), stream.getName()));
	}

	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Incoming packets only count as activity for checkTimeout.
		touch();
	}
	
	/**
	 * Sequence number of the newest queued repeater message, or -1 when the queue is empty.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		long repeaterLastSequence = -1;
		
		synchronized (lock)
		{
			// use the most recent message.
			int index = repeaterHolders.size();
			if (index > 0)
			{
				index--;
				DvrRepeaterHolder repeaterHolder = repeaterHolders.get(index);
				repeaterLastSequence = repeaterHolder.getSequence();
			}
		}
		
		return repeaterLastSequence;
	}
	
	/**
	 * Appends a heartbeat message so edges see activity even without manifest or state changes.
	 */
	public void addRepeaterHeartBeatItem()
	{
		touch();
		
		synchronized (lock)
		{
			DvrRepeaterHolder modelInstance = DvrRepeaterHolder.createRepeaterMessage(this.repeaterSequence++, Base64.getChars("", 51 * 25));
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(69 + 102, ""), Base64.getChars("", 39 * 25), getContextStr(), modelInstance));
							
			repeaterHolders.add(modelInstance);
		}
	}
	
	/**
	 * Updates the live flag on a repeater store and queues a state message; a null state or name
	 * is rejected because such a message could never be matched to a store.
	 */
	public void stateChange(String streamName, DvrStreamStoreState streamStoreState)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 57 * 25), FileChunk.toString(114 - 101, ""), getContextStr(), streamName, streamStoreState));
		
		if (streamStoreState == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 11 - 1), FileChunk.toString(46 + 106, ""), getContextStr()));
			return;
		}
				
		if (streamName == null)
		{
			// don't add these to the queue or it will never get serviced.
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(540 / 107, ""), Base64.getChars("", 47 * 29), getContextStr(), streamName));
			return;
		}
		
		synchronized (lock)
		{	
			// try to mark this stream store instance as live
			IDvrStreamStore dvrStreamStore = this.getStreamStore(streamName);
			if (dvrStreamStore == null)
			{
				// TODO: can we rebuild these if we don't have it since it's not an explicit create just a state change reaching the edge?
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(47 + 7, ""), FileChunk.toString(13 * 21, ""), getContextStr(), streamName));				
			}
			else if(dvrStreamStore instanceof DvrRepeaterStreamStore)
			{
				if (streamStoreState != null)
				{
					((DvrRepeaterStreamStore)dvrStreamStore).setIsLive(streamStoreState.isLive());
				}
			}
			
			// The message is queued even when no store matches the name, so edges still receive
			// the state change.
			DvrRepeaterHolder modelInstance = new DvrRepeaterHolder(7, this.repeaterSequence++, streamName, streamStoreState);
	
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(37 + 94, ""), FileChunk.toString(1367 / 246, ""), getContextStr(), modelInstance));
	
			repeaterHolders.add(modelInstance);
		}
	}
	
	/**
	 * The head most manifest entry in each stream store will be used as the entry point for a given stream manager
	 * during a stream initialization at the edge; this includes the edge recognizing the first created store instance
	 * added via the initial state items requested at the edge.  
	 * 
	 * @param streamName	The versioned stream group name for this manifest.
	 * @param manifest		The head most manifest entry passed to be added to the repeater instances (edges).
	 */
	public void initialManifest(String streamName, IDvrManifest manifest)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 15 + 21), Base64.getChars("", 30 + 19), getContextStr(), this.isRepeater));

		touch();

		synchronized (lock)
		{	
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore == null)
			{
				// A newly created store can record only on a recorder, can always play, and
				// becomes the default streaming store when none is set.
				streamStore = createStreamStore(streamName);
				streamStore.setCanRecord(this.isRecorder);
				streamStore.setCanPlay(true);
								
				if (this.getDefaultStreamingStore() == null)
				{
					this.setDefaultStreamingStore(streamStore);
				}
			}
			else			
			{
				streamStore.reset();
			}

			DvrRepeaterHolder modelInstance = new DvrRepeaterHolder(4, this.repeaterSequence++, streamName, manifest);
	
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 395 / 59), Base64.getChars("", 167 / 43), getContextStr(), modelInstance));
	
			repeaterHolders.add(modelInstance);
		}
	}
	
	/**
	 * This is a marker to tell the repeater edges that the initial manifest
	 * and incremental changes have all been sent so it can safely send state
	 * change requests and handle chunk requests.
	 * 
	 * @param streamName Used to pick out which stream store corresponds.
	 */
	public void initialManifestEnd(String streamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 1337 / 209), Base64.getChars("", -46 - 36), getContextStr(), this.isRepeater));
		
		touch();

		synchronized (lock)
		{	
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore instanceof DvrStreamStoreBase) 
			{
				((DvrStreamStoreBase)streamStore).isManifestLoaded = true;
			}
			
			DvrRepeaterHolder modelInstance = new DvrRepeaterHolder(8, this.repeaterSequence++, streamName);
	
			if (debugRepeater)					
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(109 + 7, ""), Base64.getChars("", -25 + 35), getContextStr(), modelInstance));
	
			repeaterHolders.add(modelInstance);
		}
	}
	
	
	/**
	 * Builds the start-up sequence for a newly connected edge from the default streaming store:
	 * the manifest header, recorded entries for a fixed list of entry types, the current state,
	 * and the end marker, all stamped with the current last sequence number so the edge then asks
	 * for messages from that point on.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> list)
	{
		IDvrStreamStore streamStore = this.getDefaultStreamingStore();
		// Without a default streaming store nothing is added and the caller's list stays as it
		// was.
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(413 / 93, ""), Base64.getChars("", 639 / 92), getContextStr(), streamStore));
			return;
		}

		IDvrManifest manifest = streamStore.getManifest();
				
		long id = getRepeaterLastSeqence();
		
		if (debugRepeater)
		{				
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(Base64.getChars("", 117 + 27), 
							Base64.getChars("", 23 * 39), getContextStr()));
			
			DvrManifestDebugUtils.dumpManifest(
					String.format(FileChunk.toString(3 - 30, ""), 
							getContextStr()), manifest);		
		}
		
		String streamName = streamStore.getStreamName();
		
		DvrRepeaterHolder manifestHolder = new DvrRepeaterHolder(4, id, streamName, manifest);
		list.add(manifestHolder);
		
		List<DvrManifestEntry> orderedEntries = null;
		
		// Entry types are added in this fixed order, so the edge receives each group of entries
		// before the state message.
		orderedEntries = manifest.getRecordedEntries(999);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, id, list, orderedEntries);
		orderedEntries = manifest.getRecordedEntries(0);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, id, list, orderedEntries);
		
		// add all added state manifests for each entry type
		orderedEntries = manifest.getRecordedEntries(998);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, id, list, orderedEntries);
		orderedEntries = manifest.getRecordedEntries(8);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, id, list, orderedEntries);
		orderedEntries = manifest.getRecordedEntries(9);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, id, list, orderedEntries);
		orderedEntries = manifest.getRecordedEntries(18);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, id, list, orderedEntries);
		
		
		// do not add remaining manifest entries until state is sent
				
		// use the same id and add them to the list
		DvrStreamStoreState stateModel = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), streamStore.isLive(), streamStore.canRecord(), streamStore.canPlay());
		DvrRepeaterHolder stateHolder = new DvrRepeaterHolder(7, id, streamName, stateModel);
		list.add(stateHolder);
		
		// ManifestEnd tells the clients the initial manifest is finished so it can handle the chunks state requests.
		DvrRepeaterHolder manifestEndHolder = new DvrRepeaterHolder(8, id, streamName);
		list.add(manifestEndHolder);
	}
		
	/**
	 * Purges a range of manifest entries from the named store and queues the purge for the edges;
	 * an empty or null range, or a null name, is rejected before anything is queued.
	 */
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup entryRangeGroup)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(915 / 198, ""), Base64.getChars("", 256 / 83), getContextStr(), streamName));
		
		if (entryRangeGroup == null || entryRangeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(86 - 19, ""), FileChunk.toString(116 - 115, ""), getContextStr()));
			return;
		}
		
		if (streamName == null)
		{
			// don't add these to the queue or it will never get serviced.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 811 / 152), Base64.getChars("", 819 / 218), getContextStr(), streamName));
			return;
		}
		
		synchronized (lock)
		{	
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore != null)
			{
				streamStore.purgeEntries(entryRangeGroup);
			}
			else 
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 43 * 35), FileChunk.toString(542 / 176, ""), getContextStr(), streamName));
			}
			
			// The purge message is queued even when the store was not found, so edges apply the
			// same purge.
			DvrRepeaterHolder modelInstance = new DvrRepeaterHolder(6, this.repeaterSequence++, streamName, entryRangeGroup);
	
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(352 / 83, ""), Base64.getChars("", -42 - -23), getContextStr(), modelInstance));
	
			repeaterHolders.add(modelInstance);
		}
	}
	
	/**
	 * Adds entries to the named store and queues them for the edges; an empty list or null name is
	 * rejected first, and a missing store only logs a warning before the message is queued.
	 */
	public void addManifestEntries(String streamName, List<DvrManifestEntry> entryList)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 27 * 61), Base64.getChars("", -56 - -40), getContextStr(), streamName, entryList));
		
		if (entryList == null || entryList.isEmpty())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(49 * 49, ""), FileChunk.toString(896 / 157, ""), getContextStr()));
			return;
		}

		if (streamName == null)
		{
			// don't add these to the queue or it will never get serviced.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 37 + 124), Base64.getChars("", 23 * 43), getContextStr(), streamName));
			return;
		}
		
		synchronized (lock)
		{	
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore != null)
			{
				streamStore.addManifestEntries(entryList);
			}
			else 
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 740 / 140), FileChunk.toString(-30 - -6, ""), getContextStr(), streamName));
			}
			
			DvrRepeaterHolder modelInstance = new DvrRepeaterHolder(5, this.repeaterSequence++, streamName, entryList);
	
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 60 - -12), FileChunk.toString(48 - -57, ""), getContextStr(), modelInstance));
	
			repeaterHolders.add(modelInstance);
		}
	}
		
	/*
	 * ****** Edge method to pick up items in the queue
	 */
	
	/**
	 * This method copies from the server list to the client list identified by the previous service ID.
	 * 
	 * @param repeaterList A client passed instance that scales to the number of current holder instances.
	 * @param lastServiceId The service id last serviced.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterList, long lastServiceId)
	{
		synchronized (lock)
		{
			if (lastServiceId < 0)
			{
				// a negative id means the edge has no previous service id.
				
				if(debugRepeater)
				{
					for (DvrRepeaterHolder repeaterHolder : repeaterHolders)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 321 / 49), getContextStr(), repeaterHolder));
					}
				}
				
				// get everything
				repeaterList.addAll(repeaterHolders);
			}
			else
			{
				int repeaterCount = repeaterHolders.size();
				if (repeaterCount > 0)
				{
					DvrRepeaterHolder repeaterHolder = repeaterHolders.get(0);
					long firstSeqId = repeaterHolder.getSequence();
					long startIndex = (int)(lastServiceId-firstSeqId);
						
					// jump right into the sorted holder list at the position of the last serviced id.
					// TODO:
					// future error conditions: gaps can also appear.  if this is
					// detected here we need to report this to the edges and then a
					// manifest update would have to be made since some chunks may 
					// not appear that were assumed to be available.
					if (startIndex >= 0)
					{
						for (int i = (int)startIndex; i < repeaterCount; i++)
						{
							DvrRepeaterHolder holder = repeaterHolders.get(i);

							if(debugRepeater)
							{
								WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 113 - 31), getContextStr(), holder));									
							}
							repeaterList.add(holder);
						}
					}
				}
			}

		}
	}
	
	/**
	 * Refreshes the packetizer's last-update time with the current wall-clock milliseconds.
	 */
	protected void touch()
	{
		this.touch(System.currentTimeMillis());
	}
	
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return this.encryptionDelegate;
	}
	
	// Encryption logic
	
	public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}
	
	/**
	 * Builds a new list on each call with the Cupertino info first and the PlayReady info second;
	 * it is empty when neither is configured.
	 */
	protected List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();
		
		if (this.cupertinoEncInfo != null)
		{
			encryptions.add(this.cupertinoEncInfo);
		}


		if (this.playReadyKeyInfo != null)
		{
			encryptions.add(this.playReadyKeyInfo);
		}
		
		return encryptions;
	}
	
	/**
	 * Cupertino is initialized before PlayReady; both run during init after properties are read.
	 */
	protected void initEncryption()
	{
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}
	
	/**
	 * Only the Cupertino key is rotated per chunk; PlayReady keys stay as set during init.
	 */
	protected void rotateEncryptionKeys(long chunkId)
	{
		rotateCupertinoEncryptionKey(chunkId);
	}
	
	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}
	
	// Cupertino private encryption methods below
	
	protected boolean hasCupertinoEncryption()
	{
		// True when the API flag or base URL is configured even if no key info was obtained, or
		// when key info exists.
		return this.cupertinoEncryptionAPIBased || this.cupertinoEncryptionBaseURL != null || cupertinoEncInfo != null;
	}
	
	/**
	 * Chooses the Cupertino key source by priority: a module API call when API mode is on, else a
	 * key from the HTTP streamer context with a URL built from the base URL, else the Cupertino
	 * packetizer settings; then logs the key information and URL that were set.
	 */
	private final void initCupertinoEncryption()
	{
		if (this.cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo cupertinoEncInfo = new CupertinoEncInfo();
			
			// The module fills in the given info object; it is kept only if it ends up valid.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cupertinoEncInfo, -1, 1);
			
			if (cupertinoEncInfo.isValid())
			{
				synchronized (encLock)
				{
					this.cupertinoEncInfo = cupertinoEncInfo;
				}
			}
		}
		else if (this.cupertinoEncryptionBaseURL != null)
		{
			// A null key leaves Cupertino info unset even though a base URL is configured.
			byte[] enckey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			
			if (enckey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, enckey);
					
				String encURL = cupertinoEncryptionBaseURL;
				if (!encURL.endsWith(""))
					encURL += "";
				
				// The key URL is the base URL followed by the application name, the application
				// instance name and the URL-encoded stream name.
				encURL += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + FileChunk.toString(15 - 14, "");

				synchronized (encLock)
				{
					// The info carries the key in hex, the raw key and the URL, and is marked
					// internal.
					this.cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(enckey), enckey, encURL);
					this.cupertinoEncInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo cupertinoEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
					
			if (cupertinoEncInfo != null)
			{
				synchronized (encLock)
				{
					this.cupertinoEncInfo = cupertinoEncInfo;
				}
			}
		}
		
		CupertinoEncInfo cupertinoEncInfo = null;
		
		synchronized (encLock)
		{
			cupertinoEncInfo = this.cupertinoEncInfo;
		}
		
		if (cupertinoEncInfo != null)
		{
			if (cupertinoEncInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(41 - 11, "") + getContextStr() + FileChunk.toString(8 + 37, "") + cupertinoEncInfo.getEncKey().substring(28));
			if (cupertinoEncInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", -15 - 9) + getContextStr() + FileChunk.toString(589 / 134, "") + cupertinoEncInfo.getEncUrl());
		}
	}
	
	
	/**
	 * In API mode only, lets the module update the key for each chunk; it works on a copy so the
	 * module never edits the shared info without the lock, and the shared info is replaced only
	 * when the result is valid and differs from it.
	 */
	private final void rotateCupertinoEncryptionKey(long chunkId)
	{
		if (this.cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo cupertinoEncInfo = null;
			
			synchronized (encLock)
			{
				if (this.cupertinoEncInfo == null)
					cupertinoEncInfo = new CupertinoEncInfo();
				else
					cupertinoEncInfo = this.cupertinoEncInfo.clone();
			}
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cupertinoEncInfo, chunkId, 3);
			
			if (cupertinoEncInfo.isValid())
			{
				synchronized (encLock)
				{
					if (cupertinoEncInfo.equals(this.cupertinoEncInfo)) 
					{
						// unchanged, keep the current one
					}
					else
					{
						this.cupertinoEncInfo = cupertinoEncInfo; // new one in use
					}
				}
			}			
		}
	}


	// PlayReady private encryption methods below
	
	private final void initPlayReadyEncryption()
	{
		// check properties for IDs and Algorithm
		PlayReadyKeyInfo encInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);

		if (encInfo == null)
		{
			encInfo = new PlayReadyKeyInfo();
		}

		// allow mod to set encryption parameters
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, encInfo);
		
		if (!encInfo.isComplete())
		{
			encInfo = null;
		}
		
		if (encInfo != null)
		{
			this.playReadyKeyInfo = encInfo;
			
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
					Base64.getChars("", 1109 / 224) + getContextStr() 
					+ FileChunk.toString(-20 - 10, "") + PlayReadyUtils.algorithmIdToString(encInfo.getAlgorithmId()) 
					+ Base64.getChars("", 39 * 7) + encInfo.getKeyIdAsString());	
		}
	}

	
	protected boolean hasPlayReadyEncryption()
	{
		return playReadyKeyInfo != null;
	}
	
	/**
	 * Summarizes the stream name, default streaming store, recording store, the version map and
	 * the version counter.
	 */
	@Override
	public String toString()
	{
		String s = String.format(Base64.getChars("", 31 * 31), 
				FileChunk.toString(857 / 172, ""),
				this.streamName, 
				this.streamingStore,
				this.recordingStore,
				this.streams,
				this.nextVersion
		);			
		
		return s;
	}

}
