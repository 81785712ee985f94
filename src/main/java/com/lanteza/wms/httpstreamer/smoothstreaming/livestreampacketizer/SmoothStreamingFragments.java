/*
 * Keeps the live fragments of one media track in two indexes: a sorted map by start timecode and a
 * list in arrival order, plus a running total of their durations. addFragment appends to both
 * indexes, and trim removes the oldest arrivals from both. Readers return fragment bytes, time
 * lists or first and last timecodes. Every access to these structures goes through one lock
 * object, which getLock exposes for callers that need to group calls. Durations and timecodes
 * share one unit, in which getFragmentBytes treats 10,000,000 as one second.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class SmoothStreamingFragments
{
	/**
	 * Sorted by timecode; used for lookups and for first and last fragment queries.
	 */
	private SortedMap<Long, SmoothStreamingFragment> fragmentsByTime = new TreeMap<Long, SmoothStreamingFragment>();
	/**
	 * Arrival order, used by trim so it removes the oldest added fragments, which are not
	 * necessarily the lowest timecodes.
	 */
	private List<FragmentOrderHolder> fragmentOrder = new ArrayList<FragmentOrderHolder>();	
	/**
	 * Sum of the durations of fragments added and not yet trimmed.
	 */
	private long totalDuration = 0;
	private int count = 0;
	private Object lock = new Object();
	/**
	 * trim scales this by 10,000, so the default 30000 becomes 300,000,000 units, which is 30
	 * seconds.
	 */
	private int bufferTargetDuration = 30000;
	private int manifestTargetDuration = 20000;
	private int bufferMinFragmentCount = 3; 
	private int manifestMinFragmentCount = 3;
	private int mediaType = 0;
	private String contextStr = "";
	private long lastTimecode = -1;

	public SmoothStreamingFragments(int mediaType)
	{
		this.mediaType = mediaType;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public void clear()
	{
		synchronized (lock)
		{
			// Both indexes and the total are cleared together so they stay in step.
			fragmentsByTime.clear();
			fragmentOrder.clear();
			totalDuration = 0;
		}
	}
	
	public long getDuration()
	{
		long ret = 0;
		synchronized (lock)
		{
			ret = totalDuration;
		}
		return ret;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		SmoothStreamingMediaInfoAudio audioInfo = null;
		synchronized (lock)
		{
			// Media info comes from the fragment with the earliest timecode; the result is null
			// when no fragments are held.
			if (fragmentsByTime.size() > 0)
				audioInfo = fragmentsByTime.get(fragmentsByTime.firstKey()).getMediaInfoAudio();	
		}
		return audioInfo;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		SmoothStreamingMediaInfoVideo videoInfo = null;
		synchronized (lock)
		{
			if (fragmentsByTime.size() > 0)
				videoInfo = fragmentsByTime.get(fragmentsByTime.firstKey()).getMediaInfoVideo();
		}
		return videoInfo;
	}
	
	public long getLastStopTimecode()
	{
		// The result is -1 when no fragments are held.
		long lastStopTimecode = -1;	
		synchronized (lock)
		{
			if (fragmentsByTime.size() > 0)
				lastStopTimecode = fragmentsByTime.get(fragmentsByTime.lastKey()).getStopTimecode();
		}
		return lastStopTimecode;
	}
	
	public long getLastStartTimecode()
	{
		long lastStartTimecode = -1;	
		synchronized (lock)
		{
			if (fragmentsByTime.size() > 0)
				lastStartTimecode = fragmentsByTime.get(fragmentsByTime.lastKey()).getStartTimecode();	
		}
		return lastStartTimecode;
	}
	
	public long[] getStartStopTimecodes(int trimToFragmentCount)
	{
		long startStopDuration[] = null;
		
		synchronized (lock)
		{
			// Index of the fragment where the reported duration begins; with 5 fragments and
			// trimToFragmentCount 3 it is 2, and a trimToFragmentCount above the size is clamped
			// to 0, covering every fragment.
			int fragmentCount = fragmentsByTime.size() - trimToFragmentCount;
			
			if (fragmentCount < 0)
				fragmentCount = 0;
			
			if (fragmentsByTime.size() > 0)
			{
				SmoothStreamingFragment fragmentList[] = fragmentsByTime.values().toArray(new SmoothStreamingFragment[0]);
				startStopDuration = new long[3];
				startStopDuration[0] = fragmentsByTime.get(fragmentsByTime.firstKey()).getStartTimecode();	// start
				startStopDuration[1] = fragmentsByTime.get(fragmentsByTime.lastKey()).getStopTimecode();	// stop
				// Duration runs from that fragment's start to the last fragment's stop, while
				// start and stop span the whole map; the result is null when the map is empty.
				startStopDuration[2] = startStopDuration[1]-fragmentList[fragmentCount].getStartTimecode();	// duration
			}
		}
		
		return startStopDuration;
	}
	
	public void trim(long timecode)
	{
		synchronized (lock)
		{
			int fragmentCount = fragmentOrder.size();
			// At least bufferMinFragmentCount fragments are kept.
			if (fragmentCount > bufferMinFragmentCount)
			{
				int trimCount = fragmentCount-bufferMinFragmentCount;
				
				for(int ii=0;ii<trimCount;ii++)
				{
					FragmentOrderHolder fragmentOrderHolder = fragmentOrder.get(0);
					// The oldest fragment is dropped only while what remains would still exceed
					// the target; with a target of 300,000,000, a total of 320,000,000 and an
					// oldest fragment of 20,000,000, the remainder is not above the target, so
					// nothing is removed.
					if ((totalDuration - fragmentOrderHolder.fragment.getDuration()) > (bufferTargetDuration * 10000))
					{
						totalDuration -= fragmentOrderHolder.fragment.getDuration();
						fragmentOrder.remove(0);
						fragmentsByTime.remove(fragmentOrderHolder.timecodeKey);	
					}
					else
					{
						break;
					}
				}
				
			}
		
		}
	}
	
	public void addFragment(long timecode, SmoothStreamingFragment fragment)
	{
		synchronized (lock)
		{
			Long key = new Long(timecode);
			// A repeated timecode replaces the map entry, but both fragments stay in the order
			// list and in the total.
			fragmentsByTime.put(key, fragment);
			fragmentOrder.add(new FragmentOrderHolder(key, fragment));
			totalDuration += fragment.getDuration();
		}
		
	}

	public int size()
	{
		int ret = 0;
		synchronized (lock)
		{
			ret = fragmentsByTime.size();
		}
		return ret;
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean trimItem)
	{
		return getFragmentBytes(timecode, trimItem, 0);
	}
	
	public PacketFragmentList getFragmentBytes(long timecode, boolean trimHeader, int durationToleranceSeconds)
	{
		SmoothStreamingFragment fragment = null;

		synchronized (lock)
		{
			Long key = new Long(timecode);
			fragment = fragmentsByTime.get(key);
			// With no exact match and a positive tolerance, the nearest timecode on either side is
			// tried.
			if (fragment == null && durationToleranceSeconds > 0)
			{
				SortedMap<Long, SmoothStreamingFragment>  headMap = fragmentsByTime.headMap(key);
				SortedMap<Long, SmoothStreamingFragment>  tailMap = fragmentsByTime.tailMap(key);
				if (headMap.size() > 0 || tailMap.size() > 0)
				{
					Long nearest = null;
					if (headMap.size() <= 0)
						nearest = (Long)tailMap.firstKey();	
					else if (tailMap.size() <= 0)
						nearest = (Long)headMap.lastKey();				
					else
					{
						Long firstDiff = (Long)tailMap.firstKey();
						Long lastDiff = (Long)headMap.lastKey();
						long firstDiffDelta = Math.abs(timecode-firstDiff.longValue());
						long lastDiffDelta = Math.abs(timecode-lastDiff.longValue());
						// Ties go to the earlier key; for 25,000,000 between 20,000,000 and
						// 30,000,000, both deltas are 5,000,000 and 20,000,000 is chosen.
						if (firstDiffDelta < lastDiffDelta)
							nearest = firstDiff;
						else
							nearest = lastDiff;
					}
					
					if (nearest != null)
					{
						long diffDelta = Math.abs(timecode-nearest.longValue());
						// Integer division truncates to whole seconds, so a gap of 19,999,999
						// units counts as 1 second and passes a tolerance of 1.
						diffDelta /= 10000000L;
						if (diffDelta<=durationToleranceSeconds)
							fragment = fragmentsByTime.get(nearest);
					}
				}
				
			}
		}
		
		// Stays null when no fragment matched.
		PacketFragmentList fragmentList = null;
		if (fragment != null)
		{
			fragmentList = fragment.getFragmentList();

			if (trimHeader)
			{
				// keep only the first packet fragment, without its last 8 bytes
	        	PacketFragmentList trimmedFragmentList = new PacketFragmentList();
				List<IPacketFragment> packetFragmentList = fragmentList.getFragments();
				if (packetFragmentList.size() > 0)
				{
	        		IPacketFragment packetFragment1 = packetFragmentList.get(0);
	        		// A first packet of 8 bytes or fewer, or no packets at all, yields an empty
	        		// list rather than null.
	        		if (packetFragment1.getLen() > 8)
	        		{
		        		PacketFragment packetFragment2 = new PacketFragment(packetFragment1.getBuffer(),packetFragment1.getOffset(),packetFragment1.getLen()-8);
		        		trimmedFragmentList.addPacketFragment(packetFragment2);
	        		}		
				}
				fragmentList = trimmedFragmentList;
			}

		}
		
		return fragmentList;
	}

	public List<long[]> getTimeInfo(long startClipTime, long endClipTime, int maxLen)
	{
		List<long[]> timeInfo = new ArrayList<long[]>();
		
		List<SmoothStreamingFragment> fragmentList = new ArrayList<SmoothStreamingFragment>();
		synchronized(lock)
		{
			Collection<SmoothStreamingFragment> values = this.fragmentsByTime.values();
			// The values are copied under the lock so the trimming below runs without holding it.
			fragmentList.addAll(values);
		}
		
		int cnt = fragmentList.size();
		
		if (startClipTime >= 0)
		{
			// Drops fragments from the front while more than maxLen remain, putting back the first
			// one that stops after startClipTime; with fragments 0-2, 2-4, 4-6, 6-8, maxLen 2 and
			// startClipTime 3, only 0-2 is dropped.
			while(cnt > 0 && cnt > maxLen)
			{
				SmoothStreamingFragment currFragment = fragmentList.remove(0);
				cnt--;

				if (currFragment.getStopTimecode() > startClipTime)
				{
					fragmentList.add(0, currFragment);
					cnt++;

					break;
				}
			}
		}
		
		if (endClipTime >= 0)
		{
			// The same from the end, putting back the first one that starts before endClipTime;
			// with endClipTime 5, the example drops 6-8 and stops at 2-4 and 4-6. A negative clip
			// time skips its pass.
			while(cnt > 0 && cnt > maxLen)
			{
				SmoothStreamingFragment currFragment = fragmentList.remove(cnt-1);
				cnt--;

				if (currFragment.getStartTimecode() < endClipTime)
				{
					fragmentList.add(currFragment);
					cnt++;
					
					break;
				}
				
			}
		}
		
		for(SmoothStreamingFragment fragment : fragmentList)
		{
			long ts[] = new long[2];
			ts[0] = fragment.getStartTimecode();
			ts[1] = fragment.getStopTimecode();
			timeInfo.add(ts);
		}
		
		return timeInfo;
	}
	
	public int getSmoothBufferTargetDuration()
	{
		return bufferTargetDuration;
	}

	public void setSmoothBufferTargetDuration(int targetDuration)
	{
		this.bufferTargetDuration = targetDuration;
	}

	public int getSmoothBufferMinFragmentCount()
	{
		return bufferMinFragmentCount; 
	}
	
	public void setSmoothBufferMinFragmentCount(int minFragmentCount)
	{
		bufferMinFragmentCount=minFragmentCount; 
	}
	
	public int getSmoothManifestTargetDuration()
	{
		return manifestTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int targetDuration)
	{
		this.manifestTargetDuration = targetDuration;
	}
	
	public int getSmoothManifestMinFragmentCount()
	{
		return manifestMinFragmentCount;
	}
	
	public void setSmoothManifestMinFragmentCount(int minFragmentCount)
	{
		manifestMinFragmentCount = minFragmentCount;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	class FragmentOrderHolder
	{
		/**
		 * Carries the map key with the fragment so trim can remove the same entry from the sorted
		 * map.
		 */
		Long timecodeKey = null;
		SmoothStreamingFragment fragment = null;
		
		public FragmentOrderHolder(Long timecodeKey, SmoothStreamingFragment fragment)
		{
			super();
			this.timecodeKey = timecodeKey;
			this.fragment = fragment;
		}
		
	}

}
