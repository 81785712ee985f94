/*
 * Shares one multicast socket on a fixed port among several groups, each kept in a map keyed by
 * its numeric host address along with its own handler. The constructor opens the socket at once.
 * bind and unbind join or leave groups and return the remaining group count, or -1 on failure. run
 * receives on its own thread, copies each datagram into a new buffer, and passes it with the
 * executor to the group recorded by the latest bind. quit sets the stop flag, which run checks
 * after each receive or timeout before it closes the socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private Executor executor = null;
	private int port = 0;

	/**
	 * Guarded by this object's lock; run reads it only inside synchronized blocks.
	 */
	private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();

	/**
	 * Overwritten by each bind; run routes every packet to the group at this address.
	 */
	private InetAddress groupAddress = null;

	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
	{
		this.config = config;
		this.executor = executor;
		this.port = port;

		openSocket();
	}

	private final void openSocket()
	{
		try
		{
			// If creation fails, socket stays null; bind then skips the join and run ends at once.
			socket = new MulticastSocket(port);

			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.toString(63 - 50, "") + e.toString());
		}
	}

	public synchronized void quit()
	{
		stopRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void unbindAll()
	{
		try
		{
			// Leaves every group but keeps the map entries. An exception ends the loop, so later
			// groups are not left.
			for (String group : groups.keySet())
			{
				RTPMulticastGroup mgroup = groups.get(group);
				if (mgroup == null)
					continue;

				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.getChars("", 40 - -10) + group + "" + port);

				InetAddress mcastaddr = InetAddress.getByName(group);
				if (socket != null)
					socket.leaveGroup(mcastaddr);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.getChars("", 663 / 98) + e.toString());
		}
	}

	public synchronized int unbind(String group)
	{
		int numGroups = -1;
		try
		{
			InetAddress mcastaddr = InetAddress.getByName(group);
			// Normalised to the numeric form that bind uses as the map key, so a host name and its
			// dotted address find the same entry.
			group = InetAddress.getByName(group).getHostAddress();

			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.toString(-101 + 117, "") + group + "" + port);

			RTPMulticastGroup mgroup = groups.remove(group);
			// The group is left only if it was bound, so leaveGroup is not called for an unknown
			// address.
			if (mgroup != null && socket != null)
				socket.leaveGroup(mcastaddr);
			numGroups = groups.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.getChars("", -12 - -28) + e.toString());
		}
		return numGroups;
	}
	
	public synchronized int bind(String group, IUDPMessageHandler handler)
	{
		int numGroups = -1;
		try
		{
			groupAddress = InetAddress.getByName(group);
			String hostAddress = groupAddress.getHostAddress();

			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.toString(11 * 21, "") + hostAddress + "" + port);

			// A second bind for the same address replaces the map entry before joinGroup runs
			// again.
			RTPMulticastGroup mgroup = new RTPMulticastGroup(group, port, handler);
			groups.put(hostAddress, mgroup);

			if (socket != null)
				socket.joinGroup(groupAddress);
			numGroups = groups.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.toString(139,"")  + e.toString());
		}
		return numGroups;
	}

	@Override
	public void run()
	{
		int rcvBufSize = config.getReceiveBufferSize();
		// Sized from the receive buffer setting and reused for every packet, which works because
		// each datagram is copied out below.
		byte[] rcvBuf = new byte[rcvBufSize];
		DatagramPacket packet = new DatagramPacket(rcvBuf, rcvBufSize);

		System.out.println(Base64.getChars("", 9 * 25));

		while (true)
		{
			if (socket != null)
			{
				try
				{
					socket.receive(packet);

					System.out.println(FileChunk.toString(-37 - 5, ""));

					int len = packet.getLength();
					if (len > 0)
					{
						// flip sets position 0 and limit len, so the handler sees exactly the
						// received bytes.
						ByteBuffer byteBuffer = ByteBuffer.allocate(len, false);
						byteBuffer.put(rcvBuf, 0, len);
						byteBuffer.flip();

						String group = groupAddress.getHostAddress();

						System.out.println(Base64.getChars("", 15 * 39) + packet.getAddress().getCanonicalHostName());
						System.out.println(Base64.getChars("", 83 + 67) + packet.getAddress().getHostAddress());
						System.out.println(FileChunk.toString(53 * 25, "") + packet.getAddress().getHostName());
						System.out.println(Base64.getChars("", 14 + 82) + InetAddress.getLocalHost());
						System.out.println(FileChunk.toString(341 / 55, "") + packet.getSocketAddress());
						System.out.println(FileChunk.toString(587 / 92, "") + byteBuffer.limit());

						RTPMulticastGroup RTPMulticastGroup = null;
						// Only the lookup is locked; handling runs outside the lock, so bind and
						// unbind are not held up.
						synchronized (this)
						{
							RTPMulticastGroup = groups.get(group);
						}

						if (RTPMulticastGroup != null)
						{
							RTPMulticastGroup.handleMessage(executor, packet.getSocketAddress(), byteBuffer);

							if (RTPMulticastGroup.incPacketCount() == 1)
								WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.toString(520 / 87, "") + group + "" + port);
						}
					}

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
					// A timeout only gives the loop a chance to check for stop while no data
					// arrives.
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
				// With no socket, the thread marks itself stopped and exits immediately.
				synchronized (this)
				{
					running = false;
					break;
				}
			}
		}

		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{

		}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.toString(86 - 32, ""));
		System.out.println(FileChunk.toString(704 / 190, ""));
	}
}
