/*
 * Appends one track's holders and stamps each with the next sequence number, hands out the holders
 * from a given sequence on, and trims whole fragments from the front; every operation runs under
 * the caller's lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Repeater items of one track (8 audio, 9 video) in sequence order, trimmed to whole fragments.
 */
public class SmoothStreamingRepeaterList
{
	/**
	 * Supplied by the caller, so lists built on one object serialize all their adds, reads and
	 * trims against each other.
	 */
	private Object lock = null;
	private int type = 0;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
	/**
	 * Starts at -1, so the first item gets sequence 0; trim removes items but never lowers this
	 * value, so sequences stay unique.
	 */
	private long lastSequence = -1;

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder holder)
	{
		synchronized (lock)
		{
			lastSequence++;
			holder.setSequence(lastSequence);
			items.add(holder);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized (lock)
		{
			return lastSequence;
		}
	}

	/**
	 * Adds the items from sequence startSeq on.
	 */
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> list, long startSeq)
	{
		synchronized (lock)
		{
			// Items are held in increasing sequence order, so the matches form the tail of the
			// list; with startSeq 0, every item is added.
			for (SmoothStreamingRepeaterHolder holder : items)
			{
				if (holder.getSequence() >= startSeq)
					list.add(holder);
			}
		}
	}

	/**
	 * Drops the oldest fragments while more than minFragmentCount fragments and more than targetDuration
	 * milliseconds remain, never one that starts at or after minLastStartTimecode.
	 */
	public void trim(int minFragmentCount, int targetDuration, long minLastStartTimecode)
	{
		synchronized (lock)
		{
			while (true)
			{
				// Fragment starts are recounted on each pass because the previous pass removed one
				// fragment.
				List<Long> fragmentStarts = new ArrayList<Long>();
				for (SmoothStreamingRepeaterHolder holder : items)
				{
					if (holder.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_START)
						fragmentStarts.add(new Long(holder.getStartTime()));
				}
				if (fragmentStarts.size() <= minFragmentCount)
					break;
				long oldest = fragmentStarts.get(0).longValue();
				long newest = fragmentStarts.get(fragmentStarts.size() - 1).longValue();
				// The start-time span is divided by 10000 before the comparison; starts 0 and
				// 300000000 give 30000.
				if ((newest - oldest) / 10000 <= targetDuration)
					break;
				if (minLastStartTimecode >= 0 && oldest >= minLastStartTimecode)
					break;

				boolean removed = false;
				// Removes from the front up to, but not including, the second REPEATER_START seen,
				// so items ahead of the first start are removed too and the next fragment then
				// begins the list.
				while (!items.isEmpty())
				{
					SmoothStreamingRepeaterHolder holder = items.get(0);
					if (holder.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_START && removed)
						break;
					if (holder.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_START)
						removed = true;
					items.remove(0);
				}
			}
		}
	}
}
