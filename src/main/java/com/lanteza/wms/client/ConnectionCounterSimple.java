/*
 * Keeps the same connection statistics as the fuller counters, in the same fields, but only
 * counts: there are no listeners, no validator and no byte-array check or transform. Callers pass
 * the time and stamp themselves to incrementAccept, incrementReject and decrement. Each of these
 * updates its fields as one step under this object's monitor, and the synchronized getters read
 * them under that same monitor.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	private	long	total = 0;
	private	long	totalAccepted = 0;
	private	long	totalRejected = 0;
	/**
	 * One slot per reject reason, indexed by rejectReason, so incrementReject can record only
	 * reasons 0 and 1.
	 */
	private	long[]	rejectCounts = new long[2];
	private	long	current = 0;
	
	private	Date	lastConnectAcceptedTime = null;
	/**
	 * Zero until the first accept; formatStamp shows zero as a fixed text, not an elapsed time.
	 */
	private	long	lastConnectAcceptedStamp = 0;
	
	private	Date	lastConnectRejectedTime = null;
	private	long	lastConnectRejectedStamp = 0;
	
	private	Date	lastDisconnectTime = null;
	private	long	lastDisconnectStamp = 0;
	
	private	Date[]	lastConnectRejectedByReasonTime = new Date[2];
	private	long[]	lastConnectRejectedByReasonStamp = new long[2];
	
	public ConnectionCounterSimple()
	{
		resetCounters();
	}
	
	/**
	 * Sets both per-reason slots to zero or null, the state the new arrays already have.
	 */
	private final void resetCounters()
	{
		for(int i=0;i<rejectCounts.length;i++)
		{
			rejectCounts[i]=0;
			lastConnectRejectedByReasonTime[i]=null;
			lastConnectRejectedByReasonStamp[i]=0;
		}
	}

	/**
	 * An accept raises total, totalAccepted and current by one each, e.g. from 4, 3, 2 to 5, 4, 3,
	 * so total stays equal to totalAccepted plus totalRejected.
	 */
	@NoMBean
	public void incrementAccept(ConnectionHolder connHolder, Date date, long stamp)
	{
		synchronized (this)
		{
			lastConnectAcceptedTime=date;
			lastConnectAcceptedStamp=stamp;
			total++;
			totalAccepted++;
			current++;
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder connHolder, int rejectReason, Date date, long stamp)
	{
		synchronized (this)
		{
			lastConnectRejectedTime=date;
			lastConnectRejectedStamp=stamp;
	
			lastConnectRejectedByReasonTime[rejectReason]=date;
			lastConnectRejectedByReasonStamp[rejectReason]=stamp;
	
			rejectCounts[rejectReason]++;
			total++;
			totalRejected++;
		}
	}

	/**
	 * The last-disconnect time and stamp change whatever the flag; current falls by one only when
	 * decrement is true.
	 */
	@NoMBean
	public void decrement(ConnectionHolder connHolder, boolean decrement, Date date, long stamp)
	{
		synchronized (this)
		{
			lastDisconnectTime=date;
			lastDisconnectStamp=stamp;
			if (decrement)
				current--;
		}
	}

	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int rejectReason)
	{
		return formatStamp(lastConnectRejectedByReasonStamp[rejectReason]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int rejectReason)
	{
		return lastConnectRejectedByReasonStamp[rejectReason];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int rejectReason)
	{
		return lastConnectRejectedByReasonTime[rejectReason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int rejectReason)
	{
		return formatDate(lastConnectRejectedByReasonTime[rejectReason]);
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	/**
	 * Null yields a fixed text; otherwise FastDateFormat with the looked-up pattern in the default
	 * time zone and locale.
	 */
	private final String formatDate(Date date)
	{
		return date==null?FileChunk.toString(16-10,""):FastDateFormat.getInstance(Base64.getChars("",-26-7),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale).format(date);
	}
	
	/**
	 * Shows time elapsed since the stamp, e.g. a stamp 5000 ms old passes 5000 to stampToString;
	 * zero yields a fixed text.
	 */
	private final String formatStamp(long stamp)
	{
		return stamp==0?FileChunk.toString(21+59,""):StringUtils.stampToString(System.currentTimeMillis()-stamp);
	}
}
