/*
 * Contract for sending UDP: set up with a connector count and virtual host, connect to a remote
 * host and port, disconnect later, and count connections.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportOutgoing
{
	public void init(int connectorCount, IVHost vhost);
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String remoteHost, int remotePort);
	public void disconnect(IUDPTransportOutgoingConnection conn);
	public long getConnectionCount();
}
