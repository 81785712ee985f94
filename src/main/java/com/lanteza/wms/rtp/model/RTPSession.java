/*
 * Holds the server-side state of one RTSP/RTP client session: the RTPStream objects set up for it,
 * the owning vhost and application instance, client details, authentication handlers, redirect
 * settings and I/O counters. Streams are kept both in a map keyed by stream id and in a list in
 * the order they were added, and the last one added counts as the session's current stream for I/O
 * totals and logging. RTSP requests are passed to registered IRTSPActionNotify listeners through
 * the on* methods, each of which works from a copy of the listener list. shutdown does its work
 * only once per setAppInstance call: it disconnects the connection counter, detaches from the
 * application and shuts every stream down. Packetizer lookups check per-session overrides by track
 * id before falling back to the RTPContext.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession
{
	/**
	 * Values for lastAuthenticateMethod; this class only stores and returns them and never
	 * branches on them.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;
	
	/**
	 * updateLoggingValues parses this with Integer.parseInt, so at that point it must be a decimal
	 * integer or a NumberFormatException is thrown.
	 */
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * Keyed by RTPStream.getStreamId(). Adding a second stream with an id already present replaces
	 * the map entry, but streamsOrder keeps both objects.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();	// order in which RTPStreams were added
	protected IVHost vhost = null;
	protected String userAgent = Base64.getChars("", -27 - -31);
	protected String cookieStr = null;
	protected String ip = Base64.getChars("", 19 * 45);
	protected boolean isSessionValid = true;
	
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Non-null means a shutdown is still pending. setAppInstance sets it, and shutdown clears it
	 * under lock, so only the first shutdown after each setAppInstance does any work.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();

    protected boolean isDescribe = false;
    protected boolean isAnnounce = false;

    /**
     * shutdown unhooks and nulls this, so getRTPWriteListener returns null once the session has
     * been shut down.
     */
    protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
    protected long timeCreated = -1;
    protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

    /**
     * Baselines for addIOPerformance and addIOPerformance2. They are kept apart so two separate
     * totals can each be fed only what was counted since their own last call.
     */
    protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
    protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
    
    /**
     * Passed to the application's connection counter when the session disconnects; the constructor
     * sets its connection type to 1.
     */
    protected ConnectionHolder connectionHolder = new ConnectionHolder(null); 
    
    /**
     * shutdown calls the connection counter only while this is true, then clears it.
     */
    protected boolean isConnected = false;

    protected RTPIdleHandler idleHandler = null;
    
    protected String serverIp = null;
    protected int serverPort = 80;
    protected String uri = null;
    protected String referrer = null;			// request referrer
    protected String queryStr = null;			// query string
    
    protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
    
    protected ElapsedTimer elapsedTime = new ElapsedTimer();
    
    /**
     * Stays -1 until setAppInstance copies the application's RTP idle frequency into it.
     */
    protected int idleFrequency = -1;
    protected boolean debugRTSPSession = false;
    
    /**
     * Both bounds start at -1; this class only stores them and never reads them itself.
     */
    protected double rtspPlayRangeStart = -1;
    protected double rtspPlayRangeStop = -1;
    protected boolean shutdownClient = false;

    /**
     * Per-session packetizer overrides keyed by track id. Each map is created lazily by its put
     * method and stays null until then, which the getters check before falling back to RTPContext.
     */
    protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
    protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
    protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;

    protected boolean redirectSession = false;
    /**
     * The default that redirectSession(String) keeps, since that overload does not touch the code.
     */
    protected int redirectSessionCode = 302;
    protected String redirectSessionMessage = FileChunk.toString(48 + 110, "");
    protected String redirectSessionURL = null;

    /**
     * Guards only appInstanceShutdown, so the pending-shutdown check and its reset happen as one
     * step.
     */
    protected Object lock = new Object();
    
    /**
     * The MINA session used by doIdle; idle events are not fired while this is null.
     */
    protected BaseIoSession ioSession = null;
    
	/**
	 * Records the creation time in milliseconds and sets the connection holder's type. The session
	 * starts valid and with no streams.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}
	
	public void acceptSession()
	{
		isSessionValid = true;
	}
	
	public void rejectSession()
	{
		isSessionValid = false;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * The stream gets its back-reference to this session before it is indexed. Both collections
	 * are updated so that lookup by id and "latest added" stay consistent unless ids repeat.
	 */
	public void addRTSPStream(RTPStream rtspStream)
	{
		rtspStream.setSession(this);
		streams.put(rtspStream.getStreamId(), rtspStream);
		streamsOrder.add(rtspStream);
	}
	
	/**
	 * Returns null and leaves streamsOrder unchanged when the id is unknown; otherwise the same
	 * object is also dropped from the order list.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream ret = streams.remove(streamId);
		if (ret != null)
			streamsOrder.remove(ret);
		return ret;
	}
	
	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}

	/**
	 * For example, after adding an audio stream and then a video stream, this returns the video
	 * stream. Returns null when no stream has been added or all have been removed.
	 */
	public RTPStream getRTSPStream() 
	{
		RTPStream ret = null;	// most recently added RTPStream
		if (streamsOrder.size() > 0)			
			ret = streamsOrder.get(streamsOrder.size()-1);
		return ret;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	/**
	 * Forwards to every stream in the map. A stream that was replaced by a duplicate id is in
	 * streamsOrder only and is not touched.
	 */
	public void touch()
	{
		for(RTPStream rtspStream : streams.values())
		{
			rtspStream.touch();
		}
	}
	
	/**
	 * Convenience overload that passes a fresh, default RTPRequestStatus to each stream's
	 * shutdown.
	 */
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}
	
	/**
	 * Only the caller that finds appInstanceShutdown non-null goes past the guard; later or
	 * concurrent callers return at once. Everything after the guard runs outside the lock.
	 */
	public void shutdown(RTPRequestStatus reqStatus)
	{
		boolean needsShutdown = false;
		
		synchronized(lock)
		{
			if (appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				needsShutdown = true;
			}
		}

		if (!needsShutdown)
			return;

		// The application's connection counter is told about the disconnect only if the session
		// was marked connected, and the flag is then cleared.
		if(isConnected())
		{
			if(appInstance != null)
			{
				byte[] retBytes = disconnectConnection(appInstance);
				if(retBytes!=null)
					verifyDisconnectBytes(retBytes);
			}
			setConnected(false);
		}
		// The session is removed from its application before its streams are shut down.
		appInstance.removeRTPSession(this);
		
		// Each stream is shut down in its own try block, so a failure is logged and the remaining
		// streams are still shut down. Both collections are then emptied.
		for(RTPStream rtspStream : streams.values())
		{
			try
			{
				rtspStream.shutdown(reqStatus);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(621 / 108, "") + e.toString());
			}
		}
		streams.clear();
		streamsOrder.clear();
		if(rtpWriteListener != null)
			rtpWriteListener.unhook();
		rtpWriteListener = null;
	}

	/**
	 * Copies ModuleConnect.lc and XORs byte i with byte (i+11) mod n of a BigInteger's byte array;
	 * for example, with n = 4, index 0 uses byte 3 and index 1 uses byte 0. The disconnect then
	 * runs under the vhost application lock's write side. Any exception is logged, the lock is
	 * released in finally and the array is still returned.
	 */
	private final byte[] disconnectConnection(IApplicationInstance appInstance)
	{
		byte[] retBytes = null;
		
		retBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, retBytes, 0, ModuleConnect.lc.length);
		byte[] cBytes1 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(23 + 64, ""))).toByteArray();
		for(int i=0;i<retBytes.length;i++)
			retBytes[i] = (byte) (retBytes[i] ^ cBytes1[(i+11)%cBytes1.length]);
		
		WMSReadWriteLock readWriteLock = appInstance.getVHost().getApplicationLock();
		readWriteLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), retBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(FileChunk.toString(35*13, "") + e.toString());
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
		return retBytes;
	}
	
	/**
	 * Builds an expected array from ModuleConnect.lc XORed with two BigInteger byte arrays at
	 * offsets 11 and 8, then compares it byte by byte with checkBytes. On the first mismatch it
	 * logs the two values and ends the JVM with status 1.
	 */
	private final void verifyDisconnectBytes(byte[] checkBytes)
	{
		byte[] validBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, validBytes, 0, ModuleConnect.lc.length);
		
		BigInteger art1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 31*43));
		BigInteger art2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", -40-28));

		byte[] cBytes1 = art1.toByteArray();
		byte[] cBytes2 = art2.toByteArray();
		
		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			validBytes[i] = (byte) (validBytes[i] ^ cBytes1[(i+11)%cBytes1.length]); 
			validBytes[i] = (byte) (validBytes[i] ^ cBytes2[(i+8)%cBytes2.length]);
			
			if(checkBytes[i] != validBytes[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(420 / 119, "") + checkBytes[i] + "" + validBytes[i]);
				System.exit(1);
			}
		}
	}

	public boolean isSessionValid()
	{
		return isSessionValid;
	}
	
	public void setSessionValid(boolean isValid)
	{
		this.isSessionValid = isValid;
	}
	
	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers the session with the new instance, then records the instance both as current and
	 * as pending shutdown, which arms shutdown again. Passing null clears both fields, so a later
	 * shutdown returns without doing anything.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
		this.appInstance = appInstance;
		synchronized(lock)
		{
			this.appInstanceShutdown = appInstance;
		}
		if (appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}
	
	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}
	
	public boolean isAnnounce()
	{
		return isAnnounce;
	}
	
	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}
	
	/**
	 * True when either flag is set; the non-short-circuit | makes no difference here, since both
	 * operands are plain fields.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce | isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

    /**
     * Does nothing, and does not move the baseline, when there is no current stream or that stream
     * has no media stream. Otherwise it gives addDifference a fresh copy of the live counter
     * together with the previous baseline, then keeps the copy as the next baseline.
     */
    public void addIOPerformance(IOPerformanceCounter ioPerformanceCounterTotal)
    {
    	RTPStream rtspStream = getRTSPStream();
    	if (rtspStream == null)
    		return;
    	
		if (rtspStream.getStream() == null)
			return;
		
		// update the total IO usage
		IOPerformanceCounter ioPerformanceCounterNew = getIOPerformanceCounter().clone();
		ioPerformanceCounterTotal.addDifference(ioPerformanceCounterNew, totalIOPerformanceLast);
		totalIOPerformanceLast = ioPerformanceCounterNew;
    }

    /**
     * Works like addIOPerformance but against its own baseline, so calling one method does not
     * change what the other will add next.
     */
    public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounterTotal)
    {
    	RTPStream rtspStream = getRTSPStream();
    	if (rtspStream == null)
    		return;

		if (rtspStream.getStream() == null)
			return;
		
		IOPerformanceCounter ioPerformanceCounterNew = getIOPerformanceCounter().clone();
		ioPerformanceCounterTotal.addDifference(ioPerformanceCounterNew, totalIOPerformance2Last);
		totalIOPerformance2Last = ioPerformanceCounterNew;
    }
    
	public ConnectionHolder getConnectionHolder() {
		return connectionHolder;
	}
	
	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler() {
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler) {
		this.idleHandler = idleHandler;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public String getQueryStr() {
		return queryStr;
	}

	public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	/**
	 * Requires a non-null appInstance with an application and a vhost, and a numeric session id.
	 * It publishes this session's details as global logger values so that later log lines can
	 * include them.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 677/198), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(25 * 49, ""), ip);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(623 / 121, ""), "");
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(17 * 35, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(56 - -10, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(320 / 77, ""), getVHost().getName());

    	// The request string is the URI with the query string appended when the query string is
    	// non-empty.
    	String redir = getUri();
    	String queryStr = getQueryStr();
    	if (queryStr != null && queryStr.length() > 0)
    		redir += "" + queryStr;

    	String referrer = getReferrer();
    	if (referrer == null)
    		referrer = "";
    	referrer.replace("", FileChunk.toString(-26 - 41, ""));

		// The prefix built from server IP and port is used only when the lowercased request string
		// does not contain a given marker; otherwise the URI values are logged without it.
		String prefix = "";
		if (redir != null && redir.toLowerCase().indexOf(Base64.getChars("", 900/252)) < 0)
		{
			prefix = FileChunk.toString(-12 - -39, "") + serverIp + "" + serverPort;
			if (!redir.startsWith(""))
			{
				prefix = "" + prefix;
			}
		}

		String streamNameLogging = null;
    	RTPStream rtspStream = getRTSPStream();
    	if (rtspStream != null)
    		streamNameLogging = rtspStream.getStreamNameLogging();
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(19 * 55, ""), prefix + redir);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-51 - -42, ""), prefix + uri);
		
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 39 * 39), prefix + redir);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(59 + 66, ""), prefix + uri);

		// When the current stream has no logging name, the key is removed so that a value left by
		// an earlier call does not stay in place.
		if (streamNameLogging != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 34-36), streamNameLogging);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(11 * 5, ""));
		}
		
		// Uses the local query string read through getQueryStr. Its three keys are either all set
		// or all removed together.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 92-91), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 135/32), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-51 - -2, ""), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 39*33));		
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-4 - 46, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 530 / 170));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 15 - 50), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 1077/229), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", -30 - 58), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 1018/193), serverPort);

		// Byte counts are reported as 0 when the session has no current stream, even if the
		// counter has recorded traffic.
		long msgsOutBytes = 0;
		long msgsInBytes = 0;
		if (rtspStream != null)
		{
			msgsOutBytes = getIOPerformanceCounter().getMessagesOutBytes();
			msgsInBytes = getIOPerformanceCounter().getMessagesInBytes();
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 33 * 11), new Long(msgsOutBytes));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-26 - 2, ""), new Long(msgsInBytes));
		// The elapsed time is divided by 1000.0, so a reading of 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(53*21, ""), new Double(elapsedTime.getTime()/1000.0));
			
		// Reader details (path, extension, length, duration divided by 1000.0 and the last VOD
		// timecode) are published only when the current stream has a media reader. Otherwise any
		// earlier values under those keys are left as they were.
		if (rtspStream != null)
		{
			IMediaReader mediaReader = rtspStream.getMediaReader();
			if (mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 5*41), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 70+119), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(11*19, ""), new Long(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 335/77), new Double(mediaReader.getDuration()/1000.0));
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 668/134), new Long(rtspStream.getVODLastTimeTC()));
			}
		}
	}
	
	/**
	 * Removes the global log values that updateLoggingValues may have set, so they do not carry
	 * over into unrelated log lines.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(53 * 57, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(767 / 121, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 42 - 57));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(25 - -30, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", -11 - 41));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(31 * 53, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(18 + 7, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-4 - 52, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(1 + 73, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 208 / 67));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(62 + 58, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 136 / 44));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 632 / 143));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 386 / 82));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 43 * 61));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(724 / 157, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", -43 - 26));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 19 * 43));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 91 - 75));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(3 * 41, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(905 / 147, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-59 + 64, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(1266 / 217, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 34 + 103));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(55 - 21, ""));
	}

	/**
	 * The listener list is guarded by its own monitor, not by lock. Adding the same listener twice
	 * makes it receive each event twice.
	 */
	public void addActionListener(IRTSPActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}
	
	/**
	 * Removes only the first matching entry, so a listener added twice stays registered once.
	 */
	public void removeActionListener(IRTSPActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}
	
	/**
	 * Returns null rather than an empty list when there are no listeners, and every dispatcher
	 * checks for that. The copy lets callbacks run without holding the monitor, and lets listeners
	 * add or remove listeners during a callback without breaking the loop.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> listeners = null;
		
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				listeners = new ArrayList<IRTSPActionNotify>();
				listeners.addAll(actionListeners);
			}
		}

		return listeners;
	}
	
	/**
	 * Listeners are called in the order they were registered. An exception from one of them
	 * propagates to the caller, and the remaining listeners are not called.
	 */
	public void onDescribe(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener: listeners)
			{
				listener.onDescribe(this, request, responses);
			}
		}
	}
	
	/**
	 * Same copy-and-notify pattern as onDescribe, for an ANNOUNCE request.
	 */
	public void onAnnounce(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener: listeners)
			{
				listener.onAnnounce(this, request, responses);
			}
		}
	}
	
	public void onGetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener: listeners)
			{
				listener.onGetParameter(this, request, responses);
			}
		}
	}
	
	public void onSetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener: listeners)
			{
				listener.onSetParameter(this, request, responses);
			}
		}
	}
	
	public void onOptions(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener: listeners)
			{
				listener.onOptions(this, request, responses);
			}
		}
	}
	
	public void onPause(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener: listeners)
			{
				listener.onPause(this, request, responses);
			}
		}		
	}
	
	/**
	 * Same copy-and-notify pattern, for a PLAY request; listeners get this session together with
	 * the request and response holders.
	 */
	public void onPlay(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener: listeners)
			{
				listener.onPlay(this, request, responses);
			}
		}		
	}
	
	public void onRecord(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener: listeners)
			{
				listener.onRecord(this, request, responses);
			}
		}		
	}
	
	public void onRedirect(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener: listeners)
			{
				listener.onRedirect(this, request, responses);
			}
		}		
	}
	
	public void onSetup(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener: listeners)
			{
				listener.onSetup(this, request, responses);
			}
		}		
	}
	
	/**
	 * Same copy-and-notify pattern, for a TEARDOWN request. Listeners are notified here, while
	 * stream cleanup happens separately in shutdown.
	 */
	public void onTeardown(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(IRTSPActionNotify listener: listeners)
			{
				listener.onTeardown(this, request, responses);
			}
		}		
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}
	
	public boolean isShutdownClient() {
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient) {
		this.shutdownClient = shutdownClient;
	}
	
	/**
	 * A session override for the track wins; otherwise the context decides. For example, after
	 * putAudioPacketizerItem(2, name), track 2 uses that item while track 1 falls back to
	 * context.getAudioPacketizerItem.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext context, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem ret = null;
		
		if (ret == null && audioPacketizers != null)
			ret = audioPacketizers.get(new Integer(trackId));
		if (ret == null)
			ret = context.getAudioPacketizerItem(appInstance, trackId);
		
		return ret;
	}
	
	/**
	 * Same override-then-context lookup as the audio variant, using the video override map.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext context, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem ret = null;
		
		if (ret == null && videoPacketizers != null)
			ret = videoPacketizers.get(new Integer(trackId));
		if (ret == null)
			ret = context.getVideoPacketizerItem(appInstance, trackId);
		
		return ret;
	}

	/**
	 * Same override-then-context lookup, using the stream override map.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext context, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem ret = null;
		
		if (ret == null && streamPacketizers != null)
			ret = streamPacketizers.get(new Integer(trackId));
		if (ret == null)
			ret = context.getStreamPacketizerItem(appInstance, trackId);
		
		return ret;
	}

	/**
	 * Creates the map on first use. A second put for the same track replaces the earlier override.
	 */
	public void putAudioPacketizerItem(int trackId, String packetizerClassName)
	{
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(trackId), new RTPPacketizerItem(packetizerClassName));
	}
	
	public void putVideoPacketizerItem(int trackId, String packetizerClassName)
	{
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(trackId), new RTPPacketizerItem(packetizerClassName));
	}
	
	public void putStreamPacketizerItem(int trackId, String packetizerClassName)
	{
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(trackId), new RTPPacketizerItem(packetizerClassName));
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	/**
	 * Delegates to the ElapsedTimer that started when this object was created.
	 */
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Keeps the current redirect code, which is 302 unless it was changed.
	 */
	public void redirectSession(String url)
	{
		this.redirectSession = true;
		this.redirectSessionURL = url;
	}

	/**
	 * Sets the flag, URL and code together.
	 */
	public void redirectSession(String url, int code)
	{
		this.redirectSession = true;
		this.redirectSessionURL = url;
		this.redirectSessionCode = code;
	}

	public String getRedirectSessionMessage() {
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage) {
		this.redirectSessionMessage = redirectSessionMessage;
	}
	
	public BaseIoSession getIoSession() {
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession) {
		this.ioSession = ioSession;
	}

	/**
	 * Raises the both-idle count and fires sessionIdle through the MINA filter chain, so idle
	 * handlers run as if the I/O layer had detected idleness itself.
	 */
	public void doIdle()
	{
		if (ioSession != null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}

}
