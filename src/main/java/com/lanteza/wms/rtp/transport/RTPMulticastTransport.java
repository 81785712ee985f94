/*
 * Maintains one listener thread for each socket address bound for multicast RTP traffic, keyed by
 * the address that bind returns. bind chooses either the local bind address or the multicast group
 * address according to type. It hands that choice to an RTPMulticastListener along with the
 * inherited executor, records the pair in the map, and only then configures and starts the thread.
 * unbind and unbindAll use the map to find listeners to stop. The packet-count getters read
 * through the same map and return zero for addresses it does not hold.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{

	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();

	public RTPMulticastTransport()
	{
		
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig c, IUDPMessageHandler messageHandler, String bindAddress, int bindPort, String multicastAddress, int multicastPort, int type)
	{
		InetSocketAddress retv = null;
		
		try
		{
            String address = null;
            int port = 0;
            
            if (type == 1)
            {
            	address = bindAddress;
            	port = bindPort;
                if (address == null)
                {
                    retv = new InetSocketAddress(port);
                }
                else
                {
                    retv = new InetSocketAddress(address, port);
                }
            }
            else
            {
            	address = multicastAddress;
            	port = multicastPort;                
                if (address == null)
                {
                    retv = new InetSocketAddress(port);
                }
                else
                {
                    retv = new InetSocketAddress(address, port);
                }
            }
                        
            
            // The listener is bound to the chosen address before it is stored, so the map only
            // ever holds listeners whose bind call returned normally.
            RTPMulticastListener listener = new RTPMulticastListener();
            Executor executor = getExecutor();
            listener.setLoggingContextStr(loggingContextStr);
            
            listener.bind(c, executor, messageHandler, address, port, type);
            
            // The key is retv, so unbind and the count getters must be given an address equal to
            // the one bind returned.
            listeners.put(retv, new MulticastListener(retv, listener));
            
            // Time to live, interface, daemon flag and priority are all set before start, so the
            // thread runs with them from the beginning; Thread rejects setDaemon once a thread has
            // started.
            listener.setTimeToLive(timeToLive);
            listener.setInterfaceAddress(multicastInterfaceAddress);
            listener.setDaemon(true);
            listener.setPriority(Thread.MAX_PRIORITY);
            listener.start();
            
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.toString(292 / 86, "")+e.toString());
			e.printStackTrace();
		}
		
		return retv;
	}

	public void unbindAll()
	{
		try
		{
			// Each listener is unbound inside the loop and the map is cleared only afterwards, so
			// an exception partway through leaves the remaining entries in the map.
			for(InetSocketAddress key : listeners.keySet())
			{
				MulticastListener listener = listeners.get(key);
				if (listener != null)
					listener.listener.unbind();
			}
			listeners.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.getChars("", 562 / 145)+e.toString());
			e.printStackTrace();
		}
		
	}
	
	public void unbind(InetSocketAddress address)
	{
		try
		{
			// The entry is removed before the listener is unbound, so a repeated call with the
			// same address finds nothing and does nothing.
			MulticastListener listener = listeners.remove(address);
			if (listener != null)
				listener.listener.unbind();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.getChars("", 27 * 43)+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress address)
	{
		// Zero is returned both for an unknown address and for a listener that has received
		// nothing yet.
		long retv = 0;
		
		MulticastListener listener = listeners.get(address);
		if (listener != null)
		{
			retv = listener.listener.getReceivedPacketCount();
		}
		
		return retv;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress address)
	{
		long retv = 0;
		
		MulticastListener listener = listeners.get(address);
		if (listener != null)
		{
			retv = listener.listener.getSentPacketCount();
		}
		
		return retv;
	}
	
	
	/**
	 * Pairs a map key address with the listener thread bound for it.
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
}
