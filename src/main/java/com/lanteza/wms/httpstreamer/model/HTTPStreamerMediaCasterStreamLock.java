/*
 * Pins media caster streams for an HTTP session. lockRepeaterStreams acquires one item per stream
 * name from the application instance's stream map and remembers it. unlockRepeaterStreams releases
 * every remembered item and resets. The locked flag turns a second lock into a no-op until unlock
 * runs, so calls must come in pairs. streamItems also serves as the monitor guarding both the list
 * and the flag.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	private List<MediaCasterStreamItem> streamItems = new ArrayList<MediaCasterStreamItem>();
	private boolean locked = false;

	public HTTPStreamerMediaCasterStreamLock()
	{
	}

	/**
	 * Wraps the single name in a one-element list and delegates.
	 */
	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		lockRepeaterStreams(streamNames, appInstance, liveStreamPacketizer, liveStreamRepeater, streamType);
	}

	public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		synchronized (streamItems)
		{
			// Null input returns before the flag is set. Otherwise locked turns true even if no
			// item is acquired, so an unlock is still needed before the next lock.
			if (locked || appInstance == null || streamNames == null)
				return;
			locked = true;

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			// The map's write lock is held across the whole batch of acquires; the finally block
			// releases it even if an acquire throws.
			mediaCasterStreams.getLock().writeLock().lock();
			try
			{
				for (String streamName : streamNames)
				{
					MediaCasterStreamItem item = mediaCasterStreams.acquire(streamName, liveStreamPacketizer, liveStreamRepeater, streamType);
					// Null results are skipped, so fewer items than names may be held and later
					// released.
					if (item != null)
						streamItems.add(item);
				}
			}
			finally
			{
				mediaCasterStreams.getLock().writeLock().unlock();
			}
		}
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized (streamItems)
		{
			// With a null appInstance nothing is released, but the list is still cleared and the
			// flag reset.
			if (appInstance != null)
			{
				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
				for (MediaCasterStreamItem item : streamItems)
					mediaCasterStreams.release(item);
			}
			streamItems.clear();
			locked = false;
		}
	}
}
