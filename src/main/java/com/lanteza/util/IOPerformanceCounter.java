/*
 * Every counter is guarded by the instance lock. The increment methods add to the running totals
 * and return the new byte total, and the plain getters read those totals. The rate getters call
 * updateRates under the same lock. updateRates keeps a mark of each in and out total: the first
 * rate read only sets the marks, later reads recompute every rate once at least a second has
 * passed, and otherwise the last rates are returned. addDifference merges another counter's growth
 * into this one, using clones as snapshots.
 */
package com.lanteza.util;

/**
 * Counts the bytes and messages that go in and out (and are lost) and the bytes read from files,
 * and gives the rates per second, taken over the time between two readings that lie at least a
 * second apart.
 */
public class IOPerformanceCounter implements Cloneable
{
	/**
	 * Milliseconds that must pass between rate updates.
	 */
	private static final long RATE_INTERVAL = 1000;

	private long messagesInBytes = 0;
	private long messagesInCount = 0;
	private long messagesOutBytes = 0;
	private long messagesOutCount = 0;
	private long messagesLossBytes = 0;
	private long messagesLossCount = 0;
	private long fileInBytes = 0;

	private long rateTime = 0;
	private long rateInBytesMark = 0;
	private long rateInCountMark = 0;
	private long rateOutBytesMark = 0;
	private long rateOutCountMark = 0;
	private double messagesInBytesRate = 0.0;
	private long messagesInCountRate = 0;
	private double messagesOutBytesRate = 0.0;
	private long messagesOutCountRate = 0;

	public IOPerformanceCounter()
	{
	}

	public synchronized long incrementMessagesIn(long bytes)
	{
		return incrementMessagesIn(bytes, 1);
	}

	public synchronized long incrementMessagesIn(long bytes, long messages)
	{
		messagesInBytes += bytes;
		messagesInCount += messages;
		return messagesInBytes;
	}

	public synchronized long incrementMessagesOut(long bytes)
	{
		return incrementMessagesOut(bytes, 1);
	}

	public synchronized long incrementMessagesOut(long bytes, long messages)
	{
		messagesOutBytes += bytes;
		messagesOutCount += messages;
		return messagesOutBytes;
	}

	public synchronized long incrementMessagesLoss(long bytes, long messages)
	{
		messagesLossBytes += bytes;
		messagesLossCount += messages;
		return messagesLossBytes;
	}

	public synchronized long incrementFileIn(long bytes)
	{
		fileInBytes += bytes;
		return fileInBytes;
	}

	/**
	 * Adds to this counter what newCounter counted since lastCounter (all of newCounter when lastCounter is null).
	 */
	public void addDifference(IOPerformanceCounter newCounter, IOPerformanceCounter lastCounter)
	{
		// Both snapshots are taken before this counter's lock, so two counters' locks are never
		// held at once. A null lastCounter becomes an all-zero counter, which makes the whole of
		// newCounter count.
		IOPerformanceCounter last = lastCounter == null ? new IOPerformanceCounter() : lastCounter.clone();
		IOPerformanceCounter curr = newCounter.clone();
		synchronized(this)
		{
			// Only the growth is added: when last shows 1000 bytes in and curr shows 1500, this
			// counter gains 500.
			messagesInBytes += curr.messagesInBytes - last.messagesInBytes;
			messagesInCount += curr.messagesInCount - last.messagesInCount;
			messagesOutBytes += curr.messagesOutBytes - last.messagesOutBytes;
			messagesOutCount += curr.messagesOutCount - last.messagesOutCount;
			messagesLossBytes += curr.messagesLossBytes - last.messagesLossBytes;
			messagesLossCount += curr.messagesLossCount - last.messagesLossCount;
			fileInBytes += curr.fileInBytes - last.fileInBytes;
		}
	}

	@Override
	public synchronized IOPerformanceCounter clone()
	{
		try
		{
			// Every field is a primitive, so the shallow copy is an independent snapshot; it also
			// carries the rate marks and rates.
			return (IOPerformanceCounter)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}

	/**
	 * updateRates has no lock of its own and relies on the synchronized rate getters, its only
	 * callers.
	 */
	private void updateRates()
	{
		long now = System.currentTimeMillis();
		// On the first reading there is no earlier mark, so only the marks are set and every rate
		// stays at 0.
		if (rateTime == 0)
		{
			rateTime = now;
			rateInBytesMark = messagesInBytes;
			rateInCountMark = messagesInCount;
			rateOutBytesMark = messagesOutBytes;
			rateOutCountMark = messagesOutCount;
			return;
		}

		long elapsed = now - rateTime;
		// Readings less than a second apart keep the previous rates, which prevents tiny intervals
		// from giving jumpy values.
		if (elapsed < RATE_INTERVAL)
			return;

		// For example, 5000 bytes in over 2500 ms gives 2000.0 bytes per second.
		messagesInBytesRate = ((messagesInBytes - rateInBytesMark) * 1000.0) / elapsed;
		// Count rates use integer division, so 7 messages over 2000 ms gives 3, not 3.5.
		messagesInCountRate = ((messagesInCount - rateInCountMark) * 1000) / elapsed;
		messagesOutBytesRate = ((messagesOutBytes - rateOutBytesMark) * 1000.0) / elapsed;
		messagesOutCountRate = ((messagesOutCount - rateOutCountMark) * 1000) / elapsed;

		// The marks move forward, so the next rate covers only the interval that follows this
		// reading.
		rateTime = now;
		rateInBytesMark = messagesInBytes;
		rateInCountMark = messagesInCount;
		rateOutBytesMark = messagesOutBytes;
		rateOutCountMark = messagesOutCount;
	}

	public synchronized long getMessagesInBytes()
	{
		return messagesInBytes;
	}

	public synchronized long getMessagesInCount()
	{
		return messagesInCount;
	}

	public synchronized long getMessagesOutBytes()
	{
		return messagesOutBytes;
	}

	public synchronized long getMessagesOutCount()
	{
		return messagesOutCount;
	}

	public synchronized long getMessagesLossBytes()
	{
		return messagesLossBytes;
	}

	public synchronized long getMessagesLossCount()
	{
		return messagesLossCount;
	}

	public synchronized long getFileInBytes()
	{
		return fileInBytes;
	}

	public synchronized double getMessagesInBytesRate()
	{
		updateRates();
		return messagesInBytesRate;
	}

	public synchronized long getMessagesInCountRate()
	{
		updateRates();
		return messagesInCountRate;
	}

	public synchronized double getMessagesOutBytesRate()
	{
		updateRates();
		return messagesOutBytesRate;
	}

	public synchronized long getMessagesOutCountRate()
	{
		updateRates();
		return messagesOutCountRate;
	}
}
