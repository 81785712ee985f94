/*
 * Keeps a write position separate from the high-water length, so writing a size back inside the
 * buffer never shortens it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

/**
 * Growable byte buffer with a write position, used to build boxes whose size is filled in afterwards.
 */
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int pos = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		// A minimum of 16 bytes guarantees that doubling never starts from zero.
		buffer = new byte[Math.max(initialSize, 16)];
	}

	private final void ensure(int needed)
	{
		if (pos + needed > buffer.length)
		{
			// Grows to the larger of double the size or exactly what is needed: 16 bytes at pos 14
			// writing 10 gives max(32, 24) = 32. Only the first length bytes are copied.
			byte[] newBuffer = new byte[Math.max(buffer.length * 2, pos + needed)];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}

	public void write(int b)
	{
		ensure(1);
		buffer[pos++] = (byte)b;
		length = Math.max(length, pos);
	}

	public void write(byte[] bytes)
	{
		write(bytes, 0, bytes.length);
	}

	public void write(byte[] bytes, int offset, int len)
	{
		ensure(len);
		System.arraycopy(bytes, offset, buffer, pos, len);
		pos += len;
		length = Math.max(length, pos);
	}

	public long getFilePointer()
	{
		return pos;
	}

	/**
	 * Writes the size of the box that starts at boxStart (up to the current position) into its first 4 bytes.
	 */
	public void writeAtomSize(long boxStart)
	{
		// A box started at 8 with pos 40 gets size 32 in bytes 8 to 11. pos is not moved, so
		// writing continues at the end.
		BufferUtils.intToByteArray((int)(pos - boxStart), buffer, (int)boxStart, 4);
	}

	public void close()
	{
	}

	public byte[] toArray()
	{
		byte[] ret = new byte[length];
		System.arraycopy(buffer, 0, ret, 0, length);
		return ret;
	}
}
