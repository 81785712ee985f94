/*
 * Keeps a stream's DVR manifest in memory as a map of channel manifests keyed by type, and answers
 * most lookups by passing them to the matching channel. The next index of a channel group is one
 * past its highest recorded index. Purging runs in two steps: getEntriesToPurge chooses ranges,
 * and purgeEntries removes them. serialize and deserialize copy the whole map, which
 * importManifest uses, and the inner TimeMap converts UTC or packet times to DVR time from the
 * time map records.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRange;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.IndexRange;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The manifest of one DVR stream held in memory: one channel manifest per entry type (onMetadata 0, audio 8,
 * video 9, data 18, time map 998, codecs 999). Chunk entries of one chunk share an index across the media channels.
 */
public class DvrInternalManifest implements IDvrManifest
{
	private static final Class<DvrInternalManifest> logClass = DvrInternalManifest.class;

	public static final int[] CHANNEL_TYPES = {0, 8, 9, 18, 998, 999};
	/**
	 * The media channels; they give the next chunk index, the end of the recording and the
	 * earliest DVR time.
	 */
	private static final int[] MEDIA_TYPES = {8, 9, 18};

	/**
	 * A TreeMap, so serialize writes the channels in ascending type order.
	 */
	protected final Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	/**
	 * Given to the channels created by initialize and by the read loop of deserialize; it stays
	 * empty unless a subclass sets it.
	 */
	protected String contextStr = "";

	private final IDvrTimeMap timeMap = new TimeMap();

	public DvrInternalManifest()
	{
		initialize();
	}

	/**
	 * Replaces every channel with a new empty one of each type, so any entries held before are
	 * dropped.
	 */
	public synchronized void initialize()
	{
		channels.clear();
		for (int type : CHANNEL_TYPES)
		{
			DvrChannelManifest channel = new DvrChannelManifest(type, false, 10, 0);
			channel.setContextStr(contextStr);
			channels.put(type, channel);
		}
	}

	/**
	 * Does nothing here; the manifest of the recording store overrides it to rewrite the main
	 * manifest.
	 */
	public void refreshManifest()
	{
	}

	public synchronized DvrChannelManifest getManifestChannel(int type)
	{
		return channels.get(type);
	}

	public IDvrTimeMap getTimeMap()
	{
		return timeMap;
	}

