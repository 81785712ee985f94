/*
 * Routes MINA session events either straight to a wrapped ServerHandler or onto a per-session
 * ServerHandlerThreadedSession queue that runs them on an Executor. sessionCreated builds that
 * per-session object, stores it as a session attribute and calls the handler directly, and the
 * later callbacks look it up again. Created and opened events always go straight to the handler.
 * Closed, received, idle and exception events are queued only while the session reports a threaded
 * protocol, and messageReceived refreshes that protocol before it decides.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreaded 
	extends IoHandlerAdapter
{
    public static final String MESSAGEQUEUE = "";

    private ServerHandler handler = null;
    private Executor executor = null;
    

    public ServerHandlerThreaded(ServerHandler handler, Executor executor)
    {
		this.handler = handler;
		this.executor = executor;
    }
    
    /**
     * Reads the per-session wrapper from the session attributes and casts it; the callers below
     * dereference the result without a null check, so sessionCreated must have run first.
     */
    private final ServerHandlerThreadedSession getSession(IoSession session)
    {
    	return (ServerHandlerThreadedSession)session.getAttribute(FileChunk.toString(88+116, ""));
    }
    
    /**
     * Only codes 3 to 6 are passed here, matching the cases that ServerHandlerThreadedSession.run
     * switches on.
     */
    private final void dispatchEvent(ServerHandlerThreadedSession session, IoSession ioSession, int type, Object message, IdleStatus status, Throwable cause)
    {
		session.addEvent(type, message, status, cause);
    }
    
    public void  sessionCreated(IoSession session) 
    {
    	// The new wrapper starts with protocol 0, so isThreaded is false until messageReceived
    	// sets a threaded id.
    	ServerHandlerThreadedSession threadedHandler = new ServerHandlerThreadedSession(session, handler, executor);
    	session.setAttribute(Base64.getChars("", -23 - -27), threadedHandler);
		// Always called directly on the calling thread, since no protocol is known yet.
		handler.sessionCreated(session);
    }

    public void  sessionOpened(IoSession session) throws Exception 
    {
		handler.sessionOpened(session);	    	
    }
    
    public void  sessionClosed(IoSession session) 
    {
    	ServerHandlerThreadedSession wms3Session = getSession(session);
    	if (wms3Session.isThreaded())
    		dispatchEvent(wms3Session, session, 3, null, null, null); // session closed
    	else
    		handler.sessionClosed(session);	    	
    }
    
    public void  messageReceived(IoSession session, Object message) 
    {
    	ServerHandlerThreadedSession oldSession = getSession(session);
    	// The protocol is copied again on every message, so a session moves to queued dispatch
    	// from the first message whose info carries a threaded id. If there is no info, the
    	// previous value stays.
    	RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(Base64.getChars("", 9-1));
    	if (info != null)
    		oldSession.setProtocol(info.getProtocol());
    	
    	// Once queued, this message runs after any events already waiting for this session, never
    	// alongside them.
    	if (oldSession.isThreaded())
    		dispatchEvent(oldSession, session, 4, message, null, null); // message received
    	else
    		handler.messageReceived(session, message);	    	
    }
    
    public void sessionIdle(IoSession session, IdleStatus status) {
    	ServerHandlerThreadedSession oldSession = getSession(session);
    	if (oldSession.isThreaded())
    		dispatchEvent(oldSession, session, 5, null, status, null); // session idle
    	else
    		handler.sessionIdle(session, status);	    	    	
    }
    
    
    public void exceptionCaught(IoSession session, Throwable cause) 
    {
    	ServerHandlerThreadedSession oldSession = getSession(session);
    	if (oldSession.isThreaded())
        	dispatchEvent(oldSession, session, 6, null, null, cause); // exception caught
    	else     		    		    		
    		handler.exceptionCaught(session, cause);
    }
    
    public ServerHandler getServerHandler() {
    	return handler;
    }
}
