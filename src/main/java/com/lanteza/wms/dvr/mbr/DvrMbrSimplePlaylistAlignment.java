/*
 * Keeps one alignment entry per recorded stream of a multiple-bit-rate set and maps a playlist
 * index on one stream to a recorded entry, which may come from another stream. The constructor
 * pairs bit rates with stores by position, registers this object as a recording listener on each
 * store's DVR manager, copies DVR properties from the first application instance found, and
 * chooses the time scale. Entries arrive through add, and DvrMbrSimpleAlignmentResolver rebuilds
 * them when recalculateAlignment runs. getAlignedEntryByIndex recalculates first if the index lies
 * past an entry's range, then falls back to neighbouring bit rates when the stream's own slot is a
 * gap or has no recorded entry. timeReset recalculates when the entries' times since their last
 * alignment drift apart.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrMbrSimplePlaylistAlignment implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrSimplePlaylistAlignment> logClass = DvrMbrSimplePlaylistAlignment.class;

	/**
	 * The minimum gap size used when aligning on packet time.
	 */
	private int minimumPacketTimeGapSize = 100;	
	/**
	 * The minimum gap size used when aligning on UTC time.
	 */
	private int minimumUtcGapSize = 750;

	/**
	 * Both maps hold the same entries and add writes to both; the bit-rate map iterates in
	 * ascending bit rate, which getAlignmentsBefore and getAlignmentsAfter depend on.
	 */
	private final HashMap<String, DvrPlaylistAlignmentEntry> entriesByStreamName = new HashMap<String, DvrPlaylistAlignmentEntry>();
	private final TreeMap<Long, DvrPlaylistAlignmentEntry> entriesByBitRate = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	/**
	 * Filled only in the constructor and read by the bit-rate queries, so it lists every store
	 * even before any alignment entry has been added.
	 */
	TreeMap<Long, IDvrStreamStore> storesByBitRate = new TreeMap<Long, IDvrStreamStore>();
	
	/**
	 * Passed as the channel argument to getRecordedEntryByIndex and getDeltaSinceLastAlignment;
	 * starts at 9 and becomes 8 if any store lacks video.
	 */
	private int alignmentType = 9;	
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;

	private String id;
	private boolean debugLogging = false;
	private boolean alignmentLogging = false;
	private WMSProperties properties = new WMSProperties();
	
	public DvrMbrSimplePlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		int bitRateIndex = 0;
		for(Long bitRate : bitRates)
		{
			// Stores are paired with bit rates by list position, so stores must have at least as
			// many elements as bitRates; a repeated bit rate keeps only the later store.
			storesByBitRate.put(bitRate, stores.get(bitRateIndex++));
		}

		// The id is derived from the stores in ascending bit-rate order.
		id = DvrMbrAlignmentManager.determineId(storesByBitRate.values());

		for (IDvrStreamStore store : stores)
		{
			// Registration is what lets timeReset, and through it recalcIfNeeded, run when any
			// store's time resets.
			store.getDvrManager().addDvrRecordingListener(this);
		}
		

		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : stores)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();
			// One store without video is enough to switch the alignment type for the whole set.
			if (!store.hasVideo())
			{
				alignmentType = 8;
			}
		}
		if (appInstance != null)
		{
			WMSProperties appInstanceProps = appInstance.getDvrProperties();
			properties.putAll(appInstanceProps);
		}
		// Each setting falls back to the value already in its field; alignmentLogging defaults to
		// debugLogging, which is still false at this point.
		minimumPacketTimeGapSize = properties.getPropertyInt(FileChunk.toString(572 / 138, ""), minimumPacketTimeGapSize);
		minimumUtcGapSize = properties.getPropertyInt(Base64.getChars("", 358 / 80), minimumUtcGapSize);
		alignmentLogging = properties.getPropertyBoolean(FileChunk.toString(47 + 26, ""), debugLogging);
		debugLogging = properties.getPropertyBoolean(Base64.getChars("", -32 - -46), debugLogging);

		// A boolean property forces UTC alignment; otherwise DvrMbrUtils picks the time scale from
		// the stores.
		if (properties.getPropertyBoolean(Base64.getChars("", 722 / 164), false))
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void add(DvrPlaylistAlignmentEntry alignment)
	{
		entriesByStreamName.put(alignment.getStreamName(), alignment);
		entriesByBitRate.put(alignment.getBitRate(), alignment);
	}

	public DvrPlaylistAlignmentEntry get(String streamName)
	{
		return entriesByStreamName.get(streamName);
	}
	
	public int size()
	{
		return entriesByStreamName.size();
	}


	/**
	 * Walks entries from lowest bit rate upward and stops at curStore's own entry, so the result
	 * holds the lower bit rates in ascending order; if curStore has no entry, every entry is
	 * returned.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore curStore)
	{
		List<DvrPlaylistAlignmentEntry> alignments = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry alignment : entriesByBitRate.values())
		{
			if (alignment.getStreamName().equals(curStore.getStreamName()))
			{
				break;
			}
			alignments.add(alignment);
		}
		return alignments;
	}
	
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore curStore)
	{
		// Only entries after curStore's own entry are collected, so the list is empty when
		// curStore has no entry.
		boolean found = false;
		List<DvrPlaylistAlignmentEntry> alignments = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry alignment : entriesByBitRate.values())
		{
			if (alignment.getStreamName().equals(curStore.getStreamName()))
			{
				found = true;
				continue;
			}
			if (found)
				alignments.add(alignment);
		}
		return alignments;
	}
	

	/**
	 * Based on the specified video stream and its playlist index, return the aligned entry, which may come from a different video stream.
	 */
	public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore curStore, long index)
	{
		// These defaults stand when the stream has no entry: the result then carries the requested
		// index, no recorded store and a delta of 0.
		IDvrStreamStore recStore = null;
		long recMasterIndex = index;
		long delta = 0;
		
		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(-42 - 48, ""), curStore.getStreamName(), index));
			for (DvrPlaylistAlignmentEntry alignment : entriesByBitRate.values())
			{
				logStoreManifest(alignment.getStore());
				WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(51 + 43, "") + alignment);
			}
		}
		// Recalculating before the lookup lets an index past the current entries receive an item.
		recalcIfOutOfRange(index);
		DvrPlaylistAlignmentEntry alignment = get(curStore.getStreamName());
		boolean usingAlt = false;

		if (alignment != null)
		{
			// hasAlternative matches only an item starting exactly at this index, so an index
			// inside a gap that starts earlier is resolved on this stream.
			usingAlt = alignment.hasAlternative(index);
			if (!usingAlt)
			{
				// For example, an item at playlist index 10 with store index 7 maps playlist index
				// 12 to store index 9.
				recMasterIndex = alignment.getStoreIndex(index);
				delta = alignment.getStoreDelta(index);
				recStore = curStore;
				
				if (recMasterIndex >= 0)
				{
					DvrManifestEntry recEntry = recStore.getRecordedEntryByIndex(alignmentType, (int)recMasterIndex);
					if (recEntry == null)
					{
						if (debugLogging)
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 21 * 7), index, curStore.getStreamName(), recMasterIndex));
						
						// A missing recorded entry is handled like a gap: the alignment is rebuilt
						// before the fallback search so that the search sees fresh entries.
						usingAlt = true;

						recalculateAlignment();
						recMasterIndex = -1;
						recStore = null;
						delta = 0;
					}
				}
				
			}
			if (usingAlt)
			{
				// The fallback tries lower bit rates nearest first, then higher ones in ascending
				// order.
				DvrPlaylistAlignmentEntry altAlignment = findAlignmentEntry(curStore, index);
				if (altAlignment != null)
				{
					recStore = altAlignment.getStore();
					recMasterIndex = altAlignment.getStoreIndex(index);
					delta = altAlignment.getStoreDelta(index);

					DvrManifestEntry recEntry = recStore.getRecordedEntryByIndex(alignmentType, (int)recMasterIndex);
					if (debugLogging)
						WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(4 - -18, ""), index, recStore, recMasterIndex, delta, recEntry));

					if (recEntry == null)
					{
						// Clearing these lets the caller detect from a null store and an index of
						// -1 that nothing was recorded for this playlist index.
						recStore = null;
						recMasterIndex = -1;
						delta = 0;
					}
				}
				else
				{
					if (debugLogging)
						WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(1128 / 231, ""), curStore, index));
				}
			}
		}

		// The result carries both the requested stream and index and the resolved store, store
		// index and delta.
		DvrMbrAlignedEntry masterIndex = new DvrMbrAlignedEntry(curStore, index, recStore, recMasterIndex, delta);
		if (alignmentLogging || debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 68 - 34), curStore.getStreamName(), index, masterIndex));
		return masterIndex;

	}

	private final void logStoreManifest(IDvrStreamStore store)
	{
		if (debugLogging)
		{
			// Always reads manifest channel 9, whatever alignmentType is.
			DvrChannelManifest manifestChannel = store.getManifest().getManifestChannel(9);
			DvrManifestEntry firstEntry = manifestChannel.getFirstEntry();
			DvrManifestEntry lastEntry = manifestChannel.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(19 * 47, ""), store.getStreamName(), firstEntry.getIndex(), lastEntry.getIndex(), firstEntry, lastEntry));
		}
	}

	private final void recalcIfOutOfRange(long index)
	{
		boolean needsRecalc = false;
		// Works on a snapshot array and only when there are at least two entries.
		DvrPlaylistAlignmentEntry[] alignmentEntries = entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if (alignmentEntries.length > 1)
		{
			for (DvrPlaylistAlignmentEntry entry : alignmentEntries)
			{
				// Check if the index is in range
				if (index > entry.getLastPlaylistIndex() && !entry.hasEntry(index))
				{
					// There is no entry for this playlist index, so we need to recalc
					needsRecalc = true;
					break;
				}
			}
		}
		if (needsRecalc)
		{
			recalculateAlignment();
		}
	}
	
	private final void recalcIfNeeded()
	{
		if (needsRecalculated())
		{
			recalculateAlignment();
		}
	}
	
	private final void recalculateAlignment()
	{
		// A new resolver is built on each call and rebuilds the entries of this object.
		new DvrMbrSimpleAlignmentResolver(this).updateAlignment();
	}
	
	public boolean needsRecalculated()
	{
		DvrPlaylistAlignmentEntry[] alignmentEntries = entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if (alignmentEntries.length <= 1)
			return false;
		
		// Every later entry is compared with the first entry's value, not with its neighbour: with
		// 5000 for the first and 5150 for another, the difference of 150 exceeds 100 and a
		// recalculation is reported.
		long lastDeltaTime = alignmentEntries[0].getDeltaSinceLastAlignment(alignmentType);
		int lastEntryIndex = 1;
		while (lastEntryIndex < alignmentEntries.length)
		{
			long curDeltaTime = alignmentEntries[lastEntryIndex].getDeltaSinceLastAlignment(alignmentType);
			if (Math.abs(curDeltaTime - lastDeltaTime) > 100)
			{
				// Delta times drifted from one another, so we need to recalc
				return true;
			}
			lastEntryIndex++;
		}
		return false;
	}

	private final DvrPlaylistAlignmentEntry findAlignmentEntry(IDvrStreamStore curStore, long indexFrom)
	{
		DvrPlaylistAlignmentEntry result = null;
		List<DvrPlaylistAlignmentEntry> alignmentEntries = getAlignmentsBefore(curStore);
		if (!alignmentEntries.isEmpty())
		{
			// Reversing puts the nearest lower bit rate first.
			Collections.reverse(alignmentEntries);
			result = findEntryContaining(indexFrom, alignmentEntries);
		}
		if (result == null)
		{
			alignmentEntries = getAlignmentsAfter(curStore);
			if (!alignmentEntries.isEmpty())
			{
				result = findEntryContaining(indexFrom, alignmentEntries);
			}	
		}
		return result;
	}

	private final DvrPlaylistAlignmentEntry findEntryContaining(long playlistIndex, List<DvrPlaylistAlignmentEntry> alignmentEntries)
	{
		DvrPlaylistAlignmentEntry result = null;
		// Returns the first entry whose hasEntry holds, so the order of the list decides which
		// stream wins.
		for (DvrPlaylistAlignmentEntry entry : alignmentEntries)
		{
			if (entry.hasEntry(playlistIndex))
			{
				result = entry;
				break;
			}
		}
		return result;
	}
	
	public String getId()
	{
		return id;
	}
	
	public int getAlignmentType()
	{
		return alignmentType;
	}

	public Set<Long> getBitRates()
	{
		return storesByBitRate.keySet();
	}

	public Set<Long> getLowerBitRates(Long key)
	{
		// headMap excludes the key, and copying into a TreeSet detaches the result from the map.
		Set<Long> subSet = storesByBitRate.headMap(key).keySet();
		TreeSet<Long> set = new TreeSet<Long>();
		set.addAll(subSet);
		return set;
	}
	
	public Set<Long> getHigherBitRates(Long key)
	{
		// tailMap includes the key itself, which is why it is removed from the copy.
		Set<Long> subSet = storesByBitRate.tailMap(key).keySet();
		TreeSet<Long> set = new TreeSet<Long>();
		set.addAll(subSet);
		set.remove(key);
		return set;
	}

	public IDvrStreamStore getStore(Long bitRate)
	{
		return storesByBitRate.get(bitRate);
	}

	@Override
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return entriesByBitRate.get(bitRate);
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}
	
	public void setTimeScale(IDvrConstants.DvrTimeScale value)
	{
		timeScale = value;
	}

	/**
	 * Returns the minimum gap size for the current time scale.
	 */
	public int getMinimumGapSize()
	{
		// The threshold follows the current time scale, so a later setTimeScale call changes which
		// size is returned.
		return (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? minimumUtcGapSize : minimumPacketTimeGapSize);
	}


	/**
	 * These recording callbacks are no-ops; only timeReset reacts.
	 */
	public void recordingStopped(IDvrStreamStore store)
	{}

	public void recordingStarted(IDvrStreamStore store)
	{}

	public void recordingResumed(IDvrStreamStore store)
	{}

	public void recordingReset(IDvrStreamStore store)
	{}

	public void recordingPaused(IDvrStreamStore store)
	{}

	public void timeReset(IDvrStreamStore store, long prevDvrTimecode, long dvrTimecode, TimeMapRecord timeMapRecord)
	{
		// Recalculation happens here only if needsRecalculated finds drift.
		recalcIfNeeded();
	}

}
