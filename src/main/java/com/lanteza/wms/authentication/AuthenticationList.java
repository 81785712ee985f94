/*
 * Maps names to authentication items. Every method locks the list, so lookups and puts from
 * different threads do not interleave; putting an existing name replaces its item, and get returns
 * null for an unknown name.
 */
package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationList
{
	private Map<String, AuthenticationItem> authenticationItems = new HashMap<String, AuthenticationItem>();

	public AuthenticationList()
	{
	}

	public synchronized boolean exists(String name)
	{
		return authenticationItems.containsKey(name);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		return authenticationItems.get(name);
	}

	public synchronized void put(String name, AuthenticationItem authItem)
	{
		authenticationItems.put(name, authItem);
	}
}
