/*
 * Routes RTSP traffic arriving on a MINA IoSession into the RTP layer. service is the entry point
 * for each message: it first retries any deferred request held on the RtmpSessionInfo, then sends
 * type 2 data to the tunneling GET or POST handlers or to decodeMessage, and sends type 3 idle
 * ticks to handleIdle or handleTunnelingIdle. decodeMessage splits the byte stream into '$'-framed
 * interleaved packets and RTSP requests, and keeps any incomplete tail as a leftover buffer on the
 * session info for the next call. handleMessage resolves or creates an RTPSession through
 * getSession, picks a play or publish authenticator, and dispatches the method to RTSPCore; a
 * deferred request is cloned back into the session info's single pending slot.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Holds only static methods and keeps no state of its own; per-connection state lives on
 * RtmpSessionInfo, and per-vhost state lives on RTPContext and its RTPSessions registry.
 */
public class RTSPRequestAdapter
{
	/**
	 * Looks up an existing session by the RTSP session id stored on the request's RtmpSessionInfo
	 * and never creates one. It returns null when the vhost, RTP context, registry, session info
	 * or id is missing, or when the id is not registered. handleIdle uses it because idle ticks
	 * carry no RTSP headers.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
	{
		RTPSession session = null;
		IVHost vhost = request.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions sessions = rtpContext.getSessions();
				if (sessions != null)
				{
					String sessionId = null;
					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = request.getSessionInfo();
						if (sessionInfo != null)
							sessionId = sessionInfo.getRTSPSessionId();
					}

					if (sessionId != null)
						session = sessions.getSession(sessionId);
				}
			}
		}

		return session;
	}

	/**
	 * Resolves the session for a parsed RTSP request. The id comes first from the request itself
	 * and then from a header. An id the registry does not know is dropped, so a stale client id
	 * leads to creation when bCreateSession allows it, and otherwise to a null result. A new
	 * session is bound to the application instance named in the request URL; if the application or
	 * instance is not found, nothing is created and null is returned. bNotify is passed to
	 * getRTPUrl as its isResponse flag.
	 */
	public static RTPSession getSession(IoSession session, RTSPRequestMessage request, boolean bCreateSession, boolean bNotify)
	{
		String sessionId = null;
		// Becomes false when the request already carries the id. In that case the id is not
		// written back through setSessionId at the end; ids taken from the header or newly created
		// are written back.
		boolean bAppendSessionToURL = true;
		RTPSession rtpSession = null;

		// The vhost, RTP context and registry are dereferenced directly. A request without them
		// therefore throws, and handleMessage catches and logs the exception.
		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();
        IVHost vhost = request.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
		RTPSessions sessions = rtpContext.getSessions();

		if (sessionId == null)
		{
			sessionId = request.getSessionId();
			if (sessionId != null)
				bAppendSessionToURL = false;
		}

		if (sessionId == null)
			sessionId = request.getHeader(FileChunk.toString(3 * 9, ""));

		// Clearing an unregistered id matters twice: it routes the request into creation below,
		// and it stops the stale id from being copied into the request at the end.
		if (sessionId != null)
		{
			rtpSession = sessions.getSession(sessionId);
			if (rtpSession == null)
				sessionId = null;
		}
		
		if (sessionId == null && bCreateSession)
		{
			RTPUrl rtpUrl = getRTPUrl(request, bNotify);
			String appName = rtpUrl.getAppName();
			String appInstanceName = rtpUrl.getAppInstanceName();
			
			IApplication app = null;
			IApplicationInstance appInst = null;
			IAuthenticateRTSP tmpPublishRTSPAuthenticate = null;
			IAuthenticateRTSP tmpPlayRTSPAuthenticate = null;

			// The application lookup runs under the vhost's application write lock. The connection
			// counter calls made later in session creation take the same lock.
			WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();
			try
			{
				app = vhost.getApplication(appName);
				if (app != null)
				{
					appInst = app.getAppInstance(appInstanceName);
				}
				else
				{
					// A missing application leaves appInst null, so the creation blocks below are
					// skipped and the method returns null for this request.
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.getChars("", 304 / 59) + appName + FileChunk.toString(19 * 53, ""));
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.toString(7 * 3, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			if(appInst != null)
			{
				// Lets an application RTP property override the session info's RTSP request
				// timeout, with the current value as the default. service compares a deferred
				// request's age against this timeout to decide when that request gets its last
				// try.
				sessionInfo.setRTSPRequestTimeout(appInst.getRTPProperties().getPropertyInt(Base64.getChars("", 43 + 91), sessionInfo.getRTSPRequestTimeout()));
	
				String publishAuth = appInst.getRTPPublishAuthenticationMethod();
				String playAuth = appInst.getRTPPlayAuthenticationMethod();
				// Authenticators are built only when both a publish and a play method name are
				// configured. Otherwise both handlers stay null, and handleMessage answers every
				// method except options and get_parameter with 403.
				if (publishAuth != null && playAuth != null)
				{
	
					IAuthenticate tmpAuth = null;
	
					// When the two names match, one authenticator instance serves both the play
					// and the publish roles.
					if (publishAuth.equals(playAuth))
					{
						tmpAuth = AuthenticationFactory.createInstance(appInst, publishAuth);
						if (tmpAuth != null)
						{
							tmpPlayRTSPAuthenticate = (IAuthenticateRTSP) tmpAuth;
							tmpPublishRTSPAuthenticate = (IAuthenticateRTSP) tmpAuth;
						}
					}
					else
					{
						// When the names differ, each role gets its own instance, and a role whose
						// instance is not an IAuthenticateRTSP stays null.
						tmpAuth = AuthenticationFactory.createInstance(appInst, publishAuth);
						if (tmpAuth != null && tmpAuth instanceof IAuthenticateRTSP)
						{
							tmpPublishRTSPAuthenticate = (IAuthenticateRTSP) tmpAuth;
						}
	
						tmpAuth = AuthenticationFactory.createInstance(appInst, playAuth);
						if (tmpAuth != null && tmpAuth instanceof IAuthenticateRTSP)
						{
							tmpPlayRTSPAuthenticate = (IAuthenticateRTSP) tmpAuth;
						}
					}
				}
			}
			
			if(appInst != null)
			{
				// The new session is given its id, properties, IoSession and header values first.
				// addSession and notifySessionCreate run last, so the session is complete before
				// it is registered.
				sessionId = sessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);
				
				rtpSession.setDebugRTSPSession(appInst.getRTPProperties().getPropertyBoolean(Base64.getChars("", 96 + 81), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInst);
				rtpSession.setIoSession((BaseIoSession) session);
				
				// validateConnectionKey returns bytes when the connection counter accepts the
				// session and null when it does not. On rejection the session is marked invalid
				// and not connected, and the rejection is recorded. On acceptance the bytes are
				// checked by verifyAcceptKey and the acceptance is recorded. Either way, the bytes
				// from the accept or reject step then go through verifyRejectKey, which ends the
				// JVM on a mismatch. A rejected session is still registered and returned, and
				// handleIdle ignores it because isSessionValid is false.
				byte[] verifyKey = validateConnectionKey(appInst, rtpSession);
				if(verifyKey == null)
				{
					rtpSession.setSessionValid(false);
					byte[] bytes = rejectConnectionKey(appInst, rtpSession, 0);
					rtpSession.setConnected(false);
					verifyRejectKey(bytes);
				}
				else
				{
					verifyAcceptKey(verifyKey);
					byte[] bytes = acceptConnectionKey(appInst, rtpSession);
					rtpSession.setConnected(true);
					verifyRejectKey(bytes);
				}
				
				rtpSession.setReferrer(request.getHeader(FileChunk.toString(908 / 149, "")));

				String serverIP = null;
				// Falls back to 554, the well-known RTSP port, when the URI gives no explicit
				// port.
				int serverPort = 554;
				String query = null;

				String uriStr = request.getHeader(Base64.getChars("", -12 - 13));
				
				// uriNS, which setUri stores, keeps only the part before the separator. The
				// untrimmed uriStr is still used below for the host, port and query.
				String uriNS = uriStr;
				if(uriNS != null)
				{
					int ipos = uriNS.indexOf("");
					if(ipos >= 0)
						uriNS = uriNS.substring(0, ipos);
				}
				
				URI uri = null;
				// java.net.URI parsing is attempted only when the string contains the marker. A
				// parse failure is swallowed and leaves uri null, so the manual split below
				// supplies the query from the text after the separator, while serverIP stays null
				// and the port stays 554.
				if (uriStr != null && uriStr.indexOf(Base64.getChars("", 781 / 232)) >= 0)
				{
					try {uri = new URI(uriStr);} catch (Exception e) {}
				}

				if (uri != null)
				{
					if (uri.getHost() != null)
						serverIP = uri.getHost();
					// URI.getPort returns -1 when the URI has no port, so the check against zero
					// keeps the 554 default. For example, a URI with ":8554" yields 8554.
					if (uri.getPort() > 0)
						serverPort = uri.getPort();
					if (uri.getQuery() != null)
						query = uri.getQuery();
				}
				else if (uriStr != null)
				{
					int ipos = uriStr.indexOf("");		
					if (ipos >= 0)
						query = uriStr.substring(ipos + 1);
				}

				rtpSession.setUri(uriNS);
				rtpSession.setServerIp(serverIP);
				rtpSession.setServerPort(serverPort);
				rtpSession.setQueryStr(query);
				rtpSession.setUserAgent(request.getHeader(Base64.getChars("", 735 / 236)));
				rtpSession.setCookieStr(request.getHeader(Base64.getChars("", 14 + 125)));
				rtpSession.setAuthenticatePublishHandler(tmpPublishRTSPAuthenticate);
				rtpSession.setAuthenticatePlayHandler(tmpPlayRTSPAuthenticate);

				if(appInst == null)
					rtpSession.setSessionValid(false);
				
				rtpSession.setIp(request.getIp());
				
				// Hooks the session's RTP write listener onto this IoSession before the session is
				// registered and announced.
				session.addWriteListener(rtpSession.getRTPWriteListener());
				sessions.addSession(rtpSession);

				sessions.notifySessionCreate(appInst, rtpSession);
			}
		}

		// For a newly created session this gives the request the new id. An id that arrived in the
		// request is left as it was.
		if (sessionId != null && bAppendSessionToURL)
			request.setSessionId(sessionId);

		// touch is called for every resolved session on every request, whether the session was
		// found or just created.
		if(rtpSession != null)
			rtpSession.touch();

		return rtpSession;
	}

	/**
	 * Decodes with the charset named by the FileChunk string. If decoding throws, it logs the
	 * error and returns the input unchanged.
	 */
	public static String urlDecode(String inputStr)
	{
		String result = inputStr;
		try
		{
			result = URLDecoder.decode(result, FileChunk.toString(30 + 66, ""));
			System.out.println(Base64.getChars("", 25 * 27) + inputStr + "" + result);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars("", 63 * 55) + inputStr + Base64.getChars("", 41 - -45) + e.toString());
		}
		return result;
	}

    /**
     * URL-encodes with the charset named by the Base64 string and then applies four substring
     * replacements in a fixed order. Any exception leaves the original input as the result.
     */
    public static String urlEncode(String inputStr)
	{
		String result = inputStr;
		try
		{
			result = URLEncoder.encode(inputStr, com.lanteza.util.Base64.getChars("", 61 * 47));
			result = result.replace(FileChunk.toString(26 - -63, ""), "");
			result = result.replace(com.lanteza.util.Base64.getChars("", 27 - -18), "");
		    result = result.replace(FileChunk.toString(55 - -27, ""), "");
		    result = result.replace(com.lanteza.util.Base64.getChars("", 94 - 19), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.toString(1012 / 227, "") + inputStr + com.lanteza.util.Base64.getChars("", 7 * 7) + e.toString());
		}
		return result;
	}

	/**
	 * Builds an RTPUrl from the request's URL header and passes isResponse through. It returns
	 * null, after a warning, when the header is missing, and it also returns null when the RTPUrl
	 * constructor throws, after logging the exception and printing the stack trace.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage request, boolean isResponse)
	{
		RTPUrl uri = null;
		try
		{
			String requestURI = request.getHeader(Base64.getChars("", 33 * 11));
			if (requestURI == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.toString(781 / 224, ""));
			}
			else
			{
				uri = new RTPUrl(requestURI, isResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(44 - -35, "") + e.toString());
			e.printStackTrace();
		}

		return uri;
	}

	/**
	 * Runs once per incoming message. The 'data message' comment and the switch below treat type 2
	 * as data and type 3 as an idle tick. A pending deferred request is always retried first, and
	 * the current message runs only if that retry does not defer again.
	 */
	public static void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();

		int timeout = sessionInfo.getRTSPRequestTimeout();
		boolean bExecuteMessage = true;

		// getAndClearPendingRequest empties the single pending slot, so each deferred request is
		// retried at most once per call. handleMessage puts it back through setPendingRequest if
		// it defers again.
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			// data message
			if (request.getType() == 2)
			{
				byte[] bDataSrc = null;
				int dataSrcOffset = 0;
				int dataSrcLen = 0;

				RtmpLeftover leftOver = null;
				// While a request is pending, new data is not parsed. It is appended behind any
				// existing leftover so that decodeMessage sees it later in arrival order. For
				// example, a 10-byte leftover at offset 4 plus a 20-byte body becomes one 30-byte
				// buffer with the old bytes first. Only entry 0 of the leftovers is read, and
				// clearLeftover followed by addLeftover keeps a single entry.
				if (sessionInfo.isLeftover())
				{
					leftOver = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
					bDataSrc = leftOver.buffer;
					dataSrcOffset = leftOver.offset;
					dataSrcLen = leftOver.len;
					sessionInfo.clearLeftover();
				}

				byte[] bDataAdd = request.getBody().array();
				int dataAddLen = request.getBody().limit();

				int bufferLen = dataSrcLen + dataAddLen;
				byte[] buffer = new byte[bufferLen];

				int srcPos = 0;
				if (bDataSrc != null)
				{
					System.arraycopy(bDataSrc, dataSrcOffset, buffer, 0, dataSrcLen);
					srcPos = dataSrcLen;
				}

				System.arraycopy(bDataAdd, 0, buffer, srcPos, dataAddLen);

				leftOver = new RtmpLeftover();
				leftOver.buffer = buffer;
				leftOver.offset = 0;
				leftOver.len = buffer.length;
				sessionInfo.addLeftover(leftOver);
			}

			// The retry runs with bFromQueue set. bLastTry becomes true once the request's age
			// exceeds the timeout: with a timeout of 5000 ms and a request created 6000 ms ago, it
			// is true. A true return (deferred again) suppresses the current message.
			bExecuteMessage = !handleMessage(session, pendingRequest, response, true, System.currentTimeMillis() - pendingRequest.getCreateTime() > timeout, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
		}

		if (bExecuteMessage)
		{
			int requestProto = request.getProtocol();

			// 38: tunnelling GET, 39: tunnelling POST
			switch (request.getType())
			{
				case 2:
					// The existing comment on the switch gives the protocol codes: 38 is a
					// tunneling GET connection and 39 is a tunneling POST connection. Any other
					// protocol is plain RTSP, parsed by decodeMessage.
					if (requestProto == 38)
					{
						handleTunellingGET(session, request, response);
					}
					else if (requestProto == 39)
					{
						handleTunellingPOST(session, request, response);
					}
					else
                        decodeMessage(session, request, response);
					break;
				case 3:
					if (requestProto == 38 || requestProto == 39)
						handleTunnelingIdle(session, request, response);
					else
                        handleIdle(session, request, response);
					break;
				default:
					break;
			}

		}

	}

