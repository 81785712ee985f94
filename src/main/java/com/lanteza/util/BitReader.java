/*
 * Tracks a bit position over the first len bytes. Every getter is built on getBit, so reads past
 * the end yield zeros instead of failing.
 */
package com.lanteza.util;

/**
 * Reads bit fields, most significant bit first, from a byte array.
 */
public class BitReader
{
	private byte[] buffer = null;
	private int bitLength = 0;
	private int bitPos = 0;

	public BitReader(byte[] buffer)
	{
		this(buffer, buffer.length);
	}

	/**
	 * @param len number of bytes of buffer (from index 0) that may be read
	 */
	public BitReader(byte[] buffer, int len)
	{
		this.buffer = buffer;
		this.bitLength = len * 8;
	}

	public int getBit()
	{
		if (bitPos >= bitLength)
			return 0;
		// Bit 0 of the stream is the top bit of byte 0; past the end, bitPos does not move.
		int bit = (buffer[bitPos >> 3] >> (7 - (bitPos & 7))) & 0x01;
		bitPos++;
		return bit;
	}

	/**
	 * Next numBits bits (up to 32) as an unsigned value; bits past the end read as 0.
	 */
	public int getInt(int numBits)
	{
		int value = 0;
		for (int i = 0; i < numBits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	/**
	 * Next numBits bits as a two's complement value.
	 */
	public int getIntSigned(int numBits)
	{
		int value = getInt(numBits);
		// E.g. the 4 bits 1110 read as 14 become 14 - 16 = -2; a full 32-bit read is already
		// signed by the int itself.
		if (numBits > 0 && numBits < 32 && (value & (1 << (numBits - 1))) != 0)
			value -= (1 << numBits);
		return value;
	}

	public void skip(int numBits)
	{
		// Unchecked, so count can pass the length, and remaining then reports 0.
		bitPos += numBits;
	}

	/**
	 * Bits left to read.
	 */
	public int remaining()
	{
		return Math.max(0, bitLength - bitPos);
	}

	/**
	 * Bits read (or skipped) so far.
	 */
	public int count()
	{
		return bitPos;
	}
}
