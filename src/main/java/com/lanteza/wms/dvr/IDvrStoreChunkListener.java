/*
 * Callbacks around a store's chunk changes: before and after a chunk is added, and before and
 * after a range group is purged, with the purged entries given afterwards.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamStore dvrStore);
	public void postChunkAdded(IDvrStreamStore dvrStore);
	public void preChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup rangeGroup);
	public void postChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup rangeGroup, List<DvrManifestEntry> purgedEntries);
}
