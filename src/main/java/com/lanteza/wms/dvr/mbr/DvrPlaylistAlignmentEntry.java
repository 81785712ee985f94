/*
 * Holds one stream's mapping from playlist indices to positions in its store, as a sorted map of
 * items keyed by playlist index, where each item starts either a span of the store or a gap filled
 * by an alternate entry. Lookups use the item at or before the requested index, so each item
 * governs every index up to the next item. The entry also records where its last alignment ended,
 * namely the stop time and index of the last recorded manifest entry and the next playlist index
 * and time, and the owning alignment compares the resulting time deltas across streams to decide
 * whether to recalculate.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Collection;
import java.util.TreeMap;

/**
 * Represents the alignment details for one video stream. Typically there would be multiple instances, one per video stream in a multiple bit rate presentation.
 */
public class DvrPlaylistAlignmentEntry
{
	/**
	 * One item starts at playlistIndex; altEntry is null for a span of the store and non-null for
	 * a gap.
	 */
	public class AlignerItem{
		public long playlistIndex;
		public long storeIndex;
		public long dvrStart;
		public long delta;
		public DvrMbrAlternateEntry altEntry;
		public AlignerItem(long playlistIndex, long storeIndex, long start, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = start;
			this.delta = delta;
			this.altEntry = altEntry;
		}
		public String toString()
		{
			if (altEntry == null)
				return String.format(Base64.getChars("", 7 - 60), playlistIndex, storeIndex, dvrStart, delta);
			return String.format(FileChunk.toString(22 - 4, ""), playlistIndex, dvrStart, delta, altEntry);
		}
	}
	private String streamName;
	private IDvrStreamStore store;
	private long bitRate;
	
	/**
	 * Keyed by playlist index, so adding an item at an existing index replaces the old one.
	 */
	private final TreeMap<Long, AlignerItem> alignerItems = new TreeMap<Long, AlignerItem>();
	private final TreeMap<Long, Long> storeIndexByPlaylistIndex = new TreeMap<Long, Long>();
	
	private IDvrMbrPlaylistAlignment alignment;
	/**
	 * Baseline subtracted in getDeltaSinceLastAlignment; it stays 0 until markLastAlignment or
	 * setLastAlignmentTime sets it.
	 */
	private long lastAlignmentDvrTime = 0;
	private int lastAlignmentStoreIndex = 0;
	private int nextPlaylistIndex = 0;
	private long nextPlaylistDvrTime = 0;

	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment alignment, IDvrStreamStore store, long bitRate)
	{
		this.alignment = alignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public Collection<AlignerItem> getStoreItems()
	{
		return alignerItems.values();
	}
	
	public Long getBitRate()
	{
		return bitRate;
	}
	
	public IDvrStreamStore getStore()
	{
		return store;
	}
	
	public void setLastAlignmentTime(long dvrTime)
	{
		lastAlignmentDvrTime = dvrTime;
	}
	
	/**
	 * Add the specified span of the source store
	 */
	public void addSpan(long playlistIndex, long storeIndex, long start, long delta)
	{
		AlignerItem alignerItem = new AlignerItem(playlistIndex, storeIndex, start, delta, null);
		alignerItems.put(playlistIndex, alignerItem);
		storeIndexByPlaylistIndex.put(start, playlistIndex);
	}
	
	/**
	 * Add a gap using an alternative entry to represent the gap
	 */
	public void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long storeIndex, long start, long delta)
	{
		AlignerItem alignerItem = new AlignerItem(playlistIndex, storeIndex, start, delta, altEntry);
		alignerItems.put(playlistIndex, alignerItem);
		storeIndexByPlaylistIndex.put(start, playlistIndex);
	}

	public boolean hasEntry(long playlistIndex)
	{
		boolean result = false;
		// With a span at 0 and a gap at 10, index 5 yields true, 12 yields false, and -1 yields
		// false because no item precedes it.
		AlignerItem previousEntry = CollectionUtils.floorValue(alignerItems, playlistIndex);
		if (previousEntry != null)
		{
			result = previousEntry.altEntry == null;
		}
		return result;
	}

	
	public boolean hasAlternative(long playlistIndex)
	{
		boolean result = false;
		// Only an item starting exactly at the index counts; with a gap at 10, index 12 yields
		// false.
		AlignerItem previousEntry = alignerItems.get(playlistIndex);
		if (previousEntry != null)
		{
			result = previousEntry.altEntry != null;
		}
		return result;
	}

	/**
	 * Maps a playlist index to a store index using the closest item at or before it; without one the playlist index is returned as is.
	 */
	public long getStoreIndex(long playlistIndex)
	{
		Long previousEntryIndex = CollectionUtils.floorKey(alignerItems, playlistIndex);
		if (previousEntryIndex == null)
		{
			return playlistIndex;
		}
		AlignerItem previousEntry = alignerItems.get(previousEntryIndex);
		// For example, an item at playlist index 10 with store index 4 maps playlist index 13 to 4
		// + 3 = 7.
		return playlistIndex - (previousEntryIndex - previousEntry.storeIndex);
	}

	public long getStoreDelta(long playlistIndex)
	{
		// The delta of the governing item applies to every index it covers, and 0 applies before
		// the first item.
		AlignerItem previousEntry = CollectionUtils.floorValue(alignerItems, playlistIndex);
		if (previousEntry == null)
		{
			return 0;
		}
		return previousEntry.delta;
	}
	
	public long getDeltaSinceLastAlignment(int recordedMasterIndex)
	{
		// Reads the manifest time for the given channel argument and subtracts the time of the
		// last alignment.
		long lastAlignedTime = store.getManifest().getDvrTime(recordedMasterIndex) - lastAlignmentDvrTime;
		return lastAlignedTime;
	}

	public void markLastAlignment(int nextPlaylistIndex, long nextPlaylistDvrTime)
	{
		this.nextPlaylistIndex = nextPlaylistIndex;
		this.nextPlaylistDvrTime = nextPlaylistDvrTime;
		DvrManifestEntry lastRecordedEntry = store.getManifest().getLastRecordedEntry(alignment.getAlignmentType());
		// Without a recorded entry the previous time and store index are kept, though the next
		// playlist fields are still updated.
		if (lastRecordedEntry != null)
		{
			this.lastAlignmentDvrTime = lastRecordedEntry.getStopTimecode();
			this.lastAlignmentStoreIndex = lastRecordedEntry.getIndex();
		}
	}
	
	/**
	 * Determine the last playlist index, or -1 if no segments have been added
	 */
	public long getLastPlaylistIndex()
	{
		if (alignerItems.isEmpty())
		{
			return -1;
		}
		return alignerItems.lastKey();
	}
	
	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}

	public int getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}
	
	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return alignment.getTimeScale();
	}

	@Override
	public String toString()
	{
		String result = FileChunk.toString(31 * 43, "") + bitRate + Base64.getChars("", 63 * 55) + streamName + Base64.getChars("", 523 / 81);
		for(Long playlistIndex : alignerItems.keySet())
		{
			result += String.format(FileChunk.toString(63 * 5, ""), playlistIndex, alignerItems.get(playlistIndex));
		}
		return result;
	}
}
