/*
 * An incoming unicast UDP connection that ties a MINA datagram acceptor and connector index to the
 * RTP handler bound through it. Its local address is found lazily from MINA's session and
 * service-address lists and cached once known.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public IUDPTransportIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;
	private InetSocketAddress address = null;

	public UnicastIncomingConnection(IUDPTransportIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	/**
	 * The local address this connection is bound to: the service address of the sessions its handler has seen,
	 * or, while there is none, the one address the acceptor serves that no session of another handler uses.
	 */
	public InetSocketAddress getAddress()
	{
		// Once found, the address is kept; a null result is not cached, so later calls search
		// again.
		if (address != null)
			return address;

		for (IoSession session : handlerAdapter.getActiveSessions())
		{
			SocketAddress serviceAddress = session.getServiceAddress();
			if (serviceAddress instanceof InetSocketAddress)
			{
				address = (InetSocketAddress)serviceAddress;
				return address;
			}
		}

		Set<SocketAddress> candidates = new HashSet<SocketAddress>();
		for (SocketAddress serviceAddress : acceptor.getManagedServiceAddresses())
		{
			boolean otherHandler = false;
			// A service address with no sessions at all also stays a candidate.
			for (IoSession session : acceptor.getManagedSessions(serviceAddress))
			{
				if (session.getHandler() != handlerAdapter)
					otherHandler = true;
			}
			if (!otherHandler)
				candidates.add(serviceAddress);
		}
		// With two or more candidates the right one cannot be told apart, so the address stays
		// null for now.
		if (candidates.size() == 1)
		{
			SocketAddress serviceAddress = candidates.iterator().next();
			if (serviceAddress instanceof InetSocketAddress)
				address = (InetSocketAddress)serviceAddress;
		}
		return address;
	}
}
