/*
 * Long table over the data array; BufferUtils decodes dataSize bytes at a computed offset.
 */
package com.lanteza.util;

/**
 * Table of long entries held whole in memory (set with setData).
 */
public class FastLongDirect extends FastTypeBuffer implements IFastLongBuffer
{
	public FastLongDirect()
	{
	}

	public long get(int idx, int dataIdx)
	{
		// With entrySize 16 and dataSize 8, get(3, 1) reads from byte 3*16 + 1*8 = 56.
		return BufferUtils.byteArrayToLong(data, (idx * entrySize) + (dataIdx * dataSize), dataSize);
	}

	/**
	 * All entries are in memory: no search index is needed.
	 */
	public void generateIndex()
	{
	}
}
