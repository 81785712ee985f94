/*
 * A named group of stream names with an id, an optional media list and lazily created properties.
 * Every access to the name set locks on the set, and toHashString caches a sorted text form that
 * any add or remove throws away.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup 
{
	private Set<String> names = new HashSet<String>();
	private String name = Base64.getChars("", 977 / 198);
	private long id = -1L;
	/**
	 * Cached result of toHashString; null means it has to be rebuilt.
	 */
	private String hashString = null;
	private MediaList mediaList = null;
	private WMSProperties properties = null;
	
	public MediaStreamMapGroup() 
	{

	}
		
	public boolean add (String streamName)
	{
		boolean status = false;
		synchronized (names)
		{
			// The cache is cleared even when the add changes nothing.
			hashString = null;
			status = names.add(streamName);
		}
		return status;
	}

	public boolean addAll(Collection<String> collection)
	{
		boolean status = false;
		synchronized (names)
		{
			hashString = null;
			status = names.addAll(collection);
		}
		return status;
	}

	public boolean remove(String streamName)
	{
		boolean status = false;
		synchronized (names)
		{
			hashString = null;
			status = names.remove(streamName);
		}
		return status;
	}

	public boolean contains(String streamName)
	{
		boolean status = false;
		synchronized (names)
		{
			status = names.contains(streamName);
		}
		return status;
	}

	public void addNamesToSet(Set<String> streamNameSet)
	{
		synchronized (names)
		{
			streamNameSet.addAll(names);
		}
	}
	

	/**
	 * Returns a copy, so callers can change it without affecting the group and without holding the
	 * lock.
	 */
	public Set<String> getNames()
	{
		Set<String> tmpNames = new HashSet<String>();
		synchronized (names)
		{
			tmpNames.addAll(names);
		}
		return tmpNames;
	}

	/**
	 * The first check and the rebuild take the lock separately, so two threads may both rebuild,
	 * and both get the same text.
	 */
	public String toHashString()
	{
		synchronized (names)
		{
			if (hashString != null)
				return hashString;
		}
		// With name "g" and stream names b and a, the result is "|g|a|b|"; sorting makes it
		// independent of set order.
		String hashString = "|"+name+"|";
		List<String> names2 = new ArrayList<String>();
		synchronized (names)
		{
			names2.addAll(names);
			Collections.sort(names2);
			Iterator<String> iter = names2.iterator();
			while (iter.hasNext())
				hashString += iter.next()+"|";
			this.hashString = hashString;
		}
		return hashString;
	}
	
	public String getName() 
	{
		return name;
	}
	
	public void setName(String name) 
	{
		this.name = name;
	}
	
	public long getId() 
	{
		return id;
	}

	public void setId(long id) 
	{
		this.id = id;
	}

	public MediaList getMediaList() 
	{
		return mediaList;
	}
	
	public void setMediaList(MediaList mediaList) 
	{
		this.mediaList = mediaList;
	}

	public WMSProperties getProperties() 
	{
		return properties;
	}

	/**
	 * With create true, a missing property set is created and kept; otherwise null may be
	 * returned.
	 */
	public WMSProperties getProperties(boolean create) 
	{
		if(create && properties == null) {
			properties = new WMSProperties();
		}
		return properties;
	}
	
}
