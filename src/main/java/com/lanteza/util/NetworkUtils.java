/*
 * A single check of whether a host string names a multicast address.
 */
package com.lanteza.util;

import java.net.InetAddress;

public class NetworkUtils
{
	/**
	 * True when host (a name or an address) resolves to a multicast address.
	 */
	public static boolean isAddressMulticast(String host)
	{
		if (host == null)
			return false;
		try
		{
			// A name can trigger a resolver lookup that blocks. Trimming lets values with
			// surrounding spaces resolve.
			return InetAddress.getByName(host.trim()).isMulticastAddress();
		}
		catch (Exception e)
		{
			// An unknown host, like any other failure, counts as not multicast.
			return false;
		}
	}
}
