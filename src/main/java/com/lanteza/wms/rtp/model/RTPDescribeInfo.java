/*
 * Plain mutable holder whose four fields start at null or zero; the setters store values without
 * checks, so readers cannot tell an unset field from one set to zero or null.
 */
package com.lanteza.wms.rtp.model;

/**
 * What a packetizer tells of its track for the SDP of a DESCRIBE: the media attribute lines, clock rate, payload type and channels.
 */
public class RTPDescribeInfo
{
	/**
	 * The media lines are kept as a single string, exactly as given.
	 */
	private String sdpStr = null;
	private int timescale = 0;
	private int sdpTypeId = 0;
	private int channels = 0;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
