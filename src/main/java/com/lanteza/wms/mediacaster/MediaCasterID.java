/*
 * The counter increments after reading under the object's lock, so the first id equals the start
 * value and concurrent callers get distinct ids.
 */
package com.lanteza.wms.mediacaster;

/**
 * Hands out the ids of the media casters of a virtual host, counting up from a start value.
 */
public class MediaCasterID
{
	private int mediaCasterId = 0;

	public MediaCasterID(int start)
	{
		this.mediaCasterId = start;
	}

	public synchronized int incMediaCasterID()
	{
		return mediaCasterId++;
	}
}