	/**
	 * Prepends any leftover to the new body and then consumes complete units from pos. A '$' unit
	 * is 1 byte of '$', a 1-byte channel, a 2-byte big-endian length and then the payload. Any
	 * other unit is an RTSP request whose size comes from quickParseHeader. A partial unit, or a
	 * request that defers, stops the loop, and the unconsumed tail is saved as the leftover for
	 * the next call.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage request, RtmpResponseMessage responseBase)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();

		byte[] bData = request.getBody().array();
		int dataLen = request.getBody().limit();
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftOver = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			byte[] buffer = new byte[dataLen + leftOver.len];

			System.arraycopy(leftOver.buffer, leftOver.offset, buffer, 0, leftOver.len);
			System.arraycopy(bData, 0, buffer, leftOver.len, dataLen);

			bData = buffer;
			dataLen = bData.length;
		}

		int pos = 0;
		do
		{
			// interleaved message
			if (bData[pos] == '$')
			{
				if (dataLen - pos < 4)
					break;

				// Reads the length big-endian. For example, the bytes 24 01 00 0A give channel 1
				// and length 10, so 14 bytes must be available; pos then advances by 14.
				int len = ((bData[pos + 2] & 0xff) << 8) + ((bData[pos + 3] & 0xff));
				if (dataLen - pos < (len + 4))
					break;

				int channel = bData[pos + 1] & 0xff;
				// When no handler is registered for the channel, the payload is skipped but still
				// consumed.
				IRTPMessageHandler messageHandler = sessionInfo.getRTPInterleaveHandler(channel);
				if (messageHandler != null)
					messageHandler.handleMessage(null, bData, pos + 4, len);

				pos = pos + len + 4;
			}
			else
			{
				// requests
				int[] headerInfo = RTSPRequestMessage.quickParseHeader(bData, pos, dataLen - pos);

				// A null result means the header is not complete yet. The two header values added
				// together give the full request size, and the request is handled only when that
				// many bytes are available.
				if (headerInfo == null || dataLen - pos < (headerInfo[0] + headerInfo[1]))
					break;

				// Passes the original request together with a slice of the buffer, with bFromQueue
				// and bLastTry false. A deferral stops parsing, so later requests on the same
				// connection stay queued behind the deferred one.
				boolean bDefer = handleMessage(session, request, responseBase, false, false, bData, pos, headerInfo[0] + headerInfo[1]);
				pos += headerInfo[0] + headerInfo[1];

				if (bDefer)
					break;
			}

		}
		while (pos < dataLen);

		// Copies only the tail into a fresh buffer, so the leftover does not hold the whole
		// combined array.
		if (pos < dataLen)
		{
			byte[] buffer = new byte[dataLen - pos];
			System.arraycopy(bData, pos, buffer, 0, dataLen - pos);
			RtmpLeftover leftOver = new RtmpLeftover();
			leftOver.buffer = buffer;
			leftOver.offset = 0;
			leftOver.len = buffer.length;
			sessionInfo.addLeftover(leftOver);
		}
	}

	/**
	 * Maps the RTSP method to a role, 1 for play and 2 for publish, and stores that role on the
	 * session; it then returns the matching handler. Setup keeps the previous role and defaults to
	 * play only when none is set yet. Methods not listed keep the previous role. For example,
	 * ANNOUNCE sets publish, and a following SETUP or TEARDOWN still uses the publish handler. A
	 * role still at 0 returns null.
	 */
	private static IAuthenticateRTSP getAuthenticateHandler(RTPSession rtspSession, int method)
	{
		IAuthenticateRTSP authHandler = null;

		if(rtspSession == null)
			return null;

		// authenticate method: 1 = play, 2 = publish
		int rtspAuthenticateMethod = rtspSession.getLastAuthenticateMethod();
		switch (method)
		{
			case 1: // describe
				rtspAuthenticateMethod = 1;
				break;
			case 9: // setup
				if (rtspAuthenticateMethod == 0)
					rtspAuthenticateMethod = 1;
				break;
			case 6: // play
				rtspAuthenticateMethod = 1;
				break;
			case 2: // announce
				rtspAuthenticateMethod = 2;
				break;
			case 7: // record
				rtspAuthenticateMethod = 2;
				break;
			case 0: // unknown
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.getChars("", 3 + 104) + method);
				break;
			default:
				break;
		}
		rtspSession.setLastAuthenticateMethod(rtspAuthenticateMethod);

