/*
 * Collects the outcome of one write pass: whether the end was hit, the first and last timecodes,
 * the total size and per-track packet counts.
 */
package com.lanteza.wms.stream.file;

public class PlaylistReaderWriteResults
{
	private boolean hitEnd = false;
	private long firstTC = -1;
	private long lastTC = -1;
	private int totalSize = 0;
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	/**
	 * The first call also sets firstTC, because firstTC is still -1 then. For example,
	 * setLastTC(500) followed by setLastTC(700) leaves firstTC at 500 and lastTC at 700. A
	 * negative first value leaves firstTC unset, so the next call sets it instead.
	 */
	public void setLastTC(long lastTC)
	{
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}
}
