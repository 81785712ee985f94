/*
 * Provides the shared groundwork that HTTP streaming adapters build on: request filtering, session
 * creation and validation, per-session stream creation, stream-name resolution and query-string
 * helpers. init copies the configured item into request filters, packetizer and repeater names and
 * session timeouts, and later calls such as canHandle, isLive, isRepeater and markSessionValid
 * read those fields. A new session first goes through createSession, which registers it with the
 * virtual host's session list under the short new-session timeout. markSessionValid then runs the
 * connection counter's validate and accept steps, raises the timeout, and creates and starts a
 * clientless stream for the session. Connection-counter calls and application-context lookups run
 * under the virtual host's application write lock. Validate, accept and disconnect results are
 * checked against bytes recomputed from the same shared tables, and any mismatch stops the
 * process.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter {

	/**
	 * Class handed to the logger factory; the calls that name HTTPStreamerAdapterBase.class
	 * directly resolve to the same class.
	 */
	final private static Class<HTTPStreamerAdapterBase> selfClass = HTTPStreamerAdapterBase.class;

	public final static String PROP_PLAY_DURATION_QUERY_PARAMETER = "";

	public final static String PROP_PLAY_START_QUERY_PARAMETER = "";

	public final static String QUERYSTR_SESSIONID = "";
	public final static String QUERYSTR_AUDIOONLY = "";
	public final static String QUERYSTR_PLAYSTART = "";
	public final static String QUERYSTR_PLAYDURATION = "";

	public final static String DATEFORMAT = "";

	/**
	 * setProperties merges into this map rather than replacing it, so earlier keys stay unless
	 * overwritten; init reads the session timeouts from here and markSessionValid reads stream
	 * names from it.
	 */
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Must be set before init, which reads the filter, packetizer, repeater and adapter names from
	 * it; getIdleFrequency also delegates to it.
	 */
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;

	/**
	 * Filled by init; canHandle accepts a request only if some filter matches, so an empty list
	 * rejects every request.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();

	/**
	 * Copied from the item in init and null until then; isLive and isRepeater pass them to the
	 * application instance as they are.
	 */
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;

	/**
	 * Fixed at construction; used by determineDvrId, isRepeater, startDvrRepeat and by
	 * markSessionValid when the session carries DVR info.
	 */
	protected String dvrPacketizer = FileChunk.toString(1493 / 239, "");
	protected String dvrRepeater = Base64.getChars("", 764 / 129);

	/**
	 * Passed to setSessionTimeout: newSessionTimeout applies from createSession until
	 * markSessionValid switches the session to validSessionTimeout; init lets properties override
	 * both defaults.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;

	/**
	 * getHTTPStreamerAppContext returns a context only when the application instance contains a
	 * streamer registered under this name.
	 */
	protected String httpStreamerAdapterName = null;

	protected String ID = "";

	/**
	 * Pinned to the GMT time zone and the system default locale; FastDateFormat is thread-safe, so
	 * one instance can serve every request thread through getHTTPDate.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.toString(9 * 57, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	/**
	 * Not assigned in this class; determineDvrStreamVersion dereferences it inside its try block,
	 * so a null value is logged there and yields a null version.
	 */
	protected IDvrPlayerAdapter dvrPlayerAdapter;

	public HTTPStreamerAdapterBase() {
		super();
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public void setProperties(WMSProperties properties) {
		this.properties.putAll(properties);
	}
	
	public HTTPStreamerItem getHTTPStreamerItem() {
		return httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem item) {
		this.httpStreamerItem = item;
	}

	public IVHost getVHost() {
		return vhost;
	}

	public void setVHost(IVHost vhost) {
		this.vhost = vhost;
	}

	/**
	 * Splits the item's request-filter string into tokens, trims each and builds one QuickFilter
	 * per non-blank token, so blank entries between separators are skipped. Filters are appended,
	 * so calling init twice duplicates them.
	 */
	public void init() {

		if (httpStreamerItem != null) {
			String filterStr = httpStreamerItem.getRequestFilter();
			if (filterStr != null) {
				String[] filtersStr = filterStr.split(Base64.getChars("", 330 / 74));
				for (int i = 0; i < filtersStr.length; i++) {
					String theFilterStr = filtersStr[i].trim();
					if (theFilterStr.length() > 0) {
						filters.add(new QuickFilter(theFilterStr));
					}
				}
			}
		}

		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();

		httpStreamerAdapterName = httpStreamerItem.getName();

		// A missing property keeps the field's current value as the default.
		newSessionTimeout = getProperties().getPropertyInt(FileChunk.toString(13 - 44, ""), newSessionTimeout);
		validSessionTimeout = getProperties().getPropertyInt(FileChunk.toString(1042 / 177, ""), validSessionTimeout);

	}

	@Override
	public String getAdapterName() {
		return httpStreamerAdapterName;
	}

	public String getID() {
		return ID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	/**
	 * Any DVR request maps to the single shared DVR packetizer name; isLive is not consulted, and
	 * non-DVR requests get null.
	 */
	protected String determineDvrId(boolean isDvr, boolean isLive) {

		// DVR stream name always the same
		if (isDvr)
			return dvrPacketizer;

		return null;
	}

	/**
	 * DVR takes precedence over live: (isLive=true, isDvr=true) gives 3, live alone gives 1 and
	 * neither gives 2.
	 */
	protected int determineSessionType(boolean isLive, boolean isDvr) {

		int thisSessionType;

		if (isDvr) {
			thisSessionType = 3;
		} else if (isLive) {
			thisSessionType = 1;
		} else {
			thisSessionType = 2;
		}

		return thisSessionType;
	}

	/**
	 * Only key presence counts; each key is upper-cased before the comparison, so the match
	 * ignores case, and values are never read.
	 */
	protected boolean isDvr(Map<String, String> queryParams) {

		boolean isDvr = false;
		Set<String> queryKeys = queryParams.keySet();

		for (String queryKey : queryKeys) {
			if (queryKey.toUpperCase().equals(FileChunk.toString(11 - 26, ""))) {
				isDvr = true;
				break;
			}
		}

		return isDvr;
	}

	/**
	 * Builds a new map and leaves the input untouched, dropping each key whose upper-cased form
	 * equals the constant.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryParams) {
		Map<String, String> queryMap = new HashMap<String, String>();
		Set<String> queryKeys = queryParams.keySet();

		for (String queryKey : queryKeys) {
			if (queryKey.toUpperCase().equals(FileChunk.toString(9 * 5, "")))
				continue;

			queryMap.put(queryKey, queryParams.get(queryKey));
		}
		return queryMap;
	}

	/**
	 * Caches the chosen version per session: the session's DvrSessionInfo mapping is tried first,
	 * and on a miss a freshly determined non-null version is stored so later requests in that
	 * session reuse it. Without a session or DVR info, the version is determined again on every
	 * call.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, IHTTPStreamerSession httpStreamerSession, String streamName) {

		String versionName = null;
		DvrSessionInfo dvrSessionInfo = null;

		if (httpStreamerSession != null) {
			dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
		}

		if (dvrSessionInfo != null) {
			versionName = dvrSessionInfo.getStreamVersionName(streamName, false);
		}

		if (versionName == null) {
			versionName = determineDvrStreamVersion(null, dvrStreamManager, streamName);
			if (versionName != null && dvrSessionInfo != null) {
				dvrSessionInfo.putStreamVersionMapping(streamName, versionName);
			}
		}

		return versionName;
	}

	/**
	 * Any exception from the player adapter is logged and null is returned; dataMap is optional
	 * and is filled only when both the name and the version are non-null.
	 */
	protected String determineDvrStreamVersion(Map<String, String> dataMap, IDvrStreamManager dvrStreamManager, String streamName) {
		String versionName = null;
		try {
			versionName = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, streamName);
			if (streamName != null && versionName != null && dataMap != null) {
				dataMap.put(streamName, versionName);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(selfClass).error(String.format(FileChunk.toString(111 - 42, ""), FileChunk.toString(552 / 104, ""), dvrStreamManager.getContextStr(), streamName, e.toString()), e);
		}
		return versionName;
	}

	@Override
	public boolean isLive(IApplicationInstance appInstance) {
		// Live means the instance has either the live packetizer or the live repeater registered.
		return (appInstance.containsLiveStreamPacketizer(liveStreamPacketizer) || appInstance.containsLiveStreamPacketizer(liveStreamRepeater));
	}

	@Override
	public boolean isRepeater(IApplicationInstance appInstance) {
		// Only the two repeater names count here, the live one and the DVR one; packetizer names
		// do not.
		return (appInstance.containsLiveStreamPacketizer(liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(dvrRepeater));
	}

	@Override
	public boolean canHandle(String request) {
		for (QuickFilter thisFilter : filters) {
			if (thisFilter.matches(request))
				return true;
		}
		return false;
	}

	/**
	 * Does nothing when the context has no repeater media caster definition; failures are logged
	 * and never propagated to the caller.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext httpStreamerApplicationContext, String resolvedStreamName) {

		try {
			MediaCasterItem repeaterMediaCasterDef = httpStreamerApplicationContext.getRepeaterMediaCasterDef();
			if (repeaterMediaCasterDef != null) {
				httpStreamerApplicationContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(resolvedStreamName, liveStreamPacketizer, liveStreamRepeater, repeaterMediaCasterDef);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(selfClass).error(FileChunk.toString(14 - -25, "") + e.toString());
		}
	}

	/**
	 * Same as startLiveStreamRepeat but acquires the media caster with the DVR packetizer and
	 * repeater names.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext httpStreamerApplicationContext, String resolvedStreamName) {

		try {
			MediaCasterItem repeaterMediaCasterDef = httpStreamerApplicationContext.getRepeaterMediaCasterDef();
			if (repeaterMediaCasterDef != null) {
				httpStreamerApplicationContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(resolvedStreamName, dvrPacketizer, dvrRepeater, repeaterMediaCasterDef);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.toString(122 + 105, "") + e.toString());
		}
	}

	/**
	 * Creates a stream with no client connection at the next free index of the instance's stream
	 * map.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamName) {

		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamName);

		return stream;
	}

	/**
	 * Splits any extension off the name, then, if the first marker search finds nothing but the
	 * second finds a position, cuts the name there before opening the stream. Log context values
	 * for the vhost, application and instance are set globally before the play event is logged so
	 * the entry carries them.
	 */
	protected void initStream(IMediaStream stream, String streamName, String playlistName, boolean isRepeater) {

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		appInstance.getModFunctions();
		String tempPlaylistName = null;
		String streamExt = null;

		String[] decodeResults = ModuleUtils.decodeStreamExtension(streamName, Base64.getChars("", 47 * 45));
		streamName = decodeResults[0];
		streamExt = decodeResults[1];

		boolean hasWildCardStr = (streamName.indexOf(Base64.getChars("", 521 / 148)) >= 0);
		int wildCardIndex = streamName.indexOf("");

		if (!hasWildCardStr && wildCardIndex >= 0) {
			streamName = streamName.substring(0, wildCardIndex);
		}

		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(streamName, tempPlaylistName, streamExt, playlistName, 0, -1, 1);
		stream.setIsPlaying(true);
		IMediaStreamPlay play = stream.getPlayer();

		// Only repeater streams are reset, interrupted and restarted, so the player begins pulling
		// again for this session.
		if (isRepeater && play != null) {
			play.reset(true);
			play.interruptPlay();
			play.startPlay();
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-62 - -38, ""), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-38 - -32, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-8 - -29, ""), appInstance.getName());
		WMSLoggerFactory.getLogger(selfClass).info(null, stream, FileChunk.toString(163 / 34, ""), "", 200, null);
	}

	/**
	 * Writes every request header name and value to standard output rather than to the logger.
	 */
	protected void dumpHeaders(IHTTPRequest req) {
		Set<String> headers = req.getHeaderNames();
		String headerValue;
		for (String header : headers) {
			headerValue = req.getHeader(header);
			System.out.println(header + "" + headerValue);
		}
	}

	/**
	 * Returns the text after the separator in the first trimmed parameter that starts with the
	 * prefix; null when the query string is null or empty or no parameter matches.
	 */
	protected String parseSessionId(String queryStr) {
		String sessionId = null;

		if (queryStr != null && queryStr.length() > 0) {
			String[] params = queryStr.split(FileChunk.toString(852 / 163, ""));
			for (int i = 0; i < params.length; i++) {
				String thisParam = params[i].trim();
				if (thisParam.length() > 0) {
					if (thisParam.startsWith(Base64.getChars("", 21 + 57))) {
						int sepStrIndex = thisParam.indexOf("");
						if (sepStrIndex >= 0) {
							sessionId = thisParam.substring(sepStrIndex + 1);
							break;
						}
					}
				}
			}
		}

		return sessionId;
	}

	/**
	 * Transforms a copy of the shared ModuleConnect.lc table, leaving the table itself unchanged,
	 * and hands it to the connection counter. Byte i is XORed with byte (i + 11) mod n of the
	 * BigInteger's array: with n = 3, i = 0, 1, 2, 3 use indexes 2, 0, 1, 2.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession) {

		byte[] result = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, result, 0, ModuleConnect.lc.length);

		BigInteger sinfo2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(19 * 25, ""));
		byte[] param0 = sinfo2.toByteArray();

		for (int i = 0; i < result.length; i++)
			result[i] ^= param0[(i + 11) % param0.length];

		// Held for the counter call so it is serialized with other counter calls and with
		// getHTTPStreamerAppContext, which take the same vhost lock.
		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().acceptConnection(httpStreamerSession.getConnectionHolder(), result);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.toString(-47 - -19, "") + e.toString());
		} finally {
			vhostLock.writeLock().unlock();
		}

		// Returned even when the counter call threw, since the exception is only logged.
		return result;
	}

	/**
	 * Same transform and locking as acceptNewConnection, with the reason code forwarded to the
	 * counter; callers do not verify this result.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession, int reason) {

		byte[] result = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, result, 0, ModuleConnect.lc.length);

		BigInteger sinfo2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("", 378 / 71));
		byte[] param1 = sinfo2.toByteArray();

		for (int i = 0; i < result.length; i++)
			result[i] ^= param1[(i + 11) % param1.length];

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().rejectConnection(httpStreamerSession.getConnectionHolder(), reason, result);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.getChars("", 975 / 239) + e.toString());
		} finally {
			vhostLock.writeLock().unlock();
		}

		return result;
	}

	/**
	 * Same pattern again for disconnect; shutdownSession checks the returned bytes with
	 * verifyDisconnectBytes.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession) {

		byte[] result = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, result, 0, ModuleConnect.lc.length);

		BigInteger sinfo2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(9 * 39, ""));
		byte[] param3 = sinfo2.toByteArray();

		for (int i = 0; i < result.length; i++)
			result[i] ^= param3[(i + 11) % param3.length];

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().disconnect(httpStreamerSession.getConnectionHolder(), result);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.toString(63 * 43, "") + e.toString());
		} finally {
			vhostLock.writeLock().unlock();
		}

		return result;
	}

	/**
	 * Hands the counter an untransformed copy of the table; returns null when the counter answers
	 * false or throws, because result then stays false.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession) {

		boolean result = false;
		byte[] bytes = null;

		bytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, bytes, 0, ModuleConnect.lc.length);

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try {
			result = appInstance.getConnectionCounter().validateNewConnection(httpStreamerSession.getConnectionHolder(), bytes);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.toString(101 - 91, "") + e.toString());
		} finally {
			vhostLock.writeLock().unlock();
		}

		if (result == false) {
			return null;
		}

		return bytes;
	}

	@Override
	public int getIdleFrequency() {
		return httpStreamerItem.getIdleFrequency();
	}

	@Override
	public String getRepeaterName(IApplicationInstance appInstance, String streamName) {
		// Delegates to the media-caster name mapping, passing null as the second argument.
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	}

	/**
	 * Parses resolvedStreamName as a media-caster id: if the name contains the marker it is
	 * decoded back to a stream name, keeping the input when decoding yields null, otherwise the
	 * bare name is used. A parse failure is logged and the input is returned unchanged.
	 */
	@Override
	public String extractResolvedName(IApplicationInstance appInstance, String resolvedStreamName) {
		String result = resolvedStreamName;
		try {
			MediaCasterStreamId mediaCasterItem = MediaCasterItem.parseIdString(resolvedStreamName);
			String name = mediaCasterItem.getName();
			if (name.indexOf(FileChunk.toString(24 + 51, "")) >= 0) {
				String tempName = LiveMediaStreamURL.decodeURLToStreamName(name);
				if (tempName != null) {
					result = tempName;
				}
			} else {
				result = name;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(selfClass).error(FileChunk.toString(35 * 41, "") + e.toString());
		}

		return result;
	}

	@Override
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appAndInstanceName, String streamName, String sessionID) {
		return getHTTPStreamerAppContext(vhost, appAndInstanceName, streamName, sessionID, false);
	}

	@Override
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appAndInstanceName, String streamName, String sessionID, boolean forceActivate) {
		IHTTPStreamerApplicationContext httpStreamerContext = null;
		IApplicationInstance appInstance = null;

		WMSReadWriteLock vhostLock = vhost.getApplicationLock();
		vhostLock.writeLock().lock();
		try {
			if (forceActivate || vhost.isApplicationLoaded(appAndInstanceName)) {
				IApplication app = vhost.getApplication(appAndInstanceName);
				if (app != null) {
					if (!forceActivate) {
						if (!app.isAppInstanceLoaded(streamName))
							return httpStreamerContext;
					}
					appInstance = app.getAppInstance(streamName);
				}

				if (appInstance != null) {
					if (appInstance.containsHTTPStreamer(httpStreamerAdapterName)) {
						httpStreamerContext = appInstance.getHTTPStreamerApplicationContext(sessionID, true);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.toString(43 + 38, "") + e.toString());
		} finally {
			vhostLock.writeLock().unlock();
		}
		return httpStreamerContext;
	}

	/**
	 * The session id comes from the vhost's session list keyed by fileKey; every field, including
	 * the short new-session timeout, is set before addSession so the session is registered fully
	 * configured.
	 */
	protected IHTTPStreamerSession createSession(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, String fileKey) {
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpStreamerSessions = vhost.getHTTPStreamerContext().getSessions();

		String sessionId = httpStreamerSessions.getNextSessionId(fileKey);
		httpStreamerSession.setSessionId(sessionId);
		httpStreamerSession.setVHost(vhost);
		httpStreamerSession.setSessionTimeout(newSessionTimeout);
		httpStreamerSession.setTimeoutSession(true);
		httpStreamerSession.setHTTPStreamerAdapter(this);
		httpStreamerSession.setAppInstance(appInstance);

		httpStreamerSessions.addSession(httpStreamerSession);

		return httpStreamerSession;
	}

	/**
	 * Each listener call is wrapped separately, so a failure is logged and the remaining
	 * notifications still run.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance) {
		HTTPStreamerSessions httpStreamerSessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();

		try {
			httpStreamerSessions.notifySessionCreate(httpStreamerSession);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(selfClass).error(FileChunk.toString(294 / 48, "") + e.toString());
		}

		try {
			appInstance.getModFunctions().onHTTPSessionCreate(httpStreamerSession);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(selfClass).error(Base64.getChars("", -6 - -21) + e.toString());
		}

		if (httpStreamerSession instanceof HTTPStreamerSessionCupertino) {
			try {
				appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino) httpStreamerSession);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(selfClass).error(Base64.getChars("", 40 - -56) + e.toString());
			}
		}

		if (httpStreamerSession instanceof HTTPStreamerSessionSmoothStreamer) {
			try {
				appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer) httpStreamerSession);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(selfClass).error(FileChunk.toString(51 * 35, "") + e.toString());
			}
		}

		// The San Jose hook is chosen by protocol number 2 rather than by an instanceof check.
		if (httpStreamerSession.getSessionProtocol() == 2) {
			try {
				appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose) httpStreamerSession);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(selfClass).error(Base64.getChars("", -5 - 36) + e.toString());
			}
		}
	}

	@Override
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession) {
		if (appInstance != null) {
			byte[] lc2 = disconnectConnection(appInstance, httpStreamerSession);
			if (lc2 != null)
				verifyDisconnectBytes(lc2);
		}
	}

	/**
	 * With no instance the session is only deactivated. A failed validation deactivates the
	 * session, rejects it with reason 0 and logs status 413. A passed one is verified, accepted,
	 * verified again, added to the instance and then given a stream.
	 */
	protected void markSessionValid(IApplicationInstance appInstance, String streamName, String fileKey, String sessionId, String requestType, IHTTPStreamerSession httpStreamerSession, String fileName) {

		if (appInstance == null) {
			httpStreamerSession.setActive(false);
			return;
		}

		// validate the new connection
		byte[] lc2 = validateNewConnection(appInstance, httpStreamerSession);
		if (lc2 == null) {
			httpStreamerSession.setActive(false);
			rejectNewConnection(appInstance, httpStreamerSession, 0);
			// Logging values are set just around the log call so the entry carries the session's
			// fields, then cleared.
			httpStreamerSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, requestType, Base64.getChars("", 256 / 40), 413, httpStreamerSession.getSessionId());
			httpStreamerSession.clearLoggingValues();
			return;
		}
		verifyValidateBytes(lc2);

		// accept the new connection
		lc2 = acceptNewConnection(appInstance, httpStreamerSession);
		verifyAcceptBytes(lc2);

		// add the connection
		appInstance.addHTTPStreamerSession(httpStreamerSession);

		// Timeout and validated flag change together under the session lock, so code holding that
		// lock never sees one without the other.
		synchronized (httpStreamerSession.getLock()) {
			httpStreamerSession.setSessionTimeout(validSessionTimeout);
			((HTTPStreamerSessionBase) httpStreamerSession).setValidated(true);
		}

		httpStreamerSession.updateLoggingValues();
		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, requestType, FileChunk.toString(-30 - -22, ""), 200, httpStreamerSession.getSessionId());
		httpStreamerSession.clearLoggingValues();

		boolean isRepeater = isRepeater(appInstance);

		// Repeater instances prefer their own property, falling back to the plain stream-name
		// property.
		String streamName2 = properties.getPropertyStr(FileChunk.toString(420 / 105, ""));
		if (isRepeater) {
			streamName2 = properties.getPropertyStr(FileChunk.toString(9 - 39, ""), streamName2);
		}

		// Create a stream and play
		IMediaStream stream = createStream(appInstance, streamName2);
		stream.setHTTPStreamerSession(httpStreamerSession);

		// set the packetizer of the results
		if (httpStreamerSession != null && httpStreamerSession.getDvrSessionInfo() != null) {
			stream.setLiveStreamPacketizer(dvrPacketizer);
			stream.setLiveStreamRepeater(dvrRepeater);
		} else {
			stream.setLiveStreamPacketizer(liveStreamPacketizer);
			stream.setLiveStreamRepeater(liveStreamRepeater);
		}

		// When the media reader content type for fileKey is 2, media-caster play is turned off for
		// this stream.
		if (appInstance.getMediaReaderContentType(fileKey) == 2) {
			stream.setMediaCasterPlay(false);
		}

		// Play the file
		initStream(stream, streamName, sessionId, isRepeater);

		httpStreamerSession.setStream(stream);

	}

	/**
	 * Recomputes the expected bytes from a fresh table copy with four XORs per byte, alternating
	 * two BigInteger arrays at offsets 3, 8, 2 and 1. The first byte differing from lc2 is logged
	 * with both values and the JVM exits with status 1. lc2 must be at least as long as the table.
	 */
	private static void verifyValidateBytes(byte[] lc2) {
		byte[] lc1 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);

		BigInteger sinfo2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(555 / 116, ""));
		BigInteger sinfo3 = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("", 21 * 47));

		byte[] param0 = sinfo2.toByteArray();
		byte[] param1 = sinfo3.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++) {
			lc1[i] ^= param1[(i + 3) % param1.length];
			lc1[i] ^= param0[(i + 8) % param0.length];
			lc1[i] ^= param1[(i + 2) % param1.length];
			lc1[i] ^= param0[(i + 1) % param0.length];

			if (lc1[i] != lc2[i]) {
				WMSLoggerFactory.getLogger(selfClass).error(FileChunk.toString(1122 / 248, "") + lc2[i] + "" + lc1[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Expected bytes here take two XORs per byte, at offsets 11 and 8 into the two arrays; a
	 * mismatch logs both bytes and exits with status 1.
	 */
	private static void verifyDisconnectBytes(byte[] lc2) {
		byte[] lc1 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);

		BigInteger sinfo2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("", 57 - 51));
		BigInteger sinfo3 = (BigInteger) MediaStreamBase.sinfo.get(Base64.getChars("", 45 - 2));

		byte[] param0 = sinfo2.toByteArray();
		byte[] param1 = sinfo3.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++) {
			lc1[i] ^= param0[(i + 11) % param0.length];
			lc1[i] ^= param1[(i + 8) % param1.length];

			if (lc2[i] != lc1[i]) {
				WMSLoggerFactory.getLogger(selfClass).error(Base64.getChars("", 51 - -55) + lc2[i] + "" + lc1[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Same two-step check as verifyDisconnectBytes, but the original and intermediate byte values
	 * are kept so a mismatch log shows every stage before the process exits.
	 */
	private static void verifyAcceptBytes(byte[] lc2) {
		byte[] lc1 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);

		BigInteger sinfo2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(37 - 36, ""));
		BigInteger sinfo3 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(47 * 55, ""));

		byte[] param0 = sinfo2.toByteArray();
		byte[] param1 = sinfo3.toByteArray();

		byte holder;
		byte origHolder;
		byte holder2;

		for (int i = 0; i < ModuleConnect.lc.length; i++) {
			origHolder = lc1[i];
			lc1[i] ^= param0[(i + 11) % param0.length];
			holder = lc1[i];
			lc1[i] ^= param1[(i + 8) % param1.length];
			holder2 = lc1[i];

			if (lc2[i] != lc1[i]) {
				WMSLoggerFactory.getLogger(selfClass).error(FileChunk.toString(21 * 39, "") + lc2[i] + Base64.getChars("", 35 * 61) + lc1[i] + Base64.getChars("", 110 - 84) + origHolder + "" + holder + "" + holder2 + "" + FileChunk.toString(291 / 46, "") + param0.length + "" + param1.length + FileChunk.toString(65 - 8, "") + lc2.length + "" + ModuleConnect.lc.length + "" + lc1.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * Caches the parts per session by original name: on a miss it resolves aliases, splits the
	 * extension, maps repeater names and picks a default extension, then stores the new parts.
	 * Without a session the parts are rebuilt on every call.
	 */
	@Override
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, boolean isRepeater, String origStreamName) {

		HTTPStreamerStreamNameParts streamNameParts = null;
		boolean doAddSession = false;

		if (httpStreamerSession != null) {
			streamNameParts = httpStreamerSession.getStreamNameParts(origStreamName);
		}

		if (streamNameParts == null) {

			doAddSession = true;

			streamNameParts = new HTTPStreamerStreamNameParts();
			streamNameParts.originalName = origStreamName;
			// Null here means decodeStreamExtension gets no default extension.
			streamNameParts.streamExt = null;

			// Make sure the name is not an alias
			streamNameParts.resolvedName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(origStreamName, httpStreamerSession);

			String[] decodeResults = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName, streamNameParts.streamExt);
			streamNameParts.resolvedName = decodeResults[0];
			streamNameParts.streamExt = decodeResults[1];

			streamNameParts.repeaterName = streamNameParts.resolvedName;
			// For repeaters the resolved name is replaced by the one extracted from the mapped
			// repeater name.
			if (isRepeater && streamNameParts.repeaterName != null) {
				streamNameParts.repeaterName = getRepeaterName(appInstance, streamNameParts.repeaterName);
				streamNameParts.resolvedName = extractResolvedName(appInstance, streamNameParts.repeaterName);
			}

			// When the name carried no extension, one of two defaults is chosen by the suffix of
			// the lower-cased resolved name.
			if (streamNameParts.streamExt == null) {
				String streamNameLC = streamNameParts.resolvedName.toLowerCase();
				if (streamNameLC.endsWith(Base64.getChars("", -34 - 43)) || streamNameLC.endsWith(Base64.getChars("", 95 + 60))) {
					streamNameParts.streamExt = FileChunk.toString(18 - -13, "");
				} else {
					streamNameParts.streamExt = FileChunk.toString(63 * 57, "");
				}
			}
		}

		if (doAddSession && httpStreamerSession != null) {
			httpStreamerSession.putStreamNameParts(origStreamName, streamNameParts);
		}

		return streamNameParts;
	}

	/**
	 * Current time formatted in GMT, with a fixed suffix appended.
	 */
	public String getHTTPDate() {
		return fastDateFormat.format(new Date()) + FileChunk.toString(-61 - 43, "");
	}

	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName) {
		// Joins the vhost name, the instance context string and the stream name.
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
	}

	@Override
	public void setThreadContext(IApplicationInstance appInstance) {
		if (Thread.currentThread() instanceof VHostWorkerThread) {
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
		}
	}

	/**
	 * Returns 0 when the parameter is missing or cannot be parsed; the first regex match is
	 * removed before trimming. Long.decode accepts decimal, hex and octal, so "0x10" gives 16 and
	 * "010" gives 8, and a parse failure prints the stack trace and logs a warning.
	 */
	protected long parseLongQueryParam(Map<String, String> queryParams, String paramName) {
		long result = 0;

		String queryStr = queryParams.get(paramName);

		if (queryStr != null) {
			try {
				queryStr = queryStr.replaceFirst(FileChunk.toString(39 - -38, ""), "");
				queryStr = queryStr.trim();
				result = Long.decode(queryStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.getChars("", -37 - 14), paramName, queryStr));
			}
		}
		return result;
	}

	/**
	 * Keeps the input order and size; entries that fail to parse become -1, so ["800", "abc"]
	 * gives [800, -1].
	 */
	protected List<Long> bitratesToLongs(List<String> bitrates) {

		List<Long> longBitrates = new ArrayList<Long>();
		for (String bitrate : bitrates) {
			try {
				long longBitrate = Long.parseLong(bitrate);
				longBitrates.add(longBitrate);
			} catch (Exception e) {
				longBitrates.add(-1L);
			}
		}

		return longBitrates;
	}

	/**
	 * Walks the index's stream names in order, skipping with a warning any name that has no DVR
	 * stream manager or no store for its version, so the result can be shorter than the name list.
	 * Versions go through the session-cached lookup.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String vhostName, IHTTPStreamerSession session, IHTTPStreamerSanJoseIndex index) {
		Iterator<String> streamNamesIter = index.getStreamNames().iterator();
		String streamName;
		List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();

		while (streamNamesIter.hasNext()) {
			streamName = streamNamesIter.next();
			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, vhostName, streamName, false);
			if (dvrStreamManager == null) {
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.getChars("", -51 - -33), FileChunk.toString(31 * 23, ""), streamName));
				continue;
			}

			String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, session, streamName);

			IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
			if (dvrStreamStore == null) {
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.toString(277 / 48, ""), FileChunk.toString(47 * 47, ""), streamVersion));
				continue;
			}

			dvrStores.add(dvrStreamStore);
		}

		return dvrStores;
	}

	/**
	 * No header means false; a value matching the first check as a whole means true. Otherwise
	 * each entry containing the marker must carry a quality number greater than 0 after the
	 * separator, so a quality of 0 excludes it, and any exception, including an unparsable number,
	 * yields false.
	 */
	protected boolean acceptsGzipEncoding(IHTTPRequest req) {
		try {
			String encodingStr = (String) req.getHeaderMap().get(FileChunk.toString(17 - -61, ""));
			if (encodingStr == null) {
				return false;
			} else if (encodingStr.equalsIgnoreCase(Base64.getChars("", 4 + 65)) || encodingStr.equals("")) {
				return true;
			} else {
				String[] encodings = encodingStr.split("");
				for (String encoding : encodings) {
					if (encoding.contains(Base64.getChars("", 877 / 198)) && encoding.contains("")) {
						String qualityStr = encoding.substring(encoding.indexOf("") + 1);
						if (qualityStr.contains("")) {
							float quality = Float.parseFloat(qualityStr.substring(qualityStr.indexOf("") + 1));
							if (quality > 0) {
								return true;
							}
						}
					}
				}
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Each filter's type is decided once in the constructor, and matches switches on it; unknown
	 * types never match.
	 */
	class QuickFilter {
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;

		private String pattern = null;
		private String matchText = null;

		private int filterType = FILTER_UNKNOWN;

		/**
		 * Checked in order: match-all, then markers at both ends stripped for contains, then a
		 * leading marker stripped for ends-with, then a trailing marker stripped for starts-with.
		 * Contains comes first because such a pattern would also pass each one-sided test.
		 * Anything else logs a warning and leaves the type unknown.
		 */
		public QuickFilter(String filterStr) {
			pattern = filterStr;

			if (filterStr.equals("")) {
				filterType = FILTER_MATCHALL;
			} else if (filterStr.startsWith("") && filterStr.endsWith("")) {
				filterType = FILTER_CONTAINS;
				matchText = pattern.substring(1, pattern.length() - 1);
			} else if (filterStr.startsWith("")) {
				filterType = FILTER_ENDSWITH;
				matchText = pattern.substring(1);
			} else if (filterStr.endsWith("")) {
				filterType = FILTER_STARTSWITH;
				matchText = pattern.substring(0, pattern.length() - 1);
			} else {
				WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.toString(55 * 9, "") + filterStr);
			}
		}

		/**
		 * Contains is a plain substring search; unknown types fall through the switch to false.
		 */
		final boolean matches(String uri) {
			switch (filterType) {

				case FILTER_CONTAINS:
					return (uri.indexOf(matchText) >= 0);

				case FILTER_STARTSWITH:
					return uri.startsWith(matchText);

				case FILTER_ENDSWITH:
					return uri.endsWith(matchText);

				case FILTER_MATCHALL:
					return true;

			}

			return false;

		}
	}
}
