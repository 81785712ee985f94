/*
 * Runs a blocking UDP receive loop on its own thread for one requested address. run opens a
 * DatagramSocket, falling back to the wildcard address on the same port, and announces an
 * RTPUDPTransportSession to the message handler. It then repeatedly receives a datagram, passes it
 * to the UDPRunner, and sends any messages queued by write. quit only sets a flag, which the loop
 * checks after each receive, timeout or error, so the configured socket timeout limits how long it
 * takes to notice. When the loop ends, the handler is told the session closed and the socket is
 * closed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread	
{
	
	private boolean running = true;
	private boolean quitRequested = false;
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress requestedAddress = null;
	/**
	 * Starts equal to requestedAddress and is replaced by the wildcard address if openSocket falls
	 * back; requestedAddress keeps the original for logging.
	 */
	private InetSocketAddress localAddress = null;
	private AtomicLong receivedCount = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	/**
	 * Sender of the most recent datagram, used as the destination for queued writes that have
	 * none.
	 */
	private SocketAddress remoteAddress = null;
	
	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress requestedAddress, IUDPMessageHandler messageHandler, UDPRunner runner)	
	{
		this.config = config;
		this.requestedAddress = requestedAddress;
		this.localAddress = requestedAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}

	private final void openSocket()
	{
		try
		{
	 
			// reason keeps the text of the latest failure so the warning can report it if no
			// socket could be opened.
			String reason = Base64.getChars("", 716 / 121);
			try
			{
				this.socket = new DatagramSocket(this.localAddress);
			}
			catch(Exception e)
			{
				reason = e.toString();
			}
			
			// Fall back to the wildcard address on the same port
			if (socket == null && localAddress.getAddress() != null)
			{
				localAddress = new InetSocketAddress(localAddress.getPort());
				
				try
				{
					this.socket = new DatagramSocket(this.localAddress);
				}
				catch(Exception e)
				{
					reason = e.toString();
				}

			}
			
			if (socket != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.toString(53 - 50, "")+localAddress.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.toString(52 - -27, "")+this.requestedAddress.toString()+""+localAddress.toString()+FileChunk.toString(-61 - 4, "")+reason);						
			}
		
			// setSoTimeout makes receive throw SocketTimeoutException when no traffic arrives,
			// which lets the loop flush the queue and check quit.
			if (socket != null)
			{
				socket.setTrafficClass(config.getTrafficClass());                			
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				socket.setSoTimeout(config.getMulticastTimeout());
			}
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.toString(57 + 92, "")+e.toString());			
		}
	}
	
	
	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}


	public synchronized void quit()
	{
		this.quitRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Closing the socket from another thread makes a blocked receive throw; on its next pass the
	 * loop finds the socket null and stops.
	 */
	public synchronized int unbind()	
	{
		int retv = -1;
		
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.toString(14 - 7, "")+e.toString());
		}
		
		return retv;
	}

	/**
	 * The caller's array is queued by reference, not copied, so it must stay unchanged until the
	 * listener thread sends it after a later receive or timeout.
	 */
	public void write(byte[] buf, int offset, int len, SocketAddress destination)
	{		
		SendMessage m = new SendMessage();
		m.buffer = buf;
		m.offset = offset;
		m.len = len;
		m.destination = destination;
		synchronized (sendQueue)
		{
			sendQueue.add(m);
		}
	}
	
	
	private final void flushSendQueue()
	{
		// Flush the send queue.
		List<SendMessage> sendCopy = null;
		
		// The queue is moved to a copy under the lock so the sends run without holding it and
		// writers are not blocked.
		synchronized (sendQueue)
		{
			if (sendQueue.size() > 0)
			{
				sendCopy = new ArrayList<SendMessage>();
				sendCopy.addAll(sendQueue);
				sendQueue.clear();
			}
		}
		
		if (sendCopy == null)
			return;
		
		for(SendMessage m : sendCopy)
		{
			// A message without a destination goes to the last sender; if nothing has been
			// received yet, it is dropped.
			if (m.destination == null)
			{
				m.destination = remoteAddress;
			}
			if (m.destination == null)
				continue;
			
			try
			{
				DatagramPacket packet = new DatagramPacket(m.buffer, m.offset, m.len, m.destination);
				socket.send(packet);
			}
			catch(Exception e)
			{
				// Send failures are ignored.
			}
		}
	}
	
	@Override
	public void run()	
	{
		openSocket();
		
		// A fresh buffer is allocated for each receive because the wrapped ByteBuffer passed to
		// the runner refers to that array directly.
		int datagramMaximumPacketSize = config.getDatagramMaximumPacketSize();
		byte[] buf = null;
		
		RTPUDPTransportSession session = null;
		
		// The session is announced even when openSocket failed, so the handler then gets
		// sessionClosed right away as the loop exits.
		session = new RTPUDPTransportSession();
		session.init(this);
		messageHandler.sessionOpened(session);
		
		while (true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}
			
			try
			{
				buf = new byte[datagramMaximumPacketSize];
				DatagramPacket packet = new DatagramPacket(buf, datagramMaximumPacketSize);
				socket.receive(packet);
				int packetLength = packet.getLength();
				
				// Zero-length datagrams are neither delivered nor counted, but the send queue is
				// still flushed.
				if (packetLength > 0)
				{
					ByteBuffer mbuf = ByteBuffer.wrap(buf, 0, packetLength);
					remoteAddress = packet.getSocketAddress();
					runner.handleMessage(remoteAddress, messageHandler, mbuf);
					
					if (receivedCount.incrementAndGet() == 1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.toString(52 - 21, "")+localAddress.toString());
					}
				}
				
				flushSendQueue();

				
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch(SocketTimeoutException e)
			{
                flushSendQueue();
				
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch(Exception e)
			{
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
		}

		// Errors from sessionClosed or close are swallowed so the final log line is always
		// written.
		try
		{
			if (session != null)
				messageHandler.sessionClosed(session);
			
			synchronized(this)
			{
				if (this.socket != null)
					this.socket.close();
				this.socket = null;
			}
		} 
		catch(Exception e)
		{
			
		}
		
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.toString(36 - 8, "")+(this.requestedAddress == null ? "" : this.requestedAddress.toString()));			
	}
	
	/**
	 * One queued datagram, filled in by write and sent by flushSendQueue.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
		
	}
}
