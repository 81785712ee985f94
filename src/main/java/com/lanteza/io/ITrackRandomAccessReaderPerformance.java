/*
 * Lets a reader be given a client and a stream IOPerformanceCounter.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter clientReadCounter);
	public void setStreamIOTracker(IOPerformanceCounter streamReadCounter);
}
