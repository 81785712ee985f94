/*
 * Joins one response connection and any number of request connections into a single RTSP
 * conversation, keyed by a tunneling session id held in an RTPContext. Request connections deliver
 * base64 text. handleMessage buffers that text per connection, decodes complete RTSP messages and
 * hands each one to RTSPRequestAdapter on the response connection. setResponseSession must be
 * called before handleMessage, or incoming data is discarded. The response session, the request
 * map, the captured RTSP session id and the close time are all read and written under one lock
 * object, which getLock exposes.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * Guards every field below. Taking it again from the static getResponseSession is fine because
	 * Java monitors are reentrant.
	 */
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String tunnelingSessionId = null;
	private String rtspSessionId = null;
	private IoSession responseSession = null;
	/**
	 * One entry per request connection, each holding base64 text left over from earlier reads.
	 * Entries are removed by closeSessionPOST or cleared by shutdown.
	 */
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Stays -1 until closeSessionGET detaches the matching response connection, then holds
	 * System.currentTimeMillis() from that moment; shutdown does not change it.
	 */
	private long closeTime = -1;

	class RequestSession
	{
		IoSession session = null;
		/**
		 * Base64 characters, not decoded bytes, that did not yet form a complete message; they are
		 * prepended to the next body on this connection.
		 */
		byte[] pendingData = null;
		public RequestSession(IoSession session)
		{
			this.session = session;
			
		}
	}
	
	/**
	 * Resolves the response connection for any connection whose RtmpSessionInfo attribute names a
	 * tunneling session. Returns null if the attribute, the id or the registered tunneling session
	 * is missing, or if no response connection is attached.
	 */
	public static IoSession getResponseSession(IVHost vhost,IoSession session)
	{
		IoSession responseSession = null;
		RtmpSessionInfo si = (RtmpSessionInfo)session.getAttribute(Base64.getChars("",45/1));
		if (si != null)
		{
			String sid = si.getRTSPTunnelingSessionId();
			if (sid != null)
			{
				RTPContext ctx = vhost.getRTPContext();
				RTSPTunnelingSession tsession = ctx.getRTSPTunnelingSession(sid);
				if (tsession != null)
				{
					synchronized(tsession.lock)
					{
						responseSession = tsession.getResponseSession();
					}
				}
			}
		}
		return responseSession;
	}
	
	/**
	 * Builds a lookup key from the remote host address and one header of the request. Returns null
	 * when the body has no parsable header or that header is absent. headerParts[0] is used as the
	 * header's byte length and bounds the full parse.
	 */
	public static String requestToSessionId(RTPContext ctx,IoSession session, RtmpRequestMessage message)
	{
		String sessionId = null;

		// Default address text, kept when the remote address is not an InetSocketAddress.
		String remoteAddr = Base64.getChars("",86/2);
		
        SocketAddress remoteSocket = session.getRemoteAddress();
        if (remoteSocket instanceof InetSocketAddress)
        {
            remoteAddr = ((InetSocketAddress)remoteSocket).getAddress().toString().replace("","");
        }

        // Get the remote RTSP session id
		byte[] messageData = message.getBody().array();
        if (messageData != null)
        {
	        int[] headerParts = RTSPRequestMessage.quickParseHeader(messageData,0,messageData.length);
	        if (headerParts != null&& headerParts[0]>0)
	        {
	            Map headers = RTSPRequestMessage.fullParseHeader(messageData,0,headerParts[0]);
				if (headers != null)
				{
					String headerValue = (String)headers.get(Base64.getChars("",5+98));
					if (headerValue != null)
					{
						sessionId = headerValue;
					}
				}
	        }
        }
        
        // The address prefix keeps equal session ids from different hosts apart.
        return (sessionId == null) ? null : remoteAddr + "" + sessionId;
	}

	public RTSPTunnelingSession(RTPContext ctx,String tunnelingSessionId)
	{
		this.rtpContext = ctx;
		this.tunnelingSessionId = tunnelingSessionId;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public IoSession getResponseSession()
	{
		IoSession respSession = null;
		synchronized(lock)
		{
			respSession = responseSession;
		}
		return respSession;
	}

	public void setResponseSession(IoSession respSession)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		logger.info(Base64.getChars("",41*15)+tunnelingSessionId+"");		
		
		synchronized(lock)
		{
			responseSession = respSession;
		}
	}
	
	public RTPContext getRTPContext()
	{
		RTPContext ctx = null;
		synchronized(lock)
		{
			ctx = rtpContext;
		}
		return ctx;
	}
	
	public String getRTSPTunnelingSessionId()
	{
		String sid = null;
		synchronized(lock)
		{
			sid = tunnelingSessionId;
		}
		return sid;
	}
	
	/**
	 * Holding the lock for the whole call serialises decoding across all request connections of
	 * this tunnel, so messages reach the adapter one at a time.
	 */
	public void handleMessage(IoSession requestSession,RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage,boolean isFirst) 
	{
		synchronized(lock)
		{
			RequestSession requestSessionInfo = requestSessions.get(requestSession);
			// The first data from a connection registers it, even when no response connection
			// exists yet.
			if (requestSessionInfo == null)
			{
				requestSessionInfo = new RequestSession(requestSession);
				requestSessions.put(requestSession, requestSessionInfo);
				WMSLogger logger = WMSLoggerFactory.getLogger(null);
				logger.info(Base64.getChars("",10+7)+tunnelingSessionId+"");		
			}
			
			
			// Without a response connection nothing is buffered or decoded, and the body is
			// discarded.
			if (responseSession != null)
			{
				
				byte[] messageData = requestMessage.getBody().array();
				// Bounded by the array size so that a content length larger than the buffer cannot
				// read past it.
				int bodyLength = Math.min(requestMessage.getContentLength(), messageData.length);
				int bodyOffset = 0;
				int dataOffset = 0;
				// On the first message the body starts after the request's own header, so the
				// header length is skipped and subtracted. A negative result means there is no
				// body, and the call ends below.
				if (isFirst)
				{
					int[] headerParts = RTSPRequestMessage.quickParseHeader(messageData,0,messageData.length);
					if (headerParts != null)
					{
						dataOffset = headerParts[0];
						bodyLength -= dataOffset;
					}				
				}
				
				if (bodyLength >= 0)
				{
					// Leftover text goes first. For example, 6 pending bytes plus 10 new bytes
					// give a 16-byte array read from offset 0, and the pending slot is emptied.
					if(requestSessionInfo.pendingData != null)
					{
						byte[] newData = new byte[requestSessionInfo.pendingData.length+bodyLength];
						
						bodyOffset=0;
						System.arraycopy(requestSessionInfo.pendingData, 0, newData, bodyOffset, requestSessionInfo.pendingData.length);
						bodyOffset += requestSessionInfo.pendingData.length;
						System.arraycopy(messageData, dataOffset, newData, bodyOffset, bodyLength);
						bodyOffset += bodyLength;
						
						bodyLength = bodyOffset;
						dataOffset = 0;
						messageData = newData;
						requestSessionInfo.pendingData = null;
					}
		
					if (bodyLength > 0)
					{
						// only decode complete base64 groups
						int goodLength = bodyLength - (bodyLength%4);
						// For example, a bodyLength of 22 gives a goodLength of 20, which decodes
						// to 15 bytes. The 2 trailing characters are carried forward in
						// pendingData below, or held back alone when goodLength is 0.
						if (goodLength > 0)
						{
							byte[] data = null;
							try
							{
								String decodeString = new String(messageData,dataOffset,goodLength); 
								// If decoding throws, data stays null and nothing is stored as
								// pending, so this batch of text is lost for the connection.
								data = Base64.decode(decodeString); 
							}
							catch(Exception e)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(null);
								logger.warn(FileChunk.toString(39*39, "")+tunnelingSessionId+Base64.getChars("",11*15)+e.toString());		
							}
							
							if(data != null)
							{
								int dataLength = data.length;
								boolean goodData = false;
								
								bodyOffset=0;
								
								// Parses the decoded bytes as an RTSP message.
								// headerParts[0]+headerParts[1] is the full message length
								// including its body, and any bytes past it belong to the next
								// message.
								int[] headerParts = RTSPRequestMessage.quickParseHeader(data,0,dataLength);
								if (headerParts != null)
								{
									if (dataLength >= (headerParts[0]+headerParts[1]))
									{
										goodData = true;
										dataLength = headerParts[0]+headerParts[1];
									}
								}
								
								// Incomplete message: the whole text, including any characters
								// past goodLength, is saved so it can be retried when more
								// arrives.
								if (goodData == false)
								{
									System.out.println(FileChunk.toString(70+88, "")+bodyLength);
									requestSessionInfo.pendingData = new byte[bodyLength];
									System.arraycopy(messageData, dataOffset, requestSessionInfo.pendingData, 0, requestSessionInfo.pendingData.length);
								}
								else
								{
									// base64 length of the consumed message
									int goodDataLength = (dataLength/3)*4;
									// Rounds up to whole 4-character groups. For example, 100
									// decoded bytes give 33*4=132, plus 4 for the remainder, so
									// 136 characters.
									if ((dataLength%3) > 0)
										goodDataLength += 4;
									
									// Only one message is decoded per call; the text after it
									// waits in pendingData until the next handleMessage on this
									// connection.
									if (goodDataLength < bodyLength)
									{
										bodyOffset += goodDataLength;
										requestSessionInfo.pendingData = new byte[bodyLength-goodDataLength];
										System.arraycopy(messageData, dataOffset+bodyOffset, requestSessionInfo.pendingData, 0, requestSessionInfo.pendingData.length);
									}						
									
									try
									{
										IVHost vhost = rtpContext.getVHost();
										RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)responseSession.getAttribute(Base64.getChars("",966/237));
										// The request is rebuilt on the response connection's
										// session info, so the adapter handles it there instead of
										// on the request connection.
										RtmpRequestMessage tunnelingRequestMessage = new RtmpRequestMessage(rtmpSessionInfo,vhost.getName(),34,false);
										tunnelingRequestMessage.setVHost(vhost);
										tunnelingRequestMessage.setBody(ByteBuffer.wrap(data, 0, dataLength));
							
										// decode the tunneled request on the GET session
										RTSPRequestAdapter.decodeMessage(responseSession,tunnelingRequestMessage,responseMessage);
										String sid = rtmpSessionInfo.getRTSPSessionId();
										// Only the first RTSP session id seen is kept;
										// closeSessionGET uses it to shut down the matching RTP
										// session.
										if (rtspSessionId == null && sid != null)
											rtspSessionId = sid;
									}
									catch(Exception e)
									{
										WMSLogger logger = WMSLoggerFactory.getLogger(null);
										logger.warn(FileChunk.toString(692/105, "")+tunnelingSessionId+Base64.getChars("",50-9)+e.toString());		
									}
								}
							}
						}
						else
						{
							requestSessionInfo.pendingData = new byte[bodyLength];
							System.arraycopy(messageData, dataOffset, requestSessionInfo.pendingData, 0, bodyLength);
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Forwards idle handling to the response connection and does nothing while none is attached.
	 */
	public void handleIdle(IoSession requestSession,RtmpRequestMessage message, RtmpResponseMessage responseMessage)
	{
		synchronized(lock)
		{
			if (responseSession != null)
			{
				RTSPRequestAdapter.handleIdle(responseSession,message,responseMessage);
			}
		}
	}
	
	public long getCloseTime()
	{
		long cTime;
		synchronized(lock)
		{
			cTime = closeTime;
		}
		return cTime;
	}
	
	/**
	 * Acts only when the given connection is the one currently attached, compared by identity, so
	 * closing a replaced response connection leaves the newer one in place. The RTP session is
	 * looked up under the lock but shut down after the lock is released, and only if it is still
	 * connected. A failure is logged, not thrown.
	 */
	public void closeSessionGET(IVHost vhost,IoSession responseSession)
	{
		boolean closedSession = false;
		RTPSessions rtpSessions = null;
		RTPSession rtspSession = null;
		
		synchronized(lock)
		{
			if (this.responseSession == responseSession)
			{
				if (rtspSessionId != null)
				{
					rtpSessions = rtpContext.getSessions();
					rtspSession = rtpSessions.getSession(rtspSessionId);
				}
				
				this.responseSession = null;
				closeTime = System.currentTimeMillis();
				closedSession = true;
			}
		}
		
		try
		{
			if (rtpSessions != null && rtspSession != null && rtspSession.isConnected())
				rtpContext.shutdownRTPSession(rtspSession);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.error(FileChunk.toString(57*41, "")+tunnelingSessionId+Base64.getChars("",311/73)+e.toString());		
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		logger.info(FileChunk.toString(122+44, "")+tunnelingSessionId+FileChunk.toString(51*55, "")+closedSession);		
	}
	
	/**
	 * Drops the connection's entry along with any text pending on it; the log records whether an
	 * entry existed.
	 */
	public void closeSessionPOST(IVHost vhost,IoSession requestSession)
	{
		RequestSession requestSessionInfo = null;
		synchronized(lock)
		{
			requestSessionInfo = requestSessions.remove(requestSession);
		}
		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		logger.info(Base64.getChars("",27+94)+tunnelingSessionId+FileChunk.toString(111+38, "")+(requestSessionInfo != null));		
	}

	/**
	 * Copies the entries under the lock and closes each connection outside it; a failed close is
	 * logged and the loop goes on. Entries stay in the map until closeSessionPOST or shutdown
	 * removes them.
	 */
	public void closeAllPOSTSessions()
	{
		List<RequestSession> newSessions = new ArrayList<RequestSession>();
		synchronized(lock)
		{
			newSessions.addAll(requestSessions.values());
		}
		
		Iterator<RequestSession> sessionIterator = newSessions.iterator();
		while(sessionIterator.hasNext())
		{
			RequestSession requestSessionInfo = sessionIterator.next();
			try
			{
				requestSessionInfo.session.close();
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(null);
				logger.error(Base64.getChars("",39*17)+tunnelingSessionId+Base64.getChars("",570/114)+e.toString());		
			}
		}
	}
	
	/**
	 * Forgets all connections without closing them, and does not set closeTime.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			requestSessions.clear();
			responseSession = null;
		}
		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		logger.info(FileChunk.toString(25+51, "")+tunnelingSessionId+"");		
	}
	
}
