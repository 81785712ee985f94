/*
 * Collects the chunk payloads of one incoming RTMP message into a growing byte array and parses
 * the AMF body only when asked. The setters fill in header fields, addData appends payload, and
 * isPartial tells whether the declared size has been reached. The parsed values are cached until
 * more data arrives.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

/**
 * One received RTMP message (command, data or shared object message) put together from its chunks.
 */
public class RequestFunction
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = null;
	private int dataLen = 0;
	private AMFDataList message = null;

	public void addData(byte[] buffer, int offset, int len)
	{
		// The first call allocates the declared size, or len if that is larger, so a message sent
		// in several chunks usually never regrows; e.g. size 300 with chunks of 128, 128 and 44
		// allocates 300 bytes once.
		if (this.data == null)
			this.data = new byte[Math.max(this.size, len)];
		else if (this.dataLen + len > this.data.length)
		{
			// The array grows only to the exact bytes needed, so every further append beyond it
			// copies again.
			byte[] newData = new byte[this.dataLen + len];
			System.arraycopy(this.data, 0, newData, 0, this.dataLen);
			this.data = newData;
		}
		System.arraycopy(buffer, offset, this.data, this.dataLen, len);
		this.dataLen += len;
		// Drops the cached parse so that getMessage re-reads the longer data.
		this.message = null;
	}

	public byte[] getData()
	{
		if (this.data == null)
			return new byte[0];
		// Trims the array to the bytes received, so callers can use data.length as the payload
		// length; the trimmed array replaces the field.
		if (this.data.length != this.dataLen)
		{
			byte[] newData = new byte[this.dataLen];
			System.arraycopy(this.data, 0, newData, 0, this.dataLen);
			this.data = newData;
		}
		return this.data;
	}

	/**
	 * The AMF values of a command or data message; AMF3 messages (0x11, 0x0F) start with a format byte.
	 */
	public AMFDataList getMessage()
	{
		if (this.message == null && this.data != null)
		{
			int offset = (this.type == 0x11 || this.type == 0x0F) ? 1 : 0;
			// Data holding no more than the AMF3 format byte leaves message null.
			if (this.dataLen > offset)
				this.message = new AMFDataList(this.data, offset, this.dataLen - offset);
		}
		return this.message;
	}

	public boolean isPartial()
	{
		// With size 0 a message never counts as partial, even when it has no data.
		return this.dataLen < this.size;
	}

	public int getType()
	{
		return this.type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return this.src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public long getTimecode()
	{
		return this.timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return this.wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
