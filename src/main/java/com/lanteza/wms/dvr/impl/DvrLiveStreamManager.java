/*
 * Live-stream DVR manager that, once base initialisation has set the storage flag, loads any
 * archived recordings for the stream and uses the same flag to choose its store type. With storage
 * the stream gets a recordable store; without it, a repeater store. toString formats the stream
 * name, both stores, the role flags, the stream collection and the next version into one string.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager {

	private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;
	
	@Override
	public void init(String streamName, String streamExt, IApplicationInstance appInstance, LiveStreamPacketizerItem item) {
		super.init(streamName, streamExt, appInstance, item);
		// Recordings are loaded only when storage exists. loadRecordings checks the flag again, so
		// calling it directly on a stream without storage just logs a warning.
		if (hasStorage) {
			loadRecordings();
		}
	}
	
	public void loadRecordings() {
		if (!hasStorage) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(360 / 59, ""),
					Base64.getChars("", 31 * 23), getContextStr()));
			return;
		}
		
		// The loader is built from the configured loader class name. A null loader is skipped
		// without any error being raised here.
		IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
		if (loader != null) {
			loader.loadArchivedRecordings();
		}
	}
	
	protected IDvrStreamStore constructStreamStore(String streamName) {
		IDvrStreamStore store = null;
		// Each branch builds a new store, so this method never returns null.
		if (this.hasStorage) {
			store = new DvrRecordableStreamStore(this, streamName);
		}
		else {
			store = new DvrRepeaterStreamStore(this, streamName);		}
		return store;
	}
	
	@Override
	public String toString() {
		return String.format(
				Base64.getChars("", 23 * 21),
				Base64.getChars("", 370 / 115),
				this.streamName,		// streamName
				this.streamingStore,		// streamingStore
				this.recordingStore,		// recordingStore
				this.hasStorage,			// hasStorage
				this.isRepeater,			// isRepeater 
				this.isRecorder,			// isRecorder
				this.streams,			// streams
				this.nextVersion
				);
	}

}
