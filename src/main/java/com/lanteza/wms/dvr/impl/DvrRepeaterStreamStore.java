/*
 * Provides a play-only DVR stream store whose manifest comes from DvrRepeaterManifest rather than
 * local storage. The constructor fixes the inherited flags so the store reports that it can play
 * but not record, and it starts neither live nor recording; after that, only setIsLive changes
 * state. Storage setup, purge control, chunk retrieval and artifact removal do nothing, and every
 * recording control logs a warning and returns false.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

// works in conjunction with DvrRepeaterManifest
public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> loggerClass = DvrRepeaterStreamStore.class;
	
	public DvrRepeaterStreamStore(IDvrStreamManager streamManager, String recordingBasePath)
	{
		super(streamManager,recordingBasePath);
		
		// Set after the super call, these inherited flags describe the store as play-only: no
		// recording, not live, not paused.
		canRecord = false;
		canPlay = true;
		isRecording = false;
		isLive = false;
		isRecordingPaused = false;
	}

	@Override
	public void init()
	{
		super.init();
	}
	
	protected void initializeStorageSystem()
	{
	}
	
	protected void initPurgeController()
	{
	}

	/**
	 * Always returns null, so this store supplies no chunk data of its own.
	 */
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestChunkEntry)
	{
		return null;
	}
	
	public void createManifest()
	{
		// Creates the manifest with a reference back to this store and initializes it at once.
		manifest = new DvrRepeaterManifest(this);
		manifest.initialize();
	}
	
	// nothing to remove here
	protected void removeArtifacts(Collection<DvrManifestEntry> expiredChunks)
	{
	}

	public void setIsLive(boolean isLive)
	{
		super.isLive = isLive;
	}
	
	// recording is not supported here: the following methods only log a warning
	public boolean startRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 45 * 7),FileChunk.toString(125 + 28, ""),getContextStr()));
		return false;
	}
	
	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 15 * 61),Base64.getChars("", 23 - -45),getContextStr()));
		return false;
	}
	
	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 17 - -34),FileChunk.toString(69 - 46, ""),getContextStr()));
		return false;
	}
	
	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(1012 / 222, ""), FileChunk.toString(37 * 37, ""),getContextStr()));
		return false;
	}
}
