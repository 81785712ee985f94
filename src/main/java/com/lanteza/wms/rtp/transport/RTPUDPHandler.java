/*
 * Adapts MINA IoHandler callbacks for one UDP address to an IUDPMessageHandler. Each opened MINA
 * session is wrapped in an RTPUDPTransportMinaSession and stored as a session attribute, which
 * sessionClosed reads back to report the close. The handler reference, the current session, the
 * open flag and the session list are guarded by one lock, while the packet counts use atomic
 * counters. After unbind clears the handler, openings and messages are no longer passed on, and
 * sessions created once the handler is closed go to the context's transport manager to be killed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class RTPUDPHandler extends IoHandlerAdapter
{

	public static final String TRANSPORTSESSION = "";
	
	private IUDPMessageHandler messageHandler = null;
	private AtomicLong receivedCount = new AtomicLong();
	private AtomicLong sentCount = new AtomicLong();
	private InetSocketAddress address = null;
	private Object lock = new Object();
	private boolean debugEnabled = false;
	private IoSession session = null;
	private boolean open = true;
	private RTPContext context = null;
	/**
	 * Holds every created session, including those created after closing, until sessionClosed
	 * removes it.
	 */
	private List<IoSession> sessions = new ArrayList<IoSession>();
	
	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress address, RTPContext context)
	{
		// The debug flag is read once here, so later changes to the logger level do not affect
		// this handler.
		debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
		
		synchronized (lock)
		{
			this.messageHandler = messageHandler;
		}
		this.address = address;
		this.context = context;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.getChars("", 51 * 49)+messageHandler);
	}

	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}

	public long getSentPacketCount()
	{
		return sentCount.get();
	}
	
	public long incSentPacketCount()
	{
		return sentCount.incrementAndGet();
	}

	public IoSession getSession()
	{
		synchronized (lock)
		{
			return this.session;
		}
	}
	
	/**
	 * While open, the newest session replaces the current one; in both branches it is added to the
	 * list, so getActiveSessions still reports it.
	 */
	public void sessionCreated(IoSession session)
	{
		boolean log = false;
		
		synchronized (lock)
		{
			if (this.open)
			{
				this.session = session;
			}
			else
			{
				log = true;
			}
			
			this.sessions.add(session);
		}
		
		// Sessions created after the handler was closed are killed right away
		if (log)
		{
			if (this.context != null)
			{
				context.getUDPTransportManager().killSession(session);
			}
		}
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.getChars("", -43 - -63));
	}
	
	public void sessionOpened(IoSession session)
	{
		IUDPMessageHandler mh = null;
		// The handler is copied under the lock and called outside it, so callbacks never run while
		// holding the lock and a concurrent unbind cannot clear it mid-call.
		synchronized (lock)
		{
			mh = this.messageHandler;
		}
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.getChars("", -66 - -63)+mh);
		if (mh != null)
		{
			RTPUDPTransportMinaSession session1 = new RTPUDPTransportMinaSession();
			session1.init(session, this);
			// The wrapper is kept on the MINA session so a later close callback can retrieve the
			// same object.
			session.setAttribute(Base64.getChars("", 31 * 55), session1);
			
			mh.sessionOpened(session1);

		}
	}
 
	public void sessionClosed(IoSession session) throws Exception 
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.getChars("", 44 + 26));

		IUDPMessageHandler mh = null;
		synchronized (lock)
		{
			mh = this.messageHandler;
			// Closing any session marks the whole handler closed, so sessions created afterwards
			// are killed in sessionCreated.
			this.open = false;
			this.session = null;
			this.sessions.remove(session);
		}

		if (mh != null)
		{
			RTPUDPTransportMinaSession session1 = (RTPUDPTransportMinaSession) session.getAttribute(Base64.getChars("", 49 - 1));
			
			// A session opened while no handler was set never received a wrapper, so there is
			// nothing to report for it.
			if (session1 != null)
				mh.sessionClosed(session1);
		}
	}
	
	public List<IoSession> getActiveSessions()
	{
		// A copy is returned so callers can iterate without holding the lock or racing with
		// session callbacks.
		List<IoSession> value = new ArrayList<IoSession>();
		synchronized (lock)
		{
			value.addAll(sessions);
		}
		return value;
	}
	
	/**
	 * Returns the session that was current so the caller can close it; clearing the handler stops
	 * delivery in messageReceived and sessionOpened.
	 */
	public IoSession unbind()
	{
		IoSession mysession = null;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.toString(47 + 123, ""));
		
		synchronized(lock)
		{
			mysession = this.session;
			messageHandler = null;
			this.open = false;
			this.session = null;
		}
		return mysession;
	}
	
	public void messageReceived(IoSession session, Object message)
	{
		IUDPMessageHandler mh = null;
		
		synchronized (lock)
		{
			mh = this.messageHandler;
		}

		if (mh != null)
		{
			SocketAddress from = null;
			
			// Only DatagramSessionImpl supplies a sender address here; for other session types the
			// handler receives null.
			if (session instanceof DatagramSessionImpl)
			{
				from = ((DatagramSessionImpl)session).getRemoteAddress();
			}
			
			mh.handleMessage(from, message);
			
			// Only delivered messages are counted, after handleMessage returns, and the log line
			// is written once, when the count first reaches 1.
			if (receivedCount.incrementAndGet() == 1)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.toString(600 / 187, "")+address+FileChunk.toString(-36 - 28, "")+(from == null ? Base64.getChars("", 268 / 88) : from.toString()));
			}
		}	
	}


	
	/**
	 * Exceptions are only logged, and only when debug was enabled at construction; the session is
	 * left as it is.
	 */
	public void exceptionCaught(IoSession session, Throwable cause) 
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(Base64.getChars("", 62 - 14)+cause.toString()+FileChunk.toString(4 + 104, "")+(cause.getCause() != null ? cause.getCause().toString() : Base64.getChars("", -33 - 8)));
	}

}
