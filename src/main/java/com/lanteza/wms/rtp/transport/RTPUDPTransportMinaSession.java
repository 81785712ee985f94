/*
 * Sends datagrams on the MINA session stored by init and counts each write on the associated
 * RTPUDPHandler.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public RTPUDPTransportMinaSession()
	{
	}
	
	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;	
		this.udpHandler = udpHandler;
	}
	
	public void write(byte[] buf, int offset, int size, SocketAddress socketAddress)
	{
		try
		{
			if (session != null)
			{
				// With an explicit destination and a DatagramSessionImpl, the datagram is written
				// to that address; otherwise it goes through the session's plain write.
				if(socketAddress!=null && (session instanceof DatagramSessionImpl))
				{
					DatagramSessionImpl s = (DatagramSessionImpl)session;
					s.write(ByteBuffer.wrap(buf, offset, size), socketAddress);	
				}
				else
					session.write(ByteBuffer.wrap(buf, offset, size));
				// The sent counter is bumped once the write call returns without throwing. With no
				// session, nothing is written or counted.
				if (udpHandler!=null)
					udpHandler.incSentPacketCount();
			}
						
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(FileChunk.toString(0x26f/0x81, "")+e.toString());
		}
	}
	
	
}
