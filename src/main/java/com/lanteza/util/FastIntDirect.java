/*
 * Int table over the data array, decoded by BufferUtils at a computed offset.
 */
package com.lanteza.util;

/**
 * Table of int entries held whole in memory (set with setData).
 */
public class FastIntDirect extends FastTypeBuffer implements IFastIntBuffer
{
	public FastIntDirect()
	{
	}

	public int get(int idx, int dataIdx)
	{
		// The offset is entry start plus field start: with entrySize 12 and dataSize 4, get(2, 1)
		// reads from byte 2*12 + 1*4 = 28.
		return BufferUtils.byteArrayToInt(data, (idx * entrySize) + (dataIdx * dataSize), dataSize);
	}
}
