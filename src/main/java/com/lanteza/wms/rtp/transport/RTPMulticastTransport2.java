/*
 * Shares one RTPMulticastListener2 thread among all binds on the same port, keyed by port number.
 * bind looks up or creates that listener while holding the map lock. It then registers the bind
 * address string and handler with the listener outside the lock, and starts the thread only when
 * this call created it. unbind removes one address from the port's listener; when the listener
 * reports zero bindings left, it is told to quit and its entry is dropped. unbindAll empties the
 * map under the lock and then stops each listener outside it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{

	private Map<Integer, MulticastListener> listenersByPort = new HashMap<Integer, MulticastListener>();

	public RTPMulticastTransport2()
	{
		
	}
	
	/**
	 * retv is built from bindAddress and bindPort alone, and a null bindAddress gives the wildcard
	 * address. The host address string of retv is what gets registered with the listener.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig c, IUDPMessageHandler messageHandler, String bindAddress, int bindPort, String multicastAddress, int multicastPort, int type)
	{
		InetSocketAddress retv = null;
		
		try
        {
            Executor executor = getExecutor();
            
            if (bindAddress == null)
            {
                retv = new InetSocketAddress(bindPort);
            }
            else
            {
                retv = new InetSocketAddress(bindAddress, bindPort);
            }
            String bindaddressStr = retv.getAddress().getHostAddress();
            
            RTPMulticastListener2 listener2 = null;
            boolean isNewListener = false;
            
            Integer iPort = new Integer(bindPort);
            MulticastListener multicastListener = null;
            
            // Lookup and creation happen under the same lock, so two concurrent binds to one port
            // cannot both create a listener.
            synchronized(listenersByPort)
            {
            	multicastListener = listenersByPort.get(iPort);
            	if (multicastListener == null)
            	{
            		isNewListener = true;
        			listener2 = new RTPMulticastListener2(c, bindPort, executor);
                    multicastListener = new MulticastListener(retv, listener2);
                    listenersByPort.put(iPort, multicastListener);
            	}
            }
        	
            // Every call registers its address, whether the listener is new or shared; for a new
            // listener this happens before its thread starts.
            multicastListener.listener.bind(bindaddressStr, messageHandler);
            
            // Only the call that created the listener starts it, so start runs once per thread.
            if (isNewListener)
            {
	            listener2.setDaemon(true);
	            listener2.start();
            }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.toString(67 + 104, "")+e.toString());
			e.printStackTrace();
		}
		
		return retv;
	}

	public void unbindAll()
	{
		try
		{
			// The map is copied and cleared under the lock, and the listeners are stopped outside
			// it, so their calls never hold the map lock.
			List<MulticastListener>listeners = new ArrayList<MulticastListener>();
			
			synchronized(listenersByPort)
			{
				listeners.addAll(listenersByPort.values());
				listenersByPort.clear();
			}


			for(MulticastListener listener: listeners)
			{
				listener.listener.unbindAll();
				listener.listener.quit();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.toString(2 - -37, "")+e.toString());
			e.printStackTrace();
		}
		
	}
	
	public void unbind(InetSocketAddress address)
	{
		try
		{
			// The port picks the listener, and the host address string picks which binding to
			// remove, so it must match the string that bind registered.
			int bindPort = address.getPort();
			Integer iPort = new Integer(bindPort);
			synchronized(listenersByPort)
			{
				MulticastListener listener = listenersByPort.get(iPort);
				if (listener != null)
				{
					int bound = listener.listener.unbind(address.getAddress().getHostAddress());
					// A count of zero from the listener ends its thread and frees the port for a
					// fresh listener on the next bind.
					if (bound == 0)
					{
						listener.listener.quit();
						listenersByPort.remove(iPort);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.getChars("", -65 - -63)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the address from the bind that created the listener; later binds on the same port
	 * leave it unchanged.
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}

}