		switch (rtspAuthenticateMethod)
		{
			case 1:
				authHandler = rtspSession.getAuthenticatePlayHandler();
				break;
			case 2:
				authHandler = rtspSession.getAuthenticatePublishHandler();
				break;
			default:
				break;
		}

		return authHandler;
	}

	/**
	 * Handles one RTSP request held in bData[offset, offset+len] and returns true when it was
	 * deferred. Options (4) never creates a session, and only setup (9) passes bNotify as true to
	 * getSession. Any exception is logged and counted as not deferred, so the caller keeps parsing
	 * after it.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage request, RtmpResponseMessage responseBase, boolean bFromQueue, boolean bLastTry, byte[] bData, int offset, int len)
	{
		boolean bDefer = false;

		RTSPRequestMessage rtspRequest = new RTSPRequestMessage(request, bData, offset, len);
		RTSPResponseMessages rtspResponses = new RTSPResponseMessages(responseBase);
		rtspRequest.setLastDefer(bLastTry);

		try
		{
			RTPSession rtspSession = null;

			int method = rtspRequest.getMethod();
			// 4 = options, 9 = setup
			rtspSession = getSession(session, rtspRequest, method != 4, method == 9);
			if (rtspSession != null && rtspSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.toString(-25 - 53, "") + rtspRequest.toString());

			// options and get_parameter are answered without authentication
			boolean doExecute = method != 4 && method != 3;

			// Every other method goes through authentication first. A null handler produces a
			// single 403 response carrying the request's CSeq, and RTSPCore is not called.
			if (doExecute)
			{
				IAuthenticateRTSP authHandler = getAuthenticateHandler(rtspSession, method);

				boolean authenticated = false;
				if (authHandler != null)
				{
					authenticated = authHandler.authenticateRTSP(rtspSession, rtspRequest, rtspResponses);
				}
				else
				{
					RTPRequestStatus requestStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(requestStatus, 403);

					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setResponseCode(requestStatus.getResponseCode());
					rtspResponse.setResponseMessage(requestStatus.getResponseMessage());

					rtspResponse.setCSeq(rtspRequest.getCSeq());
					rtspResponses.addMessage(rtspResponse);
				}

				if (authenticated)
				{
					// The connect log entry is written once per session. Logging values are filled
					// in just for that call and then cleared, and setLoggedConnect prevents the
					// entry from repeating.
					if (!rtspSession.isLoggedConnect())
					{
						rtspSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtspSession.getAppInstance()).info(null, null, FileChunk.toString(5 * 43, ""), "", 200, rtspSession.getSessionId());
						rtspSession.clearLoggingValues();
						rtspSession.setLoggedConnect(true);
					}

                    // Binds the application instance to the worker thread before RTSPCore runs, so
                    // that work on this thread carries the right instance.
                    setThreadContext(rtspSession.getAppInstance());
					
					if (rtspSession != null)
					{
						// Each authenticated request also calls touch on the session's stream,
						// when a stream exists.
						RTPStream rtspStream = rtspSession.getRTSPStream();
						if (rtspStream != null)
							rtspStream.touch();						
					}

                    // The method codes follow those named in the getAuthenticateHandler comments,
                    // with the remaining RTSP verbs following the RTSPCore call each one reaches.
                    // Code 0 is an unrecognised method; it only logs its method string and
                    // produces no response.
                    switch (method)
                    {
                        case 0:
                            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.getChars("", 103 + 107) + rtspRequest.getMethodString());
                            break;
                        case 1:
        					RTSPCore.describe(rtspSession, rtspRequest, rtspResponses);
                            break;
                        case 2:
        					RTSPCore.announce(rtspSession, rtspRequest, rtspResponses);
                            break;
                        case 3:
        					RTSPCore.getParameter(rtspSession, rtspRequest, rtspResponses);
                            break;
                        case 4:
        					RTSPCore.options(rtspSession, rtspRequest, rtspResponses);
                            break;
        				case 5:
        					RTSPCore.pause(rtspSession, rtspRequest, rtspResponses);
        					break;
        				case 6:
        					RTSPCore.play(rtspSession, rtspRequest, rtspResponses);
        					break;
        				case 7:
        					RTSPCore.record(rtspSession, rtspRequest, rtspResponses);
        					break;
        				case 8:
        					RTSPCore.redirect(rtspSession, rtspRequest, rtspResponses);
        					break;
        				case 9:
        					RTSPCore.setup(rtspSession, rtspRequest, rtspResponses);
        					break;
                        case 10:
        					RTSPCore.setParameter(rtspSession, rtspRequest, rtspResponses);
                            break;
        				case 11:
        					RTSPCore.teardown(rtspSession, rtspRequest, rtspResponses);
        					break;
        				default:
        					break;
                    }

				}
			}
			else
            {
                // Options and get_parameter skip authentication, still call touch on the stream,
                // and are both answered by RTSPCore.options.
                if (rtspSession != null)
                {
                    RTPStream rtspStream = rtspSession.getRTSPStream();
                    if (rtspStream != null)
                        rtspStream.touch();
                }
                RTSPCore.options(rtspSession, rtspRequest, rtspResponses);
            }
			
			// A deferred request is cloned from its slice into the session info's single pending
			// slot, and its responses are not sent yet. service retries it when the next message
			// arrives, and once its age exceeds the request timeout the retry gets bLastTry.
			if (rtspRequest.isDefer())
			{
				RtmpRequestMessage deferedRequest = request.clone(bData, offset, len);
				request.getSessionInfo().setPendingRequest(deferedRequest);
				bDefer = true;				
				if (rtspSession != null && rtspSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.getChars("", 767 / 117));
			}
			else
			{
				// Responses are serialized only when at least one was added, so a request that
				// produced none writes nothing.
				if (rtspResponses.getMessageCount() > 0)
				{
					if (rtspSession != null && rtspSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.getChars("", -23 - 30) + rtspResponses.toString());

					rtspResponses.serialize();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.getChars("", -10 - -28) + e.toString());
            e.printStackTrace();
		}

		return bDefer;
	}

    /**
     * Only a VHostWorkerThread carries an application instance. On any other thread this call does
     * nothing.
     */
    public static void setThreadContext(IApplicationInstance appInstance)
    {
        if (Thread.currentThread() instanceof VHostWorkerThread)
        {
            VHostWorkerThread vhost = (VHostWorkerThread) Thread.currentThread();
            vhost.setAppInstance(appInstance);
        }
    }

	/**
	 * Runs on each idle tick for a valid session that has a stream. It first applies backpressure:
	 * if the client is flagged for shutdown, or if a positive write limit is exceeded, it closes
	 * the connection and any POST halves of a tunnel and then stops. For example, with a limit of
	 * 1000000 and 1200000 bytes scheduled, the connection is closed. A limit of 0 or less disables
	 * the byte check.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPSession rtspSession = getSessionNoCreate(request);
		if (rtspSession != null && rtspSession.isSessionValid())
		{
			RTPStream rtspStream = rtspSession.getRTSPStream();
			if (rtspStream != null)
			{
				IMediaStream stream = rtspStream.getStream();
				if (stream != null)
				{
					boolean bShutdownClient = rtspSession.isShutdownClient();
					int maxBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
					if (bShutdownClient || maxBytes > 0)
					{
						int pendingBytes = session.getScheduledWriteBytes();
						if (bShutdownClient || pendingBytes > maxBytes)
						{
							String warnStr = "";
							IApplicationInstance appInstance = rtspStream.getAppInstance();
							if (appInstance != null)
								warnStr += appInstance.getContextStr() + "";
							warnStr += stream.getName();

							if (bShutdownClient)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.getChars("", 25 - -32) + rtspStream.getSession().getSessionId() + "" + warnStr + Base64.getChars("", 11 + 64));
							}

							if (pendingBytes > maxBytes)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.getChars("", 226 / 41) + rtspStream.getSession().getSessionId() + "" + warnStr + Base64.getChars("", 3 * 3) + pendingBytes + "" + maxBytes);
							}

							try
							{
								// force close
								session.close();
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.getChars("", 23 * 19) + e.toString());
							}

							String sessionId = rtspSession.getRTSPTunnelingSessionId();
							if (sessionId != null)
							{
								IVHost vhost = rtspSession.getVHost();
								RTPContext rtpContext = vhost.getRTPContext();
								RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
								if (rtspTunnelingSession != null)
								{
									rtspTunnelingSession.closeAllPOSTSessions();
								}
							}
							return;
						}
					}
					// Registers the write listener on this response before the stream's idle call
					// writes into it.
					response.addResponseListener(rtspSession.getRTPWriteListener());
					rtspStream.idle(session, response);

					WMSProperties streamProps = stream.getProperties();
					// Optional periodic notification, enabled by a stream property. The first tick
					// only stores the current time. After that, a CSeq -1 message with the session
					// id is sent whenever at least 10000 ms have passed. For example, a last time
					// of 1000 and a current time of 11500 gives 10500, so the message is sent and
					// 11500 is stored.
					if (streamProps.getPropertyBoolean(Base64.getChars("", 53 * 27), false))
					{
						long time = System.currentTimeMillis();
						Long lastTime = streamProps.getPropertyLong(Base64.getChars("", 65 + 97), -1L);
						if (lastTime.longValue() == -1L)
						{
							streamProps.setProperty(FileChunk.toString(13 * 25, ""), new Long(time));
						}
						else if ((time - lastTime.longValue()) >= 10000L)
						{
							streamProps.setProperty(Base64.getChars("", 96 + 47), new Long(time));
							
							try
							{
								RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
								rtspResponse.setCSeq(-1); // notification message
								if (rtspSession != null)
									rtspResponse.setSession(rtspSession.getSessionId());

								RTSPResponseMessages rtspNotify = new RTSPResponseMessages(response);
								rtspNotify.addMessage(rtspResponse);
								if (rtspNotify.getMessageCount() > 0)
									rtspNotify.serialize();
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.toString(12 - -31, "") + e.toString());
		                        e.printStackTrace();
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Called when a connection closes, with the session info read from an IoSession attribute.
	 * Tunneling GET and POST connections are handed to the tunnel close methods. Plain RTSP
	 * connections shut down their RTP session through the RTPContext. Nothing happens when the
	 * session info or its id is missing, or when the id is no longer registered.
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
		RtmpSessionInfo wmsSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars("", 84 - 38));
		if (wmsSessionInfo != null)
		{
			int protocol = wmsSessionInfo.getProtocol();
			if (protocol == 38)
			{
				closeTunellingGET(vhost, session);
				return;
			}
			else if (protocol == 39)
			{
				closeTunellingPOST(vhost, session);
				return;
			}
			
			String sessionId = wmsSessionInfo.getRTSPSessionId();
			if (sessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSession rtspSession = rtpContext.getSessions().getSession(sessionId);
				if (rtspSession != null)
					rtpContext.shutdownRTPSession(rtspSession);
			}
		}
	}

	/**
	 * Copies ModuleConnect.lc and XORs each byte i with byte (i+11) mod n of a BigInteger taken
	 * from MediaStreamBase.sinfo. For example, with a 3-byte key, i=0 uses index 2. It records the
	 * acceptance with the result under the application write lock and returns the same array.
	 */
	private static byte[] acceptConnectionKey(IApplicationInstance appInstance, RTPSession session)
	{
		byte[] newVal = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, newVal, 0, ModuleConnect.lc.length);
		byte[] newKey = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(669 / 177, ""))).toByteArray();
		for (int i = 0; i < newVal.length; i++)
		{
			newVal[i] = (byte) (newVal[i] ^ (newKey[(i + 11) % (newKey.length)]));
		}

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), newVal);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.toString(37 * 39, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return newVal;
	}

	/**
	 * Derives its bytes the same way as acceptConnectionKey, using a separate sinfo entry. It
	 * records a rejection with rejectCount under the application write lock and returns the bytes
	 * even if recording throws.
	 */
	private static byte[] rejectConnectionKey(IApplicationInstance appInstance, RTPSession session, int rejectCount)
	{
		byte[] newVal = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, newVal, 0, ModuleConnect.lc.length);
		byte[] newKey = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(52 + 9, ""))).toByteArray();
		for (int i = 0; i < newVal.length; i++)
		{
			newVal[i] = (byte) (newVal[i] ^ (newKey[(i + 11) % (newKey.length)]));
		}

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), rejectCount, newVal);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(com.lanteza.util.Base64.getChars("", -51 - -59) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return newVal;
	}

	/**
	 * Passes a copy of ModuleConnect.lc to validateNewConnection under the application write lock.
	 * It returns that copy only on a true result; a false result or an exception returns null.
	 */
	private static byte[] validateConnectionKey(IApplicationInstance appInstance, RTPSession session)
	{
		boolean validated = false;

		byte[] newVal = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, newVal, 0, ModuleConnect.lc.length);

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			validated = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), newVal);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.toString(762 / 120, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (validated)
			return newVal;

		return null;
	}

	/**
	 * Rebuilds the expected bytes from ModuleConnect.lc by XOR with four key bytes per position,
	 * applied in order: keyB at i+3, keyA at i+8, keyB at i+2 and keyA at i+1, each taken modulo
	 * the key length. The first byte that differs is logged and the JVM exits with status 1.
	 * newVal must be at least as long as lc.
	 */
	private static void verifyAcceptKey(byte[] newVal)
	{
		byte[] testVal = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, testVal, 0, ModuleConnect.lc.length);

		BigInteger biKeyA = (BigInteger) MediaStreamBase.sinfo.get(com.lanteza.util.Base64.getChars("", 13 * 55));
		BigInteger biKeyB = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(-47 - -46, ""));

		byte[] keyA = biKeyA.toByteArray();
		byte[] keyB = biKeyB.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			testVal[i] = (byte) (testVal[i] ^ keyB[(i + 3) % (keyB.length)]);
			testVal[i] = (byte) (testVal[i] ^ keyA[(i + 8) % (keyA.length)]);
			testVal[i] = (byte) (testVal[i] ^ keyB[(i + 2) % (keyB.length)]);
			testVal[i] = (byte) (testVal[i] ^ keyA[(i + 1) % (keyA.length)]);

			if (testVal[i] != newVal[i])
			{
				WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.getChars("", 47 - 28) + newVal[i] + "" + testVal[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Rebuilds the expected bytes by XOR with keyA at (i+11) and then keyB at (i+8), modulo the
	 * key lengths. On the first mismatch it logs the index, both values, the intermediate values
	 * and all lengths, and then exits the JVM with status 1.
	 */
	private static void verifyRejectKey(byte[] newVal)
	{
		byte[] testVal = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, testVal, 0, ModuleConnect.lc.length);

		BigInteger biKeyA = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(8 + 55, ""));
		BigInteger biKeyB = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(39 * 3, ""));

		byte[] keyA = biKeyA.toByteArray();
		byte[] keyB = biKeyB.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte origVal = testVal[i];
			testVal[i] = (byte) (testVal[i] ^ keyA[(i + 11) % (keyA.length)]);
			byte afterKeyA = testVal[i];
			testVal[i] = (byte) (testVal[i] ^ keyB[(i + 8) % (keyB.length)]);

			if (newVal[i] != testVal[i])
			{
				WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.getChars("", 12 + 78) + i + FileChunk.toString(-21 - -39, "") + newVal[i] + FileChunk.toString(3 * 53, "") + testVal[i] + com.lanteza.util.Base64.getChars("", 35 * 11) + origVal + "" + afterKeyA + "" + testVal[i] + "" + com.lanteza.util.Base64.getChars("", 19 - 6) + keyA.length + "" + keyB.length + com.lanteza.util.Base64.getChars("", 351 / 116) + newVal.length + "" + ModuleConnect.lc.length + "" + testVal.length + "");
				System.exit(1);
			}
		}

	}

	// --------------------------------------------------------------
	// -- Tunelling code --
	// --------------------------------------------------------------

	public static void closeTunellingPOST(IVHost vhost, IoSession session)
	{
		// Closes the POST half of a tunnel. It returns quietly when the connection has no tunnel
		// id or the tunnel is no longer registered.
		RTPContext rtpContext = vhost.getRTPContext();

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.toString(5 + 62, ""));
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
		{
			return;
		}

		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (tunnelingSession == null)
		{
			return;
		}

		tunnelingSession.closeSessionPOST(vhost, session);
	}

	public static void closeTunellingGET(IVHost vhost, IoSession session)
	{
		// Closes the GET half of a tunnel, with the same early returns as closeTunellingPOST.
		RTPContext rtpContext = vhost.getRTPContext();

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.toString(25 * 21, ""));
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
		{
			return;
		}

		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (tunnelingSession == null)
		{
			return;
		}

		tunnelingSession.closeSessionGET(vhost, session);
	}

	/**
	 * Opens the GET half of a tunnel. It builds a fixed text reply that includes the release
	 * project, version and build number and the current time formatted in the server's default
	 * zone and locale. It takes the tunnel id from the session info, or derives it with
	 * requestToSessionId and closes the connection when none can be derived. It then registers a
	 * new tunnel under that id with this connection as the side that carries replies, and writes
	 * the reply.
	 */
	public static void handleTunellingGET(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		String time = FastDateFormat.getInstance(FileChunk.toString(-56 - -16, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date());

		StringBuffer respStr = new StringBuffer();
		respStr.append(FileChunk.toString(40 + 98, ""));
		respStr.append(com.lanteza.util.Base64.getChars("", 60 + 56) + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + com.lanteza.util.Base64.getChars("", 1032 / 254) + ReleaseInfo.getBuildNumber() + FileChunk.toString(84 + 43, ""));
		respStr.append(com.lanteza.util.Base64.getChars("", 35 + 76));
		respStr.append(FileChunk.toString(39 + 71, "") + time + FileChunk.toString(43 - 25, ""));
		respStr.append(FileChunk.toString(905 / 252, ""));
		respStr.append(com.lanteza.util.Base64.getChars("", -34 - 35));
		respStr.append(com.lanteza.util.Base64.getChars("", 10 - 7));

		RTPContext rtpContext = request.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
		{
			sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, request);
			if (sessionId == null)
			{
				session.close();
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(sessionId);
		}

		// A new tunnel object is created on every GET and stored under the id through
		// putRTSPTunnelingSession. handleTunellingPOST later looks it up by the same id.
		RTSPTunnelingSession tunnelingSession = new RTSPTunnelingSession(rtpContext, sessionId);
		rtpContext.putRTSPTunnelingSession(sessionId, tunnelingSession);
		tunnelingSession.setResponseSession(session);

		try
		{
			response.getOutputStream().write(respStr.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.getChars("", 49 - 32) + e.toString());
		}
	}

	/**
	 * Feeds the POST half of a tunnel. The first message on a connection has no tunnel id yet, so
	 * it gets bIsPOST true and derives the id. Later messages reuse the stored id with bIsPOST
	 * false. The tunnel must already exist from an earlier GET; otherwise the connection is closed
	 * with a warning.
	 */
	public static void handleTunellingPOST(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = null;

		RTPContext rtpContext = request.getVHost().getRTPContext();

		sessionInfo = request.getSessionInfo();
		boolean bIsPOST = false;
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
		{
			bIsPOST = true;

			sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, request);
			if (sessionId == null)
			{
				session.close();
				WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(-30 - -25, ""));
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(sessionId);
		}

		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (tunnelingSession == null)
		{
			session.close();
			WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(179 / 57, "") + sessionId);
			return;
		}

		tunnelingSession.handleMessage(session, request, response, bIsPOST);
	}

	/**
	 * Forwards an idle tick to the connection's tunnel. It does nothing when there is no tunnel id
	 * or the tunnel has been removed.
	 */
	public static void handleTunnelingIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPContext rtpContext = request.getVHost().getRTPContext();

		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
		{
			return;
		}

		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (tunnelingSession == null)
		{
			return;
		}

		tunnelingSession.handleIdle(session, request, response);
	}

}
