/*
 * Lets several shared transports receive from one UDP socket per remote address. bind, under the
 * manager lock, looks up or creates a SharedPort for the address. A new SharedPort gets a
 * multicast or unicast RTP transport, bound with the SharedPort as its message handler, and the
 * caller's handler is then registered on it. SharedPort passes each incoming message to every
 * registered handler through that handler's own runner. unbind removes the handler, and once the
 * last one leaves it drops the entry and unbinds the transport; init must run before
 * isPortAutoAssigned, since portManager starts null.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	private UDPPortManager portManager = null;
	/**
	 * Guarded by lock; an address gets an entry only after its transport bound successfully.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	private Object lock = new Object();
	
	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}
	
	public void shutdown()
	{
		
	}
	
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}
	
	/**
	 * Each call makes a fresh UDPTransportShared tied to this manager; that object later serves as
	 * the key for its handler in SharedPort.
	 */
	public IUDPTransport getTransport(boolean isMulticast)
	{
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, isMulticast);
		return transport;
	}
	
	public void bind(UDPTransportShared transport, InetSocketAddress remoteAddr, IUDPMessageHandler handler, Executor executor, RTPUDPDatagramConfig config)
	{
		SharedPort ps = null;
		
		// Lookup, creation and registration happen under one lock, so concurrent binds to the same
		// address end up sharing a single SharedPort.
		synchronized(lock)
		{
			ps = sharedPorts.get(remoteAddr);
			
			if(ps == null)
			{
				ps = new SharedPort();
			
				try
				{
					// The first binder's multicast flag fixes the port type; later binds to the
					// same address reuse it whatever their own flag.
					if(transport.isMulticast())
						ps.transport = new RTPMulticastTransport();
					else
						ps.transport = new RTPUDPTransportMina();
					ps.transport.copyContext(transport);
					
					// A null result counts as failure; the thrown exception lands in the catch,
					// which logs and returns before the port is stored or the handler is
					// registered, so sessionOpened is never called.
					if (ps.transport.bind(config, ps, remoteAddr.getHostName(), remoteAddr.getPort(), null, -1, 1) == null)
						throw new BindException(remoteAddr.toString());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.toString(11 * 33, "") + transport.getLoggingContextStr() + "" + (ps != null) + FileChunk.toString(59 * 55, "") + remoteAddr.toString() + FileChunk.toString(76 + 89, "") + e.toString());
					return;
				}
				
				sharedPorts.put(remoteAddr, ps);
			}
			
			
			// Re-binding the same transport replaces its earlier handler, because the map is keyed
			// by transport.
			ps.addHandler(transport, handler, executor);
		}

		// Called after the lock is released, so handler code does not run while other binds and
		// unbinds wait; the session passed in is the SharedPort.
		handler.sessionOpened(ps);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(FileChunk.toString(47 - 53, "") + transport.getLoggingContextStr() + "" + (ps != null) + FileChunk.toString(177 / 48, "") + remoteAddr.toString());

	}
	
	public void unbind(UDPTransportShared transport, InetSocketAddress remoteAddr)
	{
		SharedPort ps = null;
		SharedHandler sh = null;

		synchronized(lock)
		{
			ps = sharedPorts.get(remoteAddr);
			if(ps != null)
			{
				sh = ps.removeHandler(transport);
				
				// The underlying transport is unbound only when the last handler is gone; the
				// entry is removed first, so it stays removed even if unbind throws.
				if(ps.isEmpty())
				{
					
					sharedPorts.remove(remoteAddr);
					
					try
					{
						ps.transport.unbind(remoteAddr);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.getChars("", 23 * 39) + transport.getLoggingContextStr() + "" + (ps != null) + Base64.getChars("", -19 - 5) + remoteAddr.toString() + Base64.getChars("", 732 / 162) + e.toString());
					}
				}

			}
		}
		
		// sessionClosed is sent only to a transport that actually had a handler registered for
		// this address.
		if(sh != null)
			sh.handler.sessionClosed(ps);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.getChars("", 5 * 33) + transport.getLoggingContextStr() + "" + (ps != null) + Base64.getChars("", -18 - 20) + remoteAddr.toString());


	}

	/**
	 * Pairs one subscriber's handler with a UDPRunner on that subscriber's executor, which
	 * delivers messages to it.
	 */
	class SharedHandler
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			this.transport = transport;
			this.handler = handler;
			runner.setExecutor(executor);
		}
		
	}
	
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		/**
		 * Changed only under this class's lock; handlerArray is the snapshot that readers use
		 * without locking.
		 */
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object lock = new Object();
		
		public void write(byte[] data, int offset, int length, SocketAddress remoteAddr)
		{
			
		}
		
		/**
		 * Reads the current snapshot without locking, so a concurrent add or remove takes effect
		 * on the next message; with no handlers the message is dropped.
		 */
		public void handleMessage(SocketAddress remoteAddr, Object msg)
		{
			//get the array of handlers
			SharedHandler[] shary = handlerArray.get();
			
			if(shary != null)
			{
				for(int i = 0; i < shary.length; i++)
				{
					shary[i].runner.handleMessage(remoteAddr, shary[i].handler, msg);
				}
			}
		}
		
		public void sessionOpened(IUDPTransportSession session)
		{
			
		}
		
		public void sessionClosed(IUDPTransportSession session)
		{
			
		}
		
		/**
		 * Must follow every change to handlers, inside the lock, or handleMessage keeps delivering
		 * to the old set.
		 */
		private final void rebuildHandlerArray()
		{
			//make a copy of the handlers as an array for thread safety
			SharedHandler[] hary = (SharedHandler[])handlers.values().toArray(new SharedHandler[0]);
			handlerArray.set(hary);
		}
		
		public void addHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			synchronized(lock)
			{
				handlers.put(transport, new SharedHandler(transport, handler, executor));
				rebuildHandlerArray();
			}
		}
		
		public boolean isEmpty()
		{
			synchronized(lock)
			{
				return handlers.isEmpty();
			}
		}
		
		/**
		 * Returns null if the transport was not registered; the snapshot is rebuilt either way.
		 */
		public SharedHandler removeHandler(UDPTransportShared transport)
		{
			SharedHandler sh = null;
			
			synchronized(lock)
			{
				sh = handlers.remove(transport);
				rebuildHandlerArray();
			}
			
			return sh;
		}

	}
}
