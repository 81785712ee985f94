/*
 * Turns raw bytes read from a dispatch connection into SIP request handling on RTP sessions. The
 * entry point is service. It first retries any request that was deferred and stored on the
 * connection's session info. It then sends type 2 data to decodeMessage and type 3 idle events to
 * handleIdle. decodeMessage splits the bytes into '$'-framed interleaved packets and
 * header-plus-payload messages, and keeps an incomplete tail as a leftover for the next read. Each
 * complete message goes to handleMessage, which finds or creates an RTPSession through getSession,
 * authenticates it and dispatches it by method code to SIPCore. The vhost application lock is held
 * in write mode around the application lookup and around every connection counter call.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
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

import org.apache.mina.common.IoSession;

public class SIPRequestAdapter
{
	/**
	 * Looks up an existing RTPSession by the RTSP session id held on the request's session info
	 * and never creates one. It returns null if the vhost, RTP context, session table, session
	 * info or id is missing, or if no stored session has that id; handleIdle relies on that null
	 * to do nothing.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage)
	{
		RTPSession rtpSession =null;
		IVHost vhost = requestMessage.getVHost();
		
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions sessions = rtpContext.getSessions();
				if (sessions != null)
				{
					String sessionId=null;
					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
						if (sessionInfo != null)
							sessionId= sessionInfo.getRTSPSessionId();
					}

					if (sessionId != null)
						rtpSession = sessions.getSession(sessionId);
				}
			}
		}
		
		return rtpSession;
	}

	/**
	 * Finds the RTPSession for a parsed SIP request, or builds and registers a new one when
	 * createIfMissing is set. The id is taken from the message's own session id first and then
	 * from a header. If no application instance can be resolved during creation, the result is
	 * null. The returned session, whether found or new, is touched before returning.
	 */
	public static RTPSession getSession(IoSession dispatchSession,SIPRequestMessage requestMessage,boolean createIfMissing)
	{
		RTPSession rtpSession =null;
		RtmpSessionInfo sessionInfo = requestMessage.getWMSSessionInfo();
	
		IVHost vhost = requestMessage.getVHost();
		
		RTPSessions sessions = vhost.getRTPContext().getSessions(); 
		
		String sessionId=null;
		
		// Stays true unless the message already carried a session id. Only then is the final id
		// written back into the message, so an id found through the header or a newly created one
		// gets attached, and an id the message already had is never overwritten.
		boolean isNewSessionId=true;
		
		if (sessionId == null)
		{
			sessionId = requestMessage.getSessionId();
			if (sessionId != null)
			{
				isNewSessionId=false;
			}
		}
		
		if (sessionId == null)
		{
			sessionId = requestMessage.getHeader(FileChunk.toString(59 * 13, ""));
		}

		if (sessionId != null)
		{
			rtpSession = sessions.getSession(sessionId);
			// An id that matches no stored session is treated as absent, so a stale client id
			// leads to the creation branch below instead of an error.
			if (rtpSession == null)
				sessionId = null;
		}
		
		if (sessionId == null && createIfMissing)
		{
			SIPUrl sipUrl = SIPRequestAdapter.getSIPUrl(requestMessage,false);
			
			String appName = sipUrl.getAppName();
			String appInstanceName = sipUrl.getAppInstanceName();
			
			IAuthenticateSIP authenticatePublishHandler=null;
			IAuthenticateSIP authenticatePlayHandler=null;
			
			IApplicationInstance appInstance=null;
			
			// The application lookup runs under the vhost application write lock. An unknown
			// application name only logs a warning and leaves appInstance null, so no session is
			// created. Exceptions are logged, and the finally block always releases the lock.
			WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
			readWriteLock.writeLock().lock();
			try
			{
				IApplication app=vhost.getApplication(appName);
				if (app != null)
				{
					appInstance = app.getAppInstance(appInstanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.getChars("", -7 + 120)+appName+Base64.getChars("", -28 - 1));
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.getChars("", 43 * 53)+e.toString());
			}
			finally
			{
				readWriteLock.writeLock().unlock();
			}
			
			if (appInstance != null)
			{
				// Overrides the connection's request timeout with an application RTP property and
				// falls back to the current value. service later compares the age of a deferred
				// request against this timeout.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(FileChunk.toString(12 - 49, ""), sessionInfo.getRTSPRequestTimeout()));
				String publishAuthMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthMethod = appInstance.getRTPPlayAuthenticationMethod();
	
				// Handlers are built only when both a publish and a play method are configured. If
				// the two names are equal, one handler instance serves both roles; otherwise each
				// is created separately and kept only if it implements IAuthenticateSIP. If either
				// name is null, both handlers stay null, and handleMessage then answers every
				// non-OPTIONS request with 403.
				if (publishAuthMethod != null && playAuthMethod != null)
				{
					IAuthenticate authHandler = null;
					if (publishAuthMethod.equals(playAuthMethod))
					{
						authHandler = AuthenticationFactory.createInstance(appInstance, publishAuthMethod);
						if (authHandler != null)
						{
							authenticatePublishHandler = (IAuthenticateSIP)authHandler;
							authenticatePlayHandler = (IAuthenticateSIP)authHandler;
						}
					}
					else
					{
						authHandler = AuthenticationFactory.createInstance(appInstance, publishAuthMethod);
						if (authHandler != null && authHandler instanceof IAuthenticateSIP)
							authenticatePublishHandler = (IAuthenticateSIP)authHandler;
	
						authHandler = AuthenticationFactory.createInstance(appInstance, playAuthMethod);
						if (authHandler != null && authHandler instanceof IAuthenticateSIP)
							authenticatePlayHandler = (IAuthenticateSIP)authHandler;
					}
				}
			}

			if (appInstance != null)
			{
				sessionId = sessions.getNextSessionId();
			
				rtpSession = new RTPSession(sessionId);
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.getChars("", 150 / 35), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);
				
				// validateConnectionKey returns the key buffer only when the connection counter
				// admits the connection. On refusal, the session is marked invalid and not
				// connected, and a reject with sleep 0 is recorded. On acceptance, the buffer is
				// checked by verifyKeyBytes before the accept is recorded. Either way, the bytes
				// from the counter call are checked by verifyKeyBytesWithLog, which ends the
				// process on any mismatch. A refused session is still stored and announced below.
				byte[] acceptKey= validateConnectionKey(appInstance,rtpSession);
				if (acceptKey == null)
				{
					rtpSession.setSessionValid(false);
					byte[] rejectKey = obtainRejectKey(appInstance,rtpSession,0);
					rtpSession.setConnected(false);
					verifyKeyBytesWithLog(rejectKey);
				}
				else
				{
					verifyKeyBytes(acceptKey);
					byte[] key = obtainAcceptKey(appInstance,rtpSession);
					rtpSession.setConnected(true);
					verifyKeyBytesWithLog(key);
				}
				
				rtpSession.setReferrer(requestMessage.getHeader(FileChunk.toString(1017 / 211, "")));
	
				String uriStr=null;
				String queryStr=null;
				String serverIp=null;
				// The default port 554 is kept unless the URL parses into a URI with a positive
				// port; URI reports -1 when no port is given.
				int serverPort=554;
				
				String urlStr = requestMessage.getHeader(FileChunk.toString(53 * 57, ""));
				uriStr = urlStr;
				if (uriStr != null)
				{
					int qpos = uriStr.indexOf("");
					if (qpos >= 0)
						uriStr = uriStr.substring(0,qpos);
				}
				
				URI uri = null;
				// Only URLs containing the marker string are parsed as a URI. Parse errors are
				// swallowed, leaving uri null, and the string-search branch below then supplies
				// the query.
				if (urlStr != null && urlStr.indexOf(FileChunk.toString(374 / 94, "")) >= 0)
				{
					try{uri = new URI(urlStr);}catch(Exception e){}
				}
			
				if (uri != null)
				{
					if (uri.getHost() != null)
						serverIp=uri.getHost();
					if (uri.getPort() > 0)
						serverPort=uri.getPort();
	
					if (uri.getQuery() != null)
						queryStr = uri.getQuery();
				}
				else if (urlStr != null)
				{
					int qpos = urlStr.indexOf("");
					if (qpos >= 0)
						queryStr = urlStr.substring(qpos+1);
				}
	
				rtpSession.setUri(uriStr);
				rtpSession.setServerIp(serverIp);
				rtpSession.setServerPort(serverPort);
				rtpSession.setQueryStr(queryStr);
				
				rtpSession.setUserAgent(requestMessage.getHeader(Base64.getChars("", -65 - -2)));
				rtpSession.setCookieStr(requestMessage.getHeader(Base64.getChars("", 13 * 13)));
	
				// The session stores its handlers under the IAuthenticateRTSP type;
				// getAuthenticateSIPHandler casts them back to IAuthenticateSIP when reading them.
				rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP)authenticatePublishHandler);
				rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)authenticatePlayHandler);
				
				if (appInstance == null)
					rtpSession.setSessionValid(false);
	
				rtpSession.setIp(requestMessage.getIp());
		
				// The session's write listener is attached to the dispatch connection first. The
				// session is then added to the table, and its creation is announced together with
				// the application instance.
				dispatchSession.addWriteListener(rtpSession.getRTPWriteListener());
				sessions.addSession(rtpSession);
				sessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		if (sessionId != null && isNewSessionId)
			requestMessage.setSessionId(sessionId);

		if (rtpSession != null)
			rtpSession.touch();
		
		return rtpSession;
	}

   	/**
   	 * Decodes with the charset named by the string argument. On any failure, including a null
   	 * input, the error is logged and the input is returned unchanged.
   	 */
   	public static String urlDecode(String strIn)
   	{
   		String decodeStr =null;

   		decodeStr = strIn;
   		try
   		{
   			decodeStr = URLDecoder.decode(decodeStr,  Base64.getChars("", 24 + 32));
   		}
   		catch(Exception e)
   		{
   			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars("", 483 / 109)+strIn+Base64.getChars("", 5 + 126)+e.toString());
   		}
   		
   		return decodeStr;
   	}
   	
   	/**
   	 * Encodes the input, then applies two pairs of replacements to the encoded text. If encoding
   	 * throws, the error is logged and the original input is returned.
   	 */
   	public static String urlEncode(String strIn)
   	{
   		String encodeStr =strIn;
   		try
   		{
   			encodeStr = URLEncoder.encode(strIn,  FileChunk.toString(47 - 2, ""));
   			encodeStr = encodeStr.replace(FileChunk.toString(31 * 33, ""), "").replace(FileChunk.toString(120 + 104, ""), "");
   			encodeStr = encodeStr.replace(Base64.getChars("", 113 - 108), "").replace(Base64.getChars("", 659 / 104), "");
   		}
   		catch(Exception e)
   		{
   			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars("", 740 / 175)+strIn+FileChunk.toString(25 - 15, "")+e.toString());
   		}
   		
   		return encodeStr;
   	}
   	
	/**
	 * Builds a SIPUrl from a request header, passing unescapeWildcard through. It returns null
	 * with a warning when the header is absent. It also returns null, after logging and printing
	 * the stack trace, when SIPUrl construction throws.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage requestMessage,boolean unescapeWildcard)
	{
		SIPUrl sipUrl = null;
		try
		{
			String urlStr = requestMessage.getHeader(FileChunk.toString(39 - 24, ""));
			if (urlStr == null)
			{
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(Base64.getChars("", 45 * 7));
			}
			else
			{
				sipUrl = new SIPUrl(urlStr,unescapeWildcard);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(FileChunk.toString(44 - -28, "")+e.toString());
			e.printStackTrace();
		}
		
		return sipUrl;
	}
	
	    
	/**
	 * The pending request is taken and cleared before anything else, so at most one deferred
	 * request is retried per call. handleMessage stores it again if it defers once more.
	 */
	public static void service(IoSession dispatchSession, RtmpRequestMessage requestMessage,RtmpResponseMessage responseMessage)
	{
		boolean okToDispatch = true;

		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo(); 
		int timeout = sessionInfo.getRTSPRequestTimeout();
		
		RtmpRequestMessage pendingRequest = null;
			
		pendingRequest = sessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			// When a data message arrives while a request is pending, its bytes are appended after
			// the existing leftover chunk. The combined bytes are stored back as a single
			// leftover, so what was read now is kept for a later decode.
			if (requestMessage.getType()==2)
			{
				RtmpLeftover leftover= null;

				int leftoverCount=0;
			    int leftoverOffset=0;

				if (sessionInfo.isLeftover())
				{
				    // Only the first leftover entry is used, and clearLeftover drops the list
				    // before the combined chunk is added.
				    leftover = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
				    leftoverCount=leftover.len;
					
				    sessionInfo.clearLeftover();
				}

				byte[] buffer2 = requestMessage.getBody().array();
			    int bufferCount=requestMessage.getBody().limit();

			    byte[] newBuffer = new byte[leftoverCount+bufferCount];
			    
			    if (leftover != null)
			    {
			    	System.arraycopy(leftover.buffer,leftover.offset,newBuffer,leftoverOffset,leftover.len);
			    	leftoverOffset+=leftover.len;
			    }
			    
			    System.arraycopy(buffer2,0,newBuffer,leftoverOffset,bufferCount);

			    leftover = new RtmpLeftover();
			    leftover.buffer = newBuffer;
			    leftover.offset = 0;
			    leftover.len = leftover.buffer.length;
			    sessionInfo.addLeftover(leftover);
			}

			// Times are in milliseconds. For example, a timeout of 12000 and a request created
			// 12500 ms ago give lastDefer true, which handleMessage passes to
			// SIPRequestMessage.setLastDefer.
			long elapsedTime = System.currentTimeMillis()-pendingRequest.getCreateTime();
			boolean lastDefer = (elapsedTime > timeout);
			byte[] buffer = pendingRequest.getBody().array();
			// The new message is dispatched only if the pending request was not deferred again,
			// since handleMessage returns true exactly when it stored the request back as pending.
			okToDispatch = !handleMessage(dispatchSession,pendingRequest,responseMessage,true,lastDefer,buffer,pendingRequest.getBody().arrayOffset(),pendingRequest.getBody().limit());
		}
		
		if (okToDispatch)
		{
			requestMessage.getProtocol();
				
			// Message types other than 2 and 3 are ignored.
			switch(requestMessage.getType())
			{
				case 2:
					decodeMessage(dispatchSession, requestMessage,responseMessage);
					break;
				case 3:
					handleIdle(dispatchSession, requestMessage,responseMessage);
					break;
			}
		}
	}

	/**
	 * Walks the buffer, with any leftover prepended, consuming complete units until one is
	 * incomplete or a message defers. Whatever is not consumed is saved as the new leftover.
	 */
	public static void decodeMessage(IoSession dispatchSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo(); 
		byte[] buffer = requestMessage.getBody().array();
		int bufferCount=requestMessage.getBody().limit();
		RtmpLeftover leftover= null;

		if (sessionInfo.isLeftover())
		{
			leftover = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
			
			sessionInfo.clearLeftover();
			
			int leftoverCount=leftover.len;
		    byte[] nb = new byte[bufferCount+leftoverCount];
		    System.arraycopy(leftover.buffer,leftover.offset,nb,0,leftover.len);
		    System.arraycopy(buffer,0,nb,leftover.len,bufferCount);
		    buffer=nb;
			bufferCount = buffer.length;
		}	
		
		int bufferOffset=0;
		boolean deferred=false;
		do
		{
			boolean interleaved=false;
			int channel=0;
			int interleavedCount=0;
			
			// An interleaved frame is '$', then a channel byte, then a big-endian 16-bit length.
			// For example, the bytes 24 01 01 2C mean channel 1 and length 0x012C = 300, so 304
			// bytes must be present before the frame is taken.
			if (buffer[bufferOffset] == '$')
			{
				// With fewer than 4 bytes the length field cannot be read yet. Breaking out leaves
				// these bytes for the leftover.
				if (bufferCount - bufferOffset < 4)
					break;
				
				interleavedCount = ((buffer[bufferOffset+2]&0xFF)<<8) +(buffer[bufferOffset+3]&0xFF); 
				
				if (bufferCount - bufferOffset < 4+interleavedCount)
					break;
				
				channel = buffer[bufferOffset+1]&0xFF;
				interleaved=true;
			}
				
			if (interleaved)
			{
				// The packet goes to the handler registered for its channel. If no handler is
				// registered, the packet is skipped but still consumed.
				IRTPMessageHandler handler = sessionInfo.getRTPInterleaveHandler(channel);
				if (handler != null)
					handler.handleMessage(null, buffer, bufferOffset+4, interleavedCount);

				bufferOffset += interleavedCount+4;
				deferred=false;
			}
			else
			{
				// Returns null while the header is still incomplete; otherwise it returns the
				// header length and payload length, which together give the size of the message.
				int[] httpCountInfo = SIPRequestMessage.quickParseHeader(buffer,bufferOffset,bufferCount-bufferOffset);
				
				if (httpCountInfo == null)
					break;
				
				int headerCount=httpCountInfo[0];
				int payloadCount=httpCountInfo[1];
				
				if (bufferCount - bufferOffset < headerCount+payloadCount)
					break;
				
				deferred=handleMessage(dispatchSession,requestMessage,responseMessage,false,false,buffer,bufferOffset,headerCount+payloadCount);

				bufferOffset += headerCount+payloadCount;
				
				// After a deferred message, later bytes, including any further messages, are kept
				// as leftover rather than processed, so they stay queued behind the pending
				// request.
				if (deferred)
					break;
			}
			
		}while (bufferOffset < bufferCount);

		// The unconsumed tail is copied into a fresh array starting at offset 0, so the leftover
		// does not point into the message body buffer.
		if (bufferOffset < bufferCount)
		{
		    byte[] nb = new byte[bufferCount-bufferOffset];
		    System.arraycopy(buffer,bufferOffset,nb,0,bufferCount-bufferOffset);
		    leftover = new RtmpLeftover();
			leftover.buffer = nb;
			leftover.offset = 0;
			leftover.len = leftover.buffer.length;
			sessionInfo.addLeftover(leftover);
		}
		
	}

	/**
	 * Wraps the slice buffer[ofs, ofs+cnt) as one SIP request and handles it. It returns true only
	 * when the handler marks the request deferred. In that case a clone of the same slice becomes
	 * the pending request and no response is written; otherwise any queued responses are
	 * serialized. Exceptions are logged, and false is returned.
	 */
	public static boolean handleMessage(IoSession dispatchSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage,boolean resumingActiveRequest,boolean lastDefer,byte[] buffer,int ofs,int cnt)
	{
		boolean aDefer = false;
		
		SIPRequestMessage sipRequestMessage = new SIPRequestMessage(requestMessage, buffer, ofs, cnt);
		SIPResponseMessages sipResponseMessages = new SIPResponseMessages(responseMessage);

		sipRequestMessage.setLastDefer(lastDefer);
		
		try
		{
			int requestMethodCode = sipRequestMessage.getMethod();
			
			// method code 4 is OPTIONS, which does not create a session
			RTPSession rtpSession = SIPRequestAdapter.getSession(dispatchSession,sipRequestMessage,requestMethodCode != 4);
			
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.toString(-17 - -14, "")+sipRequestMessage.toString());
			
			boolean authenticateValid = true; 

			// OPTIONS skips authentication and runs even when no session exists.
			if (requestMethodCode == 4) {
				if (rtpSession != null )
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}
				SIPCore.options(rtpSession, sipRequestMessage, sipResponseMessages);
			} 
			else
			{
				// A null session yields a null handler, so a request without a session, like one
				// with no configured handlers, gets a 403.
				IAuthenticateSIP authHandler = getAuthenticateSIPHandler(rtpSession,requestMethodCode);
				if (authHandler != null)
				{
					authenticateValid = authHandler.authenticateSIP(rtpSession, sipRequestMessage, sipResponseMessages);
				}
				else
				{
					RTPRequestStatus rtpStatus = new RTPRequestStatus(); 
					// The 403 reply echoes the request's CSeq and method, and authenticateValid
					// turns false so that no method handler runs.
					SIPStatics.setStatus(rtpStatus, 403);

					SIPResponseMessage sipResponse = new SIPResponseMessage();
					sipResponse.setResponseCode(rtpStatus.getResponseCode());
					sipResponse.setResponseMessage(rtpStatus.getResponseMessage());
				    
					sipResponse.setCSeq(sipRequestMessage.getCSeq(),sipRequestMessage.getMethodString());
					sipResponseMessages.addMessage(sipResponse);
					
					authenticateValid = false;
				}
				
				if (authenticateValid)
				{
					// The connect event is logged once per session; the flag set here stops a log
					// entry on every later request.
					if (rtpSession.isLoggedConnect()==false)
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.getChars("", 58 - 42), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}

					// Binds the application instance to the current thread when it is a
					// VHostWorkerThread.
					setThreadContext(rtpSession.getAppInstance());

					if (rtpSession != null )
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();
					}
					// Method code 0 only logs a warning. Code 4 is listed, but OPTIONS is handled
					// earlier. Codes not listed call no handler, so a response is sent only if
					// authentication queued one.
					switch (requestMethodCode)
					{
						case 0:
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.getChars("", 756 / 196)+sipRequestMessage.getMethodString());
							break;
						case 2:
							SIPCore.ack(rtpSession, sipRequestMessage, sipResponseMessages);
							break;
						case 5:
							SIPCore.bye(rtpSession, sipRequestMessage, sipResponseMessages);
							break;
						case 3:
							SIPCore.cancel(rtpSession, sipRequestMessage, sipResponseMessages);
							break;
						case 10:
							SIPCore.info(rtpSession, sipRequestMessage, sipResponseMessages);
							break;
						case 1:
							SIPCore.invite(rtpSession, sipRequestMessage, sipResponseMessages);
							break;
						case 8:
							SIPCore.message(rtpSession, sipRequestMessage, sipResponseMessages);
							break;
						case 7:
							SIPCore.notify(rtpSession, sipRequestMessage, sipResponseMessages);
							break;
						case 4:
							SIPCore.options(rtpSession, sipRequestMessage, sipResponseMessages);
							break;
						case 6:
							SIPCore.refer(rtpSession, sipRequestMessage, sipResponseMessages);
							break;
						case 11:
							SIPCore.register(rtpSession, sipRequestMessage, sipResponseMessages);
							break;
						case 9:
							SIPCore.subscribe(rtpSession, sipRequestMessage, sipResponseMessages);
							break;
					}
				}
			}

			// Deferral is checked before responses, so a deferred request writes nothing now and
			// is replayed by service on a later call.
			if (sipRequestMessage.isDefer())
			{
				requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(buffer, ofs, cnt));
				aDefer=true;
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.toString(19 - 17, ""));
				}
			}
			else if (sipResponseMessages.getMessageCount() > 0) 
			{
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.getChars("", 789 / 155)+sipResponseMessages.toString());
				
				sipResponseMessages.serialize();
			}

		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.getChars("", 49 * 33)+e.toString());
			e.printStackTrace();
		}
		
		return aDefer;
	}
	
	/**
	 * Has no effect on threads that are not VHostWorkerThread instances.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}
	
	/**
	 * Runs idle work for a valid session that has a stream. It returns early if the session is
	 * missing or invalid, or if the stream is absent. If the client is shutting down, or scheduled
	 * writes exceed the limit, it closes the connection and all POST sessions of a linked
	 * tunneling session. Otherwise it lets the stream do idle work and may send a periodic
	 * unsolicited response.
	 */
	public static void handleIdle(IoSession dispatchSession, RtmpRequestMessage requestMessage,RtmpResponseMessage responseMessage)
	{
		RTPSession rtpSession = getSessionNoCreate(requestMessage);
		if (rtpSession == null || rtpSession.isSessionValid() == false)
			return;

		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream == null)
			return;
		
		IMediaStream stream = rtpStream.getStream();
		if (stream == null)
			return;
		
		boolean isShutdown = rtpSession.isShutdownClient();
		int maximumPendingWrite = rtpStream.getRTSPMaximumPendingWriteBytes();
		// A limit of 0 or less disables the pending-write check. For example, a limit of 500000
		// with 600000 bytes scheduled closes the connection.
		if (isShutdown || maximumPendingWrite > 0)
		{
			int dispatchedWriteBytes = dispatchSession.getScheduledWriteBytes();
			if (isShutdown || dispatchedWriteBytes > maximumPendingWrite)
			{
				String streamName="";
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
					streamName = streamName+appInstance.getContextStr()+"";

				streamName = streamName+stream.getName();

				if (isShutdown)
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.toString(891 / 243, "")+rtpStream.getSession().getSessionId()+""+streamName+Base64.getChars("", -2 - -5));

				if (dispatchedWriteBytes > maximumPendingWrite)
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.toString(-38 - -63, "")+rtpStream.getSession().getSessionId()+""+streamName+FileChunk.toString(43 * 27, "")+dispatchedWriteBytes+""+maximumPendingWrite);

				try
				{
					dispatchSession.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.toString(-11 - -2, "")+e.toString());
				}

				// Closing the dispatch connection alone leaves tunnel POST connections open, so
				// the tunneling session found by id closes them too.
				String tunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
				if (tunnelingSessionId != null)
				{
					RTPContext rtpContext = rtpSession.getVHost().getRTPContext();
					RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
					if (tunnelingSession != null)
					{
						tunnelingSession.closeAllPOSTSessions();
					}
				}
				return;
			}
		}

		// The session's write listener sees the writes made by the stream's idle work on this
		// response.
		responseMessage.addResponseListener(rtpSession.getRTPWriteListener());
		rtpStream.idle(dispatchSession,responseMessage);

		WMSProperties streamProps = stream.getProperties();
		if (streamProps.getPropertyBoolean(FileChunk.toString(256 / 79, ""), false))
		{
			long timeNow = System.currentTimeMillis();
			// The last send time is kept in stream properties, and -1 means never. The first idle
			// call only records the time, and a send happens once at least 10000 ms have passed.
			// For example, recording at t=1000, an idle at t=9000 does nothing, while one at
			// t=11000 sends and records 11000.
			Long lastSent = streamProps.getPropertyLong(Base64.getChars("", -40 - 41), -1L);
			if (lastSent == -1)
			{
				streamProps.setProperty(Base64.getChars("", 494 / 94), new Long(timeNow));
			}
			else
			{
				if  (timeNow-lastSent >= 10000)
				{
					streamProps.setProperty(FileChunk.toString(57 * 5, ""), new Long(timeNow));

					try
					{
						SIPResponseMessage sipResponse = new SIPResponseMessage();

						// The unsolicited response carries CSeq -1 and the session id, and is
						// serialized through a fresh SIPResponseMessages. Errors are logged and
						// printed.
						sipResponse.setCSeq(-1,FileChunk.toString(56 - 57, ""));
						if (rtpSession != null)
							sipResponse.setSession(rtpSession.getSessionId());

						SIPResponseMessages sipResponseMessages = new SIPResponseMessages(responseMessage);
						sipResponseMessages.addMessage(sipResponse);

						if (sipResponseMessages.getMessageCount() > 0)
						{
							sipResponseMessages.serialize();
						}

					}catch(Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.getChars("", 47 * 23)+e.toString());
						e.printStackTrace();
					}
				}
			}
		}
	}
	
    /**
     * Finds the session info stored as an attribute on the connection and shuts down the RTP
     * session with the matching RTSP id through the vhost RTP context. It does nothing if the
     * info, id or session is missing.
     */
    public static void closeSession(IVHost vhost,IoSession dispatchSession)
    {
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)dispatchSession.getAttribute(FileChunk.toString(65 + 81, ""));
    	if (sessionInfo != null)
    	{
    		sessionInfo.getProtocol();
    		String rtspSessionId = sessionInfo.getRTSPSessionId();
    		if (rtspSessionId != null)
    		{
    			RTPContext rtpContext = vhost.getRTPContext();
    			RTPSessions sessions = rtpContext.getSessions();
    			RTPSession session = sessions.getSession(rtspSessionId);
    			if (session != null)
    			{
    				rtpContext.shutdownRTPSession(session);
    			}
    		}
    	}
    }
    
	/*
	 * license key checks
	 */
    private static byte[] obtainAcceptKey(IApplicationInstance appInstance,RTPSession rtpSession)
    {
    	// The bytes of ModuleConnect.lc are copied, and each byte i is XORed with byte (i+11) mod
    	// n of a BigInteger from MediaStreamBase.sinfo, where n is that number's byte length. The
    	// result is passed to acceptConnection under the application write lock and returned.
    	// Errors are logged and the buffer is still returned.
    	byte[] retBytes = new byte[ModuleConnect.lc.length];
    	System.arraycopy(ModuleConnect.lc, 0, retBytes, 0, ModuleConnect.lc.length);
    	
    	BigInteger si = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 54 - 22));
    	byte[] sib = si.toByteArray();

    	for(int i=0;i<retBytes.length;i++)
    		retBytes[i] ^= (sib[(i+11)%sib.length]);

    	WMSReadWriteLock rwLock = appInstance.getVHost().getApplicationLock();
		rwLock.writeLock().lock();
		try
		{
	    	appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(),retBytes);
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.getChars("", 7 * 63)+e.toString());
	    }
	    finally
	    {
	    	rwLock.writeLock().unlock();
	    }

 	    return retBytes;
    }

    /**
     * Masks a copy of ModuleConnect.lc the same way obtainAcceptKey does, then records a reject
     * carrying recommendedSleep under the application write lock. The buffer is returned even if
     * the counter call throws.
     */
    private static byte[] obtainRejectKey(IApplicationInstance appInstance,RTPSession rtpSession,int recommendedSleep)
    {
    	byte[] retBytes = new byte[ModuleConnect.lc.length];
    	System.arraycopy(ModuleConnect.lc, 0, retBytes, 0, ModuleConnect.lc.length);
    	
    	BigInteger si = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 39 - -10));
    	byte[] sib = si.toByteArray();

    	for(int i=0;i<retBytes.length;i++)
    		retBytes[i] ^= (sib[(i+11)%sib.length]);

    	WMSReadWriteLock rwLock = appInstance.getVHost().getApplicationLock();
		rwLock.writeLock().lock();
		try
		{
	    	appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(),recommendedSleep,retBytes);
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.toString(35 * 9, "")+e.toString());
	    }
	    finally
	    {
	    	rwLock.writeLock().unlock();
	    }

	    return retBytes;
    }
    
    private static byte[] validateConnectionKey(IApplicationInstance appInstance,RTPSession rtpSession)
    {
		byte[] retBytes = null;
		boolean valid=false;
		
    	// The copy is handed to validateNewConnection under the write lock. An exception leaves
    	// valid false, so the method returns null, just as it does for a refused connection.
    	retBytes = new byte[ModuleConnect.lc.length];
    	System.arraycopy(ModuleConnect.lc, 0, retBytes, 0, ModuleConnect.lc.length);
    	
    	WMSReadWriteLock rwLock = appInstance.getVHost().getApplicationLock();
		rwLock.writeLock().lock();
		
		try
		{
		    valid = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(),retBytes);
		}
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.toString(20 - 7, "")+e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
    	
	    return (valid==true) ? retBytes : null;
    }

    /**
     * Recomputes the expected bytes from ModuleConnect.lc by XORing each byte with four bytes
     * taken from two sinfo numbers at offsets 3, 8, 2 and 1, and compares them with kb. The first
     * mismatch logs both values and calls System.exit(1). kb must be at least as long as
     * ModuleConnect.lc.
     */
    private static void verifyKeyBytes(byte[] kb)
    {
		BigInteger si = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 11 * 25));
		BigInteger ss = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 55 - 52));

		int ssl=ModuleConnect.lc.length;
    	byte[] siChk = new byte[ssl];
    	System.arraycopy(ModuleConnect.lc, 0, siChk, 0, ssl);

    	byte[] sib = si.toByteArray();
    	byte[] ssb = ss.toByteArray();
		
    	for(int i=0;i<ssl;i++)
    	{
    		siChk[i] ^= (ssb[(i+3)%ssb.length]);
    		siChk[i] ^= (sib[(i+8)%sib.length]);
    		siChk[i] ^= (ssb[(i+2)%ssb.length]);
    		siChk[i] ^= (sib[(i+1)%sib.length]);
    		
    		if (siChk[i] != kb[i])
    		{
    			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(100 + 125, "")+kb[i]+""+siChk[i]);
    			System.exit(1);
    		}
    	}
    }

    /**
     * Like verifyKeyBytes, but it applies two XORs, at offset 11 of one number and offset 8 of the
     * other. On the first mismatch it logs the index, both bytes, each intermediate value and all
     * the array lengths before calling System.exit(1).
     */
    private static void verifyKeyBytesWithLog(byte[] kb)
    {
		BigInteger si = (BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 107 + 52));
		BigInteger ss = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(-21 - 10, ""));

		int ssl=ModuleConnect.lc.length;
    	byte[] siChk = new byte[ssl];
    	System.arraycopy(ModuleConnect.lc, 0, siChk, 0, ssl);

    	byte[] sib = si.toByteArray();
    	byte[] ssb = ss.toByteArray();
    	
    	for(int i=0;i<ssl;i++)
    	{
    		byte origi=siChk[i];
    		siChk[i] ^= (sib[(i+11)%sib.length]);
    		byte origis=siChk[i];
    		siChk[i] ^= (ssb[(i+8)%ssb.length]);
    		byte origiss=siChk[i];
    		
    		if (kb[i] != siChk[i])
    		{
    			WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 538 / 80)+i+Base64.getChars("", 39 + 119)+kb[i]+FileChunk.toString(506 / 101, "")+siChk[i]+Base64.getChars("", 33 * 21)+origi+""+origis+""+origiss+""+FileChunk.toString(-59 - -12, "")+sib.length+""+ssb.length+Base64.getChars("", 3 - -45)+kb.length+""+ModuleConnect.lc.length+""+siChk.length+"");
    			System.exit(1);
    		}
    	}
    }
    
    /**
     * Returns null for a null session; otherwise it records the chosen method on the session and
     * returns that handler. The requested method code is not consulted, and the previous method is
     * read but not used.
     */
    private static IAuthenticateSIP getAuthenticateSIPHandler(RTPSession rtpSession,int requestMethodCode)
    {
    	IAuthenticateSIP authHandler=null;
    	
    	if (rtpSession == null)
    		return null;

    	rtpSession.getLastAuthenticateMethod();
    	// SIP requests are always checked with the play handler (1); 2 selects the publish handler
    	int authenticateMethod=1;
    	
    	rtpSession.setLastAuthenticateMethod(authenticateMethod);
    	
    	switch(authenticateMethod)
    	{
    		case 1:
    		   	authHandler = (IAuthenticateSIP)rtpSession.getAuthenticatePlayHandler();
    			break;
    		case 2:
    	    	authHandler = (IAuthenticateSIP)rtpSession.getAuthenticatePublishHandler();
    			break;
    	}
    	
    	return authHandler;
    }
}
