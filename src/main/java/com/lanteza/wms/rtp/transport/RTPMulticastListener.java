/*
 * Runs one multicast group membership on its own thread. In mode 1 it receives datagrams and
 * passes them through UDPRunner to the handler, and also sends queued writes; in mode 2 it only
 * sends. bind stores the settings and must come before start, because run opens the socket from
 * them; the TTL and interface address are also read only when the socket opens. write queues
 * messages under the pendingMessages lock and the loop drains them. unbind leaves the group and
 * sets stopRequested, which the loop checks after each receive, timeout or wait before it closes
 * the session and the socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

/**
 * RTPMulticastListener -- Multicast Listener/Sender
 */
public class RTPMulticastListener extends Thread
{
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler handler = null;
	private String address = null;
	private int port = 0;
	private AtomicLong receivedCount = new AtomicLong();
	private AtomicLong sentCount = new AtomicLong();

	/**
	 * Applied once in openSocket, so later changes do not affect a running listener.
	 */
	private int timeToLive = 63;

	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}

	/**
	 * Shared between writer threads and the run loop; every access locks the list itself.
	 */
	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
	private UDPRunner runner = new UDPRunner();

	// 1: receive (and send), 2: send only
	private int mode = 1;

	private InetAddress multicastAddress = null;
	private InetAddress interfaceAddress = null;
	
    private String loggingContextStr = "";

	public synchronized boolean isRunning()
	{
		return running;
	}

	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}

	public long getSentPacketCount()
	{
		return sentCount.get();
	}

	public synchronized void unbind()
	{
		try
		{
			// Does not close the socket; run closes it after it sees stopRequested.
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(address));

			long count = receivedCount.get();
			long sentCount = this.sentCount.get();
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.toString(23 * 45, "") + loggingContextStr + FileChunk.toString(1137 / 226, "") + address + "" + port + FileChunk.toString(29 + 83, "") + sentCount + FileChunk.toString(116 + 83, "") + count);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.toString(12 + 86, "") + e.toString());
		}
		finally
		{
			// Set in finally, so the loop still stops when leaving the group or logging fails.
			stopRequested = true;
		}
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int ttl)
	{
		timeToLive = ttl;
	}

	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler handler, String address, int port, int mode)
	{
		try
		{
			this.config = config;
			this.handler = handler;
			this.address = address;
			this.port = port;
			this.mode = mode;

			// Only stores the settings; the socket is opened later, on the listener's own thread,
			// in run.
			runner.setExecutor(executor);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.getChars("", 1353 / 224) + e.toString());
		}
	}

	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.getChars("", 1 - -42) + loggingContextStr + Base64.getChars("", 365 / 86) + address + "" + port);
			multicastAddress = InetAddress.getByName(address);

			// Each creation attempt swallows its error. If all attempts fail, socket stays null,
			// the setters below throw, the outer catch logs it, and run then marks the listener
			// stopped.
			socket = null;
			if (mode == 2)
			{
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket();
					}
					catch (Exception e)
					{

					}
				}
			}
			else
			{
				if (config.isMulticastBindToAddress())
				{	
					if (socket == null)
					{
						try
						{
							// If binding to the group address and port fails, socket stays null
							// and the port-only bind below is tried.
							socket = new MulticastSocket(new InetSocketAddress(multicastAddress, port));
						}
						catch (Exception e)
						{
		
						}
					}
				}
	
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket(port);
					}
					catch (Exception e)
					{
	
					}
				}
			}
			
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.setTimeToLive(timeToLive);

			if (interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.getChars("", 569 / 89) + interfaceAddress.toString());
				socket.setInterface(interfaceAddress);
			}

			// This local string comes from config and is separate from the interfaceAddress field
			// applied above. When it is present, the join names that network interface.
			String interfaceAddress = config.getMulticastInterfaceAddress();
			if (interfaceAddress != null)
			{
				NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(interfaceAddress));
				InetSocketAddress ia = new InetSocketAddress(multicastAddress, port);

				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.getChars("", 29 + 70) + ia.toString() + "" + ni.toString());
				socket.joinGroup(ia, ni);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.toString(80 - 44, "") + multicastAddress.toString());
				socket.joinGroup(multicastAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.getChars("", 9 * 53) + e.toString());
			e.printStackTrace();
		}
	}

	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage msg = new SendMessage();
		msg.buffer = buffer;
		msg.offset = offset;
		msg.len = len;
		msg.destination = destination;

		synchronized (pendingMessages)
		{
			pendingMessages.add(msg);
			pendingMessages.notify();
		}
	}

	private final void sendPendingMessages()
	{
		List<SendMessage> msgs = null;

		// Swaps the queue out under the lock and sends outside it, so write callers never wait on
		// network I/O.
		synchronized (pendingMessages)
		{
			if (pendingMessages.size() > 0)
			{
				msgs = new ArrayList<SendMessage>();
				msgs.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}

		if (msgs == null)
		{
			return;
		}

		for (SendMessage msg : msgs)
		{
			try
			{
				// Counted before the send, so sends that throw are included. Every packet goes to
				// the group address and port.
				sentCount.incrementAndGet();
				DatagramPacket packet = new DatagramPacket(msg.buffer, msg.offset, msg.len, multicastAddress, port);
				socket.send(packet);
			}
			catch (Exception e)
			{

			}
		}
	}

	@Override
	public void run()
	{
		openSocket();

		RTPMulticastTransportSession session = new RTPMulticastTransportSession();
		session.init(this);
		// The session is opened even when no socket exists, and it is closed again after the loop
		// ends.
		handler.sessionOpened(session);

		if (socket == null)
		{
			synchronized (this)
			{
				running = false;
			}
		}
		else if(mode == 2)
		{
			while (true)
			{
				try
				{
					synchronized (pendingMessages)
					{
						// Waits at most one second, so a stop request is noticed within about that
						// time even when there are no writes.
						if (pendingMessages.size() <= 0)
							pendingMessages.wait(1000);
					}
				}
				catch (Exception e)
				{

				}
				sendPendingMessages();
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
		}
		else
		{
            int rcvBufSize = config.getDatagramMaximumPacketSize();

			while (true)
			{
				try
				{
					// A new array is made each time because wrap shares it with the buffer handed
					// to the runner, and reusing it could overwrite data that is still being
					// handled.
					byte[] rcvBuf = new byte[rcvBufSize];
					DatagramPacket packet = new DatagramPacket(rcvBuf, rcvBufSize);
					socket.receive(packet);

					int len = packet.getLength();
					if (len > 0)
					{
						ByteBuffer byteBuffer = ByteBuffer.wrap(rcvBuf, 0, len);
						
						runner.handleMessage(packet.getSocketAddress(),handler,byteBuffer);

						if (receivedCount.incrementAndGet() == 1)
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.toString(48 + 29, "") + address + "" + port);
					}
					// Queued writes are sent only between receives, so in receive mode they can
					// wait up to the socket timeout.
					sendPendingMessages();
					synchronized (this)
					{
						if (stopRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch (SocketTimeoutException se)
				{
					// A timeout, set from getMulticastTimeout, gives the loop a chance to send
					// queued messages and check for stop while no data arrives.
					sendPendingMessages();
					synchronized (this)
					{
						if (stopRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch (Exception e)
				{
					// Other errors end the loop only after a stop request; otherwise receiving is
					// retried.
					synchronized (this)
					{
						if (stopRequested)
						{
							running = false;
							break;
						}
					}
				}
			}
		}
		try
		{
			if (session != null)
				handler.sessionClosed(session);

			session = null;
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{

		}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.getChars("", 895 / 147));
	}

	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
