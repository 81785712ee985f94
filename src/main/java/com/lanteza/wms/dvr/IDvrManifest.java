/*
 * Contract for a stream's DVR manifest: per-channel lists of recorded entries, found by index or
 * DVR time, plus codec, onMetadata and time map entries. The int type argument selects the channel
 * in every query. A manifest can import another manifest, take new entries, purge old ranges, and
 * be serialized to bytes or rebuilt from them.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();
	public void importManifest(IDvrManifest manifest, boolean removeEntries);
	public void addToManifest(List<DvrManifestEntry> entries);

	public DvrChannelManifest getManifestChannel(int type);
	public IDvrTimeMap getTimeMap();

	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();

	public int getNextChunkIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public int getNextTimeMapIndex();
	public long getDvrTime(int type);

	/**
	 * Give the codec or onMetadata entry that applies at a DVR time.
	 */
	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime);

	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey);
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long timestamp);
	public List<DvrManifestEntry> getRecordedEntries(int type, long timestamp, long timestamp2);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timestamp, int limit);
	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range);
	public int getNumberRecordedEntries(int type, long timestamp, long timestamp2);
	/**
	 * The live variants cover entries from a timestamp onward, with or without a limit on how
	 * many.
	 */
	public List<DvrManifestEntry> getLiveEntries(int type, long timestamp);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long timestamp, int limit);
	public int getNumberLiveEntries(int type, long timestamp);
	public long getClosestStartTime(int type, long timestamp);
	public long expandStartTime(int type, long time);
	public long expandEndTime(int type, long time);

	/**
	 * Purging takes two steps: first compute the range group older than a time, then pass that
	 * group to purgeEntries, which returns the removed entries.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long time);
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup group);

	public byte[] serialize(boolean removeEntries);
	public void deserialize(byte[] bytes);
}
