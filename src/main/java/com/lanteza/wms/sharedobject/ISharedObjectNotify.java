/*
 * Listener for a shared object's life: create and destroy bracket it, and connect and disconnect
 * report each client joining or leaving.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjectNotify
{
	public void onSharedObjectCreate(ISharedObject so);
	public void onSharedObjectConnect(ISharedObject so, IClient client);
	public void onSharedObjectDisconnect(ISharedObject so, IClient client);
	public void onSharedObjectDestroy(ISharedObject so);
}
