/*
 * Receives one message as a slice of buffer, together with its sender's address.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress address, byte[] buffer, int offset, int len);
}
