/*
 * Keeps a process-wide registry of virtual hosts by name and a list of listeners told about each
 * host's creation, init, client connects and shutdown. getInstance can create a host on demand,
 * init then initializes it from a directory, and shutdown stops and removes it. Each notify method
 * works on a copy of the listener list taken under its lock, so listeners may add or remove
 * themselves during a callback.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	private static Map vhosts = Collections.synchronizedMap(new HashMap());
	private static List vhostListeners = new ArrayList();
	/**
	 * Set through setServer; while it is null, newly created hosts are not announced to a server.
	 */
	private static IServer server = null;
	
    public static IVHost getInstance(String vhostName)
    {
    	return getInstance(vhostName,false);
    }
    
    /**
     * The class-level lock makes check-and-create atomic, so two callers asking for the same new
     * name get one VHost. The server and listeners are told while the lock is still held.
     */
    public static synchronized IVHost getInstance(String vhostName, boolean createIfNotExists)
    {
    	if(vhosts.get(vhostName) == null)
    	{
    		if(createIfNotExists == true)
    		{
	    		IVHost vhost = new VHost(vhostName);
	    		vhosts.put(vhostName,vhost);
	    		if(server != null)
	    			((Server)server).onNewVHost(vhost);
	    		
	    		notifyVHostCreate(vhost);
    		}
    	}
    	return (IVHost)vhosts.get(vhostName);
    }
    
	public static void init(String vhostName, String dir)
	{
		IVHost vhost = (IVHost)vhosts.get(vhostName);
		if(vhost != null)
		{
			vhost.init(dir);
			WMSLoggerFactory.initContextLogging(vhost);
			// Context logging is set up on the line above before this asks for the host's logger.
			WMSLoggerFactory.getLoggerObj(vhost).info(null,null,FileChunk.toString(805/120,"pogz~"),"vhost-start",200,vhostName);
			notifyVHostInit(vhost);
		}
	}

	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}
	
	public static void shutdown(String vhostName)
	{
		IVHost vhost = (IVHost)vhosts.get(vhostName);
		if(vhost != null)
		{
			WMSLoggerFactory.getLoggerObj(vhost).info(null,null,Base64.getChars("",45+103),"vhost-stop",200,vhostName);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null,null,Base64.getChars("",(-37)-8),"vhost-stop",200,vhostName);
		}

		// Listeners are notified even for an unknown name and then receive null. The name is
		// removed from the map only after shutdown returns, so an exception from shutdown leaves
		// it registered.
		notifyVHostShutdownStart(vhost);

		if(vhost != null)
			vhost.shutdown();
		
		vhosts.remove(vhostName);		
		notifyVHostShutdownComplete(vhost);
	}

	public static List getVHostNames()
	{
		// Returns a copy, so callers can iterate it while hosts are added or removed.
		return new ArrayList(vhosts.keySet());
	}
	
	public static void remove(String vhostName)
	{
		// Drops the name without shutting the host down or notifying anyone.
		vhosts.remove(vhostName);
	}
	
	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized(vhostListeners)
		{
			vhostListeners.add(listener);
		}
	}
	/**
	 * Removes a vhost listener added with addVHostListener.
	 */
	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized(vhostListeners)
		{
			vhostListeners.remove(listener);
		}
	}
	
	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		IVHostNotify listener = null;
		
		ArrayList notifyVHostListeners = null;
		
		synchronized(vhostListeners)
		{
			notifyVHostListeners = new ArrayList(vhostListeners);
		}
		// Iterates a snapshot. An exception from one listener stops the remaining ones from being
		// called and propagates to the caller.
		Iterator iter = notifyVHostListeners.iterator();
		while(iter.hasNext())
		{
			listener = (IVHostNotify)iter.next();
			listener.onVHostClientConnect(vhost, client, function, params);
		}
	}
	
	public static void notifyVHostCreate(IVHost vhost)
	{
		IVHostNotify listener = null;
		
		ArrayList notifyVHostListeners = null;
		
		synchronized(vhostListeners)
		{
			notifyVHostListeners = new ArrayList(vhostListeners);
		}
		Iterator iter = notifyVHostListeners.iterator();
		while(iter.hasNext())
		{
			listener = (IVHostNotify)iter.next();
			listener.onVHostCreate(vhost);
		}
	}
	
	public static void notifyVHostInit(IVHost vhost)
	{
		IVHostNotify listener = null;
		
		ArrayList notifyVHostListeners = null;
		
		synchronized(vhostListeners)
		{
			notifyVHostListeners = new ArrayList(vhostListeners);
		}
		Iterator iter = notifyVHostListeners.iterator();
		while(iter.hasNext())
		{
			listener = (IVHostNotify)iter.next();
			listener.onVHostInit(vhost);
		}
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		IVHostNotify listener = null;
		
		ArrayList notifyVHostListeners = null;
		
		synchronized(vhostListeners)
		{
			notifyVHostListeners = new ArrayList(vhostListeners);
		}
		Iterator iter = notifyVHostListeners.iterator();
		while(iter.hasNext())
		{
			listener = (IVHostNotify)iter.next();
			listener.onVHostShutdownStart(vhost);
		}
	}
	
	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		IVHostNotify listener = null;
		
		ArrayList notifyVHostListeners = null;
		
		synchronized(vhostListeners)
		{
			notifyVHostListeners = new ArrayList(vhostListeners);
		}
		Iterator iter = notifyVHostListeners.iterator();
		while(iter.hasNext())
		{
			listener = (IVHostNotify)iter.next();
			listener.onVHostShutdownComplete(vhost);
		}
	}	
}
