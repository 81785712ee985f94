/*
 * Pairs a MINA DatagramConnector with a session recycler. newInstance runs the connector on the
 * virtual host's transport thread pool executor and pairs it with an ExpiringSessionRecycler built
 * with 0. The constructor stores whatever it is given.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = null;

	public UDPTransportUnicastConnector(DatagramConnector connector, IoSessionRecycler recycler)
	{
		this.connector = connector;
		this.recycler = recycler;
	}

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		return new UDPTransportUnicastConnector(new DatagramConnector(vhost.getTransportThreadPool().getExecutor()), new ExpiringSessionRecycler(0));
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
