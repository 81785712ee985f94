package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler {
	
	private static final Class<DefaultDvrStreamVersionHandler> logClass = DefaultDvrStreamVersionHandler.class;
	
	/** Get the archive strategy from the stream manager.
	 * 
	 * @param streamManager
	 * @param streamBaseName
	 */
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamBaseName) {
		String archiveStrategy = "";
		try {
			archiveStrategy = streamManager.getArchiveStrategy();
		} catch (Exception e) {
			archiveStrategy = FileChunk.toString(23*3, "");
		}
		return archiveStrategy;
	}
	
	/** 
	 * Determine an existing DvrStreamStore for recording this stream. By default
	 * this depends on the archive strategy; for any other strategy no existing store
	 * is returned, so a new DvrStreamStore (version) is created.
	 * 
	 * @param streamManager
	 * @param streamBaseName
	 */
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamBaseName) {
		IDvrStreamStore recordingStore = null;
		
		String archiveStrategy = getArchiveStrategy(streamManager, streamBaseName);
		
		if (FileChunk.toString(482/123, "btucil").equals(archiveStrategy)) {
			
			List<IDvrStreamStore> storeList = streamManager.getStreamStores();	
			
			if(storeList != null && !storeList.isEmpty()) {
				
				// reverse the order of stores so most recent stores are checked first
				Collections.reverse(storeList);
				
				for(IDvrStreamStore store : storeList) {
					// If this version can be recorded to, then open this one
					if (store.canRecord()) {
						recordingStore = store;
						break;
					}
				}
			} 
		}
		
		return recordingStore;
	}	
		

	/** 
	 * Determine an existing DvrStreamStore for playing this stream. By default
	 * this is based on a stream store already being created and loaded in the stream store list.
	 * 
	 * @param streamManager
	 * @param streamBaseName
	 */
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamBaseName) {
		
		IDvrStreamStore playingStore = null;
		
		// check to see if stream version is already open by record
		IDvrStreamStore recordingStore = streamManager.getRecordingStreamStore();
		if (recordingStore != null && recordingStore.canPlay()) {
			playingStore = recordingStore;
		}
		else {
			// check to see if any stream versions are already open
			List<IDvrStreamStore> storeList = streamManager.getStreamStores();
			
			if (storeList != null && !storeList.isEmpty()) {

				// reverse the order of stores so most recent stores are checked first
				Collections.reverse(storeList);
				
				for (IDvrStreamStore store : storeList) {
					if (store.canPlay()) {
						playingStore = store;
						break;
					}
				}
			}
			
		}

		return playingStore;
	}	
	
	
	/** Once the stream manager has found an archived stream version belonging to the stream, the code in this method 
	 * processes it. By default this loads the store for playback when shouldLoadArchivedStream allows it.
	 * 
	 * @param streamManager IDvrStreamManager
	 * @param streamBaseName Name of stream without version
	 * @param streamName Name of stream with version
	 * @param sortedVersions The version list is ordered from oldest to newest items
	 * @param manifest XML manifest configuration of stream store
	 */
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String streamName, SortedSet<Integer> sortedVersions, DvrManifestHolder manifest) {
		
		boolean loadedStream = false;
		
		// If the archived store should be loaded, then load in the DVR store
		if (shouldLoadArchivedStream(streamManager, streamBaseName, streamName, sortedVersions, manifest)) {
			streamManager.loadArchivedStore(streamName, manifest);
			loadedStream = true;
		}
		else {
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(92+93,""),
															Base64.getChars("", 8 +83), streamManager.getApplicationInstance().getContextStr(), streamName));
		}
		
		return loadedStream;
	}

	
	/** By default, handleArchivedStream is called by the stream manager for each store found
	 * in the manifest.xml file. These are ordered in the list from "oldest" to "latest".
	 * 
	 * Depending on the archive strategy, either only the latest version is loaded, or
	 * each version whose manifest enables one of two loading properties.
	 * 
	 * @param streamManager IDvrStreamManager
	 * @param streamBaseName
	 * @param streamName Name of stream with version suffix
	 * @param sortedVersions oldest to latest
	 * @param manifest Loaded version of the manifest.xml file storage details
	 * 
	 */	
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String streamName, SortedSet<Integer> sortedVersions, DvrManifestHolder manifest) {
		
		boolean shouldLoad = false;
		
		String archiveStrategy = getArchiveStrategy(streamManager, streamBaseName);
		
		if (archiveStrategy.equals(FileChunk.toString(1436/242, "ackm}o"))) {
			
			// need to load only the last archive. 
			int streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			
			// If this version is the last item in the set (latest), then return true
			if (sortedVersions.last().intValue() == streamVersion)
				shouldLoad = true;
		} else {
			// otherwise load when either manifest property is set
			boolean firstLoadProperty = manifest.getPropertyBoolean(FileChunk.toString(101-34, ""), false);							
			boolean secondLoadProperty = manifest.getPropertyBoolean(Base64.getChars("", 688/209), false);
			if (firstLoadProperty || secondLoadProperty) {
				shouldLoad = true;
			}	
		}

		return shouldLoad;
	}
	
	/** By default, whether to delete depends on the archive strategy 
	 * from the configuration.
	 * 
	 * @param streamManager
	 * @param archivedStore
	 * @return
	 */
	
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore archivedStore) {
		
		boolean shouldDelete = false;
		String archiveStrategy = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());
		if (archiveStrategy.equals(FileChunk.toString(1116/219, "ackm}o"))) {
			shouldDelete = true;
		}
		
		return shouldDelete;
	}
	
}
