/*
 * Contract for a set of per-stream alignment entries across renditions, looked up by stream name,
 * by bitrate or by position in a store. Bitrates come back as sets, including the lower and higher
 * neighbours of a given key. The time scale the alignment uses can be read and changed.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.Set;

public interface IDvrMbrPlaylistAlignment
{
	public WMSProperties getProperties();
	public void add(DvrPlaylistAlignmentEntry alignment);
	public DvrPlaylistAlignmentEntry get(String streamName);
	public int size();
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore curStore);
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore curStore);
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore curStore, long index);
	public boolean needsRecalculated();
	public String getId();
	public int getAlignmentType();
	public Set<Long> getBitRates();
	public Set<Long> getLowerBitRates(Long key);
	public Set<Long> getHigherBitRates(Long key);
	public IDvrStreamStore getStore(Long bitRate);
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate);
	public IDvrConstants.DvrTimeScale getTimeScale();
	public void setTimeScale(IDvrConstants.DvrTimeScale value);
	public int getMinimumGapSize();
}
