/*
 * Forwards writes to an RTPMulticastListener; init must run before write, since the listener
 * starts null.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public RTPMulticastTransportSession()
	{
	}

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int len, SocketAddress address)
	{
		listener.write(buffer, offset, len, address);
	}
}
