/*
 * Builds, for a multi-bitrate DVR recording, one playlist alignment entry per bitrate, so that
 * every rendition's playlist lines up in time and ranges missing from one store are covered with
 * chunks from another bitrate's store. Each store's recorded chunks are grouped into contiguous
 * spans from its manifest and time map. Gaps are then found inside each store and at its edges
 * relative to the widest range across all stores. Ranges missing from every store are subtracted,
 * and the remaining spans and gaps are written into the shared playlist alignment. Gaps are filled
 * one chunk at a time from alternate stores, and the next playlist index and time are recorded so
 * a later update can resume.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Every pass pairs the i-th element of a spans array with the i-th bitrate from getBitRates, so
 * the spans builders and the map builders rely on the bitrate set iterating in the same order each
 * time.
 */
public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private static final Class<DvrMbrAlignmentResolver> resolverClass = DvrMbrAlignmentResolver.class;

	private boolean logToSystem = false;
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	private boolean logAlignments = false;
	private boolean logDetails = false;
	private boolean logGapDetails = false;
	
	/**
	 * Overrides all four logging flags at once, replacing whatever the constructor read from the
	 * alignment's properties.
	 */
	public void setLogging(boolean logToSystem, boolean logAlignments, boolean logDetails, boolean logGapDetails)
	{
		this.logToSystem = logToSystem;
		this.logAlignments = logAlignments;
		this.logDetails = logDetails;
		this.logGapDetails = logGapDetails;
	}
	
	/*
	 * playlist alignment
	 */
	private IDvrMbrPlaylistAlignment playlistAlignment = null;
	
	/*
	 * minimum gap size
	 */
	private int minimumGapSize;

	/**
	 * Reads the minimum gap size once into a field and takes each logging flag from a boolean
	 * property, using the field's current value as the default when the property is absent.
	 */
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		super();
		this.playlistAlignment = playlistAlignment;
		
		// This snapshot is used by isGapLongEnough and by the gap-fill break test, while other
		// methods re-read getMinimumGapSize on each call.
		minimumGapSize = playlistAlignment.getMinimumGapSize();
		
		WMSProperties properties = playlistAlignment.getProperties();		
		logAlignments = properties.getPropertyBoolean(FileChunk.toString(477/81, ""), logAlignments);
		logDetails = properties.getPropertyBoolean(FileChunk.toString(-73, ""), logDetails);
		logGapDetails = properties.getPropertyBoolean(FileChunk.toString(27*63, ""), logGapDetails);
		
		logToSystem = properties.getPropertyBoolean(Base64.getChars("", 17*37), logToSystem);
	}
	
	/**
	 * The steps must run in this order: both gap deductions fill each store's gap set,
	 * removeDuplicateGaps trims those sets, and createPlaylistMap consumes what remains.
	 */
	public void createAlignment()
	{
		DvrChunkSpans[] chunkSpans = getStoreSpans();
		deduceInteriorGaps(chunkSpans);
		deduceExteriorGaps(chunkSpans);
		removeDuplicateGaps(chunkSpans);
		createPlaylistMap(chunkSpans);
	}
	
	/**
	 * Same pipeline as createAlignment, but spans start after each bitrate's last aligned chunk
	 * and the existing alignment entries are extended instead of replaced.
	 */
	public void updateAlignment()
	{
		DvrChunkSpans[] chunkSpans = getStoreSpansUpdate();
		deduceInteriorGaps(chunkSpans);
		deduceExteriorGaps(chunkSpans);
		removeDuplicateGaps(chunkSpans);
		updatePlaylistMap(chunkSpans);
	}
		
	/**
	 * The array has one slot per bitrate; a bitrate with no store is skipped without advancing i,
	 * so the slots left at the end stay null, and the gap deductions skip null groups.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitrates = playlistAlignment.getBitRates();
		DvrChunkSpans[] chunkSpans = new DvrChunkSpans[bitrates.size()];

		int i = 0;
		for(Long bitrate : bitrates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;

			chunkSpans[i] = buildSpans(store, playlistAlignment.getAlignmentType());

			if (logAlignments)
			{
				logSpans(Base64.getChars("", 37*59) + store.getContextStr(), chunkSpans[i]);
			}
			i++;
		}
		
		// Logs every store's spans a second time, after all stores have been built.
		if (logAlignments)
		{
			i = 0;
			for(Long bitrate : bitrates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitrate);
				if (store == null)
					continue;
				logSpans(Base64.getChars("", -43 - -11) + store.getContextStr(), chunkSpans[i]);
				i++;
			}		
		}
		
		return chunkSpans;
	}

	/**
	 * Like getStoreSpans, but each store's spans are built from its current alignment entry so
	 * that only chunks recorded since the last alignment are included.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitrates = playlistAlignment.getBitRates();
		DvrChunkSpans[] chunkSpans = new DvrChunkSpans[bitrates.size()];

		int i = 0;
		for(Long bitrate : bitrates)
		{
			DvrPlaylistAlignmentEntry alignmentEntry = playlistAlignment.getAlignmentByBitrate(bitrate);
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;

			chunkSpans[i] = buildSpansFromAlignment(alignmentEntry, store, playlistAlignment.getAlignmentType());

			if (logAlignments)
			{
				logSpans(FileChunk.toString(5*9, "") + store.getContextStr(), chunkSpans[i]);
			}
			i++;
		}
		
		if (logAlignments)
		{
			i = 0;
			for(Long bitrate : bitrates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitrate);
				if (store == null)
					continue;
				logSpans(Base64.getChars("", 1218/222) + store.getContextStr(), chunkSpans[i]);
				i++;
			}
		}
		
		return chunkSpans;
	}

	/**
	 * Logs each span with its position in the group, then the group's gaps, labelled with the
	 * store context and the group identifier.
	 */
	private final void logSpans(String storeContext, DvrChunkSpans chunkSpans)
	{
		int c = chunkSpans.size();
		for (int i = 0; i < c; i++)
		{
			DvrChunkSpan span = chunkSpans.get(i);
			log(String.format(FileChunk.toString(421/96, ""), storeContext, chunkSpans.identifier, i, span));
		}
		
		TreeSet<DvrSpanGap> gaps = chunkSpans.gaps;
		logGaps(storeContext + " " + chunkSpans.identifier, gaps);
	}

	private final void logGaps(String storeContext, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
		{
			log(String.format(Base64.getChars("", 35 * 57), storeContext, gap));
		}		
	}

	/*
	 * Used for new playlists only.
	 * Group contiguous chunk spans in a store, determine where gaps should be
	 */
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		// Holds the store's monitor while reading its manifest and time map, so the first entry,
		// the last entry and the time map range are all read under one lock.
		synchronized (store)
		{
			DvrChunkSpans chunkSpans = new DvrChunkSpans(store.getStreamName());
			
			IDvrManifest manifest = store.getManifest();
			// With no first or last recorded entry for this alignment type, an empty span group is
			// returned, and the later steps treat it as a store with no coverage.
			DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
	
			if (firstEntry == null || lastEntry == null)
			{
				return chunkSpans;
			}
			
			IDvrTimeMap timeMap = manifest.getTimeMap();
			
			// Starts at the time map entry at or before the first chunk's start, so the first span
			// can begin earlier than the chunk and is clamped further down.
			DvrManifestTimeMapEntry firstTimeMapEntry = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			DvrManifestTimeMapEntry lastTimeMapEntry = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();
			
			int firstTimeMapIndex = firstTimeMapEntry.getIndex();
			int lastTimeMapIndex = lastTimeMapEntry.getIndex();
			List timeMapEntries = timeMap.getRecordedEntriesInRange(firstTimeMapIndex, lastTimeMapIndex);
			
			int c = timeMapEntries.size();
			// durations[i] holds the length of span i, and chunkIndexes[i] holds its first chunk
			// index; the extra slot lets each span's end index be derived as the next span's start
			// minus one.
			long[] durations = new long[c];
			long[] chunkIndexes = new long[c+1];
			
			// startTimecodeOffset tracks where the current span began; it advances only when a
			// time map entry maps to a chunk that the manifest has recorded.
			long startTimecodeOffset = firstEntry.getStartTimecode();
			chunkIndexes[0] = firstEntry.getIndex();
			
			for (int i = 1; i < c; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry) timeMapEntries.get(i);
				TimeMapRecord tmr = timeMapEntry.getTimeMapping();

				long stopTimecodeOffset = tmr.dvrTime;
				int chunkIndex = timeMapEntry.getChunkIndex();
	
				// Each later time map entry opens a new span only if its chunk is present in the
				// manifest for this alignment type; otherwise its slots keep their zero defaults.
				DvrManifestEntry chunkEntry = manifest.getRecordedEntryByIndex(alignmentType, chunkIndex);
				if (logDetails)
				{
					log(String.format(Base64.getChars("", 98+11), Base64.getChars("", 35 * 13), tmr, chunkEntry));
				}
				
				if (chunkEntry != null)
				{
					// mark this as a chunk we exist
					chunkIndexes[i] = chunkIndex;
					durations[i-1] = stopTimecodeOffset - startTimecodeOffset;
					
					// reset to the next start offset
					startTimecodeOffset = stopTimecodeOffset;
				}
			}
			
			// duration for the last span
			durations[c-1] = lastEntry.getStopTimecode() - startTimecodeOffset;		
			// Example: time map entries at dvrTime 0, 60000 and 120000 map to chunks 5, 15 and 25,
			// and the last entry is chunk 34 stopping at 180000. That gives spans 5..14, 15..24
			// and 25..34, each with duration 60000.
			chunkIndexes[c] = lastEntry.getIndex() + 1;
			
			// process the dvrTime, utc and packet timecode offsets and durations into spans
			for (int i = 0; i < c; i++)
			{
				TimeMapRecord tmr = ((DvrManifestTimeMapEntry) timeMapEntries.get(i)).getTimeMapping();
				// Each span takes its dvr, UTC and packet start times from its time map record,
				// then receives the duration and the chunk range computed above.
				DvrChunkSpan span = DvrChunkSpan.create(tmr);
				span.duration = durations[i];
				span.startIndex = chunkIndexes[i];
				span.endIndex = chunkIndexes[i+1] - 1;
	
				// the first span must not start before the first entry
				if (i == 0)
				{
					// The time map record can precede the first chunk, so each of the three start
					// times is raised to the first chunk's own start if it is lower.
					span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
				}
	
				chunkSpans.addSpan(span);
			}
			
			return chunkSpans;
		}
	}

	/*
	 * Used for updates of existing playlists only
	 * Group contiguous chunk spans in a store, determine where gaps should be
	 */
	private final DvrChunkSpans buildSpansFromAlignment(DvrPlaylistAlignmentEntry alignmentEntry, IDvrStreamStore store, int alignmentType)
	{
		// Same construction as buildSpans, locked on the store for the same reason, but starting
		// at the chunk after the alignment's last store index instead of the manifest's first
		// entry.
		synchronized (store)
		{
			DvrChunkSpans chunkSpans = new DvrChunkSpans(store.getStreamName());
			
			IDvrManifest manifest = store.getManifest();
			// If nothing has been recorded since the last alignment, this index has no entry and
			// an empty group is returned.
			int lastStoreChunkIndex = alignmentEntry.getLastAlignmentStoreIndex() + 1;		//needs to be + 1
			
			DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(alignmentType, lastStoreChunkIndex);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			if (firstEntry == null || lastEntry == null)
			{
				return chunkSpans;
			}
	
			IDvrTimeMap timeMap = manifest.getTimeMap();
			
			DvrManifestTimeMapEntry firstTimeMapEntry = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			DvrManifestTimeMapEntry lastTimeMapEntry = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();
			
			int firstTimeMapIndex = firstTimeMapEntry.getIndex();
			int lastTimeMapIndex = lastTimeMapEntry.getIndex();
			List timeMapEntries = timeMap.getRecordedEntriesInRange(firstTimeMapIndex, lastTimeMapIndex);
			
			int c = timeMapEntries.size();
			long[] durations = new long[c];
			long[] chunkIndexes = new long[c+1];
			
			long startTimecodeOffset = firstEntry.getStartTimecode();
			chunkIndexes[0] = firstEntry.getIndex();
			
			for (int i = 1; i < c; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry) timeMapEntries.get(i);
				TimeMapRecord tmr = timeMapEntry.getTimeMapping();
	
				long stopTimecodeOffset = tmr.dvrTime;
				int chunkIndex = timeMapEntry.getChunkIndex();
	
				DvrManifestEntry chunkEntry = manifest.getRecordedEntryByIndex(alignmentType, chunkIndex);
				if (logDetails)
				{
					log(String.format(Base64.getChars("", -38+84), FileChunk.toString(5*29, ""), tmr, chunkEntry));
				}
				
				if (chunkEntry != null)
				{
					// mark this as a chunk we exist
					chunkIndexes[i] = chunkIndex;
					durations[i-1] = stopTimecodeOffset - startTimecodeOffset;
					
					// reset to the next start offset
					startTimecodeOffset = stopTimecodeOffset;
				}
			}
			
			// duration for the last span
			durations[c-1] = lastEntry.getStopTimecode() - startTimecodeOffset;
			// The final end index becomes the last recorded chunk, so an update covers every chunk
			// from the resume point to the newest one.
			chunkIndexes[c] = lastEntry.getIndex() + 1;
			
			// process the dvrTime, utc and packet timecode offsets and durations into spans
			for (int i = 0; i < c; i++)
			{
				TimeMapRecord tmr = ((DvrManifestTimeMapEntry) timeMapEntries.get(i)).getTimeMapping();
				DvrChunkSpan span = DvrChunkSpan.create(tmr);
				span.duration = durations[i];
				span.startIndex = chunkIndexes[i];
				span.endIndex = chunkIndexes[i+1] - 1;
	
				// the first span must not start before the first entry
				if (i == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
				}
				chunkSpans.addSpan(span);
			}
			
			return chunkSpans;
		}
	}
	
	/*
	 * Try to find an alternate entry
	 * Prefer to look at an alternate at a lower bitRate, if there isn't one, then search alternates with a higher bitrate
	 * return the chunk store the chunk is found in
	 */
	final DvrMbrAlternateEntry findAlternateEntry(int alignmentType, long alignmentTimecode, IDvrConstants.DvrTimeScale timeScale, Long bitrate)
	{
		// Searches other bitrates' stores for a chunk covering alignmentTimecode on the given time
		// scale. The first store that has one wins, and its entry is returned together with the
		// store it came from. Lower bitrates are tried before higher ones, and null is returned
		// when no store covers the time.
		if (logDetails)
		{
			log(Base64.getChars("", 985/227) + alignmentTimecode + Base64.getChars("", -58 - -60) + timeScale + FileChunk.toString(9*23, "") + bitrate);
		}

		// look at the set that is lower than the current bitrate
		Set<Long> lowerBitrates = playlistAlignment.getLowerBitRates(bitrate);
		// The lower set is copied to an array and walked from its last element backward; the
		// higher set is walked in its own iteration order.
		if (!CollectionUtils.isEmpty(lowerBitrates))
		{
			Long[] lowerBitratesArray = lowerBitrates.toArray(new Long[0]);

			// process bitrates starting with the highest bitrate first
			for (int i = lowerBitratesArray.length - 1; i >= 0; i--)
			{
				IDvrStreamStore store = playlistAlignment.getStore(lowerBitratesArray[i]);

				DvrManifestEntry entry = findEntryInStore(alignmentType, alignmentTimecode, timeScale, store);
				if (entry != null)
				{
					if (logDetails)
					{
						log(String.format(Base64.getChars("", 167/34), FileChunk.toString(102+123, ""), bitrate, store.getStreamName(), entry));
					}
					
					// The store is returned with the entry because the caller needs to know which
					// stream owns the alternate chunk.
					return new DvrMbrAlternateEntry(entry, store);
				}
			}
		}

		// didn't find one below, look at the set that is higher than the current bitrate
		Set<Long> higherBitrates = playlistAlignment.getHigherBitRates(bitrate);
		if (!CollectionUtils.isEmpty(higherBitrates))
		{
			for (Long alternateBitrate : higherBitrates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(alternateBitrate);

				DvrManifestEntry entry = findEntryInStore(alignmentType, alignmentTimecode, timeScale, store);
				if (entry != null)
				{
					if (logDetails)
					{
						log(String.format(Base64.getChars("", -21+81), Base64.getChars("", 150/43), bitrate, store.getStreamName(), entry));
					}

					return new DvrMbrAlternateEntry(entry, store);
				}
			}			
		}
		
		if (logDetails)
		{
			WMSLoggerFactory.getLogger(resolverClass).warn(String.format(Base64.getChars("", 17+6), Base64.getChars("", 764/111)));
		}

		return null;
	}
	
	/**
	 * Returns null when the store's time map does not cover the time. Otherwise the time is
	 * converted to DVR time, snapped to the closest chunk start for this alignment type, and the
	 * entry keyed by that start is looked up.
	 */
	private final DvrManifestEntry findEntryInStore(int alignmentType, long alignmentTimecode, IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		IDvrManifest manifest = store.getManifest();
		IDvrTimeMap timeMap = manifest.getTimeMap();			
		if (!timeMap.containsTime(alignmentTimecode, timeScale))
		{
			// this time not covered for this stream
			return null;
		}
		
		long dvrTime = timeMap.toDvr(alignmentTimecode, timeScale);
		long closeDvrTime = manifest.getClosestStartTime(alignmentType, dvrTime);
		return manifest.getRecordedEntryByTimeKey(alignmentType, closeDvrTime);
	}

	/*
	 * Deduce interior gaps between segments in a store
	 * If there are two spans, and there is a range between them, what should be placed there?
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] storeSpans)
	{
		// Within each store, compares where the previous span should end (its start plus its
		// duration) with where the next span actually starts. A later start beyond the tolerance
		// becomes a gap. An earlier start, meaning an overlap, is only logged.
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		// Spans whose expected and actual starts differ by at most this amount are treated as
		// contiguous.
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		
		int prevChunkIndex = 0;
		long prevTimecode = 0, prevUtc = 0, prevPacket = 0;
		long prevDuration = 0;

		int storesIndex = 0;
		for (DvrChunkSpans storeGroup : storeSpans)
		{
			if (storeGroup == null)
			{
				continue;
			}
			
			int c = storeGroup.size();
			if (c == 0)
			{
				continue;
			}
	
			// we don't need to process the first entry, just need start of next entry
			DvrChunkSpan fromSpan = storeGroup.get(0);
			// Only the first span's start times and duration are needed; it serves as the
			// predecessor for the second span.
			prevTimecode = fromSpan.dvrTime;
			prevUtc = fromSpan.utcTimecode;
			prevPacket = fromSpan.packetTimecode;
			prevDuration = fromSpan.duration;
			
			for (int i = 1; i < c; i++)
			{
				DvrChunkSpan toSpan = storeGroup.get(i);
				
				if (logDetails)
				{
					log(String.format(FileChunk.toString(80+104, ""), FileChunk.toString(25*21, ""), storesIndex, i, toSpan, timeScale));
				}

				long packetTimecode = toSpan.packetTimecode;
				long utcTimecode = toSpan.utcTimecode;
				
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) 
				{
					// Example: the previous packet start is 10000 with duration 6000, so 16000 is
					// expected. A next start of 22000 with a minimum of 1000 gives gap
					// 16000–22000, while a next start of 16500 counts as contiguous.
					long expectedTimecode = prevPacket + prevDuration;
					
					if (Math.abs(expectedTimecode - packetTimecode) <= minimumGapSize)
					{
						// nothing to fill in, so skip it
					}
					else
					{
						// A next start earlier than expected means the spans overlap, and nothing
						// is added for it.
						if (packetTimecode > expectedTimecode)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale, expectedTimecode, packetTimecode);
							storeGroup.addGap(gap);
							
							if (logDetails) 
							{
								log(String.format(FileChunk.toString(641/109, ""), FileChunk.toString(590/122, ""), gap));
							}
						}
						else
						{
							if (logDetails)
							{
								log(String.format(FileChunk.toString(767/198, ""), Base64.getChars("", 1296/254), expectedTimecode, packetTimecode));
							}
						}						
					}
	
					prevTimecode = packetTimecode;
				}
				else	// if not packet time, then assume UTC
				{
					// Every scale other than packet time is measured on the UTC start times here,
					// dvr time included.
					long expectedTimecode = prevUtc + prevDuration;
					
					if (Math.abs(expectedTimecode - utcTimecode) <= minimumGapSize)
					{
						// nothing to fill in, so skip it
					}
					else
					{
						if (utcTimecode > expectedTimecode)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale, expectedTimecode, utcTimecode);
							storeGroup.addGap(gap);
							
							if (logDetails) 
							{
								log(String.format(Base64.getChars("", 1285/222), FileChunk.toString(19*5, ""), gap));
							}
						}
						else
						{
							if (logDetails)
							{
								log(String.format(Base64.getChars("", 53*53), FileChunk.toString(59, ""), expectedTimecode, utcTimecode));
							}
						}	
					}
					
					prevTimecode = utcTimecode;
				}
	
				// The predecessor always advances to the span just examined, whether or not a gap
				// was recorded.
				prevChunkIndex = i;
				prevUtc = utcTimecode;
				prevPacket = packetTimecode;
				prevDuration = toSpan.duration;
			}
	
			storesIndex++;
		}
	}	

	/*
	 * Deduce the gaps between segments around the time span for the earliest chunk starting and ending spans
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] chunkSpans)
	{
		// The first pass finds the earliest start and the latest end over all non-empty stores.
		// The second pass gives each store a leading gap up to its own start and a trailing gap
		// after its own end, so every store is measured against the same overall range.
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		
		// Both values start at -1 to mean not yet set. Despite its name, earliestUtc ends up
		// holding the largest end timecode, because of the Math.max below.
		long earliestTimecode = -1, earliestUtc = -1;
		for (DvrChunkSpans storeGroup : chunkSpans)
		{
			if (storeGroup == null)
			{
				continue;
			}
			
			int c = storeGroup.size();
			if (c == 0)
				continue;
			
			TimeMapRecord tmFirst = storeGroup.getFirstSpan();
			DvrChunkSpan tmLast = storeGroup.getLastSpan();
			
			long startTimecode = 0, endTimecode = 0;
			// Start and end use the packet, UTC or dvr times to match the scale, and each end is
			// the last span's start plus its duration.
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) 
			{			
				startTimecode = tmFirst.packetTimecode;
				endTimecode = tmLast.packetTimecode + tmLast.duration;
			}
			else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			{
				startTimecode = tmFirst.utcTimecode;
				endTimecode = tmLast.utcTimecode + tmLast.duration;				
			}
			else
			{
				startTimecode = tmFirst.dvrTime;
				endTimecode = tmLast.dvrTime + tmLast.duration;				
			}
			
			if (earliestTimecode == -1)
			{
				earliestTimecode = startTimecode;
			}
			else
			{
				earliestTimecode = Math.min(earliestTimecode, startTimecode);
			}
	
			if (earliestUtc == -1)
			{
				earliestUtc = endTimecode;
			}
			else
			{
				earliestUtc = Math.max(earliestUtc, endTimecode);
			}
		}	
		
		// Example: store A covers 0–60000 and store B covers 12000–48000, with a minimum of 1000.
		// B gets gaps 0–12000 and 48000–60000, and A gets none.
		long startExteriorGap = 0;
		long endExteriorGap = 0;
		for (DvrChunkSpans storeGroup : chunkSpans)
		{
			if (storeGroup == null)
			{
				continue;
			}
			
			int c = storeGroup.size();
			
			if (c == 0)
			{
				// A store with no spans is given the whole overall range as a single gap, as long
				// as that range exceeds the minimum.
				if (Math.abs(earliestTimecode - earliestUtc) > minimumGapSize)
					storeGroup.addGap(new DvrSpanGap(timeScale, earliestTimecode, earliestUtc));
			}
			else
			{
				// Here only the packet and UTC start times are considered: packet time selects
				// packet values, and every other scale selects UTC values.
				TimeMapRecord tmFirst = storeGroup.get(0);
				long startTimecode = tmFirst.packetTimecode;
				long startUtc = tmFirst.utcTimecode;
				
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) 
				{			
					startExteriorGap = startTimecode;
				}
				else
				{
					startExteriorGap = startUtc;
				}
				
				// A leading gap is added only when the store starts later than the earliest store
				// by more than the minimum.
				if (Math.abs(earliestTimecode - startExteriorGap) > minimumGapSize)
					storeGroup.addGap(new DvrSpanGap(timeScale, earliestTimecode, startExteriorGap));
	
				
				// A trailing gap runs from this store's end to the latest end across stores.
				DvrChunkSpan lastSpan = storeGroup.getLastSpan();
				long endTimecode = lastSpan.packetTimecode + lastSpan.duration;
				long endUtc = lastSpan.utcTimecode + lastSpan.duration;
				
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) 
				{
					endExteriorGap = endTimecode;
					if (Math.abs(endExteriorGap - earliestUtc) > minimumGapSize)
						storeGroup.addGap(new DvrSpanGap(timeScale, endExteriorGap, earliestUtc));
				}
				else
				{
					endExteriorGap = endUtc;
					if (Math.abs(endExteriorGap - earliestUtc) > minimumGapSize)
						storeGroup.addGap(new DvrSpanGap(timeScale, endExteriorGap, earliestUtc));
				}	
			}
		}
	}
		
	/*
	 * Compare all stores, if they have a gap at the same timecode, they are essentially the same gap
	 * They could also be partially overlapping, so only the intersection of all stores' gaps is removed
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] chunkSpans)
	{
		// Stores that share a gap over the same range cannot fill it for each other, so every
		// range where all stores have a gap is removed from each store. Whatever remains in a
		// store's gap set can be covered from another store.
		if (chunkSpans == null || chunkSpans.length == 0)
		{
			return;
		}
		
		if (logDetails)
		{
			String msg = String.format(Base64.getChars("", -25 - -35), FileChunk.toString(330/97, ""));

			for (DvrChunkSpans chunkSpan : chunkSpans)
			{
				logSpans(msg, chunkSpan);
			}
		}
		
		TreeSet<DvrSpanGap> allGaps = new TreeSet<DvrSpanGap>();
		
		// only one entry, its gaps cannot be filled from other entries
		if (chunkSpans.length == 1)
		{
			// With a single store there is nothing to borrow chunks from, so all of its gaps are
			// discarded and its playlist will contain only its own spans.
			DvrChunkSpans chunkSpan = chunkSpans[0];
			if (chunkSpan != null)
			{
				TreeSet<DvrSpanGap> gaps = chunkSpan.getGaps();
				gaps.clear();
			}
		}
		else
		{
			// The running intersection starts as the first store's gaps and is narrowed by each
			// further store in turn; a range survives only if every store has a gap there.
			DvrChunkSpans chunkSpan1 = chunkSpans[0];
			TreeSet<DvrSpanGap> allIntersectedGaps = chunkSpan1.getGaps();
			
			for (int j = 1; j < chunkSpans.length; j++)
			{
				// The running set is copied before it is intersected with the next store's gaps.
				TreeSet<DvrSpanGap> prevGaps = new TreeSet<DvrSpanGap>();
				prevGaps.addAll(allIntersectedGaps);
				
				DvrChunkSpans chunkSpan2 = chunkSpans[j];
				TreeSet<DvrSpanGap> currentGaps = chunkSpan2.getGaps();
				allIntersectedGaps = intersectGapSets(prevGaps, currentGaps);
			}
			
			if (logAlignments)
			{
				logGaps(Base64.getChars("", 29*31), allIntersectedGaps);
			}
	
			// Example: store A has a gap at 10–30 and store B at 20–40, so the shared range is
			// 20–30. After subtraction A keeps 10–20 and B keeps 30–40, each only if it is longer
			// than the minimum.
			for (DvrSpanGap intersectionGap : allIntersectedGaps)
			{
				for (DvrChunkSpans chunkSpan : chunkSpans)
				{		
					if (logDetails)
					{
						log(String.format(Base64.getChars("", 38 - -12), chunkSpan.identifier));
					}
					
					TreeSet<DvrSpanGap> storeGaps = chunkSpan.getGaps();
					// The loop walks a copy because gaps are removed from and added to storeGaps
					// while iterating.
					TreeSet<DvrSpanGap> copyGaps = new TreeSet<DvrSpanGap>();
					copyGaps.addAll(storeGaps);
					
					for (DvrSpanGap storeGap : copyGaps)
					{
						if (logDetails)
						{
							log(String.format(FileChunk.toString(29*17, ""), intersectionGap, storeGap));
						}
						
						if (gapsOverlap(intersectionGap, storeGap))
						{
							if (logDetails)
							{
								log(String.format(Base64.getChars("", 59*37), Base64.getChars("", 1607/247)));
							}
							// The overlapping gap is replaced by whatever pieces of it lie outside
							// the shared range.
							storeGaps.remove(storeGap);
							
							List<DvrSpanGap> gaps = subtractGap(storeGap, intersectionGap);
							if (!CollectionUtils.isEmpty(gaps))
							{
								if (logDetails)
								{
									log(String.format(Base64.getChars("", 138), gaps));
								}
								storeGaps.addAll(gaps);
							}
						}
						else
						{
							if (logDetails)
							{
								log(String.format(FileChunk.toString(11*59, ""), FileChunk.toString(1363/199, "")));
							}
							// doesn't overlap
						}
					}
				}
			}
		}
		
		if (logAlignments)
		{
			String msg = String.format(Base64.getChars("", -24 - -6), Base64.getChars("", -66 - 34));
			
			for (DvrChunkSpans chunkSpan : chunkSpans)
			{
				logSpans(msg, chunkSpan);
			}
		}
	}
	
	/**
	 * Returns every nonempty overlap between a gap in the first set and a gap in the second, so
	 * one gap can add several pieces when it spans several gaps of the other set.
	 */
	private final TreeSet<DvrSpanGap> intersectGapSets(TreeSet<DvrSpanGap> gaps1, TreeSet<DvrSpanGap> gaps2)
	{
		TreeSet<DvrSpanGap> result = new TreeSet<DvrSpanGap>();
		for (DvrSpanGap gap1 : gaps1)
		{
			List<DvrSpanGap> overlapGaps = findOverlappingGaps(gap1, gaps2);
			for (DvrSpanGap overlapGap : overlapGaps)
			{
				DvrSpanGap intersectGap = intersectGap(overlapGap, gap1);
				if (intersectGap == null)
					continue;
				result.add(intersectGap);
			}
		}
		
		if (logDetails)
		{
			log(String.format(FileChunk.toString(50-41, ""), gaps1));
			log(String.format(Base64.getChars("", 8+54), gaps2));
			log(String.format(Base64.getChars("", 17*35), result));
		}
		
		return result;
	}

	/*
	 * 1(from) 2(to)		gapsOverlap() -> intersectGap()
	 * ```						null
	 *    ```					here
	 *       ```					here
	 *          ```				here
	 *             ```				null
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		if (logGapDetails)
		{
			log(String.format(Base64.getChars("", 57*33), gap1, gap2));
		}
		
		// Returns null when either gap is null or the two do not overlap; otherwise returns the
		// range from the later start to the earlier end, using the first gap's time scale.
		if (gap1 == null || gap2 == null)
			return null;
		
		DvrSpanGap result = null;
		if (gapsOverlap(gap1, gap2))
		{
			result = new DvrSpanGap(gap1.timeScale, Math.max(gap1.startTime, gap2.startTime), Math.min(gap1.endTime, gap2.endTime));
		}
		
		if (logGapDetails)
		{
			log(String.format(FileChunk.toString(809/149, ""), gap1, gap2, result));
		}
		
		return result;
	}

	/*
	 * Removes the range of "to" from "from", returning the remaining parts that are long enough
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap from, DvrSpanGap to)
	{
		if (logDetails)
		{
			log(String.format(FileChunk.toString(-7-(-39), ""), from, to));
		}
		
		List<DvrSpanGap> gaps = new ArrayList<DvrSpanGap>();
		
		// A null gap to subtract yields an empty list, not the original gap.
		if (to == null)
		{
			return gaps;
		}
		
		// The cases are tested in order. Case one is an exact match and leaves nothing. Case two
		// covers the front, so the remainder runs from the end of "to" to the end of "from". Case
		// three covers the back, so the remainder runs from the start of "from" to the start of
		// "to". A middle cut leaves two pieces.
		if (gapsOverlap(from, to))
		{
			if (to.startTime == from.startTime && to.endTime == from.endTime)
			{
				if (logDetails)
				{
					log(String.format(FileChunk.toString(-63-54, ""), FileChunk.toString(297, "")));
				}
			}
			else if (to.startTime <= from.startTime && to.endTime >= from.startTime)
			{
				// When "to" covers all of "from", this piece runs backward and has a negative
				// length, so isGapLongEnough rejects it and nothing is kept.
				DvrSpanGap fg = new DvrSpanGap(from.timeScale, to.endTime, from.endTime);

				if (logDetails)
				{
					log(String.format(Base64.getChars("", -18 - 38), fg));
				}
				
				if (isGapLongEnough(from.timeScale, fg))
				{
					gaps.add(fg);
				}
				else
				{
					if (logDetails)
					{
						log(String.format(FileChunk.toString(118/39, ""), fg));
					}
				}
			}
			else if (to.startTime <= from.endTime && to.endTime >= from.endTime)
			{
				DvrSpanGap fg = new DvrSpanGap(from.timeScale, from.startTime, to.startTime);

				if (logDetails)
				{
					log(String.format(FileChunk.toString(58-(-43), ""), fg));
				}
				
				if (isGapLongEnough(from.timeScale, fg))
				{
					gaps.add(fg);
				}
				else
				{
					if (logDetails)
					{
						log(String.format(FileChunk.toString(305, ""), fg));
					}
				}
			}
			else if (to.startTime <= from.startTime && to.endTime >= from.endTime)
			{
				if (logDetails)
				{
					log(String.format(Base64.getChars("", 881/186), Base64.getChars("", -33-(-39))));
				}
				// completely contains, none left
			}
			else if (to.startTime >= from.startTime && to.endTime <= from.endTime)
			{
				// Example: removing 20–30 from 10–40 leaves 10–20 and 30–40, and each piece is
				// kept only if it is longer than the minimum gap size.
				DvrSpanGap fg1 = new DvrSpanGap(from.timeScale, from.startTime, to.startTime);
				DvrSpanGap fg2 = new DvrSpanGap(from.timeScale, to.endTime, from.endTime);

				if (logDetails)
				{
					log(String.format(Base64.getChars("", 1578/231), fg1, fg2));
				}
				
				if (isGapLongEnough(from.timeScale, fg1))
				{
					gaps.add(fg1);
				}
				else
				{
					if (logDetails)
					{
						log(String.format(FileChunk.toString(91+106, ""), fg1));
					}
				}
				
				if (isGapLongEnough(from.timeScale, fg2))
				{
					gaps.add(fg2);
				}
				else
				{
					if (logDetails)
					{
						log(String.format(FileChunk.toString(29*35, ""), fg2));
					}
				}
			}
		}
		else
		{
			// no overlap
			if (logDetails)
			{
				log(String.format(FileChunk.toString(21*27, ""), from));
			}
			
			// A non-overlapping range leaves the original gap whole.
			gaps.add(from);
		}
		
		return gaps;
	}

	/**
	 * A gap counts only if its length is strictly greater than the minimum captured in the
	 * constructor; a gap exactly at the minimum is dropped.
	 */
	private final boolean isGapLongEnough(IDvrConstants.DvrTimeScale timeScale, DvrSpanGap match)
	{
		// gap smaller than the minimum gap size can be ignored
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) 
		{
			if ((match.endTime - match.startTime) > minimumGapSize)
			{
				return true;
			}
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) 
		{
			if ((match.endTime - match.startTime) > minimumGapSize)
			{
				return true;
			}
		}
		// Any time scale other than packet or UTC is never long enough, so such pieces are always
		// dropped.
		return false;
	}
	
	/**
	 * Checks every gap in the set against the given gap and returns the ones that overlap it, in
	 * the set's iteration order.
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap gap, TreeSet<DvrSpanGap> gaps)
	{
		ArrayList<DvrSpanGap> matching = new ArrayList<DvrSpanGap>();
		
		for (DvrSpanGap checkGap : gaps)
		{
			if (gapsOverlap(gap, checkGap))
			{
				matching.add(checkGap);
			}
		}
		
		if (logGapDetails)
		{
			log(String.format(Base64.getChars("", 700/130), gap, gaps, matching));
		}
		
		return matching;
	}
	
	/**
	 * Ranges are treated as half-open, so ranges that only touch do not overlap: 10–20 and 20–30
	 * give false, while 10–21 and 20–30 give true.
	 */
	private final boolean gapsOverlap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		boolean matches = false;
		
		if (gap1.endTime <= gap2.startTime)
		{
			matches = false;
		}
		else if (gap2.endTime <= gap1.startTime)
		{
			matches = false;
		}
		else
		{
			matches = true;
		}
		
		if (logGapDetails)
		{
			log(String.format(FileChunk.toString(-47-50, ""), gap1, matches ? Base64.getChars("", 913/162) : Base64.getChars("", 112+28), gap2));
		}
		
		return matches;
	}

	/*
	 * Create the playlist map for the playlist
	 * If there is a range that is not available, then try alternates
	 */
	public void createPlaylistMap(DvrChunkSpans[] chunkSpans)
	{
		// Builds a fresh alignment entry for each bitrate. Own-store spans are copied straight in,
		// and each gap is filled chunk by chunk with alternate entries from other bitrates.
		// Nothing happens if there are no spans or no bitrates.
		Set<Long> bitrates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(chunkSpans) || CollectionUtils.isEmpty(bitrates))
		{
			return;
		}

		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();
		
		if (logAlignments)
		{
			log(String.format(FileChunk.toString(-15 - -5, ""), Base64.getChars("", 740/224), timeScale, alignmentType));
		}
		
		int i = 0;
		for(Long bitrate : bitrates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			IDvrManifest manifest = store.getManifest();
			
			// The spans for this bitrate are found by position, relying on the same bitrate order
			// that was used to build the array.
			DvrChunkSpans storeSpans = chunkSpans[i];
			
			if (logAlignments)
			{
				log(String.format(FileChunk.toString(-54 - -40, ""), FileChunk.toString(-15 - -20, ""), bitrate, store.getStreamName()));
			}
			
			DvrPlaylistAlignmentEntry playlistEntry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitrate);
			int playlistIndex = 0;
			long playlistTimecode = 0;
			
			// One list mixing DvrChunkSpan and DvrSpanGap objects on the chosen time scale; each
			// kind is handled by type below.
			List combinedSpans = storeSpans.getSpansAndGaps(timeScale);
			
			for (Object sgObject : combinedSpans)
			{
				if (logAlignments)
				{
					log(String.format(Base64.getChars("", -36 + 100), FileChunk.toString(1181/233, ""), playlistIndex, playlistTimecode));
				}
				
				if (sgObject instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan)sgObject;
					
					// A span whose first chunk is no longer in the manifest is logged and skipped,
					// and the playlist index and time do not advance.
					DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(alignmentType, (int) span.startIndex);
					if (firstEntry == null)
					{
						log(String.format(FileChunk.toString(1602/236, ""), FileChunk.toString(315, ""), span));
						continue;
					}

					if (logAlignments)
					{
						log(String.format(Base64.getChars("", 63*37), FileChunk.toString(31+47, ""), playlistTimecode, firstEntry, playlistIndex, span.startIndex, (playlistTimecode - firstEntry.getStartTimecode())));
					}
					
					// The last argument is the offset from the chunk's own start time to its
					// position on the playlist timeline.
					playlistEntry.addSpan(playlistIndex, span.startIndex, playlistTimecode, playlistTimecode - firstEntry.getStartTimecode());
						
					playlistTimecode += span.duration;
					// The index advances by the number of chunks in the span, for example 10 for
					// chunks 5..14.
					playlistIndex += (span.endIndex - span.startIndex + 1);
				}
				else if (sgObject instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap) sgObject;
					
					if (logAlignments)
					{
						log(String.format(FileChunk.toString(56-9, ""), FileChunk.toString(17*29, ""), gap));
					}
						
					// Gap filling starts at the gap's start and takes one alternate chunk per
					// pass, advancing by that chunk's duration.
					long checkTimecode = gap.startTime;
					
					// Example: a gap of 16000–34000 with a minimum of 1000 and 6000-long alternate
					// chunks fills at 16000, 22000 and 28000. After that, 34000 plus 1000 is
					// beyond the gap's end, so filling stops.
					do
					{
						// remaining gap is too small to fill
						if (checkTimecode + this.minimumGapSize > gap.endTime)
						{
							if (logAlignments)
							{
								log(String.format(Base64.getChars("", -42 - 62), Base64.getChars("", 803/238), checkTimecode, gap.endTime));
							}
							break;
						}

						// look for an alternate at the check time
						DvrMbrAlternateEntry altEntry = findAlternateEntry(alignmentType, checkTimecode, gap.timeScale, bitrate);
						
						if (logAlignments)
						{
							log(String.format(Base64.getChars("", -24 - -28), FileChunk.toString(1103/232, ""), checkTimecode, altEntry));
						}
						
						if (altEntry == null)
						{
							// no match, go to the next gap
							break;
						}
							
						DvrManifestEntry altChunkEntry = altEntry.entry;
	
						int altStoreIndex = -altChunkEntry.getIndex();
						long altTimecode = altChunkEntry.getStartTimecode();
	
						if (logAlignments)
						{
							log(String.format(FileChunk.toString(46-62, ""), Base64.getChars("", 468/143), playlistTimecode, playlistIndex, altStoreIndex, altChunkEntry.getDuration()));
						}
						
						// The chunk is recorded at the current playlist index together with the
						// alternate store, its negated store index, and the offset between the
						// playlist time and the alternate chunk's start.
						playlistEntry.addGaps(playlistIndex, altEntry, altStoreIndex, playlistTimecode, (playlistTimecode - altTimecode));
							
						// move play list timecode forward by the length of the segment we just filled in
						checkTimecode += altChunkEntry.getDuration();					
						playlistTimecode += altChunkEntry.getDuration();
						
						// one segment at a time...
						playlistIndex++;
					} while(checkTimecode + minimumGapSize <= gap.endTime);
				}
			}
	
			if (logAlignments)
			{
				log(String.format(Base64.getChars("", 46+125), FileChunk.toString(38+42, ""), playlistEntry));
			}
			
			// Records where this bitrate's playlist ended, so that updatePlaylistMap can continue
			// from that index and time.
			playlistEntry.markLastAlignment(playlistIndex, playlistTimecode);
			
			playlistAlignment.add(playlistEntry);
			i++;
		}
	}

	/*
	 * Like createPlaylistMap, but continues the existing alignment entry of each bitrate
	 */
	public void updatePlaylistMap(DvrChunkSpans[] chunkSpans)
	{
		// Works like createPlaylistMap, except that each bitrate reuses its current alignment
		// entry and continues from that entry's next playlist index and time, so new spans and
		// fills are appended after the earlier ones.
		Set<Long> bitrates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(chunkSpans) || CollectionUtils.isEmpty(bitrates))
		{
			return;
		}

		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();
		
		if (logAlignments)
		{
			log(String.format(Base64.getChars("", 56 - 33), FileChunk.toString(93-14, ""), timeScale, alignmentType));
		}
		
		int i = 0;
		for(Long bitrate : bitrates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			IDvrManifest manifest = store.getManifest();
			
			DvrChunkSpans storeSpans = chunkSpans[i];
			
			if (logAlignments)
			{
				log(String.format(FileChunk.toString(828/158, ""), FileChunk.toString(21*63, ""), bitrate, store.getStreamName()));
			}
			
			/*
			 * Retrieve the existing alignment entry
			 */
			DvrPlaylistAlignmentEntry playlistEntry = playlistAlignment.getAlignmentByBitrate(bitrate);
			// These resume values replace the zero start used by createPlaylistMap.
			int playlistIndex = playlistEntry.getNextPlaylistIndex();
			long playlistTimecode = playlistEntry.getNextPlaylistDvrTime();
			
			List combinedSpans = storeSpans.getSpansAndGaps(timeScale);
			
			for (Object sgObject : combinedSpans)
			{
				if (logAlignments)
				{
					log(String.format(FileChunk.toString(15 - 44, ""), FileChunk.toString(108 - 18, ""), playlistIndex, playlistTimecode));
				}
				
				if (sgObject instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan)sgObject;		
					
					if (logAlignments)
					{
						log(String.format(FileChunk.toString(676/138, ""), FileChunk.toString(37*3, ""), span));
					}
					
					DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(alignmentType, (int) span.startIndex);
					if (firstEntry == null)
					{
						log(String.format(FileChunk.toString(22-31, ""), FileChunk.toString(61*17, ""), span));
						continue;
					}
					
					if (logAlignments)
					{
						log(String.format(FileChunk.toString(116+1, ""), FileChunk.toString(16+39, ""), playlistTimecode, firstEntry, playlistIndex, span.startIndex, span.endIndex, (playlistTimecode - firstEntry.getStartTimecode())));
					}
					
					playlistEntry.addSpan(playlistIndex, span.startIndex, playlistTimecode, playlistTimecode - firstEntry.getStartTimecode());
						
					playlistTimecode += span.duration;
					// Same chunk count as in createPlaylistMap: endIndex plus one minus
					// startIndex.
					playlistIndex += (span.endIndex + 1 - span.startIndex);
				}
				else if (sgObject instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap) sgObject;
					
					if (logAlignments)
					{
						log(String.format(Base64.getChars("", 74+64), FileChunk.toString(7*35, ""), gap));
					}
						
					// Filling works as in createPlaylistMap: it stops on the first time that no
					// alternate covers, or when the rest of the gap is not longer than the
					// minimum.
					long checkTimecode = gap.startTime;
					
					do
					{
						// remaining gap is too small to fill
						if (checkTimecode + this.minimumGapSize > gap.endTime)
						{
							if (logAlignments)
							{
								log(String.format(FileChunk.toString(-55 - 21, ""), FileChunk.toString(907/251, ""), checkTimecode, gap.endTime));
							}
							break;
						}

						DvrMbrAlternateEntry altEntry = findAlternateEntry(alignmentType, checkTimecode, gap.timeScale, bitrate);
						
						if (logAlignments)
						{
							log(String.format(Base64.getChars("", -37 - -33), Base64.getChars("", 38 - 19), checkTimecode, altEntry));
						}
						
						if (altEntry == null)
						{
							// no match, go to the next gap
							break;
						}
							
						DvrManifestEntry altChunkEntry = altEntry.entry;
	
						int altStoreIndex = -altChunkEntry.getIndex();
	
						if (logAlignments)
						{
							log(String.format(FileChunk.toString(77 + 52, ""), FileChunk.toString(59*19, ""), playlistTimecode, playlistIndex, altStoreIndex, altChunkEntry.getDuration()));
						}
						
						playlistEntry.addGaps(playlistIndex, altEntry, altStoreIndex, playlistTimecode, (playlistTimecode - altChunkEntry.getStartTimecode()));
						
						// move play list timecode forward by the length of the segment we just filled in
						checkTimecode += altChunkEntry.getDuration();					
						playlistTimecode += altChunkEntry.getDuration();
						
						// one segment at a time...
						playlistIndex++;
					} while(checkTimecode + minimumGapSize <= gap.endTime);
				}
			}
	
			if (logAlignments)
			{
				log(String.format(FileChunk.toString(59*45, ""), Base64.getChars("", 39+53), playlistEntry));
			}
			
			// The resume point is moved forward so the next update starts after what was just
			// appended.
			playlistEntry.markLastAlignment(playlistIndex, playlistTimecode);
			
			playlistAlignment.add(playlistEntry);
			i++;
		}
	}

	/**
	 * Messages go to standard output when logToSystem is set, and otherwise to the info level of
	 * the logger for this class.
	 */
	private final void log(String msg)
	{
		if (logToSystem)
		{
			System.out.println(msg);
		}
		else
		{
			WMSLoggerFactory.getLogger(resolverClass).info(msg);
		}
	}	
}
