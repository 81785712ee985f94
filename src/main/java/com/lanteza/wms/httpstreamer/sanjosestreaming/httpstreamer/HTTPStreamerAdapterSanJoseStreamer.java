/*
 * Serves an HTTP streaming protocol over connections carried by a MINA IoSession: manifest and
 * bootstrap playlists, media fragments and a cross-domain policy file. service() is the entry
 * point. Requests of type 3 are housekeeping passes that retry a parked pending request or close
 * idle and stalled connections. Every other request goes to serviceMsg, which dispatches by path
 * to onPlaylist, onMediaFile or onCrossdomain. The playlist and fragment handlers resolve the
 * application context, session and stream, then choose a DVR, live-repeater, live or VOD source,
 * and either write a response, answer 403 or 404, or park the request on the connection's
 * RtmpSessionInfo so a later housekeeping pass retries it. All tunable values are read from
 * adapter properties in init(), which therefore has to run before any request is served.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Builds on HTTPStreamerAdapterBase and uses its inherited fields: dvrPlayerAdapter,
 * dvrPacketizer, dvrRepeater, liveStreamPacketizer, liveStreamRepeater, properties and vhost. The
 * crossdomain cache fields below belong to the adapter instance, so every connection served by
 * this adapter shares one cached copy of the file.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase {

    /**
     * Every logger lookup in this class goes through this class object, except one fragment-error
     * message in onMediaFile that logs under ModuleCore.
     */
    private static final Class<HTTPStreamerAdapterSanJoseStreamer> loggerClass = HTTPStreamerAdapterSanJoseStreamer.class;

    /**
     * Set once in init() from the logger's debug level. It gates the verbose info messages written
     * by canHandle, serviceMsg, onPlaylist, onMediaFile and getAlignedChunk.
     */
    protected boolean debugLog = false;

    /**
     * Milliseconds, compared against differences of System.currentTimeMillis() values. A cached
     * crossdomain text younger than this is served from memory without rereading the file.
     */
    public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

    /**
     * Milliseconds a parked request may wait from its creation time before a housekeeping pass
     * drops it and answers 404. The default of 8000 means a request created at 0 ms and still
     * pending when retried at 9000 ms is abandoned.
     */
    protected int requestTimeout = 8000;
    /**
     * Idle milliseconds after which a connection marked close-on-idle is closed, provided nothing
     * is queued for writing.
     */
    protected int tcpTimeToLive = 500;
    /**
     * Idle limit in milliseconds for connections not marked close-on-idle. It also bounds how long
     * the queued write byte count may stay unchanged before the connection is treated as stalled
     * and closed.
     */
    protected int tcpKeepAliveTimeout = 5000;

    /**
     * Default MIME type strings. init() replaces each one with a property value when that property
     * is configured.
     */
    protected String playlistMimeType = FileChunk.toString(46 - 10, "");
    protected String videoMimeType = FileChunk.toString(118 - 22, "");
    protected String audioAACMimeType = FileChunk.toString(21 * 33, "");
    protected String audioMP3MimeType = Base64.getChars("", 1372 / 201);
    protected String keyMimeType = Base64.getChars("", 58 + 21);
    /**
     * May contain variable references. getCrossdomainFile expands them once, using the vhost name
     * and home path, and crossdomainResolved records that the expansion has been done.
     */
    protected String crossdomainPath = FileChunk.toString(874 / 186, "");
    protected boolean crossdomainResolved = false;

    /**
     * Cache of the crossdomain file's text and the time it was read. A value of -1 or null means
     * the file has not been read successfully yet.
     */
    protected long lastCrossdomainRead = -1;
    protected String crossdomainStr = null;

    /**
     * Names of the query parameters that onPlaylist reads to override the session's play start and
     * play duration. Both names can be changed through properties in init().
     */
    protected String playStartQueryParameter = FileChunk.toString(1019 / 223, "");
    protected String playDurationQueryParameter = FileChunk.toString(593 / 123, "");

    @Override
    public void init() {
        super.init();

        // Installs the DVR player adapter that later code casts super.dvrPlayerAdapter to, in
        // order to build playlists and convert DVR chunks. Replacing it with another type would
        // make those casts fail at request time.
        super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

        // Each property read passes the current field value as its default, so a missing property
        // keeps the default set in the field initializer.
        crossdomainPath = super.properties.getPropertyStr(FileChunk.toString(66 - 49, ""), crossdomainPath);

        playlistMimeType = getProperties().getPropertyStr(FileChunk.toString(9 - -15, ""), playlistMimeType);
        videoMimeType = getProperties().getPropertyStr(FileChunk.toString(91 + 84, ""), videoMimeType);
        audioAACMimeType = getProperties().getPropertyStr(FileChunk.toString(94 + 98, ""), audioAACMimeType);
        audioMP3MimeType = getProperties().getPropertyStr(Base64.getChars("", 360 / 97), audioMP3MimeType);
        keyMimeType = getProperties().getPropertyStr(FileChunk.toString(35 * 47, ""), keyMimeType);

        // Integer timeouts are read the same way. If the property is absent, requestTimeout, for
        // example, stays at 8000 ms.
        requestTimeout = getProperties().getPropertyInt(Base64.getChars("", 45 * 47), requestTimeout);
        tcpTimeToLive = getProperties().getPropertyInt(Base64.getChars("", 39 * 63), tcpTimeToLive);
        tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.toString(1103 / 250, ""), tcpKeepAliveTimeout);
        playStartQueryParameter = getProperties().getPropertyStr(Base64.getChars("", 976 / 249), playStartQueryParameter);
        playDurationQueryParameter = getProperties().getPropertyStr(Base64.getChars("", -64 - -13), playDurationQueryParameter);

        // The debug flag is sampled only here. Changing the logger level later does not switch the
        // verbose messages on or off.
        if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
            debugLog = true;
    }

    @Override
    public boolean canHandle(String urlPath) {
        int qindex = urlPath.indexOf("");
        if (qindex >= 0)
            urlPath = urlPath.substring(0, qindex);

        boolean canHandle = super.canHandle(urlPath);
        if (!canHandle) {
            canHandle = (urlPath.indexOf(Base64.getChars("", -63 - 20)) >= 0);
        }
        if (debugLog)
            WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.toString(281 / 73, "") + urlPath + FileChunk.toString(17 - 46, "") + canHandle);
        return canHandle;
    }

    /**
     * Called for each message on the connection. It needs a RtmpSessionInfo stored as an IoSession
     * attribute, because that object is cast and dereferenced without a null check.
     */
    public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response) {
        // One timestamp is taken for the whole pass, so the timeout comparisons and the session
        // touches below all use the same clock value.
        final long now = System.currentTimeMillis();

        if (request.getType() == 3) {
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars("", 39 - 17));
            // The pending request is removed before it is retried. That lets the handlers park it
            // again if the source is still not ready, and isPendingRequest() afterwards shows
            // whether the retry failed.
            final RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
            if (pendingRequest != null) {
                // retry the pending request
                serviceMsg(now, session, pendingRequest, response);
                // A retry that parked the request again is abandoned once the time since the
                // request's original creation exceeds requestTimeout. The pending slot is cleared
                // and the response gets 404.
                if (rtmpSessionInfo.isPendingRequest()) {
                    if ((now - pendingRequest.getCreateTime()) > requestTimeout) {
                        WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(67 + 87, "") + requestTimeout);
                        rtmpSessionInfo.getAndClearPendingRequest();
                        response.setResponseCode(404);
                    }
                }
            } else {
                // Only the keep-alive and stall closes set this flag. It stops the session touches
                // at the end of the pass for a connection that was closed on those paths.
                boolean isClosed = false;

                // idle input
                long idleTime = (now - session.getLastIoTime());

                // Bytes that MINA has queued on this session but not yet written. Zero or less
                // means the socket is idle, so stall tracking is reset to its -1 marker.
                long totalWriteBytes = session.getScheduledWriteBytes();
                if (totalWriteBytes <= 0) {
                    rtmpSessionInfo.setLastBytesToWriteBytes(-1);
                    // Close-on-idle connections use the shorter tcpTimeToLive limit. With the
                    // defaults, a connection idle for 600 ms is closed if it is marked
                    // close-on-idle, but kept open otherwise, because the keep-alive limit is 5000
                    // ms.
                    if (rtmpSessionInfo.isCloseOnIdle()) {
                        if (idleTime >= tcpTimeToLive) {
                            session.close();
                        }
                    } else {
                        if (idleTime >= tcpKeepAliveTimeout) {
                            session.close();
                            isClosed = true;
                        }
                    }
                } else {

                    // check for stalled writes
                    long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
                    long lastBytesToWriteTimeCode = rtmpSessionInfo.getLastBytesToWriteTimecode();
                    // A write counts as stalled when the queued byte count equals the one recorded
                    // on an earlier pass. For example, 1000 bytes queued at 0 ms and still 1000 at
                    // 6000 ms exceeds the 5000 ms keep-alive limit and closes the connection.
                    if ((lastBytesToWriteBytes != -1) && (lastBytesToWriteBytes == totalWriteBytes)) {
                        if ((now - lastBytesToWriteTimeCode) > tcpKeepAliveTimeout) {
                            session.close();
                            isClosed = true;
                        }
                    } else {
                        // Any change in the queued byte count, or the first pass after an idle
                        // reset, records the new count and restarts the stall timer.
                        rtmpSessionInfo.setLastBytesToWriteBytes(totalWriteBytes);
                        rtmpSessionInfo.setLastBytesToWriteTimecode(now);
                    }
                }

                // update the session activity
                if (!isClosed) {
                    // Touches every HTTP streamer session attached to this connection, so that
                    // sessions served over a live connection are kept active. The raw double cast
                    // adapts the set returned by getHTTPSession() to the element type.
                    for (IHTTPStreamerSession liveVodSession : (Set<IHTTPStreamerSession>) (Set) rtmpSessionInfo.getHTTPSession())
                        liveVodSession.touch(now);
                }
            }
        } else {
            // Ordinary requests are serviced straight away, using the timestamp taken above.
            serviceMsg(now, session, request, response);
        }
    }

    /**
     * Given a request it dispatches based on the type of request it is.
     *
     *
     * @param now
     * 			  time (use system.currenttimemillis() )
     * @param request
     * 			  the request
     * @param response
     * 			  the response
     */
    public void serviceMsg(long now, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response) {
        // Every exception from session lookup, dispatch or the handlers is caught here, logged and
        // not rethrown. The response is left as the failing step left it.
        try {
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.toString(51 + 98, ""));
            String path = request.getPath();
            // Drops a single trailing character when the path ends with a fixed suffix, so both
            // forms of the path dispatch the same way.
            if (path.endsWith(FileChunk.toString(1149 / 227, "")))
                path = path.substring(0, path.length() - 1);
            if (debugLog)
                WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars("", 898 / 235) + path);

            // The wrappers give the handlers the IHTTPRequest and IHTTPResponse interfaces. When a
            // request has to be parked, the handlers cast the request back to HTTPStreamerRequest
            // to recover the underlying message.
            HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(request);
            HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);

            IVHost vhost = request.getVHost();
            httpStreamerRequest.getHeader(FileChunk.toString(53 + 53, ""));
            // The Connection header is compared case-insensitively with a fixed value. A match
            // marks the connection close-on-idle, which service() then uses to choose
            // tcpTimeToLive. The flag is recomputed on every request, so the most recent request
            // decides it.
            String connectionHeader = httpStreamerRequest.getHeader(FileChunk.toString(-22 - -31, ""));
            boolean isCloseOnIdle = false;
            if ((connectionHeader != null) && (connectionHeader.equalsIgnoreCase(FileChunk.toString(321 / 61, "")))) {
                isCloseOnIdle = true;
            }
            rtmpSessionInfo.setCloseOnIdle(isCloseOnIdle);

            int qindex = path.indexOf("");
            if (qindex >= 0)
                path = path.substring(0, qindex);
            // Either of two path suffixes goes to onPlaylist. isFlash is true only for one of
            // them, and that flag selects the text manifest built by the F4M methods instead of
            // the binary bootstrap data.
            if (path.endsWith(FileChunk.toString(13 * 61, "")) || path.endsWith(Base64.getChars("", -37 - 28))) {
                onPlaylist(now, session, vhost, httpStreamerRequest, httpStreamerResponse, path.endsWith(FileChunk.toString(510 / 148, "")));
            }
            else if (path.indexOf(FileChunk.toString(-51 - 19, "")) >= 0) {
                onMediaFile(now, session, vhost, httpStreamerRequest, httpStreamerResponse);
            }
            else if (path.endsWith(Base64.getChars("", 80 + 27))) {
                onCrossdomain(now, session, vhost, httpStreamerRequest, httpStreamerResponse);
            }
        } catch (Exception e) {
        	WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(3 * 63, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Creates a "phantom" session useful for performing operations before the actual session is created.
     *
     * @param httpSession HTTP streamer session.
     * @param httpRequest Request object.
     * @return Phantom session.
     */
    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest) {
        IHTTPStreamerSession phantomSession = httpSession;
        if (phantomSession == null) {
            phantomSession = new HTTPStreamerSessionSanJose();

            if (httpRequest != null)
                phantomSession.extractHTTPRequestInfo(httpRequest);
        }
        return phantomSession;
    }

    /**
     * Create a httpStreamer session wrapping the request
     *
     * @param httpRequest         the request
     * @param appInstance         httpStreamer application instance
     * @param httpSessionId       sessionId token associates requests with a streamer session (or null)
     * @param streamDomainStr     stream domain string added to the session
     * @return the session wrapping this request
     */
    protected IHTTPStreamerSession createSession(IHTTPRequest httpRequest, IApplicationInstance appInstance, String httpSessionId, String streamDomainStr) {

        IHTTPStreamerSession httpSession;

        httpSession = new HTTPStreamerSessionSanJose();
        httpSession.extractHTTPRequestInfo(httpRequest);
        httpSession.addStreamDomainStr(streamDomainStr);
        createSession(httpSession, appInstance, httpSessionId);

        return httpSession;
    }

    /**
     * Expands the path only once, with the vhost name and home path as variables. While the
     * inherited vhost is null, the raw path is used and the expansion is tried again on the next
     * call. The returned File may not exist, so callers must check.
     */
    public File getCrossdomainFile() {
        if (!crossdomainResolved && vhost != null) {
            Map<String, String> props = new HashMap<String, String>();
            props.put(FileChunk.toString(59 * 23, ""), vhost.getName());
            props.put(Base64.getChars("", -21 - 9), vhost.getHomePath());
            crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, props);
            crossdomainResolved = true;
        }
        return new File(crossdomainPath);
    }

    public void onCrossdomain(long now, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response) {
        try {
            // The file is reread when nothing is cached or the cache is older than
            // CROSSDOMAIN_READ_FREQUENCY. For example, after a read at 10000 ms, a request at
            // 14000 ms uses the cache and one at 15001 ms rereads the file.
            if (crossdomainStr == null || ((now - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY)) {
                File crossdomainFile = getCrossdomainFile();
                // When the file is missing, the cache and its timestamp are left as they were. Any
                // earlier text is still served, and an empty cache makes every request check the
                // disk again.
                if (crossdomainFile.exists()) {

                    BufferedReader br = null;

                    try {
                        StringBuffer strbuffer = new StringBuffer();
                        br = new BufferedReader(new FileReader(crossdomainFile));
                        String strLine = null;

                        // Each line is appended with a newline, so the cached text always ends in
                        // a newline when the file has any lines.
                        while ((strLine = br.readLine()) != null)
                            strbuffer.append(strLine + "\n");

                        crossdomainStr = strbuffer.toString();
                    } catch (Exception e) {}
                    finally {
                        if (br != null)
                            try {
                                br.close();
                            } catch (Exception e) {}
                    }

                    // The read time is stored even after a failed read, which limits disk access
                    // to once per interval whatever the outcome.
                    lastCrossdomainRead = now;
                }
            }

            // A null or empty cached text counts as unavailable, and the request is answered with
            // 404 instead of a body.
            boolean isCrossdomainStrValid = true;

            if (crossdomainStr == null)
                isCrossdomainStrValid = false;
            else if (crossdomainStr.length() == 0)
                isCrossdomainStrValid = false;

            try {
                if (isCrossdomainStrValid) {
                    response.setHeader(FileChunk.toString(78 - 19, ""), "");
                    response.setHeader(FileChunk.toString(27 * 55, ""), "");
                    response.setHeader(Base64.getChars("", 82 + 106), "");
                    // The cached text is converted to bytes with the platform default charset and
                    // written in one call.
                    response.getOutputStream().write(crossdomainStr.getBytes());
                } else {
                    response.setResponseCode(404);
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(462 / 126, "") + e.toString());
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", 105 + 101) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Runs in two stages inside the labelled block. First it checks that the chosen source is
     * ready, before any session exists. Then it creates or validates the session and builds the
     * playlist. Any stage can break out of the block. Afterwards, an unhandled request is parked
     * for a retry when isChunkNotReady is set, and answered 404 otherwise.
     */
    public void onPlaylist(long now, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response, boolean isFlash) {
        boolean wasHandled = false;
        boolean isChunkNotReady = false;
        // Connection state on which a not-ready request is parked at the end of the method.
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.toString(1662 / 239, ""));
        String httpSessionId = null;
        // Filled by determineDvrStreamVersion during the DVR readiness stage. It is later stored
        // in the new session's DvrSessionInfo, together with the playlist request and the
        // alignment computed at the same time, so later requests use the same stream versions.
        Map<String, String> streamVersionMap = new HashMap<String, String>();
        DvrPlaylistRequest dvrPlaylistRequest = null;
        IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
        processRequest: {
            try {
                // The URL comes from a request header. It is URL-decoded and may have one trailing
                // character removed. When the header is missing, nothing is handled and the
                // request gets 404.
                String urlPath = request.getHeader(FileChunk.toString(80 - 44, ""));
                if (urlPath != null) {
                    urlPath = HTTPStreamerUtils.urlDecode(urlPath);
                    if (urlPath.endsWith(FileChunk.toString(21 * 19, "")))
                        urlPath = urlPath.substring(0, urlPath.length() - 1);

                    // Splits the URL into application, instance, stream name and query string.
                    // onMediaFile builds the same object with a different mode value.
                    SanJoseStreamingURL sanJoseStreamingURL = new SanJoseStreamingURL(urlPath, 1);
                    String applicationName = sanJoseStreamingURL.getAppName();
                    String applicationInstanceName = sanJoseStreamingURL.getAppInstanceName();
                    String streamName = sanJoseStreamingURL.getStreamName();
                    request.getHeader(Base64.getChars("", 5 * 25));
                    String queryString = sanJoseStreamingURL.getQueryStr();
                    // The query is parsed into a map for parameter lookups and also reassembled
                    // into playlistQueryStr, which is later put into the playlist's placeholders.
                    Map<String, String> queryStringParams = HTTPUtils.splitQueryStr(queryString);
                    String playlistQueryStr = HTTPUtils.assembleQueryStr(queryStringParams);
                    // stream name whose first bootstrap request is recorded after the response
                    String firstABSTStreamName = null;

                    // Used only in the warning that is logged when no application context is
                    // found, in which case the request falls through to 404.
                    String verificationUrl = "" + urlPath + Base64.getChars("", 376 / 66) + applicationName + "" + applicationInstanceName;
                    IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, applicationName, applicationInstanceName, getAdapterName(), true);
                    if (appContext == null) {
                        WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(77 + 65, "") + verificationUrl + FileChunk.toString(116 / 36, "") + applicationName + "" + applicationInstanceName);
                    } else {
                        IApplicationInstance appInstance = appContext.getAppInstance();

                        // Sets the thread context to this application instance before any
                        // stream-name, session or packetizer work.
                        setThreadContext(appInstance);
                        String streamDomainStr = getStreamDomainStr(appInstance, streamName);
                        String bitrateStr = null;
                        HTTPStreamerContext httpCtx = vhost.getHTTPStreamerContext();

                        boolean isLive = isLive(appInstance);
                        boolean isRepeater = isRepeater(appInstance);

                        // DVR is decided from the query parameters here, whereas onMediaFile
                        // decides it from the URL path with isDvrUrl.
                        boolean isDvrUrl = isDvr(queryStringParams);
                        String dvrId = determineDvrId(isDvrUrl, isRepeater);

                        // validate session and/or assign sessions to requests
                        IHTTPStreamerSession httpSession = null;

                        // Only bootstrap requests parse a fragment id from the URL, which gives
                        // the session id and bitrate. A manifest request always leaves httpSession
                        // null, so each manifest request starts a new session.
                        if (!isFlash) {
                            SanJoseFragmentId sanJoseFragmentId = SanJoseFragmentId.parseURL(urlPath, false);
                            if (sanJoseFragmentId != null) {
                                httpSessionId = sanJoseFragmentId.getSessionId();

                                // A bitrate of zero or less leaves bitrateStr null. For
                                // multi-bitrate sources, bitrateStrToStreamName then receives
                                // null.
                                if (sanJoseFragmentId.getBitrate() > 0)
                                    bitrateStr = sanJoseFragmentId.getBitrate() + "";

                                if (httpSessionId != null)
                                    httpSession = httpCtx.getSessions().getSession(httpSessionId);
                            }
                        }

                        // DVR readiness check. It runs before session creation so that a stream
                        // without DVR data yet parks the request instead of creating a session.
                        if (isDvrUrl) {

                            // resolve the stream name
                            HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isRepeater, streamName);
                            // An unresolved stream name breaks out with isChunkNotReady unset, so
                            // the request gets 404 instead of being retried.
                            if (parts.resolvedName == null)
                                break processRequest;

                            // Content type 2 marks a source whose index lists several variant
                            // streams and bitrates. Every other type is treated as a single
                            // stream.
                            if (appInstance.getMediaReaderContentType(parts.streamExt) == 2) {

                                // lookup session index
                                IHTTPStreamerSanJoseIndex index = null;
                                // An existing session supplies its own live index. Otherwise a
                                // temporary index is built without a session. A missing index, or
                                // one with no bitrates, ends in 404.
                                if (httpSession != null)
                                    index = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(appContext, httpSession, streamName, parts.streamExt, parts.resolvedName);
                                else
                                    index = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, parts.streamExt, parts.resolvedName);
                                if (index == null || index.getBitrates().isEmpty())
                                    break processRequest;

                                List<IDvrStreamStore> streamStoreList = new ArrayList<IDvrStreamStore>();
                                // Each variant is examined even after one fails, so repeat
                                // start-up is requested for every variant. Any missing manager or
                                // store only sets isChunkNotReady, and the check after the loop
                                // parks the request.
                                for (String variantStreamName : index.getStreamNames()) {
                                    if (isRepeater)
                                        startDvrRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, variantStreamName));

                                    IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, variantStreamName, true);
                                    if (streamManager == null) {
                                        isChunkNotReady = true;
                                        continue;
                                    }

                                    String streamVersionName;
                                    // A new request picks each variant's version and records it in
                                    // streamVersionMap. An existing session reuses the version and
                                    // playlist request already stored in its DvrSessionInfo, which
                                    // keeps a client on the same recording.
                                    if (httpSession == null) {
                                        streamVersionName = determineDvrStreamVersion(streamVersionMap, streamManager, variantStreamName);
                                    } else {
                                        DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
                                        streamVersionName = dvrSessionInfo.getStreamVersionName(variantStreamName, false);
                                        dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
                                    }

                                    IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionName);
                                    if (streamStore == null) {
                                        isChunkNotReady = true;
                                        continue;
                                    }

                                    streamStoreList.add(streamStore);
                                }

                                if (isChunkNotReady)
                                    break processRequest;

                                // set playlist request
                                if (dvrPlaylistRequest == null)
                                    dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, streamStoreList, queryStringParams);

                                if (dvrPlaylistRequest == null) {
                                    isChunkNotReady = true;
                                    break processRequest;
                                }

                                // The cross-bitrate alignment is computed from the index bitrates
                                // and the variant stores. Its id is later stored in the new
                                // session's DvrSessionInfo so that fragment requests can look it
                                // up.
                                if (dvrMbrPlaylistAlignment == null)
                                    dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(appContext, index.getBitrates(), streamStoreList);

                                // Stores that exist but cannot produce a playlist yet cause the
                                // request to be parked and retried.
                                if (!super.dvrPlayerAdapter.isPlaylistReady(streamStoreList, dvrPlaylistRequest)) {
                                    isChunkNotReady = true;
                                    break processRequest;
                                }
                            } else {

                                // Single-stream DVR goes through the same steps as the variant
                                // loop: start the repeat, get the manager and version, get the
                                // store, build the playlist request and check readiness. Here any
                                // failure parks the request at once.
                                if (isRepeater)
                                    startDvrRepeat(appContext, parts.repeaterName);

                                String streamName2 = parts.resolvedName;
                                IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
                                if (streamManager == null) {
                                    isChunkNotReady = true;
                                    break processRequest;
                                }

                                String streamVersionName;
                                if (httpSession == null) {
                                    streamVersionName = determineDvrStreamVersion(streamVersionMap, streamManager, streamName2);
                                } else {
                                    DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
                                    streamVersionName = dvrSessionInfo.getStreamVersionName(streamName2, false);
                                    dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
                                }

                                IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionName);
                                if (streamStore == null) {
                                    isChunkNotReady = true;
                                    break processRequest;
                                }

                                // set playlist request
                                if (dvrPlaylistRequest == null)
                                    dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, streamStore, queryStringParams);

                                // ensure that the playlist is ready; including live streams
                                if (!super.dvrPlayerAdapter.isPlaylistReady(streamStore, dvrPlaylistRequest)) {
                                    isChunkNotReady = true;
                                    break processRequest;
                                }
                            }
                        }
                        // repeater edge with a live stream
                        else if (isRepeater && isLive) {
                            MediaStreamMap streamMap = appInstance.getStreams();

                            // resolve the stream name
                            HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isRepeater, streamName);
                            if (parts.resolvedName == null)
                                break processRequest;

                            if (appInstance.getMediaReaderContentType(parts.streamExt) == 2) {
                                // lookup session index
                                IHTTPStreamerSanJoseIndex index = null;
                                if (httpSession != null)
                                    index = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(appContext, httpSession, streamName, parts.streamExt, parts.resolvedName);
                                else
                                    index = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, parts.streamExt, parts.resolvedName);
                                // Unlike the DVR branch, an index with no bitrates is accepted
                                // here. Only a missing index gives 404.
                                if (index == null)
                                    break processRequest;

                                for (String variantStreamName : index.getStreamNames()) {
                                    if (isRepeater)
                                        startLiveStreamRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, variantStreamName));

                                    ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(variantStreamName, super.liveStreamPacketizer, false);
                                    if (streamPacketizer == null) {
                                        isChunkNotReady = true;
                                        continue;
                                    }

                                    // The packetizer returned for the inherited
                                    // liveStreamPacketizer name must be a
                                    // LiveStreamPacketizerSanJose, or this cast throws.
                                    if (!((LiveStreamPacketizerSanJose) streamPacketizer).isPlaylistReady())
                                        isChunkNotReady = true;
                                }

                                if (isChunkNotReady)
                                    break processRequest;
                            } else {
                                if (isRepeater)
                                    startLiveStreamRepeat(appContext, parts.repeaterName);

                                // ensure that the playlist is ready; including live streams
                                ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(parts.resolvedName, super.liveStreamPacketizer, false);
                                if (streamPacketizer == null) {
                                    isChunkNotReady = true;
                                    break processRequest;
                                }

                                if (!((LiveStreamPacketizerSanJose) streamPacketizer).isPlaylistReady()) {
                                    isChunkNotReady = true;
                                    break processRequest;
                                }
                            }
                        }
                        // live source stream
                        else if (isLive) {
                            MediaStreamMap streamMap = appInstance.getStreams();

                            // resolve the stream name
                            HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isRepeater, streamName);
                            if (parts.resolvedName == null)
                                break processRequest;

                            if (appInstance.getMediaReaderContentType(parts.streamExt) != 2) {
                                firstABSTStreamName = parts.resolvedName;

                                // ensure that the playlist is ready; including live streams
                                ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(parts.resolvedName, super.liveStreamPacketizer, false);
                                if (streamPacketizer == null) {
                                    if (isRepeater)
                                        isChunkNotReady = true;
                                    break processRequest;
                                }

                                if (!((LiveStreamPacketizerSanJose) streamPacketizer).isPlaylistReady()) {
                                    isChunkNotReady = true;
                                    break processRequest;
                                }
                            }
                        }

                        if (debugLog)
                            WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.toString(33 - 25, "") + httpSessionId);

                        // validate or create a session
                        boolean isCreateSession = false;
                        // A session is created only when none was found. isCreateSession drives
                        // the one-time setup and the creation notification below.
                        if (httpSession == null) {
                            isCreateSession = true;
                            httpSession = createSession(request, appInstance, httpSessionId, streamDomainStr);
                        }
                        // resolve the stream name for this session
                        HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isRepeater, streamName);
                        if (parts.resolvedName != null) {
                            if (httpSession == null) {
                                WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars("", 260 / 54) + urlPath + Base64.getChars("", 9 * 59) + applicationName + "" + applicationInstanceName);
                            } else {
                                // Only a newly created session gets its stream name, extension and
                                // DVR state. For DVR, the version map, playlist request and
                                // alignment id gathered during the readiness stage are carried
                                // over.
                                if (isCreateSession) {
                                    httpSession.setStreamExt(parts.streamExt);
                                    httpSession.setStreamName(parts.resolvedName);

                                    if (isDvrUrl) {
                                        String playlistAlignmentId = null;
                                        if (dvrMbrPlaylistAlignment != null)
                                            playlistAlignmentId = dvrMbrPlaylistAlignment.getId();

                                        httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, streamVersionMap, dvrPlaylistRequest, playlistAlignmentId));
                                    }
                                }
                                // Adds the session id to the parsed parameters under a fixed key.
                                // This map is also what the Flash DVR branch later passes to
                                // getDvrPlaylistRequest.
                                queryStringParams.put(Base64.getChars("", 35 - 59), httpSession.getSessionId());
                                // register the session with the connection
                                rtmpSessionInfo.addHTTPSession(httpSession);
                                if (httpSession != null) {
                                    // if first time set defaults and validate
                                    if (!httpSession.isValidated()) {
                                        // The packetizer is chosen before validation: the DVR one
                                        // for DVR URLs and the live one otherwise. The session
                                        // type from determineSessionType is later read by
                                        // onMediaFile to choose how fragments are looked up.
                                        if (isDvrUrl)
                                            httpSession.setLiveStreamingPacketizer(super.dvrPacketizer);
                                        else
                                            httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);

                                        // validate the session and the session params
                                        markSessionValid(appInstance, parts.resolvedName, parts.streamExt, queryString, Base64.getChars("", 67 + 52), httpSession, request.getRemoteAddr());
                                        httpSession.setSessionType(determineSessionType(isLive, isDvrUrl));
                                    }

                                    // keep session alive
                                    httpSession.touch(now);
                                }

                                // markSessionValid may leave the session unvalidated, in which
                                // case the playlist is refused with 403.
                                if (!httpSession.isValidated()) {
                                    WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(625 / 127, ""));

                                    response.setResponseCode(403);
                                    wasHandled = true;
                                } else {
                                    // The creation notification fires only for a new session and
                                    // only after it has been validated.
                                    if (isCreateSession)
                                        notifySessionCreate(httpSession, appInstance);

                                    // The order of checks matters. A rejected session gets 403, a
                                    // redirect session is redirected, and stream domain protection
                                    // is applied last, only when the domain check fails and
                                    // protection is active.
                                    if (!httpSession.isAcceptSession()) {
                                        response.setResponseCode(403);
                                        wasHandled = true;
                                    } else if (httpSession.isRedirectSession()) {
                                        WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.toString(36 + 44, "") + urlPath + FileChunk.toString(613 / 116, "") + httpSession.getSessionId() + Base64.getChars("", -13 - -22) + httpSession.getRedirectSessionURL());

                                        httpSession.doSessionRedirect(response);
                                        wasHandled = true;
                                    } else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive()) {
                                        // forbid playback when the validated stream domain doesn't match this request
                                        response.setResponseCode(403);
                                        wasHandled = true;
                                    } else {
                                        // A user query string stored on the session is added to
                                        // the query text placed into the playlist.
                                        String userQueryString = httpSession.getUserQueryStr();
                                        if (userQueryString != null) {
                                            if (playlistQueryStr.length() > 0)
                                                playlistQueryStr += "";
                                            playlistQueryStr += userQueryString;
                                        }

                                        // Play start and duration default to the session's values
                                        // and can be overridden by the query parameters whose
                                        // names init() configured. A value of 30000 sets playStart
                                        // to 30000, and an unparsable value leaves the default.
                                        // Only the VOD index uses these values.
                                        long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
                                        long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();

                                        String playStartStr = queryStringParams.get(playStartQueryParameter);
                                        if (playStartStr != null) {
                                            try {
                                                playStart = Long.parseLong(playStartStr);
                                            } catch (Exception e) {}
                                        }
                                        String playDurationStr = queryStringParams.get(playDurationQueryParameter);
                                        if (playDurationStr != null) {
                                            try {
                                                playDuration = Long.parseLong(playDurationStr);
                                            } catch (Exception e) {}
                                        }

                                        // A response is built either as text in responseStr or as
                                        // bytes in responseData. The values -1 and null for the
                                        // bootstrap version and chunk range mean those debug
                                        // headers are left out.
                                        String responseStr = null;
                                        byte[] responseData = null;
                                        int bootstrapVersion = -1;
                                        long[] chunkRange = null;
                                        // DVR playlist
                                        if (isDvrUrl) {
                                            // DVR with several variants: the session's allowed
                                            // stream domains are extended with every variant name,
                                            // and on a repeater the variant streams are locked for
                                            // the session's lifetime.
                                            if (appInstance.getMediaReaderContentType(parts.streamExt) == 2) {
                                                // set playlist streams
                                                IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(appContext, httpSession, streamName, parts.streamExt, parts.resolvedName);
                                                if (index == null)
                                                    break processRequest;

                                                if (httpSession != null) {
                                                    List<String> streamNames = index.getStreamNames();
                                                    httpSession.addStreamDomainStrs(streamNames);

                                                    // lock repeater streams
                                                    if (isRepeater)
                                                        httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
                                                }

                                                // set datastore lists
                                                if (isFlash) {
                                                    DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
                                                    DvrPlaylistRequest playlistRequest = dvrSessionInfo.getPlaylistRequest();

                                                    boolean isReady = true;

                                                    List<IDvrStreamStore> streamStoreList = new ArrayList<IDvrStreamStore>();
                                                    for (String variantStreamName : index.getStreamNames()) {
                                                        IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, variantStreamName, false);
                                                        if (streamManager != null) {
                                                            String streamVersionName = getOrDetermineDvrStreamVersion(streamManager, httpSession, variantStreamName);
                                                            IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionName);
                                                            if (streamStore != null) {
                                                                streamStoreList.add(streamStore);
                                                            } else {
                                                                isReady = false;
                                                                if (isRepeater)
                                                                    isChunkNotReady = true;
                                                                else
                                                                	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(312 / 68, ""), FileChunk.toString(-51 - -49, ""), urlPath, streamVersionName));
                                                            }
                                                        } else {
                                                            isReady = false;
                                                            if (isRepeater)
                                                                isChunkNotReady = true;
                                                            else
                                                            	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 815 / 169), Base64.getChars("", -30 - -24), urlPath, variantStreamName));
                                                        }
                                                    }

                                                    if (!isReady)
                                                        break processRequest;

                                                    // set playlist request
                                                    if (playlistRequest == null)
                                                        playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, streamStoreList, queryStringParams);

                                                    // ensure that the playlist is ready; including live streams
                                                    if (!super.dvrPlayerAdapter.isPlaylistReady(streamStoreList, playlistRequest)) {
                                                        isReady = false;
                                                        isChunkNotReady = true;
                                                    }

                                                    if (!isReady)
                                                        break processRequest;

                                                    // The multi-bitrate manifest is built from the
                                                    // session's DVR state, the index, the playlist
                                                    // request and the alignment. A null result gives
                                                    // 404.
                                                    responseStr = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getMultibitratePlaylistF4M(appContext, urlPath, appInstance, dvrSessionInfo, parts.resolvedName, index, playlistRequest, dvrMbrPlaylistAlignment);
                                                    if (responseStr == null) {
                                                    	WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(128 / 34, "") + urlPath + Base64.getChars("", 774 / 119) + parts.resolvedName);
                                                        break processRequest;
                                                    }
                                                } else {
                                                    // For bootstrap data, the URL's bitrate chooses one
                                                    // variant. When the bitrate matches no variant, no
                                                    // data is produced, so the request is parked on a
                                                    // repeater and answered 404 elsewhere.
                                                    String variantStreamName = index.bitrateStrToStreamName(bitrateStr);
                                                    if (variantStreamName != null) {
                                                        IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, variantStreamName, false);
                                                        if (streamManager == null) {
                                                            if (isRepeater) {
                                                                isChunkNotReady = true;
                                                                break processRequest;
                                                            }
                                                            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(-37 + 74, ""), FileChunk.toString(46 + 37, ""), urlPath, variantStreamName));
                                                            break processRequest;
                                                        }

                                                        String streamVersionName = getOrDetermineDvrStreamVersion(streamManager, httpSession, variantStreamName);
                                                        IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionName);
                                                        if (streamStore == null) {
                                                            if (isRepeater) {
                                                                isChunkNotReady = true;
                                                                break processRequest;
                                                            }
                                                            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 25 * 47), Base64.getChars("", 104 + 93), urlPath, streamVersionName));
                                                            break processRequest;
                                                        }

                                                        // The bootstrap is built for the chosen variant's
                                                        // store using the playlist request and alignment
                                                        // from the readiness stage.
                                                        responseData = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(appContext, streamStore, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
                                                    }
                                                }
                                            } else {
                                                // Single-stream DVR response: the manager is not
                                                // created here, the version comes from the session,
                                                // and the playlist request is rebuilt only if none
                                                // exists yet.
                                                String streamName2 = parts.resolvedName;
                                                IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, false);
                                                if (streamManager == null) {
                                                    if (isRepeater) {
                                                        isChunkNotReady = true;
                                                        break processRequest;
                                                    }
                                                    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 23 - 7), FileChunk.toString(367 / 122, ""), urlPath, streamName2));
                                                    break processRequest;
                                                }

                                                String streamVersionName = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName2);
                                                IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionName);
                                                if (streamStore == null) {
                                                    if (isRepeater) {
                                                        isChunkNotReady = true;
                                                        break processRequest;
                                                    }
                                                    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 92 + 18), Base64.getChars("", 85 - 29), urlPath, streamVersionName));
                                                    break processRequest;
                                                }

                                                // set playlist request
                                                if (dvrPlaylistRequest == null)
                                                    dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, streamStore, queryStringParams);

                                                // ensure that the playlist is ready; including live streams
                                                if (!super.dvrPlayerAdapter.isPlaylistReady(streamStore, dvrPlaylistRequest)) {
                                                    isChunkNotReady = true;
                                                    break processRequest;
                                                }

                                                // The manifest is returned as text and the bootstrap
                                                // as bytes. Either one being null logs a warning and
                                                // gives 404.
                                                if (isFlash) {
                                                    responseStr = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getPlaylistF4M(appContext, streamStore, dvrPlaylistRequest);
                                                    if (responseStr == null) {
                                                    	WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(91 - 15, "") + urlPath + FileChunk.toString(55 * 23, "") + streamVersionName);
                                                        break processRequest;
                                                    }
                                                } else {
                                                    responseData = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getPlaylistAbst(appContext, streamStore, dvrPlaylistRequest);
                                                    if (responseData == null) {
                                                    	WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars("", -28 - 44) + urlPath + FileChunk.toString(926 / 197, "") + streamVersionName);
                                                        break processRequest;
                                                    }
                                                }

                                            }
                                        }
                                        // live playlist
                                        else if (isLive) {
                                            MediaStreamMap streamMap = appInstance.getStreams();

                                            // Live with several variants: stream domains are
                                            // extended and repeater streams are locked, as in the
                                            // DVR branch, but with the live packetizer and
                                            // repeater.
                                            if (appInstance.getMediaReaderContentType(parts.streamExt) == 2) {
                                                // set playlist streams
                                                IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(appContext, httpSession, streamName, parts.streamExt, parts.resolvedName);
                                                if (index == null)
                                                    break processRequest;

                                                if (httpSession != null) {
                                                    List<String> streamNames = index.getStreamNames();
                                                    httpSession.addStreamDomainStrs(streamNames);

                                                    // lock repeater streams
                                                    if (isRepeater)
                                                        httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
                                                }

                                                // The Flash manifest lists only ready variant
                                                // packetizers. An unready variant parks the request.
                                                // A missing one parks it on a repeater, or logs a
                                                // warning and gives 404 on an origin.
                                                if (isFlash) {
                                                    Map<String, LiveStreamPacketizerSanJose> liveStreamPacketizers = new HashMap<String, LiveStreamPacketizerSanJose>();
                                                    List<String> variantStreamNames = new ArrayList<String>();

                                                    boolean isReady = true;
                                                    for (String variantStreamName : index.getStreamNames()) {
                                                        ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(variantStreamName, super.liveStreamPacketizer, false);
                                                        if (liveStreamPacketizer != null) {
                                                            LiveStreamPacketizerSanJose lspSanJose = (LiveStreamPacketizerSanJose) liveStreamPacketizer;
                                                            if (lspSanJose.isPlaylistReady()) {
                                                                liveStreamPacketizers.put(variantStreamName, lspSanJose);
                                                                variantStreamNames.add(variantStreamName);
                                                            } else {
                                                                isReady = false;
                                                                isChunkNotReady = true;
                                                            }
                                                        } else {
                                                            isReady = false;
                                                            if (isRepeater)
                                                                isChunkNotReady = true;
                                                            else
                                                            	WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(15 * 33, "") + urlPath + FileChunk.toString(15 * 15, "") + parts.resolvedName);
                                                        }
                                                    }

                                                    if (!isReady)
                                                        break processRequest;

                                                    responseStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(parts.resolvedName, index, variantStreamNames, liveStreamPacketizers);

                                                } else {
                                                    // The bitrate chooses a variant, and its name is
                                                    // remembered so that a successful response marks its
                                                    // first bootstrap as served.
                                                    String variantStreamName = index.bitrateStrToStreamName(bitrateStr);
                                                    if (variantStreamName != null) {
                                                        firstABSTStreamName = variantStreamName;
                                                        ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(variantStreamName, super.liveStreamPacketizer, false);
                                                        if (liveStreamPacketizer == null) {
                                                            if (isRepeater) {
                                                                isChunkNotReady = true;
                                                                break processRequest;
                                                            }
                                                            WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars("", 66 - 20) + urlPath + FileChunk.toString(2 + 1, "") + parts.resolvedName);
                                                            break processRequest;
                                                        }

                                                        LiveStreamPacketizerSanJose lspSanJose = (LiveStreamPacketizerSanJose) liveStreamPacketizer;
                                                        Object lock = lspSanJose.getLock();
                                                        boolean firstABSTRequest = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(firstABSTStreamName);
                                                        // The packetizer lock is held while the data and the
                                                        // optional debug values are read, so all of them
                                                        // come from one consistent packetizer state. The
                                                        // first request gets the start data, and later
                                                        // requests get the full data.
                                                        synchronized (lock) {
                                                            responseData = firstABSTRequest ? lspSanJose.getABSTStartData() : lspSanJose.getABSTFullData();
                                                            if (((HTTPStreamerApplicationContextSanJoseStreamer) appContext).isSanjoseDebugFragmentRequestErrors()) {
                                                                chunkRange = lspSanJose.getChunkRange();
                                                                bootstrapVersion = lspSanJose.getABSTBoostrapVersion();
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Single live stream: the playlist readiness check
                                                // comes before building either the text manifest or
                                                // the locked bootstrap read.
                                                firstABSTStreamName = parts.resolvedName;

                                                ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(parts.resolvedName, super.liveStreamPacketizer, false);
                                                if (liveStreamPacketizer == null) {
                                                    if (isRepeater) {
                                                        isChunkNotReady = true;
                                                        break processRequest;
                                                    }
                                                    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars("", 364 / 78) + urlPath + Base64.getChars("", 118 + 49) + parts.resolvedName);
                                                    break processRequest;
                                                }

                                                LiveStreamPacketizerSanJose lspSanJose = ((LiveStreamPacketizerSanJose) liveStreamPacketizer);

                                                if (!lspSanJose.isPlaylistReady()) {
                                                    isChunkNotReady = true;
                                                    break processRequest;
                                                }

                                                if (isFlash) {
                                                    responseStr = lspSanJose.getPlaylistStr();
                                                } else {
                                                    Object lock = lspSanJose.getLock();
                                                    boolean firstABSTRequest = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(firstABSTStreamName);
                                                    synchronized (lock) {
                                                        responseData = firstABSTRequest ? lspSanJose.getABSTStartData() : lspSanJose.getABSTFullData();

                                                        if (((HTTPStreamerApplicationContextSanJoseStreamer) appContext).isSanjoseDebugFragmentRequestErrors()) {
                                                            chunkRange = lspSanJose.getChunkRange();
                                                            bootstrapVersion = lspSanJose.getABSTBoostrapVersion();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // VOD playlist
                                        else {
                                            // lookup session index
                                            IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose) httpSession).getIndex(appContext, httpSession, streamName, parts.streamExt, parts.resolvedName, playStart, playDuration);
                                            if (index == null) {
                                                break processRequest;
                                            }

                                            if (isFlash)
                                                responseStr = index.getPlaylistStr();
                                            else
                                                responseData = index.getABSTData(bitrateStr);
                                        }

                                        // fill in the playlist placeholders
                                        if (responseStr != null) {
                                            String streamNameInfo = playlistQueryStr.replace("", FileChunk.toString(51 * 55, ""));
                                            responseStr = responseStr.replace(Base64.getChars("", 51 * 51), (streamNameInfo.length() > 0 ? "" + streamNameInfo : ""));

                                            if (playlistQueryStr.length() > 0) {
                                                String queryStr64Encoded = Base64.encodeBytes(playlistQueryStr.getBytes(FileChunk.toString(1223 / 210, "")), 8).replace("", "").replace("", "");
                                                responseStr = responseStr.replace(Base64.getChars("", -24 - 3), Base64.getChars("", 637 / 198) + queryStr64Encoded);
                                            } else
                                                responseStr = responseStr.replace(FileChunk.toString(1328 / 198, ""), "");

                                            responseStr = responseStr.replace(Base64.getChars("", 25 - -28), httpSession.getSessionId());
                                        }

                                        // Text playlists and binary bootstrap data get different
                                        // fixed content types.
                                        String contentType;
                                        if (responseStr != null) {
                                            responseData = responseStr.getBytes();
                                            contentType = FileChunk.toString(59 * 35, "");
                                        } else {
                                            contentType = Base64.getChars("", 53 * 29);
                                        }

                                        // No data: a repeater parks the request, and otherwise it
                                        // falls through to 404.
                                        if (responseData == null) {
                                            if (isRepeater)
                                                isChunkNotReady = true;
                                        } else {
                                            if (debugLog)
                                                WMSLoggerFactory.getLogger(loggerClass).info(contentType + FileChunk.toString(881 / 152, "") + DebugUtils.formatBytes(responseData, 0, 32));

                                            // Session-specific user headers are added first,
                                            // followed by content type, cache control taken from
                                            // the application context, and date.
                                            if (httpSession != null)
                                                httpSession.addUserHTTPHeaders(response);
                                            response.setHeader(Base64.getChars("", 77 - 47), contentType);
                                            response.setHeader(FileChunk.toString(-18 - 8, ""), ((HTTPStreamerApplicationContextSanJoseStreamer) appContext).getCacheControlPlaylist());
                                            response.setHeader(FileChunk.toString(577 / 190, ""), getHTTPDate());

                                            // These debug headers appear only when the debug
                                            // fragment-errors option filled in the values above.
                                            if (bootstrapVersion >= 0) {
                                                response.setHeader(FileChunk.toString(35 * 63, ""), bootstrapVersion + "");
                                            }
                                            if (chunkRange != null) {
                                                response.setHeader(Base64.getChars("", 435 / 129), chunkRange[0] + "" + chunkRange[1]);
                                            }
                                            response.getOutputStream().write(responseData);

                                            wasHandled = true;

                                            // Only after the bootstrap has been written is the
                                            // stream marked as having had its first request, so a
                                            // failed write leaves the next request still receiving
                                            // the start data.
                                            if (!isFlash && firstABSTStreamName != null) {
                                                ((HTTPStreamerSessionSanJose) httpSession).addFirstABSTRequest(firstABSTStreamName);
                                            }

                                            // The session's network counter counts the body length
                                            // plus the response header size as one outgoing
                                            // message.
                                            if (responseData != null && httpSession != null) {
                                                // add network usage
                                                httpSession.getIOPerformanceCounter().incrementMessagesOut(responseData.length + response.getHeaderSize(), 1);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", 1706 / 249) + e.toString());
                e.printStackTrace();
            }
        }

        // Unhandled requests are parked for the next housekeeping pass when some source was merely
        // not ready. All other failures become 404.
        if (!wasHandled) {
            if (isChunkNotReady) {
                rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
            } else {
                response.setResponseCode(404);
            }
        }
    }

    /**
     * Serves one media fragment. It finds the session from the fragment URL, creating one when the
     * id is unknown, validates it, and then looks up the chunk by session type: 3 for DVR, 2 for a
     * VOD index, and anything else for the live packetizer. Its blocks are written to the
     * response.
     */
    public void onMediaFile(long now, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response) {
        boolean wasHandled = false;
        boolean isChunkNotReady = false;
        IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars("", 1321 / 207));
        Map<String, String> streamVersionMap = new HashMap<String, String>();
        // Sum of the written block lengths, used for the stream and session byte counters.
        int chunkSize = 0;
        processRequest: {
            try {
                String urlPath = request.getHeader(Base64.getChars("", 23 * 35));
                if (urlPath != null) {
                    urlPath = HTTPStreamerUtils.urlDecode(urlPath);
                    if (debugLog)
                        WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.toString(336 / 52, "") + urlPath);

                    // Parses the URL with the fragment-request mode of SanJoseStreamingURL.
                    SanJoseStreamingURL sanJoseStreamingURL = new SanJoseStreamingURL(urlPath, 2);
                    String applicationName = sanJoseStreamingURL.getAppName();
                    String applicationInstanceName = sanJoseStreamingURL.getAppInstanceName();
                    String streamName = sanJoseStreamingURL.getStreamName();
                    String queryString = sanJoseStreamingURL.getQueryStr();

                    IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, applicationName, applicationInstanceName, getAdapterName(), true);
                    if (appContext == null) {
                        WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(53 * 39, "") + urlPath + FileChunk.toString(42 - -51, "") + applicationName + "" + applicationInstanceName);
                    } else {
                        IApplicationInstance appInstance = appContext.getAppInstance();

                        setThreadContext(appInstance);

                        String streamDomainStr = getStreamDomainStr(appInstance, streamName);

                        boolean isLive = isLive(appInstance);
                        boolean isRepeater = isRepeater(appInstance);

                        // DVR is decided from the URL path here, not from query parameters as in
                        // onPlaylist.
                        boolean isDvrUrl = isDvrUrl(urlPath);
                        String dvrId = determineDvrId(isDvrUrl, isRepeater);
                        // Fragment URLs are parsed in fragment mode, which supplies the session
                        // id, bitrate, fragment id, play window and extra query text.
                        SanJoseFragmentId sanJoseFragmentId = SanJoseFragmentId.parseURL(urlPath, true);
                        String httpSessionId = sanJoseFragmentId.getSessionId();
                        // A bitrate of zero or less leaves an empty string, not null as in
                        // onPlaylist.
                        String bitrateStr = "";
                        if (sanJoseFragmentId.getBitrate() > 0)
                            bitrateStr = sanJoseFragmentId.getBitrate() + "";
                        // Query text from the fragment part is appended to the URL's query string,
                        // which is then passed to session validation.
                        String fragQueryStr = sanJoseFragmentId.getQueryStr();
                        if (fragQueryStr.length() > 0) {
                            if (queryString.length() > 0)
                                queryString += "";
                            queryString += fragQueryStr;
                        }

                        // validate session and/or assign sessions to requests
                        HTTPStreamerContext httpCtx = vhost.getHTTPStreamerContext();
                        IHTTPStreamerSession httpSession = null;

                        // An unknown or missing session id leads to a new session, so a fragment
                        // can be served without a prior playlist request.
                        if (httpSessionId != null)
                            httpSession = httpCtx.getSessions().getSession(httpSessionId);

                        boolean isCreateSession = false;
                        if (httpSession == null) {
                            httpSession = createSession(request, appInstance, httpSessionId, streamDomainStr);
                            isCreateSession = true;
                        }

                        // resolve the stream name for this session
                        HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isRepeater, streamName);
                        if (parts.resolvedName != null) {
                            // A session created here gets a DvrSessionInfo without a version map.
                            // Versions are then filled in lazily per stream during DVR lookup.
                            if (isCreateSession) {
                                httpSession.setStreamExt(parts.streamExt);
                                httpSession.setStreamName(parts.resolvedName);

                                if (isDvrUrl)
                                    httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
                            }

                            // A session that reports itself inactive is validated and touched, but
                            // nothing is written and nothing is parked, so the fragment gets 404.
                            boolean isActive = true;
                            int httpSessionType = 0;

                            if (httpSession != null) {
                                // if first time validate
                                if (!httpSession.isValidated()) {
                                    // validate the session and the session params
                                    markSessionValid(appInstance, parts.resolvedName, parts.streamExt, queryString, FileChunk.toString(376 / 117, ""), httpSession, request.getRemoteAddr());
                                }

                                // keep session alive
                                httpSession.touch(now);
                                isActive = httpSession.isActive();
                                httpSessionType = httpSession.getSessionType();

                                // register the session with the connection
                                rtmpSessionInfo.addHTTPSession(httpSession);
                            }

                            if (!httpSession.isValidated()) {
                                WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(62 - -5, ""));
                                response.setResponseCode(403);
                                wasHandled = true;
                            } else {
                                if (isCreateSession)
                                    notifySessionCreate(httpSession, appInstance);

                                // Stream domain protection is checked before the accept and
                                // redirect checks, unlike in onPlaylist.
                                if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive()) {
                                    // forbid playback when the validated stream domain doesn't match this request
                                    response.setResponseCode(403);
                                    wasHandled = true;
                                } else if (isActive) {
                                    if (httpSession != null && !httpSession.isAcceptSession()) {
                                        response.setResponseCode(403);
                                        wasHandled = true;
                                    } else if (httpSession.isRedirectSession()) {
                                        WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.toString(5 * 61, "") + urlPath + Base64.getChars("", 38 - 5) + httpSession.getSessionId() + Base64.getChars("", -59 - -63) + httpSession.getRedirectSessionURL());

                                        httpSession.doSessionRedirect(response);
                                        wasHandled = true;
                                    } else {
                                        // The fragment's play start and duration are passed only
                                        // to the VOD index lookup.
                                        long requestStartTimecode = sanJoseFragmentId.getPlayStart();
                                        long requestEndTimecode = sanJoseFragmentId.getPlayDuration();

                                        int idx = urlPath.lastIndexOf("");
                                        if (idx >= 0) {
                                            String fragNumStr = urlPath.substring(idx + 1);
                                            idx = fragNumStr.indexOf("");

                                            if (idx >= 0)
                                                fragNumStr.substring(0, idx);

                                            // A session type of 0 means no type was recorded, so
                                            // one is derived from the live and DVR flags of this
                                            // request.
                                            if (httpSessionType == 0)
                                                httpSessionType = determineSessionType(isLive, isDvrUrl);

                                            LiveStreamPacketizerSanJoseChunk chunk = null;
                                            long[] chunkRange = null;

                                            if (httpSessionType == 3) {
                                                DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();

                                                // resolve stream name
                                                String dvrStreamName;
                                                // For multi-bitrate DVR, the alignment id is
                                                // determined once from the session's stores and
                                                // saved. The alignment is then looked up by id. If
                                                // it is not found, it is rebuilt from the index
                                                // bitrates and stores, and the new id replaces the
                                                // saved one.
                                                if (appInstance.getMediaReaderContentType(parts.streamExt) == 2) {
                                                    // set playlist streams
                                                    IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(appContext, httpSession, streamName, parts.streamExt, parts.resolvedName);
                                                    if (index == null)
                                                        break processRequest;

                                                    if (dvrSessionInfo != null) {
                                                        String dvrMbrPlaylistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
                                                        if (dvrMbrPlaylistAlignmentId == null) {
                                                            dvrMbrPlaylistAlignmentId = DvrMbrAlignmentManager.determineId(getDvrStores(appInstance, dvrId, httpSession, index));
                                                            dvrSessionInfo.setPlaylistAlignmentId(dvrMbrPlaylistAlignmentId);
                                                        }

                                                        dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(dvrMbrPlaylistAlignmentId);
                                                        if (dvrMbrPlaylistAlignment == null) {
                                                            List<IDvrStreamStore> dvrStores = getDvrStores(appInstance, dvrId, httpSession, index);
                                                            dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(appContext, index.getBitrates(), dvrStores);
                                                            if (dvrMbrPlaylistAlignment != null)
                                                                dvrSessionInfo.setPlaylistAlignmentId(dvrMbrPlaylistAlignment.getId());
                                                        }
                                                    }

                                                    // The URL's bitrate selects the variant stream. No
                                                    // match leaves dvrStreamName null, so no chunk is
                                                    // produced and the request gets 404.
                                                    dvrStreamName = index.bitrateStrToStreamName(bitrateStr);
                                                } else
                                                    dvrStreamName = parts.resolvedName;

                                                if (dvrStreamName != null) {
                                                    IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
                                                    if (streamManager == null) {
                                                        WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(-49 - 22, ""), FileChunk.toString(941 / 203, ""), urlPath, dvrStreamName));
                                                        break processRequest;
                                                    }

                                                    String streamVersionName = null;
                                                    // The first fragment for a stream picks a version
                                                    // and stores it in the session, so every later
                                                    // fragment for that stream reads from the same
                                                    // recording.
                                                    if (!dvrSessionInfo.hasStreamVersion(dvrStreamName)) {
                                                        streamVersionName = determineDvrStreamVersion(streamVersionMap, streamManager, dvrStreamName);
                                                        dvrSessionInfo.putStreamVersionMapping(dvrStreamName, streamVersionName);
                                                    } else
                                                        streamVersionName = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);

                                                    IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionName);
                                                    if (streamStore == null) {
                                                        WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 1009 / 184), Base64.getChars("", 61 - 56), urlPath, streamVersionName));
                                                        break processRequest;
                                                    }
                                                    // Fragment ids are one-based and store indexes
                                                    // zero-based, so fragment 1 reads entry 0.
                                                    chunk = getAlignedChunk(appContext, streamStore, sanJoseFragmentId.getFragmentId() - 1, dvrMbrPlaylistAlignment);
                                                }

                                                if (chunk == null)
                                                    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(47 * 37, ""), Base64.getChars("", 488 / 144), Long.valueOf(sanJoseFragmentId.getFragmentId() - 1), urlPath, dvrStreamName));
                                            }
                                            // lookup chunk from index
                                            else if (httpSessionType == 2) {
                                                IHTTPStreamerSanJoseIndex index = httpSession == null ? null : ((HTTPStreamerSessionSanJose) httpSession).getIndex(appContext, httpSession, streamName, parts.streamExt, parts.resolvedName, requestStartTimecode, requestEndTimecode);
                                                if (index == null)
                                                    break processRequest;

                                                chunk = index.getChunk(sanJoseFragmentId.getBitrate(), sanJoseFragmentId.getFragmentId());
                                                ((HTTPStreamerSessionSanJose) httpSession).logVODChunk(chunk);
                                            } else {
                                                MediaStreamMap streamMap = appInstance.getStreams();
                                                ILiveStreamPacketizer streamPacketizer = null;

                                                if (appInstance.getMediaReaderContentType(parts.streamExt) == 2) {
                                                    // Live multi-bitrate: the session's live index maps
                                                    // the bitrate to a variant. No match leaves the
                                                    // packetizer null, so no chunk is found.
                                                    String variantStreamName = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(appContext, httpSession, streamName, parts.streamExt, parts.resolvedName).bitrateStrToStreamName(bitrateStr);
                                                    if (variantStreamName != null) {
                                                        streamPacketizer = streamMap.getLiveStreamPacketizer(variantStreamName, super.liveStreamPacketizer, false);
                                                        if (streamPacketizer == null) {
                                                            WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(62 - 22, "") + urlPath + Base64.getChars("", 297 / 90) + parts.resolvedName);
                                                            break processRequest;
                                                        }
                                                    }
                                                } else {
                                                    streamPacketizer = streamMap.getLiveStreamPacketizer(parts.resolvedName, super.liveStreamPacketizer, false);
                                                    if (streamPacketizer == null) {
                                                        WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(20 - 27, "") + urlPath + FileChunk.toString(56 + 6, "") + parts.resolvedName);
                                                        break processRequest;
                                                    }
                                                }

                                                if (streamPacketizer != null) {
                                                	// The chunk range is read only with the debug option
                                                	// on. It is used for the response header and for the
                                                	// message logged when a chunk is missing.
                                                	if (((HTTPStreamerApplicationContextSanJoseStreamer) appContext).isSanjoseDebugFragmentRequestErrors()) {
                                                        chunkRange = ((LiveStreamPacketizerSanJose) streamPacketizer).getChunkRange();
                                                	}
                                                    // Live chunks are fetched with the unadjusted
                                                    // fragment id, unlike the DVR path, which subtracts
                                                    // one.
                                                    chunk = ((LiveStreamPacketizerSanJose) streamPacketizer).getChunkByIndex(sanJoseFragmentId.getFragmentId());
                                                    if (chunk != null) {
                                                        ((HTTPStreamerSessionSanJose) httpSession).logLiveChunk(chunk);
                                                    }
                                                    else if (((HTTPStreamerApplicationContextSanJoseStreamer) appContext).isSanjoseDebugFragmentRequestErrors()
                                                    		&&
                                                    		chunkRange != null
                                                    		) {
                                                        WMSLoggerFactory.getLogger(ModuleCore.class).info(FileChunk.toString(53 * 7, "") + appInstance.getContextStr() + "" + streamName +
                                                        		Base64.getChars("", 317 / 48) + sanJoseFragmentId.getFragmentId() + FileChunk.toString(633 / 147, "") + chunkRange[0] + "" + chunkRange[1]);
                                                    }
                                                }
                                            }

                                            if (chunk != null) {
                                                // The play event is logged once per session, when
                                                // the first chunk is served.
                                                if (!httpSession.checkAndSetPlayLogged())
                                                    WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.getChars("", 37 * 41), "", 200, httpSession.getStreamName());

                                                String contentType = Base64.getChars("", 35 * 29);

                                                if (httpSession != null)
                                                    httpSession.addUserHTTPHeaders(response);

                                                response.setHeader(FileChunk.toString(186 / 36, ""), contentType);
                                                // Cacheable chunks get one fixed cache-control
                                                // value. Others use the application context's
                                                // media-chunk setting.
                                                response.setHeader(Base64.getChars("", 12 - -60), chunk.isCacheable() ? FileChunk.toString(-56 - -3, "") : ((HTTPStreamerApplicationContextSanJoseStreamer) appContext).getCacheControlMediaChunk());
                                                response.setHeader(Base64.getChars("", -26 - 49), getHTTPDate());
                                                if (chunkRange != null) {
                                                    response.setHeader(Base64.getChars("", -47 - -5), chunkRange[0] + "" + chunkRange[1]);
                                                }

                                                OutputStream coreOs = response.getOutputStream();
                                                IFasterByteArrayWriteReference fastCoreOs = null;
                                                // When the output stream offers the faster write
                                                // interface, blocks go through it with the extra
                                                // flag set to true. Otherwise the plain OutputStream
                                                // write is used.
                                                if (coreOs instanceof IFasterByteArrayWriteReference)
                                                    fastCoreOs = (IFasterByteArrayWriteReference) coreOs;

                                                for (LiveStreamingSanJoseBlock block : chunk.getBlockList()) {
                                                    if (fastCoreOs != null)
                                                        fastCoreOs.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
                                                    else
                                                        coreOs.write(block.getBuffer(), block.getOffset(), block.getLen());
                                                    // For example, blocks of 188 and 376 bytes give a
                                                    // chunkSize of 564.
                                                    chunkSize += block.getLen();
                                                }

                                                // The stream counter counts the payload only, while
                                                // the session counter adds the response header size.
                                                if (httpSession != null) {
                                                    IMediaStream stream = httpSession.getStream();
                                                    if (stream != null) {
                                                        stream.getMediaIOPerformance().incrementMessagesOut(chunkSize, 1);
                                                    }
                                                    // add network usage
                                                    httpSession.getIOPerformanceCounter().incrementMessagesOut(chunkSize + response.getHeaderSize(), 1);
                                                }

                                                wasHandled = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(-44 - -5, "") + e.toString());
                e.printStackTrace();
            }
        }

        // Same ending as onPlaylist: a not-ready source parks the request, and anything else gets
        // 404.
        if (!wasHandled) {
            if (isChunkNotReady) {
                rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
            } else {
                response.setResponseCode(404);
            }
        }
    }

    /**
     * Builds the chunk for a DVR fragment index, using the multi-bitrate alignment to pick the actual store and index when present.
     */
    private final LiveStreamPacketizerSanJoseChunk getAlignedChunk(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, long fragmentIndex, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment) {
        if (debugLog)
        	WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 1061 / 203), Base64.getChars("", 1044 / 248), Long.valueOf(fragmentIndex)));

        IDvrStreamStore actualStore = streamStore;
        // The long index is narrowed to an int, and the aligned entry's index is narrowed the same
        // way.
        int actualStoreIndex = (int) fragmentIndex;

        long delta = 0;

        DvrMbrAlignedEntry alignedCache = null;

        if (dvrMbrPlaylistAlignment != null)
            alignedCache = dvrMbrPlaylistAlignment.getAlignedEntryByIndex(streamStore, fragmentIndex);

        if (alignedCache != null) {
            actualStore = alignedCache.actualStore;
            actualStoreIndex = (int) alignedCache.actualStoreIndex;
            delta = alignedCache.delta;
        }

        DvrChunk videoDvrChunk = null;
        DvrManifestEntry videoEntry = null;
        DvrChunk audioDvrChunk = null;
        DvrManifestEntry audioEntry = null;

        if (actualStore != null) {
            if (actualStore.hasVideo()) {
                videoEntry = actualStore.getRecordedEntryByIndex(9, actualStoreIndex);
                if (videoEntry == null)
                    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars("", 11 * 39) + actualStoreIndex);
                videoDvrChunk = actualStore.getDvrChunkByIndex(9, actualStoreIndex);
                if (videoDvrChunk == null)
                    WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(5 - 51, "") + actualStoreIndex);
            }

            if (actualStore.hasAudio()) {
                audioEntry = actualStore.getRecordedEntryByIndex(8, actualStoreIndex);
                if (audioEntry == null)
                    WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(32 + 5, "") + actualStoreIndex);
                audioDvrChunk = actualStore.getDvrChunkByIndex(8, actualStoreIndex);
                if (audioDvrChunk == null)
                    WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(27 * 47, "") + actualStoreIndex);
            }
        }

        LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk) ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).convertDvrChunks(appContext, actualStore, (int) fragmentIndex, videoEntry, videoDvrChunk, audioEntry, audioDvrChunk, delta);
        return chunk;
    }

    /**
     * Checks whether the last path segment before the fragment part marks a DVR request.
     */
    private final boolean isDvrUrl(String urlPath) {
        // Cuts the path at the index that lastIndexOf returns, splits that prefix on a fixed
        // pattern, and tests whether the last piece, uppercased, starts with a fixed marker. When
        // no index is found, or the split gives no pieces, the result is false.
        int idx = urlPath.lastIndexOf("");
        if (idx >= 0) {
            String[] args = urlPath.substring(0, idx).split(FileChunk.toString(79 + 95, ""));
            if (args.length >= 1) {
                return args[args.length - 1].toUpperCase().startsWith(Base64.getChars("", 31 * 19));
            }
        }
        return false;
    }

}
