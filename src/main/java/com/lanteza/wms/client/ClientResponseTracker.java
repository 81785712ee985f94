/*
 * Tracks the bytes queued and written for one response, plus any attached information, and locks
 * every method.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the writing of one response to a client: its size, what is still unwritten, the number of write
 * requests outstanding and the information the players attached to it.
 */
public class ClientResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = 0;
	private long completeTime = 0;
	private Map<String, Object> infos = new HashMap<String, Object>();

	public synchronized long incTotalSize(long bytes)
	{
		// Total and remaining grow together. Example: after incTotalSize(1000) and
		// decRemaingSize(400), getSize is 1000, getRemaining is 600 and getSent is 600.
		this.size += bytes;
		this.remaining += bytes;
		return this.remaining;
	}

	public synchronized void decRemaingSize(long bytes)
	{
		this.remaining -= bytes;
	}

	public synchronized long getRemaining()
	{
		return this.remaining;
	}

	public synchronized long getSize()
	{
		return this.size;
	}

	public synchronized long getSent()
	{
		return this.size - this.remaining;
	}

	public synchronized void incPacketCount()
	{
		this.packetCount++;
	}

	public synchronized void decPacketCount()
	{
		this.packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return this.packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object info)
	{
		this.infos.put(key, info);
	}

	public synchronized Object getInfo(String key)
	{
		return this.infos.get(key);
	}
}
