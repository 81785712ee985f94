/*
 * Collects EBML output in a growable byte array with a movable write position, so a caller can
 * step back, overwrite bytes already written and return. length keeps the furthest byte reached,
 * so such rewrites never shorten the result.
 */
package com.lanteza.wms.mediawriter.webm;

import java.io.OutputStream;

// a growing byte buffer that EBML elements are written to; positions can be revisited to fill in sizes
public class WebMWriterOutputStream extends OutputStream
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		buffer = new byte[Math.max(16, initialSize)];
	}

	private void ensureCapacity(int size)
	{
		if (size > buffer.length)
		{
			// Grows to at least double the size: a 16-byte buffer that needs 17 bytes becomes 32.
			byte[] newBuffer = new byte[Math.max(size, buffer.length * 2)];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}

	public void write(int b)
	{
		ensureCapacity(position + 1);
		buffer[position++] = (byte)b;
		length = Math.max(length, position);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensureCapacity(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
		length = Math.max(length, position);
	}

	public int getPosition()
	{
		return position;
	}

	// moves the write position; bytes skipped over stay zero
	public void setPosition(int position)
	{
		ensureCapacity(position);
		this.position = position;
		length = Math.max(length, position);
	}

	// the written bytes: a copy trimmed to their length, or the buffer itself
	public byte[] getBuffer(boolean trimmed)
	{
		if (!trimmed)
			return buffer;
		byte[] data = new byte[length];
		System.arraycopy(buffer, 0, data, 0, length);
		return data;
	}
}
