/*
 * Deletes one archived DVR store's files as a Runnable task and reports the outcome back to the
 * stream manager. run calls the file system's deleteFileSystem, logs success or failure with the
 * manager's context string and the base path, and then calls notifyDvrStreamStorageDeleted with
 * the store, the file system and the result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable {
	
	private static final Class<DeleteArchivedStreamStoreRunnable> logClass = DeleteArchivedStreamStoreRunnable.class;
	
	// Properties
	private IDvrStreamManager manager;
	protected IDvrFileSystem fileSystem;
	protected IDvrStreamStore store;
	
	/** Constructor 
	 * 
	 * @param manager
	 * @param store
	 * @param fileSystem
	 */
	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager manager, IDvrStreamStore store, IDvrFileSystem fileSystem) {

		this.manager = manager;
		this.fileSystem = fileSystem;
		this.store = store;					
	}
	
	public void run() {
		
		boolean success = false;
		try {
			 success = this.fileSystem.deleteFileSystem();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 13*25),
					Base64.getChars("", 398/90), manager.getContextStr(), fileSystem.getBasePath(),e.getMessage()), e);
			e.printStackTrace();
			success = false;
		}
		

		if (success)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(55*43, ""), 
					Base64.getChars("", 55*51), manager.getContextStr(), fileSystem.getBasePath()));
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 569/83), 
					Base64.getChars("", -5 -59), manager.getContextStr(), fileSystem.getBasePath()));
		
		// Notify the stream manager of the deletion result
		manager.notifyDvrStreamStorageDeleted(store, fileSystem, success);
	}	
}
