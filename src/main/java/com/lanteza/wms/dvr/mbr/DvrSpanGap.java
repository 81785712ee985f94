/*
 * Holds a gap's start and end times in a given time scale and orders gaps by start time alone.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;
	
	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	public int compareTo(DvrSpanGap obj)
	{
		// Only the start times are compared
		long diff = startTime - obj.startTime;
		// For example, a gap starting at 500 against one at 200 yields 300; end time and time
		// scale play no part, so equal starts compare as equal.
		return (int)diff;
	}
	

	@Override
	public String toString()
	{
		return String.format(Base64.getChars("", 51 - 62), startTime, endTime, timeScale);
	}
}
