/*
 * Callbacks over a stream store's life: create, init and destroy, storage loaded through a
 * manager, and storage deleted on a file system with a deleted flag.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamStore dvrStreamStore);
	public void dvrStreamStoreInit(IDvrStreamStore dvrStreamStore);
	public void dvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore);
	public void dvrStreamStorageLoaded(IDvrStreamManager dvrStreamManager, IDvrStreamStore dvrStreamStore);
	public void dvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem dvrFileSystem, boolean deleted);
}
