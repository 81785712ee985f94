/*
 * Keeps named stream name groups in a map guarded by one lock object, and hands that same lock to
 * every group added. init initializes each group, sends the ready ones at once, and passes groups
 * that have members but are not yet ready to a daemon DelayStart thread. That thread polls until
 * each group is ready, or until a timeout passes after the session starts processing media.
 * shutdown stops the polling loop and then shuts every group down. The accessors return copies
 * taken under the lock, so callers never iterate the live map.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	protected Object lock = new Object();
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	protected DelayStart delayStart = null;
	
	public TranscoderStreamNameGroups()
	{
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream)
	{
		List<TranscoderStreamNameGroup> items = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			// Copying under the lock lets group init and send run without holding it; groups added
			// or removed meanwhile do not affect this pass.
			items.addAll(members.values());	
		}
		
		List<TranscoderStreamNameGroup> itemsToSendLater = new ArrayList<TranscoderStreamNameGroup>();
		
		for(TranscoderStreamNameGroup item : items)
		{
			item.init(liveStreamTranscoder, stream);

			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			item.checkRediness(rediness);
			// A group with no members is neither sent nor deferred.
			if (item.getMemberCount() > 0)
			{
				if (rediness.isReady())
					item.send(liveStreamTranscoder);
				else
					itemsToSendLater.add(item);
			}
		}
		
		// Only groups that are still waiting get a thread; the thread is a daemon and its name
		// carries the transcoder's context string.
		if (itemsToSendLater.size() > 0)
		{
			delayStart = new DelayStart();
			delayStart.setName(FileChunk.toString(61 - 35, "") + liveStreamTranscoder.getContextStr() + "");
			delayStart.setDaemon(true);
			delayStart.groups = itemsToSendLater;
			delayStart.timeoutMs = liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = liveStreamTranscoder;
			delayStart.start();
		}
	}
	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		// Clearing the flag makes the thread exit at its next check, after at most one poll sleep;
		// any groups still waiting are not sent.
		if (delayStart != null)
			delayStart.running = false;
		delayStart = null;
		
		List<TranscoderStreamNameGroup> items = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			items.addAll(members.values());	
		}
		
		for(TranscoderStreamNameGroup item : items)
		{
			item.shutdown(liveStreamTranscoder);
		}
	}
	
	public void addNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		synchronized (lock)
		{
			// A second group with the same name replaces the first, and the group is given this
			// object's lock so both synchronize on one monitor.
			members.put(streamNameGroup.getName(), streamNameGroup);
			streamNameGroup.setLock(lock);
		}
	}

	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		TranscoderStreamNameGroup out = null;
		synchronized (lock)
		{
			// Removal goes by name, so the returned group may be a different instance that was
			// stored under the same name.
			out = members.remove(streamNameGroup.getName());
		}
		return out;
	}

	public TranscoderStreamNameGroup removeNameGroup(String name)
	{
		TranscoderStreamNameGroup out = null;
		synchronized (lock)
		{
			out = members.remove(name);
		}
		return out;
	}

	public TranscoderStreamNameGroup getNameGroup(String name)
	{
		TranscoderStreamNameGroup out = null;
		synchronized (lock)
		{
			out = members.get(name);
		}
		return out;
	}

	public Set<String> getNameGroupNames()
	{
		Set<String> set = new HashSet<String>();
		synchronized (lock)
		{
			set.addAll(members.keySet());
		}
		return set;
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> list = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			list.addAll(members.values());
		}
		return list;
	}
	
	/**
	 * Polling thread that sends deferred groups and removes them from groups once they qualify; it
	 * clears the outer delayStart reference when it ends.
	 */
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> groups = null;
		int pollIntervalMs = 75;
		/**
		 * Overwritten in init with the transcoder's configured delay-start timeout.
		 */
		long timeoutMs = 5000;
		LiveStreamTranscoder transcoder = null;
		boolean running = true;
		
		public void run()
		{
			// Stays -1 until the session has processed enough packets to start the timeout clock.
			long readyTime = -1;
			TranscoderSession session = null;
			long msNow = 0;
			Thread thisThread = null;
			List<TranscoderStreamNameGroup> tempGroups = null;
			
			while(true)
			{
				msNow = System.currentTimeMillis();
				
				// start the timeout clock once the session has processed some media
				if (readyTime < 0)
				{
					session = transcoder.getTranscodingSession();	
					if (session != null)
					{
						// The clock starts when both audio and video have more than 2 packets, or
						// when either has more than 15, which covers single-track streams; for
						// example 20 audio and 0 video starts it.
						if (session.getMediaPacketsAudioProcessed() > 2 && session.getMediaPacketsVideoProcessed() > 2)
							readyTime = msNow;
						else if (session.getMediaPacketsAudioProcessed() > 15 || session.getMediaPacketsVideoProcessed() > 15)
							readyTime = msNow;
					}
				}
				
				// Iterating over a copy lets groups.remove run inside the loop without breaking
				// the iteration.
				tempGroups = new ArrayList<TranscoderStreamNameGroup>();
				tempGroups.addAll(groups);
					
				for(TranscoderStreamNameGroup group : tempGroups)
				{
					TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
					group.checkRediness(rediness);
					
					// A group is sent when fully ready, or once the timeout has passed and it
					// reports a bitrate; with timeoutMs 5000 that happens more than 5000 ms after
					// readyTime.
					if (rediness.isReady() || ((readyTime >= 0 && (msNow - readyTime) > timeoutMs) && rediness.hasBitrate()))
					{
						group.send(transcoder);
						groups.remove(group);
					}
					if (running == false)
						break;
				}

				// After the timeout, each group still waiting is logged as a warning with its
				// readiness and is then abandoned.
				if (readyTime >= 0 && (msNow - readyTime) > timeoutMs)
				{
					for(TranscoderStreamNameGroup group : groups)
					{
						TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
						group.checkRediness(rediness);
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.toString(-4 - 43, "") + transcoder.getContextStr() + Base64.getChars("", 31 * 11) + group.getName() + FileChunk.toString(92 + 96, "") + rediness + "");
					}
					break;
				}
				
				// The thread sleeps only while groups remain and it is still running; otherwise it
				// leaves the loop.
				if (groups.size() > 0 && running)
				{
					try
					{
						thisThread = Thread.currentThread();
						thisThread.sleep(pollIntervalMs);
					}
					catch (Exception e)
					{
					}
				}
				else
					break;
				
				if (running == false)
					break;
			}

			delayStart = null;
		}
	}
}
