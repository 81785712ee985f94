/*
 * Registry of depacketizer items keyed by name, synchronized on the instance. The LinkedHashMap
 * keeps names in the order they were first put; putting an existing name replaces its item in
 * place.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The depacketizers of a server in the order they were configured (the first that can handle a track is used).
 */
public class RTPDePacketizerList
{
	private Map<String, RTPDePacketizerItem> dePacketizerItems = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized boolean exists(String name)
	{
		return dePacketizerItems.containsKey(name);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return dePacketizerItems.get(name);
	}

	public synchronized List<String> getDePacketizerItemNames()
	{
		// Returns a copy, so callers can iterate over it without the lock.
		return new ArrayList<String>(dePacketizerItems.keySet());
	}

	public synchronized void put(String name, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizerItems.put(name, dePacketizerItem);
	}
}
