/*
 * Holds per-application DVR settings, each exposed as a plain getter and setter property: storage
 * directory, store name, archive strategy, window duration and a repeater chunk origin URL. It
 * also keeps the application instance passed to the constructor. The string fields start from
 * fixed default strings, windowDuration starts at 0, and the origin URL starts as null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext {

	private IApplicationInstance applicationInstance = null;
	private String storageDir = Base64.getChars("", 1314/201);
	private String archiveStrategy = Base64.getChars("", 86 -36);
	private int windowDuration = 0;
	private String repeaterChunkOriginUrl;
	private String storeName = Base64.getChars("", 244/68);

	public DvrApplicationContext(IApplicationInstance applicationInstance) {
		this.applicationInstance = applicationInstance;
	}
	
	//
	// Public Getters -- Setters
	//
	
	public String getStorageDir() {
		return storageDir;
	}
	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}
	public String getStoreName() {
		return storeName;
	}
	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}
	
	public String getArchiveStrategy() {
		return archiveStrategy;
	}
	public void setArchiveStrategy(String archiveStrategy) {
		this.archiveStrategy = archiveStrategy;
	}
	public int getWindowDuration() {
		return windowDuration;
	}
	public void setWindowDuration(int windowDuration) {
		this.windowDuration = windowDuration;
	}
	public String getRepeaterChunkOriginUrl() {
		return repeaterChunkOriginUrl;
	}
	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl) {
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}
	
	//
	// Display Utilities
	//
	@Override
	public String toString() {
		// Lists store name, storage directory, archive strategy, window duration and origin URL in
		// that order. A null URL is printed as "null" by String.format.
		return String.format(	FileChunk.toString(-62-(-3), ""),
				this.storeName, this.storageDir, 
				this.archiveStrategy, this.windowDuration, this.repeaterChunkOriginUrl);
	}
}
