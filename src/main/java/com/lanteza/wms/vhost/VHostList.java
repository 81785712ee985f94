/*
 * Holds the known virtual host items in a map keyed by name and tells registered listeners when
 * items are created, updated or destroyed. Configuration comes from the bootstrap's vhosts URL
 * through VHostListUtils. A reload clears every item's visited flag, loads the config again, and
 * then drops each item whose flag is still false. Access to the map and to the listener list is
 * synchronized on those collections.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the virtual host configuration and holds the list of virtual host items
 */
public class VHostList
{
	private Map<String, VHostItem> vhostMap = new HashMap<String, VHostItem>();
	
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();
	
	public VHostList()
	{
		
	}
	
	public void loadConfig()
	{
		String vhostsXMLURL = Bootstrap.getVHostsXMLURL();
		if (vhostsXMLURL != null)
		{
			VHostListUtils.loadConfigFile(this, vhostsXMLURL);
		}
		else
		{
			// With no URL, only a message is printed and the map is left as it was.
			System.out.println(Base64.getChars("",217));
		}
	}
	
	public void reloadConfig()
	{
		// Must run before loadConfig, so that items absent from the new config keep visited false
		// and get removed.
		resetVisited();

		loadConfig();
		
		removeUnvisited();
	}
	
	private final void resetVisited()
	{
		synchronized (vhostMap)
		{
			for (VHostItem vhostItem : vhostMap.values())
			{
				vhostItem.setVisited(false);
			}
		}
	}		
	private final void removeUnvisited()
	{
		synchronized (vhostMap)
		{
			// Iterating over a copy of the keys lets entries be removed inside the loop without a
			// ConcurrentModificationException.
			List<String> vhostNames = new ArrayList<String>(vhostMap.keySet());
			for (String vhostName : vhostNames)
			{
				VHostItem vhostItem = vhostMap.get(vhostName);
				if (!vhostItem.isVisited())
				{
					// Destroy listeners run while the vhostMap lock is held, before the item
					// leaves the map.
					notifyVHostItemDestroy(vhostItem);
					
					vhostMap.remove(vhostName);
				}
			}
		}
	}
	
	public Map<String, VHostItem> getVHostMap()
	{
		// This is the live map, not a copy, so callers that iterate it should synchronize on it.
		return vhostMap;
	}

	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	public void notifyVHostItemCreate(VHostItem item)
	{
		List<IVHostItemNotify> listenersTmp = null;
		synchronized(listeners)
		{
			// The snapshot lets listeners run outside the lock and add or remove listeners during
			// a callback.
			listenersTmp = new ArrayList<IVHostItemNotify>(listeners);
		}
		
		for(IVHostItemNotify listener : listenersTmp)
		{
			listener.onVHostItemCreate(item);
		}
	}

	public void notifyVHostItemUpdate(VHostItem item)
	{
		List<IVHostItemNotify> listenersTmp = null;
		synchronized(listeners)
		{
			listenersTmp = new ArrayList<IVHostItemNotify>(listeners);
		}
		
		for(IVHostItemNotify listener : listenersTmp)
		{
			listener.onVHostItemUpdate(item);
		}
	}
	
	public void notifyVHostItemDestroy(VHostItem item)
	{
		List<IVHostItemNotify> listenersTmp = null;
		synchronized(listeners)
		{
			listenersTmp = new ArrayList<IVHostItemNotify>(listeners);
		}
		
		for(IVHostItemNotify listener : listenersTmp)
		{
			listener.onVHostItemDestroy(item);
		}
	}
	
	public List<String> getVHostNames()
	{
		List<String> vhostNames = null;
		synchronized(vhostMap)
		{
			vhostNames = new ArrayList<String>(vhostMap.keySet());
		}
		return vhostNames;
	}

	public List<VHostItem> getVHostItems()
	{
		List<VHostItem> vhostItems = null;
		synchronized(vhostMap)
		{
			vhostItems = new ArrayList<VHostItem>(vhostMap.values());
		}
		return vhostItems;
	}
}
