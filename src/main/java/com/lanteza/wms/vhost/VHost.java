package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class represents a virtual host. It holds the clients, applications, configuration
 * and network acceptors that belong to the virtual host.
 * 
 * @see com.lanteza.wms.server.Server
 * @see com.lanteza.wms.application.Application
 * @see com.lanteza.wms.application.ApplicationInstance
 */
public class VHost implements IVHost
{
	/** The Map used to store all client objects */
	private Map<Integer, IClient> clients = new HashMap<Integer, IClient>();
	/** The Map used to store all application objects */
	private Map applications = new HashMap();

	private ClientID clientIds = new ClientID(100);
	private NetConnectionID netConnectionIds = new NetConnectionID(100);
	private MediaCasterID mediaCasterIds = new MediaCasterID(100);

	/** The client timeout is the number of milliseconds that a client can remain idle before being disconnected by the server.  The default setting is 90000 (90 seconds)*/
	private int clientTimeout = 90000;
	/** The idle client polling frequency in milliseconds.  The default setting is 250 (0.25 seconds)*/
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = 3000;

	/** The application timeout in milliseconds.  The default setting is 6000 (6 seconds)*/
	private int applicationTimeout = 6000;
	/** This is the milliseconds to wait before sending the next RTMP ping. */
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;

	/** This is the maximum upstream bytes per stream for the transport queue. */
	private int maximumPendingWriteBytes = 0;
	/** This is the maximum downstream bytes per stream for the transport queue. */
	private int maximumPendingReadBytes = 0x80000;
	/** This is the maximum setting for SetBuffer temporal lookahead */
	private int maximumSetBufferTime = 0;
	/** Settings for the idle workers that perform background tasks. */
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	private int keepAliveTimeout = 2000;

	private int coreTransportPoolSize = 100;
	private int coreHandlerPoolSize = 100;
	private int fileIOPoolSize = 20;

	private VHostWatchdog watchdog = null;

	/** The list of host ports that the server must open sockets for. */
	private HostPortList hostPorts = new HostPortList();
	/** The host port used for remote administration. */
	private HostPort adminInterfaceHostPort = null;

	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();

	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();

	private AuthenticationList authenticationList = new AuthenticationList();

	/** The IO acceptors keyed by host port. */
	private Map acceptors = new HashMap();

	/** This list contains media stream definitions for all stream types that the server supports for this virtual host. */
	private StreamList streamTypes = new StreamList();
	/** This list contains all of the media readers for this virtual host. */
	private MediaReaderList mediaReaders = new MediaReaderList();
	/** This list contains the available media writers. */
	private MediaWriterList mediaWriters = new MediaWriterList();

	private String homePath = null;

	protected WMSProperties properties = new WMSProperties();

	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;

