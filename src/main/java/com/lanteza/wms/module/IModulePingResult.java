/*
 * Receives the outcome of a client ping: elapsed time, ping id and success.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

public interface IModulePingResult
{
	public void onResult(IClient client, long timeElapsed, int pingId, boolean success);
}
