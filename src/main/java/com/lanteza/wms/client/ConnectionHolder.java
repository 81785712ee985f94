/*
 * Pairs a client with a connection type and records, once, whether the connection was counted and
 * accepted.
 */
package com.lanteza.wms.client;

public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return this.client;
	}

	public int getConnectionType()
	{
		return this.connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	/**
	 * Marks the connection as counted (accepted or rejected). Returns false if it was counted already.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (this.grabbed)
			return false;
		// Example: grabConnection(true) returns true, and a second grabConnection(false) returns
		// false and keeps accepted as true until releaseConnection resets both flags.
		this.grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * Returns {was counted, was accepted} and clears the count.
	 */
	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = {this.grabbed, this.accepted};
		this.grabbed = false;
		this.accepted = false;
		// Because both flags are reset, the next grabConnection succeeds again.
		return ret;
	}
}