	/**
	 * Each entry goes to the channel of its type; null entries and types with no channel are
	 * skipped without notice.
	 */
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;
		for (DvrManifestEntry entry : entries)
		{
			if (entry == null)
				continue;
			DvrChannelManifest channel = getManifestChannel(entry.getType());
			if (channel != null)
				channel.addToManifest(entry);
		}
	}

	/**
	 * Copies by a serialize round trip, so every channel here is replaced by the other manifest's;
	 * removeEntries is passed to that manifest's serialize.
	 */
	public void importManifest(IDvrManifest manifest, boolean removeEntries)
	{
		if (manifest == null || manifest == this)
			return;
		deserialize(manifest.serialize(removeEntries));
	}

	private boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel != null && !channel.isEmpty();
	}

	public boolean hasVideo()
	{
		return hasEntries(9);
	}

	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	public boolean hasData()
	{
		return hasEntries(18);
	}

	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	/**
	 * Example: audio's last recorded index 41 and video's 42 give 43; empty channels are skipped,
	 * so with no entries at all the result is 0.
	 */
	private int nextIndex(int[] types)
	{
		int next = 0;
		for (int type : types)
		{
			DvrChannelManifest channel = getManifestChannel(type);
			if (channel == null || channel.isEmpty())
				continue;
			next = Math.max(next, channel.getLastRecordedIndex() + 1);
		}
		return next;
	}

	public int getNextChunkIndex()
	{
		return nextIndex(MEDIA_TYPES);
	}

	public int getNextCodecIndex()
	{
		return nextIndex(new int[]{999});
	}

	public int getNextMetadataIndex()
	{
		return nextIndex(new int[]{0});
	}

	public int getNextTimeMapIndex()
	{
		return nextIndex(new int[]{998});
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getDvrTime();
	}

	/**
	 * The latest DVR time among the media channels that hold entries, or 0 when none do.
	 */
	private long getEndDvrTime()
	{
		long end = 0;
		for (int type : MEDIA_TYPES)
		{
			if (hasEntries(type))
				end = Math.max(end, getDvrTime(type));
		}
		return end;
	}

	// the entry in force at dvrTime: the last one starting at or before it, else the first
	private DvrManifestEntry getEntryInForce(int type, long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null || channel.isEmpty())
			return null;
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		// A time before the first entry still gets the first entry, so a lookup returns null only
		// when the channel is missing or empty.
		if (entry == null)
			entry = channel.getFirstEntry();
		return entry;
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		// The cast relies on channel 999 holding only codec entries, as the cast in the next
		// method relies on channel 0.
		return (DvrManifestCodecEntry)getEntryInForce(999, dvrTime);
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime)
	{
		return (DvrManifestOnMetadataEntry)getEntryInForce(0, dvrTime);
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(timeKey);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long timestamp)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(timestamp);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long timestamp, long timestamp2)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(timestamp, timestamp2);
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timestamp, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(timestamp, limit);
	}

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
	{
		// A null range gives a null channel, so the empty list is returned before range.isEmpty is
		// called.
		DvrChannelManifest channel = range == null ? null : getManifestChannel(range.getType());
		if (channel == null || range.isEmpty())
			return new ArrayList<DvrManifestEntry>();
		return channel.getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	public int getNumberRecordedEntries(int type, long timestamp, long timestamp2)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(timestamp, timestamp2);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long timestamp)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(timestamp);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long timestamp, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(timestamp, limit);
	}

	public int getNumberLiveEntries(int type, long timestamp)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(timestamp);
	}

	public long getClosestStartTime(int type, long timestamp)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// Without a channel, every time below is returned unchanged.
		return channel == null ? timestamp : channel.getClosestStartTime(timestamp);
	}

	public long expandStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? time : channel.expandStartTime(time);
	}

	public long expandEndTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? time : channel.expandEndTime(time);
	}

	/**
	 * The entries that end before the given DVR time. Of the codec, time map and onMetadata entries the last one
	 * before that time stays, since it is still in force for the chunks that follow.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long time)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		for (int type : CHANNEL_TYPES)
		{
			DvrChannelManifest channel = getManifestChannel(type);
			if (channel == null || channel.isEmpty())
				continue;
			DvrManifestEntryRange range = channel.getLiveRangeEndingBeforeTime(time);
			if (range.isEmpty())
				continue;
			// Media ranges are purged whole.
			boolean media = type == 8 || type == 9 || type == 18;
			if (!media)
			{
				// For example, a codec range 3..5 becomes 3..4 and keeps entry 5 in force, while a
				// one-entry range such as 3..3 is dropped.
				if (range.getEndIndex() <= range.getStartIndex())
					continue;
				range.setRange(new IndexRange(range.getStartIndex(), range.getEndIndex() - 1));
			}
			group.addRange(range);
		}
		return group;
	}

	/**
	 * A null group removes nothing; ranges whose type has no channel are skipped, and removed
	 * entries are returned in group order.
	 */
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup group)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		if (group == null)
			return removed;
		for (DvrManifestEntryRange range : group.ranges)
		{
			DvrChannelManifest channel = getManifestChannel(range.getType());
			if (channel != null)
				removed.addAll(channel.remove(range));
		}
		return removed;
	}

	/**
	 * Layout: a byte 1, the channel count as an int, then for each channel its length as an int
	 * followed by its bytes. DataOutputStream writes big-endian, which a wrapped ByteBuffer reads
	 * by default. On an exception, the bytes written so far are returned.
	 */
	public synchronized byte[] serialize(boolean removeEntries)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			out.writeByte(1);
			out.writeInt(channels.size());
			for (DvrChannelManifest channel : channels.values())
			{
				byte[] channelBytes = channel.serialize(removeEntries);
				out.writeInt(channelBytes.length);
				out.write(channelBytes);
			}
			out.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(e.toString(), e);
		}
		return bytes.toByteArray();
	}

	public synchronized void deserialize(byte[] bytes)
	{
		// The old channels are cleared first, so on a malformed buffer only the channels read
		// before the failure survive, and the loop at the end adds empty ones.
		channels.clear();
		try
		{
			ByteBuffer b = ByteBuffer.wrap(bytes);
			// The leading byte written by serialize is skipped without a check.
			b.get();
			int count = b.getInt();
			for (int i = 0; i < count; i++)
			{
				byte[] channelBytes = new byte[b.getInt()];
				b.get(channelBytes);
				DvrChannelManifest channel = new DvrChannelManifest(0, false, 10, 0);
				channel.setContextStr(contextStr);
				channel.deserialize(channelBytes);
				// The map key comes from getType after the channel has read its bytes, not from
				// the 0 passed to the constructor.
				channels.put(channel.getType(), channel);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(e.toString(), e);
		}
		for (int type : CHANNEL_TYPES)
		{
			if (!channels.containsKey(type))
				channels.put(type, new DvrChannelManifest(type, false, 10, 0));
		}
	}

	/**
	 * The time map of this manifest: the time map records (channel 998) in DVR time order. Record i holds the
	 * packet and UTC time at DVR time d(i); its segment runs to d(i+1), the last one to the end of the recording.
	 */
	private class TimeMap implements IDvrTimeMap
	{
		/**
		 * Rebuilt from channel 998 on every call; entries without a mapping are dropped, so list
		 * positions can differ from entry indexes.
		 */
		private List<TimeMapRecord> getRecords()
		{
			List<TimeMapRecord> records = new ArrayList<TimeMapRecord>();
			for (DvrManifestEntry entry : getRecordedEntries(998))
			{
				TimeMapRecord record = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
				if (record != null)
					records.add(record);
			}
			return records;
		}

		private long baseTime(TimeMapRecord record, DvrTimeScale timeScale)
		{
			if (timeScale == DvrTimeScale.UTC_TIME)
				return record.utcTimecode;
			if (timeScale == DvrTimeScale.PACKET_TIME)
				return record.packetTimecode;
			return record.dvrTime;
		}

		// index of the record whose segment holds time, or -1
		private int findSegment(List<TimeMapRecord> records, long time, DvrTimeScale timeScale)
		{
			// Example: records at DVR 0 and 10000 with UTC 5000 and 20000, end 16000. In UTC,
			// record 0 covers 5000 up to 15000 (exclusive), and record 1 covers 20000 to 26000
			// (inclusive), so UTC 15000 gives -1. The search runs from the last record, so the
			// later record wins where segments overlap.
			long end = getEndDvrTime();
			for (int i = records.size() - 1; i >= 0; i--)
			{
				TimeMapRecord record = records.get(i);
				long segmentEnd = i + 1 < records.size() ? records.get(i + 1).dvrTime : Math.max(end, record.dvrTime);
				long start = baseTime(record, timeScale);
				long stop = start + (segmentEnd - record.dvrTime);
				boolean last = i + 1 == records.size();
				// Only the last segment includes its end, so the very end of the recording is
				// found.
				if (time >= start && (time < stop || (last && time == stop)))
					return i;
			}
			return -1;
		}

		public boolean containsTime(long time, DvrTimeScale timeScale)
		{
			if (timeScale == DvrTimeScale.DVR_TIME)
			{
				// In DVR time the covered span runs from the earliest first media entry to the end
				// time, and the time map is not used.
				DvrManifestEntry first = null;
				for (int type : MEDIA_TYPES)
				{
					DvrManifestEntry e = getFirstEntry(type);
					if (e != null && (first == null || e.getStartTimecode() < first.getStartTimecode()))
						first = e;
				}
				return first != null && time >= first.getStartTimecode() && time <= getEndDvrTime();
			}
			return findSegment(getRecords(), time, timeScale) >= 0;
		}

		public long toDvr(long time, DvrTimeScale timeScale)
		{
			// A null or DVR scale, or a time map with no records, returns the time unchanged.
			if (timeScale == null || timeScale == DvrTimeScale.DVR_TIME)
				return time;
			List<TimeMapRecord> records = getRecords();
			if (records.isEmpty())
				return time;
			int i = findSegment(records, time, timeScale);
			// With the records traced above, UTC 15000 falls in no segment. Record 0 is the latest
			// that starts before it, so the result is 0 + (15000 - 5000) = 10000. UTC 3000
			// precedes every record, so it is clamped to record 0's DVR time 0.
			if (i < 0)
			{
				// not covered: take the latest record that starts before it, else the first record
				i = 0;
				for (int j = records.size() - 1; j >= 0; j--)
				{
					if (baseTime(records.get(j), timeScale) <= time)
					{
						i = j;
						break;
					}
				}
				if (baseTime(records.get(i), timeScale) > time)
					return records.get(i).dvrTime;
			}
			TimeMapRecord record = records.get(i);
			// The offset inside the segment carries over one to one; for example, UTC 21000 in
			// record 1 gives 10000 + 1000 = 11000.
			return record.dvrTime + (time - baseTime(record, timeScale));
		}

		public DvrManifestEntry getLastRecordedEntry()
		{
			return DvrInternalManifest.this.getLastRecordedEntry(998);
		}

		public DvrManifestEntry getRecordedEntryStartingBeforeTime(long dvrTime, boolean inclusive)
		{
			DvrChannelManifest channel = getManifestChannel(998);
			return channel == null ? null : channel.getRecordedEntryStartingBeforeTime(dvrTime, inclusive);
		}

		public List<DvrManifestEntry> getRecordedEntriesInRange(int firstIndex, int lastIndex)
		{
			DvrChannelManifest channel = getManifestChannel(998);
			if (channel == null)
				return Collections.emptyList();
			return channel.getRecordedEntriesInRange(firstIndex, lastIndex);
		}
	}
}
