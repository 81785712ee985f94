/*
 * Contract for mapping packet or UTC times onto DVR time, testing whether a time is covered, and
 * finding recorded entries by DVR time or by index range.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

import java.util.List;

public interface IDvrTimeMap
{
	public boolean containsTime(long time, DvrTimeScale timeScale);
	public long toDvr(long time, DvrTimeScale timeScale);
	public DvrManifestEntry getLastRecordedEntry();
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long dvrTime, boolean inclusive);
	public List<DvrManifestEntry> getRecordedEntriesInRange(int firstIndex, int lastIndex);
}
