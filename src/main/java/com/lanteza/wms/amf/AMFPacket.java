/*
 * Carries one RTMP message: its type, stream id, relative and absolute timecodes, a sequence
 * number and a body array, along with a count of body bytes not yet received. The constructor with
 * a size allocates the body and marks every byte missing. addData then fills the body in order,
 * while addDataEx writes at a given position and grows the array as needed. When the missing count
 * reaches zero the message is complete. getDataBuffer and getData then expose the body without
 * copying it.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

/**
 * One media or data message (type, stream id, timecodes) and its body.
 */
public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	/**
	 * Number of body bytes still to be filled; zero means the body is complete.
	 */
	private int missing = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private byte[] data = null;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.missing = size;
		this.data = new byte[size];
	}

	public AMFPacket clone()
	{
		AMFPacket packet = new AMFPacket();
		packet.type = this.type;
		packet.src = this.src;
		packet.size = this.size;
		packet.missing = this.missing;
		packet.timecode = this.timecode;
		packet.absTimecode = this.absTimecode;
		packet.seq = this.seq;
		if (this.data != null)
			packet.data = (byte[])this.data.clone();
		return packet;
	}

	public int getSize()
	{
		return this.size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * Cuts the body down to its first len bytes.
	 */
	public void truncatePacket(int len)
	{
		if (this.data == null || len >= this.size)
			return;
		byte[] newData = new byte[len];
		System.arraycopy(this.data, 0, newData, 0, len);
		this.data = newData;
		this.size = len;
		// The cut body has no gap left, so it counts as complete even if bytes were still missing
		// beyond len.
		this.missing = 0;
	}

	public int getMissing()
	{
		return this.missing;
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		byte[] bytes = new byte[buffer.remaining()];
		// Reads from a duplicate so the caller's buffer position is not moved.
		buffer.duplicate().get(bytes);
		setDataBuffer(bytes);
	}

	public void setDataBuffer(byte[] data)
	{
		this.data = data;
		this.size = data == null ? 0 : data.length;
		this.missing = 0;
	}

	/**
	 * Appends len bytes to the body; returns the number of bytes still missing.
	 */
	public int addData(byte[] input, int offset, int len)
	{
		if (this.data == null)
		{
			// With no body yet, this call's len becomes the whole size, so the first call fills it
			// completely and returns 0.
			this.data = new byte[len];
			this.size = len;
			this.missing = len;
		}
		// Example: size 10 with 10 missing; addData of 4 bytes writes at 0 and leaves 6 missing,
		// then addData of 8 bytes copies only 6 at position 4 and returns 0. Bytes beyond the
		// missing count are dropped.
		int count = Math.min(len, this.missing);
		System.arraycopy(input, offset, this.data, this.size - this.missing, count);
		this.missing -= count;
		return this.missing;
	}

	/**
	 * Copies len bytes of input into the body at position dataOffset; returns the number of bytes still missing.
	 */
	public int addDataEx(byte[] input, int offset, int dataOffset, int len)
	{
		if (this.data == null || this.data.length < dataOffset + len)
		{
			byte[] newData = new byte[dataOffset + len];
			if (this.data != null)
				System.arraycopy(this.data, 0, newData, 0, this.data.length);
			this.data = newData;
			// The size follows the grown array, so a write past the end extends the message.
			this.size = newData.length;
		}
		System.arraycopy(input, offset, this.data, dataOffset, len);
		// The count is measured from the end of this write, not from all unfilled bytes. Example:
		// with size 10, a write of 4 bytes at dataOffset 0 returns 6 even if bytes 4 to 9 were
		// written earlier.
		this.missing = Math.max(0, this.size - (dataOffset + len));
		return this.missing;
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

	public long getTimecode()
	{
		return this.timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getAbsTimecode()
	{
		return this.absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return this.seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public boolean isAudio()
	{
		return this.type == 0x08;
	}

	public boolean isVideo()
	{
		return this.type == 0x09;
	}

	public ByteBuffer getDataBuffer()
	{
		// Wraps the body array itself, limited to size, so changes made through the buffer change
		// the packet.
		return this.data == null ? null : ByteBuffer.wrap(this.data, 0, this.size);
	}

	public byte[] getData()
	{
		return this.data;
	}

	public int getFirstByte()
	{
		// Returns the byte as an unsigned 0 to 255, or -1 when the body is shorter than one byte.
		return (this.data == null || this.size < 1) ? -1 : (this.data[0] & 0xFF);
	}

	public int getSecondByte()
	{
		return (this.data == null || this.size < 2) ? -1 : (this.data[1] & 0xFF);
	}
}
