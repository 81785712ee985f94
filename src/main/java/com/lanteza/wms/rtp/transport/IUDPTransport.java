/*
 * Contract for a UDP transport. bind opens a socket for a handler and returns the bound address,
 * and that address then keys unbind and the packet counters. copyContext takes over another
 * transport's context, logging string, multicast interface and time to live, as UDPTransportBase
 * shows.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handler, String bindAddress, int bindPort, String connectAddress, int connectPort, int direction);
	public void unbind(InetSocketAddress socketAddress);
	public void unbindAll();
	public long getReceivedPacketCount(InetSocketAddress socketAddress);
	public long getSentPacketCount(InetSocketAddress socketAddress);
	public void copyContext(IUDPTransport transport);
	public RTPContext getRTPContext();
	public void setRTPContext(RTPContext rtpContext);
	public String getLoggingContextStr();
	public void setLoggingContextStr(String loggingContextStr);
	public InetAddress getMulticastInterfaceAddress();
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
	public int getTimeToLive();
	public void setTimeToLive(int timeToLive);
}
