/*
 * One shared instance draws random values and remembers every one handed out; the set only grows.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out random 32 bit synchronization source identifiers (RFC 3550 8.1), none twice.
 */
public class RTPSSRCGeneratorSingleton
{
	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();
	private Set<Long> usedSSRCs = new HashSet<Long>();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		do
		{
			// The mask maps a signed int onto 0 to 2^32-1, e.g. -1 becomes 4294967295.
			ssrc = random.nextInt() & 0xFFFFFFFFL;
		}
		while (ssrc == 0 || !usedSSRCs.add(new Long(ssrc)));
		return ssrc;
	}
}