	private String name;

	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;

	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();

	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];

	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	private IServer server = null;
	private ElapsedTimer startTimer = new ElapsedTimer();
	
	private int connectionLimit = 0;

	public Map mp3TagMap = new HashMap();
	
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();

	private boolean removeApplications = true;

	private IdleWorkersUtil idleWorkers = null;

	private VHostSessionMap sessionMap = new VHostSessionMap(this);

	private String byteArrayOutputStreamBaseClassPath = "";
	private Class outputStreamClass = null;

	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);

	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();

	private boolean shuttingDown = false;

	private RandomIdGenerator clientIdGenerator = null;
	private Properties dynamicLogProperties = null;
	private UDPTransportManager udpTransportManager = new UDPTransportManager();

	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();

	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();

	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private boolean startStartupStreams = true;

	private DvrStoreList dvrStoreList = new DvrStoreList();

	/**
	* The virtual host constructor. Also loads the optional Windows Media plugin.
	* 
	* @param name 	The name of the virtual host
	*/
	public VHost(String name)
	{
		super();

		this.name = name;
		this.netConnectionConnection = new NetConnectionConnection(this);
		this.mediaCasterConnection = new MediaCasterConnection(this);

		this.idleWorkers = new IdleWorkersUtil();

		this.clientIdGenerator = Server.getInstance().getClientIdGenerator();

		setByteArrayOutputStreamBaseClassPath(Base64.getChars("", 534 / 100));
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		loadWinMediaPlugin();

	}

	@SuppressWarnings("unchecked")
	final private void loadWinMediaPlugin()
	{
		try
		{
			Class manager = Class.forName(FileChunk.toString(49 - -18, ""));
			if (manager != null)
			{
				Object mobj = manager.newInstance();
				if (mobj != null)
				{
					Method mtd = manager.getMethod(FileChunk.toString(1 - -38, ""), new Class[]
													{
							IVHost.class
													});
					if (mtd != null)
					{
						mtd.invoke(mobj, new Object[]
								{
								this
								});
						properties.put(FileChunk.toString(103 - 54, ""), mobj);
						properties.put(Base64.getChars("", 406 / 82), manager);
					}
				}
			}
		}
		catch (Exception mcne)
		{

		}
	}

	@SuppressWarnings("unchecked")
	final private void callWinMediaMethod(String name)
	{
		try
		{
			Class manager = (Class)properties.get(Base64.getChars("", 1124 / 239));
			if (manager != null)
			{
				Object mobj = properties.get(Base64.getChars("", 25 * 59));
				if (mobj != null)
				{
					Method mtd = manager.getMethod(name);
					if (mtd != null)
					{
						mtd.invoke(mobj, new Object[]
								{
								});
					}
				}
			}
		}
		catch (Exception mcne)
		{

		}
	}

	/**
	 * Initializes the Windows Media plugin (if installed)
	 */
	public void initWinMedia()
	{
		callWinMediaMethod(Base64.getChars("", 63 * 33));
	}

	/**
	 * Starts the Windows Media plugin (if installed)
	 */
	public void startWinMedia()
	{
		callWinMediaMethod(Base64.getChars("", 553 / 137));
	}

	/**
	 * Stops the Windows Media plugin (if installed)
	 */
	public void stopWinMedia()
	{
		callWinMediaMethod(Base64.getChars("", 9 - 55));
	}


	/**
	 * Sets the parent class for this virtual host.  
	 * 
	 * @param server The parent server object for this virtual host.
	 */
	@NoMBean
	public void setServer(IServer server)
	{
		this.server = server;
	}

	/**
	 * Initializes the virtual host server. This loads virtual host configuration files, inits logging, starts the watchdog task, etc.
	 * 
	 * @param homePath The path to the virtual host configuration files.
	 */
	@NoMBean
	public void init(String homePath)
	{
		this.homePath = normalizePath(homePath);

		loadConfigFiles();
		initLogging();

		watchdog = new VHostWatchdog(this, 500);
		watchdog.setName(Base64.getChars("", 888 / 179));
		watchdog.setDaemon(true);
		watchdog.start();

		ioScheduler.init(fileIOPoolSize);

		if (coreTransportPoolSize > 0)
		{
			transportThreadPool = new ThreadPool(this, Base64.getChars("", -39 - -21) + name);
			transportThreadPool.init(coreTransportPoolSize);
		}
		if (coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(this, Base64.getChars("", 1269 / 203) + name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}

		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();

		udpTransportManager.init(this);

		rtpContext.init();
		httpStreamerContext.init();

		initWinMedia();

	}

	/**
	 * Checks whether the virtual host home path is the server home path.
	 * Always 'false' when the server configuration is loaded from a URL.
	 * 
	 * @return 'true' if the home path is the server home path
	 */
	public boolean isHomePathAppPath()
	{
		if (Bootstrap.isServerURLConfig())
			return false;

		String serverHome = Bootstrap.getServerHome(1);
		if (new File(homePath).equals(new File(serverHome)))
			return true;

		return false;
	}

	final private void initLogging()
	{
		if (!isHomePathAppPath())
		{
			String logFile = homePath + File.separatorChar + FileChunk.toString(705 / 110, "") + File.separatorChar + FileChunk.toString(946 / 236, "");
			if (new File(logFile).exists())
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(logFile), this);
			else if (Bootstrap.getConfigURL() != null)
				WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.toString(43 * 29, "") + URLUtils.encodeValue(getName()) + FileChunk.toString(53 * 47, "") + URLUtils.encodeValue(Base64.getChars("", 1189 / 203))), this);
		}
	}

	/**
	 * Shuts down the virtual host server. This is called as the result of a server shutdown command.  This method closes all client connections, applications and server threads.
	 */
	public void shutdown()
	{
		List list = new ArrayList();

		rtpContext.shutdown();
		httpStreamerContext.shutdown();

		idleWorkers.halt();

		applicationLock.writeLock().lock();
		try
		{

			// create list of current client ids
			list.addAll(clients.keySet());

			// kill each client
			for (Integer clientId : (List<Integer>) list)
			{
				killClient(clientId);
			}

			list.clear();

			// create list of application names for applications to be removed
			for (String key : (Set<String>) applications.keySet())
			{
				list.add(new String(key));
			}

			// iterate list of application names for applications to be removed
			for (String appName : (List<String>) list)
			{
				IApplication app = getApplication(appName);

				VHostUtils.clearLoggingContext();
				if (app != null)
				{
					unloadApplication(app, true);
				}
				VHostUtils.clearLoggingContext();
			}
			list.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(863 / 224, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		watchdog.halt();

		if (transportThreadPool != null)
		{
			transportThreadPool.terminate();
			transportThreadPool = null;
		}

		if (handlerThreadPool != null)
		{
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}

		if (ioScheduler != null)
			ioScheduler.terminate();
		ioScheduler = null;
	}

	/**
	 * Shuts down all instances of an application and unloads it.
	 * 
	 * @param appName The name of the application (without the instance).
	 */
	public void shutdownApplication(String appName)
	{
		// make sure no new clients connected
		applicationLock.writeLock().lock();
		try
		{
			// get existing application
			Application appxxx = (Application) applications.get(appName);
			if (appxxx != null)
			{
				List<String> instances = appxxx.getAppInstanceNames();
				for (String instance : instances)
				{
					appxxx.shutdownAppInstance(instance);
				}

				unloadApplication(appxxx, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(983 / 199, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	/**
	 * Starts an application instance.
	 * 
	 * @param appName Name of the application
	 * @return <code>true</code> if instance was started
	 */
	public boolean startApplicationInstance(String appName)
	{
		return startApplicationInstance(appName, null);
	}

	/**
	 * Starts an application instance.
	 * 
	 * @param appName Name of the application
	 * @param instance Name of the app instance
	 * @return <code>true</code> if instance was started
	 */
	public boolean startApplicationInstance(String appName, String instance)
	{
		boolean status = false;

		applicationLock.writeLock().lock();
		try
		{
			if (appName == null)
				appName = Base64.getChars("", 12 - -9);

			if (instance == null)
				instance = Base64.getChars("", 411 / 115);

			IApplication app = getApplication(appName);
			if (app != null)
			{
				IApplicationInstance appi = app.getAppInstance(instance);
				if (appi != null)
					status = true;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 17 * 17) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return status;
	}

	/**
	 * The touchApplicationInstance method is used to advertise that an application on the server is still active (prevents application instance timeout).
	 * 
	 * @param appName Name of the application
	 * @return <code>true</code> if the instance is found and timer reset
	 * 
	 * @see com.lanteza.wms.vhost.IVHost#touchApplicationInstance(String appName)
	 */
	public boolean touchApplicationInstance(String appName)
	{
		return touchApplicationInstance(appName, null);
	}

	/**
	 * The touchApplicationInstance method is used to update the application activity timeout
	 * 
	 * @param appName Name of the application
	 * @param instance Name of the app instance
	 * @return <code>true</code> if the instance is found and timer reset
	 * 
	 * @see com.lanteza.wms.vhost.IVHost#touchApplicationInstance(String appName, String instanceName)
	 */
	public boolean touchApplicationInstance(String appName, String instance)
	{
		boolean status = false;
		applicationLock.writeLock().lock();
		try
		{
			if (appName == null)
				appName = Base64.getChars("", 11 * 39);
			if (instance == null)
				instance = Base64.getChars("", 23 * 9);
			IApplication app = getApplication(appName);
			if (app != null)
			{
				IApplicationInstance appi = app.getAppInstance(instance);
				if (appi != null)
				{
					appi.touch();
					status = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 11 * 47) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return status;
	}

	/**
	 * Gets the names of all available applications in this virtual host.  This is a folder list of the application paths.
	 * 
	 * @return A List of Strings containing all names of available applications
	 */
	public List getApplicationFolderNames()
	{
		List appNames = new ArrayList();

		String applicationsPath = getHomePath() + Base64.getChars("", 46 + 21);
		File dir = new File(applicationsPath);
		if (dir.exists())
		{
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				File file = files[i];

				if (file.getName().startsWith(""))
					continue;

				if (file.exists() && file.isDirectory())
					appNames.add(file.getName());
			}
		}

		if (Bootstrap.getConfigURL() != null)
		{
			List configURLApps = VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.getChars("", 37 * 17) + URLUtils.encodeValue(getName()) + FileChunk.toString(17 * 39, "") + URLUtils.encodeValue(FileChunk.toString(55 + 125, ""))));
			appNames.addAll(configURLApps);
		}

		return appNames;
	}

	/**
	 * Gets a list of all loaded applications names.
	 * 
	 * @return A list of all loaded application names
	 */
	public List getApplicationNames()
	{
		List appNames = new ArrayList();
		applicationLock.readLock().lock();
		try
		{
			appNames.addAll(applications.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 517 / 135) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return appNames;
	}

	final private void unloadApplication(IApplication appi, boolean immediateClose)
	{
		((Application) appi).addIOPerformance(ioPerformanceCounter);
		appi.shutdown(immediateClose);

		applicationLock.writeLock().lock();
		try
		{
			String appName = appi.getName();
			applications.remove(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(85 + 17, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		notifyApplicationDestroy(appi);
	}

	final private String normalizePath(String path)
	{
		return path;
	}

	public String getProperty(String propName)
	{
		return properties.getPropertyStr(propName);
	}

	final private void loadConfigFiles()
	{
		String urlPath = Bootstrap.getConfigURL();

		String fileName = homePath + File.separatorChar + FileChunk.toString(-63 - 16, "") + File.separatorChar + Base64.getChars("", -15 - 28);
		if (new File(fileName).exists())
			StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(fileName));
		else if (urlPath != null)
			StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(urlPath, Base64.getChars("", 17 + 40) + URLUtils.encodeValue(getName()) + FileChunk.toString(97 + 34, "") + URLUtils.encodeValue(FileChunk.toString(982 / 233, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 117 + 1) + fileName);

		fileName = homePath + File.separatorChar + FileChunk.toString(39 + 47, "") + File.separatorChar + FileChunk.toString(50 + 17, "");
		if (new File(fileName).exists())
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(fileName));
		else if (urlPath != null)
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(urlPath, Base64.getChars("", 17 * 31) + URLUtils.encodeValue(getName()) + Base64.getChars("", 549 / 172) + URLUtils.encodeValue(Base64.getChars("", 110 / 32))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 508 / 121) + fileName);

		fileName = homePath + File.separatorChar + Base64.getChars("", 570 / 111) + File.separatorChar + FileChunk.toString(16 - -51, "");
		if (new File(fileName).exists())
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(fileName));
		else if (urlPath != null)
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(urlPath, FileChunk.toString(1350 / 241, "") + URLUtils.encodeValue(getName()) + FileChunk.toString(3 * 45, "") + URLUtils.encodeValue(FileChunk.toString(11 * 51, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 53 * 27) + fileName);

		fileName = homePath + File.separatorChar + FileChunk.toString(25 * 21, "") + File.separatorChar + FileChunk.toString(-48 - 40, "");
		if (new File(fileName).exists())
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(fileName));
		else if (urlPath != null)
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(urlPath, Base64.getChars("", 1229 / 223) + URLUtils.encodeValue(getName()) + FileChunk.toString(870 / 167, "") + URLUtils.encodeValue(Base64.getChars("", 5 + 42))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(9 - 12, "") + fileName);

		fileName = homePath + File.separatorChar + Base64.getChars("", 867 / 164) + File.separatorChar + FileChunk.toString(43 * 31, "");
		if (new File(fileName).exists())
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		else if (urlPath != null)
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(urlPath, Base64.getChars("", 395 / 79) + URLUtils.encodeValue(getName()) + FileChunk.toString(377 / 62, "") + URLUtils.encodeValue(FileChunk.toString(17 * 25, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 11 * 15) + fileName);

		fileName = homePath + File.separatorChar + Base64.getChars("", 689 / 138) + File.separatorChar + Base64.getChars("", 58 + 95);
		if (new File(fileName).exists())
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		else if (urlPath != null)
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(urlPath, FileChunk.toString(41 - 39, "") + URLUtils.encodeValue(getName()) + Base64.getChars("", 25 * 23) + URLUtils.encodeValue(FileChunk.toString(80 + 119, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(-65 - 62, "") + fileName);

		fileName = homePath + File.separatorChar + Base64.getChars("", 98 - 14) + File.separatorChar + Base64.getChars("", 5 * 31);
		if (new File(fileName).exists())
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		else if (urlPath != null)
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(urlPath, Base64.getChars("", -39 - -50) + URLUtils.encodeValue(getName()) + FileChunk.toString(1 - -18, "") + URLUtils.encodeValue(Base64.getChars("", 29 * 57))));

		fileName = homePath + File.separatorChar + FileChunk.toString(-47 - -24, "") + File.separatorChar + Base64.getChars("", 55 * 21);
		if (new File(fileName).exists())
			DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		else if (urlPath != null)
			DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(urlPath, FileChunk.toString(-13 - 43, "") + URLUtils.encodeValue(getName()) + Base64.getChars("", 104 + 18) + URLUtils.encodeValue(FileChunk.toString(51 * 13, ""))));

		fileName = homePath + File.separatorChar + FileChunk.toString(40 - -7, "") + File.separatorChar + FileChunk.toString(33 * 3, "");
		if (new File(fileName).exists())
			VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		else if (urlPath != null)
			VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(urlPath, FileChunk.toString(52 - 13, "") + URLUtils.encodeValue(getName()) + FileChunk.toString(1288 / 222, "") + URLUtils.encodeValue(FileChunk.toString(10 - -8, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(983 / 164, "") + fileName);

		fileName = homePath + File.separatorChar + Base64.getChars("", 703 / 148) + File.separatorChar + FileChunk.toString(19 + 122, "");
		if (new File(fileName).exists())
			MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		else if (urlPath != null)
			MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(urlPath, FileChunk.toString(95 + 74, "") + URLUtils.encodeValue(getName()) + FileChunk.toString(119 + 70, "") + URLUtils.encodeValue(Base64.getChars("", 59 * 43))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(1449 / 209, "") + fileName);

		fileName = homePath + File.separatorChar + Base64.getChars("", 23 * 21) + File.separatorChar + Base64.getChars("", -40 - -60);
		if (new File(fileName).exists())
			RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(fileName));
		else if (urlPath != null)
			RTPUtils.loadConfigFile(getRTPContext(), URLUtils.appendParamsToUrl(urlPath, FileChunk.toString(37 * 61, "") + URLUtils.encodeValue(getName()) + Base64.getChars("", 14 - -14) + URLUtils.encodeValue(Base64.getChars("", 1050 / 240))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 38 - -62) + fileName);

		fileName = homePath + File.separatorChar + FileChunk.toString(42 - -16, "") + File.separatorChar + Base64.getChars("", 53 * 5);
		if (new File(fileName).exists())
			AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		else if (urlPath != null)
			AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(urlPath, FileChunk.toString(-57 - 16, "") + URLUtils.encodeValue(getName()) + Base64.getChars("", 57 * 51) + URLUtils.encodeValue(FileChunk.toString(63 - 51, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(115 - 83, "") + fileName);

		fileName = homePath + File.separatorChar + Base64.getChars("", 37 - 20) + File.separatorChar + Base64.getChars("", 252 / 48);
		if (new File(fileName).exists())
			VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(fileName));
		else if (urlPath != null)
			VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(urlPath, Base64.getChars("", -7 - -3) + URLUtils.encodeValue(getName()) + Base64.getChars("", 50 - 6) + URLUtils.encodeValue(FileChunk.toString(22 - 21, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(95 - 57, "") + fileName);

		initHTTPStreamerAdapters();
	}

	/**
	 * Gets the stream type list for this virtual host.
	 * 
	 * @return The stream type list for this virtual host.
	 */
	@NoMBean
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	/**
	* Gets the client timeout (in milliseconds). This is the amount of time a client can be idle before being disconnected.
	* 
	* @return The client timeout.
	*/
	public int getClientTimeout()
	{
		return clientTimeout;
	}

	public int getNextNetConnectionId()
	{
		synchronized (netConnectionIds)
		{
			return netConnectionIds.incNetConnectionID();
		}
	}

	public int getNextMediaCasterId()
	{
		synchronized (mediaCasterIds)
		{
			return mediaCasterIds.incMediaCasterID();
		}

	}

	/**
	* Get the client object by client ID. This method is used to access the client object associated with 
	* an ongoing Internet client connection.
	* 
	* @param clientId 	The client ID for the desired client object, or -1 to create a new client.
	* @param create 	Whether to create a new client when clientId is -1.
	* 
	* @return The client object with the specified clientId.
	*/
	@NoMBean
	public IClient getClient(int clientId, boolean create)
	{
		IClient client = null;
		if (clientId == -1)
		{
			if (create)
			{
				int uniqueClientId = clientIdGenerator.getNextId();
				applicationLock.writeLock().lock();
				try
				{
					client = new Client(this, uniqueClientId);
					clients.put(new Integer(uniqueClientId), client);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(45 + 80, "") + e.toString());
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
			}
		}
		else
		{
			applicationLock.readLock().lock();
			client = (IClient) clients.get(new Integer(clientId));
			applicationLock.readLock().unlock();
		}
		return client;
	}

	@NoMBean
	public void reparentClient(IClient client)
	{
		VHost oldVHost = ((VHost) client.getVHost());
		oldVHost.applicationLock.writeLock().lock();
		int clientId = client.getClientId();
		try
		{
			oldVHost.clients.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(22 - -60, "") + e.toString());
		}
		finally
		{
			oldVHost.applicationLock.writeLock().unlock();
		}

		applicationLock.writeLock().lock();
		try
		{
			client.reparentClient(this);
			clients.put(new Integer(clientId), client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 89 + 37) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	/**
	 * Gets the client object by client ID. This method is used to access the client object associated with 
	 * an ongoing Internet client connection.
	 * 
	 * @param clientId 	The client ID for the desired client object.
	 * 
	 * @return The client object with the specified clientId. If a client object is not found, then null is returned.
	 */
	@NoMBean
	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}

	final private void removeIdleApplications()
	{
		applicationLock.readLock().lock();
		List apps = new ArrayList(applications.keySet());
		applicationLock.readLock().unlock();

		for (String appName : (List<String>) apps)
		{
			Application appi = (Application) getApplication(appName);
			if (appi != null)
			{
				VHostUtils.clearLoggingContext();
				appi.doWatchdog();

				// check to see if the application is being used or not
				WMSReadWriteLock lock = getApplicationLock();
				lock.writeLock().lock();
				try
				{
					if (appi.getInstanceCount() == 0)
					{
						unloadApplication(appi, false);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", -64 - 61) + e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
		}
		apps.clear();
	}

	/**
	 * Runs the background tasks executed by the virtual host watchdog task.
	 */
	@NoMBean
	public void doWatchdog()
	{
		boolean logRunQueues = false;
		try
		{
			if (logRunQueues)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(-21 - 17, ""));
			checkClientTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 1454 / 211) + e.toString());

		}

		try
		{
			if (logRunQueues)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(29 + 96, ""));
			removeIdleApplications();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 9 + 56) + e.toString());
		}

		try
		{
			if (logRunQueues)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars("", 15 + 124));
			updateApplicationIOPerformance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(21 * 35, "") + e.toString());
		}

		try
		{
			getUDPTransportManager().doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 552 / 95) + e.toString());
		}

		try
		{
			getRTPContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 70 - 13) + e.toString());
		}

	}

	/**
	 * Updates the IO performance statistic of each loaded application.
	 */
	@NoMBean
	public void updateApplicationIOPerformance()
	{
		boolean logIO = false;
		applicationLock.readLock().lock();
		List apps = new ArrayList(applications.values());
		applicationLock.readLock().unlock();
		if (logIO)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars("", 12 + 45) + apps.size());
		for (Application appi : (List<Application>) apps)
		{
			if (logIO)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(58 - 34, "") + appi.getName());
			appi.updateIOPerformance();
		}
	}

	@NoMBean
	public void checkClientTimeout()
	{
		IClient client = null;
		long t1 = System.currentTimeMillis(), t2, t3;

		List closeList = null;

		// get all of the clients
		List clientIds = new ArrayList();

		applicationLock.readLock().lock();
		clientIds.addAll(clients.keySet());
		applicationLock.readLock().unlock();

		// iterate for each client
		for (Integer clientId : (List<Integer>) clientIds)
		{
			applicationLock.readLock().lock();
			client = (IClient) clients.get(clientId);
			applicationLock.readLock().unlock();

			if (client != null)
			{
				t2 = ((Client) client).getTouch();
				if (((Client) client).isWaitingForIO() == false && t2 > 0)
				{
					t3 = t1 - t2;
					if (t3 > clientTimeout)
					{
						if (closeList == null)
							closeList = new ArrayList();

						closeList.add(clientId);
					}
				}
				else
				{
					if (t2 == 0)
						((Client) client).touch();
				}
			}
		}

		// close timed-out clients
		if (closeList != null)
		{
			for (Integer clientId : (List<Integer>) closeList)
			{
				int cId = clientId;

				applicationLock.readLock().lock();
				Client c = (Client) clients.get(clientId);
				applicationLock.readLock().unlock();

				try
				{
					if (c != null)
						c.setThreadContext();
				}
				catch (Exception e)
				{

				}

				WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars("", 400 / 69) + cId + Base64.getChars("", 33 * 13), Base64.getChars("", 884 / 209), "", 401, c.getClientId() + "");
				this.killClient(cId);

				try
				{
					Thread t = Thread.currentThread();
					if (t instanceof VHostWorkerThread)
					{
						((VHostWorkerThread) t).clear();
					}
				}
				catch (Exception e)
				{

				}
			}
		}
	}

	/**
	 * Kills an active RTSP session (transport level).
	 * 
	 * @param sessionId
	 */
	public void killRTSPSession(String sessionId)
	{
		try
		{
			IoSession found = null;
			List<IoSession> sessionList = (List<IoSession>) getSessions();
			for (IoSession o : sessionList)
			{
				RtmpSessionInfo rtspInfo = (RtmpSessionInfo) o.getAttribute(FileChunk.toString(-28 - 17, ""));
				if (rtspInfo == null)
					continue;

				String s = rtspInfo.getRTSPSessionId();
				if (s != null && s.equals(sessionId))
				{
					found = o;
					break;
				}
			}

			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 614 / 116) + sessionId);
			if (found != null)
				found.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(843 / 122, "") + e.toString());

		}
	}

	/**
	 * Kills a currently connected client session.
	 * 
	 * @param clientId
	 */
	public void killClient(int clientId)
	{
		Iterator sessionIt = getSessions().iterator();
		List sessionRemoveList = new ArrayList();
		while (sessionIt.hasNext())
		{
			IoSession session = (IoSession) sessionIt.next();
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars("", 32 + 94));
			if (rtmpSessionInfo == null)
				continue;

			if (rtmpSessionInfo.getClientId() != clientId)
				continue;

			sessionRemoveList.add(session);
		}
		for (Object o1 : sessionRemoveList)
		{
			IoSession session = (IoSession) o1;

			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.getChars("", 26 - 33) + clientId + "");

			try
			{
				session.close();
			}
			catch (Exception e)
			{

			}

			try
			{
				removeSession(session);
			}
			catch (Exception e)
			{

			}

		}
		WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.toString(480 / 126, "") + clientId + "" + sessionRemoveList.size() + "");
		try
		{
			removeClient(clientId);
		}
		catch (Exception e)
		{

		}
	}

	public void removeClient(int clientId)
	{
		IClient client = null;
		applicationLock.writeLock().lock();
		try
		{
			client = clients.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(15 + 19, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		clientIdGenerator.releaseId(clientId);

		if (client != null)
			((Client) client).shutdownClientInternal();
	}

	public int getClientCount()
	{
		int count = 0;
		applicationLock.readLock().lock();
		count = clients.size();
		applicationLock.readLock().unlock();
		return count;
	}

	/**
	 * This method checks to see if a application is loaded into the server.  It does not check to see if the application exists. 
	 * 
	 * @param appName		The application name.
	 * 
	 * @return 'true' if the application is already loaded into the server.
	 */
	public boolean isApplicationLoaded(String appName)
	{
		if (appName.length() == 0)
			return false;

		boolean result = false;
		applicationLock.readLock().lock();
		try
		{
			result = applications.containsKey(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", -8 - 58) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Get the application object for a specified application name. The application is loaded if it exists but is not loaded yet.
	 * 
	 * @param appName 	The application name.
	 * @return The application object by the application name.
	 */
	@NoMBean
	public IApplication getApplication(String appName)
	{
		IApplication application = null;

		if (appName.length() == 0)
			return null;

		applicationLock.readLock().lock();
		try
		{
			application = (IApplication) applications.get(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(48 - 37, ""));
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (application == null)
		{
			applicationLock.writeLock().lock();
			try
			{
				// check again under the write lock before creating the application
				application = (IApplication) applications.get(appName);
				if (application == null)
				{
					if (applicationExists(appName))
					{
						application = new Application(appName, this);
						applications.put(appName, application);
						WMSLoggerFactory.initContextLogging(application);

						// listen to the application's connection counter
						ConnectionNotifier listener = new ConnectionNotifier(this);
						IConnectionNotify connectionNotify = listener;
						((ConnectionCounter) application.getConnectionCounter()).addConnectionListener(connectionNotify);

						// listen to each of the application's license counters
						for (int i = 0; i < licenseCounters.length; i++)
						{
							LicenseNotifier licenseNotify = new LicenseNotifier(this);
							ILicenseNotify license = licenseNotify;
							((Application) application).getLicenseCounter(i).addLicenseListener(license);
						}

						notifyApplicationCreate(application);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(-33 - -55, ""));
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
		}

		return application;
	}

	public boolean applicationExists(String appName)
	{
		String applicationsPath = getHomePath() + Base64.getChars("", 25 * 11) + appName;
		File dir = new File(applicationsPath);
		boolean appExists = dir.exists() && dir.isDirectory();
		if (!appExists)
		{
			if (Bootstrap.getConfigURL() != null)
				appExists = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.toString(17 * 15, "") + URLUtils.encodeValue(getName()) + Base64.getChars("", 656 / 104) + URLUtils.encodeValue(Base64.getChars("", -39 - 39)) + FileChunk.toString(108 - 61, "") + appName));
		}
		return appExists;
	}

	/**
	 * Gets the virtual host home path.
	 *  
	 * @return The path to the virtual host home directory
	 */
	public String getHomePath()
	{
		return homePath;
	}

	/**
	 * This method gives access to the internal properties object.
	 *  
	 * @return The properties object for this virtual host.
	 */
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Returns the transport thread pool size.
	 * @return
	 */
	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	/**
	 * Sets the transport thread pool size.
	 * @param threadPoolSize
	 */
	public void setCoreTransportPoolSize(int threadPoolSize)
	{
		this.coreTransportPoolSize = threadPoolSize;
	}

	/**
	 * Returns the handler thread pool size.
	 * @return
	 */
	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	/**
	 * Sets the handler thread pool size.
	 * @param threadPoolSize
	 */
	public void setCoreHandlerPoolSize(int threadPoolSize)
	{
		this.coreHandlerPoolSize = threadPoolSize;
	}

	/**
	 * Sets the client timeout.
	 *   
	 * @param clientTimeout The length of time a client can idle before being disconnected.
	 */
	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}

	/**
	 * Gets the hostPort list.
	 * 
	 * @return The host port list.
	 */
	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPorts;
	}

	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}

	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
	}

	/**
	 * Used to get the virtual host name.
	 * @return The host name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Get the HostPort definition for the administration interface.
	 *  
	 * @return The host port object.
	 */
	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}

	/**
	 * Sets the HostPort definition for the administration interface.
	 * @param adminInterfaceHostPort
	 */
	@NoMBean
	public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort)
	{
		this.adminInterfaceHostPort = adminInterfaceHostPort;
	}

	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter handler)
	{
		synchronized (acceptors)
		{
			Map<String, Object> acceptorInfo = new HashMap<String, Object>();
			acceptorInfo.put(FileChunk.toString(57 + 2, ""), acceptor);
			acceptorInfo.put(FileChunk.toString(57 * 29, ""), handler);
			acceptors.put(hostPort, acceptorInfo);

			notifyAcceptorCreate(hostPort, acceptorInfo);
		}
	}

	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		synchronized (acceptors)
		{
			notifyAcceptorDestroy(hostPort, (Map) acceptors.remove(hostPort));
		}
	}

	/**
	 *  Get a copy of the map of all IO acceptors. This map is keyed on hostPort and
	 *  each value is a map holding the acceptor and its handler.
	 *  
	 * @return A map of the acceptors.
	 */
	@NoMBean
	public Map getAcceptors()
	{
		Map acceptorsCopy = null;
		synchronized (acceptors)
		{
			acceptorsCopy = new HashMap(acceptors);
		}
		return acceptorsCopy;
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.addIdleWorkerListener(listener);
	}

	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.removeIdleWorkerListener(listener);
	}

	@NoMBean
	public void addSession(Object session)
	{
		sessionMap.addSession(session);
	}

	@NoMBean
	public void notifySessionOpen(Object session, int clientId, IClient client)
	{
		sessionMap.notifySessionOpen(session, clientId, client);
	}

	@NoMBean
	public void removeSession(Object session)
	{
		sessionMap.removeSession(session);
	}

	@NoMBean
	public List getSessions()
	{
		return sessionMap.getSessions();
	}

	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int size)
	{
		fileIOPoolSize = size;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
	{
		this.netConnectionConnection = netConnectionConnection;
	}

	/**
	 * Gets the number of dedicated processors for NetConnection service.
	 * 
	 * @return Total number of NetConnection processors
	 */
	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	/**
	 * Sets the number of dedicated processors for NetConnection service.
	 * 
	 * @param processorCount Total number of NetConnection processors
	 */
	public void setNetConnectionProcessorCount(int processorCount)
	{
		netConnectionProcessorCount = processorCount;
	}

	/**
	 * Adds a IApplicationNotify listener to the virtual host.  The onApplicationCreate and onApplicationDestroy methods will be called when an application is created and destroyed.
	 * 
	 * @param listener The application notify class that is called when applications are created and destroyed.
	 */
	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.add(listener);
		}
	}

	/**
	 * Removes a IApplicationNotify listener from the virtual host.
	 * 
	 * @param listener The application notify class that is called when applications are created and destroyed.
	 */
	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.remove(listener);
		}
	}

	@NoMBean
	public void notifyApplicationCreate(IApplication appi)
	{
		ArrayList listeners = null;

		synchronized (applicationListeners)
		{
			listeners = new ArrayList(applicationListeners);
		}

		for (IApplicationNotify listener : (ArrayList<IApplicationNotify>) listeners)
		{
			listener.onApplicationCreate(appi);
		}
	}

	@NoMBean
	public void notifyApplicationDestroy(IApplication appi)
	{
		ArrayList listeners = null;

		synchronized (applicationListeners)
		{
			listeners = new ArrayList(applicationListeners);
		}

		for (IApplicationNotify listener : (ArrayList<IApplicationNotify>) listeners)
		{
			listener.onApplicationDestroy(appi);
		}
	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.add(listener);
		}
	}

	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.remove(listener);
		}
	}

	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map acceptorInfo)
	{
		ArrayList listeners = null;
		synchronized (acceptorListeners)
		{
			listeners = new ArrayList(acceptorListeners);
		}

		for (IAcceptorNotify listener : (ArrayList<IAcceptorNotify>) listeners)
		{
			listener.onAcceptorCreate(hostPort, acceptorInfo);
		}
	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map acceptorInfo)
	{
		ArrayList listeners = null;
		synchronized (acceptorListeners)
		{
			listeners = new ArrayList(acceptorListeners);
		}

		for (IAcceptorNotify listener : (ArrayList<IAcceptorNotify>) listeners)
		{
			listener.onAcceptorDestroy(hostPort, acceptorInfo);
		}
	}

	/**
	 * Gets the virtual host IO scheduler.
	 * @return scheduler IO scheduler
	 */
	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}

	/**
	 * Collects and returns an cumulative IO performance for this host.
	 *  	 
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List apps = null;

		applicationLock.readLock().lock();
		try
		{
			apps = new ArrayList(applications.values());
		}
		catch (Exception e)
		{

			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(231 / 72, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (apps != null)
		{
			Iterator appsIterator = apps.iterator();
			while (appsIterator.hasNext())
			{
				Application appi = (Application) appsIterator.next();
				appi.addIOPerformance(ioPerformanceCounter);
			}
		}

		return ioPerformanceCounter;
	}

	/**
	 * Collects and returns an cumulative IO performance for this host.
	 *  	 
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int streamType)
	{
		List apps = null;

		applicationLock.readLock().lock();
		try
		{
			apps = new ArrayList(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 686 / 131) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (apps != null)
		{
			Iterator appsIterator = apps.iterator();
			while (appsIterator.hasNext())
			{
				Application appi = (Application) appsIterator.next();
				appi.addIOPerformance(streamType, ioPerformanceCounters[streamType]);
			}
		}

		return ioPerformanceCounters[streamType];
	}

	/**
	 * Returns a cumulative IO performance for this host.  To ensure actual data use <code>updateIOPerformance()</code> and update the results.
	 */
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * Returns a cumulative IO performance for this host.  To ensure actual data use <code>updateIOPerformance()</code> and update the results.
	 */
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int streamType)
	{
		return ioPerformanceCounters[streamType];
	}

	/**
	 * Get the connection counter class.  
	 * The connection counter accumulates aggregate data for total number of connections, peak number of simultaneous connections, etc. 
	 * 
	 * @return The connection counter for this virtual host.
	 */
	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * Get the connection counter for one connection type.
	 * 
	 * @return The connection counter for this virtual host and connection type.
	 */
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int streamType)
	{
		return connectionCounters[streamType];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return startTimer.getDateString();
	}

	public double getTimeRunningSeconds()
	{
		return startTimer.getTimeSeconds();
	}

	public String getTimeRunning()
	{
		return startTimer.getTimeString();
	}

	/**
	 * Gets the limit on the number of connections allowed for this virtual host.
	 * @return Maximum numer of connections allowed
	 */
	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	/**
	 * Sets the limit on the number of connections allowed for this virtual host.
	 * @param connectionLimit
	 */
	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}

	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-64 - -19, ""), new Double(startTimer.getTime() / 1000.0));
	}

	/** Gets the application timeout (in milliseconds).
	 * 
	 * @return Application timeout value
	 */
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	/** Sets the application timeout in milliseconds. Default is 6 seconds.
	 * 
	 * @param applicationTimeout The application timeout (ms)
	 */
	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	/** The pingTimeout is the milliseconds to wait before sending the next RTMP ping.
	 * 
	 * @return the ping timeout in milliseconds
	 */
	public int getPingTimeout()
	{
		return pingTimeout;
	}

	/** The pingTimeout is the milliseconds to wait before sending the next RTMP ping.
	 * 
	 * @param pingTimeout The RTMP ping time (ms)
	 */
	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	/** Gets the validation frequency in milliseconds.
	 * 	
	 * @return the validation frequency in milliseconds
	 */
	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	/** Sets the validation frequency in milliseconds.
	 * 	
	 * @param validationTimeout time interval in milliseconds
	 */
	public void setValidationFrequency(int validationTimeout)
	{
		this.validationFrequency = validationTimeout;
	}

	/**
	 * Gets the maximum upstream bytes per stream for the transport queue.
	 * 
	 *  @return Number of pending write bytes.
	 */
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	/**
	 * Sets the maximum upstream bytes per stream for the transport queue.
	 * 
	 *  @param pendingWriteBytes
	 */
	public void setMaximumPendingWriteBytes(int pendingWriteBytes)
	{
		this.maximumPendingWriteBytes = pendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	/**
	 * This is the maximum setting for SetBuffer temporal lookahead
	 * 
	 * @param setBufferTime 
	 */
	public void setMaximumSetBufferTime(int setBufferTime)
	{
		this.maximumSetBufferTime = setBufferTime;
	}

	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	/**
	 * Whether applications should be removed when they have no clients.
	 * Default = true
	 * 
	 * @return 'true' to remove applications when all clients disconnect
	 */
	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	/**
	 * Sets whether applications should be removed when they have no clients.
	 * 
	 * @param removeApplications 'true' to remove applications when all clients disconnect
	 */
	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	/**
	 * The idle client polling frequency is the number of milliseconds that the server will
	 * wait to send the next idle signal.
	 * <p>
	 * Default = 250 (0.25 seconds).
	 * 
	 * @param clientIdleFrequency	The idle frequency in milliseconds.
	 */
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	/**
	 * Sets the polling frequency (in milliseconds) of the idle workers.
	 * <p>
	 * Default = 100 ms
	 * 
	 * @param frequency 	The number of milliseconds between polls.
	 */
	public void setIdleCheckFrequency(int frequency)
	{
		idleCheckFrequency = frequency;
	}

	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	/**
	 * Sets the number of idle worker threads.
	 * <p>
	 * Default = 4
	 * 
	 * @param count 	The number of idle worker threads.
	 * 
	 * @see com.lanteza.wms.util.IdleWorkersUtil
	 */
	public void setIdleWorkerCount(int count)
	{
		idleWorkerCount = count;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	/** 
	 * Sets the keep alive timeout in milliseconds.
	 * <p>
	 * Default: 2000
	 * 
	 * @param keepAliveTimeout 	Timeout in milliseconds.
	 */
	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}

	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		outputStreamClass = null;
		try
		{
			outputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 602 / 107) + byteArrayOutputStreamBaseClassPath + Base64.getChars("", 63 * 25) + e.toString());
		}
	}

	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream os = null;
		try
		{
			if (outputStreamClass != null)
				os = (IFasterByteArrayOutputStream) outputStreamClass.newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(109 + 46, "") + e.toString());
		}
		return os;
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}

	/**
	 * Returns the client ID for which the largest number of write bytes are scheduled.
	 * @return
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();
	}

	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();
	}

	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();
	}

	public long getWaitingReadBytes()
	{
		return sessionMap.getWaitingReadBytes();
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	/**
	 * Returns the authentication list for this VHost.
	 * @return the authentication list.
	 */
	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}

	/**
	 * Unbinds all host ports for this virtual host.
	 */
	public void unbindAllHostPorts()
	{
		Set current = getAcceptors().keySet();
		Iterator it = current.iterator();
		while (it.hasNext())
		{
			HostPort h = (HostPort) it.next();
			closeHostPort(h, false);
		}
	}

	/**
	 * Suspends all host ports for this virtual host.
	 */
	public void suspendAllHostPorts()
	{
		Set current = getAcceptors().keySet();
		Iterator it = current.iterator();
		while (it.hasNext())
		{
			HostPort h = (HostPort) it.next();
			closeHostPort(h, true);
		}
	}

	public boolean isSuspended()
	{
		boolean ret = true;
		Set current = getAcceptors().keySet();
		Iterator it = current.iterator();
		while (it.hasNext())
		{
			HostPort h = (HostPort) it.next();
			if (!h.isSuspended())
				ret = false;
		}
		return ret;
	}

	@NoMBean
	@SuppressWarnings("unchecked")
	public void closeHostPort(HostPort hostPort, boolean safe)
	{
		Map acceptorInfo = (Map) acceptors.get(hostPort);
		IoAcceptor acceptor = (IoAcceptor) acceptorInfo.get(Base64.getChars("", 294 / 54));

		Set addrs = acceptor.getManagedServiceAddresses();
		for (Iterator addrit = addrs.iterator(); addrit.hasNext();)
		{
			SocketAddress addr = (SocketAddress) addrit.next();
			WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.toString(987 / 201, "") + (safe ? Base64.getChars("", 224 / 40) : Base64.getChars("", 802 / 224)) + "" + getName() + Base64.getChars("", 733 / 178) + addr);
			try
			{
				if (acceptor instanceof SocketAcceptor)
				{
					SocketAcceptor socketAcceptor = (SocketAcceptor) acceptor;
					socketAcceptor.suspend(addr);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(848 / 165, "") + (safe ? Base64.getChars("", 122 + 35) : FileChunk.toString(1333 / 201, "")) + "" + getName() + Base64.getChars("", -1 - -52) + addr + FileChunk.toString(-54 + 111, "") + e.toString());
			}
		}

		List httpProviders = hostPort.getHttpProviders();
		if (httpProviders != null)
		{
			for (IHTTPProvider httpProvider : (List<IHTTPProvider>) httpProviders)
			{
				if (httpProvider != null)
					httpProvider.onUnbind(this, hostPort);
			}
		}
		hostPort.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String name)
	{
		IHTTPStreamerAdapter adapter = null;
		synchronized (httpStreamerAdapters)
		{
			adapter = httpStreamerAdapters.get(name);
		}

		return adapter;
	}

	public void putHTTPStreamerAdapter(String name, IHTTPStreamerAdapter adapter)
	{
		synchronized (httpStreamerAdapters)
		{
			httpStreamerAdapters.put(name, adapter);
		}
	}

	final private void initHTTPStreamerAdapters()
	{
		List adapters = new ArrayList();
		synchronized (httpStreamerAdapters)
		{
			adapters.addAll(httpStreamerAdapters.values());
		}

		for (Object o : adapters)
		{
			IHTTPStreamerAdapter adapter = (IHTTPStreamerAdapter) o;
			adapter.init();
		}
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		List list = new ArrayList();
		synchronized (httpStreamerAdapters)
		{
			list.addAll(httpStreamerAdapters.keySet());
		}

		return list;
	}

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}

	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}

	public void addStartupStream(StartupStream startupStream)
	{
		synchronized (startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}

	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStartupStreams)
	{
		this.startStartupStreams = startStartupStreams;
	}

	public void startStartupStreams()
	{
		for (StartupStream streamInfo : startupStreams)
		{
			String appName = streamInfo.getApplicationName();
			String appInstance = FileChunk.toString(2 + 123, "");

			String profile = streamInfo.getMediaCasterType();
			String streamName = streamInfo.getStreamName();

			int instIndex = appName.indexOf("");
			if (instIndex >= 0)
			{
				//strip the instance name from the application
				appInstance = appName.substring(instIndex + 1);
				appName = appName.substring(0, instIndex);
			}

			IApplication app = null;
			IApplicationInstance appi = null;

			WMSReadWriteLock lock = getApplicationLock();
			lock.writeLock().lock();

			try
			{
				app = getApplication(appName);
				if (app != null)
				{
					appi = app.getAppInstance(appInstance);
					if (appi == null)
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.getChars("", 63 * 3) + appName + "" + appInstance);
				}
				else
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(81 + 95, "") + appName + Base64.getChars("", 866 / 179));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 538 / 96) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}

			if (app != null && appi != null)
			{
				MediaStreamMap smap = appi.getStreams();

				boolean startStreams = true;
				String type = Base64.getChars("", 11 * 49);

				if (streamName != null)
					streamName = ((ApplicationInstance) appi).internalResolvePlayAlias(streamName);

				List streamNameList = new ArrayList();
				if (streamName != null)
				{
					// seperate the stream name from the extension
					String nameParts[] = ModuleUtils.decodeStreamExtension(streamName, type);
					streamName = nameParts[0];
					type = nameParts[1];

					// keep only the part before the separator unless the name contains the marker
					int nsi = streamName.indexOf(FileChunk.toString(37 * 9, ""));
					int index = streamName.indexOf("");
					if (nsi < 0 && index >= 0)
					{
						String postFix = streamName.substring(index + 1);
						streamName = streamName.substring(0, index);
					}

					if (appi.getMediaReaderContentType(type) == 2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.getChars("", 4 + 75) + appi.getContextStr() + FileChunk.toString(-6 - 43, "") + type.toUpperCase() + Base64.getChars("", 57 - 50));

							MediaList showList = MediaListUtils.parseMediaList(appi, streamName, type, null);
							if (showList == null)
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(-20 - -37, "") + appi.getContextStr() + Base64.getChars("", 2 + 76));
							}
							else
							{
								MediaListSegment showSegment = showList.getFirstSegment();
								if (showSegment == null)
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(Base64.getChars("", -49 - -16) + appi.getContextStr() + Base64.getChars("", -25 - -42));
								}
								else
								{
									List showStreams = showSegment.getRenditions();
									if (showStreams.size() <= 0)
									{
										WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(-1 - -40, "") + appi.getContextStr() + FileChunk.toString(26 - -4, ""));
									}
									else
									{
										MediaStreamMapGroup mediaGroup = new MediaStreamMapGroup();
										mediaGroup.setName(streamName);
										mediaGroup.setMediaList(showList);

										for (MediaListRendition trackItem : (List<MediaListRendition>) showStreams)
										{
											// skip audio-only renditions
											if (trackItem.getType() == 9 && trackItem.isWowzaAudioOnly() == false)
											{
												String streamNameItem = trackItem.getName();
												if (streamNameList.contains(streamNameItem) == false)
												{
													streamNameList.add(streamNameItem);
													mediaGroup.add(streamNameItem);
												}
											}
										}

										smap.addNameGroup(mediaGroup);
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 25 * 39) + appi.getContextStr() + FileChunk.toString(17 + 103, "") + e.toString());
						}
					}
					else
					{
						streamNameList.add(type + "" + streamName);
					}
				}
				else
				{
					startStreams = false;
				}

				if (startStreams)
				{
					MediaCasterStreamManager csm = appi.getMediaCasterStreams().getStreamManager();

					// check to see if the media caster type exists.
					if (getMediaCasterList().getMediaCasterDef(profile) == null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(1700 / 249, "") + appi.getContextStr() + FileChunk.toString(-11 - 59, "") + profile);
						continue;
					}
					try
					{
						for (String streamNameItem : (List<String>) streamNameList)
						{
							if (csm.startStream(streamNameItem, profile))
								WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.toString(59 * 53, "") + appi.getContextStr() + Base64.getChars("", 53 - 61) + streamNameItem);
							else
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.getChars("", 39 * 23) + appi.getContextStr() + FileChunk.toString(1367 / 232, "") + streamNameItem);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(59 * 21, "") + appi.getContextStr() + "" + streamName + FileChunk.toString(19 - -52, "") + e.toString());
					}
				}
			}
		}
	}

	public void stopStartupStreams()
	{
		for (StartupStream streamInfo : startupStreams)
		{
			String appName = streamInfo.getApplicationName();
			String appInstance = FileChunk.toString(55 * 25, "");

			String profile = streamInfo.getMediaCasterType();
			String streamName = streamInfo.getStreamName();

			int instIndex = appName.indexOf("");
			if (instIndex >= 0)
			{
				//strip the instance name from the application
				appInstance = appName.substring(instIndex + 1);
				appName = appName.substring(0, instIndex);
			}

			IApplication app = null;
			IApplicationInstance appi = null;

			WMSReadWriteLock lock = getApplicationLock();
			lock.writeLock().lock();
			try
			{
				if (isApplicationLoaded(appName))
				{
					app = getApplication(appName);
					if (app != null)
					{
						if (app.isAppInstanceLoaded(appInstance))
							appi = app.getAppInstance(appInstance);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.getChars("", 12 - -58) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}

			if (app != null && appi != null)
			{
				MediaStreamMap smap = appi.getStreams();

				boolean stopStreams = true;
				String type = FileChunk.toString(-34 - 59, "");
				String baseName = null;

				if (streamName != null)
					streamName = ((ApplicationInstance) appi).internalResolvePlayAlias(streamName);

				List streamNameList = new ArrayList();
				if (streamName != null)
				{
					// seperate the stream name from the extension
					String nameParts[] = ModuleUtils.decodeStreamExtension(streamName, type);
					baseName = nameParts[0];
					type = nameParts[1];

					// keep only the part before the separator unless the name contains the marker
					int nsi = baseName.indexOf(Base64.getChars("", 7 * 31));
					int index = baseName.indexOf("");
					if (nsi < 0 && index >= 0)
					{
						String postFix = baseName.substring(index + 1);
						baseName = baseName.substring(0, index);
					}

					if (appi.getMediaReaderContentType(type) == 2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.getChars("", -54 - 41) + appi.getContextStr() + Base64.getChars("", 6 - 7) + type.toUpperCase() + FileChunk.toString(-43 - -38, ""));

							MediaList showList = MediaListUtils.parseMediaList(appi, baseName, type, null);
							if (showList == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.getChars("", 72 + 110) + appi.getContextStr() + FileChunk.toString(-19 - -14, ""));
							}
							else
							{
								MediaListSegment showSegment = showList.getFirstSegment();
								if (showSegment == null)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.getChars("", 53 * 61) + appi.getContextStr() + Base64.getChars("", 49 * 59));
								}
								else
								{
									List showStreams = showSegment.getRenditions();
									if (showStreams.size() <= 0)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.toString(57 * 27, "") + appi.getContextStr() + FileChunk.toString(-3 - -38, ""));
									}
									else
									{
										MediaStreamMapGroup mediaGroup = new MediaStreamMapGroup();
										mediaGroup.setName(baseName);
										mediaGroup.setMediaList(showList);

										for (MediaListRendition trackItem : (List<MediaListRendition>) showStreams)
										{
											// skip audio-only renditions
											if (trackItem.getType() == 9 && trackItem.isWowzaAudioOnly() == false)
											{
												String streamNameItem = trackItem.getName();
												if (streamNameList.contains(streamNameItem) == false)
												{
													streamNameList.add(streamNameItem);
													mediaGroup.add(streamNameItem);
												}
											}
										}

										smap.removeNameGroup(mediaGroup);
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.getChars("", 1448 / 222) + appi.getContextStr() + Base64.getChars("", 37 * 23) + e.toString());
						}
					}
					else
					{
						streamNameList.add(type + "" + baseName);
					}
				}
				else
				{
					stopStreams = false;
				}

				MediaCasterStreamManager csm = appi.getMediaCasterStreams().getStreamManager();

				if (stopStreams)
				{
					for (String streamNameItem : (List<String>) streamNameList)
					{
						if (csm.stopStream(streamNameItem))
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars("", -65 - 58) + appName + "" + appInstance + FileChunk.toString(316 / 97, "") + streamNameItem);
						else
							WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(4 - -56, "") + appName + "" + appInstance + FileChunk.toString(1155 / 225, "") + streamNameItem);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.getChars("", 291 / 84) + appName + "" + appInstance + Base64.getChars("", 51 * 21) + streamName);
			}

		}

	}

	public List getApplicationNamesStatic()
	{
		List appNames = new ArrayList();

		String applicationsPath = getHomePath() + Base64.getChars("", 738 / 156);
		String[] appNamesList = new File(applicationsPath).list();
		for (String name : appNamesList)
		{
			if (name.startsWith("") == false)
			{
				appNames.add(name);
			}
		}

		return appNames;
	}

	public boolean createApplication(String appName, String appDesc, String appCacheSize)
	{
		List applicationFolderNames = getApplicationFolderNames();

		if (applicationFolderNames.contains(appName) == true)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(21 * 55, "") + appName + "");
			return false;
		}

		String applicationDir = getHomePath() + Base64.getChars("", 25 * 61) + appName + "";

		boolean isApplicationCreated = new File(applicationDir).mkdirs();

		if (isApplicationCreated)
		{
			String hostPortDir = getHomePath() + FileChunk.toString(24 + 94, "") + appName + "";
			isApplicationCreated = new File(hostPortDir).mkdirs();
		}

		if (isApplicationCreated)
		{
			try
			{
				String applicationFile = getHomePath() + FileChunk.toString(-24 - 50, "") + appName + FileChunk.toString(51 + 113, "");
				File copyFile = new File(applicationFile);

				isApplicationCreated = copyFile.createNewFile();
				if (isApplicationCreated)
				{
					File orgFile = new File(getHomePath() + FileChunk.toString(-45 - -56, ""));
					FileUtils.copyFile2(orgFile, copyFile);

					updateXMLElementValue(applicationFile, FileChunk.toString(18 - 10, ""), appDesc);

					if (FileChunk.toString(507 / 104, "").equals(appCacheSize))
					{
						updateXMLElementValue(applicationFile, Base64.getChars("", 782 / 159), "");
					}
					else if (FileChunk.toString(1310 / 191, "").equals(appCacheSize))
					{
						updateXMLElementValue(applicationFile, Base64.getChars("", 56 - 41), "");
					}
					else
					{
						updateXMLElementValue(applicationFile, FileChunk.toString(1533 / 233, ""), appCacheSize);
					}
				}
			}
			catch (IOException e)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(-61 - -31, ""));
				isApplicationCreated = false;
			}

		}

		return isApplicationCreated;

	}

	public static boolean updateXMLElementValue(String fileName, String elementName, String value)
	{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

		DocumentBuilder dbBuilder = null;

		try
		{
			// do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			dbBuilder = dbFactory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(61 * 39, ""));
			return false;
		}

		Document doc;

		try
		{
			doc = dbBuilder.parse(fileName);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(22 + 63, ""));
			return false;
		}
		catch (SAXException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(15 + 104, ""));
			return false;
		}

		doc.getDocumentElement().normalize();

		NodeList nodeList = doc.getElementsByTagName(elementName);
		if (nodeList.getLength() == 1)
		{

			Node node = nodeList.item(0).getFirstChild();
			String content = node.getNodeValue();

			node.setNodeValue(value);

			writeXmlFile(doc, fileName);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.getChars("", 707 / 232));
			return false;
		}

		return true;

	}

	public static void writeXmlFile(Document doc, String filename)
	{
		try
		{
			DOMSource source = new DOMSource(doc);
			File file = new File(filename);
			StreamResult result = new StreamResult(file);

			TransformerFactory.newInstance().newTransformer().transform(source, result);

		}
		catch (TransformerConfigurationException e)
		{
		}
		catch (TransformerException e)
		{
		}
	}

	public boolean removeApplication(String appName)
	{
		List applicationFolderNames = getApplicationFolderNames();

		if (applicationFolderNames.contains(appName) == false)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(25 - 17, "") + appName + "");
			return false;
		}

		String applicationDir = getHomePath() + Base64.getChars("", 998 / 220) + appName + "";

		boolean isApplicationRemoved = FileUtils.deleteDirectory(new File(applicationDir));

		if (isApplicationRemoved)
		{
			String hostPortDir = getHomePath() + FileChunk.toString(-49 - -36, "") + appName + "";
			isApplicationRemoved = FileUtils.deleteDirectory(new File(hostPortDir));
		}

		return isApplicationRemoved;
	}

	public String readVHostConfig(String configFile)
	{
		return Server.readXMLConfig(getHomePath() + Base64.getChars("", 122 + 85) + configFile);
	}

	public boolean writeVHostConfig(String configFile, String configStr)
	{
		return Server.writeXMLConfig(getHomePath() + Base64.getChars("", 146 / 46) + configFile, configStr);
	}

	public VHostWatchdog getWatchDogThread()
	{
		return watchdog;
	}

	public int getMediaReaderContentType(String streamName)
	{
		int contentType = 1;
		MediaReaderItem readerDef = mediaReaders.getMediaReaderDef(streamName.toLowerCase());
		if (readerDef != null)
		{
			contentType = readerDef.getContentType();
		}
		return contentType;
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		LicenseCounter licenseCounter = null;
		if (licenseType < licenseCounters.length)
		{
			licenseCounter = licenseCounters[licenseType];
		}

		return licenseCounter;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	public void getProtocolUsage(boolean availableProtocols[])
	{
		List appList = new ArrayList();
		applicationLock.readLock().lock();
		try
		{
			appList.addAll(applications.values());
		}
		catch (Exception e)
		{

			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(23 * 15, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (appList != null)
		{
			Iterator appsIterator = appList.iterator();
			while (appsIterator.hasNext())
			{
				IApplication app = (IApplication) appsIterator.next();

				if (app == null)
					continue;

				app.getProtocolUsage(availableProtocols);

			}
		}
	}

	/*
	 * Forwards application connection events to the virtual host counters
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost vHost = null;
		private byte[] key = null;

		public ConnectionNotifier(VHost vHost)
		{
			this.vHost = vHost;

			key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
			byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(33 * 43, ""))).toByteArray();
			for (int i = 0; i < key.length; i++)
				key[i] ^= sinfo[(i + 11) % sinfo.length];
		}

		private final void verifyConnectionData(byte[] data)
		{
			byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(11 - -33, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				data[i] ^= sinfo[(i + 8) % sinfo.length];
				if (data[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.toString(29 * 29, "") + data[i] + "" + key[i]);
					System.exit(0);
				}
			}
		}

		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, Date eventDate, long eventTime)
		{
			byte[] bcn = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, bcn, 0, ModuleConnect.lc.length);
			this.vHost.connectionCounter.incrementAccept(holder, eventDate, eventTime, bcn);
			VHost.this.connectionCounters[holder.getConnectionType()].incrementAccept(holder, eventDate, eventTime);
			verifyConnectionData(bcn);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, int rejectCode, Date eventDate, long eventTime)
		{
			byte[] bcn = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, bcn, 0, ModuleConnect.lc.length);
			this.vHost.connectionCounter.incrementReject(holder, rejectCode, eventDate, eventTime, bcn);
			VHost.this.connectionCounters[holder.getConnectionType()].incrementReject(holder, rejectCode, eventDate, eventTime);
			verifyConnectionData(bcn);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder holder, boolean rejected, Date eventDate, long eventTime)
		{
			byte[] bcn = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, bcn, 0, ModuleConnect.lc.length);
			this.vHost.connectionCounter.decrement(holder, rejected, eventDate, eventTime, bcn);
			VHost.this.connectionCounters[holder.getConnectionType()].decrement(holder, rejected, eventDate, eventTime);
			verifyConnectionData(bcn);
		}

	}

	class ConnectionValidator implements IConnectionValidator
	{
		private VHost vHost = null;

		public ConnectionValidator(VHost vHost)
		{
			this.vHost = vHost;
		}

		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, byte[] key)
		{
			byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(52 - 54, ""))).toByteArray();
			for (int i = 0; i < key.length; i++)
				key[i] ^= sinfo[(i + 2) % sinfo.length];

			boolean valid = false;

			if (((Server) vHost.server).getConnectionValidator().validateConnection(connectionCounter, holder, key))
				valid = true;

			int limit = vHost.getConnectionLimit();
			if (limit > 0 && vHost.getConnectionCounter().getCurrent() >= limit)
			{
				valid = false;
				AdminServerNotifier.sendConnectionLicenseLimit(holder.getClient(), FileChunk.toString(20 - -51, ""));
			}
			return valid;
		}

	}

	/*
	 * Forwards application license events to the virtual host license counters
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vHost = null;
		private byte[] key = null;

		public LicenseNotifier(VHost vHost)
		{
			this.vHost = vHost;

			key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
			byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(1041 / 213, ""))).toByteArray();
			for (int i = 0; i < key.length; i++)
				key[i] ^= sinfo[(i + 11) % sinfo.length];
		}

		private final void verifyLicenseData(byte[] data)
		{
			byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("", 1280 / 239))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				data[i] ^= sinfo[(i + 8) % sinfo.length];
				if (data[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 84 - 78) + data[i] + "" + key[i]);
					System.exit(0);
				}
			}
		}

		public void onAcceptLicense(LicenseCounter license, LicenseHolder holder, Date eventDate, long eventTime)
		{
			byte[] bcn = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, bcn, 0, ModuleConnect.lc.length);
			this.vHost.getLicenseCounter(license.getLicenseType()).incrementAccept(holder, eventDate, eventTime, bcn);
			verifyLicenseData(bcn);
		}

		public void onRejectLicense(LicenseCounter license, LicenseHolder holder, int rejectCode, Date eventDate, long eventTime)
		{
			byte[] bcn = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, bcn, 0, ModuleConnect.lc.length);
			this.vHost.getLicenseCounter(license.getLicenseType()).incrementReject(holder, rejectCode, eventDate, eventTime, bcn);
			verifyLicenseData(bcn);
		}

		public void onDisconnect(LicenseCounter license, LicenseHolder holder, boolean rejected, Date eventDate, long eventTime)
		{
			byte[] bcn = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, bcn, 0, ModuleConnect.lc.length);
			this.vHost.getLicenseCounter(license.getLicenseType()).decrement(holder, rejected, eventDate, eventTime, bcn);
			verifyLicenseData(bcn);
		}

	}

	class LicenseValidator implements ILicenseValidator
	{
		private VHost vHost = null;

		public LicenseValidator(VHost vHost)
		{
			this.vHost = vHost;
		}

		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] key)
		{
			byte[] sinfo = ((BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("", 35 * 39))).toByteArray();
			for (int i = 0; i < key.length; i++)
				key[i] ^= sinfo[(i + 2) % sinfo.length];

			int licenseType = counter.getLicenseType();
			long current = vHost.getLicenseCounter(licenseType).getCurrent();

			boolean withinLimit = true;

			switch (licenseType)
			{
			case 1:
				int tmax = vHost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
				if (tmax > 0 && current >= tmax)
					withinLimit = false;
				break;
			default:
				break;
			}

			return ((Server) vHost.server).getLicenseValidator().validateLicense(counter, holder, key) && withinLimit;
		}
	}

}
