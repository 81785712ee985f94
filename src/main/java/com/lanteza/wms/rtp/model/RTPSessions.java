/*
 * Keeps a vhost's RTP sessions in a map keyed by session id, plus a list of listeners told when
 * sessions are created and destroyed. Ids come from the server-wide client id generator as decimal
 * strings and go back to it when a session is removed. The map and the listener list each have
 * their own monitor. Notifications iterate over a copy of the listener list, so listeners can be
 * added or removed during a callback.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vhost = null;
	private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();

	public RTPSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Only reserves an id in the generator; nothing is stored until addSession, and
	 * releaseSessionId hands the id back.
	 */
	public String getNextSessionId()
	{
		Server server = Server.getInstance();
		return server.getClientIdGenerator().getNextId() + "";
	}

	/**
	 * Returns a snapshot, so later adds and removes do not change the list.
	 */
	public List<String> getSessionIds()
	{
		List<String> ret = new ArrayList<String>();
		synchronized (sessions)
		{
			ret.addAll(sessions.keySet());
		}
		return ret;
	}

	/**
	 * Ids that are not integers, or are negative, are ignored; for example "abc" leaves id at -1
	 * and nothing is released.
	 */
	public void releaseSessionId(String sessionId)
	{
		int id = -1;
		try
		{
			id = Integer.parseInt(sessionId);
		}
		catch (Exception e)
		{
		}

		if (id >= 0)
		{
			Server server = Server.getInstance();
			server.getClientIdGenerator().releaseId(id);
		}
	}

	public RTPSession getSession(String sessionId)
	{
		RTPSession session = null;
		synchronized (sessions)
		{
			session = sessions.get(sessionId);
		}
		return session;
	}

	/**
	 * The id is released even when no session was stored under it.
	 */
	public RTPSession removeSession(String sessionId)
	{
		RTPSession session = null;
		synchronized (sessions)
		{
			session = sessions.remove(sessionId);
		}
		releaseSessionId(sessionId);
		return session;
	}

	public RTPSession removeSession(RTPSession rtpSession)
	{
		RTPSession session = null;
		synchronized (sessions)
		{
			session = sessions.remove(rtpSession.getSessionId());
		}
		releaseSessionId(rtpSession.getSessionId());
		return session;
	}

	/**
	 * Sets the vhost on the session before storing it. A session with an id that is already
	 * present replaces the earlier entry.
	 */
	public RTPSession addSession(RTPSession session)
	{
		synchronized (sessions)
		{
			session.setVHost(vhost);
			sessions.put(session.getSessionId(), session);
		}

		return session;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void addSessionListener(IRTPSessionNotify sessionListener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.add(sessionListener);
		}
	}

	public void removeSessionListener(IRTPSessionNotify sessionListener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.remove(sessionListener);
		}
	}

	/**
	 * Listeners run first, then the application's module functions, and a failure in one does not
	 * stop the other. A listener that throws ends the loop for the listeners after it, because the
	 * whole loop shares one try block.
	 */
	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession session)
	{
		try
		{
			notifySessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.getChars("", 102 - 57) + e.toString());
		}

		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.getChars("", 37 - -60) + e.toString());
		}
	}

	/**
	 * Same order and error handling as notifySessionCreate, for destroy events.
	 */
	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession session)
	{
		try
		{
			notifySessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.toString(784 / 142, "") + e.toString());
		}

		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.getChars("", -59 - 37) + e.toString());
		}
	}

	/**
	 * Iterates over a copy, so a callback can add or remove listeners without a
	 * ConcurrentModificationException.
	 */
	public void notifySessionCreate(RTPSession session)
	{
		List<IRTPSessionNotify> list = null;
		synchronized (sessionListeners)
		{
			list = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}

		for (IRTPSessionNotify notify : list)
		{
			notify.onRTPSessionCreate(session);
		}
	}

	public void notifySessionDestroy(RTPSession session)
	{
		List<IRTPSessionNotify> list = null;
		synchronized (sessionListeners)
		{
			list = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}

		for (IRTPSessionNotify notify : list)
		{
			notify.onRTPSessionDestroy(session);
		}
	}
}
