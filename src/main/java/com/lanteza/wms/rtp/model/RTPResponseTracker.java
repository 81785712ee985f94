/*
 * Every method locks the instance, so writers and readers on different threads see consistent
 * counts.
 */
package com.lanteza.wms.rtp.model;

/**
 * Follows the writes of one RTP response: the bytes and packets queued and still to go, and when the
 * first was sent and the last completed.
 */
public class RTPResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * Both times stay -1 until set.
	 */
	private long sendTime = -1;
	private long completeTime = -1;

	/**
	 * Adds to both totals: after incTotalSize(1000) and decRemaingSize(400), total is 1000 and
	 * remaining 600.
	 */
	public synchronized long incTotalSize(long size)
	{
		totalSize += size;
		remaining += size;
		return remaining;
	}

	public synchronized long decRemaingSize(long size)
	{
		// Nothing clamps the result, so subtracting more than was queued drives remaining below
		// zero.
		remaining -= size;
		return remaining;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getTotalSize()
	{
		return totalSize;
	}

	public synchronized int incPacketCount()
	{
		return ++packetCount;
	}

	public synchronized int decPacketCount()
	{
		return --packetCount;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}
}
