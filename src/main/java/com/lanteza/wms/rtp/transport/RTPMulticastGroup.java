/*
 * Holds a group's port, handler, atomic packet counter and a UDPRunner; handleMessage dispatches
 * through that runner.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

public class RTPMulticastGroup
{
	private int port = 0;
	private IUDPMessageHandler handler = null;
	private AtomicLong packetCount = new AtomicLong();
	private UDPRunner runner = new UDPRunner();

	public RTPMulticastGroup(String group, int port, IUDPMessageHandler handler)
	{
		this.port = port;
		this.handler = handler;
	}

	public void handleMessage(Executor executor, SocketAddress address, Object msg)
	{
		// The executor is stored on the shared runner on every call, so the latest one wins; a
		// null executor makes the handler run on the calling thread.
		runner.setExecutor(executor);
		runner.handleMessage(address, handler, msg);
	}

	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}

	public int getPort()
	{
		return port;
	}
}
