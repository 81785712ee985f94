/*
 * Keeps a read position in a byte array and decodes EBML fields from it: variable length IDs and
 * sizes, big-endian unsigned integers, floats and zero-terminated UTF-8 strings. Every read moves
 * the position forward and throws ArrayIndexOutOfBoundsException instead of reading at or past
 * endOffset. seek sets the position without any check.
 */
package com.lanteza.wms.mediareader.webm.util;

// reads EBML data from a byte array between offset and endOffset
public class WebMRandomAccessReaderBuffer
{
	private byte[] data = null;
	private int startOffset = 0;
	private int endOffset = 0;
	private int position = 0;

	public WebMRandomAccessReaderBuffer(byte[] data, int offset, int endOffset)
	{
		this.data = data;
		this.startOffset = offset;
		// The end is clipped to the array length, so no read goes past the array.
		this.endOffset = Math.min(endOffset, data.length);
		this.position = offset;
	}

	public int getPosition()
	{
		return position;
	}

	public void seek(int position)
	{
		this.position = position;
	}

	public int getEndOffset()
	{
		return endOffset;
	}

	public int remaining()
	{
		return endOffset - position;
	}

	public int read()
	{
		if (position >= endOffset)
			throw new ArrayIndexOutOfBoundsException(position);
		return data[position++] & 0xFF;
	}

	public byte[] readBytes(int len)
	{
		if (len < 0 || position + len > endOffset)
			throw new ArrayIndexOutOfBoundsException(position + len);
		byte[] bytes = new byte[len];
		System.arraycopy(data, position, bytes, 0, len);
		position += len;
		return bytes;
	}

	// an element ID with its length marker bits kept
	public long readId()
	{
		int first = read();
		int len = 1;
		while (len <= 4 && (first & (0x80 >> (len - 1))) == 0)
			len++;
		long id = first;
		for (int i = 1; i < len; i++)
			id = (id << 8) | read();
		return id;
	}

	// an element data size; -1 when the size is unknown
	public long readSize()
	{
		int first = read();
		int len = 1;
		while (len <= 8 && (first & (0x80 >> (len - 1))) == 0)
			len++;
		long value = first & ((0xFF >> len));
		boolean allOnes = (value == (0xFF >> len));
		for (int i = 1; i < len; i++)
		{
			int b = read();
			value = (value << 8) | b;
			allOnes &= (b == 0xFF);
		}
		return allOnes ? -1 : value;
	}

	/**
	 * Big-endian; len 0 gives 0.
	 */
	public long readUnsigned(int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | read();
		return value;
	}

	/**
	 * Sizes other than 4 and 8 still consume their bytes and give 0.
	 */
	public double readFloat(int len)
	{
		long bits = readUnsigned(len);
		if (len == 4)
			return Float.intBitsToFloat((int)bits);
		if (len == 8)
			return Double.longBitsToDouble(bits);
		return 0;
	}

	/**
	 * The string stops at the first zero byte, but all len bytes are consumed.
	 */
	public String readString(int len)
	{
		byte[] bytes = readBytes(len);
		int end = 0;
		while (end < bytes.length && bytes[end] != 0)
			end++;
		return new String(bytes, 0, end, java.nio.charset.StandardCharsets.UTF_8);
	}
}
