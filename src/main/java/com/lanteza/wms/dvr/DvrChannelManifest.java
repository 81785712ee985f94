/*
 * Keeps a catalog of DVR manifest entries in two sorted maps, one keyed by entry index and one by
 * start timecode, so callers can find entries by sequence number or by time. Entries arrive
 * through addToManifest and leave through purge and remove, which change both maps together while
 * holding the instance lock. "Recorded" queries read every non-negative or time-matching entry,
 * while "live" queries begin at firstIndex or floorStartTime, which purge or deserialize set. When
 * supportsPlaylistShorter is on, live queries also hide the newest shortenBy indices. serialize
 * and deserialize move the settings and entries through one binary layout, and most queries return
 * new lists or maps, logging failures and returning empty or default results.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/*
 @summary Instances of this class hold a catalog of DvrManifestEntry instances, organized by index and time
 */
public class DvrChannelManifest implements IDvrChannelManifest
{
	/**
	 * Class key passed to WMSLoggerFactory for every log message in this file.
	 */
	private final static Class<DvrChannelManifest> logClass = DvrChannelManifest.class;

	// for debugging
	protected static final boolean debugManifest = false;

	/**
	 * Keyed by each entry's start timecode, so a second entry with the same start time replaces
	 * the first in this map only; it must change together with indexMap.
	 */
	private final TreeMap<Long, DvrManifestEntry> entriesByTime = new TreeMap<Long, DvrManifestEntry>();
	/**
	 * Keyed by entry index; lastKey is the newest index, and live windows are worked out from the
	 * ends of this map.
	 */
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();

	/**
	 * Stop timecode of the entry most recently passed to putEntry, or the value given to
	 * setDvrTime, whichever came last.
	 */
	protected long dvrTime = 0;
	protected int type;
	protected boolean supportsPlaylistShorter = false;
	protected String contextStr = "";

	/**
	 * Count of entries before the live start that purge keeps; for example, 10 keeps indices 11 to
	 * 20 when the live start is 21.
	 */
	private int retainCount = 10;
	/**
	 * Count of newest indices hidden from live queries and from getLastLiveEntry, applied only
	 * when supportsPlaylistShorter is true.
	 */
	private int shortenBy = 2;
	/**
	 * First live index, set by purge to its argument plus one and restored by deserialize; it
	 * stays 0 until then.
	 */
	private int firstIndex = 0;
	/**
	 * dvrStart of the entry at firstIndex; live time queries never return entries starting before
	 * it.
	 */
	private long floorStartTime = 0;

