/*
 * Adapts one connection's MINA sessions to request processing through
 * NetConnectionAdapter.service. sessionCreated attaches a new RtmpSessionInfo and the connection
 * to the session and registers the session with the virtual host. sessionOpened then records
 * protocol 1 and the remote address and runs a first request with no message. Incoming messages
 * and idle events are serialised per session: the first caller loops and drains a queue that later
 * callers append to, using the session info's in-handler count. processRequest writes any
 * response, sends the virtual host one session-open notice per session, and closes the session
 * when the response asks for it.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	private INetConnection connection = null;
	
	/**
	 * Virtual-host name read once at construction; each response message is built with it.
	 */
	private String hostName = "";
	
	public NetConnectionSessionHandler(INetConnection connection)
	{
		this.connection = connection;
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.getChars("", 805 / 196));
		this.hostName = connection.getAppInstance().getVHost().getName();
	}

	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo)session.getAttribute(FileChunk.toString(1 - -49, ""));
	}

	public void sessionCreated(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.toString(28 + 116, ""));
		// Later callbacks cast and use this info without a null check, so this must run before
		// sessionOpened, messageReceived or sessionIdle.
		session.setAttribute(Base64.getChars("", 605 / 140), new RtmpSessionInfo(false, FileChunk.toString(336 / 56, "")));
		session.setAttribute(Base64.getChars("", 84 + 90), this.connection);
		
		((VHost) this.connection.getAppInstance().getVHost()).addSession(session);
	}
	
	public void sessionClosed(IoSession session)
	{
		((VHost) this.connection.getAppInstance().getVHost()).removeSession(session);
		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if(idleHandler!=null)
			idleHandler.onSessionClosed(connection, session);
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.toString(15 - 4, ""));

		// Fallback address kept when the remote address is not an InetSocketAddress.
		String ipAddress = FileChunk.toString(39 * 43, "");
		SocketAddress remoteAddress = session.getRemoteAddress();
		if (remoteAddress instanceof InetSocketAddress)
		{
			InetAddress addr = ((InetSocketAddress) remoteAddress).getAddress();			
			ipAddress = addr.toString().replace("", "");			
		}
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(860 / 141, ""));
		// Protocol 1 makes processRequest write only the response body instead of the whole
		// response object.
		sessionInfo.setProtocol(1);
		sessionInfo.setIpAddress(ipAddress);
		
		// A null request asks the service to produce the connection's opening response before any
		// message has arrived.
		this.processRequest(session, sessionInfo, null, new RtmpResponseMessage(hostName));
		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if(idleHandler!=null)
			idleHandler.onSessionOpened(connection, session);
	}

	private final void handleMessage(IoSession session, Object message)
	{	
		processRequest(session, (RtmpSessionInfo) session.getAttribute(FileChunk.toString(7 * 9, "")), (RtmpRequestMessage) message, new RtmpResponseMessage(hostName));
	}

	private final void handleIdleTimeout(IoSession session)
	{
		{
			INetConnectionIdle idleHandler = connection.getIdleHandler();
			if(idleHandler!=null)
				idleHandler.onIdle(connection, session);
		}
			
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars("", 7 * 37));
		RtmpResponseMessage response = new RtmpResponseMessage(hostName);
		// A synthetic request of type 3 stands for the idle timeout and goes through the same
		// service path as real messages.
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, connection.getAppInstance().getVHost().getName(), 1, false);
		request.setType(3);

		// The value passed is the elapsed time, not a timestamp: a session last read 30000 ms ago
		// passes 30000.
		request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());

		processRequest(session, sessionInfo, request, response);		
	}
	
	public void sessionIdle(IoSession session, IdleStatus status) 
	{
		// A null message stands for an idle event, both as the first item handled and as the entry
		// queued for a busy session.
		Object msg = null;
		
		RtmpSessionInfo rtmpSessionInfo=getSessionInfo(session);


		// The lock is this handler instance, shared by every session it serves, and it guards the
		// in-handler count and the queue.
		synchronized(this) {
			// When another thread is already inside the loop, the event is queued for that thread,
			// so events are handled one at a time and in arrival order.
			if (rtmpSessionInfo.getInHandler() > 0) {
				rtmpSessionInfo.addMessageQueue(msg);
				return;
			}
			rtmpSessionInfo.incInHandler();
		}

		// Handling runs outside the lock; the lock is taken only to pick the next queued item or
		// to leave.
		while(true)
		{
			if(msg==null)
			{
				handleIdleTimeout(session);
			}
			else
			{
				handleMessage(session,msg);
			}

			synchronized(this)
			{
				// Once an idle pass has run, further queued idle entries are discarded, so a
				// backlog of idle events produces one timeout. Example: an idle pass with queue
				// [null, null] drains both, finds nothing, decrements and exits. A message pass
				// with queue [null] runs one idle timeout next.
				boolean idle=(msg==null);
				if(!rtmpSessionInfo.isMessageQueueEmpty())
				{
					msg=rtmpSessionInfo.getFirstMessageQueue();
					while(msg==null && idle && !rtmpSessionInfo.isMessageQueueEmpty())
						msg=rtmpSessionInfo.getFirstMessageQueue();
					// continue leaves the synchronized block and restarts the loop, so the next
					// item is handled without holding the lock.
					if(msg!=null || !idle)
						continue;

					rtmpSessionInfo.decInHandler();
				}
				else
					rtmpSessionInfo.decInHandler();

				break;
			}
		}
	}
	
	public void messageReceived(IoSession session, Object message)
	{
		// Same serialising loop as sessionIdle, but the first item handled is the received
		// message.
		Object msg=message;
		RtmpSessionInfo rtmpSessionInfo=getSessionInfo(session);


		synchronized(this) {
			if (rtmpSessionInfo.getInHandler() > 0) {
				rtmpSessionInfo.addMessageQueue(msg);
				return;
			}
			rtmpSessionInfo.incInHandler();
		}

		while(true)
		{
			if(msg==null)
			{
				handleIdleTimeout(session);
			}
			else
			{
				handleMessage(session,msg);
			}

			synchronized(this)
			{
				boolean idle=(msg==null);
				if(!rtmpSessionInfo.isMessageQueueEmpty())
				{
					msg=rtmpSessionInfo.getFirstMessageQueue();
					while(msg==null && idle && !rtmpSessionInfo.isMessageQueueEmpty())
						msg=rtmpSessionInfo.getFirstMessageQueue();
					if(msg!=null || !idle)
						continue;

					rtmpSessionInfo.decInHandler();
				}
				else
					rtmpSessionInfo.decInHandler();

				break;
			}
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.getChars("", 105 + 29) + cause.toString());
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars("", 91 + 36));
		// These are the same three updates processRequest makes when a response closes the
		// session.
		sessionInfo.setOpen(false);
		sessionInfo.setClosed(true);
		sessionInfo.setClientId(-1);
		session.close();
	}

	private final void processRequest(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// The open-notice flag is read from the session's own attribute, while protocol and the
		// close updates use the passed-in info.
		RtmpSessionInfo sInfo = getSessionInfo(session);
		
		NetConnectionAdapter.service(this.connection, request, response);
		
		int protocol = sessionInfo.getProtocol();
		
		if (response.getContentLength() > 0)
		{
			// Protocol 1 writes the raw body without waiting; otherwise the whole response is
			// written and join blocks until MINA finishes the write.
			if (protocol == 1)
				session.write(response.getBody());
			else
				session.write(response).join();
		}

		// The session-open notice goes out once, after the first processed request has written its
		// response.
		if (!sInfo.isDidNotifySessionOpen())
		{
			((VHost) this.connection.getAppInstance().getVHost()).notifySessionOpen(session, 17, null);
			sInfo.setDidNotifySessionOpen(true);
		}
				
		// The service can ask for closing; the session info is marked closed and its client id
		// reset to -1 before the socket closes.
		if (response.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			session.close();
		}
	}
}
