/*
 * A singleton that brings the whole server up and down. startServer runs three stages: loadConfig
 * fires the create and config-loaded notifications around reading the config file, checkLicense
 * reads a key file and falls back to the console, and startBehindLicense starts the rest. That
 * rest is logging, the thread pools, the admin agent, every virtual host with its MINA acceptors,
 * the command interface and the watchdog, and then onServerInit fires. Virtual hosts report
 * connection and licence events through notifiers attached in onNewVHost, which feed the
 * server-wide counters that the validators and trackers read. stopServer undoes the start only
 * once, and doWatchdog refreshes the usage trackers between calls.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.GCMonitorUtil;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.LantezaSSLContextFactory;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * The server: creates the virtual hosts, thread pools, listeners and ports, and stops them again.
 */
public class Server implements IServer
{
	public static ILogNotify logNotifier = null;

	/**
	 * Sizes of the per-type arrays. Connection types run 0 to 7, licence types 0 to 19 and
	 * protocol usage flags 0 to 10, and an index outside these makes the getters throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int CONNECTIONCOUNTER_TYPES = 8;
	public static final int LICENSECOUNTER_TYPES = 20;
	public static final int PROTOCOLUSAGE_TYPES = 11;
	/**
	 * The interval that startWatchdog gives to ServerWatchdog.
	 */
	public static final int WATCHDOG_INTERVAL = 1000;

	/**
	 * Created lazily by getInstance. The constructor is private, so this is the only instance.
	 */
	private static Server instance = null;

	private WMSProperties properties = new WMSProperties();
	/**
	 * Guarded by its own lock. Notifications iterate a copy, as getServerListeners shows.
	 */
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();

	/**
	 * The core sizes are read only when startThreadPools first creates each pool, so changing them
	 * later does not affect a running pool.
	 */
	private int coreTransportPoolSize = 100;
	private int coreHandlerPoolSize = 100;
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;

	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Filled in the constructor, so every slot is non-null from the start.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[CONNECTIONCOUNTER_TYPES];
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[CONNECTIONCOUNTER_TYPES];
	private LicenseCounter[] licenseCounters = new LicenseCounter[LICENSECOUNTER_TYPES];
	/**
	 * licenseTrackers[i] wraps licenseCounters[i]. Both arrays are built in the same loop, so
	 * their indexes line up.
	 */
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[LICENSECOUNTER_TYPES];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();

	// server-wide limits granted by the licence; decodeSS grants none, so nothing is accepted
	private long connectionLimit = 0;
	private long[] licenseLimits = new long[LICENSECOUNTER_TYPES];
	private IConnectionValidator connectionValidator = new ConnectionValidator();
	private ILicenseValidator licenseValidator = new LicenseValidator();

	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;
	private VHostList vhostList = null;
	/**
	 * The acceptors bound by bindHostPort, stored per vhost name and guarded by the map's own
	 * lock. unbindVHost removes a vhost's entry and unbinds each acceptor in it.
	 */
	private Map<String, List<IoAcceptor>> vhostAcceptors = new HashMap<String, List<IoAcceptor>>();
	private List<ILiveStreamTranscoder> liveStreamTranscoders = new ArrayList<ILiveStreamTranscoder>();

	/**
	 * Null means no command interface port. startCommandInterface then loads the commands but
	 * opens no socket.
	 */
	private HostPort commandInterfaceHostPort = null;
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private SocketAcceptor commandInterfaceAcceptor = null;

	private String[] userAgents = null;
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();

	/**
	 * New random values for each Server instance, fixed for its whole life.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String adminGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();

	private ElapsedTimer timer = new ElapsedTimer();
	private ServerWatchdog watchdog = null;
	private ServerShutdownHook shutdownHook = null;
	/**
	 * Null until startLicenseReports runs, and doWatchdog skips it while it is null.
	 */
	private SubCL subCL = null;
	/**
	 * Set once by stopServer and never reset.
	 */
	private boolean stopped = false;