	/**
	 * Stores the window settings that purge, the live queries and serialize read later.
	 */
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int retainCount, int shortenBy)
	{
		this.type = type;
		this.retainCount = retainCount;
		this.shortenBy = shortenBy;
		this.supportsPlaylistShorter = supportsPlaylistShorter;

		if (!debugManifest && !supportsPlaylistShorter)
			shortenBy = 0;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	/**
	 * Registers the entry under its own index and start timecode; an existing key in either map is
	 * overwritten in that map.
	 */
	public void addToManifest(DvrManifestEntry e)
	{
		Long startTime = e.getStartTimecode();
		Integer index = e.getIndex();
		putEntry(index, startTime, e);
	}

	private final void putEntry(final Integer index, final Long startTime, final DvrManifestEntry e)
	{
		// Both puts and the dvrTime update happen under one lock, so synchronized readers never
		// see the entry in only one map.
		synchronized (this)
		{
			indexMap.put(index, e);
			entriesByTime.put(startTime, e);
			// Follows the entry just added, even when it is older than entries already present.
			dvrTime = e.getStopTimecode();
		}
	}

	/*  @summary Retains entries specific in the index range [FirstLiveIndex-retainCount, firstIndex]
		and removes all entries with indices < FirstLiveIndex-retainCount
	 */
	public synchronized List<DvrManifestEntry> purge(int firstIndex)
	{
		// Returns the entries it removed; the list is empty when nothing qualifies or when an
		// exception is caught below.
		List<DvrManifestEntry> removedEntries = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange rangeToRemove = new DvrManifestEntryRange(type);
		// find index of first non-live entry starting from firstIndex=FirstLiveIndex-keep  and going forward
		// find the deletion window limit starting from firstIndex and going backward to FirstRecordedIndex
		try
		{
			// firstKey throws NoSuchElementException on an empty map; the catch below logs it and
			// the empty list is returned.
			int actualFirstIndexInMap = indexMap.firstKey();
			// The live start becomes the argument plus one; for example purge(20) sets firstIndex
			// to 21.
			this.firstIndex = firstIndex + 1;
			DvrManifestEntry entry = indexMap.get(this.firstIndex);
			// With no entry at the new live start, floorStartTime and the maps stay as they are,
			// though firstIndex has already moved.
			if (entry != null)
			{
				floorStartTime = entry.dvrStart;

				// With firstIndex 21 and retainCount 10 this gives 10, so indices from the oldest
				// key through 10 are removed and 11 to 20 stay.
				int endIndex = this.firstIndex - retainCount - 1;

				// If the oldest stored index is above endIndex, nothing is old enough to drop; for
				// example first key 15 against endIndex 10.
				if (endIndex < actualFirstIndexInMap)
					return removedEntries;

				endIndex = Math.max(endIndex, actualFirstIndexInMap);
				rangeToRemove = new DvrManifestEntryRange(type, actualFirstIndexInMap, endIndex);

				// remove clears each index in the range from both maps.
				removedEntries = remove(rangeToRemove);
			}
		}
		catch (Exception e)
		{
			// Logs the manifest context, type and requested index along with the exception
			// message.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 6 - -59), FileChunk.toString(127 - 87, ""), contextStr, type, firstIndex, e.getMessage()), e);
			e.printStackTrace();
		}

		return removedEntries;
	}
	/*
	@summary Removes all entries specific in the given range from all maps
 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range)
	{
		// Walks the inclusive index range and deletes each present entry from both maps, returning
		// the deleted entries in index order.
		List<DvrManifestEntry> removedEntries = new ArrayList<DvrManifestEntry>();
		// Only the first missing index is remembered, so one warning covers any number of gaps in
		// a call.
		boolean hadGap = false;
		int gapIndex = -1;
		try
		{
			// A null or empty range removes nothing.
			if (range == null || range.isEmpty())
				return removedEntries;
			synchronized (this)
			{
				int siter = range.getStartIndex();
				int eiter = range.getEndIndex();
				// Both ends are inclusive; a range of 5 to 10 visits six indices.
				for (int it = siter; it <= eiter; it++)
				{
					// check if entry exists with the index of "next"
					DvrManifestEntry nextEntry = indexMap.get(it);
					if (nextEntry != null)
					{
						removedEntries.add(nextEntry);
						// removeEntry re-acquires the same lock, which Java monitors allow, and
						// clears both maps using the entry's own keys.
						removeEntry(nextEntry);
					}
					else
					{
						if (!hadGap)
						{
							// The gap warning logged after the loop reports this index with the
							// range bounds.
							gapIndex = it;
							hadGap = true;
						}
					}
				}
				// report gaps
				if (hadGap)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 19 * 3), FileChunk.toString(61 - 57, ""), contextStr, gapIndex, siter, eiter));

			}// synchronized

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(-41 - 60, ""), Base64.getChars("", 5 - -33), contextStr, e.getMessage()), e);
		}
		return removedEntries;
	}

	/**
	 * Deletes by the entry's own index and start timecode, so both maps change even when called
	 * outside remove; null is ignored.
	 */
	private final void removeEntry(final DvrManifestEntry e)
	{
		try
		{
			if (e == null)
				return;
			synchronized (this)
			{
				int index = e.getIndex();
				long startTime = e.getStartTimecode();

				indexMap.remove(index);
				entriesByTime.remove(startTime);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(48 - 19, ""), Base64.getChars("", 1 - 15), contextStr, e, ex.getMessage()), ex);
		}
	}

	/**
	 * Checks only the time map; indexMap can still hold entries whose start time was overwritten
	 * there.
	 */
	public boolean isEmpty()
	{
		return entriesByTime.isEmpty();
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * The next addToManifest replaces this value with that entry's stop timecode.
	 */
	public void setDvrTime(long timeUTC)
	{
		this.dvrTime = timeUTC;
	}

	/**
	 * Returns 0 for an empty manifest, which is the same value as a stored index of 0.
	 */
	public int getLastRecordedIndex()
	{
		if (indexMap.isEmpty())
			return 0;

		return indexMap.lastKey();
	}

	/**
	 * Collects every entry with a non-negative index in ascending index order, ignoring
	 * firstIndex; serialize writes exactly this list.
	 */
	public List<DvrManifestEntry> getRecordedEntries()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				Collection<DvrManifestEntry> c = getRecordedIndexMap().values();
				entries.addAll(c);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(455 / 105, ""), Base64.getChars("", -20 - -51), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entries;
	}

	/*
	 * This function is meant to return entries within the specified index range
	 */
	public List<DvrManifestEntry> getRecordedEntriesInRange(int iter, int eiter)
	{
		// Collects entries with indices from iter through eiter inclusive; an inverted range
		// yields an empty list.
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				Collection<DvrManifestEntry> c = getIndexRange(iter, eiter).values();
				entries.addAll(c);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(1412 / 223, ""), FileChunk.toString(-44 + 64, ""), contextStr, type, iter, eiter, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entries;
	}

	/**
	 * Read-only view backed by indexMap, so later additions and removals show through it.
	 */
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		return Collections.unmodifiableMap(indexMap);
	}

	/**
	 * Exact match only; returns null when no entry starts at precisely timeKeyUTC.
	 */
	public DvrManifestEntry getRecordedEntryByTimeKey(long timeKeyUTC)
	{
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			entry = entriesByTime.get(timeKeyUTC);
		}
		return entry;
	}

	/**
	 * Returns the exact match, otherwise the entry with the greatest earlier start; with starts 0,
	 * 6000 and 12000, a time of 7000 finds the 6000 entry. headMap(...).lastKey throws when
	 * nothing starts earlier, and that case yields null.
	 */
	private final DvrManifestEntry findEntryByTime(long timeKeyUTC)
	{
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			try
			{
				entry = entriesByTime.get(timeKeyUTC);
				if (entry == null)
				{
					Long key = entriesByTime.headMap(timeKeyUTC).lastKey();
					entry = entriesByTime.get(key);
				}
			}
			catch (Exception e)
			{}
		}
		return entry;
	}

	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			try
			{
				entry = indexMap.get(index);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 47 * 17), Base64.getChars("", 5 * 11), contextStr, type, index, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entry;
	}

	/**
	 * Returns the latest entry starting before timestamp, or at it when inclusive is true; null if
	 * none does. With starts 0 and 6000, timestamp 6000 returns the 0 entry unless inclusive.
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timestamp, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> e = null;
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			try
			{
				e = this.getEntriesBeforeTime(timestamp, inclusive);
				if (!e.isEmpty())
				{
					Long key = e.lastKey();
					entry = e.get(key);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 63 * 63), Base64.getChars("", 56 + 9), contextStr, type, timestamp, ex.getMessage()), ex);
				ex.printStackTrace();
			}
		}
		return entry;
	}

	/**
	 * Every entry starting at or after timestamp, in start-time order, regardless of the live
	 * window.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long timestamp)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				Collection<DvrManifestEntry> c = getRecordedTimeMapTail(timestamp, true).values();
				entries.addAll(c);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 53 - -9), Base64.getChars("", 22 - 13), contextStr, type, timestamp, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entries;
	}

	/**
	 * Entries starting in the half-open span from timestamp up to but not including timestamp2.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long timestamp, long timestamp2)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				Collection<DvrManifestEntry> c = getRecordedTimeSubMap(timestamp, true, timestamp2, false).values();
				entries.addAll(c);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(21 * 27, ""), Base64.getChars("", 51 - 53), contextStr, type, timestamp, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entries;
	}

	/**
	 * TreeMap.subMap includes startTime and excludes stopTime, so the flags adjust only those two
	 * keys; start after stop gives an empty map instead of the IllegalArgumentException subMap
	 * would throw.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTime, boolean startInclusive, long stopTime, boolean stopInclusive)
	{
		SortedMap<Long, DvrManifestEntry> subMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				if (startTime <= stopTime)
				{
					subMap.putAll(entriesByTime.subMap(startTime, stopTime));
					if (!startInclusive)
						if (subMap.containsKey(startTime))
							subMap.remove(startTime);
					if (stopInclusive)
					{
						DvrManifestEntry entry = entriesByTime.get(stopTime);
						if (entry != null)
						{
							subMap.put(stopTime, entry);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(527 / 168, ""), Base64.getChars("", 27 - 15), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return subMap;
	}

	//gets entries starting at timestamp, but never more than limit
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long timestamp, int limit)
	{
		// The result is a view on a new local list, so trimming it does not touch the manifest. A
		// negative limit makes subList throw, which is logged, and the empty list is returned.
		List<DvrManifestEntry> subList = new ArrayList<DvrManifestEntry>();
		// filter through the submap and return the results
		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> list = getRecordedEntries(timestamp);
				int size = list.size();
				subList = list.subList(0, Math.min(size, limit));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 21 * 49), FileChunk.toString(1588 / 244, ""), contextStr, type, timestamp, limit, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return subList;
	}

	/**
	 * Measured from the start of getFirstEntry, which is the live start once purge has run, to the
	 * stop of the newest entry; for example 1000 to 61000 gives 60000. Returns -1 when either
	 * entry is missing.
	 */
	public long getRecordedDuration()
	{
		long duration = -1;
		synchronized (this)
		{
			try
			{
				DvrManifestEntry fe = getFirstEntry();
				DvrManifestEntry le = getLastRecordedEntry();
				if (fe != null && le != null)
					duration = le.getStopTimecode() - fe.getStartTimecode();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(532 / 93, ""), Base64.getChars("", 115 + 96), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return duration;
	}

	/**
	 * Like getRecordedDuration but ending at getLastLiveEntry, so it returns -1 when the index
	 * shortenBy below the newest is absent.
	 */
	public long getLiveDuration()
	{
		long duration = -1;
		synchronized (this)
		{
			try
			{
				DvrManifestEntry fe = getFirstEntry();
				DvrManifestEntry le = getLastLiveEntry();
				if (fe != null && le != null)
					duration = le.getStopTimecode() - fe.getStartTimecode();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 104 - 50), FileChunk.toString(38 + 4, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return duration;
	}

	/**
	 * Returns the stored start time nearest to timestamp, or timestamp itself when the manifest is
	 * empty.
	 */
	public long getClosestStartTime(long timestamp)
	{
		synchronized (this)
		{
			try
			{
				if (entriesByTime.isEmpty())
					return timestamp;

				long i = timestamp;

				// These defaults hold when no start time lies at or after timestamp, or none lies
				// below it, since the lookups then throw and are ignored.
				long upper = entriesByTime.lastKey();
				try
				{
					upper = entriesByTime.tailMap(timestamp).firstKey();
				}
				catch (Exception e)
				{}
				long lower = entriesByTime.firstKey();
				try
				{
					lower = entriesByTime.headMap(timestamp).lastKey();
				}
				catch (Exception e)
				{}
				long upperDiff = Math.abs(timestamp - upper);
				long lowerDiff = Math.abs(timestamp - lower);
				// Ties go to the later start; with starts 0 and 6000, timestamp 2000 gives 0 but
				// 3000 gives 6000, and an exact match has upperDiff 0 and returns itself.
				if (upperDiff != 0 && upperDiff > lowerDiff)
					i = lower;
				else
					i = upper;
				return i;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 56 - 42), FileChunk.toString(481 / 70, ""), contextStr, type, timestamp, e.getMessage()), e);
				e.printStackTrace();
			}
			return timestamp;
		}

	}

	/**
	 * Entries from firstIndex up to the newest, minus shortenBy trailing entries when shortening
	 * is on.
	 */
	public List<DvrManifestEntry> getLiveEntries()
	{
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				Collection<DvrManifestEntry> c = getLiveIndexMap().values();
				entryList.addAll(c);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(35 + 66, ""), FileChunk.toString(35 * 15, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entryList;
	}

	/**
	 * Same window as getLiveEntries but starting at the given index rather than firstIndex.
	 */
	public List<DvrManifestEntry> getLiveTailEntries(int index)
	{
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				Collection<DvrManifestEntry> c = getLiveIndexTail(index).values();
				entryList.addAll(c);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 118 + 92), FileChunk.toString(1003 / 252, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entryList;
	}

	/**
	 * Counts live entries starting at or after the later of timestamp and floorStartTime.
	 */
	public int getNumberLiveEntries(long timestamp)
	{
		synchronized (this)
		{
			return getLiveTimeTail(timestamp, true).size();
		}
	}

	/**
	 * Counts live entries starting in the half-open span from timestamp to timestamp2, clamped
	 * below at floorStartTime.
	 */
	public int getNumberLiveEntries(long timestamp, long timestamp2)
	{
		synchronized (this)
		{
			return getLiveTimeSubMap(timestamp, true, timestamp2, false).size();
		}
	}

	/**
	 * Counts all entries starting at or after timestamp, without the live floor or shortening.
	 */
	public int getNumberRecordedEntries(long timestamp)
	{
		synchronized (this)
		{
			return getRecordedTimeMapTail(timestamp, true).size();
		}
	}

	/**
	 * Counts all entries starting from timestamp up to but not including timestamp2.
	 */
	public int getNumberRecordedEntries(long timestamp, long timestamp2)
	{
		synchronized (this)
		{
			return getRecordedTimeSubMap(timestamp, true, timestamp2, false).size();
		}
	}

	/**
	 * Live entries starting at or after the later of timestamp and floorStartTime, in start-time
	 * order.
	 */
	public List<DvrManifestEntry> getLiveEntries(long timestamp)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				Collection<DvrManifestEntry> c = getLiveTimeTail(timestamp, true).values();
				entries.addAll(c);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 37 * 21), FileChunk.toString(66 + 121, ""), contextStr, type, timestamp, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entries;
	}

	/**
	 * Caps getLiveEntries at limit entries, taken from the earliest start; the list is a view on a
	 * new local list.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long timestamp, int limit)
	{
		List<DvrManifestEntry> subList = new ArrayList<DvrManifestEntry>();
		// filter through the submap and return the results
		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> list = getLiveEntries(timestamp);
				int size = list.size();
				subList = list.subList(0, Math.min(size, limit));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(15 - 8, ""), Base64.getChars("", 512 / 151), contextStr, type, timestamp, limit, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return subList;
	}

	/**
	 * Picks the later of the purge point and the oldest key; firstIndex 21 with oldest key 11
	 * gives 21. firstKey throws on an empty map, so callers check for entries first, as
	 * getFirstEntry does.
	 */
	public int getFirstIndex()
	{
		return Math.max(firstIndex, indexMap.firstKey());
	}

	/**
	 * Can return null even when entries exist, if the chosen first index has no entry.
	 */
	public DvrManifestEntry getFirstEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;
			int iter = getFirstIndex();
			return indexMap.get(iter);
		}
	}

	/**
	 * With newest index 50 and shortenBy 2 this looks up index 48; a gap at that index gives null.
	 */
	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;

			int iter = indexMap.lastKey();
			// subtract shortenBy to find the end of the live playlist
			if (supportsPlaylistShorter)
				iter -= shortenBy;
			return indexMap.get(iter);
		}
	}

	// returns actual last whether or not it is 'live'
	public DvrManifestEntry getLastRecordedEntry()
	{
		// Ignores shortenBy and returns the entry with the highest index, or null when empty.
		synchronized (this)
		{
			if (!indexMap.isEmpty())
			{
				return indexMap.get(indexMap.lastKey());
			}
			else
			{
				return null;
			}

		}
	}

	/**
	 * Index range of live entries that have fully ended before timestamp; taking indices from the
	 * first and last start times relies on index order matching time order.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timestamp)
	{
		// consider the live set of entries
		SortedMap<Long, DvrManifestEntry> subMap = getLiveEntriesBeforeTime(timestamp);
		if (subMap.isEmpty())
			return new DvrManifestEntryRange(type);

		// within this subset, get the range of indices for the entries 
		int firstIndex = subMap.get(subMap.firstKey()).index;
		int lastIndex = subMap.get(subMap.lastKey()).index;
		return new DvrManifestEntryRange(type, firstIndex, lastIndex);
	}

	/**
	 * With skip set, the earliest qualifying entry is also dropped, so at least two are needed or
	 * an empty range comes back.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timestamp, boolean skip)
	{
		// consider the live set of entries
		SortedMap<Long, DvrManifestEntry> subMap = getLiveEntriesBeforeTime(timestamp);
		if (subMap.isEmpty() || skip && subMap.size() < 2)
			return new DvrManifestEntryRange(type);
		if (skip)
			subMap.remove(subMap.firstKey());
		// within this subset, get the range of indices for the entries 
		int firstIndex = subMap.get(subMap.firstKey()).index;
		int lastIndex = subMap.get(subMap.lastKey()).index;
		return new DvrManifestEntryRange(type, firstIndex, lastIndex);
	}

	/*
	 * Get a map of entries (keyed by the entry start time) up to timestamp.
	 * This result includes the last entry that contains the timestamp 
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long timestamp, boolean inclusive)
	{
		// headMap excludes timestamp itself, so the inclusive flag is the only way an entry
		// starting exactly at timestamp gets in.
		SortedMap<Long, DvrManifestEntry> liveEntries = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				liveEntries.putAll(entriesByTime.headMap(timestamp));
				if (inclusive)
				{
					DvrManifestEntry entry = entriesByTime.get(timestamp);
					if (entry != null)
						liveEntries.put(timestamp, entry);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(35 * 5, ""), Base64.getChars("", -85 + 87), contextStr, type, timestamp, inclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return liveEntries;
	}

	/*
	 * Get a map of entries (keyed by the entry start time) starting at timestamp.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long timestamp, boolean inclusive)
	{
		// tailMap already includes timestamp, so only the non-inclusive case needs a removal.
		SortedMap<Long, DvrManifestEntry> tailMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				tailMap.putAll(entriesByTime.tailMap(timestamp));
				if (!inclusive)
					if (tailMap.containsKey(timestamp))
						tailMap.remove(timestamp);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(17 * 29, ""), FileChunk.toString(789 / 193, ""), contextStr, type, timestamp, inclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return tailMap;
	}

	/*
	 * Get a map of entries (keyed by index) within the inclusive index range [iter, eiter]
	 */
	private final SortedMap<Integer, DvrManifestEntry> getIndexRange(int iter, int eiter)
	{
		// subMap excludes eiter, so the entry at eiter is added explicitly to make the range
		// inclusive.
		SortedMap<Integer, DvrManifestEntry> subMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				if (iter <= eiter)
				{
					subMap.putAll(indexMap.subMap(iter, eiter));
					DvrManifestEntry entry = indexMap.get(eiter);
					if (entry != null)
						subMap.put(eiter, entry);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 110 + 13), Base64.getChars("", 5 * 33), contextStr, type, iter, eiter, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return subMap;
	}

	/**
	 * tailMap(0) copies every non-negative index, so entries with negative indices never count as
	 * recorded.
	 */
	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> subMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				subMap.putAll(indexMap.tailMap(0));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 57 * 55), Base64.getChars("", 23 - 20), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return subMap;
	}

	/**
	 * Only the last entry is checked against timestamp; earlier entries are taken to have stopped
	 * before the next one starts. With entries 0 to 6000 and 6000 to 12000, timestamp 10000 keeps
	 * just the first.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveEntriesBeforeTime(long timestamp)
	{
		synchronized (this)
		{
			SortedMap<Long, DvrManifestEntry> liveEntries = getTimeRangeEntries(timestamp, false);

			try
			{
				if (!liveEntries.isEmpty())
				{
					// filter any entries that end after timestamp
					Long ts = liveEntries.lastKey();
					DvrManifestEntry e = liveEntries.get(ts);
					if (e.getStopTimecode() >= timestamp)
						liveEntries.remove(ts);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(-20 - -55, ""), FileChunk.toString(11 * 63, ""), contextStr, type, timestamp, e.getMessage()), e);
				e.printStackTrace();
			}

			return liveEntries;
		}
	}

	/**
	 * The start is raised to floorStartTime, so nothing before the live start appears; the
	 * non-inclusive removal targets that raised key.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeTail(long timestamp, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> tailMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				long timeKey = Math.max(floorStartTime, timestamp);
				tailMap.putAll(entriesByTime.tailMap(timeKey));
				if (!inclusive)
					if (tailMap.containsKey(timeKey))
						tailMap.remove(timeKey);
				if (supportsPlaylistShorter)
					trimLiveEntries(tailMap);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 15 * 21), FileChunk.toString(63 * 27, ""), contextStr, type, timestamp, inclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return tailMap;
	}

	/*
	 * Get a map of entries (keyed by the entry start time) up to timestamp.
	 * This result includes the last entry that contains the timestamp 
	 */
	private final SortedMap<Long, DvrManifestEntry> getTimeRangeEntries(long timestamp, boolean inclusive)
	{
		// Copies entries starting from floorStartTime up to timestamp, then applies live trimming;
		// a timestamp below the floor gives an empty map.
		SortedMap<Long, DvrManifestEntry> subMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				if (floorStartTime <= timestamp)
				{
					subMap.putAll(entriesByTime.subMap(floorStartTime, timestamp));
					if (inclusive)
					{
						DvrManifestEntry entry = entriesByTime.get(timestamp);
						if (entry != null)
							subMap.put(timestamp, entry);
					}
				}

				if (supportsPlaylistShorter)
					trimLiveEntries(subMap);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(35 + 73, ""), FileChunk.toString(51 * 35, ""), contextStr, type, timestamp, inclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return subMap;
	}

	/*
	 * Get an entry map (keyed by entry start time) within a time range
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long startTime, boolean startInclusive, long stopTime, boolean stopInclusive)
	{
		// The lower bound is raised to floorStartTime before building the half-open span, and live
		// trimming runs on the result.
		SortedMap<Long, DvrManifestEntry> subMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				long timeKey = Math.max(floorStartTime, startTime);
				if (timeKey <= stopTime)
				{
					subMap.putAll(entriesByTime.subMap(timeKey, stopTime));
					if (!startInclusive)
						if (subMap.containsKey(startTime))
							subMap.remove(startTime);
					if (stopInclusive)
					{
						DvrManifestEntry entry = entriesByTime.get(stopTime);
						if (entry != null)
							subMap.put(stopTime, entry);
					}
				}

				if (supportsPlaylistShorter)
					trimLiveEntries(subMap);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 828 / 145), FileChunk.toString(94 - 49, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return subMap;
	}

	/**
	 * Steps back shortenBy indices from the newest and drops each one's dvrStart key from the map;
	 * with newest 50 and shortenBy 2, indices 50 and 49 are tried. Missing indices still use up a
	 * step.
	 */
	private final void trimLiveEntries(SortedMap<Long, DvrManifestEntry> map)
	{
		if (CollectionUtils.isEmpty(indexMap))
			return;
		int currentIndex = indexMap.lastKey();
		for (int i = 0; i < this.shortenBy && !map.isEmpty(); i++)
		{
			DvrManifestEntry e = indexMap.get(currentIndex);
			if (e != null)
			{
				long ts = e.dvrStart;
				if (map.containsKey(ts))
					map.remove(ts);
			}
			currentIndex--;
		}
	}

	/*
	 *  Starting at firstIndex, collect the live entries
	 */
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		// Before any purge firstIndex is 0, so this covers every non-negative index.
		return getLiveIndexTail(firstIndex);
	}

	/**
	 * Unlike trimLiveEntries, this drops the shortenBy highest keys actually present, so gaps near
	 * the end do not shorten the cut.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexTail(int index)
	{
		SortedMap<Integer, DvrManifestEntry> subMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				subMap.putAll(indexMap.tailMap(index));
				// trim the tail to the correct live playlist window
				if (supportsPlaylistShorter)
				{
					for (int i = 0; i < shortenBy && !subMap.isEmpty(); i++)
					{
						subMap.remove(subMap.lastKey());
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 334 / 89), FileChunk.toString(9 - 11, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return subMap;
	}

	/**
	 * Writes a version byte, type, shortenBy, retainCount, the shortening flag, firstIndex,
	 * floorStartTime, an entry count, then each entry as a length and its bytes; deserialize reads
	 * the fields in this same order.
	 */
	public void serialize(java.io.DataOutputStream stream, boolean removeEntries)
	{
		try
		{
			stream.writeByte(1);
			stream.writeInt(type);
			stream.writeInt(this.shortenBy);
			stream.writeInt(this.retainCount);
			stream.writeByte(supportsPlaylistShorter ? 1 : 0);
			stream.writeInt(firstIndex);
			stream.writeLong(floorStartTime);

			// Writes the header with a count of zero, so a reader restores the settings without
			// any entries.
			if (removeEntries)
			{
				stream.writeInt(0);
				return;
			}

			// Only recorded entries are written, so entries with negative indices are not written.
			Collection<DvrManifestEntry> entryCollection = getRecordedEntries();
			if (entryCollection != null && !entryCollection.isEmpty())
			{
				stream.writeInt(entryCollection.size());
				for (DvrManifestEntry e : entryCollection)
				{
					byte bytes[] = e.serialize();
					stream.writeInt(bytes.length);
					stream.write(bytes);
				}
			}
			else
			{
				stream.writeInt(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 2 + 2) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * DataOutputStream passes writes straight to the byte array stream, so the array is complete
	 * once serialize returns.
	 */
	public byte[] serialize(boolean removeEntries)
	{
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		java.io.DataOutputStream dataOutputStream = new java.io.DataOutputStream(byteOutputStream);
		serialize(dataOutputStream, removeEntries);
		return byteOutputStream.toByteArray();
	}

	public void deserialize(byte[] bytes)
	{
		// ByteBuffer defaults to big-endian, matching the byte order DataOutputStream writes.
		ByteBuffer b = ByteBuffer.wrap(bytes);
		deserialize(b);
		b = null;
	}

	/**
	 * Entries are added to whatever the maps already hold, and each one moves dvrTime. The
	 * settings are assigned only after every entry is read, so a failure partway leaves those
	 * entries added but the settings unchanged.
	 */
	public void deserialize(ByteBuffer b)
	{
		try
		{
			// The version byte is read only to move past it; its value is not examined.
			byte formatType = b.get();
			int _type = b.getInt();
			int _shortenBy = b.getInt();
			int _retainCount = b.getInt();
			byte slice = b.get();
			int _firstIndex = b.getInt();
			long _floorStartTime = b.getLong();

			int n = b.getInt();
			DvrManifestEntry entry;
			for (int i = 0; i < n; i++)
			{
				int len = b.getInt();
				byte[] bytes = null;
				// A zero-length record is skipped but still counts toward n.
				if (len > 0)
				{
					bytes = new byte[len];
					b.get(bytes, 0, len);
					entry = DvrManifestEntryFactory.deserialize(bytes);
					addToManifest(entry);
				}
			}
			this.type = _type;
			this.firstIndex = _firstIndex;
			this.floorStartTime = _floorStartTime;
			this.supportsPlaylistShorter = slice != 0;
			this.shortenBy = _shortenBy;
			this.retainCount = _retainCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(59 * 37, "") + b.capacity() + "" + b.position() + Base64.getChars("", 19 * 45) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Moves time back to the start of the entry containing or preceding it; time 7000 with an
	 * entry spanning 6000 to 12000 gives 6000, and it stays unchanged when nothing starts at or
	 * before it.
	 */
	public long expandStartTime(long time)
	{
		long tstamp = time;
		synchronized (this)
		{
			DvrManifestEntry e = findEntryByTime(time);
			if (e != null)
				tstamp = e.getStartTimecode();
		}
		return tstamp;
	}

	/**
	 * Moves time to the stop of the same entry expandStartTime finds; time 7000 with an entry
	 * spanning 6000 to 12000 gives 12000.
	 */
	public long expandEndTime(long time)
	{
		long tstamp = time;
		synchronized (this)
		{
			DvrManifestEntry e = findEntryByTime(time);
			if (e != null)
				tstamp = e.getStopTimecode();
		}
		return tstamp;
	}
}
