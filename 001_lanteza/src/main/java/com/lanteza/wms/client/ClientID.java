package com.lanteza.wms.client;

/**
 * A counter of client ids.
 */
public class ClientID
{
	private int clientId = 0;

	public ClientID(int start)
	{
		this.clientId = start;
	}

	public int incClientID()
	{
		return this.clientId++;
	}
}
