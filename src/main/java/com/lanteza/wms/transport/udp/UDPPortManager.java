/*
 * Hands out UDP ports in even/odd pairs and tracks which pairs and socket addresses are taken, all
 * under one lock. Pairs are always recorded by their even base port, so either port of a pair
 * finds the same entry. Automatic pairs are searched from the starting port, rounded down to even,
 * and must bind on both ports; preferred pairs are checked only against the recorded set.
 */
package com.lanteza.wms.transport.udp;

import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

public class UDPPortManager
{
	public static final int MAXPORT = 65534;

	private Object lock = new Object();
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private int nextPort = -1;
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	private Set<SocketAddress> socketAddresses = new HashSet<SocketAddress>();

	public Object getLock()
	{
		return lock;
	}

	public int[] expandToPortPair(int port)
	{
		// Example: 6971 and 6970 both give [6970, 6971].
		int basePort = port - (port % 2);
		return new int[]{basePort, basePort + 1};
	}

	private final boolean canBindPort(int port)
	{
		DatagramSocket socket = null;
		try
		{
			socket = new DatagramSocket(port);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (socket != null)
				socket.close();
		}
	}

	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			int startingPort = datagramStartingPort - (datagramStartingPort % 2);
			// Restarts the scan when nextPort is outside the range, e.g. after the starting port
			// was raised or the scan passed 65533.
			if (nextPort < startingPort || nextPort > MAXPORT - 1)
				nextPort = startingPort;

			int port = nextPort;
			do
			{
				Integer key = new Integer(port);
				// A pair is taken only when its base is not recorded and both ports can be opened
				// at this moment; the test sockets are closed before returning.
				if (!usedPorts.contains(key) && canBindPort(port) && canBindPort(port + 1))
				{
					usedPorts.add(key);
					autoAssignedPorts.add(key);
					nextPort = port + 2;
					return port;
				}
				port += 2;
				// Wraps to the starting port; after one full round back to nextPort the loop ends
				// and -1 is returned.
				if (port > MAXPORT - 1)
					port = startingPort;
			}
			while (port != nextPort);
		}
		return -1;
	}

	public int acquireUDPPortPair(int preferredPort)
	{
		synchronized(lock)
		{
			Integer key = new Integer(expandToPortPair(preferredPort)[0]);
			// With port sharing on, an already used pair is handed out again; the returned value
			// is the caller's own port, not the even base.
			if (usedPorts.contains(key) && !datagramPortSharing)
				return -1;
			usedPorts.add(key);
			return preferredPort;
		}
	}

	public void releaseUDPPortPair(int port)
	{
		synchronized(lock)
		{
			Integer key = new Integer(expandToPortPair(port)[0]);
			usedPorts.remove(key);
			autoAssignedPorts.remove(key);
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized(lock)
		{
			return autoAssignedPorts.contains(new Integer(expandToPortPair(port)[0]));
		}
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			// False when the address is already held.
			return socketAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return socketAddresses.remove(socketAddress);
		}
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		this.datagramStartingPort = datagramStartingPort;
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}
}
