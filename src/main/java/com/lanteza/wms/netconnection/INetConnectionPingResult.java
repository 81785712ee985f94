/*
 * Outcome of a ping: its start time, id and success.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection netConnection, long timeStart, int pingId, boolean success);
}
