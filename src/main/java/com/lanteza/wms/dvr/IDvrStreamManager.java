/*
 * Contract for the object that owns all stream stores of one stream base name. It tracks the
 * recording store and the default streaming store, and starts, pauses, resumes and stops
 * recording. It passes chunks and onMetadata on for storage and exposes storage settings, the
 * version handler, listeners and the encryption delegate. It also feeds repeater traffic: state
 * changes, initial manifests, and manifest additions and purges.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;

import java.util.List;

public interface IDvrStreamManager
{
	public String getContextStr();
	public String getStreamBaseName();
	public IApplicationInstance getApplicationInstance();
	public WMSProperties getProperties();
	public void touch(long systemClock);
	public boolean isActive();

	public IDvrStreamStore getRecordingStreamStore();
	public void setRecordingStreamStore(IDvrStreamStore recordingStore);
	public IDvrStreamStore getDefaultStreamingStore();
	public void setDefaultStreamingStore(IDvrStreamStore streamingStore);
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamStore getHighestVersionedStore();
	public IDvrStreamStore getStreamStore(String streamName);
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder holder);

	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();
	public void resetStream();
	public boolean canRecord();
	public boolean isRecording();
	public boolean isRecordingPaused();

	/**
	 * Takes three packet holders, each with its chunk length; IDvrStreamStore.storeChunks takes
	 * the same shape, named there as video, audio and data.
	 */
	public long storeChunks(int p1ChunkLength, DvrPacketHolder p1PacketHolder, int p2ChunkLength, DvrPacketHolder p2PacketHolder, int p3ChunkLength, DvrPacketHolder p3PacketHolder);
	public boolean storeOnMetadata(long timecode, long utcTimecode, AMFPacket amfPacket);
	public void addDvrRecordingListener(IDvrRecordingListener listener);
	public void notifyTimeReset(IDvrStreamStore streamStore, long startTime, long endTime, TimeMapRecord syncRecord);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem dvrFileSystem, boolean deleted);

	public int getDvrStorageWindowSeconds();
	public int getMinimumAvailableChunks();
	public String getArchiveStrategy();
	public String getDvrStorageDir();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public String getDvrFileSystemClass();

	/**
	 * Repeater methods report state changes, initial manifests and entry additions or purges for
	 * each stream name, and collect repeater items after a given service id.
	 */
	public void addRepeaterHeartBeatItem();
	public void stateChange(String streamName, DvrStreamStoreState streamStoreState);
	public void initialManifest(String streamName, IDvrManifest manifest);
	public void initialManifestEnd(String streamName);
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> list);
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup entryRangeGroup);
	public void addManifestEntries(String streamName, List<DvrManifestEntry> entryList);
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterList, long lastServiceId);
	/**
	 * Gives the delegate that finds a chunk's encryption, together with the shared secret used for
	 * encryption repeating.
	 */
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public String getEncryptionRepeaterSharedSecret();
}