	/**
	 * Synchronized, so two threads racing on the first call still get a single instance.
	 */
	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	private Server()
	{
		// Every counter slot gets an object here, so the index getters never return null for an
		// index in range.
		for (int i = 0; i < CONNECTIONCOUNTER_TYPES; i++)
		{
			connectionCounters[i] = new ConnectionCounterSimple();
			ioPerformanceCounters[i] = new IOPerformanceCounter();
		}
		for (int i = 0; i < LICENSECOUNTER_TYPES; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseTrackers[i] = new LicenseSessionTracker(licenseCounters[i]);
		}
		// From here on, server-wide connection acceptance goes through ConnectionValidator.
		connectionCounter.setConnectionValidator(connectionValidator);
		// Starts from the default properties. loadConfig initialises the generator again after the
		// config file has been read.
		clientIdGenerator.init(properties);
	}

	/**
	 * Checks a licence key and fills MediaStreamBase.sinfo. No key is accepted: sinfo stays empty.
	 */
	public static boolean decodeSS(String key)
	{
		return false;
	}

	/**
	 * Decodes the licence text. Nothing is decoded.
	 */
	public static String fS(byte[] encoded, String key)
	{
		return "";
	}

	public static String readXMLConfig(String path)
	{
		String ret = null;
		InputStream is = null;
		try
		{
			File file = new File(path);
			// The buffer is sized from File.length(). A missing file has length 0, FileInputStream
			// then throws, and the method returns null.
			byte[] data = new byte[(int)file.length()];
			is = new FileInputStream(file);
			int pos = 0;
			// read may return fewer bytes than asked for, so the loop keeps reading. A 10-byte
			// file can arrive as 6 bytes and then 4, which ends with pos at 10.
			while (pos < data.length)
			{
				int len = is.read(data, pos, data.length - pos);
				// End of stream before the buffer is full ends the loop, and only the pos bytes
				// actually read are decoded.
				if (len < 0)
					break;
				pos += len;
			}
			ret = new String(data, 0, pos, StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			// Any failure is logged and gives null; the method never throws.
			WMSLoggerFactory.getLogger(Server.class).error("readXMLConfig: " + path + ": " + e.toString());
		}
		finally
		{
			try
			{
				// A failure to close is ignored, so it cannot replace the result.
				if (is != null)
					is.close();
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}

	public static boolean writeXMLConfig(String path, String data)
	{
		boolean ret = false;
		OutputStream os = null;
		try
		{
			// FileOutputStream creates or truncates the file, so a failed write can leave it empty
			// or only partly written.
			os = new FileOutputStream(path);
			os.write(data.getBytes(StandardCharsets.UTF_8));
			// Becomes true only once the whole byte array has been written. An exception before
			// that is logged and leaves false.
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("writeXMLConfig: " + path + ": " + e.toString());
		}
		finally
		{
			try
			{
				if (os != null)
					os.close();
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}

	/**
	 * The start: configuration, the licence gate, then everything behind the gate.
	 */
	public void startServer() throws Exception
	{
		// An exception from startBehindLicense reaches the caller. Listeners must be added before
		// this call to receive onServerCreate.
		loadConfig();
		checkLicense();
		startBehindLicense();
	}

	/**
	 * Fires onServerCreate, reads the server configuration, fires onServerConfigLoaded
	 */
	public void loadConfig()
	{
		// Fired before the config file is read, so listeners see the server with its default
		// properties.
		notifyServerCreate();
		String configPath = Bootstrap.getServerConfigPath();
		// A missing or unset config path is not an error, and the defaults stay in place.
		if (configPath != null && new File(configPath).exists())
			ServerUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
		// Initialised again so the id generator sees any properties the config file loaded into
		// this server.
		clientIdGenerator.init(properties);
		notifyServerConfigLoaded();
	}

	/**
	 * The licence gate: reads the key file and asks for a key on the console (ApplicationUtils.gs)
	 * until a key validates.
	 */
	public void checkLicense()
	{
		String key = null;
		try
		{
			// The key file path is built under the server home. Only its first line is used as the
			// key.
			String keyFile = Bootstrap.getServerHome(2) + File.separatorChar + FileChunk.toString(1077 / 217, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
			BufferedReader reader = new BufferedReader(new FileReader(keyFile));
			try
			{
				key = reader.readLine();
			}
			finally
			{
				reader.close();
			}
		}
		catch (Exception e)
		{
			// A missing or unreadable key file is logged, and key stays null.
			WMSLoggerFactory.getLogger(Server.class).error("checkLicense: " + e.toString());
		}

		// Falls back to the console prompt when no key was read or the trimmed key fails decodeSS.
		// A null key is passed on as the empty string.
		if (key == null || !decodeSS(key.trim()))
			ApplicationUtils.gs(key == null ? "" : key.trim());
	}

	/**
	 * Everything the start does once a licence key has validated
	 */
	public void startBehindLicense() throws Exception
	{
		// startThreadPools must run before startCommandInterface, which takes its executor from
		// transportThreadPool. startAdminAgent runs before startVHosts so both use the same
		// vhostList, and onServerInit fires only after every port is bound.
		startLicenseReports();
		startLogging();
		startThreadPools();
		startAdminAgent();
		startVHosts();
		startCommandInterface();
		startWatchdog();
		notifyServerInit();
	}

	private void startLicenseReports()
	{
		// Works on a copy, so the XOR below does not change the shared ModuleConnect.lc array.
		byte[] check = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, check, 0, ModuleConnect.lc.length);
		byte[] msk = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(new String(""), -69 + 98))).toByteArray();
		// Each byte is XORed with the mask byte at (i + 11) modulo the mask length. With a 4-byte
		// mask, byte 0 uses mask[3] and byte 1 uses mask[0].
		for (int i = 0; i < check.length; i++)
			check[i] ^= msk[(i + 11) % msk.length];
		// The result goes to SubCL, whose pg method doWatchdog then calls on each run.
		subCL = new SubCL();
		subCL.cs(check);
	}

	public void startLogging()
	{
		String logConfigPath = Bootstrap.getServerHome(2) + File.separatorChar + FileChunk.toString(705 / 110, "") + File.separatorChar + FileChunk.toString(946 / 236, "");
		// initializeLogging is called only when the log config file exists, while GC monitoring is
		// set up either way.
		if (new File(logConfigPath).exists())
			WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(logConfigPath));
		GCMonitorUtil.setup();
	}

	public void startThreadPools()
	{
		// Each pool is created only once, so a second call keeps the existing pools and their
		// sizes. stopServer sets them back to null, so a call after that builds new ones.
		if (transportThreadPool == null)
		{
			transportThreadPool = new ThreadPool(null, Base64.getChars("", -39 - -21));
			transportThreadPool.init(coreTransportPoolSize);
		}
		if (handlerThreadPool == null)
		{
			handlerThreadPool = new ThreadPool(null, Base64.getChars("", 1269 / 203));
			handlerThreadPool.init(coreHandlerPoolSize);
		}
		// Runs on every call, unlike the pool creation above.
		udpPortSharingManager.init(this);
	}

	public void startAdminAgent()
	{
		// The list created here is the one startVHosts goes on to load and use.
		vhostList = new VHostList();
		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);
	}

	public void startVHosts()
	{
		// Falls back to a new list when startAdminAgent has not run.
		if (vhostList == null)
			vhostList = new VHostList();
		vhostList.loadConfig();
		// Set before any vhost is created, so VHostSingleton already holds this server when
		// onNewVHost is called back.
		VHostSingleton.setServer(this);
		for (String vhostName : vhostList.getVHostNames())
			startVHost(vhostName);
	}

	/**
	 * Starts a virtual host of the vhost list: creates it, initialises it from its config folder and binds its ports
	 */
	public void startVHost(String vhostName)
	{
		// Also null when no vhost list exists yet. Both cases log a warning and start nothing.
		VHostItem vhostItem = vhostList == null ? null : vhostList.getVHostMap().get(vhostName);
		if (vhostItem == null)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("startVHost: unknown virtual host: " + vhostName);
			return;
		}

		VHostSingleton.setServer(this);
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		((VHost)vhost).setConnectionLimit(vhostItem.getConnectionLimit());
		// The connection limit from the vhost list is set before init, and ports are bound only
		// after init. startWinMedia and the startup streams run only once the ports are bound.
		VHostSingleton.init(vhostName, vhostItem.getConfigDir());
		bindVHost(vhost);
		((VHost)vhost).startWinMedia();
		if (vhost.isStartStarupStreams())
			vhost.startStartupStreams();
	}

