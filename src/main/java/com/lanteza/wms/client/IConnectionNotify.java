/*
 * Callbacks for accepted, rejected and closed connections, each given the counter, holder, connect
 * time and bytes read.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date timeConnected, long bytesRead);

	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int code, Date timeConnected, long bytesRead);

	public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean success, Date timeConnected, long bytesRead);
}
