/*
 * Registry that maps names to shared objects, plus a storage directory setting, a load step,
 * client removal and registration of ISharedObjectNotify listeners.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjects
{
	public ISharedObject get(String objectName);
	public void put(String objectName, ISharedObject sharedObject);
	public void removeClient(IClient client);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void load();
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
}
