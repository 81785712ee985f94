/*
 * Serialises the handler callbacks of one session onto a shared Executor. addEvent appends to a
 * queue under a lock and submits this Runnable only when no run is pending. run drains the queue
 * one event at a time and clears the scheduled flag under the same lock when it finds the queue
 * empty. At most one run per session is therefore pending or active, and events keep their order.
 * Handler exceptions are logged and do not stop the drain.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable  
{
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	/**
	 * True from the moment a run is submitted until run finds the queue empty; guarded by lock.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	private int protocol = 0;	
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();
	
	// only these protocol ids are handled on the executor
	public boolean isThreaded() 
	{
		// Protocol 0 means unknown, so an unset session is handled on the caller's thread.
		return protocol == 1 || protocol == 16 || protocol == 17;
	}
	
	public boolean isProtocolUnknown() {
		return protocol == 0;
	}
	
	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}
	
	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}
	
	public void addEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		synchronized(lock)
		{		
			// consecutive idle events are collapsed into one
			boolean drop = false;
			// Only the tail is checked. With a queue of [4, 5] a new 5 is dropped, but with [5, 4]
			// it is added.
			if (type == 5 && events.size() > 0)
				drop = events.getLast().getType() == 5;
			
			if (!drop)
			{		
				ServerHandlerEvent event = new ServerHandlerEvent(type, message, status, cause);
				events.add(event);
				// Clearing this flag and polling share the lock with this check, so an event added
				// just as run finishes still gets a fresh run and is not stranded.
				if (!scheduled)
				{
					scheduled = true;
					executor.execute(this);
				}
			}
		}
	}
	
	public void run()
	{
		while(true)
		{
			ServerHandlerEvent event = null;
			
			synchronized(lock)
			{
				// The event is taken under the lock, but the handler runs outside it, so addEvent
				// never waits on handler work.
				event = events.poll();
				if (event == null)
				{
					scheduled = false;
					break;
				}
			}
			
            try 
            {            
				switch (event.getType())
				{
				case 1:
					handler.sessionCreated(session);
					break;
				case 2:
					handler.sessionOpened(session);
					break;
				case 3:
					handler.sessionClosed(session);
					break;
				case 4:
					handler.messageReceived(session, event.getMessage());
					break;					
				case 5:
					handler.sessionIdle(session, event.getStatus());
					break;					
				case 6:
					handler.exceptionCaught(session, event.getCause());
					break;
				}
            }
            catch(Exception e)
            {
				// The exception is logged at debug level and the loop moves on to the next event.
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(FileChunk.toString(83+127, "")+e.toString());			
            }
		}
	}
}
