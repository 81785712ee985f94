/*
 * Serves HTTP streaming requests that arrive as RtmpRequestMessage objects on a Mina IoSession.
 * service either handles a new message or, for type 3 messages, re-runs a parked request and
 * enforces idle and stalled-write timeouts. serviceMsg routes each request to onCheckAvailibility,
 * onPlaylist, onEncKey or onMediaFile. Each of these parses the request through RequestInfo, finds
 * or creates an HTTP streamer session, and reads content from a DVR stream store, a live
 * packetizer or a VOD index. On failure each handler leaves its labeled process block and then
 * either parks the request on the RtmpSessionInfo for a later type 3 pass or answers 404.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Per-request state lives in RequestInfo objects and method locals; the fields below are
 * configuration that, in the shown code, only init writes.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Used for every WMSLoggerFactory lookup in this class, so all log lines share one logger.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

	/**
	 * Set to true in init when the logger has debug enabled; it gates the request-path and
	 * byte-count log lines. init never resets it to false.
	 */
	protected boolean debugLog = false;
	/**
	 * Milliseconds a parked request may wait. service compares this with the age of the pending
	 * RtmpRequestMessage and answers 404 once it is exceeded; for example, a request created at
	 * t=1000 that is still pending at t=9001 fails, because 8001 is greater than 8000.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Milliseconds without I/O after which service closes an idle connection whose client chose
	 * close-on-idle. It is only consulted when no bytes are queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds used twice by service. It is the idle limit for keep-alive connections with
	 * nothing queued, and also the limit for a queued write byte count that has not changed
	 * between passes.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Default Content-Type values for responses; init replaces each one with the matching
	 * application property when that property is set. The playlist type is used for both
	 * availability replies and playlist replies.
	 */
	protected String playlistMimeType = FileChunk.toString(-11 - 40,"");
	protected String videoMimeType = Base64.getChars("", 74 - 44);
	protected String audioAACMimeType = Base64.getChars("", 49 + 17);
	protected String audioMP3MimeType = Base64.getChars("", 605 / 113);
	/**
	 * Content-Type for encryption key replies written by onEncKey.
	 */
	protected String keyMimeType = Base64.getChars("", 13 * 7);
	/**
	 * Query parameter names. The presence of the audio-only key selects audio renditions. The play
	 * start and duration keys carry long values that override the session's defaults in the
	 * playlist, key and media handlers. All three names are also substituted into playlist text.
	 */
	protected String audioOnlyQueryParameter = FileChunk.toString(1273 / 224,"");
	protected String playStartQueryParameter = Base64.getChars("", 371 / 108);
	protected String playDurationQueryParameter = Base64.getChars("", 1273 / 203);
	
	/**
	 * Calls super.init first and only then installs a DvrPlayerAdapterCupertino, replacing
	 * whatever the base set. onPlaylist and getDvrCupertinoFragments cast dvrPlayerAdapter to that
	 * class, so the casts would fail if this order changed. Each property read falls back to the
	 * current field value, so missing properties keep the defaults above.
	 */
	@Override
	public void init()
	{
		super.init();
		super.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		
    	playlistMimeType=getProperties().getPropertyStr(Base64.getChars("", 3 + 38), playlistMimeType);
    	videoMimeType=getProperties().getPropertyStr(Base64.getChars("", -40 - -60), videoMimeType);
    	audioAACMimeType=getProperties().getPropertyStr(FileChunk.toString(33 * 5, ""), audioAACMimeType);
    	audioMP3MimeType=getProperties().getPropertyStr(FileChunk.toString(126 - 47, ""), audioMP3MimeType);
    	keyMimeType=getProperties().getPropertyStr(Base64.getChars("", 61 * 27), keyMimeType);

    	// Read as int; service compares all three timeouts against millisecond differences of
    	// System.currentTimeMillis.
    	requestTimeout=getProperties().getPropertyInt(Base64.getChars("", 605 / 188), requestTimeout);

    	tcpTimeToLive=getProperties().getPropertyInt(FileChunk.toString(112 + 122, ""), tcpTimeToLive);
    	tcpKeepAliveTimeout=getProperties().getPropertyInt(Base64.getChars("", 1057 / 236), tcpKeepAliveTimeout);

    	audioOnlyQueryParameter = getProperties().getPropertyStr(FileChunk.toString(61 - -50, ""), audioOnlyQueryParameter);
    	playStartQueryParameter = getProperties().getPropertyStr(FileChunk.toString(8 - 31, ""), playStartQueryParameter);
    	playDurationQueryParameter = getProperties().getPropertyStr(Base64.getChars("", 210 / 59), playDurationQueryParameter);

    	if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
    		debugLog = true;
	}

	/**
	 * Reads the target chunk duration from the application's HTTP streamer properties. The default
	 * of 10000 is replaced by the first key when it is present, and that result is replaced by the
	 * second key, so the second key wins when both are set. Being static, it needs only an
	 * application instance.
	 */
	static public int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();

    	int chunkDurationTarget = props.getPropertyInt(Base64.getChars("", 59 + 88), 10000);
    	chunkDurationTarget = props.getPropertyInt(Base64.getChars("", -56 - 6), chunkDurationTarget);
    	
    	return chunkDurationTarget;
	}
	
	/**
	 * The decision comes entirely from super.canHandle applied to the cut path; this override only
	 * adds the debug log line with the path and the result.
	 */
	@Override
	public boolean canHandle(String urlPath)
	{
		int pos = urlPath.indexOf("");
		if (pos >= 0)
			urlPath = urlPath.substring(0, pos);
		
		boolean ok = super.canHandle(urlPath);

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(FileChunk.toString(624 / 156,"") + urlPath + FileChunk.toString(1232 / 243,"") + ok);

		return ok;
	}

	/**
	 * Entry point for every message on the connection. A message of type 3 carries no new request;
	 * it is the chance to re-run a request parked by a handler and to enforce connection timeouts.
	 * Any other type goes straight to serviceMsg. currentTime is taken once, so every timeout test
	 * and touch in one pass uses the same clock value.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
		long currentTime = System.currentTimeMillis();

		if (request.getType() == 3)
		{
			// The RtmpSessionInfo attribute is shared with the handlers, which park requests on it
			// and register HTTP sessions with it.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars("", 4 + 19));

			// Clearing before re-serving lets the handler park the same message again if its
			// source is still not ready. A pending request after the call therefore means the
			// retry failed again.
			RtmpRequestMessage pendingRequestMsg = sessionInfo.getAndClearPendingRequest();
					
			if (pendingRequestMsg != null)
			{				
				// The handlers park the original RTMP message, so its create time never changes.
				// The timeout below therefore measures from the first attempt, not from this
				// retry.
				serviceMsg(currentTime, session, pendingRequestMsg, response);

				// if we still have a pending request, check to see if it has timed out
				if (sessionInfo.isPendingRequest() && ((currentTime - pendingRequestMsg.getCreateTime()) > requestTimeout))
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", 29 * 37) + requestTimeout);
					
					// remove pending request
					sessionInfo.getAndClearPendingRequest();
					
					// generate 404 response
					response.setResponseCode(404);
				}
			}		
			else
			{
				// Records whether a keep-alive close happened; that flag decides whether the HTTP
				// sessions are touched below.
				boolean connectionClosed = false;
				
				// Time since the Mina session last did I/O; both connection models use it as their
				// idle measure.
				long elapsedSinceLastBytesSent = currentTime-session.getLastIoTime();
				
				long bytesToWrite = session.getScheduledWriteBytes();
				
				// When nothing is queued, the stall tracker is reset to -1 so that a later write
				// starts a fresh measurement. Then the idle rule for the connection model that
				// serviceMsg recorded is applied.
				if (bytesToWrite <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);

					// check if the current connection model is close on idle or keep alive
					if (sessionInfo.isCloseOnIdle())
					{
						// With the defaults, a close-on-idle connection closes 500 ms after its
						// last I/O and a keep-alive connection after 5000 ms.
						if (elapsedSinceLastBytesSent >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else if (elapsedSinceLastBytesSent >= tcpKeepAliveTimeout)
					{
						connectionClosed = true;
						session.close();
					}
				}
				else
				{
					// When bytes are queued, a stall is only detected if the queued count is
					// exactly the same as on the previous pass. Any change, or the first pass
					// after -1, restarts the clock. Example: 5000 bytes queued at t=1000 and still
					// 5000 at t=6001 gives 5001 ms, which is over the 5000 ms default, so the
					// connection is closed.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(currentTime);
					}
					else
					{
						long elapsedSinceLastBytesRead = currentTime-lastBytesToWriteTimecode;
						
						if (elapsedSinceLastBytesRead > tcpKeepAliveTimeout)
						{
							// connection has timed out - close it
							connectionClosed = true;
							session.close();
						}						
					}
				}
								
				// if the connection hasn't timed out, but still in service
				if (!connectionClosed)
				{
					// touch HTTP Sessions
					Set<IHTTPStreamerSession> httpSessions = sessionInfo.getHTTPSession();
					// Records currentTime as activity on each HTTP streamer session that the
					// handlers registered on this connection, even though no request arrived in
					// this pass.
					Iterator<IHTTPStreamerSession> sessionIterator = httpSessions.iterator();
					while(sessionIterator.hasNext())
					{
						IHTTPStreamerSession httpSession = sessionIterator.next();    		
						httpSession.touch(currentTime);
					}
				}
			}
		}
		else
			serviceMsg(currentTime, session, request, response);
    }

    /**
     * Routes one HTTP request. It first records on the RtmpSessionInfo whether the connection
     * header asks for close-on-idle, which service reads on later passes. It then checks for an
     * availability probe, and after that matches URL path suffixes for playlist, key and media, in
     * that order. A path matching none of them gets no handler and no response code here.
     * Exceptions are logged and swallowed.
     */
    public void serviceMsg(long currentTime, IoSession session, RtmpRequestMessage request, RtmpResponseMessage rtmpResponse)
    {    	
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.toString(976 / 167,""));
			
			String urlPath = request.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).debug(Base64.getChars("", 63 * 21)+urlPath);
					
			// These wrappers present the RTMP message as an IHTTPRequest and an IHTTPResponse.
			// Handlers later unwrap HTTPStreamerRequest to park the original message.
			IHTTPRequest httpRequest = new HTTPStreamerRequest(request);
			IHTTPResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);
			
			IVHost vhost = request.getVHost();
			
			String fileRequest = httpRequest.getHeader(Base64.getChars("", -55 - 3));

			String connection = httpRequest.getHeader(Base64.getChars("", -66 - -31));

        	boolean closeOnIdleTimeoutConn = false;
        	// Only a case-insensitive match on one specific value selects close-on-idle; a missing
        	// header or any other value leaves the connection in keep-alive mode.
        	if (connection != null && connection.equalsIgnoreCase(Base64.getChars("", 17 * 47)))
        		closeOnIdleTimeoutConn = true;
        	
        	sessionInfo.setCloseOnIdle(closeOnIdleTimeoutConn);
        	
			// Set only when a particular request header carries a value with the expected
			// extension. The availability route then takes precedence over every URL-suffix route.
			boolean checkAvailibility = false;

			// if there is a file request
			if (fileRequest != null)
			{
				String fileRequestTrim = fileRequest.trim();
				if (fileRequestTrim.length() > 0)
				{
					int pos = fileRequestTrim.indexOf("");
					if(pos >= 0)
					{
						// check for extension support
						String ext = fileRequestTrim.substring(pos+1);
						if (ext.equals(FileChunk.toString(555 / 115,"")))
							checkAvailibility = true;
					}
					
				}
			}
			
			int pos = urlPath.indexOf("");
			if (pos >= 0)
				urlPath = urlPath.substring(0, pos);
			
			if (checkAvailibility)
			{
				onCheckAvailibility(currentTime, session, vhost, httpRequest, httpResponse);
			}
			else if (urlPath.endsWith(Base64.getChars("", 41 * 35)) || urlPath.endsWith(Base64.getChars("", -64 - 10)))
			{
				onPlaylist(currentTime, session, vhost, httpRequest, httpResponse);
			}
			else if (urlPath.endsWith(FileChunk.toString(61 * 7, "")))
			{
				onEncKey(currentTime, session, vhost, httpRequest, httpResponse);
			}
			else if (urlPath.endsWith(FileChunk.toString(19 * 27, "")) || urlPath.endsWith(FileChunk.toString(5 - -54, "")) || urlPath.endsWith(FileChunk.toString(1231 / 240,"")))
			{
				onMediaFile(currentTime, session, vhost, httpRequest, httpResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 31 * 47)+e.toString());
			e.printStackTrace();
		}
    }
    
	/**
	 * A scratch object for one request, filled by parseRequest and then read by the handler that
	 * created it. handled and pendingRequest together decide each handler's epilogue: handled
	 * means a response was already set, pendingRequest means the message is parked for retry, and
	 * neither means 404. As an inner class it reads the adapter's debugLog and audio-only
	 * parameter name.
	 */
	class RequestInfo
	{
		boolean handled;
		boolean pendingRequest;
		
		RtmpSessionInfo sessionInfo;
		String requestUrl;
		CupertinoStreamingURL streamingUrl;
		String appName;
		String appInstanceName;
		String streamName;
		String queryStr;
		long bitrate;
		Map<String, String> queryParams;
		boolean audioOnly;
		HTTPStreamerApplicationContextCupertinoStreamer appContext;
		String playlistHostDomain;
		String playlistHost;
		IApplicationInstance appInstance;

		/**
		 * Starts with nothing handled or pending, so a handler that exits before setting either
		 * flag replies with 404.
		 */
		RequestInfo()
		{
			handled = false;
			pendingRequest = false;
			
			sessionInfo = null;
			requestUrl = null;
			streamingUrl = null;
			appName = null;
			appInstanceName = null;
			streamName = null;
			queryStr = null;
			bitrate = 0;
			queryParams = null;
			audioOnly = false;
			appContext = null;
			playlistHostDomain = null;
			playlistHost = null;
			appInstance = null;
			
		}
		
		/**
		 * Fills the fields from the request URL header and the application context. It returns
		 * false, leaving the handler to answer 404, when that header is missing or no Cupertino
		 * application context is found for the app and instance names. When it returns true,
		 * appContext and appInstance are non-null. serviceName only labels the log lines.
		 */
		final boolean parseRequest(IHTTPRequest httpRequest, String serviceName)
		{
			boolean ok = false;
			
			requestUrl = httpRequest.getHeader(Base64.getChars("", 632 / 98));
    		if (requestUrl != null)
    		{
				// The URL is decoded before parsing, so the app, instance and stream names and the
				// query string all hold decoded values.
				requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);			
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", 906 / 182) + serviceName + Base64.getChars("", -41 - -49) + requestUrl);
            	
            	streamingUrl = new CupertinoStreamingURL(requestUrl, true);
				appName = streamingUrl.getAppName();
				appInstanceName = streamingUrl.getAppInstanceName();
				streamName = streamingUrl.getStreamName();
				queryStr = streamingUrl.getQueryStr();
				bitrate = streamingUrl.getBitrate();			
				queryParams = HTTPUtils.splitQueryStr(queryStr);
				
				queryParams.containsKey(audioOnlyQueryParameter);
				// audioOnly depends only on whether the key is present, not on its value.
				audioOnly = queryParams.containsKey(audioOnlyQueryParameter);
				
    			// The context is cast to the Cupertino streamer context because the handlers read
    			// the playlist host, cache-control and bitrate settings that only this context
    			// provides.
    			appContext = (HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);           	
            	
            	if (appContext == null)
            		WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(37 * 13,"") + serviceName + FileChunk.toString(-65 - 21,"") + requestUrl + Base64.getChars("", 11 * 37) + appName + "" + appInstanceName);
    			else
    			{
    				// Host precedence: a configured playlist host domain wins over the request's
    				// host header. Either one is prefixed with the context's protocol, and when
    				// neither exists the host is an empty string.
    				playlistHostDomain = appContext.getPlaylistHostDomain();
    				playlistHost = httpRequest.getHeader(Base64.getChars("", 55 - -35));
					if (playlistHostDomain != null)
						playlistHost = appContext.getPlaylistHostProtocol() + playlistHostDomain;
					else if (playlistHost != null)
						playlistHost = appContext.getPlaylistHostProtocol() + playlistHost;
					else
						playlistHost = "";
	        		
					appInstance = appContext.getAppInstance();
	        		
	        		ok = true;
    			}
					
    		}

			return ok;
		}
	}
	
	/**
	 * Answers an availability probe without registering a session. The stream name must resolve.
	 * For media reader content type 2, and for VOD, the file must exist; for DVR a stream manager
	 * must exist; for live a packetizer must exist. On success it writes a short body with the
	 * playlist content type. A repeater source that is not ready yet parks the request instead of
	 * failing.
	 */
	public void onCheckAvailibility(long currentTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{		
		RequestInfo requestInfo = new RequestInfo();
    	requestInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.toString(23 - 22,""));

		// Every early exit uses break process, so the epilogue after the try decides between
		// parking the request and answering 404.
		process:
		try
    	{
			if (requestInfo.parseRequest(httpRequest, FileChunk.toString(76 - 55,"")))
			{
				setThreadContext(requestInfo.appInstance);
				
				boolean isLiveStream = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				boolean isDvr = isDvr(requestInfo.queryParams);
				String dvrId = determineDvrId(isDvr, isRepeater);
				// A throwaway session from createPhantomSessionIfNeeded(null, ...) is enough here.
				// It never goes through createSession, so a probe leaves no registered session
				// behind.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				if (streamNameParts.resolvedName != null)
				{
		            String content = "";
		            
					int mediaReaderContentType = requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
					
					// for this media reader content type just return OK status
					if (mediaReaderContentType == 2)
					{
						// The type 2 branch is tested before the DVR and live flags, so a type 2
						// extension is checked as a file even on DVR or live applications.
						if (HTTPStreamerSessionCupertino.doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
						{
							content = Base64.getChars("", 29 * 37);
						}
						else
							break process;
					}
					else if (isDvr)
					{
						// The DVR repeat is started before the manager lookup. If the manager is
						// still missing afterwards, a repeater parks the request so that service
						// retries it on later passes.
						if (isRepeater)
							startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
						
						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamNameParts.resolvedName, !isRepeater);
						if (streamManager == null)
						{
							if (isRepeater)
								requestInfo.pendingRequest = true;
							else
								WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(12 - -62,""), Base64.getChars("", -33 - -5), requestInfo.requestUrl, streamNameParts.resolvedName));
							break process;
						}
						content = Base64.getChars("", 6 + 19);						
					}
					else if (isLiveStream)
					{
						MediaStreamMap streams = requestInfo.appInstance.getStreams();
						
						if (isRepeater)
							startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
						
						ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
						if (liveStreamPacketizer == null)
						{
							if (isRepeater)
								requestInfo.pendingRequest = true;
							else
								WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", -34 - 60) + requestInfo.requestUrl + Base64.getChars("", 31 * 61) + streamNameParts.resolvedName);
							break process;
						}
		
						content = FileChunk.toString(-33 + 106,"");
					}
					else 
					{
						// if we can't find the index file or we can and used it to create the session
						if (!HTTPStreamerSessionCupertino.doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
							break process;
						
						content = FileChunk.toString(458 / 108, "");
					}
					
					// All three successful branches send the same headers; only the body string
					// differs.
					httpResponse.setHeader(FileChunk.toString(33 * 9, ""), playlistMimeType);
					httpResponse.setHeader(Base64.getChars("", 1166 / 169), requestInfo.appContext.getCacheControlPlaylist());
					httpResponse.setHeader(FileChunk.toString(-6 - -36, ""), getHTTPDate());
		            
					OutputStream outputStream = httpResponse.getOutputStream();
					outputStream.write(content.getBytes());
		            		
					requestInfo.handled = true;
				}
			}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 57 + 108)+e.toString());
			e.printStackTrace();
    	}
		
		// Runs after normal completion and after a caught exception alike. Parking stores the
		// underlying RTMP message so that service can re-run it on a later type 3 pass.
		if (!requestInfo.handled)
		{
			if (requestInfo.pendingRequest)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
		
	}

	/**
	 * Returns the given session unchanged. When given null, it returns a fresh
	 * HTTPStreamerSessionCupertino filled from the request, or left unfilled if the request is
	 * null. The fresh session is never registered through createSession, so it only serves lookups
	 * such as resolveStreamName and file checks.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession session, IHTTPRequest httpRequest)
	{
		if (session == null)
		{
			session = new HTTPStreamerSessionCupertino();
			if (httpRequest != null)
				session.extractHTTPRequestInfo(httpRequest);
		}
		
		return session;
	}

	/**
	 * Creates the real session for a playlist, key or media request. It copies the request
	 * details, records the stream domain string later tested by isValidStreamDomainStr, and
	 * registers the session under sessionID through the base createSession. The returned session's
	 * id may differ from sessionID, and onPlaylist compares the two to decide whether setup is
	 * needed.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpRequest, IApplicationInstance appInstance, String sessionID, String streamDomainStr)
	{
		HTTPStreamerSessionCupertino httpSession = new HTTPStreamerSessionCupertino();
		httpSession.extractHTTPRequestInfo(httpRequest);
		httpSession.addStreamDomainStr(streamDomainStr);
		createSession(httpSession, appInstance, sessionID);
		
		return httpSession;
	}
	
	/**
	 * Serves both master playlists and per-rendition chunk lists. A request whose session id is
	 * unknown creates a session, and unless the new session kept that id, a generated master
	 * playlist points back at this URL with the new id. A type 2 source requested without a
	 * bitrate returns the index's own playlist. Any other request on a known session gets a chunk
	 * list from the DVR store, live packetizer or VOD index. Repeater sources that are not ready
	 * park the request.
	 */
	public void onPlaylist(long currentTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo requestInfo = new RequestInfo();
    	requestInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars("", -13 - -49));
		
		process:
    	try
    	{
			if (requestInfo.parseRequest(httpRequest, FileChunk.toString(-49 - 19,"")))
			{
				setThreadContext(requestInfo.appInstance);
            	
            	// get or calculate the stream domain string
            	String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
            	
				// get sessionID if present in the querystr		
				String sessionID = parseSessionId(requestInfo.queryStr);

				HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
    			IHTTPStreamerSession httpSession = null;
    			
    			if(sessionID!=null)
    				httpSession = httpStreamerContext.getSessions().getSession(sessionID);

    			boolean createdSession = false;
    			
    			boolean runSetup = false;
    	        
        		// runSetup starts as true for every new session. It is cleared only when the
        		// requested id was not found but createSession registered the session under that
        		// same id.
        		if(httpSession == null)
        		{
        			runSetup = true;
        			createdSession = true;
        			httpSession = createSession(httpRequest, requestInfo.appInstance, sessionID, streamDomainStr);

        			// if no sessionID specified then setup session.  setup session if sessionID present but invalid.
        			if(sessionID!=null && sessionID.equals(httpSession.getSessionId()))
        				runSetup = false;
        		}

        		boolean isLiveStream = isLive(requestInfo.appInstance);
        		boolean isRepeater = isRepeater(requestInfo.appInstance);
        		boolean isDvr = isDvr(requestInfo.queryParams);
        		String dvrId = determineDvrId(isDvr, isRepeater);
        		
        		DvrPlaylistRequest playlistRequest = null;
        		IDvrMbrPlaylistAlignment playlistAlignment = null;
        		
        		HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), requestInfo.appInstance, isRepeater, requestInfo.streamName);

        		if (streamNameParts.resolvedName != null)
        		{
        			if (httpSession == null)
        			{
        				WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", 1087 / 240) + requestInfo.requestUrl + FileChunk.toString(72 + 79, "") + requestInfo.appName + "" + requestInfo.appInstanceName);
        				break process;
        			}
        			
        			// start DVR repeaters for a new session
        			if (createdSession && isDvr && isRepeater)
        			{
    					// For a new DVR repeater session on a type 2 source, a DVR repeat is
    					// started for each rendition listed in the index. The loop stops at the
    					// first name that does not resolve, leaving the later renditions
    					// unstarted.
    					int mediaReaderContentType = requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
    					if (mediaReaderContentType == 2)
    					{
    						IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0);
    						if(index != null)
    						{
	    						List<String> streamNames = index.getStreamNames();
	    						for (int i=0; i<streamNames.size(); i++)
	    						{
	    	        				String curStreamName = streamNames.get(i);
	    	        				
	    	        				HTTPStreamerStreamNameParts curStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), requestInfo.appInstance, isRepeater, curStreamName);
	    	        				if (curStreamNameParts.resolvedName == null)
	    	        					break;
	    	        				
	    	        				if (isRepeater)
	    	        					startDvrRepeat(requestInfo.appContext, curStreamNameParts.repeaterName);
	    						}
    						}
    					}
    					else
    					{
    	    				if (streamNameParts.resolvedName == null)
    	    					break process;
    	    				
    						if (isRepeater)
    							startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
    					}
        			}

        			// DVR playlist parameters are computed once per session. A returning session
        			// reuses the playlist request stored in its DvrSessionInfo and the alignment
        			// from the DVR adapter. A new session builds both here and stores them further
        			// down.
        			if(isDvr)
        			{
        				if (!createdSession)
        				{
        					if (httpSession != null)
        					{
		        				DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
		        				if (dvrSessionInfo != null)
		        				{
		        					playlistRequest = dvrSessionInfo.getPlaylistRequest();
		        					playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
		        				}
        					}        						
        				}
        				else
        				{
        					// For a type 2 source, a single index lists every rendition, so stores
        					// are gathered per rendition. For a single-rendition source, the
        					// resolved name itself is looked up.
        					int mediaReaderContentType = requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
        					if (mediaReaderContentType == 2)
        					{
        						IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0);
        						
        						// Stores and bitrates are kept in parallel lists: entry i of each
        						// comes from the same rendition. A rendition whose manager or
        						// store is missing is skipped in both lists, so they stay aligned.
        						// Example: three renditions where the second has no store yield
        						// two stores, paired with the first and third bitrates.
        						List<IDvrStreamStore> actualStores = new ArrayList<IDvrStreamStore>();
        						List<Long> actualStoreBitrates = new ArrayList<Long>();
        						
        						if (index != null)
        						{
            						List<Long> streamBitrates = index.getStreamBitrates();            						
            						List<String> streamNames = index.getStreamNames();
            						
            						for (int i=0; i<streamNames.size(); i++)
            						{
            	        				String curStreamName = streamNames.get(i);
            	        				long curBitrate = streamBitrates.get(i);
            	        				
            	        				IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, curStreamName, true);            						
									    if (streamManager == null)
									    {
									    	if (isRepeater)
									    		requestInfo.pendingRequest = true;
										    else
										    	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(-44 - 13,""), Base64.getChars("", 520 / 105), requestInfo.requestUrl, curStreamName));
										}
									    else
									    {
									        String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, curStreamName);
									        
						            		IDvrStreamStore actualStore = streamManager.getStreamStore(streamVersion);
						        	        if (actualStore == null)
						        	        {
						        	        	if (isRepeater)
						        	        		requestInfo.pendingRequest = true;
						        	        	else
						        	        		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 180 / 40), FileChunk.toString(48 - -7,""), requestInfo.requestUrl, streamVersion));
						        			}
						        	        else
						        	        {
						        	        	actualStores.add(actualStore);
						        	        	actualStoreBitrates.add(Long.valueOf(curBitrate));
						        	        }
									    }
            						}
            						
            						// The playlist request is built from all collected stores, and
            						// the multi-bitrate alignment from the same stores and
            						// bitrates. With no stores both stay null.
            						if (!actualStores.isEmpty())
            						{
        								if (playlistRequest == null)
        									playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, actualStores, requestInfo.queryParams);
        	            						
        								if (playlistAlignment == null)
        									playlistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(requestInfo.appContext, actualStoreBitrates, actualStores);
            						}
        						}
        					}
	        				else
		        			{
	        					// Single-rendition DVR: the resolved name must have a manager and
	        					// a versioned store. Otherwise a repeater parks the request and
	        					// any other source ends with 404.
	        					IDvrStreamStore actualStore = null;	        					

	        					String resolvedRecordingName = streamNameParts.resolvedName;
	        					IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, resolvedRecordingName, true);            						
							    if (streamManager == null)
							    {
							    	if (isRepeater)
							    		requestInfo.pendingRequest = true;
								    else
								    	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(69 + 95,""), Base64.getChars("", 27 * 13), requestInfo.requestUrl, resolvedRecordingName));
							    	break process;
								}
							    
						        String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, resolvedRecordingName);
						        
			            		actualStore = streamManager.getStreamStore(streamVersion);
			        	        if (actualStore == null)
			        	        {
			        	        	if (isRepeater)
			        	        		requestInfo.pendingRequest = true;
			        	        	else
			        	        		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(71 + 8,""), FileChunk.toString(53 + 94,""), requestInfo.requestUrl, streamVersion));
			        	        	break process;
			        			}
	        	        	
	    	        			if (playlistRequest == null)
	    	        				playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, actualStore, requestInfo.queryParams);
	        				}

	        				
	        				// A rendition missing on a repeater parks the whole request even if
	        				// other stores were found, so the initialization below never runs with
	        				// a partial store set.
	        				if (requestInfo.pendingRequest)
	        					break process;
        				}
        			}

        			// if new session then initialize
        			if (createdSession)
        			{
        				// Only a new session records its resolved name, extension and
        				// DvrSessionInfo. The alignment is stored in the DvrSessionInfo only by
        				// its id.
        				httpSession.setStreamExt(streamNameParts.streamExt);
        				httpSession.setStreamName(streamNameParts.resolvedName);

        				if (isDvr)
        				{
        					String alignmentId = null;
        					if (playlistAlignment != null)
        						alignmentId = playlistAlignment.getId();
        					httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId, null, playlistRequest, alignmentId));
        				}
        			}

            		// setup the query string parameters
        			requestInfo.queryParams.put(FileChunk.toString(43 * 9, ""), httpSession.getSessionId());
            		
            		// create a new query string based on the new parameters
            		String playlistQueryStr = HTTPUtils.assembleQueryStr(requestInfo.queryParams);
            		
            		// create a new query string for each chunk URL
            		String chunkQueryStr = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(requestInfo.queryParams));
            		
            		// setup live stream if needed
            		requestInfo.sessionInfo.addHTTPSession(httpSession);
            		// The session was registered on the RtmpSessionInfo just above, so service
            		// touches it on idle passes. The repeater checks below cover only non-type-2
            		// sources, whose single DVR store or live packetizer must exist before the
            		// session is validated.
            		if(isDvr && (isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
            		{
    					if (isRepeater)
    						startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);

    					String resolvedRecordingName = streamNameParts.resolvedName;
						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, resolvedRecordingName, false);            						
					    if (streamManager == null)
					    {
					    	if (isRepeater)
					    		requestInfo.pendingRequest = true;
						    else
						    	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 48 - -2), FileChunk.toString(49 * 11,""), requestInfo.requestUrl, resolvedRecordingName));
							break process;
						}
					    
				        String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, resolvedRecordingName);
				        
	            		IDvrStreamStore actualStore = streamManager.getStreamStore(streamVersion);
	        	        if (actualStore == null)
	        	        {
	        	        	if (isRepeater)
	        	        		requestInfo.pendingRequest = true;
	        	        	else
	        	        		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 47 + 114), FileChunk.toString(542 / 122,""), requestInfo.requestUrl, streamVersion));
	        	        	break process;
	        			}
            		}
            		else if(isLiveStream && (isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
            		{
                		MediaStreamMap streams = requestInfo.appInstance.getStreams();
            		
                		if (isRepeater)
                			startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);

                		ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
						if (liveStreamPacketizer == null)
						{
							if (isRepeater)
								requestInfo.pendingRequest = true;
							else
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(9 * 23,"") + requestInfo.requestUrl + FileChunk.toString(710 / 208,"") + streamNameParts.resolvedName);
							break process;
						}
            		}
        			
        			// Validation happens once per session. The packetizer is chosen by DVR status,
        			// markSessionValid runs the start checks, and the session type is recorded;
        			// onMediaFile later reads that type back.
        			if (httpSession != null)
        			{
        				if (!httpSession.isValidated())
        				{
        					if (isDvr)
        						httpSession.setLiveStreamingPacketizer(super.dvrPacketizer);
        					else
        						httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
 
	            			// prepare to start session
	            			markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, FileChunk.toString(41 + 115,""), httpSession, httpRequest.getRemoteAddr());
        				
	            			// tag the session with dvr and repeater status
	            			httpSession.setSessionType(determineSessionType(isLiveStream, isDvr));
        				}
            			
            			httpSession.touch(currentTime);
        			}
        			
        			// markSessionValid can leave the session unvalidated, and that is refused with
        			// 403. notifySessionCreate runs only for a new session that passed, so a
        			// refused session is never announced.
        			if (!httpSession.isValidated())
        			{
        				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(69 - 68,"") + requestInfo.requestUrl + FileChunk.toString(91 - 90,""));
        				httpResponse.setResponseCode(403);
        				requestInfo.handled = true;
            			return;
        			}
        			else if (createdSession)
        				notifySessionCreate(httpSession, requestInfo.appInstance);
        			

        			// Defaults come from the session, or 0 and -1 when there is none. A query
        			// value replaces a default only if it parses as a long; a value such as abc
        			// leaves the default in place.
        			long playStart = httpSession==null?0:httpSession.getPlayStart();
        			long playDuration = httpSession==null?-1:httpSession.getPlayDuration();
        			
        			String playStartStr = requestInfo.queryParams.get(playStartQueryParameter);
        			if (playStartStr != null)
        			{
        				try
        				{
        					playStart = Long.parseLong(playStartStr);
        				}
        				catch (Exception e) {};
        			}
        			
        			String playDurationStr = requestInfo.queryParams.get(playDurationQueryParameter);
        			if (playDurationStr != null)
        			{
        				try
        				{
        					playDuration = Long.parseLong(playDurationStr);
        				}
        				catch (Exception e) {};
        			}
        			
        			// check if the session is accepted
        			if (!httpSession.isAcceptSession())
        			{
        				// First of three refusals, checked in order: the session is not accepted
        				// (403), the session redirects (it writes its own redirect response), and
        				// the stream domain does not match (403, only when domain protection is
        				// active). Each refusal marks the request handled, so the epilogue adds
        				// nothing.
        				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(82 + 29,"") + requestInfo.requestUrl + Base64.getChars("", 29 - 15) + httpSession.getSessionId() + "");
        				httpResponse.setResponseCode(403);
        				requestInfo.handled = true;
                		return;
        			}
                	
                	// check if there is a session redirect
                	if(httpSession.isRedirectSession())
                	{                    			            			
            			WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", 13 + 48) + requestInfo.requestUrl + FileChunk.toString(17 - -28,"") + httpSession.getSessionId() + Base64.getChars("", 47 - -63) + httpSession.getRedirectSessionURL());
            			httpSession.doSessionRedirect(httpResponse);
        				requestInfo.handled = true;
            			return;
                	}
                	
                	// check if current domain is valid
                	if(!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
                	{
            			WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", 63 * 61) + requestInfo.requestUrl + FileChunk.toString(15 * 19,"") + httpSession.getSessionId() + Base64.getChars("", 819 / 138) + streamDomainStr + Base64.getChars("", 433 / 87) + httpSession.validStreamDomainToString());
            			httpResponse.setResponseCode(403);
        				requestInfo.handled = true;
                		return;
                	}
            		
            		// manage the request
            		int gzipThreshold = 4000;
            		// gzipThreshold and useGzip change only in the DVR chunk-list branch, so only
            		// DVR chunk lists can be compressed.
            		String playlistStr = "";
            		// Set for playlists taken from an index or packetizer, whose text still needs
            		// its host, name and query placeholders substituted. The generated master
            		// playlist already holds final values and skips that step.
            		boolean replaceParams = false;
            		boolean useGzip = false;

            		// For a type 2 source the index is loaded with the play window, and a missing
            		// index ends with 404. Its raw stream names become valid domain strings. On
            		// repeaters the session locks onto the listed streams through the live or DVR
            		// packetizer and repeater, depending on DVR status.
            		IHTTPStreamerCupertinoIndex index = null;

            		int mediaReaderContentType = requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
            		if (mediaReaderContentType == 2)
            		{
            			index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
            			if (index == null)
            				break process;
            			
            			// register the stream names with the session
            			if (httpSession != null)
            			{
            				httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
            				
            				// lock onto the repeater streams
            				if (isRepeater && !isDvr)
            					httpSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
            				else if (isDvr && isRepeater)
            					httpSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
            			}
            		}

            		// return the index's own playlist when no bitrate is requested
            		if (requestInfo.bitrate <= 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
            		{
						// A type 2 source requested without a bitrate gets the index's own
						// playlist. The session's user query string, when set, is appended to both
						// query strings before substitution.
						String userQXP = httpSession.getUserQueryStr();
						if (userQXP != null)
						{			
							if (playlistQueryStr.length() > 0)
								playlistQueryStr += "";
							
							playlistQueryStr += userQXP;
							chunkQueryStr += userQXP;
						}
						if (index == null)
							break process;
						
						replaceParams = true;
            			playlistStr = index.getPlaylistStr(requestInfo.audioOnly);
            		}
            		// if we are providing a calculated multibitrate index file
            		else if (runSetup)
            		{
						// Runs when setup is needed and the source is not an index requested
						// without a bitrate. It generates a master playlist with one entry
						// pointing back at this request, plus an audio-only entry when auto
						// creation is on and the source reports that such an entry applies.
						String userQXP = httpSession.getUserQueryStr();
						if (userQXP != null)
						{			
							if (playlistQueryStr.length() > 0)
								playlistQueryStr += "";
							
							playlistQueryStr += userQXP;
							chunkQueryStr += userQXP;
				
						}
            			
            			String url = requestInfo.requestUrl;
            			int pos = url.indexOf("");
            			if (pos > 0)
            				url = url.substring(0, pos);

            			boolean autoCreateMultibitratePlaylist = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
            			boolean useCalculatedVideoBitrate = requestInfo.appContext.isUseCalculatedVideoBitrate();
            			boolean useCalculatedAudioBitrate = requestInfo.appContext.isUseCalculatedAudioBitrate();
            			boolean calculatePlaylistBitrates = requestInfo.appContext.isCalculatePlaylistBitrates();
            			boolean calculateCodecs = requestInfo.appContext.isCalculateCodecs();
            			boolean calculateResolution = requestInfo.appContext.isCalculateResolution();
            			boolean relativePlaylistPlaylists = requestInfo.appContext.isRelativePlaylistPlaylists();
            			
            			int defaultVideoBitrate = requestInfo.appContext.getDefaultVideoBitrate();
            			int defaultAudioBitrate = requestInfo.appContext.getDefaultAudioBitrate();
            			
            			// The calculated rates start at the configured defaults, so a source that
            			// yields nothing keeps the defaults.
            			int calculatedAudioBitrate = defaultAudioBitrate;
            			int calculatedVideoBitrate = defaultVideoBitrate;
            			
            			String chunklistName = requestInfo.appContext.getChunklistName();
            			
            			int maxCalulatedAudioBitrate = requestInfo.appContext.getMaxCalulatedAudioBitrate();
            			int maxCalulatedVideoBitrate = requestInfo.appContext.getMaxCalulatedVideoBitrate();
            			
            			int bitrateAdjustmentFactor = requestInfo.appContext.getBitrateAdjustmentFactor();
            			
            			String streamResolutionVideoStr = "";
            			String streamCodecsStr = "";
            			String streamCodecsAudioStr = "";
            			boolean hasAudioOnly = false;

            			LiveStreamPacketizerCupertino liveStreamPacketizer = null;
            			IHTTPStreamerCupertinoIndex index2 = null;

            			// if we need to get any values from live source
            			if (autoCreateMultibitratePlaylist || calculatePlaylistBitrates)
            			{
            				// Source values are read only when auto-creating the multi-bitrate
            				// playlist or calculating bitrates. Otherwise the defaults and empty
            				// codec and resolution strings are used.
            				if (isDvr)
            				{
            					// get DVR index
        						if (isRepeater)
        							startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
            					
        						String resolvedRecordingName = streamNameParts.resolvedName;
        						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, resolvedRecordingName, true);            						
        					    if (streamManager == null)
        					    {
        					    	if (isRepeater)
        					    		requestInfo.pendingRequest = true;
        						    else
        						    	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 594 / 106), FileChunk.toString(-9 - 34,""), requestInfo.requestUrl, resolvedRecordingName));
        						}
        					    else
        					    {
        					        String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, resolvedRecordingName);
        					        
    	    	            		IDvrStreamStore actualStore = streamManager.getStreamStore(streamVersion);
    	    	        	        if (actualStore == null)
    	    	        	        {
    	    	        	        	if (isRepeater)
    	    	        	        		requestInfo.pendingRequest = true;
    	    	        	        	else
    	    	        	        		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(29 * 11,""), FileChunk.toString(41 + 99,""), requestInfo.requestUrl, streamVersion));
    	    	        			}
    	    	        	        else
    	    	        	        {
    	    	        	        	// The request's start is converted to the DVR time scale
    	    	        	        	// through the manifest's time map, and the audio codec and
    	    	        	        	// rates are read at that point; the video codec entry is
    	    	        	        	// read at time 0. calculatedVideoBitrate ends up as the
    	    	        	        	// audio rate plus the video-track rate; for example,
    	    	        	        	// 128000 and 1000000 give 1128000.
    	    	        	        	IDvrManifest manifest = actualStore.getManifest();
    	    	        	    		DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
    	    	        	        	
    	    	        	    		// For DVR, the audio-only entry needs both the auto-create
    	    	        	    		// setting and a video track in the store.
    	    	        	    		hasAudioOnly = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
    	    	        	    		if (!actualStore.hasVideo())
    	    	        	    			hasAudioOnly = false;
    	    	        	    		
    	    	        	    		String audioCodecs = null;
    	    	        	    		if (actualStore.hasAudio())
    	    	        	    		{
    	    	        	    			DvrManifestCodecEntry codecInfo = manifest.getCodecEntryForTime(convertedPlaylistRequest.getPlaylistStart());
    	    	        	    			if (codecInfo != null && codecInfo instanceof DvrManifestCodecEntry)
    	    	        	    				audioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry)codecInfo).getAudioCodec());
    	    	        	    			
    	    	        	    			calculatedAudioBitrate = super.dvrPlayerAdapter.calcBitrate(actualStore, 8, convertedPlaylistRequest.getPlaylistStart());
    	    	        	    			calculatedVideoBitrate = calculatedAudioBitrate;
    	    	        	    		}
    	
    	    	        	    		String videoCodecs = null;
    	    	        	    		String streamResolutionStr = null;
    	    	        	    		if (actualStore.hasVideo())
    	    	        	    		{
    	    	        	    			DvrManifestCodecEntry codecInfo = actualStore.getManifest().getCodecEntryForTime(0);
    	    	        	    			if (codecInfo != null && codecInfo instanceof DvrManifestCodecEntry)
    	    	        	    			{
    	    	        	    				MediaCodecInfoVideo videoCodecInfo = ((DvrManifestCodecEntry)codecInfo).getVideoCodec();
    	    	        	    				videoCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo, false);
    	    	        	    				streamResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodecInfo);
    	    	        	    			}
    	    	        	    			
    	    	        	    			calculatedVideoBitrate += super.dvrPlayerAdapter.calcBitrate(actualStore, 9, convertedPlaylistRequest.getPlaylistStart());
    	    	        	    		}
    	    	        	    		
    	    	        	    		// Codecs are joined when both tracks have them; otherwise
    	    	        	    		// whichever one exists is used. The prefixes and suffixes
    	    	        	    		// added below make each string ready to append to its
    	    	        	    		// entry line.
    	    	        	    		String codecs = null;
    	    	        	    		if (videoCodecs != null && audioCodecs != null)
    	    	        	    			codecs = videoCodecs + Base64.getChars("", 310 / 86) + audioCodecs;
    	    	        	    		else if (videoCodecs != null)
    	    	        	    			codecs = videoCodecs;
    	    	        	    		else if (audioCodecs != null)
    	    	        	    			codecs = audioCodecs;
    	    	        	    		
    	    	        	    		if (audioCodecs != null)
    	    	        	    			streamCodecsAudioStr =  Base64.getChars("", 42 - 19) + audioCodecs + "";
    	    	        	    		
    	    	        	    		String streamResolution = streamResolutionStr;    	    	        	    		
    	    	        	    		if (codecs != null)
    	    	        	    			streamCodecsStr = FileChunk.toString(22 + 94,"") + codecs + "";
    	    	        	    		if (streamResolution != null)
    	    	        	    			streamResolutionVideoStr = FileChunk.toString(25 + 21, "") + streamResolution;
    	    	        	        }
        					    }
            				}
            				else if (isLiveStream)
            				{
                        		MediaStreamMap streams = requestInfo.appInstance.getStreams();
                        		
                        		if (isRepeater)
                        			startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
                        				
        						liveStreamPacketizer = (LiveStreamPacketizerCupertino)streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
        						if (liveStreamPacketizer == null)
        						{
        							if (isRepeater)
        								requestInfo.pendingRequest = true;
        							else
        								WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", 61 - 46) + requestInfo.requestUrl + FileChunk.toString(-6 - -23,"") + streamNameParts.resolvedName);
        						}
        						else
        						{
            						// Live values come straight from the packetizer: whether an
            						// audio-only rendition exists, the codec strings and the
            						// resolution.
            						hasAudioOnly = liveStreamPacketizer.isAudioOnlyRendition();

            						String streamCodecs = liveStreamPacketizer.getCodecsStr();
                					if (streamCodecs != null)
                						streamCodecsStr = FileChunk.toString(657 / 119, "") + streamCodecs + "";  
                					
                					String streamCodecsAudio = liveStreamPacketizer.getCodecsAudioStr();
                					if (streamCodecsAudio != null)
                						streamCodecsAudioStr = Base64.getChars("", 3 * 27) + streamCodecsAudio + "";
                					                					
                					String streamResolution = liveStreamPacketizer.getResolutionStr();
                					if (streamResolution != null)
                						streamResolutionVideoStr = Base64.getChars("", 982 / 242) + streamResolution;
        						}        						
            				}
            				else // VOD
            				{
            					// For VOD the index is loaded with the play window. An audio-only
            					// entry is offered only when the index has both an audio and a
            					// video bitrate.
            					index2 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
            					if (index2 != null)
            					{
            						hasAudioOnly = index2.getAudioBitrate() > 0 && index2.getVideoBitrate() > 0;
            						
            						String streamCodecs = index2.getCodecsStr();
                					if (streamCodecs != null)
                						streamCodecsStr = Base64.getChars("", 22 - -19) + streamCodecs + ""; 
                					
                					String streamCodecsAudio = index2.getCodecsAudioStr();
                					if (streamCodecsAudio != null)
                						streamCodecsAudioStr = Base64.getChars("", 15 + 66) + streamCodecsAudio + "";
                					
                					String streamResolution = index2.getResolutionStr();
                					if (streamResolution != null)
                						streamResolutionVideoStr = FileChunk.toString(66 + 104, "") + streamResolution;
            					}
            				}
            			}
    					
            			// A missing repeater source parks the request here, before any playlist
            			// text is built.
            			if (requestInfo.pendingRequest)
            				break process;
            			

            			// if overriding the bitrate and calculating it, get it from the live stream or index
            			if (useCalculatedVideoBitrate)
            			{
            				// Calculated rate = source rate × bitrateAdjustmentFactor / 100 in
            				// integer arithmetic, then capped by the maximum when that maximum is
            				// positive. Example: 1000000 with factor 110 gives 1100000, and a
            				// maximum of 800000 lowers it to 800000. A zero source rate keeps the
            				// default. The source is the packetizer's rate, else the DVR total,
            				// else the index's audio + video + ID3 rate.
            				long calculatedBitrate = 0;
            				
            				if (liveStreamPacketizer != null)
            					calculatedBitrate = liveStreamPacketizer.getCalculatedBitrate();
            				else if (isDvr)
            					calculatedBitrate = calculatedVideoBitrate;
            				else if (index2 != null)
                				calculatedBitrate = index2.getAudioBitrate()+index2.getVideoBitrate()+index2.getID3Bitrate(false);

            				if (calculatedBitrate > 0)
            					calculatedBitrate = calculatedBitrate * bitrateAdjustmentFactor;
            				
            				calculatedBitrate = calculatedBitrate / 100;
            				
            				if (calculatedBitrate > 0)
            				{
            					defaultVideoBitrate = (int)calculatedBitrate;
            					if (maxCalulatedVideoBitrate > 0 && defaultVideoBitrate > maxCalulatedVideoBitrate)
            						defaultVideoBitrate = maxCalulatedVideoBitrate;
            				}
            			}
            			
            			// if overriding the audio bitrate and calculating it, get it from the live stream or index
            			if (useCalculatedAudioBitrate)
            			{
            				// Same formula for audio, using the audio figures. For an index, the
            				// ID3 rate is requested with true rather than false.
            				long calculatedBitrate = 0;
            				
            				if (liveStreamPacketizer != null)
            					calculatedBitrate = liveStreamPacketizer.getCalculatedAudioBitrate();
            				else if (isDvr)
            					calculatedBitrate = calculatedAudioBitrate;
            				else if (index2 != null)
                				calculatedBitrate = index2.getAudioBitrate()+index2.getID3Bitrate(true);
            				
            				if (calculatedBitrate > 0)
            					calculatedBitrate = calculatedBitrate * bitrateAdjustmentFactor;
            				
            				calculatedBitrate = calculatedBitrate / 100;
            				
            				if (calculatedBitrate > 0)
            				{
            					defaultAudioBitrate = (int)calculatedBitrate;
            					if (maxCalulatedAudioBitrate > 0 && defaultAudioBitrate > maxCalulatedAudioBitrate)
            						defaultAudioBitrate = maxCalulatedAudioBitrate;
            				}
            			}
           			
           				// When these settings are off, the codec and resolution attributes are
           				// discarded, even though they were already computed above.
           				if (!calculateCodecs)
           				{
           					streamCodecsStr = "";
           					streamCodecsAudioStr = "";
           				}
            			
               			if (!calculateResolution)
               				streamResolutionVideoStr = "";
            			
               			// The version line is written only for a positive version; 3 is used
               			// unless the Cupertino context supplies its own value.
               			int extXVersion = 3;               	           			
               			if (requestInfo.appContext != null && requestInfo.appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
               				extXVersion = requestInfo.appContext.getExtXVersion();
               			
						// The master playlist is built as a header, an optional version line, an
						// entry line with the video bitrate and the codec and resolution strings,
						// and then that entry's URL.
						StringBuffer playlist = new StringBuffer();
						
						playlist.append(Base64.getChars("", 51 * 55));
						if (extXVersion > 0)
						{
							String extXVersionStr = FileChunk.toString(14 + 32, "");
							extXVersionStr = extXVersionStr.replace("", extXVersion+"");
							playlist.append(extXVersionStr + "\n");
						}
            			
						playlist.append(Base64.getChars("", 77 + 16) + defaultVideoBitrate + streamCodecsStr + streamResolutionVideoStr + "\n");
						
            			String plQuery;
            			// With relative playlists the entry points at the configured chunklist
            			// name. Otherwise it points at the playlist host plus the URL-encoded
            			// request path. Both forms carry the playlist query string with the
            			// session id.
            			if (relativePlaylistPlaylists)
            				plQuery = chunklistName + Base64.getChars("", 39 * 45);
            			else
            				plQuery = requestInfo.playlistHost + "" + HTTPStreamerUtils.urlEncode(url);
            			
						playlist.append(plQuery + "" + playlistQueryStr + "\n");
            			
            			// The audio-only entry adds the audio-only query key, which parseRequest
            			// turns into audioOnly on the follow-up request.
            			if (autoCreateMultibitratePlaylist && hasAudioOnly)
            			{
    						playlist.append(Base64.getChars("", 29 * 35) + defaultAudioBitrate + streamCodecsAudioStr + "\n");
            				
                			if (relativePlaylistPlaylists)
                				plQuery = chunklistName + FileChunk.toString(-54 - -2,"");
                			else
                				plQuery = requestInfo.playlistHost + "" + HTTPStreamerUtils.urlEncode(url);
                			
    		        		playlist.append(plQuery + "" + audioOnlyQueryParameter + "" + playlistQueryStr + "\n");
            				
            			}
            			playlistStr = playlist.toString();
            		}
            		else
            		{
            			// A known session gets its chunk list. When a bitrate is requested on a
            			// type 2 source, the index's rendition for that bitrate replaces the
            			// stream name and its parts are resolved again; otherwise the requested
            			// stream is used.
            			HTTPStreamerStreamNameParts streamNamePartsEx = streamNameParts;
            			String curStreamName = requestInfo.streamName;

            			// if we have been switched to a different bitrate stream, get a new streamName's associated values
            			if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
            			{
                			index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
            				if (index != null)
            				{
            					String newStreamName = index.getStreamNameByBitrate(requestInfo.bitrate);
            					if (newStreamName != null)
            					{
            						curStreamName = newStreamName;
               						streamNamePartsEx = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, curStreamName);
            					}
            				}
            			}
            				
            			if (isDvr)
            			{
    						if (isRepeater)
    							startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);

    						String resolvedRecordingName = streamNamePartsEx.resolvedName;
    						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, resolvedRecordingName, true);            						
    					    if (streamManager == null)
    					    {
    					    	if (isRepeater)
    					    		requestInfo.pendingRequest = true;
    						    else
    						    	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(43 - -25,""), Base64.getChars("", 5 - 4), requestInfo.requestUrl, resolvedRecordingName));
    						    break process;
    						}

    					    String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, resolvedRecordingName);
    					        
    	            		IDvrStreamStore actualStore = streamManager.getStreamStore(streamVersion);
    	        	        if (actualStore == null)
    	        	        {
    	        	        	if (isRepeater)
    	        	        		requestInfo.pendingRequest = true;
    	        	        	else
    	        	        		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", -66 - 16), FileChunk.toString(19 + 37,""), requestInfo.requestUrl, streamVersion));
    	        	        	break process;
    	        			}

    	        	        // if playlist isn't ready, mark as pending request
    	        	        if (!super.dvrPlayerAdapter.isPlaylistReady(actualStore, playlistRequest))
    	        	        {
    	        	        	// The DVR chunk list is built only once isPlaylistReady accepts
    	        	        	// the store for this playlist request. Until then, and also when
    	        	        	// the built content is empty below, the request is parked even for
    	        	        	// non-repeaters.
    	        	        	requestInfo.pendingRequest = true;
	        	        		break process;
    	        	        }
    	        	        
        	        		// More than one aligned rendition selects the multi-bitrate builder; a
        	        		// single or absent alignment uses the plain one.
        	        		boolean multibitratePlaylist = playlistAlignment != null && playlistAlignment.size() > 1;

        	        		byte[] playlistContent = null;
        	        		
        	        		if (multibitratePlaylist)
        	        			playlistContent = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(requestInfo.appContext, actualStore, requestInfo.audioOnly, playlistRequest, playlistAlignment);
        	        		else
        	        			playlistContent = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(requestInfo.appContext, actualStore, requestInfo.audioOnly, playlistRequest, playlistAlignment);
                            
    	        			if (ArrayUtils.isEmpty(playlistContent))
    	        			{
    	        				requestInfo.pendingRequest = true;
        	        			break process;
    	        			}
    	        			
    	        			// Only the two query placeholders are filled here. The remaining
    	        			// placeholders are replaced further down, because this branch also
    	        			// ends with replaceParams set.
    	        			playlistStr = new String(playlistContent);
    	    	        	playlistStr = playlistStr.replace(Base64.getChars("", -62 - -36), chunkQueryStr);
    	    	        	playlistStr = playlistStr.replace(Base64.getChars("", -43 - -13), playlistQueryStr);
    	    	        	
    	    	        	// The gzip switch and size threshold come from the DVR adapter's
    	    	        	// context for this application.
    	    	        	DvrPlayerAdapterContextCupertino contextCupertino = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getDvrAdapterContext(requestInfo.appContext);
    	    	        	useGzip = contextCupertino.useGzip;
    	    	        	gzipThreshold = contextCupertino.gzipThreshold;
            			}
            			else if (isLiveStream)
            			{
                    		MediaStreamMap streams = requestInfo.appInstance.getStreams();
                    		
                    		if (isRepeater)
                    			startLiveStreamRepeat(requestInfo.appContext, streamNamePartsEx.repeaterName);
                    		
                			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNamePartsEx.resolvedName, this.liveStreamPacketizer, false);
    						if (liveStreamPacketizer == null)
    						{
    							if (isRepeater)
    								requestInfo.pendingRequest = true;
    							else
    								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(1109 / 191,"") + requestInfo.requestUrl + Base64.getChars("", 57 + 90) + streamNamePartsEx.resolvedName);
    							break process;
    						}
    						

    						// The audio or full playlist is fetched before the emptiness check. An
    						// empty packetizer playlist parks the request regardless of repeater
    						// status.
    						if (requestInfo.audioOnly)
    							playlistStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistAudioStr();
    						else
    							playlistStr = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistStr();

    						if (((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyPlaylist())
   				        	{
   				        		requestInfo.pendingRequest = true;
   			        			break process;
   				        	}
            			}
            			else
            			{
                			// A VOD chunk list comes from the index for the possibly switched
                			// rendition and the play window; a missing index means 404.
                			index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, curStreamName, streamNamePartsEx.streamExt, streamNamePartsEx.resolvedName, playStart, playDuration);
            				if (index == null)
            					break process;
            				
            				playlistStr = index.getPlaylistStr(requestInfo.audioOnly);
            			}
            			
        				replaceParams = true;
            		}
            		
            		// An empty or null playlist is not sent: a repeater parks the request, and any
            		// other source ends with 404.
            		if (playlistStr != null && playlistStr.length() > 0)
            		{            		
            			// Placeholders are replaced with the playlist host, the URL-encoded app,
            			// instance and stream names, the stream lock text, both query strings and
            			// the three parameter names. The stream lock text is empty unless a
            			// bitrate was requested. The stream name inserted is the requested one,
            			// not a bitrate-switched rendition.
            			if (replaceParams)
            			{
		    	        	String streamLockStr = "";
		    	        	
	    	        		if (requestInfo.bitrate > 0)
	    	        			streamLockStr = Base64.getChars("", -30 - -56)+requestInfo.bitrate;
	    	        		
	    	        		playlistStr = playlistStr.replace(FileChunk.toString(240 / 52, ""), requestInfo.playlistHost);
	    	        		playlistStr = playlistStr.replace(Base64.getChars("", 11 - 15), HTTPStreamerUtils.urlEncode(requestInfo.appName));
	    	        		playlistStr = playlistStr.replace(FileChunk.toString(17 * 7, ""), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
	    	        		playlistStr = playlistStr.replace(Base64.getChars("", 30 - -1), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
		    	        	playlistStr = playlistStr.replace(Base64.getChars("", 29 * 55), streamLockStr);
	    	        		playlistStr = playlistStr.replace(Base64.getChars("", 106 - 65), chunkQueryStr);
	    	        		playlistStr = playlistStr.replace(Base64.getChars("", 673 / 110), playlistQueryStr);
	    	        		playlistStr = playlistStr.replace(Base64.getChars("", 1199 / 182), ""+audioOnlyQueryParameter);
	    	        		playlistStr = playlistStr.replace(FileChunk.toString(15 * 37, ""), ""+playStartQueryParameter);
	    	        		playlistStr = playlistStr.replace(Base64.getChars("", -40 - -8), ""+playDurationQueryParameter);
            			}
            			
            			if (httpSession != null)
            				httpSession.addUserHTTPHeaders(httpResponse);

						// Compression needs three things: the client accepts gzip, the branch
						// enabled it, and the playlist is longer than the threshold in characters,
						// 4000 by default.
						boolean acceptsGzip = acceptsGzipEncoding(httpRequest);
						boolean doGzip = (useGzip && (playlistStr.length() > gzipThreshold));
            			if (acceptsGzip && doGzip)
            				httpResponse.setHeader(FileChunk.toString(35 * 43, ""), "");		              
            			
						httpResponse.setHeader(Base64.getChars("", 21 * 27), playlistMimeType);
						httpResponse.setHeader(Base64.getChars("", 15 * 21), requestInfo.appContext.getCacheControlPlaylist());
						httpResponse.setHeader(Base64.getChars("", 67 + 82), getHTTPDate());
						
            			// The counted size is the bytes actually written, compressed when gzip
            			// applied, plus the header size, recorded as one message.
            			byte[] content = playlistStr.getBytes();
				        
            			if (acceptsGzip && doGzip)
            				content = ZipUtils.toGzip(content);
            			
		    			OutputStream outputStream = httpResponse.getOutputStream();
				       	outputStream.write(content);					        			
				        
						requestInfo.handled = true;

						if (content!=null && httpSession != null)
							httpSession.getIOPerformanceCounter().incrementMessagesOut(content.length+httpResponse.getHeaderSize(), 1);
            		}
            		else if (isRepeater)
            			requestInfo.pendingRequest = true;
				}
        	}
    		
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(5 * 15,"")+e.toString());
			e.printStackTrace();
    	}
		
		if (!requestInfo.handled)
		{
			if (requestInfo.pendingRequest)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
		
	}
	
	/**
	 * Serves the encryption key for a session's stream. Key requests can be disabled per
	 * application, giving 403. The session is found or created as for media chunks, validated, and
	 * must be active. The key comes from the DVR, live or VOD source, and only key info flagged
	 * internal is served, after module hooks may refuse or redirect the session. This handler
	 * never parks a request, so failures end in 403 or 404.
	 */
	public void onEncKey(long currentTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{		
		RequestInfo requestInfo = new RequestInfo();
    	requestInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars("", 65 + 111));
		
		process:
    	try
    	{
			if (requestInfo.parseRequest(httpRequest, Base64.getChars("", 25 * 55)))
			{
				setThreadContext(requestInfo.appInstance);
            	
				if (!requestInfo.appContext.isEnableOnEncKey())
				{
    				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(33 * 9,"") + requestInfo.requestUrl + FileChunk.toString(443 / 104,""));
					httpResponse.setResponseCode(403);
					requestInfo.handled = true;
					return;					
				}
            	
            	// get or calculate the stream domain string
            	String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
            	
        		boolean isLiveStream = isLive(requestInfo.appInstance);
        		boolean isRepeater = isRepeater(requestInfo.appInstance);
        		boolean isDvr = isDvr(requestInfo.queryParams);
        		String dvrId = determineDvrId(isDvr, isRepeater);

        		String sessionID = parseSessionId(requestInfo.queryStr);
				HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
    			IHTTPStreamerSession httpSession = null;
    			if(sessionID!=null)
    				httpSession = httpStreamerContext.getSessions().getSession(sessionID);
    			
    			boolean runSetup = false;
    			
        		// A session created here gets only its name, extension and a DvrSessionInfo built
        		// without a playlist request or alignment. Unlike in onPlaylist,
        		// notifySessionCreate is not called for it.
        		if(httpSession == null)
        		{
        			runSetup = true;
        			httpSession = createSession(httpRequest, requestInfo.appInstance, sessionID, streamDomainStr);
        		}

        		HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), requestInfo.appInstance, isRepeater, requestInfo.streamName);
        		if (streamNameParts.resolvedName == null)
					break process;
        		
        		if (runSetup)
        		{
        			httpSession.setStreamExt(streamNameParts.streamExt);
        			httpSession.setStreamName(streamNameParts.resolvedName);

        			if (isDvr)
        				httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId));				
        		}        		
        			 		
        		boolean accepted = true;
        		if (httpSession != null)
        		{ 			
            		if (!httpSession.isValidated())
            		{
            			// prepare to start session
            			markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, FileChunk.toString(29 * 17,""), httpSession, httpRequest.getRemoteAddr());
            		}
            		
	        		httpSession.touch(currentTime);
	        		
	        		// accepted reflects isActive after the touch. An inactive session falls
	        		// through to 404, whereas an unvalidated one gets 403.
	        		accepted = httpSession.isActive();
	        		
	        		requestInfo.sessionInfo.addHTTPSession(httpSession);
        		}
        				
    			if (!httpSession.isValidated())
    			{
    				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(91 - 37,"") + requestInfo.requestUrl + FileChunk.toString(37 * 45,""));
    				httpResponse.setResponseCode(403);
    				requestInfo.handled = true;
            		return;
    			}
    			
    			if (!accepted)
    				break process;
    			
    			long playStart = httpSession==null?0:httpSession.getPlayStart();
    			long playDuration = httpSession==null?-1:httpSession.getPlayDuration();
    			
    			String playStartStr = requestInfo.queryParams.get(playStartQueryParameter);
    			if (playStartStr != null)
    			{
    				try
    				{
    					playStart = Long.parseLong(playStartStr);
    				}
    				catch (Exception e) {};
    			}
    			
    			String playDurationStr = requestInfo.queryParams.get(playDurationQueryParameter);
    			if (playDurationStr != null)
    			{
    				try
    				{
    					playDuration = Long.parseLong(playDurationStr);
    				}
    				catch (Exception e) {};
    			}
    			
            	// add the session id to the query parameters
        		requestInfo.queryParams.put(FileChunk.toString(120 - 11, ""), httpSession.getSessionId());
        		
        		HTTPStreamerStreamNameParts streamNamePartsEx = streamNameParts;
        		String curStreamName = requestInfo.streamName;
					
    			// if we have been switched to a different bitrate stream, get a new streamName's associated values
    			if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
    			{
    				// Same bitrate switch as in onPlaylist. It also registers the index's stream
    				// names and locks repeater streams, because a key request may arrive on a
    				// session that onPlaylist never set up.
    				IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
    				if (index != null)
    				{
	        			// register the stream names with the session
	        			if (httpSession != null)
	        			{
	        				httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
	        				
	        				// lock onto the repeater streams
	        				if (isRepeater && !isDvr)
	        					httpSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
	        				else if (isDvr && isRepeater)
	        					httpSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
	        			}
	    				
						String newStreamName = index.getStreamNameByBitrate(requestInfo.bitrate);
        				if (newStreamName != null)
        				{
        					curStreamName = newStreamName;
        					streamNamePartsEx = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, curStreamName);
        				}
    				}
    			}
    		
    			CupertinoEncInfo encInfo = null;
    			
        		if (isDvr)
        		{
					String resolvedRecordingName = streamNamePartsEx.resolvedName;
					IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, resolvedRecordingName, true);            						
				    if (streamManager == null)
				    {
				    	WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(18 + 25,"") + requestInfo.requestUrl + Base64.getChars("", -15 - -53) + resolvedRecordingName);
				    	break process;
					}

				    String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, resolvedRecordingName);
					        
					IDvrStreamStore actualStore = streamManager.getStreamStore(streamVersion);
					if (actualStore == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(51 * 63,"") + requestInfo.requestUrl + FileChunk.toString(-17 - -57,"") + streamVersion);
						break process;
					}

					// For DVR, the key info is built from fixed strings, using the same string as
					// both its text and its bytes, and it is flagged internal so the hooks below
					// run.
					String iv = Base64.getChars("", 632 / 151);
					encInfo = new CupertinoEncInfo(iv, iv.getBytes(), Base64.getChars("", -60 - 43));
					encInfo.setInternal(true);
        		}
        		else if (isLiveStream)
        		{
        			ILiveStreamPacketizer liveStreamPacketizer = requestInfo.appInstance.getStreams().getLiveStreamPacketizer(streamNamePartsEx.resolvedName, this.liveStreamPacketizer, false);
	        		if (liveStreamPacketizer == null)
	        		{
			    		WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(102 + 67,"") + requestInfo.requestUrl + FileChunk.toString(-50 - -64,"") + this.liveStreamPacketizer);
	    	        	break process;
	        		}

					// The live key info comes from the packetizer. If that is null, nothing is
					// served and the reply is 404.
					encInfo = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getEncryptionInfo();
        		}
        		else // VOD
    			{
    				IHTTPStreamerCupertinoIndex index = httpSession==null?null:((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, curStreamName, streamNamePartsEx.streamExt, streamNamePartsEx.resolvedName, playStart, playDuration);
    				if (index == null)
    					break process;
    				
    				encInfo = index.getEncInfo();
    			}
        		
        		// Key info that is missing or not internal is never served and ends in 404. The
        		// request hook runs first, so a module can mark the session not accepted or set a
        		// redirect, and the checks that follow act on that.
        		if (encInfo != null && encInfo.isInternal())
        		{
        			requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, httpRequest, httpResponse);         			
        			if (!httpSession.isAcceptSession())
        			{
        				WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", 38 + 94) + requestInfo.requestUrl + Base64.getChars("", 3 * 9));
        				httpResponse.setResponseCode(403);
        				requestInfo.handled = true;
                		return;
        			}
        			
                	// check if there is a session redirect
                	if(httpSession.isRedirectSession())
                	{                    			            			
            			WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", 34 + 82) + requestInfo.requestUrl + Base64.getChars("", -94 + 120) + httpSession.getSessionId() + FileChunk.toString(1090 / 253,"") + httpSession.getRedirectSessionURL());
            			httpSession.doSessionRedirect(httpResponse);
        				requestInfo.handled = true;
            			return;
                	}
                	
                	// A null key from getEncKeyBytes leaves the request unhandled, giving 404. The
                	// data hook sees the key before the headers and body are written.
                	byte[] encKey = encInfo.getEncKeyBytes();
                	
                	if(encKey!=null)
                	{
                		// let modules handle the key data
            			requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, httpRequest, httpResponse, encKey);
    			
                		if (httpSession != null)
                			httpSession.addUserHTTPHeaders(httpResponse);

            			httpResponse.setHeader(Base64.getChars("", 102 + 80), keyMimeType);
            			// Key replies use the context's cache-control setting for keys, which is
            			// separate from the playlist and chunk settings.
            			httpResponse.setHeader(Base64.getChars("", 32 - 61), requestInfo.appContext.getCacheControlEncKey());
            			httpResponse.setHeader(FileChunk.toString(56 - 60, ""), getHTTPDate());
            			
    		    		OutputStream outputStream = httpResponse.getOutputStream();
            			outputStream.write(encKey);
		            		
        	            
            			if (encKey!=null && httpSession != null)
            				httpSession.getIOPerformanceCounter().incrementMessagesOut(encKey.length+httpResponse.getHeaderSize(), 1);

            			requestInfo.handled = true;
            		}
        		}
			}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(1440 / 244,"")+e.toString());
			e.printStackTrace();
    	}
		
		if (!requestInfo.handled)
		{
			if (requestInfo.pendingRequest)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
		
	}
	
	/**
	 * Serves one media chunk. Session handling matches onEncKey, plus notifySessionCreate for new
	 * sessions and the stream domain check. The chunk name is taken from the end of the request
	 * URL, and the session type picks the DVR store, VOD index or live packetizer. Blocks are
	 * written in order, limited to a byte range when one is present, and the bytes are counted on
	 * the stream and the session.
	 */
	public void onMediaFile(long currentTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{    	
		RequestInfo requestInfo = new RequestInfo();
    	requestInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.toString(12 - -7,""));

    	// Total body bytes written, after any range trimming; used for the debug line and both I/O
    	// counters.
    	int sendBytes = 0;
		process:
    	try
    	{
			if (requestInfo.parseRequest(httpRequest, Base64.getChars("", 17 * 5)))
			{
				setThreadContext(requestInfo.appInstance);
	
            	// get or calculate the stream domain string
            	String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
            	
        		boolean isLiveStream = isLive(requestInfo.appInstance);
        		boolean isRepeater = isRepeater(requestInfo.appInstance);
        		boolean isDvr = isDvr(requestInfo.queryParams);
        		String dvrId = determineDvrId(isDvr, isRepeater);

        		String sessionID = parseSessionId(requestInfo.queryStr);
				HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
    			IHTTPStreamerSession httpSession = null;
    			if(sessionID!=null)
    				httpSession = httpStreamerContext.getSessions().getSession(sessionID);
    			
    			boolean runSetup = false;
    			
        		if(httpSession == null)
        		{
        			runSetup = true;
        			httpSession = createSession(httpRequest, requestInfo.appInstance, sessionID, streamDomainStr);
        		}

        		HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), requestInfo.appInstance, isRepeater, requestInfo.streamName);
        		if (streamNameParts.resolvedName == null)
					break process;
        		
        		if (runSetup)
        		{
        			httpSession.setStreamExt(streamNameParts.streamExt);
        			httpSession.setStreamName(streamNameParts.resolvedName);

        			if (isDvr)
        				httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId));				
        		}        		
        			 		
        		boolean accepted = true;
        		// 0 means the type is unknown. A session set up by onPlaylist reports the type
        		// recorded there; otherwise the type is derived from the live and DVR flags before
        		// the chunk lookup.
        		int sessionType = 0;
        		if (httpSession != null)
        		{
            		if (!httpSession.isValidated())
            		{
            			// prepare to start session
            			markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.getChars("", 4 + 88), httpSession, httpRequest.getRemoteAddr());
            		}
        		
            		httpSession.touch(currentTime);
        		
            		accepted = httpSession.isActive();
            		sessionType = httpSession.getSessionType();
            		
            		requestInfo.sessionInfo.addHTTPSession(httpSession);
        		}
        				
    			if (!httpSession.isValidated())
    			{
    				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(-22 - 61,"") + requestInfo.requestUrl + Base64.getChars("", 1608 / 232));
    				httpResponse.setResponseCode(403);
    				requestInfo.handled = true;
            		return;
    			}
    			else if (runSetup)
    				notifySessionCreate(httpSession, requestInfo.appInstance);
    			
                // check if current domain is valid
            	if(!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
            	{
        			WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", 35 * 43) + requestInfo.requestUrl + Base64.getChars("", 59 - -57) + streamDomainStr + FileChunk.toString(29 * 25,"") + httpSession.validStreamDomainToString());
        			httpResponse.setResponseCode(403);
    				requestInfo.handled = true;
            		return;
            	}
            	
    			// Inactivity is checked only after the domain check, so a domain mismatch answers
    			// 403 even for an inactive session; inactivity itself gives 404.
    			if (!accepted)
    				break process;
			
            	// check accepted status
    			if (httpSession != null && !httpSession.isAcceptSession())
    			{
    				WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", -1 - -49) + requestInfo.requestUrl + FileChunk.toString(1299 / 227,""));
    				httpResponse.setResponseCode(403);
    				requestInfo.handled = true;
                	return;
    			}
            	
            	// check if there is a session redirect
            	if(httpSession.isRedirectSession())
            	{                    			            			
        			WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", 38 - 17) + requestInfo.requestUrl + Base64.getChars("", 76 + 77) + httpSession.getSessionId() + FileChunk.toString(37 * 49,"") + httpSession.getRedirectSessionURL());
        			httpSession.doSessionRedirect(httpResponse);
    				requestInfo.handled = true;
        			return;
            	}
    	    	
    	    	// get media file
        		int lastIndex = requestInfo.requestUrl.lastIndexOf("");
    	    	if(lastIndex>=0)
    	    	{
    	    		String chunkName = requestInfo.requestUrl.substring(lastIndex+1);

    	    		int pos = chunkName.indexOf("");
    	    		if (pos >= 0)
    	    			chunkName = chunkName.substring(0, pos); 

    	    		if (sessionType == 0)
            			sessionType = determineSessionType(isLiveStream, isDvr);

	    			long playStart = httpSession==null?0:httpSession.getPlayStart();
	    			long playDuration = httpSession==null?-1:httpSession.getPlayDuration();
	    			
	    			String playStartStr = requestInfo.queryParams.get(playStartQueryParameter);
	    			if (playStartStr != null)
	    			{
	    				try
	    				{
	    					playStart = Long.parseLong(playStartStr);
	    				}
	    				catch (Exception e) {};
	    			}
	    			
	    			String playDurationStr = requestInfo.queryParams.get(playDurationQueryParameter);
	    			if (playDurationStr != null)
	    			{
	    				try
	    				{
	    					playDuration = Long.parseLong(playDurationStr);
	    				}
	    				catch (Exception e) {};
	    			}
	    			
	    			HTTPStreamerStreamNameParts streamNamePartsEx = streamNameParts;
	    			String curStreamName = requestInfo.streamName;
	    					
	    			// if we have been switched to a different bitrate stream, get a new streamName's associated values
	    			if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
	    			{
	    				IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
	    				if (index != null)
	    				{
		        			// register the stream names with the session
		        			if (httpSession != null)
		        			{
		        				httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
		        				
		        				// lock onto the repeater streams
		        				if (isRepeater && !isDvr)
		        					httpSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
		        				else if (isDvr && isRepeater)
		        					httpSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
		        			}
		    				
							String newStreamName = index.getStreamNameByBitrate(requestInfo.bitrate);
		    				if (newStreamName != null)
		    				{
		    					curStreamName = newStreamName;
		    					streamNamePartsEx = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, curStreamName);
		    				}
	    				}
	    			}
		    		
        			LiveStreamPacketizerCupertinoChunk cupertinoChunk = null;
        			// Type 3 takes the DVR path, type 2 the VOD path, and any other value the live
        			// path. This handler never parks a request, so a missing source or chunk ends
        			// in 404.
        			if (sessionType == 3)
	        		{
	    				if (isRepeater)
	    					startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);

	    				String resolvedRecordingName = streamNamePartsEx.resolvedName;
	        			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, resolvedRecordingName, true);            						
					    if (streamManager == null)
					    {
					    	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(1038 / 196,""), Base64.getChars("", 404 / 119), requestInfo.requestUrl, resolvedRecordingName));
					    	break process;
						}

					    String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, resolvedRecordingName);
					        
	            		IDvrStreamStore actualStore = streamManager.getStreamStore(streamVersion);
	        	        if (actualStore == null)
	        	        {
	        	        	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 63 * 29), FileChunk.toString(-36 - 16,""), requestInfo.requestUrl, streamVersion));
	        	        	break process;
	        			}
	        	        
	        	        IDvrMbrPlaylistAlignment playlistAlignment = null;
	        	        
	        	        // only check for alignment if there is a session; the media fragment can be played from URL without a session
	        	        if (httpSession != null)
	        	        	playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
	        	        
	        	        cupertinoChunk = getDvrCupertinoFragments(requestInfo.appContext, actualStore, chunkName, playlistAlignment);
	        		}
	        		else if (sessionType == 2) // VOD
	        		{					
	        			IHTTPStreamerCupertinoIndex index = httpSession==null?null:((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, curStreamName, streamNamePartsEx.streamExt, streamNamePartsEx.resolvedName, playStart, playDuration);
	        			if (index == null)
	        				break process;

	        			cupertinoChunk = index.getChunk(chunkName, requestInfo.audioOnly);
	        			((HTTPStreamerSessionCupertino)httpSession).logVODChunk(cupertinoChunk);
	        		}
	        		else // live streaming
	        		{
	    	    		MediaStreamMap streams = requestInfo.appInstance.getStreams();
	    	    		
	    	    		if (isRepeater)
	    	    			startLiveStreamRepeat(requestInfo.appContext, streamNamePartsEx.repeaterName);
	    	    		
	    	    		LiveStreamPacketizerCupertino liveStreamPacketizer = (LiveStreamPacketizerCupertino)streams.getLiveStreamPacketizer(streamNamePartsEx.resolvedName, this.liveStreamPacketizer, false);
	    	    		if (liveStreamPacketizer == null)
	    	    		{
	    	    			WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", 109 + 114) + requestInfo.requestUrl + FileChunk.toString(1382 / 240,"") + streamNamePartsEx.resolvedName);
	    	    			break process;
	    	    		}
	    	    		
	        			// audioOnly from the query selects the packetizer's audio chunk lookup
	        			// instead of the full one.
	        			cupertinoChunk = requestInfo.audioOnly?liveStreamPacketizer.getChunkAudioByFilename(chunkName):liveStreamPacketizer.getChunkByFilename(chunkName);
	        			((HTTPStreamerSessionCupertino)httpSession).logLiveChunk(cupertinoChunk);
	        		}
        			
        			if (cupertinoChunk != null)
        			{
        				// The play is logged only when checkAndSetPlayLogged returns false.
        				if(!httpSession.checkAndSetPlayLogged())
        					WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), FileChunk.toString(50 - 42, ""), "", 200, httpSession.getStreamName());

        				// Stream mode 2 takes the MP3 audio type and mode 3 the AAC type; every
        				// other mode takes the video type. getDvrCupertinoFragments treats the
        				// same two modes as audio-only.
        				String contentType = videoMimeType;
	    				switch (cupertinoChunk.getStreamMode())
	    				{
	    					case 2:
	    						contentType = audioMP3MimeType;
	    						break;
	    					case 3:
	    						contentType = audioAACMimeType;
	    						break;
	    					default:
	    						break;
	    				}
	    				
	    				
	    				if (httpSession != null)
	    					httpSession.addUserHTTPHeaders(httpResponse);

	    				httpResponse.setHeader(FileChunk.toString(1472 / 212, ""), contentType);
	    				// A chunk that reports itself cacheable gets one fixed cache-control
	    				// value; any other chunk gets the context's media chunk setting.
	    				httpResponse.setHeader(Base64.getChars("", 58 + 44), cupertinoChunk.isCacheable() ? Base64.getChars("", 1296 / 215) : requestInfo.appContext.getCacheControlMediaChunk());
	    				httpResponse.setHeader(Base64.getChars("", 937 / 164), getHTTPDate());
	    				
	    				OutputStream outputStream = httpResponse.getOutputStream();

	    				// When the output stream implements IFasterByteArrayWriteReference, blocks
	    				// go through its write method with a true flag; otherwise the plain
	    				// OutputStream write is used.
	    				IFasterByteArrayWriteReference fbawr = null;
	    				if (outputStream instanceof IFasterByteArrayWriteReference)
	    					fbawr = (IFasterByteArrayWriteReference)outputStream;
	    				
	    				List<LiveStreamingCupertinoBlock> blockList = cupertinoChunk.getBlockList();
	    				Iterator<LiveStreamingCupertinoBlock> blockIter = blockList.iterator();
	    				
	    				// check if we have an HTTP byte range
	    				if (httpRequest instanceof HTTPStreamerRequest)
	    				{
	    					// Range normalization. A negative start with a positive length is a
	    					// suffix range: a size of 1000 and a length of 200 give start 800,
	    					// clamped to 0 when the length exceeds the size. A negative start with
	    					// no length, or any missing length, means to the end and is
	    					// represented by Integer.MAX_VALUE.
	    					HTTPStreamerByteRange byteRange = ((HTTPStreamerRequest)httpRequest).getByteRange();
	    					if (byteRange != null)
	    					{
	    						int bytesWritten = 0;
	    						int rangeStart = (int)byteRange.getRangeStart();
	    						int rangeLen = (int)byteRange.getRangeLen();
	    						if (rangeStart < 0)
	    						{
	    							if (rangeLen > 0)
	    							{
	    								rangeStart = cupertinoChunk.getSize() - rangeLen;
	    								if (rangeStart < 0)
	    									rangeStart = 0;
	    							}
	    							else
	    							{
	    								rangeStart = 0;
	    								rangeLen = Integer.MAX_VALUE;
	    							}
	    						}
	    						else if (rangeLen <= 0)
	    						{
	    							rangeLen = Integer.MAX_VALUE;
	    						}
	    						
	    						// Walks the chunk's blocks: whole blocks before the start are
	    						// skipped, the first used block is trimmed by the remaining
	    						// offset, and each block adds at most the remaining length.
	    						// Example: blocks of 400, 400 and 200 bytes with start 500 and
	    						// length 300. The first block is skipped and the start becomes
	    						// 100; the second gives 300 bytes from offset 100; the length
	    						// reaches 0 and the loop stops.
	    						List<LiveStreamingCupertinoBlock> blocksToWrite = new ArrayList<LiveStreamingCupertinoBlock>();
	    						
	    						while (blockIter.hasNext())
	    						{
	    							LiveStreamingCupertinoBlock outputBlock = blockIter.next();
	    						
	    							byte[] buf = outputBlock.getBuffer();
	    							int writeStart = outputBlock.getOffset();

	    							int writeLen = outputBlock.getLen();
	    							
	    							// check start of range
	    							if (rangeStart > 0)
	    							{
	    								int skipBy = rangeStart;
	    								if (skipBy > writeLen)
	    									skipBy = writeLen;
	    								
	   									rangeStart -= skipBy;
	   									writeStart += skipBy;
	    								writeLen -= skipBy;
	    							}

	    							// The start has not been reached yet, so this block lies
	    							// entirely before the range.
	    							if (rangeStart > 0)
	    								continue;
	    							
	    							// check length of range
	    							if (rangeLen > 0)
	    							{
	    								int writeBytes = rangeLen;
	    								if (writeBytes > writeLen)
	    									writeBytes = writeLen;	    									    			    						    			
			        					
	    								rangeLen -= writeBytes;	   
	    								bytesWritten += writeBytes;
	    								
	    								blocksToWrite.add(new LiveStreamingCupertinoBlock(buf, writeStart, writeBytes));
	    							}
	    							
	    							if (rangeLen <= 0)
	    								break;
	    						}
	    						
	    						// Once bytes are selected, the reply becomes 206 and its content
	    						// range is built from the requested start, the end position
	    						// start+bytesWritten-1 and the chunk size. Start 500 with 300
	    						// bytes gives end 799. The write loop then sends only the trimmed
	    						// blocks.
	    						if (bytesWritten > 0)
	    						{
	    							httpResponse.setResponseCode(206);
	    							httpResponse.setHeader(Base64.getChars("", 25 * 25), Base64.getChars("", 1247 / 234)+byteRange.getRangeStart()+""+(byteRange.getRangeStart()+bytesWritten-1)+""+cupertinoChunk.getSize());
	    							blockIter = blocksToWrite.iterator();
	    						}
	    					}
	    				}

	    				
    					// When no byte range applies, this sends every block of the chunk in
    					// order.
    					while (blockIter.hasNext())
    					{
    						LiveStreamingCupertinoBlock outputBlock = blockIter.next();
        					if (fbawr != null)
        						fbawr.write(outputBlock.getBuffer(), outputBlock.getOffset(), outputBlock.getLen(), true);
        					else
        						outputStream.write(outputBlock.getBuffer(), outputBlock.getOffset(), outputBlock.getLen());
        		    		
        		    		sendBytes += outputBlock.getLen();
    	            	}
    					
    					if (debugLog)
    						WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(63 - -26,"")+sendBytes);
    					
    					// The stream's counter receives the body size, and the session's counter
    					// receives the body size plus the header size, each as one message.
    					if (httpSession != null)
    					{
        					IMediaStream stream = httpSession.getStream();
        					if (stream != null)
        						stream.getMediaIOPerformance().incrementMessagesOut(sendBytes, 1);
        					
        					httpSession.getIOPerformanceCounter().incrementMessagesOut(sendBytes+httpResponse.getHeaderSize(), 1);
    					}
    					
	    	            requestInfo.handled = true;
        			}
    	    	}
			}
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 1073 / 211)+e.toString());
			e.printStackTrace();
    	}
		
		if (!requestInfo.handled)
		{
			if (requestInfo.pendingRequest)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
		
	}
	
	/**
	 * Builds a media chunk from a DVR store. The chunk index and stream mode come from the chunk
	 * file name; modes 3 and 2 are audio-only, so no video is fetched. With a multi-bitrate
	 * alignment, the index maps to an aligned entry that may name another store, another index in
	 * it, and a timecode delta used as the start. A null return makes onMediaFile answer 404.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore actualStore, String chunkName, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkName);
		int chunkMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(chunkName);
		boolean audioOnly = chunkMode == 3 || chunkMode == 2;
		
		IDvrStreamStore videoStore = actualStore;
		
		int videoIndex = chunkIndex;
		int audioIndex = chunkIndex;

		long startTC = 0;
		
		DvrMbrAlignedEntry alignedEntry = null;
		if (playlistAlignment != null)
		{
			// Without an aligned entry for this index, the requested store and index are used with
			// start 0.
			alignedEntry = playlistAlignment.getAlignedEntryByIndex(actualStore, chunkIndex);
			if (alignedEntry != null)
			{
				videoStore = alignedEntry.actualStore;
				
				videoIndex = (int)alignedEntry.actualStoreIndex;
				audioIndex = (int)alignedEntry.actualStoreIndex;
				
				startTC = alignedEntry.delta;
			}
		}
		
		DvrChunk videoChunk = null;
		DvrManifestEntry videoEntry = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry audioEntry = null;
		
		if (videoStore != null)
		{
			if (!audioOnly && videoStore.hasVideo())
			{
				// Video reads use argument 9 and audio reads use 8, the same values calcBitrate
				// receives for each track in onPlaylist. Both tracks are read at the same index.
				videoEntry = (DvrManifestEntry)videoStore.getRecordedEntryByIndex(9, videoIndex);
				videoChunk = (DvrChunk)videoStore.getDvrChunkByIndex(9, videoIndex);
			}
			
			if (videoStore.hasAudio())
			{
				audioEntry = (DvrManifestEntry)videoStore.getRecordedEntryByIndex(8, audioIndex);
				audioChunk = (DvrChunk)videoStore.getDvrChunkByIndex(8, audioIndex);
			}
			
	        if (videoChunk == null && audioChunk == null)
	        {
	        	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 55 * 27), Base64.getChars("", 3 - -6), videoStore.getContextStr(), Integer.valueOf(videoIndex), audioEntry, videoEntry));
	        	return null;
	        }
	        
	        
	        // The chunk mode and startTC are passed through to convertDvrChunks, which builds the
	        // returned chunk from whichever entries and chunks were found.
	        return (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).convertDvrChunks(appContext, videoStore, chunkMode, videoEntry, videoChunk, audioEntry, audioChunk, startTC);
		}
		
        return null;
	}

	
}
