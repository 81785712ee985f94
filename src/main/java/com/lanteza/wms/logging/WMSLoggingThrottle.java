/*
 * All callers of one instance share a single timestamp, so the whole instance, not each message,
 * is limited to one true result per 1000 ms.
 */
package com.lanteza.wms.logging;

/**
 * Lets a repeated log message through at most once per interval
 */
public class WMSLoggingThrottle
{
	private long interval = 1000;
	private long lastLogTime = -1;

	public WMSLoggingThrottle()
	{
	}

	public synchronized boolean doLog()
	{
		long currentTime = System.currentTimeMillis();
		// The initial -1 lets the very first call through.
		if (lastLogTime < 0 || (currentTime - lastLogTime) >= interval)
		{
			lastLogTime = currentTime;
			return true;
		}
		return false;
	}
}