	/**
	 * Binds the host ports and the admin interface port of a virtual host
	 */
	public void bindVHost(IVHost vhost)
	{
		// A copy, so appending the admin interface port leaves the vhost's own list unchanged.
		List<HostPort> hostPorts = new ArrayList<HostPort>(vhost.getHostPortsList());
		HostPort adminHostPort = ((VHost)vhost).getAdminInterfaceHostPort();
		if (adminHostPort != null)
			hostPorts.add(adminHostPort);

		// Each port is bound on its own: a failure is logged and the loop goes on, so one bad port
		// leaves the others bound.
		for (HostPort hostPort : hostPorts)
		{
			try
			{
				bindHostPort(vhost, hostPort);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("bindHostPort: " + vhost.getName() + " " + hostPort + ": " + e.toString());
			}
		}
	}

	/**
	 * Opens one host port: a MINA SocketAcceptor with the RTMP codec and a ServerHandler
	 */
	public IoAcceptor bindHostPort(IVHost vhost, HostPort hostPort) throws Exception
	{
		// Accepting runs on the executor of the vhost's transport pool, not on the server's pool.
		SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount(), vhost.getTransportThreadPool().getExecutor());
		SocketAcceptorConfig acceptorConfig = new SocketAcceptorConfig();
		// MANUAL keeps MINA from inserting its own executor stage, so only the filters added below
		// are in the chain.
		acceptorConfig.setThreadModel(ThreadModel.MANUAL);
		hostPort.configureSocketAcceptor(acceptorConfig);
		HostPortSSLConfig sslConfig = hostPort.getSSLConfig();
		if (sslConfig != null)
		{
			SSLFilter sslFilter = new SSLFilter(LantezaSSLContextFactory.createServerContext(sslConfig.getKeyStorePath(), sslConfig.getKeyStorePass(), sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), sslConfig.getAlgorithm()));
			if (sslConfig.getCipherSuites() != null)
				sslFilter.setEnabledCipherSuites(sslConfig.getCipherSuites());
			if (sslConfig.getProtocols() != null)
				sslFilter.setEnabledProtocols(sslConfig.getProtocols());
			// addFirst places TLS ahead of every other filter, so the codec sees decrypted bytes.
			acceptorConfig.getFilterChain().addFirst(SSLFilter.class.getName(), sslFilter);
		}
		acceptorConfig.getFilterChain().addLast(Base64.getChars("", 1009 / 147), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));

		// The ssl flag is true exactly when this port has an SSL config.
		ServerHandler handler = new ServerHandler(vhost.getName(), sslConfig != null, hostPort, this);
		acceptor.bind(new InetSocketAddress(hostPort.getAddress(), hostPort.getPort()), handler, acceptorConfig);
		// Marked as not suspended only after bind succeeds. If bind throws, nothing below runs and
		// the acceptor is not recorded.
		hostPort.setSuspended(false);

		// Recorded under the vhost name so unbindVHost can find and unbind it, under the same lock
		// that unbindVHost takes.
		synchronized (vhostAcceptors)
		{
			List<IoAcceptor> acceptors = vhostAcceptors.get(vhost.getName());
			if (acceptors == null)
			{
				acceptors = new ArrayList<IoAcceptor>();
				vhostAcceptors.put(vhost.getName(), acceptors);
			}
			acceptors.add(acceptor);
		}
		((VHost)vhost).addAcceptor(hostPort, acceptor, handler);

		// Every HTTP provider of the port is told about the bind, and null entries are skipped.
		for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
		{
			if (httpProvider != null)
				httpProvider.onBind(vhost, hostPort);
		}
		return acceptor;
	}

	public void startCommandInterface() throws Exception
	{
		// Commands are loaded into the handler even when no command interface port is set.
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		if (commandInterfaceHostPort == null)
			return;

		// Uses the server's transport pool, which must already exist, so startThreadPools has to
		// run first.
		commandInterfaceAcceptor = new SocketAcceptor(commandInterfaceHostPort.getProcessorCount(), transportThreadPool.getExecutor());
		SocketAcceptorConfig acceptorConfig = new SocketAcceptorConfig();
		acceptorConfig.setThreadModel(ThreadModel.MANUAL);
		commandInterfaceHostPort.configureSocketAcceptor(acceptorConfig);
		// Only the codec filter is added, so this port never gets an SSL filter.
		acceptorConfig.getFilterChain().addLast(Base64.getChars("", 1009 / 147), new ProtocolCodecFilter(new CommandInterfaceCodecFactory()));
		commandInterfaceAcceptor.bind(new InetSocketAddress(commandInterfaceHostPort.getAddress(), commandInterfaceHostPort.getPort()), new CommandInterface(this), acceptorConfig);
	}

	public void startWatchdog()
	{
		watchdog = new ServerWatchdog(this, WATCHDOG_INTERVAL);
		// A daemon thread, so the watchdog alone does not keep the JVM running.
		watchdog.setDaemon(true);
		watchdog.start();
		shutdownHook = new ServerShutdownHook(this);
		// Each call registers a new hook object, so a second startWatchdog call adds a second
		// hook.
		Runtime.getRuntime().addShutdownHook(shutdownHook);
	}

	/**
	 * Called by VHostSingleton when it creates a virtual host
	 */
	public void onNewVHost(IVHost vhost)
	{
		((VHost)vhost).setServer(this);
		// From here on, every connection event of this vhost and the events of each of its licence
		// counters are also counted server-wide.
		vhost.getConnectionCounter().addConnectionListener(new ConnectionNotifier());
		for (int i = 0; i < LICENSECOUNTER_TYPES; i++)
			((VHost)vhost).getLicenseCounter(i).addLicenseListener(new LicenseNotifier());
	}

	/**
	 * Registers a running live stream transcoder; the caller's licence key comes back signed
	 */
	public void registerLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		// The lock covers only the list change; the key is transformed outside it.
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.add(liveStreamTranscoder);
		}
		// The caller's key array is changed in place, and nothing is returned.
		signTranscoderKey(key);
	}

	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(liveStreamTranscoder);
		}
		// The same in-place transform as on register.
		signTranscoderKey(key);
	}

	private void signTranscoderKey(byte[] key)
	{
		byte[] sinfo = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(22 + 98, ""))).toByteArray();
		// Each key byte is XORed with byte (i + 13) modulo the value's length. With a 5-byte
		// value, key[0] uses byte 3 and key[2] uses byte 0.
		for (int i = 0; i < key.length; i++)
			key[i] ^= sinfo[(i + 13) % sinfo.length];
	}

	public boolean isVHostRunning(String vhostName)
	{
		// True only for names that VHostSingleton currently lists.
		return VHostSingleton.getVHostNames().contains(vhostName);
	}

	public void reloadVHostConfig()
	{
		// Does nothing before a vhost list exists.
		if (vhostList != null)
			vhostList.reloadConfig();
	}

	public void stopVHost(String vhostName)
	{
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		// A name with no instance still reaches shutdown below.
		if (vhost != null)
		{
			// Startup streams stop and ports close before VHostSingleton.shutdown runs.
			vhost.stopStartupStreams();
			unbindVHost(vhost);
		}
		VHostSingleton.shutdown(vhostName);
	}

	/**
	 * Closes the host ports of a virtual host and unbinds their acceptors
	 */
	public void unbindVHost(IVHost vhost)
	{
		try
		{
			// A failure here is logged, and the recorded acceptors are unbound anyway.
			vhost.unbindAllHostPorts();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("unbindAllHostPorts: " + vhost.getName() + ": " + e.toString());
		}

		List<IoAcceptor> acceptors = null;
		synchronized (vhostAcceptors)
		{
			// The entry is removed under the lock, so a second call finds null and unbinds
			// nothing.
			acceptors = vhostAcceptors.remove(vhost.getName());
		}
		if (acceptors != null)
		{
			for (IoAcceptor acceptor : acceptors)
				acceptor.unbindAll();
		}
	}

	/**
	 * The stop: stops every virtual host, the command interface, JMX and the watchdog
	 */
	public synchronized void stopServer()
	{
		// With the method synchronized and this flag set, the body runs at most once per Server,
		// and later calls return at once.
		if (stopped)
			return;
		stopped = true;

		// Listeners hear of the shutdown before anything is stopped.
		notifyServerShutdownStart();

		for (Object vhostName : VHostSingleton.getVHostNames())
			stopVHost((String)vhostName);

		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();
		// Each field is set to null after its service stops, so later checks see it as gone.
		commandInterfaceAcceptor = null;

		if (adminAgent != null)
			adminAgent.shutdown();
		adminAgent = null;

		if (watchdog != null)
			watchdog.halt();
		watchdog = null;

		// The command interface, which runs on transportThreadPool, was unbound above, before the
		// pools are terminated here.
		udpPortSharingManager.shutdown();
		if (transportThreadPool != null)
			transportThreadPool.terminate();
		transportThreadPool = null;
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		handlerThreadPool = null;

		notifyServerShutdownComplete();
	}

	public void doWatchdog()
	{
		// Refreshes the protocol flags and the per-type peaks so that reports include values
		// between calls. The id generator gets its idle work, and SubCL runs only after
		// startLicenseReports.
		protocolUsageTracker.update();
		for (int i = 0; i < LICENSECOUNTER_TYPES; i++)
			licenseTrackers[i].update();
		clientIdGenerator.doIdle();
		if (subCL != null)
			subCL.pg();
	}

	public void addServerListener(IServerNotify listener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	private List<IServerNotify> getServerListeners()
	{
		synchronized (serverListeners)
		{
			// The copy is taken under the lock. Callbacks then run without holding it, and a
			// listener may add listeners during a notification without breaking the loop.
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	private void notifyServerCreate()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerCreate(this);
	}

	private void notifyServerConfigLoaded()
	{
		for (IServerNotify listener : getServerListeners())
		{
			// Plain IServerNotify listeners are skipped.
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
		}
	}

	private void notifyServerInit()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerInit(this);
	}

	private void notifyServerShutdownStart()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownStart(this);
	}

	private void notifyServerShutdownComplete()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownComplete(this);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int index)
	{
		return connectionCounters[index];
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int index)
	{
		return ioPerformanceCounters[index];
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		return licenseCounters[licenseType];
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		return licenseTrackers[licenseType];
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	/**
	 * Tells whether the dynamic log context was already loaded, and marks it loaded
	 */
	public boolean isDynamicLogContextLoaded(String context)
	{
		synchronized (dynamicLogContexts)
		{
			// Set.add returns false when the context is already present. So the first call for
			// "app" returns false and records it, and every later call for "app" returns true.
			return !dynamicLogContexts.add(context);
		}
	}

	public void updateLoggingDuration()
	{
		// The timer value divided by 1000.0 is stored as a Double global log value, so 90500
		// becomes 90.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-4 - -62, ""), new Double(timer.getTime() / 1000.0));
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public void setCommandInterfaceHostPort(HostPort hostPort)
	{
		// Must be set before startCommandInterface for the port to be opened.
		this.commandInterfaceHostPort = hostPort;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	/**
	 * Server-wide connection limit
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] key)
		{
			// The comparison is strict, so a current count equal to connectionLimit is refused.
			return connectionCounter.getCurrent() < connectionLimit;
		}
	}

	/**
	 * Server-wide limit per licence type
	 */
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] key)
		{
			// The counter's own type picks both the limit and the server counter it is compared
			// with, so the type must be between 0 and 19.
			int licenseType = counter.getLicenseType();
			long limit = licenseLimits[licenseType];
			return licenseCounters[licenseType].getCurrent() < limit;
		}
	}

	/**
	 * Forwards virtual host connection events to the server counters
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private byte[] createKey()
		{
			// A fresh copy of ModuleConnect.lc for each event. Each byte is XORed with the value's
			// byte at (i + 11) modulo its length.
			byte[] key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
			byte[] sinfo = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(33 * 43, ""))).toByteArray();
			for (int i = 0; i < key.length; i++)
				key[i] ^= sinfo[(i + 11) % sinfo.length];
			return key;
		}

		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date eventDate, long eventTime)
		{
			// Each event updates both the overall counter, which takes the key, and the counter
			// for the holder's connection type, which does not.
			connectionCounter.incrementAccept(holder, eventDate, eventTime, createKey());
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, eventDate, eventTime);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int rejectCode, Date eventDate, long eventTime)
		{
			connectionCounter.incrementReject(holder, rejectCode, eventDate, eventTime, createKey());
			connectionCounters[holder.getConnectionType()].incrementReject(holder, rejectCode, eventDate, eventTime);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean rejected, Date eventDate, long eventTime)
		{
			connectionCounter.decrement(holder, rejected, eventDate, eventTime, createKey());
			connectionCounters[holder.getConnectionType()].decrement(holder, rejected, eventDate, eventTime);
		}
	}

	/**
	 * Forwards virtual host licence events to the server licence counters
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private byte[] createKey()
		{
			byte[] key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
			// Built fresh for each event in the same way as the connection key.
			byte[] sinfo = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(1041 / 213, ""))).toByteArray();
			for (int i = 0; i < key.length; i++)
				key[i] ^= sinfo[(i + 11) % sinfo.length];
			return key;
		}

		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date eventDate, long eventTime)
		{
			// Counted on the server counter of the same licence type as the vhost counter that
			// fired.
			licenseCounters[counter.getLicenseType()].incrementAccept(holder, eventDate, eventTime, createKey());
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int rejectCode, Date eventDate, long eventTime)
		{
			licenseCounters[counter.getLicenseType()].incrementReject(holder, rejectCode, eventDate, eventTime, createKey());
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean rejected, Date eventDate, long eventTime)
		{
			licenseCounters[counter.getLicenseType()].decrement(holder, rejected, eventDate, eventTime, createKey());
		}
	}

	/**
	 * Use of one licence type since the last report: current count, peak count and connections accepted
	 */
	public static class LicenseSessionTracker
	{
		private LicenseCounter licenseCounter = null;
		/**
		 * The highest current count seen since the last getAndClear.
		 */
		private long peak = 0;
		/**
		 * The total accepted at the last getAndClear, which is the baseline for the next
		 * difference.
		 */
		private long lastTotalAccepted = 0;

		public LicenseSessionTracker(LicenseCounter licenseCounter)
		{
			this.licenseCounter = licenseCounter;
		}

		public synchronized void update()
		{
			long current = licenseCounter.getCurrent();
			// The peak only rises here.
			if (current > peak)
				peak = current;
		}

		public synchronized long[] getAndClear(byte[] check)
		{
			// Samples first, so the peak includes the current count.
			update();
			long current = licenseCounter.getCurrent();
			long totalAccepted = licenseCounter.getTotalAccepted();
			// Example: peak 7, current 3, totalAccepted 120 and lastTotalAccepted 100 give {3, 7,
			// 20}. Afterwards the peak is 3 and the baseline is 120.
			long[] ret = new long[]{current, peak, totalAccepted - lastTotalAccepted};
			peak = current;
			lastTotalAccepted = totalAccepted;
			return ret;
		}
	}

	/**
	 * Protocols in use: [0] now, [1] at any time since the last report
	 */
	public static class ProtocolUsageSessionTracker
	{
		/**
		 * Sticky flags: once update sets one, it stays set until getAndClear.
		 */
		private boolean[] used = new boolean[PROTOCOLUSAGE_TYPES];

		public synchronized void update()
		{
			boolean[] current = getCurrent();
			// The OR keeps flags that are already set, so a protocol seen once stays marked even
			// after its sessions end.
			for (int i = 0; i < used.length; i++)
				used[i] |= current[i];
		}

		private boolean[] getCurrent()
		{
			boolean[] current = new boolean[PROTOCOLUSAGE_TYPES];
			// One fresh array is handed to the getProtocolUsage of every running vhost, and names
			// with no instance are skipped.
			for (Object vhostName : VHostSingleton.getVHostNames())
			{
				IVHost vhost = VHostSingleton.getInstance((String)vhostName);
				if (vhost != null)
					vhost.getProtocolUsage(current);
			}
			return current;
		}

		public synchronized boolean[][] getAndClear(byte[] check)
		{
			update();
			// ret[1] is the old used array, which already includes the current flags from update.
			// A new array replaces it, so the returned one no longer changes.
			boolean[][] ret = new boolean[][]{getCurrent(), used};
			used = new boolean[PROTOCOLUSAGE_TYPES];
			return ret;
		}
	}
}
