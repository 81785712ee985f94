/*
 * Bits go into the caller's array at a running position with no bounds check, so writing past its
 * end throws.
 */
package com.lanteza.util;

/**
 * Writes bit fields, most significant bit first, into a byte array.
 */
public class BitWriter
{
	private byte[] buffer = null;
	private int bitPos = 0;

	public BitWriter(byte[] buffer)
	{
		this.buffer = buffer;
	}

	/**
	 * Writes the low numBits bits of value.
	 */
	public void putInt(int numBits, int value)
	{
		for (int i = numBits - 1; i >= 0; i--)
		{
			int idx = bitPos >> 3;
			int shift = 7 - (bitPos & 7);
			// Each bit is set or cleared, so earlier contents are overwritten; e.g. putInt(3, 5)
			// at position 0 makes the top three bits 101.
			if (((value >> i) & 0x01) != 0)
				buffer[idx] |= (byte)(1 << shift);
			else
				buffer[idx] &= (byte)~(1 << shift);
			bitPos++;
		}
	}

	/**
	 * Bits written so far.
	 */
	public int count()
	{
		return bitPos;
	}
}
