/*
 * Holds the state of one network session, guarded by the object's own lock, since nearly every
 * accessor is synchronized. Request framing uses three linked values: setHeaderLength marks the
 * header as read, getReqSize adds the content length to it, and resetHeader clears both for the
 * next request while keeping a chunked body that is still open. A handler-depth counter, a FIFO
 * message queue, a leftover-byte list and the maps of HTTP sessions and RTP channel handlers sit
 * beside the header fields. Getters for collections return the live objects, not copies.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * State of one network session: the protocol, the header of the request being read (HTTP based protocols),
 * queued messages while a handler runs, left over bytes and the sessions and handlers bound to it.
 */
public class RtmpSessionInfo
{
	private IServer server = null;
	private IVHost vHost = null;
	private HostPort hostPort = null;
	/**
	 * Stays -1 until setClientId is called.
	 */
	private int clientId = -1;
	/**
	 * The numeric protocol and protocolStr are set independently, so nothing keeps the two in
	 * step.
	 */
	private int protocol = 0;
	private String protocolStr = null;
	private String ipAddress = null;
	private String localIpAddress = null;
	/**
	 * Request line and header values start as empty strings, except userAgent, which starts as
	 * null.
	 */
	private String method = "";
	private String path = "";
	private String userAgent = null;
	private String contentType = "";
	private String accept = "";
	/**
	 * resetHeader returns both sizes to 0, and getReqSize adds them.
	 */
	private int contentLength = 0;
	private int headerLength = 0;
	/**
	 * open and closed are separate flags, so a session reads as neither open nor closed until one
	 * is set.
	 */
	private boolean open = false;
	private boolean closed = false;
	private boolean idleRunning = false;
	private boolean closeOnIdle = false;
	private boolean didNotifySessionOpen = false;
	/**
	 * Non-null while a chunked body is in progress, which is exactly what inChunkedMessage tests.
	 */
	private RtmpChunkedInfo chunkedInfo = null;
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private int rtspRequestTimeout = 12000;
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = 0;
	/**
	 * Assigned only in the constructor and has no setter. isSSL is the one getter here that does
	 * not synchronize.
	 */
	private boolean ssl = false;
	/**
	 * Set only by setHeaderLength and cleared only by resetHeader.
	 */
	private boolean gotHeader = false;
	/**
	 * Marks that the chunked body in chunkedInfo has ended. resetHeader drops chunkedInfo only
	 * when this is true.
	 */
	private boolean chunkedMsgDone = false;
	/**
	 * A count, not a flag: incInHandler and decInHandler must be paired, and nested entries raise
	 * it above 1. No lower bound is enforced, so an unmatched decrement makes it negative.
	 */
	private int inHandler = 0;
	/**
	 * Works as a FIFO: addMessageQueue appends at the end and getFirstMessageQueue removes from
	 * the front.
	 */
	private List<Object> messageQueue = new ArrayList<Object>();
	/**
	 * clearLeftover replaces this list instead of emptying it.
	 */
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	/**
	 * A set, so adding the same HTTP session twice keeps one entry.
	 */
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	/**
	 * Keyed by interleaved channel number, with one handler per channel.
	 */
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();
	/**
	 * Holds at most one request, and a second setPendingRequest replaces the first.
	 */
	private RtmpRequestMessage pendingRequest = null;

	public RtmpSessionInfo(boolean ssl, String protocolStr)
	{
		this.ssl = ssl;
		this.protocolStr = protocolStr;
	}

	public boolean isSSL()
	{
		return this.ssl;
	}

	public synchronized IServer getServer()
	{
		return this.server;
	}

	public synchronized void setServer(IServer server)
	{
		this.server = server;
	}

	public synchronized IVHost getVHost()
	{
		return this.vHost;
	}

	public synchronized void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public synchronized HostPort getHostPort()
	{
		return this.hostPort;
	}

	public synchronized void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public synchronized int getClientId()
	{
		return this.clientId;
	}

	public synchronized void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public synchronized int getProtocol()
	{
		return this.protocol;
	}

	public synchronized void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public synchronized String getProtocolStr()
	{
		return this.protocolStr;
	}

	public synchronized void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public synchronized String getIpAddress()
	{
		return this.ipAddress;
	}

	public synchronized void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public synchronized void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public synchronized String getMethod()
	{
		return this.method;
	}

	public synchronized void setMethod(String method)
	{
		this.method = method;
	}

	public synchronized String getPath()
	{
		return this.path;
	}

	public synchronized void setPath(String path)
	{
		this.path = path;
	}

	public synchronized String getUserAgent()
	{
		return this.userAgent;
	}

	public synchronized void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public synchronized String getContentType()
	{
		return this.contentType;
	}

	public synchronized void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public synchronized String getAccept()
	{
		return this.accept;
	}

	public synchronized void setAccept(String accept)
	{
		this.accept = accept;
	}

	public synchronized int getContentLength()
	{
		return this.contentLength;
	}

	public synchronized void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public synchronized int getHeaderLength()
	{
		return this.headerLength;
	}


	public synchronized boolean isOpen()
	{
		return this.open;
	}

	public synchronized void setOpen(boolean open)
	{
		this.open = open;
	}

	public synchronized boolean isClosed()
	{
		return this.closed;
	}

