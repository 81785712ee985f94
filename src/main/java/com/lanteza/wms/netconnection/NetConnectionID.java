/*
 * Hands out ids by post-increment: starting from 5, calls return 5, 6, 7.
 */
package com.lanteza.wms.netconnection;

/**
 * A counter of net connection ids.
 */
public class NetConnectionID
{
	private int netConnectionId = 0;

	public NetConnectionID(int start)
	{
		this.netConnectionId = start;
	}

	public int incNetConnectionID()
	{
		return this.netConnectionId++;
	}
}
