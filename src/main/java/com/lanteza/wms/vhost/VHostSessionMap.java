/*
 * Tracks the I/O sessions of one virtual host, keyed by the session object, and attaches to each a
 * protocol-specific idle handler registered with the vhost's idle workers. addSession must come
 * first, notifySessionOpen then chooses and registers the handler, and removeSession unregisters
 * it. The remaining methods gather write and read backlog statistics by copying the key set under
 * this object's monitor and querying the sessions outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	/**
	 * Guarded by this object's monitor; the values hold the session, vhost, client, protocol and
	 * idle handler.
	 */
	private Map<Object,VHostSessionHolder> sessionHolders = new HashMap<Object,VHostSessionHolder>();
	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public synchronized void addSession(Object sessionObj)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		// The key must be a MINA BaseIoSession or this cast throws. Adding the same session again
		// replaces its holder without unregistering an earlier handler.
		sessionHolder.session = (BaseIoSession)sessionObj;
		sessionHolder.vhost = vhost;
		sessionHolders.put(sessionObj,sessionHolder);
	}
	
	public synchronized void removeSession(Object sessionObj)
	{
		VHostSessionHolder sessionHolder = sessionHolders.remove(sessionObj);
		// Unknown sessions, and those never given a handler, are simply dropped from the map.
		if(sessionHolder != null && sessionHolder.idleNotify != null)
		{
			vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
		}
	}

	public synchronized void notifySessionOpen(Object sessionObj, int protocol, IClient client)
	{
		VHostSessionHolder sessionHolder = sessionHolders.get(sessionObj);
		if(sessionHolder == null)
			return;
		
		// Only the first successful open registers a handler. For a protocol with no handler,
		// idleNotify stays null, so later calls overwrite client and protocol again.
		if(sessionHolder.idleNotify != null)
			return;
		
		IIdleNotify idleNotify = null;

		// pick the idle handler by protocol id
		switch(protocol)
		{
			case 1:
				idleNotify = new VHostSessionIdleRTMP(sessionHolder);
				break;
			case 3:
			case 32:
			case 33:
				idleNotify = new VHostSessionIdleHTTP(sessionHolder);
				break;
			case 16:
				idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
				break;
			case 17:
				idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
				break;
			case 34:
			case 38:
				idleNotify = new VHostSessionIdleRTSP(sessionHolder);
				break;
			case 37:
				idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
				break;
			case 40:
				idleNotify = new VHostSessionIdleSIP(sessionHolder);
				break;
		}
		
		// Holder fields are set under the holder's own monitor, so code that locks the holder sees
		// all three set together.
		synchronized(sessionHolder)
		{
			sessionHolder.client = (Client)client;
			sessionHolder.protocol = protocol;
			sessionHolder.idleNotify = idleNotify;
		}
		
		if(idleNotify != null)
		{
			// Registration happens after the holder is filled in, so the handler's first poll
			// finds the client and protocol already set.
			vhost.getIdleWorkers().registerIdleClient(idleNotify);
		}
	}
	
	public synchronized List<Object> getSessions()
	{
		return new ArrayList<Object>(sessionHolders.keySet());
	}
		
	public long getScheduledWriteMaxSessionBytes()
	{
		long bytes = 0;
		IoSession foundSession = null;
		List list = null;
		
		synchronized(this)
		{
			list = new ArrayList<Object>(sessionHolders.keySet());
		}

		if(list != null)
		{
			// Keys are cast to IoSession. The strict comparison keeps the first of equal maxima,
			// and 0 is returned when no session has queued bytes.
			for(IoSession session : (List<IoSession>)list)
			{
				int writeBytes = session.getScheduledWriteBytes();
				if(writeBytes > bytes)
				{
					bytes = writeBytes;
					foundSession = session;
				}
			}
		}

		return bytes;
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		int clientId = 0;
		long bytes = 0;
		IoSession foundSession = null;
		List list = null;
		
		synchronized(this)
		{
			list = new ArrayList<Object>(sessionHolders.keySet());
		}

		if(list != null)
		{
			for(IoSession session : (List<IoSession>)list)
			{
				int writeBytes = session.getScheduledWriteBytes();
				// The client id follows the largest backlog. Backlogs of 100, 300 and 300 pick the
				// second session, and a session without session info yields 0.
				if(writeBytes > bytes)
				{
					bytes = writeBytes;
					foundSession = session;

					if(foundSession != null)
					{
						RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)foundSession.getAttribute(FileChunk.toString(42-(-30),""));
						if(rtmpSessionInfo != null)
						{
							clientId = rtmpSessionInfo.getClientId();
						}
						else
						{
							clientId = 0;
						}
					}
				}
			}
		}
		
		return clientId;
	}
	
	public long getScheduledReadMaxSessionBytes()
	{
		long bytes = 0;
		IoSession foundSession = null;		
		List list = null;
		
		synchronized(this)
		{
			list = new ArrayList<Object>(sessionHolders.keySet());
		}

		if(list != null)
		{
			for(IoSession session : (List<IoSession>)list)
			{
				long writeBytes = session.getMessageBytesWaiting();
				if(writeBytes > bytes)
				{
					bytes = writeBytes;
					foundSession = session;
				}
			}
		}
		return bytes;
	}

	public long getScheduledWriteSessions()
	{
		long sessions = 0;
		List list = null;
		
		synchronized(this)
		{
			list = new ArrayList<Object>(sessionHolders.keySet());
		}
		
		if(list != null)
		{
			for(IoSession session : (List<IoSession>)list)
			{
				// Counts sessions with at least one queued write request, not the requests
				// themselves.
				if(session.getScheduledWriteRequests() > 0)
					sessions++;
			}
		}
		
		return sessions;
	}
	
	public long getScheduledWriteRequests()
	{
		long writeRequests = 0;
		List list = null;
		
		synchronized(this)
		{
			list = new ArrayList<Object>(sessionHolders.keySet());
		}
		
		if(list != null)
		{
			for(IoSession session : (List<IoSession>)list)
			{
				writeRequests += session.getScheduledWriteRequests();
			}
		}
		
		return writeRequests;
	}
	
	public long getScheduledWriteBytes()
	{
		long writeBytes = 0;
		List list = null;
		
		synchronized(this)
		{
			list = new ArrayList<Object>(sessionHolders.keySet());
		}
		
		if(list != null)
		{
			for(IoSession session : (List<IoSession>)list)
			{
				writeBytes += session.getScheduledWriteBytes();
			}
		}
		
		return writeBytes;
	}
	
	public long getWaitingReadBytes()
	{		
		long writeBytes = 0;
		List list = null;
		
		synchronized(this)
		{
			list = new ArrayList<Object>(sessionHolders.keySet());
		}
		
		if(list != null)
		{
			for(IoSession session : (List<IoSession>)list)
			{
				// Sums bytes waiting to be read across all sessions, despite the variable name.
				writeBytes += session.getMessageBytesWaiting();
			}
		}
		
		return writeBytes;
	}
}
