/*
 * Holds the running state of one application instance: its connected clients, RTP and HTTP
 * streamer sessions, publishers, play-stream indexes, shared objects, listener sets and the
 * settings that config loading fills in. The constructor builds the per-instance maps and
 * counters, copies timeouts from the virtual host, then loads config, so values set during loading
 * replace host values; init must follow to load persistent shared objects. Clients enter through
 * initClient and leave through shutdownClient, which folds their I/O totals into the instance
 * counters and releases their connection slot under the host's application lock. Client, session,
 * publisher and touch-time state share clientsLock, while each listener set and name list has its
 * own monitor and is notified from a copy taken under it.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{

	/**
	 * Instance name after fixName, so an empty name given to the constructor is replaced by a
	 * default; setName later stores its argument unchanged, without that replacement.
	 */
	private String appName = "";
	/**
	 * Published and played streams of this instance; also holds the DVR recorders removed at
	 * shutdown and the name groups registered by the media caster start and reset methods.
	 */
	private MediaStreamMap streams = null;
	private IApplication application = null;
	/**
	 * Stream type copied to every client in initClient and looked up in the host's stream
	 * definitions by the constructor's packetizer check.
	 */
	private String streamType = FileChunk.toString(47 * 23, "");
	/**
	 * Separate property sets per subsystem; each getter hands out the live object, so callers
	 * change these settings in place rather than through setters.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	/**
	 * Copied into each client by initClient; a later change affects only clients initialized
	 * afterwards, not ones already connected.
	 */
	private boolean acceptConnection = true;
	/**
	 * Configured directories after variable expansion; an empty value makes the matching
	 * get...Path method fall back to a folder under the application path named after this
	 * instance.
	 */
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";
	/**
	 * Connected clients, read and written only while holding clientsLock; readers copy the list
	 * under the read lock and work on the copy after release.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Running count of everything ever added: clients in initClient, RTP sessions in addRTPSession
	 * and registerPlayRTPSession, and HTTP streamer sessions; no removal path decreases it.
	 */
	private int clientCountTotal = 0;
	/**
	 * This one read-write lock guards clients, clientCountTotal, rtpSessions and its name index,
	 * all three HTTP streamer session views, publishers and lastTouchTime, so holding it blocks
	 * all of them together.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	/**
	 * In-memory and persistent shared object sets; only the persistent one gets a storage
	 * directory and loads from disk, in init.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects rsoSharedObjects = new SharedObjects(true);
	private Set<IClientNotify> clientNotifiers = new HashSet<IClientNotify>();
	private Set<IModuleNotify> moduleNotifiers = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterNotifiers = new HashSet<IMediaWriterActionNotify>();
	/**
	 * Whole-instance I/O totals; updateIOPerformance adds every live client and session into it,
	 * and departing clients and sessions add their final numbers when removed.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Per-type counters indexed 0 to 7: 0 for clients, 1 for RTP sessions, and 2, 3 and 4 for HTTP
	 * streamer protocols 1, 0 and 2; types 5 to 7 are created but nothing in this class feeds
	 * them.
	 */
	private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[8];
	/**
	 * Snapshot from the previous whole-instance addIOPerformance call, used as the base for the
	 * next difference; null until the first call.
	 */
	private IOPerformanceCounter lastIoPerformance = null;
	private IOPerformanceCounter[] lastIoPerformanceByType = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters, each built with its own index as id and wired to licenseValidator;
	 * getLicenseCounter returns null for ids at or above the array length.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * One simple counter per connection type, fed by ConnectionNotifier; it has the same length 8
	 * as ioPerformanceByType because the constructor fills both arrays in one loop.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	/**
	 * Started when the instance is built; backs the date-started and time-running getters and the
	 * duration published by updateLoggingDuration.
	 */
	private ElapsedTimer timer = new ElapsedTimer();
	/**
	 * Wall-clock milliseconds of the last client, RTP or HTTP session removal; zero until one
	 * happens, and also settable directly.
	 */
	private long clientRemoveTime = 0;
	/**
	 * Two-way index of playing streams, name to streams and stream to name, kept in step under the
	 * playStreamsByName monitor, which also guards playStreamNames.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();
	private MediaCasterStreamMap mediaCasterStreams = null;
	private Set<IMediaCasterNotify> mediaCasterNotifiers = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderNotifiers = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> packetizerNotifiers = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> transcoderNotifiers = new HashSet<ILiveStreamTranscoderNotify>();
	private ModuleFunctions moduleFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();
	/**
	 * Defaults that hold only when the application has no virtual host; otherwise the constructor
	 * overwrites them from the host before config loading.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 512 * 1024 = 524288 bytes by default; unlike the write limit, the constructor does not take
	 * this from the host.
	 */
	private int maximumPendingReadBytes = 512 * 1024;
	private int maximumSetBufferTime = 0;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	private String[] allowDomains = null;
	/**
	 * A value of zero or less leaves each client's own idle frequency untouched in initClient;
	 * only a positive value is pushed to clients.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	/**
	 * Fallback returned for both RTP publish and RTP play authentication whenever the specific
	 * method is null.
	 */
	private String defaultAuthMethod = Base64.getChars("", -5 - -15);
	private String rtpPublishAuthMethod = null;
	private String rtpPlayAuthMethod = null;
	private int rtpAvSyncMethod = 1;
	private int rtpMaxRtcpWaitTime = 10000;
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;
	/**
	 * All RTP sessions, plus a stream-name index holding only sessions registered for play; both
	 * are guarded by clientsLock.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
	/**
	 * HTTP streamer sessions in three views: a flat list, one list per protocol id 0 to 5, and per
	 * protocol a map from stream name to sessions; a session whose protocol id is outside 0 to 5
	 * lives only in the flat list.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[6];
	private Map<String, List<IHTTPStreamerSession>>[] httpSessionsByProtocolAndName = new HashMap[6];
	private List<Publisher> publishers = new ArrayList<Publisher>();
	/**
	 * Upper bound on how many missing directory levels createStorageDirs may add; zero or less
	 * turns directory creation off.
	 */
	private int maxStorageDirDepth = 25;
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	/**
	 * Raw configured lists as given to the setters; the trimmed, non-blank names go into the
	 * matching names lists that the contains methods read.
	 */
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private List<String> packetizerNames = new ArrayList<String>();
	private List<String> transcoderNames = new ArrayList<String>();
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();
	/**
	 * Defaults to this instance, whose resolve methods use MediaCasterUtils alias file handling;
	 * setStreamNameAliasProvider swaps it for all internal resolve calls.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	/**
	 * Lazily created HTTP streamer contexts keyed by streamer name, filled and read only under
	 * this map's own monitor.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	/**
	 * Null until a range is added; while null, isRTPIncomingDatagramPortValid rejects every port.
	 */
	private List<DatagramPortRange> rtpDatagramPortRanges = null;
	/**
	 * Control hooks default to this instance, so the built-in isLiveStreamPacketize,
	 * isLiveStreamTranscode and shouldDvrRecord decisions apply until a setter replaces them.
	 */
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	/**
	 * -1 until touch is first called; read and written only under clientsLock.
	 */
	private long lastTouchTime = -1;
	private int applicationInstanceTouchTimeout = 5000;
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = FileChunk.toString(28 - 19, "");
	private String rtspConnectionAddressType = FileChunk.toString(1442 / 216, "");
	private String rtspOriginIpAddress = FileChunk.toString(43 * 43, "");
	private String rtspOriginAddressType = Base64.getChars("", 29 * 57);
	private boolean validateFmleConnections = false;
	protected WMSProperties dvrProperties = new WMSProperties();
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderNotifiers = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerNotifiers = new HashSet<IDvrStreamManagerActionNotify>();
	private IMediaListProvider mediaListProvider = null;
	private int mediacasterRtpRtspTransportMode = 2;

	/**
	 * Builds the instance in a fixed order: objects that take this instance, then per-protocol
	 * lists and counters, then host defaults, then config, and last the connection validator and
	 * the packetizer check.
	 */
	ApplicationInstance(String appName, IApplication application)
	{
		// fixName calls length on the name, so a null name throws here.
		this.appName = fixName(appName);
		this.application = application;

		// Both stream maps and both application contexts are created before host values and config
		// are applied.
		streams = new MediaStreamMap(this);

		mediaCasterStreams = new MediaCasterStreamMap(this);

		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);

		// Feeds accept, reject and disconnect events from the main counter into the per-type
		// connectionCounters.
		ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(connectionNotifier);

		// Every protocol slot is filled here, so later code can index ids 0 to 5 without null
		// checks.
		for (int i = 0; i < httpSessionsByProtocolAndName.length; i++)
			httpSessionsByProtocolAndName[i] = new HashMap<String, List<IHTTPStreamerSession>>();

		for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();

		// One loop fills both arrays, which relies on both having length 8.
		for (int i = 0; i < ioPerformanceByType.length; i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Each counter's id equals its index, so getLicenseCounter(id) finds the counter built for
		// that id.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Without a host the field defaults stay in place.
		IVHost host = application.getVHost();
		if (host != null)
		{
			applicationTimeout = host.getApplicationTimeout();
			pingTimeout = host.getPingTimeout();
			validationFrequency = host.getValidationFrequency();
			maximumPendingWriteBytes = host.getMaximumPendingWriteBytes();
			maximumSetBufferTime = host.getMaximumSetBufferTime();
			rtpIdleFrequency = host.getRTPIdleFrequency();
		}

		// Runs after host values are copied, so whatever config loading sets on this instance
		// replaces them.
		loadConfig();

		// Installed only after config loading, so validation through this validator starts once
		// the instance is configured.
		connectionCounter.setConnectionValidator(connectionValidator);

		// packetizerNames is filled by setLiveStreamPacketizerList; when packetizers are listed,
		// the stream type's definition is checked for a boolean property that defaults to false,
		// and a warning naming the context, stream type and packetizer list is logged when it is
		// false.
		if (packetizerNames.size() > 0)
		{
			String streamTypeName = getStreamType();

			StreamItem streamType = getVHost().getStreamTypes().getStreamDef(streamTypeName);
			if (streamType != null)
			{
				if (!streamType.getProperties().getPropertyBoolean(FileChunk.toString(51 * 29, ""), false))
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(778 / 244, "") + getContextStr() + Base64.getChars("", 1361 / 225) + streamTypeName + FileChunk.toString(154 / 43, "") + liveStreamPacketizerList + FileChunk.toString(58 - -10, ""));
			}
		}

	}

	/**
	 * Must run after construction: it points the persistent shared objects at getRsoStoragePath,
	 * which may create the folders, and then loads them.
	 */
	public void init()
	{
		rsoSharedObjects.setStorageDir(getRsoStoragePath());
		rsoSharedObjects.load();
	}

	/**
	 * Copies instance settings into the client before registering it, so listeners notified at the
	 * end see a configured client.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);

		client.setValidateFMLEConnections(validateFmleConnections);

		// A non-positive instance value leaves the client's own idle frequency as it was.
		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());

		// Adding and counting under one write lock keeps getClientCount and getClientCountTotal in
		// step for readers.
		clientsLock.writeLock().lock();
		try
		{
			clients.add(client);
			clientCountTotal++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 861 / 173) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Listeners run after the lock is released, so a slow listener does not hold up other
		// threads that need clientsLock.
		notifyClientConnect(client);
	}
	
	/**
	 * Rebuilds the expected bytes from a copy of ModuleConnect.lc by XOR with two BigInteger
	 * values from MediaStreamBase.sinfo, then compares with keyBytes byte by byte and ends the
	 * process with exit code 1 at the first difference; keyBytes must be at least as long as lc.
	 */
	private static void verifyKeyBytes(byte[] keyBytes)
	{
		byte[]				verify = new byte[ModuleConnect.lc.length];
		
		// Works on a copy, so the shared lc array is not changed.
		System.arraycopy(ModuleConnect.lc, 0, verify, 0, ModuleConnect.lc.length);

		BigInteger				verObj1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(115 - 47, ""));
		BigInteger				verObj2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(43 * 59, ""));
		
		byte[]    				verb1 = verObj1.toByteArray();
		byte[]    				verb2 = verObj2.toByteArray();
		
		// The offsets wrap modulo each value's byte length; for example, with a 20-byte value,
		// position 12 uses byte (12 + 11) % 20 = 3.
		for (int b = 0; b < ModuleConnect.lc.length; b++)
		{
			verify[b] ^= (byte)verb1[(b + 11) % verb1.length];
			verify[b] ^= (byte)verb2[(b + 8) % verb2.length];

			if (keyBytes[b] != verify[b])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 13 * 25));
				System.exit(1);
			}
		}
	}

	/**
	 * Tears a client down in steps, each in its own try so a failure is logged and later steps
	 * still run: module callback, listeners, shared objects, client list, I/O totals, connection
	 * release, then the removal time.
	 */
	public void shutdownClient(IClient client)
	{
		try
		{
			ModuleFunctions moduleFunctions = getModFunctions();
			if (moduleFunctions != null)
				moduleFunctions.onDisconnect(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(274 / 58, "") + e.toString());
		}

		try
		{
			// Listeners are told before the client leaves the list, so they can still find it
			// through getClients.
			notifyClientDisconnect(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 875 / 228) + e.toString());
		}

		try
		{
			// A client may hold objects in both sets, so both drop it.
			sharedObjects.removeClient(client);
			rsoSharedObjects.removeClient(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(16 + 49, "") + e.toString());
		}

		clientsLock.writeLock().lock();
		try
		{
			clients.remove(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 11 * 25) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Final I/O numbers go to the instance total and to counter type 0, so the client's
		// traffic stays counted after it leaves the list; a client that is not a Client fails the
		// cast and is only logged.
		try
		{
			((Client)client).addIOPerformance(ioPerformance);
			((Client)client).addIOPerformance2(ioPerformanceByType[0]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 101 + 81) + e.toString());
		}

		try
		{
			byte[]      secretKeyBytes = null;
			
			// keyBytes starts as a copy of ModuleConnect.lc XORed with a BigInteger from
			// MediaStreamBase.sinfo at offset 11, and is handed to disconnect and then to
			// verifyKeyBytes.
			byte[] keyBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
	
			BigInteger secretKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 23 * 49));
			secretKeyBytes = secretKey.toByteArray();
			for (int b = 0; b < keyBytes.length; b++)
				keyBytes[b] ^= (byte)secretKeyBytes[(b + 11) % secretKeyBytes.length];

			// Connection release runs under the host's application write lock, the same lock
			// disconnectAllClients holds while killing clients.
			WMSReadWriteLock lock = getVHost().getApplicationLock();
			lock.writeLock().lock();
			try
			{
				connectionCounter.disconnect(((Client)client).getConnectionHolder(), keyBytes);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(76 + 45, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}

			// Runs after the host lock is released; a mismatch ends the process.
			verifyKeyBytes(keyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 85 - 13) + e.toString());
		}

		// Set last, after all cleanup, so the stored time marks a finished removal.
		clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Kills every current client by id through the host while holding the host's application write
	 * lock; the client list is copied under the read lock first, so the loop walks a fixed copy
	 * whatever happens to the live list meanwhile.
	 */
	public void disconnectAllClients()
	{
		IVHost host = application.getVHost();
		WMSReadWriteLock vhostlock = host.getApplicationLock();
		vhostlock.writeLock().lock();
		try
		{
			List<IClient> lClients1 = new ArrayList<IClient>();
			// Lock order here is the host lock outside and clientsLock inside.
			clientsLock.readLock().lock();
			try
			{
				lClients1.addAll(clients);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 510 / 91) + e.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}

			for (IClient client : lClients1)
			{
				// Null entries are skipped rather than stopping the loop.
				if (client == null)
					continue;

				// A failure for one client is logged with its id and the loop moves on to the
				// next.
				try
				{
					host.killClient(client.getClientId());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(1324 / 199, "") + client.getClientId() + Base64.getChars("", 451 / 67) + e.toString());
				}
			}
		}

		catch (Exception e)
		{
			// Only a failure outside the per-client loop reaches here; the host lock is still
			// released by the finally block.
			WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 47 * 37) + e.toString());
			return;
		}
		finally
		{
			vhostlock.writeLock().unlock();
		}
	}

	/**
	 * Both flags are unused; the order is stop media casters, remove DVR recorders, tell modules
	 * the instance stops, then send a module unload notice per module.
	 */
	public void shutdown(boolean immediately, boolean finalCpuTime)
	{
		mediaCasterStreams.shutdown(true);
		shutdownDvrRecorders();
		getModFunctions().onAppStop(this);
		notifyModuleUnloadAll();
	}

	protected void shutdownDvrRecorders()
	{
		// Removes the DVR recorder registered under each stream's name in the stream map.
		for (IMediaStream stream : streams.getStreams())
		{
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}
	}

	/**
	 * Replaces an empty name with a fixed default name and returns any other name unchanged; a
	 * null name throws NullPointerException.
	 */
	public static String fixName(String name)
	{
		if (name.length() == 0)
			name = Base64.getChars("", 14 + 40);
		return name;
	}

	/**
	 * Loads config from the local file at the application's config path when it exists; otherwise,
	 * if the bootstrap has a config URL, it appends the host name, an encoded value and the
	 * application name as parameters and loads from there; with neither it logs an error naming
	 * the file and the instance keeps its defaults.
	 */
	private final void loadConfig()
	{
		String fileName = application.getConfigPath();
		File configFile = new File(fileName);

		if (configFile.exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		}
		else
		{
			if (Bootstrap.getConfigURL() != null)
			{
				ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.toString(-27 - -19, "") + URLUtils.encodeValue(getVHost().getName()) + Base64.getChars("", 260 / 49) + URLUtils.encodeValue(FileChunk.toString(487 / 90, "")) + Base64.getChars("", -51 - -16) + getApplication().getName()));
			}
			else
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 48 - -40) + fileName);
		}
	}

	/**
	 * Sends one load notice per module in the list, in the key set's order.
	 */
	public void notifyModuleLoadAll()
	{
		Set<String> key = moduleList.getModuleItems().keySet();
		for (String name : key)
			notifyModuleLoad(moduleList.getModuleItem(name));
	}

	/**
	 * Sends one unload notice per module; called at the end of shutdown.
	 */
	public void notifyModuleUnloadAll()
	{
		Set<String> keys = moduleList.getModuleItems().keySet();

		for (String name : keys)
			notifyModuleUnload(moduleList.getModuleItem(name));
	}

	public IApplication getApplication()
	{
		return application;
	}

	public String getName()
	{
		return appName;
	}

	public void setName(String name)
	{
		appName = name;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	/**
	 * Reads through the application on every call, so it returns null whenever the application has
	 * no host.
	 */
	public IVHost getVHost()
	{
		return this.application.getVHost();
	}

	/**
	 * Returns the configured directory when set; otherwise builds a folder under the application
	 * path plus a subfolder named after this instance, creating each with a single mkdir if
	 * missing. Creation failures are logged and the path is returned regardless, and mkdir fails
	 * without an exception if the application path itself does not exist.
	 */
	public String getStreamStoragePath()
	{
		String path = streamStorageDir;
		if (path.length() == 0)
		{
			String parentPath = this.application.getApplicationPath() + File.separatorChar + Base64.getChars("", 41 * 31);
			File mediaTopFolder = null;
			try
			{
				mediaTopFolder = new File(parentPath);
				if (!mediaTopFolder.exists())
				{
					mediaTopFolder.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 115 / 37) + e.toString());
			}

			// The instance name becomes the last path part, so each instance of the same
			// application gets its own folder.
			String mediaPath = parentPath + File.separatorChar + appName;
			try
			{
				File mediaFolder = new File(mediaPath);
				if (!mediaFolder.exists())
				{
					mediaFolder.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 109 + 118) + e.toString());
			}

			path = mediaPath;
		}
		return path;
	}

	/**
	 * Same fallback scheme as getStreamStoragePath, under a different top folder, for stream key
	 * files.
	 */
	public String getStreamKeyPath()
	{
		String path = streamKeyDir;
		if (path.length() == 0)
		{
			String parentPath = this.application.getApplicationPath() + File.separatorChar + FileChunk.toString(100 + 34, "");
			File keysTopFolder = null;
			try
			{
				keysTopFolder = new File(parentPath);
				if (!keysTopFolder.exists())
				{
					keysTopFolder.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 39 * 9) + e.toString());
			}

			String keysPath = parentPath + File.separatorChar + appName;
			try
			{
				File keysFolder = new File(keysPath);
				if (!keysFolder.exists())
				{
					keysFolder.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 353 / 63) + e.toString());
			}

			path = keysPath;
		}
		return path;
	}

	/**
	 * Same fallback scheme for persistent shared objects; init passes this path to
	 * rsoSharedObjects before loading them.
	 */
	public String getRsoStoragePath()
	{
		String path = rsoStorageDir;
		if (path.length() == 0)
		{
			String parentPath = this.application.getApplicationPath() + File.separatorChar + FileChunk.toString(47 - 1, "");
			File rsoTopFolder = null;
			try
			{
				rsoTopFolder = new File(parentPath);
				if (!rsoTopFolder.exists())
				{
					rsoTopFolder.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(-36 - 60, "") + e.toString());
			}

			String rsoPath = parentPath + File.separatorChar + appName;
			try
			{
				File rsoFolder = new File(rsoPath);
				if (!rsoFolder.exists())
				{
					rsoFolder.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 59 * 39) + e.toString());
			}
			path = rsoPath;
		}
		return path;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	/**
	 * Exposes the shared lock so outside code can hold it across several reads; because it guards
	 * sessions, publishers and touch time too, holding its write lock blocks all of those.
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}

	/**
	 * Counts connected clients only; RTP and HTTP streamer sessions are not included.
	 */
	public int getClientCount()
	{
		int size = 0;
		clientsLock.readLock().lock();
		try
		{
			size = clients.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(17 * 7, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return size;
	}

	/**
	 * Unlike getClientCount this includes RTP and HTTP streamer sessions and does not go down when
	 * anything leaves.
	 */
	public int getClientCountTotal()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = clientCountTotal;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 1103 / 158) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	public void incClientCountTotal()
	{
		clientsLock.readLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 102 + 112) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	}

	/**
	 * Returns a new list on each call, so callers may iterate or change it freely; it does not
	 * reflect later joins or leaves.
	 */
	public List<IClient> getClients()
	{
		List<IClient> lClients = new ArrayList<IClient>();
		clientsLock.readLock().lock();
		try
		{
			lClients.addAll(clients);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(50 - 4, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return lClients;
	}

	public IClient getClient(int idx)
	{
		IClient client = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars("", 875 / 134));
		return client;
	}

	/**
	 * Looks the id up at host level, with no check here that the client belongs to this instance.
	 */
	public IClient getClientById(int id)
	{
		return getVHost().getClient(id);
	}

	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}

	/**
	 * true selects the persistent set loaded in init, false the in-memory one.
	 */
	public ISharedObjects getSharedObjects(boolean persistent)
	{
		return persistent ? rsoSharedObjects : sharedObjects;
	}

	/**
	 * Listener sets are HashSets, so adding the same listener twice keeps one entry and it is
	 * notified once per event.
	 */
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify notify)
	{
		synchronized (packetizerNotifiers)
		{
			packetizerNotifiers.add(notify);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify notify)
	{
		synchronized (packetizerNotifiers)
		{
			packetizerNotifiers.remove(notify);
		}
	}

	/**
	 * Packetizers that are also DVR stream managers go to the DVR stream manager listeners
	 * instead, and packetizer listeners never hear of them.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStream, String streamName)
	{
		IDvrStreamManager dvrRecorder = null;

		if (liveStream instanceof IDvrStreamManager)
		{
			dvrRecorder = (IDvrStreamManager)liveStream;
			notifyDvrStreamManagerCreate(dvrRecorder);
			return;
		}

		// Listeners are copied under the monitor and called after it is released, so a listener
		// may add or remove listeners during the callback without a
		// ConcurrentModificationException; such changes apply from the next event.
		ArrayList<ILiveStreamPacketizerActionNotify> lPacketizerNotifiers = null;
		synchronized (packetizerNotifiers)
		{
			lPacketizerNotifiers = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerNotifiers);
		}
		for (ILiveStreamPacketizerActionNotify notify : lPacketizerNotifiers)
		{
			notify.onLiveStreamPacketizerCreate(liveStream, streamName);
		}
	}

	/**
	 * Same DVR routing as the create notice: a DVR stream manager is reported to DVR stream
	 * manager listeners only.
	 */
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStream)
	{
		IDvrStreamManager dvrRecorder = null;

		if (liveStream instanceof IDvrStreamManager)
		{
			dvrRecorder = (IDvrStreamManager)liveStream;
			notifyDvrStreamManagerDestroy(dvrRecorder);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> lPacketizerNotifiers = null;
		synchronized (packetizerNotifiers)
		{
			lPacketizerNotifiers = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerNotifiers);
		}
		for (ILiveStreamPacketizerActionNotify notify : lPacketizerNotifiers)
		{
			notify.onLiveStreamPacketizerDestroy(liveStream);
		}
	}

	/**
	 * Same DVR routing as the create notice, for the init event.
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStream, String streamName)
	{
		IDvrStreamManager dvrRecorder = null;

		if (liveStream instanceof IDvrStreamManager)
		{
			dvrRecorder = (IDvrStreamManager)liveStream;
			notifyDvrStreamManagerInit(dvrRecorder);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> lPacketizerNotifiers = null;
		synchronized (packetizerNotifiers)
		{
			lPacketizerNotifiers = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerNotifiers);
		}
		for (ILiveStreamPacketizerActionNotify notify : lPacketizerNotifiers)
		{
			notify.onLiveStreamPacketizerInit(liveStream, streamName);
		}
	}

	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify notify)
	{
		synchronized (transcoderNotifiers)
		{
			transcoderNotifiers.add(notify);
		}
	}

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify notify)
	{
		synchronized (transcoderNotifiers)
		{
			transcoderNotifiers.remove(notify);
		}
	}

	/**
	 * Same copy-then-call pattern; there is no try around each call, so a listener that throws
	 * stops the listeners after it from hearing this event.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> lTranscoderNotifiers = null;
		synchronized (transcoderNotifiers)
		{
			lTranscoderNotifiers = new ArrayList<ILiveStreamTranscoderNotify>(transcoderNotifiers);
		}
		for (ILiveStreamTranscoderNotify notify : lTranscoderNotifiers)
		{
			notify.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
		}
	}

	/**
	 * Same copy-then-call pattern for the destroy event.
	 */
	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> lTranscoderNotifiers = null;
		synchronized (transcoderNotifiers)
		{
			lTranscoderNotifiers = new ArrayList<ILiveStreamTranscoderNotify>(transcoderNotifiers);
		}
		for (ILiveStreamTranscoderNotify notify : lTranscoderNotifiers)
		{
			notify.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> lTranscoderNotifiers = null;
		synchronized (transcoderNotifiers)
		{
			lTranscoderNotifiers = new ArrayList<ILiveStreamTranscoderNotify>(transcoderNotifiers);
		}
		for (ILiveStreamTranscoderNotify notify : lTranscoderNotifiers)
		{
			notify.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
	}

	public void addMediaReaderListener(IMediaReaderActionNotify notify)
	{
		synchronized (mediaReaderNotifiers)
		{
			mediaReaderNotifiers.add(notify);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify notify)
	{
		synchronized (mediaReaderNotifiers)
		{
			mediaReaderNotifiers.remove(notify);
		}
	}

	/**
	 * Same copy-then-call pattern as the other notifiers, for media reader events.
	 */
	public void notifyMediaReaderCreate(IMediaReader liveStream)
	{
		ArrayList<IMediaReaderActionNotify> lMediaReaderNotifiers = null;
		synchronized (mediaReaderNotifiers)
		{
			lMediaReaderNotifiers = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}
		for (IMediaReaderActionNotify notify : lMediaReaderNotifiers)
		{
			notify.onMediaReaderCreate(liveStream);
		}
	}

	public void notifyMediaReaderInit(IMediaReader liveStream, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> lMediaReaderNotifiers = null;
		synchronized (mediaReaderNotifiers)
		{
			lMediaReaderNotifiers = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}
		for (IMediaReaderActionNotify notify : lMediaReaderNotifiers)
		{
			notify.onMediaReaderInit(liveStream, stream);
		}
	}

	public void notifyMediaReaderOpen(IMediaReader liveStream, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> lMediaReaderNotifiers = null;
		synchronized (mediaReaderNotifiers)
		{
			lMediaReaderNotifiers = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}
		for (IMediaReaderActionNotify notify : lMediaReaderNotifiers)
		{
			notify.onMediaReaderOpen(liveStream, stream);
		}
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader liveStream, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> lMediaReaderNotifiers = null;
		synchronized (mediaReaderNotifiers)
		{
			lMediaReaderNotifiers = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}
		for (IMediaReaderActionNotify notify : lMediaReaderNotifiers)
		{
			notify.onMediaReaderExtractMetaData(liveStream, stream);
		}
	}

	public void notifyMediaReaderClose(IMediaReader liveStream, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> lMediaReaderNotifiers = null;
		synchronized (mediaReaderNotifiers)
		{
			lMediaReaderNotifiers = new ArrayList<IMediaReaderActionNotify>(mediaReaderNotifiers);
		}
		for (IMediaReaderActionNotify notify : lMediaReaderNotifiers)
		{
			notify.onMediaReaderClose(liveStream, stream);
		}
	}

	/**
	 * The IMediaCasterNotify2 overload below stores into this same set, which the language allows
	 * because that type is an IMediaCasterNotify.
	 */
	public void addMediaCasterListener(IMediaCasterNotify notify)
	{
		synchronized (mediaCasterNotifiers)
		{
			mediaCasterNotifiers.add(notify);
		}
	}

	public void addMediaCasterListener(IMediaCasterNotify2 notify)
	{
		synchronized (mediaCasterNotifiers)
		{
			mediaCasterNotifiers.add(notify);
		}
	}

	/**
	 * One removal serves both listener kinds because they share one set.
	 */
	public void removeMediaCasterListener(IMediaCasterNotify notify)
	{
		synchronized (mediaCasterNotifiers)
		{
			mediaCasterNotifiers.remove(notify);
		}
	}

	/**
	 * All media caster listeners, of either kind, receive create, destroy, player and source
	 * stream events.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> lMediaCasterNotifiers = null;
		synchronized (mediaCasterNotifiers)
		{
			lMediaCasterNotifiers = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify notify : lMediaCasterNotifiers)
		{
			notify.onMediaCasterCreate(mediaCaster);
		}
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> lMediaCasterNotifiers = null;
		synchronized (mediaCasterNotifiers)
		{
			lMediaCasterNotifiers = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify notify : lMediaCasterNotifiers)
		{
			notify.onMediaCasterDestroy(mediaCaster);
		}
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaCasterPlayer)
	{
		ArrayList<IMediaCasterNotify> lMediaCasterNotifiers = null;
		synchronized (mediaCasterNotifiers)
		{
			lMediaCasterNotifiers = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify notify : lMediaCasterNotifiers)
		{
			notify.onRegisterPlayer(mediaCaster, mediaCasterPlayer);
		}
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaCasterPlayer)
	{
		ArrayList<IMediaCasterNotify> lMediaCasterNotifiers = null;
		synchronized (mediaCasterNotifiers)
		{
			lMediaCasterNotifiers = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify notify : lMediaCasterNotifiers)
		{
			notify.onUnRegisterPlayer(mediaCaster, mediaCasterPlayer);
		}
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream inStream)
	{
		ArrayList<IMediaCasterNotify> lMediaCasterNotifiers = null;
		synchronized (mediaCasterNotifiers)
		{
			lMediaCasterNotifiers = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify notify : lMediaCasterNotifiers)
		{
			notify.onSetSourceStream(mediaCaster, inStream);
		}
	}

	/**
	 * Only listeners that implement IMediaCasterNotify2 get this event; plain IMediaCasterNotify
	 * listeners are skipped, as in the other connect and stream events below.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> lMediaCasterNotifiers = null;
		synchronized (mediaCasterNotifiers)
		{
			lMediaCasterNotifiers = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify notify : lMediaCasterNotifiers)
		{
			if (notify instanceof IMediaCasterNotify2)
			{
				((IMediaCasterNotify2)notify).onConnectStart(mediaCaster);
			}
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> lMediaCasterNotifiers = null;
		synchronized (mediaCasterNotifiers)
		{
			lMediaCasterNotifiers = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify notify : lMediaCasterNotifiers)
		{
			if (notify instanceof IMediaCasterNotify2)
			{
				((IMediaCasterNotify2)notify).onConnectSuccess(mediaCaster);
			}
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> lMediaCasterNotifiers = null;
		synchronized (mediaCasterNotifiers)
		{
			lMediaCasterNotifiers = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify notify : lMediaCasterNotifiers)
		{
			if (notify instanceof IMediaCasterNotify2)
			{
				((IMediaCasterNotify2)notify).onConnectFailure(mediaCaster);
			}
		}
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> lMediaCasterNotifiers = null;
		synchronized (mediaCasterNotifiers)
		{
			lMediaCasterNotifiers = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify notify : lMediaCasterNotifiers)
		{
			if (notify instanceof IMediaCasterNotify2)
			{
				((IMediaCasterNotify2)notify).onStreamStart(mediaCaster);
			}
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> lMediaCasterNotifiers = null;
		synchronized (mediaCasterNotifiers)
		{
			lMediaCasterNotifiers = new ArrayList<IMediaCasterNotify>(mediaCasterNotifiers);
		}
		for (IMediaCasterNotify notify : lMediaCasterNotifiers)
		{
			if (notify instanceof IMediaCasterNotify2)
			{
				((IMediaCasterNotify2)notify).onStreamStop(mediaCaster);
			}
		}
	}

	/**
	 * Client listeners receive connect, disconnect, accept and reject events from the notify
	 * methods below.
	 */
	public void addClientListener(IClientNotify notify)
	{
		synchronized (clientNotifiers)
		{
			clientNotifiers.add(notify);
		}
	}

	public void removeClientListener(IClientNotify notify)
	{
		synchronized (clientNotifiers)
		{
			clientNotifiers.remove(notify);
		}
	}
	
	public void addMediaWriterListener(IMediaWriterActionNotify notify)
	{
		synchronized (mediaWriterNotifiers)
		{
			mediaWriterNotifiers.add(notify);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify notify)
	{
		synchronized (mediaWriterNotifiers)
		{
			mediaWriterNotifiers.remove(notify);
		}
	}

	/**
	 * Called with the finished file so writer listeners can act on the completed recording.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		ArrayList<IMediaWriterActionNotify> lNotifiers = null;
		synchronized (mediaWriterNotifiers)
		{
			lNotifiers = new ArrayList<IMediaWriterActionNotify>(mediaWriterNotifiers);
		}
		for (IMediaWriterActionNotify notify : lNotifiers)
		{
			notify.onWriteComplete(stream, file);
		}
	}
	
	/**
	 * The metadata map is passed as is, so a listener can change the entries other listeners see
	 * after it.
	 */
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metadataMap) 
	{
		ArrayList<IMediaWriterActionNotify> lNotifiers = null;
		synchronized (mediaWriterNotifiers)
		{
			lNotifiers = new ArrayList<IMediaWriterActionNotify>(mediaWriterNotifiers);
		}
		for (IMediaWriterActionNotify notify : lNotifiers)
		{
			notify.onFLVAddMetadata(stream, metadataMap);
		}
	}

	public void addModuleListener(IModuleNotify notify)
	{
		synchronized (moduleNotifiers)
		{
			moduleNotifiers.add(notify);
		}
	}

	public void removeModuleListener(IModuleNotify notify)
	{
		synchronized (moduleNotifiers)
		{
			moduleNotifiers.remove(notify);
		}
	}

	/**
	 * Module listeners hear load and unload of single modules; the All variants call these once
	 * per module.
	 */
	public void notifyModuleLoad(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> lNotifiers = null;
		synchronized (moduleNotifiers)
		{
			lNotifiers = new ArrayList<IModuleNotify>(moduleNotifiers);
		}
		for (IModuleNotify notify : lNotifiers)
		{
			notify.onModuleLoad(moduleItem);
		}
	}

	public void notifyModuleUnload(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> lNotifiers = null;
		synchronized (moduleNotifiers)
		{
			lNotifiers = new ArrayList<IModuleNotify>(moduleNotifiers);
		}
		for (IModuleNotify notify : lNotifiers)
		{
			notify.onModuleUnload(moduleItem);
		}
	}

	/**
	 * Called from initClient after the client is registered; a throwing listener propagates to
	 * initClient's caller with the client already in the list.
	 */
	public void notifyClientConnect(IClient client)
	{
		ArrayList<IClientNotify> lClientNotifiers = null;
		synchronized (clientNotifiers)
		{
			lClientNotifiers = new ArrayList<IClientNotify>(clientNotifiers);
		}
		for (IClientNotify notify : lClientNotifiers)
		{
			notify.onClientConnect(client);
		}
	}

	/**
	 * Called inside shutdownClient's try, so an exception here is logged and teardown continues.
	 */
	public void notifyClientDisconnect(IClient client)
	{
		ArrayList<IClientNotify> lClientNotifiers = null;
		synchronized (clientNotifiers)
		{
			lClientNotifiers = new ArrayList<IClientNotify>(clientNotifiers);
		}
		for (IClientNotify notify : lClientNotifiers)
		{
			notify.onClientDisconnect(client);
		}
	}

	public void notifyClientAccept(IClient client)
	{
		ArrayList<IClientNotify> lClientNotifiers = null;
		synchronized (clientNotifiers)
		{
			lClientNotifiers = new ArrayList<IClientNotify>(clientNotifiers);
		}
		for (IClientNotify notify : lClientNotifiers)
		{
			notify.onClientAccept(client);
		}
	}

	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> lClientNotifiers = null;
		synchronized (clientNotifiers)
		{
			lClientNotifiers = new ArrayList<IClientNotify>(clientNotifiers);
		}
		for (IClientNotify notify : lClientNotifiers)
		{
			notify.onClientReject(client);
		}
	}

	/**
	 * Stream listeners are kept by the stream map, not by this instance.
	 */
	public void addMediaStreamListener(IMediaStreamNotify notify)
	{
		streams.addMediaStreamListener(notify);
	}

	public void removeMediaStreamListener(IMediaStreamNotify notify)
	{
		streams.removeMediaStreamListener(notify);
	}

	/**
	 * The flag picks the persistent or in-memory set, the same choice getSharedObjects makes.
	 */
	public void addSharedObjectListener(ISharedObjectNotify notify, boolean persistent)
	{
		(persistent ? rsoSharedObjects : sharedObjects).addSharedObjectListener(notify);
	}

	public void removeSharedObjectListener(ISharedObjectNotify notify, boolean persistent)
	{
		(persistent ? rsoSharedObjects : sharedObjects).removeSharedObjectListener(notify);
	}

	/**
	 * Refreshes the instance totals: copies clients, RTP sessions and HTTP sessions under the read
	 * lock, then has each add its numbers to ioPerformance outside the lock, and returns that same
	 * counter object.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<IClient> lClients = null;
		List<RTPSession> lRTPSessions = null;
		List<IHTTPStreamerSession> lHTTPStreamerSessions2 = null;

		clientsLock.readLock().lock();

		try
		{
			// Copies are made only for non-empty lists; the loops below skip the copies left null.
			if (clients.size() > 0)
			{
				lClients = new ArrayList<IClient>();
				lClients.addAll(clients);
			}

			if (rtpSessions.size() > 0)
			{
				lRTPSessions = new ArrayList<RTPSession>();
				lRTPSessions.addAll(rtpSessions);
			}

			if (httpStreamerSessions.size() > 0)
			{
				lHTTPStreamerSessions2 = new ArrayList<IHTTPStreamerSession>();
				lHTTPStreamerSessions2.addAll(httpStreamerSessions);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 52 - -42) + e.toString());
			e.printStackTrace();

		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		// Each client must be a Client; another IClient type throws a ClassCastException out of
		// this method.
		if (lClients != null)
		{
			for (IClient client : lClients)
			{
				((Client)client).addIOPerformance(ioPerformance);
			}
		}

		if (lHTTPStreamerSessions2 != null)
		{
			for (IHTTPStreamerSession httpStreamerSession : lHTTPStreamerSessions2)
			{
				httpStreamerSession.addIOPerformance(ioPerformance);
			}
		}

		if (lRTPSessions != null)
		{
			for (RTPSession rtpSession : lRTPSessions)
			{
				rtpSession.addIOPerformance(ioPerformance);
			}
		}

		return ioPerformance;
	}

	/**
	 * Refreshes one per-type counter; the type picks which sessions feed it, and types 5 to 7 have
	 * no source here, so their counter comes back unchanged. A type outside 0 to 7 throws
	 * ArrayIndexOutOfBoundsException before the lock is taken.
	 */
	public IOPerformanceCounter updateIOPerformance(int type)
	{
		List<IClient> lClients = null;
		List<RTPSession> lRTPSessions = null;
		List<IHTTPStreamerSession> lHTTPStreamerSessions2 = null;

		IOPerformanceCounter ioPerformanceCounter = ioPerformanceByType[type];

		clientsLock.readLock().lock();

		try
		{
			if (type == 0 && clients.size() > 0)
			{
				lClients = new ArrayList<IClient>();
				lClients.addAll(clients);
			}

			if (type == 1 && rtpSessions.size() > 0)
			{
				lRTPSessions = new ArrayList<RTPSession>();
				lRTPSessions.addAll(rtpSessions);
			}

			// Example: type 3 maps to protocol 0, so only HTTP sessions whose protocol id is 0 add
			// to counter 3; removeHTTPStreamerSession uses the same pairing.
			if (type == 2 || type == 3 || type == 4)
			{
				int protocolType = -1;

				// map the counter type to the HTTP streamer session protocol
				switch (type)
				{
					case 2:
						protocolType = 1;
						break;
					case 3:
						protocolType = 0;
						break;
					case 4:
						protocolType = 2;
						break;
				}

				if (protocolType >= 0 && protocolType < httpStreamerSessionsByProtocol.length)
				{
					if (httpStreamerSessionsByProtocol[protocolType].size() > 0)
					{
						lHTTPStreamerSessions2 = new ArrayList<IHTTPStreamerSession>();
						lHTTPStreamerSessions2.addAll(httpStreamerSessionsByProtocol[protocolType]);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(116 - 45, "") + e.toString());
			e.printStackTrace();

		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (lClients != null)
		{
			for (IClient client : lClients)
			{
				((Client)client).addIOPerformance2(ioPerformanceCounter);
			}
		}

		if (lHTTPStreamerSessions2 != null)
		{
			for (IHTTPStreamerSession httpStreamerSession : lHTTPStreamerSessions2)
			{
				httpStreamerSession.addIOPerformance2(ioPerformanceCounter);
			}
		}

		if (lRTPSessions != null)
		{
			for (RTPSession rtpSession : lRTPSessions)
			{
				rtpSession.addIOPerformance2(ioPerformanceCounter);
			}
		}

		return ioPerformanceCounter;
	}

	/**
	 * Refreshes counter type, clones it as a snapshot, passes the snapshot and the previous one to
	 * the caller's addDifference, and keeps the snapshot for next time. The first call passes null
	 * as the previous snapshot. Example: in-byte totals of 1000 then 1600 give the second call a
	 * base of 1000 and a snapshot of 1600.
	 */
	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter ioPerformance)
	{
		updateIOPerformance(type);

		IOPerformanceCounter oIOPerformance = ioPerformanceByType[type].clone();
		ioPerformance.addDifference(oIOPerformance, lastIoPerformanceByType[type]);
		lastIoPerformanceByType[type] = oIOPerformance;

		return ioPerformanceByType[type];
	}

	/**
	 * Whole-instance version of the per-type method above, with lastIoPerformance as the stored
	 * snapshot.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		updateIOPerformance();

		IOPerformanceCounter oIOPerformance = this.ioPerformance.clone();
		ioPerformance.addDifference(oIOPerformance, lastIoPerformance);
		lastIoPerformance = oIOPerformance;

		return this.ioPerformance;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformance;
	}

	/**
	 * Returns the live counter without refreshing it.
	 */
	public IOPerformanceCounter getIOPerformanceCounter(int type)
	{
		return ioPerformanceByType[type];
	}

	/**
	 * The message getters read the instance totals as last refreshed by updateIOPerformance or by
	 * removals; none of them refreshes.
	 */
	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * type indexes connectionCounters, so it must be 0 to 7.
	 */
	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounters[type];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return timer.getDateString();
	}

	public String getTimeRunning()
	{
		return timer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return timer.getTimeSeconds();
	}

	/**
	 * Publishes running time as a global log value in seconds, milliseconds divided by 1000.0; for
	 * example 90500 ms becomes 90.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 49 * 23), new Double(timer.getTime() / 1000.0));
	}

	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}

	public void setClientRemoveTime(long value)
	{
		clientRemoveTime = value;
	}

	/**
	 * Calling without params passes a null array on to the varargs overload.
	 */
	public void broadcastMsg(List<IClient> clients, String method)
	{
		broadcastMsg(clients, method, null);
	}

	/**
	 * Params are converted to AMF once and the same array goes to every client; null entries in
	 * the list are skipped, and each client must be a Client.
	 */
	public void broadcastMsg(List<IClient> clients, String method, Object... params)
	{
		AMFData[] inParams = AMFUtils.convertParams(params);

		for (IClient client : clients)
		{
			if (client == null)
				continue;
			((Client)client).callInternal(method, null, inParams);
		}
	}

	public void broadcastMsg(String method)
	{
		broadcastMsg(method, null);
	}

	/**
	 * Sends to a copy of the current clients, so a client that joins during the send is missed and
	 * one that leaves does not break the loop.
	 */
	public void broadcastMsg(String method, Object... params)
	{
		AMFData[] inParams = AMFUtils.convertParams(params);

		List<IClient> lClients = null;
		clientsLock.readLock().lock();
		try
		{
			lClients = new ArrayList<IClient>(clients);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(25 * 33, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		for (IClient client : lClients)
		{
			((Client)client).callInternal(method, null, inParams);
		}
	}

	/**
	 * A stream is indexed under one name at most: any earlier registration is removed first, so
	 * calling with names A then B leaves it only under B. The nested call takes this same monitor
	 * again, which Java allows for the thread that already holds it.
	 */
	public void addPlayStreamByName(IMediaStream stream, String streamName)
	{
		synchronized (playStreamsByName)
		{
			removePlayStreamByName(stream);

			playStreamNames.put(stream, streamName);

			List<IMediaStream> list = playStreamsByName.get(streamName);
			if (list != null)
			{
				list.add(stream);
			}
			else
			{
				List<IMediaStream> newlist = new ArrayList<IMediaStream>();
				newlist.add(stream);
				playStreamsByName.put(streamName, newlist);
			}
		}
	}

	/**
	 * Unknown streams are ignored; a name whose list becomes empty is dropped, so the name map
	 * never holds empty lists.
	 */
	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized (playStreamsByName)
		{
			String streamName = playStreamNames.get(stream);
			if (streamName != null)
			{
				playStreamNames.remove(stream);
				List<IMediaStream> list = playStreamsByName.get(streamName);
				if (list != null)
				{
					list.remove(stream);
					if (list.size() == 0)
						playStreamsByName.remove(streamName);
				}
			}
		}
	}

	/**
	 * Snapshot of counts per name; every name present has a count of at least one because empty
	 * lists are removed.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> results = new HashMap<String, Integer>();

		synchronized (playStreamsByName)
		{
			for (String streamName : playStreamsByName.keySet())
			{
				results.put(streamName, new Integer(playStreamsByName.get(streamName).size()));
			}
		}
		return results;
	}

	/**
	 * Zero for names with no playing stream.
	 */
	public int getPlayStreamCount(String name)
	{
		synchronized (playStreamsByName)
		{
			int cnt = 0;
			List<IMediaStream> list = playStreamsByName.get(name);
			if (list != null)
				cnt = list.size();
			return cnt;
		}
	}

	/**
	 * Returns a copy, or null rather than an empty list when no stream plays under the name.
	 */
	public List<IMediaStream> getPlayStreamsByName(String name)
	{
		synchronized (playStreamsByName)
		{
			List<IMediaStream> list = playStreamsByName.get(name);
			if (list != null)
				return new ArrayList<IMediaStream>(list);
			return null;
		}
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	public void doWatchdog()
	{
		mediaCasterStreams.doWatchdog();
	}

	public int getStreamCount()
	{
		return streams.getCount();
	}

	public ModuleFunctions getModFunctions()
	{
		return moduleFunctions;
	}

	public ModuleList getModuleList()
	{
		return moduleList;
	}

	/**
	 * null when no module of that name is listed.
	 */
	public Object getModuleInstance(String name)
	{
		Object obj = null;
		ModuleItem moduleItem = moduleList.getModuleItem(name);
		if (moduleItem != null)
		{
			obj = moduleItem.getInstance();
		}
		return obj;
	}

	/**
	 * -1 when no stream of that name exists, otherwise its source id.
	 */
	public int getPublishStreamIdByName(String name)
	{
		IMediaStream stream = streams.getStream(name);

		if (stream == null)
			return -1;
		return stream.getSrc();
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int value)
	{
		applicationTimeout = value;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int value)
	{
		pingTimeout = value;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int value)
	{
		validationFrequency = value;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int value)
	{
		maximumPendingWriteBytes = value;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int value)
	{
		maximumSetBufferTime = value;
	}

	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String value)
	{
		repeaterOriginUrl = value;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String value)
	{
		repeaterQueryString = value;
	}

	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	public void setAllowDomains(String[] value)
	{
		allowDomains = value;
	}

	/**
	 * null clears the list. Otherwise splits on a separator, trims each part and drops blanks; if
	 * nothing remains allowDomains stays null rather than becoming an empty array. Example: three
	 * parts, one of them only spaces, give an array of two names.
	 */
	public void parseAllowDomains(String allowedDomains)
	{
		if (allowedDomains == null)
		{
			allowDomains = null;
			return;
		}

		allowDomains = null;
		List<String> domainList = new ArrayList<String>();

		String[] domains = allowedDomains.split(Base64.getChars("", 3 * 17));
		for (int i = 0; i < domains.length; i++)
		{
			String domain = domains[i].trim();
			if (domain.length() > 0)
				domainList.add(domain);
		}
		if (domainList.size() > 0)
			allowDomains = domainList.toArray(new String[0]);
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int value)
	{
		clientIdleFrequency = value;
	}

	/**
	 * Expands variables in a configured path through SystemUtils.expandEnvironmentVariables, using
	 * the host name and home path when a host exists, plus the application and instance names; the
	 * path before and after expansion is logged at debug level.
	 */
	public String decodeStorageDir(String storageDir)
	{
		Map<String, String> variables = new HashMap<String, String>();

		if (getVHost() != null)
		{
			variables.put(FileChunk.toString(12 - -55, ""), getVHost().getName());
			variables.put(FileChunk.toString(19 - -2, ""), getVHost().getHomePath());
		}

		variables.put(FileChunk.toString(-14 - -37, ""), getApplication().getName());

		if (this != null)
			variables.put(Base64.getChars("", 19 + 105), getName());

		String realStorageDir = SystemUtils.expandEnvironmentVariables(storageDir, variables);

		WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 86 - 50) + storageDir + "" + realStorageDir);

		return realStorageDir;
	}

	/**
	 * Creates the missing directories of a path from its deepest existing ancestor downward: it
	 * walks up with getParent, inserting each missing last segment at the front of dirsToCreate,
	 * then appends them in order to the ancestor's absolute path and calls mkdir for each.
	 */
	private final void createStorageDirs(String storageDir)
	{
		if (maxStorageDirDepth <= 0)
			return;

		ArrayList<String> dirsToCreate = new ArrayList<String>();

		storageDir = storageDir.replace("", "");

		File currentDir = new File(storageDir);

		WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 28 - 13) + currentDir);

		// Paths that start with a certain prefix are left alone and nothing is created for them.
		if (storageDir.startsWith(Base64.getChars("", 886 / 239)))
			return;

		int cnt = 0;

		// walk up to the first existing parent, remembering the missing parts
		while (!currentDir.exists())
		{
			// A null parent means the walk reached the top of the path without finding an existing
			// directory; the loop stops and that top element is not added to the list.
			String parentDirStr = currentDir.getParent();

			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 49 + 18) + parentDirStr);

			if (parentDirStr == null)
				break;

			// The segment keeps its leading separator: for /a/b/c with parent /a/b it is /c. If
			// only /a exists, the list ends as /b then /c, and the creation loop builds /a/b and
			// then /a/b/c.
			String dirstr = currentDir.toString().substring(parentDirStr.length(), currentDir.toString().length());
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(1653 / 239, "") + dirstr);

			dirsToCreate.add(0, dirstr);

			currentDir = new File(parentDirStr);

			cnt++;
			// Reaching maxStorageDirDepth missing levels logs a warning, and the check after the
			// loop then creates nothing; with depth 25, a path missing 25 or more levels gets no
			// directories, one missing 24 gets all of them.
			if (cnt >= maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 43 * 49) + maxStorageDirDepth + FileChunk.toString(1013 / 153, "") + storageDir);
				break;
			}
		}

		if (cnt >= maxStorageDirDepth)
			return;

		String pathname = currentDir.getAbsolutePath();

		for (String dirname : dirsToCreate)
		{
			pathname += dirname;
			File dirFile = new File(pathname);

			try
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(51 * 35, "") + dirFile);
				// mkdir signals failure by returning false rather than throwing, so a failed level
				// does not stop the loop; only an exception reaches the break.
				dirFile.mkdir();
				continue;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 51 * 3) + pathname + Base64.getChars("", 59 * 3) + e.toString());
			}
			break;
		}
	}

	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	/**
	 * Stores the expanded path, then makes sure it exists; the stored value is what
	 * getStreamStoragePath returns from then on.
	 */
	public void setStreamStorageDir(String value)
	{
		streamStorageDir = decodeStorageDir(value);
		createStorageDirs(streamStorageDir);
	}

	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	/**
	 * Same expand-then-create steps for the stream key directory.
	 */
	public void setStreamKeyDir(String value)
	{
		streamKeyDir = decodeStorageDir(value);
		createStorageDirs(streamKeyDir);
	}

	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}

	/**
	 * Same expand-then-create steps; init reads this through getRsoStoragePath, so set it before
	 * init to take effect for loading.
	 */
	public void setRsoStorageDir(String value)
	{
		rsoStorageDir = decodeStorageDir(value);
		createStorageDirs(rsoStorageDir);
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String value)
	{
		streamReadAccess = value;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String value)
	{
		streamWriteAccess = value;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String value)
	{
		sharedObjectReadAccess = value;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String value)
	{
		sharedObjectWriteAccess = value;
	}

	/**
	 * Falls back to the default method while no publish method is set; passing null to the setter
	 * restores the fallback.
	 */
	public String getRTPPublishAuthenticationMethod()
	{
		return (rtpPublishAuthMethod != null) ? rtpPublishAuthMethod : defaultAuthMethod;
	}

	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthMethod)
	{
		this.rtpPublishAuthMethod = rtpPublishAuthMethod;
	}

	/**
	 * Same fallback rule as the publish method, for RTP play.
	 */
	public String getRTPPlayAuthenticationMethod()
	{
		return (rtpPlayAuthMethod != null) ? rtpPlayAuthMethod : defaultAuthMethod;
	}

	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthMethod)
	{
		this.rtpPlayAuthMethod = rtpPlayAuthMethod;
	}

	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRtcpWaitTime;
	}

	public void setRTPMaxRTCPWaitTime(int rtpMaxRtcpWaitTime)
	{
		this.rtpMaxRtcpWaitTime = rtpMaxRtcpWaitTime;
	}

	public int getRTPAVSyncMethod()
	{
		return rtpAvSyncMethod;
	}

	public void setRTPAVSyncMethod(int value)
	{
		rtpAvSyncMethod = value;
	}

	/**
	 * Only sessions registered through registerPlayRTPSession are in the name index; the result is
	 * a copy and is empty, not null, for unknown names.
	 */
	public List<RTPSession> getRTPSessions(String name)
	{
		List<RTPSession> lRTPSessions1 = new ArrayList<RTPSession>();

		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> lRTPSessions = rtpSessionsByName.get(name);
			if (lRTPSessions != null)
			{
				lRTPSessions1.addAll(lRTPSessions);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 31 * 57) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return lRTPSessions1;
	}

	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> lRTPSessions1 = new ArrayList<RTPSession>();

		clientsLock.readLock().lock();
		try
		{
			lRTPSessions1.addAll(rtpSessions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", -50 - 37) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return lRTPSessions1;
	}

	/**
	 * Snapshot of per-name counts; every listed name has at least one session because empty lists
	 * are removed.
	 */
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> results = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			for (String streamName : rtpSessionsByName.keySet())
			{
				results.put(streamName, new Integer(rtpSessionsByName.get(streamName).size()));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(74 - 26, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return results;
	}

	public int getRTPSessionCount(String name)
	{
		int cnt = 0;
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> list = rtpSessionsByName.get(name);
			if (list != null)
				cnt = list.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 52 - 3) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return cnt;
	}

	/**
	 * Counts all RTP sessions, registered for play or not.
	 */
	public int getRTPSessionCount()
	{
		int size = 0;
		clientsLock.readLock().lock();
		try
		{
			size = rtpSessions.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 5 * 5) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return size;
	}

	/**
	 * Counts and adds without checking for an existing entry, unlike registerPlayRTPSession, which
	 * adds only a session not yet listed.
	 */
	public void addRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			rtpSessions.add(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(-19 + 72, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Indexes the session under its RTSP stream's name when stream and name both exist, skipping
	 * duplicates, and adds it to the main list and the total only on first sight, so registering
	 * after addRTPSession does not count it twice.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			RTPStream stream = rtpSession.getRTSPStream();
			if (stream != null)
			{
				String streamName = stream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> list = rtpSessionsByName.get(streamName);
					if (list == null)
					{
						list = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, list);
					}
					if (!list.contains(rtpSession))
						list.add(rtpSession);
				}
			}

			if (!rtpSessions.contains(rtpSession))
			{
				clientCountTotal++;
				rtpSessions.add(rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(75 + 12, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

	}

	/**
	 * Final I/O numbers go to the instance total and counter type 1 before the session leaves the
	 * lists, so its traffic stays counted; the name entry is dropped when it empties.
	 */
	public void removeRTPSession(RTPSession rtpSession)
	{
		rtpSession.addIOPerformance(ioPerformance);
		rtpSession.addIOPerformance2(ioPerformanceByType[1]);

		clientsLock.writeLock().lock();
		try
		{
			RTPStream stream = rtpSession.getRTSPStream();
			if (stream != null)
			{
				String streamName = stream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> list = rtpSessionsByName.get(streamName);
					if (list != null)
					{
						list.remove(rtpSession);
						if (list.size() <= 0)
							rtpSessionsByName.remove(streamName);
					}
				}
			}

			clientRemoveTime = System.currentTimeMillis();

			rtpSessions.remove(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(349 / 55, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

	}

	/**
	 * Protocol ids outside 0 to 5 give an empty list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocolId)
	{
		List<IHTTPStreamerSession> lHTTPStreamerSessions = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			if (protocolId >= 0 && protocolId < httpStreamerSessionsByProtocol.length)
			{
				lHTTPStreamerSessions.addAll(httpStreamerSessionsByProtocol[protocolId]);
			}
		}

		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 18 + 2) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return lHTTPStreamerSessions;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> lHTTPStreamerSessions = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			lHTTPStreamerSessions.addAll(httpStreamerSessions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(71 - 28, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return lHTTPStreamerSessions;
	}

	/**
	 * Copy of the sessions for one protocol and stream name; empty for unknown names or
	 * out-of-range ids.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocolId, String name)
	{
		List<IHTTPStreamerSession> lHTTPStreamerSessions1 = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			if (protocolId >= 0 && protocolId < httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> lHTTPStreamerSessions = httpSessionsByProtocolAndName[protocolId].get(name);
				if (lHTTPStreamerSessions != null)
				{
					lHTTPStreamerSessions1.addAll(lHTTPStreamerSessions);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 123 + 102) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return lHTTPStreamerSessions1;
	}

	/**
	 * Gathers sessions with this stream name across all protocol ids 0 to 5.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String name)
	{
		List<IHTTPStreamerSession> lHTTPStreamerSessions1 = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			for (int p = 0; p < httpStreamerSessionsByProtocol.length; p++)
			{
				List<IHTTPStreamerSession> lHTTPStreamerSessions = httpSessionsByProtocolAndName[p].get(name);
				if (lHTTPStreamerSessions != null)
				{
					lHTTPStreamerSessions1.addAll(lHTTPStreamerSessions);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(35 - -18, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return lHTTPStreamerSessions1;
	}

	/**
	 * Out-of-range ids give an empty map; every listed name has at least one session.
	 */
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocolId)
	{
		Map<String, Integer> results = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			if (protocolId >= 0 && protocolId < httpSessionsByProtocolAndName.length)
			{
				for (String streamName : httpSessionsByProtocolAndName[protocolId].keySet())
				{
					results.put(streamName, new Integer(httpSessionsByProtocolAndName[protocolId].get(streamName).size()));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 39 - -22) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return results;
	}

	public int getHTTPStreamerSessionCount(String name)
	{
		int cnt = 0;
		clientsLock.readLock().lock();
		try
		{
			for (int p = 0; p < httpSessionsByProtocolAndName.length; p++)
			{
				List<IHTTPStreamerSession> list = httpSessionsByProtocolAndName[p].get(name);
				if (list != null)
					cnt = cnt + list.size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 964 / 209) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return cnt;
	}

	public int getHTTPStreamerSessionCount(int protocolId, String name)
	{
		int cnt = 0;
		clientsLock.readLock().lock();
		try
		{
			if (protocolId >= 0 && protocolId < httpSessionsByProtocolAndName.length)
			{
				List<IHTTPStreamerSession> list = httpSessionsByProtocolAndName[protocolId].get(name);
				if (list != null)
					cnt = list.size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 95 + 5) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return cnt;
	}

	/**
	 * The range is checked against the name-map array but the size comes from the per-protocol
	 * list array; both have six slots, so the check covers both.
	 */
	public int getHTTPStreamerSessionCount(int protocolId)
	{
		int size = 0;
		clientsLock.readLock().lock();
		try
		{
			if (protocolId >= 0 && protocolId < httpSessionsByProtocolAndName.length)
			{
				size = httpStreamerSessionsByProtocol[protocolId].size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 42 - -48) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return size;
	}

	public int getHTTPStreamerSessionCount()
	{
		int size = 0;
		clientsLock.readLock().lock();
		try
		{
			size = httpStreamerSessions.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 17 * 47) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return size;
	}

	/**
	 * Every call counts the session and adds it to the flat list; only ids 0 to 5 reach the
	 * protocol list and, when the stream name is known, the per-name map without duplicates.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			httpStreamerSessions.add(httpStreamerSession);

			int protocolId = httpStreamerSession.getSessionProtocol();

			if (protocolId >= 0 && protocolId < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocolId].add(httpStreamerSession);

				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> list = httpSessionsByProtocolAndName[protocolId].get(streamName);
					if (list == null)
					{
						list = new ArrayList<IHTTPStreamerSession>();
						httpSessionsByProtocolAndName[protocolId].put(streamName, list);
					}
					if (!list.contains(httpStreamerSession))
						list.add(httpStreamerSession);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(47 + 60, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

	}

	/**
	 * Protocols 0, 1 and 2 fold final numbers into counter types 3, 2 and 4, the pairing
	 * updateIOPerformance(int) uses; other protocols add only to the instance total. The stream
	 * name must still match the one at add time for the per-name entry to be found.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		httpStreamerSession.addIOPerformance(ioPerformance);

		int protocol = httpStreamerSession.getSessionProtocol();

		if (protocol == 0)
			httpStreamerSession.addIOPerformance2(ioPerformanceByType[3]);
		else if (protocol == 1)
			httpStreamerSession.addIOPerformance2(ioPerformanceByType[2]);
		else if (protocol == 2)
			httpStreamerSession.addIOPerformance2(ioPerformanceByType[4]);

		clientsLock.writeLock().lock();
		try
		{
			clientRemoveTime = System.currentTimeMillis();

			httpStreamerSessions.remove(httpStreamerSession);

			int protocolId = httpStreamerSession.getSessionProtocol();

			if (protocolId >= 0 && protocolId < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocolId].remove(httpStreamerSession);

				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> list = httpSessionsByProtocolAndName[protocolId].get(streamName);
					if (list != null)
					{
						list.remove(httpStreamerSession);
						if (list.size() <= 0)
							httpSessionsByProtocolAndName[protocolId].remove(streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 1227 / 244) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

	}

	/**
	 * Publishers share clientsLock with clients and sessions; the returned list is a copy.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> lPublishers = new ArrayList<Publisher>();
		clientsLock.readLock().lock();
		try
		{
			lPublishers.addAll(publishers);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", -31 - 32) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return lPublishers;
	}

	public int getPublisherCount()
	{
		int size = 0;
		clientsLock.readLock().lock();
		try
		{
			size = publishers.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(-27 - 61, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return size;
	}

	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.add(publisher);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 102 / 33) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.remove(publisher);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(17 * 57, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * The property getters return the live objects, so changes made by callers are seen by every
	 * later reader.
	 */
	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}

	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * Keeps the raw string, then rebuilds packetizerNames: split on a separator, trim, drop
	 * blanks. A name the host has no definition for is logged as a warning but still added; with
	 * no host no check is made, and null leaves the list empty.
	 */
	public void setLiveStreamPacketizerList(String value)
	{
		liveStreamPacketizerList = value;

		String[] parts = null;
		if (liveStreamPacketizerList != null)
			parts = liveStreamPacketizerList.replace("", "").replace("", "").split(Base64.getChars("", 29 * 51));

		IVHost host = getVHost();
		LiveStreamPacketizerList packetizerList = null;
		if (host != null)
		{
			packetizerList = host.getLiveStreamPacketizerList();
		}

		// Clear and refill happen under the list's monitor, so containsLiveStreamPacketizer never
		// sees a half-built list.
		synchronized (packetizerNames)
		{
			packetizerNames.clear();
			if (parts != null)
			{
				for (int p = 0; p < parts.length; p++)
				{
					String packetizer = parts[p].trim();
					if (packetizer.length() <= 0)
						continue;

					if (packetizerList != null && !packetizerList.containsLiveStreamPacketizerDef(packetizer))
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(63 * 47, "") + getApplication().getName() + "" + getName() + Base64.getChars("", 109 + 47) + packetizer);

					packetizerNames.add(packetizer);
				}
			}
		}
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * Same parse and check as the packetizer list, against the host's transcoder definitions.
	 */
	public void setLiveStreamTranscoderList(String value)
	{
		liveStreamTranscoderList = value;

		String[] parts = null;
		if (liveStreamTranscoderList != null)
			parts = liveStreamTranscoderList.replace("", "").replace("", "").split(Base64.getChars("", -60 - -42));

		IVHost host = getVHost();
		LiveStreamTranscoderList transcoderList = null;
		if (host != null)
		{
			transcoderList = host.getLiveStreamTranscoderList();
		}

		synchronized (transcoderNames)
		{
			transcoderNames.clear();
			if (parts != null)
			{
				for (int p = 0; p < parts.length; p++)
				{
					String transcoder = parts[p].trim();
					if (transcoder.length() <= 0)
						continue;

					if (transcoderList != null && !transcoderList.containsLiveStreamTranscoderDef(transcoder))
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars("", -60 - 37) + getApplication().getName() + "" + getName() + Base64.getChars("", 29 - 42) + transcoder);

					transcoderNames.add(transcoder);
				}
			}
		}
	}

	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * Same parse and check, against the host's HTTP streamer definitions.
	 */
	public void setHTTPStreamerList(String value)
	{
		httpStreamerList = value;

		String[] parts = null;
		if (httpStreamerList != null)
			parts = httpStreamerList.replace("", "").replace("", "").split(Base64.getChars("", 17 * 11));

		IVHost host = getVHost();
		HTTPStreamerList umprotocolList = null;
		if (host != null)
		{
			umprotocolList = host.getHTTPStreamerList();
		}

		synchronized (httpStreamerNames)
		{
			httpStreamerNames.clear();
			if (parts != null)
			{
				for (int p = 0; p < parts.length; p++)
				{
					String protocol = parts[p].trim();
					if (protocol.length() <= 0)
						continue;

					if (umprotocolList != null && !umprotocolList.containsHTTPStreamerDef(protocol))
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(-28 - -35, "") + getApplication().getName() + "" + getName() + Base64.getChars("", 519 / 136) + protocol);

					httpStreamerNames.add(protocol);
				}
			}
		}
	}

	/**
	 * Each contains method reads its list under the same monitor its setter fills it under.
	 */
	public boolean containsHTTPStreamer(String name)
	{
		synchronized (httpStreamerNames)
		{
			return httpStreamerNames.contains(name);
		}
	}

	public boolean containsLiveStreamPacketizer(String name)
	{
		synchronized (packetizerNames)
		{
			return packetizerNames.contains(name);
		}
	}

	public boolean containsDvrRecorder(String name)
	{
		synchronized (dvrRecorderNames)
		{
			return dvrRecorderNames.contains(name);
		}
	}

	public boolean containsLiveStreamTranscoder(String name)
	{
		synchronized (transcoderNames)
		{
			return transcoderNames.contains(name);
		}
	}

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}

	/**
	 * Returns the cached context for a streamer name, or with createIfNull builds one: the host's
	 * streamer definition names a class, loaded with Class.forName, created with its no-argument
	 * constructor and given init(this, definition). A missing host, list, definition or class name
	 * is logged and yields null. The whole lookup holds the map's monitor, so two threads asking
	 * for one name get the same object.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean createIfNull)
	{
		IHTTPStreamerApplicationContext context = null;
		synchronized (httpStreamerContexts)
		{
			context = httpStreamerContexts.get(name);

			if (context == null && createIfNull)
			{
				IVHost host = getVHost();
				if (host == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars("", 179 / 38));
				}
				else
				{
					HTTPStreamerList httpStreamerList = host.getHTTPStreamerList();
					if (httpStreamerList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(3 * 39, ""));
					}
					else
					{
						HTTPStreamerItem httpStreamerDef = httpStreamerList.getHTTPStreamerDef(name);
						if (httpStreamerDef == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(30 - 25, "") + name);
						}
						else
						{

							String contextClassName = httpStreamerDef.getApplicationContextClass();
							if (contextClassName == null)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(383 / 86, "") + name);
							}
							else
							{
								try
								{
									Class<?> contextClass = Class.forName(contextClassName);
									if (contextClass != null)
									{
										context = (IHTTPStreamerApplicationContext)contextClass.newInstance();
										context.init(this, httpStreamerDef);
									}
									else
									{
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars("", 98 - 55) + name + FileChunk.toString(35 * 35, ""));
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars("", 27 + 29) + name + Base64.getChars("", 769 / 229) + e.toString());
								}

								// Caches whenever an object was created, including when its init
								// threw; a failed load or creation leaves nothing cached, so that
								// name is tried again on the next call.
								if (context != null)
									httpStreamerContexts.put(name, context);
							}
						}
					}
				}
			}
		}
		return context;
	}

	/**
	 * Ranges accumulate; each call adds one without replacing earlier ones.
	 */
	public void addRTPIncomingDatagramPortRange(int firstPort, int lastPort)
	{
		if (rtpDatagramPortRanges == null)
		{
			rtpDatagramPortRanges = new ArrayList<DatagramPortRange>();
		}
		rtpDatagramPortRanges.add(new DatagramPortRange(firstPort, lastPort));
	}

	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpDatagramPortRanges == null)
		{
			rtpDatagramPortRanges = new ArrayList<DatagramPortRange>();
		}
		rtpDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}

	/**
	 * A port is valid when any added range accepts it; with one range the loop is skipped.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (rtpDatagramPortRanges == null)
		{
			return false;
		}

		if (rtpDatagramPortRanges.size() == 1)
		{
			return rtpDatagramPortRanges.get(0).isValid(port);
		}

		boolean valid = false;

		for (DatagramPortRange range : rtpDatagramPortRanges)
		{
			if (range.isValid(port))
			{
				valid = true;
				break;
			}
		}
		return valid;
	}

	/**
	 * Reads an XML file under getStreamStoragePath, which may create the storage folders as a side
	 * effect.
	 */
	public String readAppInstConfig(String fileName)
	{
		return Server.readXMLConfig(getStreamStoragePath() + "" + fileName);
	}

	public boolean writeAppInstConfig(String fileName, String data)
	{
		return Server.writeXMLConfig(getStreamStoragePath() + "" + fileName, data);
	}

	/**
	 * Default packetizer decision: every live stream is packetized.
	 */
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream)
	{
		return true;
	}

	/**
	 * Skips streams that are themselves transcoder results, so a transcoder's output is not
	 * transcoded again.
	 */
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream)
	{
		return !stream.isTranscodeResult();
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}

	/**
	 * Uses a fixed default extension for the reset.
	 */
	public boolean resetMediaCasterStream(String streamName)
	{
		return resetMediaCasterStream(streamName, Base64.getChars("", 43 * 9));
	}

	/**
	 * Forces a reset of the media casters behind a stream. When the extension's reader content
	 * type is 2, the name is parsed as a media list and each rendition of its first segment of
	 * type 9 that is not audio-only is collected once and registered as a name group; otherwise
	 * one name from extension and stream name is used. Each name with a running caster is reset,
	 * the others logged; the method returns true on every path.
	 */
	public boolean resetMediaCasterStream(String streamName, String fileExt)
	{
		boolean success = true;

		IApplicationInstance appInstance = this;

		try
		{

			List<String> restartList = new ArrayList<String>();

			boolean isMediaList = false;

			int contentType = appInstance.getMediaReaderContentType(fileExt);
			if (contentType == 2)
			{
				isMediaList = true;
			}

			if (isMediaList)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, fileExt, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars("", -19 - -1) + appInstance.getContextStr() + FileChunk.toString(-26 - -37, ""));
					}
					else
					{
						MediaListSegment firstSegment = mediaList.getFirstSegment();

						if (firstSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars("", 38 - -36) + appInstance.getContextStr() + Base64.getChars("", 879 / 223));
						}
						else
						{
							List<MediaListRendition> renditions = firstSegment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars("", -30 + 120) + appInstance.getContextStr() + Base64.getChars("", -51 - 13));
							}
							else
							{

								MediaStreamMapGroup mapGroup = new MediaStreamMapGroup();

								mapGroup.setName(streamName);
								mapGroup.setMediaList(mediaList);

								for (MediaListRendition rendition : renditions)
								{
									String renditionName = rendition.getName();
									// Duplicate names are skipped, so a rendition listed twice is
									// reset once.
									if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly() && !restartList.contains(renditionName))
									{
										restartList.add(renditionName);
										mapGroup.add(renditionName);
									}
								}

								// The group is registered before any reset, even when none of its
								// names has a running caster.
								streams.addNameGroup(mapGroup);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 760 / 137) + appInstance.getContextStr() + FileChunk.toString(359 / 89, "") + e.toString());
				}
			}
			else
			{
				// Non-list streams are looked up under one name built from the extension and the
				// stream name.
				restartList.add(fileExt + "" + streamName);
			}

			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();

			success = true;

			for (String restartName : restartList)
			{
				MediaCasterStreamItem msi = mediaCasterStreamMap.getMediaCaster(restartName);
				if (msi != null)
				{
					IMediaCaster mediaCaster = msi.getMediaCaster();
					mediaCaster.forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.getChars("", 21 * 39) + appInstance.getContextStr() + FileChunk.toString(83 + 22, "") + restartName);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.getChars("", 2 + 100) + appInstance.getContextStr() + Base64.getChars("", 63 * 39) + restartName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 151 / 35) + appInstance.getContextStr() + FileChunk.toString(24 + 74, "") + e.toString());
		}

		return success;
	}

	public boolean startMediaCasterStream(String streamName, String profile)
	{
		String queryStr = FileChunk.toString(-32 - 25, "");
		String extension = "";
		// fields[0] and fields[1] come from ModuleUtils.decodeStreamExtension; fields[0] goes on
		// as the stream name and fields[1] as the record type.
		String[] fields = ModuleUtils.decodeStreamExtension(streamName, queryStr);
		String recordType = fields[0];
		String extra1 = fields[1];

		boolean isSingleRendition = recordType.indexOf(FileChunk.toString(11 + 41, "")) >= 0 ? true : false;
		int nameStart = recordType.indexOf("");
		if (!isSingleRendition && nameStart >= 0)
		{
			recordType.substring(nameStart + 1);
			recordType = recordType.substring(0, nameStart);
		}

		return startMediaCasterStream(recordType, extra1, profile);
	}

	/**
	 * Starts media casters for a stream using a profile from the host's media caster list. Names
	 * are gathered as in resetMediaCasterStream; an unknown profile logs a warning and returns
	 * false. Otherwise the result is true unless some startStream call returned false, and every
	 * name is tried even after a failure.
	 */
	public boolean startMediaCasterStream(String streamName, String recordType, String profile)
	{
		boolean success = false;

		IApplicationInstance appInstance = this;

		try
		{

			List<String> restartList = new ArrayList<String>();

			boolean isMediaList = false;

			int contentType = appInstance.getMediaReaderContentType(recordType);
			if (contentType == 2)
			{
				isMediaList = true;
			}

			if (isMediaList)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, recordType, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(114 - 5, "") + appInstance.getContextStr() + FileChunk.toString(5 + 6, ""));
					}
					else
					{
						MediaListSegment firstSegment = mediaList.getFirstSegment();

						if (firstSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars("", 41 * 9) + appInstance.getContextStr() + Base64.getChars("", 31 - -38));
						}
						else
						{
							List<MediaListRendition> renditions = firstSegment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(7 - 13, "") + appInstance.getContextStr() + FileChunk.toString(45 * 63, ""));
							}
							else
							{

								MediaStreamMapGroup mapGroup = new MediaStreamMapGroup();

								mapGroup.setName(streamName);
								mapGroup.setMediaList(mediaList);

								for (MediaListRendition rendition : renditions)
								{
									if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
									{
										String renditionName = rendition.getName();
										if (!restartList.contains(renditionName))
										{
											restartList.add(renditionName);
											mapGroup.add(renditionName);
										}
									}
								}

								streams.addNameGroup(mapGroup);

							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(96 - 3, "") + appInstance.getContextStr() + Base64.getChars("", 62 + 104) + e.toString());
				}
			}
			else
			{
				restartList.add(recordType + "" + streamName);
			}

			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			IVHost vHost = appInstance.getVHost();
			MediaCasterStreamManager streamManager = mediaCasterStreamMap.getStreamManager();

			// The profile check runs before any start, so an unknown profile starts nothing.
			if (vHost.getMediaCasterList().getMediaCasterDef(profile) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(1254 / 236, "") + appInstance.getContextStr() + Base64.getChars("", -30 - 2) + profile);
			}
			else
			{

				success = true;
				try
				{
					for (String startName : restartList)
					{
						if (streamManager.startStream(startName, profile))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.toString(3 * 47, "") + appInstance.getContextStr() + FileChunk.toString(118 + 92, "") + startName);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(41 + 9, "") + appInstance.getContextStr() + Base64.getChars("", 109 + 113) + startName);
							// A failed start marks the result false but the loop keeps going with
							// the remaining names.
							success = false;
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.toString(-46 - -44, "") + appInstance.getContextStr() + Base64.getChars("", 1272 / 189) + e.toString());
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", 46 - -57) + appInstance.getContextStr() + FileChunk.toString(-28 - -45, "") + e.toString());
		}

		return success;
	}

	/**
	 * Logs whether the stream manager stopped the stream; errors are logged, never thrown to the
	 * caller.
	 */
	public void stopMediaCasterStream(String streamName)
	{
		try
		{

			MediaCasterStreamManager streamManager = getMediaCasterStreams().getStreamManager();

			if (streamManager.stopStream(streamName))
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.toString(7 - -25, "") + streamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.getChars("", 53 - -4) + streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", -8 - 63) + e.toString());
		}
	}

	/**
	 * Joins application and instance names for log messages.
	 */
	public String getContextStr()
	{
		return application.getName() + "" + getName();
	}

	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * Write lock so the timestamp update is ordered with readers in getLastTouchTime.
	 */
	public void touch()
	{
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(322 / 51, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Returns -1 until touch has been called.
	 */
	public long getLastTouchTime()
	{
		long lastTouchTime1 = 0;
		clientsLock.readLock().lock();
		try
		{
			lastTouchTime1 = lastTouchTime;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(51 * 17, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return lastTouchTime1;
	}

	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}

	public void setApplicationInstanceTouchTimeout(int applicationInstanceTouchTimeout)
	{
		this.applicationInstanceTouchTimeout = applicationInstanceTouchTimeout;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * Default alias resolution when this instance is its own provider: play and stream aliases
	 * both go through MediaCasterUtils alias files.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String aliasName)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, aliasName);
	}

	public String resolveStreamAlias(IApplicationInstance appInstance, String aliasName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, aliasName);
	}

	/**
	 * Internal resolve calls go through the current provider, which setStreamNameAliasProvider may
	 * have replaced.
	 */
	public String internalResolvePlayAlias(String aliasName)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, aliasName);
	}

	/**
	 * Providers that implement IMediaStreamNameAliasProvider2 also get the client; others get only
	 * the name. The same choice repeats below for HTTP sessions, RTP sessions, packetizers and
	 * media casters.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, httpSession);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String aliasName)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, aliasName);
	}

	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		else
			return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFmleConnections;
	}

	public void setValidateFMLEConnections(boolean enable)
	{
		validateFmleConnections = enable;
	}

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}
	
	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	}

	/**
	 * Default DVR decision: every live stream is recorded.
	 */
	public boolean shouldDvrRecord(String streamName, IMediaStream liveStream)
	{
		return true;
	}

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}

	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	/**
	 * Same parse and check as the packetizer list, against the host's DVR recorder definitions,
	 * filling dvrRecorderNames.
	 */
	public void setDvrRecorderList(String value)
	{
		dvrRecorderList = value;

		String[] parts = null;
		if (dvrRecorderList != null)
			parts = dvrRecorderList.replace("", "").replace("", "").split(FileChunk.toString(719 / 224, ""));

		IVHost host = getVHost();
		DvrRecorderList dvrList = null;
		if (host != null)
		{
			dvrList = host.getDvrRecorderList();
		}

		synchronized (dvrRecorderNames)
		{
			dvrRecorderNames.clear();
			if (parts != null)
			{
				for (int p = 0; p < parts.length; p++)
				{
					String recorderName = parts[p].trim();
					if (recorderName.length() <= 0)
						continue;

					if (dvrList != null && !dvrList.containsDvrRecorderDef(recorderName))
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(21 * 47, "") + getApplication().getName() + "" + getName() + Base64.getChars("", 19 * 11) + recorderName);

					dvrRecorderNames.add(recorderName);
				}
			}
		}
	}

	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify notify)
	{
		synchronized (dvrRecorderNotifiers)
		{
			dvrRecorderNotifiers.add(notify);
		}
	}

	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify notify)
	{
		synchronized (dvrRecorderNotifiers)
		{
			dvrRecorderNotifiers.remove(notify);
		}
	}

	/**
	 * DVR recorder listeners get the same copy-then-call treatment as the other listener sets.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> lDvrRecorderNotifiers = null;
		synchronized (dvrRecorderNotifiers)
		{
			lDvrRecorderNotifiers = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderNotifiers);
		}
		for (ILiveStreamDvrRecorderActionNotify notify : lDvrRecorderNotifiers)
		{
			notify.onLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
		}
	}

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder dvrRecorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> lDvrRecorderNotifiers = null;
		synchronized (dvrRecorderNotifiers)
		{
			lDvrRecorderNotifiers = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderNotifiers);
		}
		for (ILiveStreamDvrRecorderActionNotify notify : lDvrRecorderNotifiers)
		{
			notify.onLiveStreamDvrRecorderDestroy(dvrRecorder);
		}
	}

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder dvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> lDvrRecorderNotifiers = null;
		synchronized (dvrRecorderNotifiers)
		{
			lDvrRecorderNotifiers = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderNotifiers);
		}
		for (ILiveStreamDvrRecorderActionNotify notify : lDvrRecorderNotifiers)
		{
			notify.onLiveStreamDvrRecorderInit(dvrRecorder, streamName);
		}
	}
	
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify notify)
	{
		synchronized (dvrStreamManagerNotifiers)
		{
			dvrStreamManagerNotifiers.add(notify);
		}
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify notify)
	{
		synchronized (dvrStreamManagerNotifiers)
		{
			dvrStreamManagerNotifiers.remove(notify);
		}
	}

	/**
	 * Reached directly or from the packetizer notify methods when the packetizer is a DVR stream
	 * manager.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> lDvrRecorderNotifiers = null;
		synchronized (dvrStreamManagerNotifiers)
		{
			lDvrRecorderNotifiers = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerNotifiers);
		}
		for (IDvrStreamManagerActionNotify notify : lDvrRecorderNotifiers)
		{
			notify.onDvrStreamManagerCreate(dvrStreamManager);
		}
	}

	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> lDvrRecorderNotifiers = null;
		synchronized (dvrStreamManagerNotifiers)
		{
			lDvrRecorderNotifiers = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerNotifiers);
		}
		for (IDvrStreamManagerActionNotify notify : lDvrRecorderNotifiers)
		{
			notify.onDvrStreamManagerInit(dvrStreamManager);
		}
	}

	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> lDvrRecorderNotifiers = null;
		synchronized (dvrStreamManagerNotifiers)
		{
			lDvrRecorderNotifiers = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerNotifiers);
		}
		for (IDvrStreamManagerActionNotify notify : lDvrRecorderNotifiers)
		{
			notify.onDvrStreamManagerDestroy(dvrStreamManager);
		}
	}

	/**
	 * Asks the host with no null check, so a host is required; the media caster start and reset
	 * methods treat a result of 2 as a media list.
	 */
	public int getMediaReaderContentType(String extension)
	{
		return application.getVHost().getMediaReaderContentType(extension);
	}

	/**
	 * Ids 0 to 19 return their counter and larger ids null; a negative id throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseId)
	{
		if (licenseId < licenseCounters.length)
			return licenseCounters[licenseId];
		return null;
	}

	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}

	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int value)
	{
		maximumPendingReadBytes = value;
	}

	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRtpRtspTransportMode;
	}

	public void setMediacasterRTPRTSPRTPTransportMode(int value)
	{
		this.mediacasterRtpRtspTransportMode = value;
	}

	/**
	 * Returns a new 11-flag array filled by the overload below.
	 */
	public boolean[] getProtocolUsage()
	{
		boolean[] protocolUsage = new boolean[11];
		getProtocolUsage(protocolUsage);

		return protocolUsage;
	}

	/**
	 * Sets flags for protocols in use and never clears any, so reusing an array merges results;
	 * the array needs at least 11 slots. Client protocol 1 sets index 2 for SSL, else 4 for
	 * encrypted, else 0; protocol 3 sets 3, 5 or 1 the same way. Any RTP session sets 6, and HTTP
	 * protocol ids 0 to 3 set 8, 7, 9 and 10.
	 */
	public void getProtocolUsage(boolean[] protocolUsage)
	{

		try
		{
			// getClients takes and releases the read lock itself, before the read lock below is
			// taken.
			List<IClient> lClients = getClients();
			for (IClient client : lClients)
			{
				if (client == null)
					continue;

				int protocol = client.getProtocol();
				boolean encrypted = client.isEncrypted();
				boolean ssl = client.isSSL();

				// SSL wins over encryption: a client that is both sets only the SSL flag.
				if (protocol == 1)
				{
					if (ssl)
						protocolUsage[2] = true;
					else if (encrypted)
						protocolUsage[4] = true;
					else
						protocolUsage[0] = true;
				}
				else if (protocol == 3)
				{
					if (ssl)
						protocolUsage[3] = true;
					else if (encrypted)
						protocolUsage[5] = true;
					else
						protocolUsage[1] = true;
				}
			}
		}
		catch (Exception e)
		{
		}

		// Errors in the client pass are dropped without logging, so the session pass still runs.
		try
		{

			clientsLock.readLock().lock();
			try
			{

				if (rtpSessions.size() > 0)
					protocolUsage[6] = true;

				// Protocol ids 4 and 5 have no flag and are ignored here.
				for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
				{

					if (httpStreamerSessionsByProtocol[i] != null && httpStreamerSessionsByProtocol[i].size() > 0)
					{

						switch (i)
						{
							case 0:
								protocolUsage[8] = true;
								break;
							case 1:
								protocolUsage[7] = true;
								break;
							case 2:
								protocolUsage[9] = true;
								break;
							case 3:
								protocolUsage[10] = true;
								break;

						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.getChars("", -61 - -8) + e.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Routes counter events by the holder's connection type into connectionCounters; a type
	 * outside 0 to 7 throws ArrayIndexOutOfBoundsException.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance appInstance = null;

		public ConnectionNotifier(ApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date timeStart, long totalActiveConnections)
		{
			connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, timeStart, totalActiveConnections);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int responseCode, Date timeStart, long totalActiveConnections)
		{
			connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, responseCode, timeStart, totalActiveConnections);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean authorized, Date timeStart, long totalActiveConnections)
		{
			connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, authorized, timeStart, totalActiveConnections);
		}
	}

	/**
	 * XORs the given bytes in place with a BigInteger from MediaStreamBase.sinfo at offset 3 and
	 * passes the changed array to the Application's own validator, so the caller's array is
	 * changed; the application must be an Application or the cast fails.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance appInstance = null;

		public ConnectionValidator(ApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] secretKeyBytes)
		{
			BigInteger secretKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 124 - 53));
			byte[] secretKeyBytes1 = secretKey.toByteArray();

			for (int b = 0; b < secretKeyBytes.length; b++)
			{
				// Example: with a 16-byte value, position 0 uses index (0 + 3) % 16 = 3 and
				// position 13 wraps to index 0.
				secretKeyBytes[b] ^= (byte)secretKeyBytes1[(b + 3) % secretKeyBytes1.length];
			}

			return ((Application)appInstance.application).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, secretKeyBytes);
		}
	}

	/**
	 * Same in-place XOR at offset 3 as ConnectionValidator, delegating to the Application's
	 * license validator; the caller's array is changed here too.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance appInstance = null;

		public LicenseValidator(ApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] secretKeyBytes)
		{
			BigInteger secretKey = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(3 * 23, ""));
			byte[] secretKeyBytes1 = secretKey.toByteArray();

			for (int b = 0; b < secretKeyBytes.length; b++)
			{
				secretKeyBytes[b] ^= (byte)secretKeyBytes1[(b + 3) % secretKeyBytes1.length];
			}

			return ((Application)appInstance.application).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, secretKeyBytes);
		}
	}

}
