/*
 * Base for outgoing UDP connections, holding the parent transport and open and multicast flags; a
 * new connection starts open and not multicast, and subclasses set the fields.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	protected IUDPTransportOutgoing parent = null;
	protected boolean isOpen = true;
	protected boolean isMulticast = false;

	public abstract void sendMessage(byte[] buffer, int offset, int len);

	public IUDPTransportOutgoing getParent()
	{
		return parent;
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public boolean isMulticast()
	{
		return isMulticast;
	}
}
