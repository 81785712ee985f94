/*
 * Records, once until released, whether a license was counted and whether it was accepted.
 */
package com.lanteza.wms.client;

public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	public LicenseHolder()
	{
	}

	/**
	 * Marks the license as counted (accepted or rejected). Returns false if it was counted already.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (this.grabbed)
			return false;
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
		return ret;
	}

	public synchronized boolean isValid()
	{
		// True only after a grab with accepted set to true; a rejected grab or a release makes it
		// false.
		return this.grabbed && this.accepted;
	}
}
