/*
 * Routes each bind either to a port-sharing manager or to one lazily created underlying transport,
 * multicast or MINA unicast depending on init. Binds with direction 1 on a port that the sharing
 * manager did not auto-assign use the sharing manager; all others go to the underlying transport.
 * An AddressHolder per requested address remembers which path was taken, so unbind and unbindAll
 * undo each bind through the same route.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	private IUDPTransport sharedTransport = null;
	private Map<InetSocketAddress,AddressHolder> addressHolders = new HashMap<InetSocketAddress,AddressHolder>();
	private Object lock = new Object();
	
	public UDPTransportShared()
	{
	}
	
	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}

	/**
	 * Created once and shared by every non-shared bind. It receives this transport's context
	 * through copyContext before it is first used.
	 */
	private final IUDPTransport getOrCreateTransport()
	{
		IUDPTransport ret = null;
		synchronized(lock)
		{
			if(sharedTransport==null)
			{
				if(multicast)
					sharedTransport = new RTPMulticastTransport();
				else
					sharedTransport = new RTPUDPTransportMina();
				sharedTransport.copyContext(this);
			}
			ret = sharedTransport;
		}				
		return ret;
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handler, String bindAddress, int bindPort, String connectAddress, int connectPort, int direction)
	{
		InetSocketAddress socketAddress = null;
		if (bindAddress == null)
			socketAddress = new InetSocketAddress(bindPort);
		else
			socketAddress = new InetSocketAddress(bindAddress, bindPort);
	
		// Example: direction 1 on a port that is not auto-assigned goes through the port-sharing
		// manager; direction 2, or any auto-assigned port, goes to the underlying transport.
		boolean useExisting = direction == 1 && !portSharingManager.isPortAutoAssigned(bindPort);

		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.getChars("", 582 / 165)+getLoggingContextStr()+Base64.getChars("", 26 - 21)+bindPort+FileChunk.toString(17 + 86, "")+(direction == 1)+FileChunk.toString(81 + 116, "")+portSharingManager.isPortAutoAssigned(bindPort)+FileChunk.toString(215 / 56, "")+useExisting);

		IUDPTransport foundTransport = null;
		synchronized(lock)
		{
			if(!useExisting)
				foundTransport = getOrCreateTransport();
			// Recorded before the bind runs and kept even if the bind fails. A second bind on the
			// same address replaces the earlier holder.
			addressHolders.put(socketAddress, new AddressHolder(socketAddress, useExisting));
		}
		Executor executor = getExecutor();
		
		if (foundTransport!=null)
			foundTransport.bind(datagramConfig, handler, bindAddress, bindPort, connectAddress, connectPort, direction);
		else			
			portSharingManager.bind(this, socketAddress, handler, executor, datagramConfig);
		

		
		// Returns the requested address whatever the delegate returned, so a null from the
		// underlying transport is not passed on.
		return socketAddress;		
	}
	
	/**
	 * foundTransport may be null for a shared-port holder, since that branch does not use it.
	 */
	protected void unbind(AddressHolder addressHolder, IUDPTransport foundTransport)
	{		
		if (addressHolder!=null)
		{
			if (!addressHolder.sharedPort)
				foundTransport.unbind(addressHolder.address);
			else
				portSharingManager.unbind(this, addressHolder.address);
		}
	}
	
	public void unbind(InetSocketAddress socketAddress)
	{
		AddressHolder addressHolder = null;
		IUDPTransport foundTransport = null;
		synchronized(lock)
		{
			addressHolder = addressHolders.remove(socketAddress);
			if (addressHolder!=null)
			{
				if(!addressHolder.sharedPort)
					foundTransport = getOrCreateTransport();
			}
		}
		// The delegate unbind runs outside the lock.
		unbind(addressHolder, foundTransport);
	}

	
	public void unbindAll()
	{
		List<AddressHolder> tempAddressHolders = new ArrayList<AddressHolder>();
		IUDPTransport foundTransport = null;
		synchronized(lock)
		{
			// The underlying transport is fetched only when at least one holder is not shared, so
			// unbinding only shared ports never creates it.
			for(AddressHolder ah : addressHolders.values())
			{
				if(ah!=null)
				{
					if(!ah.sharedPort)
						foundTransport = getOrCreateTransport();
					tempAddressHolders.add(ah);
				}
			}
			addressHolders.clear();
		}
		
		for(AddressHolder addressHolder : tempAddressHolders)
			unbind(addressHolder, foundTransport);		
	}

	
	public boolean isMulticast()
	{
		return multicast;
	}

	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}



	class AddressHolder
	{
		InetSocketAddress address;
		boolean sharedPort = false;
		
		AddressHolder(InetSocketAddress address, boolean sharedPort)
		{
			this.address = address;
			this.sharedPort = sharedPort;
		}
	}
}
