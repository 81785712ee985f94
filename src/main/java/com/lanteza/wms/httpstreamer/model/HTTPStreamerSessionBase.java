/*
 * Keeps the state of one client session that serves a media stream over HTTP. The state covers
 * request details taken from an IHTTPRequest, the bound application instance and IMediaStream,
 * timeout and activity flags, redirect settings, extra response headers, stream domain strings and
 * per-stream file info. Most mutable flags, the user header map and the file info map are guarded
 * by the shared lock object. The stream name parts map and the stream domain set are synchronized
 * on themselves. Callers fill the session through extractHTTPRequestInfo and setters, refresh it
 * with touch, poll isTimeout, and end it with shutdown. updateLoggingValues and clearLoggingValues
 * bracket log calls by putting and removing global values in WMSLoggerFactory.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	/**
	 * Formatter used by getHTTPDate; it is fixed to the GMT time zone and the default locale from
	 * SystemUtils, so the output does not depend on the server's local zone.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.toString(7 * 59, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	
	/**
	 * Only read and written under lock, through isValidated and the protected setValidated, so
	 * subclasses decide when a session counts as validated.
	 */
	private boolean validated = false;
	protected String sessionId=null;
	protected int sessionType = 0; 
	protected int sessionProtocol=-1;
	
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	protected boolean timeoutSession = false;
	/**
	 * Limit compared by isTimeout against the time since the last request (or since the first
	 * check), in the same unit as the currentTime values passed in. It only has effect while
	 * timeoutSession is true.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * -1 means touch has never been called; isTimeout then measures from firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Set by the first isTimeout call and left unchanged after that, giving a start point for
	 * sessions that never received a touch.
	 */
	protected long firstCheck = -1;
	
	/**
	 * Monitor shared by the synchronized accessors here and handed out by getLock. The stream
	 * field is read under it in shutdown, but setStream and getStream do not take it.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Baseline snapshot for addIOPerformance; addIOPerformance2 keeps its own baseline in the next
	 * field, so the two callers get deltas that do not disturb each other.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);

	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	
	protected String liveStreamingPacketizer = null;
	
	protected String ipAddress = null;
	
	/**
	 * Synchronized on the map itself, not on lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	
	protected String cookieStr = null;
	protected Map<String, String> httpHeaders = new HashMap<String, String>();
	
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	
	/**
	 * Holds the strings checked by isValidStreamDomainStr; it is synchronized on itself.
	 * addStreamDomainStrs fills it with strings built by getStreamDomainStr, while
	 * addStreamDomainStr stores its argument as given.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();

	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
	protected long playStart = 0;
	protected long playDuration = -1;
	
	protected boolean redirectSession = false;
	/**
	 * Status sent by doSessionRedirect; redirectSession(String) leaves this value in place, so it
	 * stays 302 unless set.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	
	private DvrSessionInfo dvrSessionInfo;
	
	/**
	 * Joins the vhost name, the application instance's context string and the stream name.
	 * addStreamDomainStrs builds the set entries this way, so strings made here match what it
	 * stores.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
	}
	
	/**
	 * Delegates to the shared HTTPStreamerMediaCasterStreamLock with this session's appInstance;
	 * shutdown releases these locks through unlockRepeaterStreams.
	 */
	public void lockRepeaterStreams(List<String> repeaterList, String streamName, String appName, String instanceName)
	{
		mediaCasterStreamLock.lockRepeaterStreams(repeaterList, appInstance, streamName, appName, instanceName);
	}
	
	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return this.connectionHolder;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Records the time of the latest request under lock. From then on isTimeout measures idle time
	 * from this value rather than from firstCheck.
	 */
	public void touch(long currentTime)
	{
		synchronized(lock)
		{
			lastRequest = currentTime;
		}
	}
	
	public long getLastRequest()
	{
		return lastRequest;
	}

	/**
	 * Returns true only when timeoutSession is set and the idle time is strictly greater than
	 * sessionTimeout. With the default 20000, lastRequest = 1000 and currentTime = 21001 gives
	 * 20000 < 20001, so the session has timed out; at currentTime = 21000 it has not. If touch was
	 * never called, the idle time counts from the first isTimeout call.
	 */
	public boolean isTimeout(long currentTime)
	{
		boolean isTimeout = false;

		synchronized(lock)
		{
			if(firstCheck == -1)
				firstCheck = currentTime;
			
			if(timeoutSession)
			{
				if(lastRequest >=0)
				{
					if((currentTime - lastRequest) > sessionTimeout)
						isTimeout = true;
				}
				else
				{
					if((currentTime - firstCheck) > sessionTimeout)
						isTimeout = true;
				}
			}
		}
		return isTimeout;
	}
	
	public void setActive(boolean isActive)
	{
		synchronized(lock)
		{
			this.isActive = isActive;
		}
	}
	
	public boolean isActive()
	{
		synchronized(lock)
		{
			return isActive;
		}
	}

	/**
	 * Has an effect only on VHostWorkerThread threads; on any other thread the call does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
		}
	}

	/**
	 * Tears the session down in a fixed order. The stream and appInstance are read under lock,
	 * then the work runs outside the lock. Each step has its own try block, so a failure is logged
	 * and the later steps still run. The order is: adapter shutdown, repeater unlock, a play log
	 * entry if one was logged, marking the session inactive and clearing the stream, closing the
	 * stream, removing the session from the application instance, removing the stream from the
	 * publish map, and detaching this session from the stream.
	 */
	public void shutdown()
	{
		IMediaStream srcStream = null;
		IApplicationInstance appInstance = null;
		MediaStreamMap streamPubMap = null;
		
		synchronized(lock)
		{
			srcStream = stream;
			appInstance = this.appInstance;
		}
		
		// With no application instance there is no publish map to clean up, and the thread context
		// is not set.
		if(appInstance != null)
		{
			streamPubMap = appInstance.getStreams();
			setThreadContext(appInstance);
		}

		try
		{
			if(httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.toString(45 * 13, ""));
		}
		
		try
		{
			unlockRepeaterStreams();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.getChars("", 36 - 23));
		}

		try
		{
			// The play log entry is written only if isPlayLogged is set. The flag is then cleared
			// so a repeated shutdown does not log a second time.
			if(srcStream != null && isPlayLogged())
			{
				// updateLoggingValues can throw, for example on a non-numeric session id. The
				// surrounding catch turns that into an error log line and shutdown continues.
				this.updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, srcStream, FileChunk.toString(61 * 49, ""), "", 200, srcStream.getName());
				this.clearLoggingValues();
				setPlayLogged(false);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.getChars("", 51 - 17));
		}

		// Cleared under lock before the stream is closed, so callers that check isActive see the
		// session as ended while the cleanup below runs.
		synchronized(lock)
		{
			isActive = false;
			stream = null;
		}
		
		// Everything below needs a stream. A session that never had a stream only runs the adapter
		// shutdown and repeater unlock steps above.
		if(srcStream != null)
		{
			try
			{
				srcStream.close();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.toString(306 / 44, ""));
			}

			if(appInstance != null)
			{
				try
				{
					appInstance.removeHTTPStreamerSession(this);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.getChars("", 11 * 11));
				}
			}

			if(streamPubMap != null)
			{
				try
				{
					this.updateLoggingValues();
					streamPubMap.removeStream(srcStream.getSrc());
					this.clearLoggingValues();
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.getChars("", 28 - -42));
				}
			}
			
			// Runs last and outside any try block, detaching this session from the stream after
			// all other cleanup.
			srcStream.setHTTPStreamerSession(null);
		}
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	public boolean isTimeoutSession()
	{
		synchronized(lock)
		{
			return timeoutSession;
		}
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized(lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		synchronized(lock)
		{
			return sessionTimeout;
		}
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized(lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}
	
	public boolean isValidated()
	{
		synchronized(lock)
		{
			return validated;
		}
	}

	protected void setValidated(boolean validated)
	{
		synchronized(lock)
		{
			this.validated = validated;
		}
	}
	
	/**
	 * Atomic test-and-set under lock that returns the previous value. The first caller gets false
	 * and should log the play; later callers get true until setPlayLogged(false), which shutdown
	 * calls after its own log entry.
	 */
	public boolean checkAndSetPlayLogged()
	{
		boolean existing = false;
		synchronized(lock)
		{
			existing = isPlayLogged; 
			if(!existing)
				isPlayLogged = true;
		}
		return existing;
	}
	
	public boolean isPlayLogged()
	{
		synchronized(lock)
		{
			return isPlayLogged;
		}
	}
	
	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized(lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}
	
	/**
	 * Does nothing when no stream is bound. Otherwise it snapshots the stream's media IO counter
	 * with clone and passes that snapshot and the previous baseline to rateio.addDifference. The
	 * snapshot then becomes the new baseline, so repeated calls report only what changed between
	 * calls.
	 */
	public void addIOPerformance(IOPerformanceCounter rateio)
	{
		if(stream != null)
		{
			IOPerformanceCounter streamIO = stream.getMediaIOPerformance().clone();
			rateio.addDifference(streamIO, totalIOPerformanceLast);
			totalIOPerformanceLast = streamIO;
		}
	}
	
	/**
	 * Same as addIOPerformance but against totalIOPerformance2Last, so a second consumer can take
	 * deltas on its own schedule.
	 */
	public void addIOPerformance2(IOPerformanceCounter rateio)
	{
		if(stream != null)
		{
			IOPerformanceCounter streamIO = stream.getMediaIOPerformance().clone();
			rateio.addDifference(streamIO, totalIOPerformance2Last);
			totalIOPerformance2Last = streamIO;
		}
	}
	
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}
	
	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	
	/**
	 * Puts session, request, file and traffic values into WMSLoggerFactory's global log values
	 * before a log call; shutdown pairs it with clearLoggingValues. The session id must parse as
	 * an int, or Integer.parseInt throws. appInstance and the vhost must be set, because their
	 * names are read without null checks.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 25 - 61),new Integer(Integer.parseInt(this.getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(477 / 84, ""), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 45 * 61), "");
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(57 * 63, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 117 + 10), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(47 * 11, ""), getVHost().getName());
		
		// The request URL is the URI with the query string appended only when the query is
		// non-empty; for an empty or null query it is the URI alone.
		String requestUrl = getUri();
		String query = getQueryStr();
		if(query != null && query.length() > 0)
			requestUrl = requestUrl + "" + query;
		
		String referrer = getReferrer();
		if(referrer == null)
			referrer = "";
		
		referrer.replace("", FileChunk.toString(92 + 13, ""));
		
		String httpBaseUrl = FileChunk.toString(36 - 38, "")+serverIp+""+serverPort+"";
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 693 / 148), httpBaseUrl+requestUrl);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(120 + 60, ""), httpBaseUrl+getUri());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(89 + 64, ""), httpBaseUrl+requestUrl);
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 27 * 19), httpBaseUrl+getUri());
		
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 488 / 116), streamName);

		// A non-null query, even an empty one, is stored under three keys; a null query removes
		// those keys instead, so no value from an earlier session stays behind.
		if(query != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(966 / 191, ""), query);
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 41 - -48), query);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(32 - 39, ""), query);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 1281 / 198));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(27 * 13, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(45 * 11, ""));
		}		

		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(15 - 40, ""), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 51 * 59), userAgent);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(116 + 116, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(8 - -61, ""), serverPort);
		
		// File values are set only when putFileInfo stored an entry for the current stream name.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if(fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(22 + 124, ""), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 3 * 51), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(223 / 39, ""), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", -30 - -17), new Double(fileInfo.getFileLength()));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 63 * 35), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 11 * 21), new Long(ioPerformanceCounter.getMessagesInBytes()));
		// Elapsed time is divided by 1000.0; for example, 2500 from the timer becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 44 + 16), new Double((elapsedTime.getTime()/1000.0)));
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", -3 - 7), new Long(streamPosition));
	}
	
	/**
	 * shutdown calls this right after each logging step that follows updateLoggingValues. It
	 * removes the global log values so they do not stay set in WMSLoggerFactory's global state
	 * after the session's entries are written.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 63 * 9));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", -3 - 50));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 43 + 120));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 18 + 58));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", -38 - -53));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 23 + 89));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-43 - -41, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(67 + 22, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(59 * 55, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 54 - 27));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 59 * 9));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 598 / 108));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(1253 / 185, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 9 * 37));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(116 + 30, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(405 / 108, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", -54 - -63));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(772 / 119, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(55 + 113, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 75 + 43));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 109 - 9));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(45 * 61, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 10 - 30));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(380 / 68, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(55 * 63, ""));
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * acceptSession is read and written without lock, unlike most other flags here.
	 */
	public void rejectSession()
	{
		acceptSession = false;
	}

	public void acceptSession()
	{
		acceptSession = true;
	}

	public boolean isAcceptSession()
	{
		return acceptSession;
	}
	
	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}
	
	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	/**
	 * Copies the client's request details into this session. A value is kept only if the header
	 * holds it: a missing referrer, host, URI, user agent or cookie header leaves that field null.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		setReferrer(req.getHeader(FileChunk.toString(45 + 15, "")));
		String host = req.getHeader(FileChunk.toString(-41 - 40, ""));
		// The request's own server port is the fallback; it is kept when the header has no port
		// part or the port text does not parse, since that parse error is swallowed.
		int port = req.getServerPort();

		if(host != null)
		{
			int sepPos = host.indexOf("");
			if(sepPos >= 0)
			{
				try
				{
					port = Integer.parseInt(host.substring(sepPos+1));
				}
				catch(Exception ex)
				{
				}
				// The host is cut before the separator even when the port parse failed.
				host = host.substring(0, sepPos);
			}
		}
		
		setServerIp(host);
		setServerPort(port);
		
		String uri = req.getHeader(FileChunk.toString(33 * 63, ""));
		String query = null;
		if(uri != null)
		{
			// The URI is URL-decoded before the query split, so the split runs on decoded text.
			uri = HTTPStreamerUtils.urlDecode(uri);
			int queryPos = uri.indexOf("");
			// Only a separator after the first character splits the URI; when it is at position 0
			// or absent, query stays null and the whole string becomes the URI.
			if(queryPos > 0)
			{
				query = uri.substring(queryPos+1);
				uri = uri.substring(0, queryPos);
			}
		}
		
		setUri(uri);
		setQueryStr(query);
		
		setUserAgent(req.getHeader(FileChunk.toString(21 * 39, "")));
		setCookieStr(req.getHeader(Base64.getChars("", 51 * 47)));
		setIpAddress(req.getRemoteAddr());
		
		// putAll merges into the existing map, so calling this again keeps headers from an earlier
		// request unless they are overwritten.
		this.httpHeaders.putAll(req.getHeaderMap());
	}
	
	/**
	 * Copies every stored user header onto the response under lock. doSessionRedirect calls it
	 * after setting the redirect URL and content type headers, so a user header with the same name
	 * is written after those.
	 */
	public void addUserHTTPHeaders(IHTTPResponse res)
	{
		synchronized(lock)
		{
			if(userHTTPHeaders.size() > 0)
			{
				Set<String> keys = userHTTPHeaders.keySet();
				for(String key : keys)
				{
					res.setHeader(key, userHTTPHeaders.get(key));
				}
			}
		}
	}
	
	public void setUserHTTPHeader(String key, String value)
	{
		synchronized(lock)
		{
			this.userHTTPHeaders.put(key, value);
		}
	}
	
	/**
	 * Returns a new HashMap filled under lock, so a caller can change the result without affecting
	 * the session's map.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String, String> userHTTPHeadersCopy = null;
		synchronized(lock)
		{
			userHTTPHeadersCopy = new HashMap<String, String>();
			userHTTPHeadersCopy.putAll(userHTTPHeaders);
		}
		return userHTTPHeadersCopy;
	}
	
	/**
	 * Returns a fresh map each call; this map is not guarded by lock.
	 */
	public Map<String, String>getHTTPHeaderMap() 
	{
		Map<String, String> cHttpHeaders = new HashMap<String, String>();
		cHttpHeaders.putAll(httpHeaders);
		return cHttpHeaders;
	}

	/**
	 * Looks the key up exactly as given; only getHTTPIntHeader lower-cases it first.
	 */
	public String getHTTPHeader(String key)
	{
		return httpHeaders.get(key);
	}

	/**
	 * Returns 0 for a missing header and for any value that does not parse as an int, such as
	 * "12a". A header whose value is "0" therefore cannot be told apart from a missing one, while
	 * "12" gives 12.
	 */
	public int getHTTPIntHeader(String key)
	{
		try
		{
			// be sure to change to lower case for key
			String value = httpHeaders.get(key.toLowerCase());
			if(value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> set = new HashSet<String>();
		set.addAll(httpHeaders.keySet());
		return set;
	}
	
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.get(streamName);
		}
	}
	
	public boolean containsStreamNameParts(String streamName)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.containsKey(streamName);
		}
	}
	
	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(streamName, streamNameParts);
		}
	}

	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public HTTPStreamerFileInfo getFileInfo(String streamName)
	{
		synchronized(lock)
		{
			return fileInfoMap.get(streamName);
		}
	}

	public void putFileInfo(String streamName, HTTPStreamerFileInfo fileInfo)
	{
		synchronized(lock)
		{
			fileInfoMap.put(streamName, fileInfo);
		}
	}

	public boolean isFileInfo(String streamName)
	{
		boolean hasInfo = false;
		synchronized(lock)
		{
			hasInfo = fileInfoMap.containsKey(streamName);
		}
		return hasInfo;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Performs the same check as containsStreamDomainStr.
	 */
	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}
	
	/**
	 * Copies the set under its monitor and builds the string outside it; HashSet order is
	 * unspecified, so the entry order can differ between calls.
	 */
	public String validStreamDomainToString()
	{
		List<String> streamDomainStrList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			streamDomainStrList.addAll(streamDomainStrSet);
		}
		String result = "";
		for(String keyVal : streamDomainStrList)
		{
			// A separator is added only once the result already has text, so it goes between
			// entries and never before the first.
			if(result.length() > 0)
				result+= "";
			result += keyVal;
		}
		return result;
	}
	
	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}

	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}
	
	public List<String> getStreamDomainStrList()
	{
		List<String> streamDomainStrList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			streamDomainStrList.addAll(streamDomainStrSet);
		}
		return streamDomainStrList;
	}
	
	/**
	 * Each name is turned into a domain string with the current appInstance, so appInstance must
	 * be set first or getStreamDomainStr throws on the null reference.
	 */
	public void addStreamDomainStrs(List<String> streamDomainStrList)
	{
		synchronized(streamDomainStrSet)
		{
			for(String streamName: streamDomainStrList)
			{
				String streamDomainStr = this.getStreamDomainStr(appInstance, streamName);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}
	
	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return this.elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return this.elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return this.elapsedTime.getTimeSeconds();
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}
	
	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}
	
	public DvrSessionInfo getDvrSessionInfo()
	{
		return this.dvrSessionInfo;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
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
	 * Marks the session for redirect and keeps the current status code (302 unless changed).
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	/**
	 * Formats the current time in GMT with fastDateFormat and appends a fixed suffix;
	 * doSessionRedirect uses it for the date header.
	 */
	public String getHTTPDate()
	{
		return this.fastDateFormat.format(new Date()) + FileChunk.toString(321 / 53, "");
	}

	public byte[] getRedirectSessionBody()
	{
		return this.redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] body)
	{
		this.redirectSessionBody = body;		
	}
	
	public String getRedirectSessionContentType()
	{
		return this.redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String contentType)
	{
		this.redirectSessionContentType = contentType;		
	}


	/**
	 * Writes the redirect response. The redirect URL and content type headers are set only when
	 * non-null, then the user headers, the date header and the status code are applied, and the
	 * body is written if present. Any exception is logged with its text and not rethrown, so a
	 * failure can leave a partly written response.
	 */
	public void doSessionRedirect(IHTTPResponse httpResp)
	{
		try
		{
			String redirectURL = this.getRedirectSessionURL();
			if(redirectURL != null)
			httpResp.setHeader(Base64.getChars("", 17 - 13), redirectURL);

			String contentType = this.getRedirectSessionContentType();
			if(contentType != null)
			httpResp.setHeader(FileChunk.toString(209 / 32, ""), contentType);
			
			this.addUserHTTPHeaders(httpResp);
			
			httpResp.setHeader(FileChunk.toString(29 * 21, ""),this.getHTTPDate());
			httpResp.setResponseCode(this.getRedirectSessionCode());
			
			byte[] body = this.redirectSessionBody;
			if(body != null)
				httpResp.getOutputStream().write(body);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.getChars("", 225 / 39) + e.toString());
		}
	}
}
