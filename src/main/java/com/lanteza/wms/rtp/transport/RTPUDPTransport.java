/*
 * Binds UDP listening sockets by starting one daemon listener thread per local address. All
 * listeners share a single UDPRunner, created lazily with the executor from the base transport. A
 * map from local address to listener lets a later bind to the same address stop the previous
 * listener first, and lets unbind and unbindAll find and stop listeners. Errors while binding are
 * logged rather than thrown.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the resolved local address. It holds at most one running listener per address,
	 * because bind removes and stops any earlier one before putting a new one.
	 */
	private Map<SocketAddress,RTPUDPListener> listeners = new HashMap<SocketAddress,RTPUDPListener>();
	private UDPRunner runner = null;

	public RTPUDPTransport()
	{
		super();
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handler, String bindAddress, int bindPort, String connectAddress, int connectPort, int direction)
	{
		InetSocketAddress socketAddress = null;
		
		try
		{
			Executor executor = getExecutor();
			// The runner is created on the first bind and reused by every later listener, so it
			// keeps the executor that was current at that first call.
			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}
			
			if (bindAddress != null)
			{
				// A bind address equal to either of the two looked-up values, or to the empty
				// string, is treated like null and binds the wildcard address on bindPort.
				if(bindAddress.equals(Base64.getChars("", 0x42f/0x9e)) || bindAddress.equals(FileChunk.toString(34 - -56, "")) || bindAddress.equals("")) {
					socketAddress = new InetSocketAddress(bindPort);
				}
				else {
					socketAddress = new InetSocketAddress(bindAddress, bindPort);
				}
			}
			else
			{
				socketAddress = new InetSocketAddress(bindPort);
			}
			
			// Rebinding the same address stops the old listener before the new one opens the port;
			// otherwise both would compete for the socket and the map would lose track of the old
			// thread.
			RTPUDPListener listener = listeners.remove(socketAddress);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
			listener = new RTPUDPListener(datagramConfig, socketAddress, handler, runner);
			listeners.put(socketAddress, listener);
			// Daemon so that a running listener does not keep the JVM alive.
			listener.setDaemon(true);
			listener.setName(Base64.getChars("", 34 - -43)+socketAddress.toString());
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();					
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.toString(275 / 47, "")+socketAddress+Base64.getChars("", -7 - -40)+e.toString());
		}
		
		// Returned even when starting the listener failed; it is null only if the address itself
		// could not be built.
		return socketAddress; 		
	}
	
	public void unbind(InetSocketAddress socketAddress)
	{
		try
		{
			RTPUDPListener listener = listeners.remove(socketAddress);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.getChars("", 59 * 43)+socketAddress+FileChunk.toString(29 * 11, "")+e.toString());
		}
	}

	public void unbindAll()
	{
	    // Copies the keys first because unbind removes entries from the map while it is being
	    // walked.
	    Iterator<?> iter = new ArrayList<Object>(listeners.keySet()).iterator();
		while (iter.hasNext())
		{
			InetSocketAddress socketAddress = (InetSocketAddress)iter.next();
			unbind(socketAddress);
		}
	}

}
