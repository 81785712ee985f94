/*
 * Holds two settings with defaults. The processor count starts at the number of processors the JVM
 * reports, and the host port config is an instance this object creates.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

/**
 * How the media casters of a virtual host connect to their sources: the number of I/O processors of
 * their connector and the socket settings of its connections.
 */
public class MediaCasterSettings
{
	private int mediaCasterProcessorCount = Runtime.getRuntime().availableProcessors();
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	/**
	 * There is no setter, so the returned instance is the one this object keeps.
	 */
	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}
}
