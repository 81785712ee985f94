/*
 * Builds a simple alignment for a multi-bitrate recording. It takes each store in ascending
 * bitrate order, reads the manifest under the store's lock and makes a single span from the first
 * to the last recorded entry of the alignment's entry type. createAlignment then turns each
 * store's spans into a DvrPlaylistAlignmentEntry with running playlist offsets, durations and
 * timecode deltas, and adds it to the playlist alignment. Logging switches come from the
 * alignment's properties or from setLogging, and messages go either to standard output or to the
 * logger.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * Source of bitrates, stores, entry type and properties, and the receiver of the entries built
	 * by createPlaylistMap.
	 */
	private IDvrMbrPlaylistAlignment playlistAlignment;
	private boolean logEnabled = false;
	private boolean logToSystem = false;
	private static final Class<DvrMbrSimpleAlignmentResolver> loggerClass = DvrMbrSimpleAlignmentResolver.class;
	
	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		
		WMSProperties props = playlistAlignment.getProperties();
		// Both flags pass their current value, false, as the default; setLogging can override them
		// afterwards.
		logEnabled = props.getPropertyBoolean(FileChunk.toString(55 * 55, ""), logEnabled);
		logToSystem = props.getPropertyBoolean(Base64.getChars("", 1314 / 244), logToSystem);
	}
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}
	
	public void setLogging(boolean logToSystem, boolean logEnabled)
	{
		this.logToSystem = logToSystem;
		this.logEnabled = logEnabled;
	}
	
	public void createAlignment()
	{
		createPlaylistMap(getStoreSpans());
	}
	
	public void updateAlignment()
	{
		updatePlaylistMap(getStoreSpansUpdate());
	}
	
	/**
	 * Slots are filled only for bitrates that have a store, so any gaps end up as trailing nulls:
	 * bitrates 500, 1000 and 2000 with no store at 1000 give [spans for 500, spans for 2000,
	 * null].
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans[] allStoresSpans = new DvrChunkSpans[bitRates.size()];
		
		int index = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			
			DvrChunkSpans spans = buildSpans(store, playlistAlignment.getAlignmentType());
			allStoresSpans[index] = spans;
			
			if (logEnabled)
				logSpans(FileChunk.toString(26 - 63, "") + store.getContextStr(), spans);
			
			index++;
		}
		
		if (logEnabled)
		{
			// Log the collected spans again once all stores have been read.
			int i = 0;
			// i skips stores exactly as index did above, so each logged spans object matches its
			// store.
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
				
				DvrChunkSpans spans = allStoresSpans[i];
				logSpans(Base64.getChars("", 3 * 31) + store.getContextStr(), spans);
				
				i++;
			}
		}
		
		return allStoresSpans;
	}

	/**
	 * Same layout as getStoreSpans, with trailing nulls for bitrates lacking a store; the
	 * alignment entry looked up per bitrate is null when none has been added yet.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans[] allStoresSpans = new DvrChunkSpans[bitRates.size()];
		
		int index = 0;
		for (Long bitRate : bitRates)
		{
			DvrPlaylistAlignmentEntry mapping = playlistAlignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			
			DvrChunkSpans spans = buildSpansForEntry(mapping, store, playlistAlignment.getAlignmentType());
			allStoresSpans[index] = spans;
			
			if (logEnabled)
				logSpans(FileChunk.toString(125 - 116, "") + store.getContextStr(), spans);
			
			index++;
		}
		
		if (logEnabled)
		{
			// Log the collected spans again once all stores have been read.
			int i = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
				
				DvrChunkSpans spans = allStoresSpans[i];
				logSpans(FileChunk.toString(1512 / 221, "") + store.getContextStr(), spans);
				
				i++;
			}
		}
		
		return allStoresSpans;
	}
	
	/**
	 * Logs one line per span with its position, then the gaps under the context plus the spans
	 * identifier.
	 */
	private final void logSpans(String ctx, DvrChunkSpans spans)
	{
		int length = spans.size();
		for (int index = 0; index < length; index++)
		{
			DvrChunkSpan span = spans.get(index);
			logMessage(String.format(Base64.getChars("", -59 - 45), ctx, spans.identifier, index, span));
		}
		
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGaps(ctx + " " + spans.identifier, gaps);
	}
	
	private final void logGaps(String ctx, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
		{
			logMessage(String.format(Base64.getChars("", 120 + 65), ctx, gap));
		}
	}
	
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		DvrChunkSpans result = null;
		// The store's monitor is held while the first and last entries are read, so writers that
		// lock the store cannot change it in between.
		synchronized (store)
		{
			result = new DvrChunkSpans(store.getStreamName());
			
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			
			// Without a first or last entry the result has no spans. A first entry at index 10
			// starting at timecode 1000 and a last at index 19 stopping at 61000 give one span 10
			// to 19 with duration 60000.
			if (firstEntry != null && lastEntry != null)
			{
				long duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
				result.addSpan(new DvrChunkSpan(firstEntry.getIndex(), lastEntry.getIndex(), duration, firstEntry.getStartTimecode(), firstEntry.getPacketStartTime(), firstEntry.getUtcStartTime()));
			}
		}
		return result;
	}
	
	private final DvrChunkSpans buildSpansForEntry(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int alignmentType)
	{
		return buildSpans(store, alignmentType);
	}

	/**
	 * Expects allStoresSpans in the same order as getBitRates, one element per bitrate, as
	 * getStoreSpans builds it.
	 */
	public void createPlaylistMap(DvrChunkSpans[] allStoresSpans)
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		
		if (ArrayUtils.isEmpty(allStoresSpans) || CollectionUtils.isEmpty(bitRates))
			return;
		
		int alignmentType = playlistAlignment.getAlignmentType();
		
		int i = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();
			
			DvrChunkSpans spans = allStoresSpans[i];
			if (logEnabled)
				logMessage(String.format(FileChunk.toString(-31 - -29, ""), FileChunk.toString(15 + 123, ""), bitRate, store.getStreamName()));
			
			DvrPlaylistAlignmentEntry alignmentEntry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitRate);
			// playlistOffset counts chunks and playlistDuration sums span durations across this
			// store's spans; each span maps its start chunk to the current offset, with delta
			// playlistDuration minus the chunk's start timecode. One span 10 to 19 lasting 60000
			// whose first chunk starts at 5000 gives addSpan(0, 10, 0, -5000), then offset 10 and
			// duration 60000.
			int playlistOffset = 0;
			long playlistDuration = 0;
			for (DvrChunkSpan span : spans.getSpans())
			{
				if (logEnabled)
					logMessage(String.format(FileChunk.toString(854 / 181, ""), FileChunk.toString(1199 / 198, ""), playlistOffset, playlistDuration));
				
				DvrManifestEntry entry = manifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
				// A span whose first chunk is not recorded is always logged and skipped, leaving
				// offset and duration unchanged.
				if (entry == null)
				{
					logMessage(String.format(Base64.getChars("", 30 - -63), FileChunk.toString(-54 - 40, ""), span));
					continue;
				}
				
				if (logEnabled)
					logMessage(String.format(Base64.getChars("", 54 + 59), Base64.getChars("", 86 + 32), playlistDuration, entry, playlistOffset, span.startIndex, playlistDuration - entry.getStartTimecode()));
				
				alignmentEntry.addSpan(playlistOffset, span.startIndex, playlistDuration, playlistDuration - entry.getStartTimecode());
				
				playlistDuration += span.duration;
				
				// The end index is inclusive, hence the +1: span 10 to 19 holds 10 chunks.
				long segmentSize = span.endIndex - span.startIndex + 1;
				playlistOffset += segmentSize;
			}
			
			// Stores the totals reached after the last span, 10 and 60000 in the example above.
			alignmentEntry.markLastAlignment(playlistOffset, playlistDuration);
			
			// Replaces any entry already held for this stream name or bitrate.
			playlistAlignment.add(alignmentEntry);
			
			i++;
		}
	}
	
	public void updatePlaylistMap(DvrChunkSpans[] allStoresSpans)
	{
	}
	
	/**
	 * Sends to standard output when logToSystem is set, otherwise to the class logger; callers
	 * check logEnabled themselves, except for skipped spans.
	 */
	private final void logMessage(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(message);
	}
	
}
