/*
 * Contract for one DVR stream store. It records chunks and onMetadata into its manifest and file
 * system, serves chunks and entries per channel by index or time, and purges or adds manifest
 * entries. Flags control whether it may record or play and whether it carries encryption. It also
 * gives access to its purge controller, chunker, manifest, file system and owning manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

public interface IDvrStreamStore
{
	public void init();
	public void shutdown();
	public void reset();

	public boolean hasVideo();
	public boolean hasAudio();
	public boolean canRecord();
	public void setCanRecord(boolean canRecord);
	public boolean canPlay();
	public void setCanPlay(boolean canPlay);
	public boolean hasEncryption();
	public void setHasEncryption(boolean hasEncryption);
	public boolean isRecordingPaused();
	public boolean isRecording();
	public boolean isLive();
	public boolean isLoaded();

	public boolean startRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean stopRecording();

	public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder);
	public boolean storeOnMetadata(long absoluteTimecode, long utcTimecode, AMFPacket packet);

	/**
	 * Looks up a channel's chunk near a time, with epsilon as the allowed distance.
	 */
	public DvrChunk getDvrChunkNearTime(int channel, long chunkTime, long epsilon);
	public DvrChunk getDvrChunkByIndex(int channel, int chunkIndex);
	public DvrManifestEntry getRecordedEntryByIndex(int channel, int index);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int channel, long time, int max);
	public long getClosestStartTime(int channel, long time);
	public void purgeEntries(DvrManifestEntryRangeGroup group);
	public void addManifestEntries(List<DvrManifestEntry> entries);

	public String getStreamName();
	public String getContextStr();
	public IDvrPurgeController getPurgeController();
	public int getDvrStorageWindowSeconds();
	public IDvrChunker getChunker();
	public IDvrFileSystem getFileSystem();
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	public IDvrManifest getManifest();
	public IDvrStreamManager getDvrManager();
}
