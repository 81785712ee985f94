/*
 * Contract for receiving UDP: set up with a connector count and virtual host, bind a handler to a
 * local host and port to get a connection, and unbind that connection later.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportIncoming
{
	public void init(int connectorCount, IVHost vhost);
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig transportConfig, IUDPMessageHandler handler, String localHost, int localPort);
	public void unbind(IUDPTransportIncomingConnection conn);
	public long getConnectionCount();
}
