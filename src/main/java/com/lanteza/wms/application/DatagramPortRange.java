/*
 * An inclusive range of UDP ports used to test whether a port number is allowed.
 */
package com.lanteza.wms.application;

public class DatagramPortRange
{
	private int firstPort = 0;
	private int lastPort = 0;

	public DatagramPortRange(int firstPort, int lastPort)
	{
		// The bounds are ordered here, so (6000, 5000) gives the same range as (5000, 6000).
		this.firstPort = Math.min(firstPort, lastPort);
		this.lastPort = Math.max(firstPort, lastPort);
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		return port >= firstPort && port <= lastPort;
	}
}
