/*
 * Mutable description of one AAC frame: size, sample rate and rate index, channel count and
 * channel index, profile object type, an error-bit flag and rdb. getSampleCount is derived from
 * rdb, and toString is there for logging.
 */
package com.lanteza.wms.media.aac;

public class AACFrame
{
	private int size = 0;
	private int rdb = 0;
	private int sampleRate = 0;
	private int rateIndex = 0;
	private int channels = 0;
	private int channelIndex = 0;
	private int profileObjectType = 0;
	/**
	 * Defaults to true, unlike the numeric fields, which start at 0.
	 */
	private boolean errorBitsAbsent = true;

	public AACFrame()
	{
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	/**
	 * Each step of rdb adds 1024 samples: rdb 0 gives 1024 and rdb 3 gives 4096.
	 */
	public int getSampleCount()
	{
		return (rdb + 1) * 1024;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	public String toString()
	{
		// Rate index, channel index and the error-bit flag are left out of the text.
		return "{AACFrame: size:" + size + " sampleRate:" + sampleRate + " channels:" + channels + " profileObjectType:" + profileObjectType + " rdb:" + rdb + "}";
	}
}
