/*
 * Pairs a MINA DatagramAcceptor with a session recycler. newInstance runs the acceptor on the
 * virtual host's transport thread pool executor and pairs it with an ExpiringSessionRecycler built
 * with 0. The constructor stores whatever it is given.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = null;

	public UDPTransportUnicastAcceptor(DatagramAcceptor acceptor, IoSessionRecycler recycler)
	{
		this.acceptor = acceptor;
		this.recycler = recycler;
	}

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		return new UDPTransportUnicastAcceptor(new DatagramAcceptor(vhost.getTransportThreadPool().getExecutor()), new ExpiringSessionRecycler(0));
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
