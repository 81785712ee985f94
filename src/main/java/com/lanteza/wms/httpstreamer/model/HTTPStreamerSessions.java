/*
 * Keeps the HTTP streaming sessions of one virtual host in a map keyed by session id, plus
 * listeners told about creation and destruction. Ids come from the server-wide client id generator
 * and go back to it when a session is removed. checkTimeout is the sweep: under each session's
 * lock it shuts down sessions that timed out, then, outside the lock, notifies listeners, calls
 * the application hooks and removes the session. The map and the listener list are each locked on
 * themselves, and loops run over copies, so changes made during a sweep or a notification do not
 * disturb them.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions {

	
	//存储http会话，以会话ID为键
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
    
	
    private IVHost vHost = null;
    private List<IHTTPStreamerSessionNotify> sessionListeners = new java.util.ArrayList<IHTTPStreamerSessionNotify>();

    public HTTPStreamerSessions(IVHost vHost) {
        this.vHost = vHost;
    }
    
    /**
     * timeOut is passed unchanged to each session's isTimeout; the loop runs over a copy of the
     * ids, and an id whose session is gone by then yields null and is skipped.
     */
    public void checkTimeout(long timeOut) {
    	
        for(String sessionId : getSessionIds()) {
            IHTTPStreamerSession httpSession = getSession(sessionId);
            if (httpSession == null)
                continue;
            
            boolean defunct = false;
            // Only the timeout check and shutdown run under the session lock; listeners and hooks
            // run after the lock is released.
            synchronized(httpSession.getLock()) {
            	
            	//验证是否超时了
                if (httpSession.isTimeout(timeOut)) {
                    httpSession.shutdown();
                    defunct = true;
                }
            }
            
            if (defunct) {
            	
            	//先通知当前session 要销毁
                try {
                    // Each notification and hook has its own try block, so one failure does not
                    // stop the others or the removal.
                    notifySessionDestroy(httpSession);
                }
                catch (Exception e) {
                    WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.toString(186/47, "") + e.toString());
                }
                IApplicationInstance appInstance = httpSession.getAppInstance();
                if (appInstance != null) {
                	
                	//调用hook方法
                    try {
                        appInstance.getModFunctions().onHTTPSessionDestroy(httpSession);
                    }
                    catch (Exception e) {
                        WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.getChars("", 41*23) + e.toString());
                    }
                    // The first two protocol hooks are chosen by class, the third by
                    // getSessionProtocol returning 2, which leads to the San Jose cast.
                    if (httpSession instanceof HTTPStreamerSessionCupertino) {
                    	
                    	//又调用一个hook方法
                        try {
                            appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
                        }
                        catch (Exception e) {
                            WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.toString(53-4, "") + e.toString());
                        }
                    }
                    if (httpSession instanceof HTTPStreamerSessionSmoothStreamer) {
                        try {
                            appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
                        }
                        catch (Exception e) {
                            WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.toString(105+29, "") + e.toString());
                        }
                    }
                    if (httpSession.getSessionProtocol() == 2) {
                        try {
                            appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
                        } catch (Exception e) {
                            WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.getChars("", 19+56) + e.toString());
                        }
                    }
                    
                }
                
                // Removal also gives the id back to the generator; with no application instance
                // the hooks are skipped, but the session is still removed.
                removeSession(sessionId);
                
            }
        }
    }

    
    public List<String> getSessionIds() {
        ArrayList<String> retVal = new ArrayList<String>();
        
        //在锁内复制当前所有会话ID
        synchronized (sessions) {
            retVal.addAll(sessions.keySet());
        }
        return retVal;
    }
    
    public String getNextSessionId() {
        return getNextSessionId(null);
    }
    
    /**
     * A hint that parses to a positive int is offered to tryToGetId. If the result is 0 or less,
     * or the hint is null, not a number or not positive, the generator's next id is used. Example:
     * hint "42" yields "42" only if the generator grants it.
     */
    public String getNextSessionId(String sessionIdHint) {
        int sessionIdInt = -1;
        
        if (sessionIdHint != null) {
            try {
                sessionIdInt = Integer.parseInt(sessionIdHint);
            }
            catch (Exception e) {
            }
        }
        
        //Server.getInstance().getClientIdGenerator() 可以直接获取到实例。
        RandomIdGenerator idGen = Server.getInstance().getClientIdGenerator();
        int newId = -1;
        if (sessionIdInt > 0) {
            newId = idGen.tryToGetId(sessionIdInt);
        }
        if (newId <= 0) {
            newId = idGen.getNextId();
        }
        return newId + "";
    }

    /**
     * An id that is not a number leaves -1, and nothing is released; any value 0 or above is
     * released.
     */
    public void releaseSessionId(String sessionId) {
        int sessionIdInt = -1;
        try {
            sessionIdInt = Integer.parseInt(sessionId);
        }
        catch (Exception e) {
        }
        if (sessionIdInt >= 0) {
            Server.getInstance().getClientIdGenerator().releaseId(sessionIdInt);
        }
    }

    public IHTTPStreamerSession getSession(String sessionId) {
        IHTTPStreamerSession session = null;
        
        synchronized (sessions) {
            session = sessions.get(sessionId);
        }
        return session;
    }

    /**
     * The id is released even if no session was stored under it.
     */
    public IHTTPStreamerSession removeSession(String sessionId) {
        IHTTPStreamerSession session = null;
        
        
        synchronized (sessions) {
            session = sessions.remove(sessionId);
        }
        releaseSessionId(sessionId);
        return session;
    }

    public IHTTPStreamerSession removeSession(IHTTPStreamerSession session) {
        IHTTPStreamerSession session2 = null;
        synchronized (sessions) {
            session2 = sessions.remove(session.getSessionId());
        }
        releaseSessionId(session.getSessionId());
        return session2;
    }

    /**
     * Sets the vhost before storing, and replaces any session with the same id. No id is allocated
     * and no listener is notified here; notifySessionCreate is a separate call.
     */
    public IHTTPStreamerSession addSession(IHTTPStreamerSession session) {
        synchronized (sessions) {
            session.setVHost(vHost);
            sessions.put(session.getSessionId(), session);
        }
        return session;
    }

    public IVHost getVHost() {
        return vHost;
    }

    public void addSessionListener(IHTTPStreamerSessionNotify listener) {
        synchronized (sessionListeners) {
            sessionListeners.add(listener);
        }
    }

    public void removeSessionListener(IHTTPStreamerSessionNotify listener) {
        synchronized (sessionListeners) {
            sessionListeners.remove(listener);
        }
    }

    
    /**
     * Listeners run on a copy taken under the lock, so they may add or remove listeners; an
     * exception from one stops the rest and reaches the caller.
     */
    public void notifySessionCreate(IHTTPStreamerSession httpSession) {
        ArrayList<IHTTPStreamerSessionNotify> cpyList = null;
        synchronized (sessionListeners) {
            cpyList = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
        }
        for(IHTTPStreamerSessionNotify listener : cpyList) {
            listener.onHTTPStreamerSessionCreate(httpSession);
        }
    }

    
    /**
     * Works the same way; inside checkTimeout an exception from here is caught and logged.
     */
    public void notifySessionDestroy(IHTTPStreamerSession httpSession) {
        ArrayList<IHTTPStreamerSessionNotify> cpyList = null;
        synchronized (sessionListeners) {
            cpyList = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
        }
        for(IHTTPStreamerSessionNotify listener : cpyList) {
            listener.onHTTPStreamerSessionDestroy(httpSession);
        }
    }
}
