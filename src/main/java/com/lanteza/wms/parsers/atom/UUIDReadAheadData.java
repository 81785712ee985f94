/*
 * Holds parallel arrays of start times and durations from a uuid read-ahead box, one pair per
 * entry.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDReadAheadData
{
	public long[] startTimes;
	public long[] durations;

	public UUIDReadAheadData(long[] startTimes, long[] durations)
	{
		this.startTimes = startTimes;
		this.durations = durations;
	}

	public String toString()
	{
		String str = Base64.getChars("", 13 * 21);
		// The loop runs over startTimes and indexes durations with the same counter, so both
		// arrays must have the same length. The parser always builds them that way.
		for (int i = 0; i < startTimes.length; i++)
			str += String.format(Base64.getChars("", 23 * 61), startTimes[i], durations[i]);
		return str;
	}
}