	public synchronized void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public synchronized boolean isIdleRunning()
	{
		return this.idleRunning;
	}

	public synchronized void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public synchronized boolean isCloseOnIdle()
	{
		return this.closeOnIdle;
	}

	public synchronized void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public synchronized boolean isDidNotifySessionOpen()
	{
		return this.didNotifySessionOpen;
	}

	public synchronized void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public synchronized RtmpChunkedInfo getChunkedInfo()
	{
		return this.chunkedInfo;
	}

	public synchronized void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		this.chunkedInfo = chunkedInfo;
	}

	public synchronized IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return this.httpStreamerAdapter;
	}

	public synchronized void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public synchronized String getRTSPSessionId()
	{
		return this.rtspSessionId;
	}

	public synchronized void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public synchronized String getRTSPTunnelingSessionId()
	{
		return this.rtspTunnelingSessionId;
	}

	public synchronized void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public synchronized int getRTSPRequestTimeout()
	{
		return this.rtspRequestTimeout;
	}

	public synchronized void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public synchronized long getLastBytesToWriteBytes()
	{
		return this.lastBytesToWriteBytes;
	}

	public synchronized void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public synchronized long getLastBytesToWriteTimecode()
	{
		return this.lastBytesToWriteTimecode;
	}

	public synchronized void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public synchronized void setHeaderLength(int headerLength)
	{
		// Storing a header length, even 0, is what marks the header as read.
		this.headerLength = headerLength;
		this.gotHeader = true;
	}

	public synchronized boolean gotHeader()
	{
		return this.gotHeader;
	}

	/**
	 * Size of the request: header plus content.
	 */
	public synchronized int getReqSize()
	{
		// A 120-byte header with contentLength 500 gives 620. Neither part is checked, so before a
		// header is read headerLength counts as 0.
		return this.headerLength + this.contentLength;
	}

	/**
	 * Ready for the next request; a chunked body that is not complete yet stays in progress.
	 */
	public synchronized void resetHeader()
	{
		// The header state is cleared whatever the chunk state is.
		this.gotHeader = false;
		this.headerLength = 0;
		this.contentLength = 0;
		// Example: in the middle of a body, with chunkedMsgDone false, chunkedInfo is kept and
		// inChunkedMessage stays true. After setChunkedMsgDone(true), this call sets chunkedInfo
		// to null and clears the flag, which ends the chunked message.
		if (this.chunkedMsgDone)
		{
			this.chunkedInfo = null;
			this.chunkedMsgDone = false;
		}
	}

	public synchronized boolean inChunkedMessage()
	{
		return this.chunkedInfo != null;
	}

	public synchronized void setChunkedMsgDone(boolean chunkedMsgDone)
	{
		this.chunkedMsgDone = chunkedMsgDone;
	}

	public synchronized int getInHandler()
	{
		return this.inHandler;
	}

	public synchronized void incInHandler()
	{
		this.inHandler++;
	}

	public synchronized void decInHandler()
	{
		this.inHandler--;
	}

	public synchronized void addMessageQueue(Object message)
	{
		this.messageQueue.add(message);
	}

	public synchronized boolean isMessageQueueEmpty()
	{
		return this.messageQueue.isEmpty();
	}

	public synchronized Object getFirstMessageQueue()
	{
		// Returns null on an empty queue. addMessageQueue also accepts null, so a null result
		// alone does not prove the queue was empty; isMessageQueueEmpty does.
		if (this.messageQueue.isEmpty())
			return null;
		// remove(0) shifts the rest of the ArrayList down, so each take costs time in proportion
		// to the queue length.
		return this.messageQueue.remove(0);
	}

	public synchronized void addLeftover(RtmpLeftover leftover)
	{
		this.leftovers.add(leftover);
	}

	public synchronized List<RtmpLeftover> getLeftovers()
	{
		// Returns the live list, so later addLeftover calls show up in it. clearLeftover swaps in
		// a new list, so a list fetched before clearing keeps its old entries.
		return this.leftovers;
	}

	public synchronized boolean isLeftover()
	{
		return !this.leftovers.isEmpty();
	}

	public synchronized void clearLeftover()
	{
		// A fresh list rather than clear(), so any list already handed out by getLeftovers keeps
		// its contents.
		this.leftovers = new ArrayList<RtmpLeftover>();
	}

	public synchronized void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		this.httpSessions.add(httpSession);
	}

	public synchronized Set<IHTTPStreamerSession> getHTTPSession()
	{
		// The live set, not a copy, so callers iterate it outside this object's lock.
		return this.httpSessions;
	}

	public synchronized void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		// Replaces any handler already on that channel.
		this.rtpInterleaveHandlers.put(new Integer(channel), handler);
	}

	public synchronized IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		// Returns null when no handler is registered for the channel.
		return this.rtpInterleaveHandlers.get(new Integer(channel));
	}

	public synchronized void clearRTPInterleaveHandler()
	{
		// Drops the handlers of every channel at once; there is no removal for a single channel.
		this.rtpInterleaveHandlers.clear();
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public synchronized boolean isPendingRequest()
	{
		return this.pendingRequest != null;
	}

	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		// Reads and clears under one lock, so of two threads calling this only one gets the
		// request and the other gets null.
		RtmpRequestMessage request = this.pendingRequest;
		this.pendingRequest = null;
		return request;
	}
}
