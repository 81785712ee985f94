/*
 * Keeps the alignment of a multi-bitrate DVR recording: stores are keyed by bitrate, and
 * per-rendition alignment entries are kept both by stream name and in ascending bitrate order. The
 * constructor registers this object as a recording listener on each store's DVR manager. It reads
 * gap sizes, logging flags and the time scale from a copy of the first application instance's DVR
 * properties. getAlignedEntryByIndex maps a playlist index on one rendition to a recorded chunk;
 * it re-runs the alignment through a new DvrMbrAlignmentResolver when the index is past an
 * alignment's end or the mapped chunk is missing, and otherwise searches lower then higher
 * bitrates. Time resets re-align only when the renditions' deltas have drifted apart.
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

public class DvrMbrPlaylistAlignment implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignment> loggerClass = DvrMbrPlaylistAlignment.class;
	
	/**
	 * Gap thresholds returned by getMinimumGapSize, the first for any non-UTC time scale and the
	 * second for UTC time; the constructor can override both from the DVR properties.
	 */
	private int minGapSize = 100;
	private int minUtcGapSize = 750;
	/**
	 * Both maps are filled only through add, so they hold the same entries as long as stream names
	 * and bitrates are unique; the bitrate map iterates in ascending bitrate order, which
	 * getAlignmentsBefore, getAlignmentsAfter, needsRecalculated and ensureAlignedFor rely on.
	 */
	private final HashMap<String, DvrPlaylistAlignmentEntry> entriesByStreamName = new HashMap<>();
	private final TreeMap<Long, DvrPlaylistAlignmentEntry> entriesByBitRate = new TreeMap<>();
	
	/**
	 * Stores in ascending bitrate order; DvrMbrSimpleAlignmentResolver walks this order through
	 * getBitRates and getStore, so the array positions it builds line up with bitrate rank.
	 */
	TreeMap<Long, IDvrStreamStore> storesByBitRate = new TreeMap<>();
	
	/**
	 * Manifest entry type passed to every recorded-entry lookup; the constructor switches it from
	 * 9 to 8 as soon as any store reports no video.
	 */
	private int alignmentType = 9;
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	
	private String alignmentId;
	
	private boolean debugEnabled = false;
	private boolean alignmentLogging = false;
	
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * bitRates and stores are paired by position, so stores needs at least as many elements as
	 * bitRates or get throws; a repeated bitrate keeps the later store.
	 */
	public DvrMbrPlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		int index = 0;
		for (Long bitRate : bitRates)
			storesByBitRate.put(bitRate, stores.get(index++));
		
		// The id is derived from the stores as ordered by bitrate, not in the order they were
		// passed.
		alignmentId = DvrMbrAlignmentManager.determineId(storesByBitRate.values());
		
		// Registering as listener lets the stores' DVR managers deliver time resets to timeReset.
		for (IDvrStreamStore store : stores)
			store.getDvrManager().addDvrRecordingListener(this);
		
		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : stores)
		{
			// Only the first non-null application instance supplies properties, but every store is
			// still checked for video.
			if (appInstance == null)
				appInstance = store.getAppInstance();
			
			if (!store.hasVideo())
				alignmentType = 8;
		}
		
		if (appInstance != null)
		{
			WMSProperties appInstanceProps = appInstance.getDvrProperties();
			properties.putAll(appInstanceProps);
		}
		
		// Each read passes the field's initial value as the default argument.
		minGapSize = properties.getPropertyInt(Base64.getChars("", 530 / 157), minGapSize);
		minUtcGapSize = properties.getPropertyInt(Base64.getChars("", 27 * 45), minUtcGapSize);
		
		// The default here is debugEnabled before the next line reads its own property, so it
		// starts from false.
		alignmentLogging = properties.getPropertyBoolean(FileChunk.toString(104 + 1, ""), debugEnabled);
		debugEnabled = properties.getPropertyBoolean(FileChunk.toString(9 * 33, ""), debugEnabled);
		// A set boolean property forces UTC time; otherwise DvrMbrUtils picks the scale from the
		// stores, and setTimeScale can still change it later.
		if (properties.getPropertyBoolean(FileChunk.toString(664 / 142, ""), false)) {
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		} else {
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
		}

	}
	
	/**
	 * Returns this object's own property map, not a copy; DvrMbrSimpleAlignmentResolver reads its
	 * logging flags from it.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Replaces any earlier entry with the same stream name or bitrate, so a resolver adding a
	 * fresh entry per rendition overwrites rather than duplicates.
	 */
	public void add(DvrPlaylistAlignmentEntry entry)
	{
		entriesByStreamName.put(entry.getStreamName(), entry);
		entriesByBitRate.put(entry.getBitRate(), entry);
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
	 * Walks entries in ascending bitrate and stops at the store's own stream, so the result holds
	 * the lower-bitrate entries, lowest first; with bitrates 500, 1000 and 2000 and the store at
	 * 1000 it returns [500]. A store with no entry gets every entry.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> list = new ArrayList<>();
		for (DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
		{
			if (entry.getStreamName().equals(store.getStreamName()))
				break;
				
			list.add(entry);
		}
		return list;
	}
	
	/**
	 * Skips everything up to and including the store's own entry and collects the rest, lowest
	 * first; with bitrates 500, 1000 and 2000 and the store at 1000 it returns [2000]. A store
	 * with no entry gets an empty list.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		boolean before = false;
		List<DvrPlaylistAlignmentEntry> list = new ArrayList<>();
		for (DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
		{
			if (entry.getStreamName().equals(store.getStreamName()))
			{
				before = true;
				continue;
			}
			
			if (before)
				list.add(entry);
		}
		return list;
	}
	
	/**
	 * Maps a playlist index of the given stream to a recorded entry, re-running the alignment
	 * when the index is missing from the current alignment and falling back to another
	 * rendition when the stream itself has no usable entry.
	 */
	public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore stream, long index)
	{
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 34 + 3), stream.getStreamName(), index));
			
			for (DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
			{
				logStoreManifest(entry.getStore());
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars("", -33 + 53) + entry);
			}
		}
		
	
		// When the index lies past some alignment's end, the alignment is re-run first so the
		// lookups below use the updated entries.
		ensureAlignedFor(index);
		
		// resolved means "use the fallback search"; resolvedIndex starts at the requested index,
		// so a stream without an alignment entry comes back with that index, start 0 and a null
		// store.
		boolean resolved = false;
		long resolvedIndex = index;
		long resolvedStart = 0;
		IDvrStreamStore resolvedStore = null;
		
		DvrPlaylistAlignmentEntry alignmentEntry = get(stream.getStreamName());
		if (alignmentEntry != null)
		{
			// When hasAlternative reports true, the stream's own mapping is skipped and the
			// fallback search below is used.
			resolved = alignmentEntry.hasAlternative(index);
			
			if (!resolved)
			{
				resolvedIndex = alignmentEntry.getStoreIndex(index);
				resolvedStart = alignmentEntry.getStoreDelta(index);
				resolvedStore = stream;
				
				// A negative store index is passed through without checking the manifest; a
				// non-negative one whose chunk is not recorded triggers a re-alignment and sends
				// the lookup to the fallback search with the result cleared.
				if (resolvedIndex >= 0 && resolvedStore.getRecordedEntryByIndex(alignmentType, (int)resolvedIndex) == null)
				{
					if (debugEnabled)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 35 * 55), index, stream.getStreamName(), resolvedIndex));
					
					resolved = true;
					runAlignmentUpdate();
					resolvedStart = 0;
					resolvedIndex = -1;
					resolvedStore = null;
				}
			}
		}
		
		// If no fallback is found the result keeps what was set above: the requested index after
		// hasAlternative, or -1 after a missing chunk, in both cases with a null store.
		if (resolved)
		{
			// Nearest lower bitrate first, then higher, using the entries as they stand after any
			// re-alignment above.
			DvrPlaylistAlignmentEntry mapping = findAlignmentEntry(stream, index);
			if (mapping != null)
			{
				resolvedStore = mapping.getStore();
				resolvedIndex = mapping.getStoreIndex(index);
				resolvedStart = mapping.getStoreDelta(index);
				
				DvrManifestEntry manifestEntry = resolvedStore.getRecordedEntryByIndex(alignmentType, (int)resolvedIndex);
				if (debugEnabled)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.toString(48 - 35, ""), index, resolvedStore, resolvedIndex, resolvedStart, manifestEntry));
				
				// A fallback rendition whose mapped chunk is not recorded yields the cleared
				// result: null store, index -1, start 0.
				if (manifestEntry == null)
				{
					resolvedStore = null;
					resolvedIndex = -1;
					resolvedStart = 0;
				}
			}
			else if (debugEnabled)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.toString(-40 - -33, ""), stream, index));
			}
		}
		
		// The returned entry carries the requested stream and index together with the resolved
		// store, index and start offset.
		DvrMbrAlignedEntry mapEntry = new DvrMbrAlignedEntry(stream, index, resolvedStore, resolvedIndex, resolvedStart);
		
		if (alignmentLogging || debugEnabled)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 81 - 35), stream.getStreamName(), index, mapEntry));
		
		return mapEntry;
	}
	
	/**
	 * Debug-only dump of a store's first and last recorded entry from manifest channel 9.
	 */
	private final void logStoreManifest(IDvrStreamStore store)
	{
		if (debugEnabled) 
		{
			DvrChannelManifest channel = store.getManifest().getManifestChannel(9);
			DvrManifestEntry firstEntry = channel.getFirstEntry();
			DvrManifestEntry lastRecordedEntry = channel.getLastRecordedEntry();
			
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 3 * 11), store.getStreamName(), firstEntry.getIndex(), lastRecordedEntry.getIndex(), firstEntry, lastRecordedEntry));
		}
	}
	
	/**
	 * Re-runs the alignment right away when the provided playlist index lies beyond the last
	 * playlist index of some alignment and that alignment has no entry for it.
	 */
	private final void ensureAlignedFor(long index)
	{
		boolean updateNeeded = false;
		DvrPlaylistAlignmentEntry[] recordedMappings = entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		
		// With a single alignment nothing is checked, so one rendition never triggers a
		// re-alignment here; the break limits it to one update per call.
		if (recordedMappings.length > 1)
		{
			for (DvrPlaylistAlignmentEntry entry : recordedMappings)
			{
				if (index > entry.getLastPlaylistIndex() && !entry.hasEntry(index))
				{
					updateNeeded = true;
					break;
				}
			}
		}
		
		if (updateNeeded)
		{
			runAlignmentUpdate();
		}
	}
	
	/**
	 * Called on time resets; re-aligns only when needsRecalculated finds drift.
	 */
	private final void recalculateIfNeeded()
	{
		if (needsRecalculated())
		{
			runAlignmentUpdate();
		}
	}
	
	/**
	 * A new resolver is built on every run and is discarded afterwards.
	 */
	private final void runAlignmentUpdate()
	{
		DvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(this);
		resolver.updateAlignment();
	}
	
	/**
	 * Compares each alignment's delta since its last alignment against the lowest bitrate's; with
	 * deltas 40, 120 and 150, 120 differs by 80 and passes, while 150 differs by 110 and returns
	 * true. Zero or one alignment never needs recalculating.
	 */
	public boolean needsRecalculated()
	{
		DvrPlaylistAlignmentEntry[] recordedMappings = entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);

		if (recordedMappings.length <= 1)
			return false;
		
		
		long deltaOffset = recordedMappings[0].getDeltaSinceLastAlignment(alignmentType);
		for (int i = 1; i < recordedMappings.length; i++)
		{	
			if (Math.abs(recordedMappings[i].getDeltaSinceLastAlignment(alignmentType) - deltaOffset) > 100L)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Searches the lower bitrates, nearest first, for an alignment containing the
	 * index, then the higher bitrates.
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentEntry(IDvrStreamStore forStore, long index)
	{
		DvrPlaylistAlignmentEntry streamMapping = null;
		List<DvrPlaylistAlignmentEntry> mappings = getAlignmentsBefore(forStore);
		if (!mappings.isEmpty())
		{
			// Reversed so the nearest lower bitrate is tried first; for a stream at 2000 among
			// 500, 1000 and 2000 the order is 1000 then 500, and no higher bitrates exist.
			Collections.reverse(mappings);
			streamMapping = findEntryContaining(index, mappings);
		}

		if (streamMapping == null)
		{
			mappings = getAlignmentsAfter(forStore);
			if (!mappings.isEmpty())
			{
				streamMapping = findEntryContaining(index, mappings);
			}
		}
		
		return streamMapping;
	}
	
	/**
	 * Returns the first entry in list order whose hasEntry accepts the index, or null.
	 */
	private final DvrPlaylistAlignmentEntry findEntryContaining(long index, List<DvrPlaylistAlignmentEntry> mpentries)
	{
		DvrPlaylistAlignmentEntry result = null;
		for (DvrPlaylistAlignmentEntry entry : mpentries)
		{
			if (entry.hasEntry(index))
			{
				result = entry;
				break;
			}
		}
		return result;
	}
	
	public String getId()
	{
		return alignmentId;
	}
	
	public int getAlignmentType()
	{
		return alignmentType;
	}
	
	/**
	 * Returns the live key view of storesByBitRate in ascending order, not a copy.
	 */
	public Set<Long> getBitRates()
	{
		return storesByBitRate.keySet();
	}
	
	/**
	 * headMap excludes the given bitrate, so only strictly lower ones are returned, copied into a
	 * new set the caller may change; for 500, 1000, 2000 and 1000 this gives {500}.
	 */
	public Set<Long> getLowerBitRates(Long bitRate)
	{
		Set<Long> keys = storesByBitRate.headMap(bitRate).keySet();
		Set<Long> sortedSet = new TreeSet<Long>();
		sortedSet.addAll(keys);
		
		return sortedSet;
	}
	
	/**
	 * tailMap includes the given bitrate, so it is removed afterwards; for 500, 1000, 2000 and
	 * 1000 this gives {2000}. The bitrate need not be a key.
	 */
	public Set<Long> getHigherBitRates(Long bitRate)
	{
		Set<Long> keys = storesByBitRate.tailMap(bitRate).keySet();
		Set<Long> sortedSet = new TreeSet<Long>();
		sortedSet.addAll(keys);
		sortedSet.remove(bitRate);
		
		return sortedSet;
	}
	
	public IDvrStreamStore getStore(Long bitRate)
	{
		return storesByBitRate.get(bitRate);
	}
	
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return entriesByBitRate.get(bitRate);
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}
	
	public void setTimeScale(IDvrConstants.DvrTimeScale scale)
	{
		this.timeScale = scale;
	}
	
	/**
	 * setTimeScale changes which threshold applies from the next call on.
	 */
	public int getMinimumGapSize()
	{
		return (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? minUtcGapSize : minGapSize);
	}
	
	/**
	 * The time-reset details are ignored; only the drift check decides whether to re-align.
	 */
	public void timeReset(IDvrStreamStore stream, long lastTimecodeUtc, long newTimecodeUtc, TimeMapRecord timeMap)
	{
		recalculateIfNeeded();
	}
	
	/**
	 * The other recording events leave the alignment unchanged.
	 */
	public void recordingReset(IDvrStreamStore stream)
	{
	}

	public void recordingPaused(IDvrStreamStore stream)
	{
	}

	public void recordingResumed(IDvrStreamStore stream)
	{
	}

	public void recordingStarted(IDvrStreamStore stream)
	{
	}

	public void recordingStopped(IDvrStreamStore stream)
	{
	}
	
}
