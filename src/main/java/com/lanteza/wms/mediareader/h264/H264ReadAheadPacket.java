/*
 * foffset, size and sampleDesc are given at construction, and sampleDesc stays read-only
 * afterwards. buffer and boffset are public fields set later, starting at null and 0.
 */
package com.lanteza.wms.mediareader.h264;

public class H264ReadAheadPacket implements Cloneable
{
	public long foffset = 0;
	public long size = 0;
	public int boffset = 0;
	public byte[] buffer = null;
	public boolean isAfterTrigger = false;
	private long sampleDesc = 0;

	public H264ReadAheadPacket(long foffset, long size, long sampleDesc)
	{
		this.foffset = foffset;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	/**
	 * The copy shares the same buffer array rather than copying its bytes, so a write through
	 * either packet shows in both.
	 */
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(foffset, size, sampleDesc);
		packet.boffset = boffset;
		packet.buffer = buffer;
		packet.isAfterTrigger = isAfterTrigger;
		return packet;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}
}
