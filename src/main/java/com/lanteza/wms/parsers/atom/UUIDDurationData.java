/*
 * Holds a start time and a duration from a uuid duration box. The constructor takes duration
 * first, while toString prints start time first.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class UUIDDurationData
{
	public long duration = 0;
	public long startTime = 0;
	
	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}

	public String toString()
	{
		return String.format(FileChunk.toString(70 + 78, ""), startTime, duration);
	}
}
