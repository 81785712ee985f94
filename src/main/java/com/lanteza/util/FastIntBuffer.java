/*
 * Int table whose get passes both indexes unchanged to the inherited getInt; reading and buffering
 * live in FastTypeBuffer.
 */
package com.lanteza.util;

/**
 * Table of int entries that is read through a window from the random access reader
 * (see FastTypeBuffer).
 */
public class FastIntBuffer extends FastTypeBuffer implements IFastIntBuffer
{
	public FastIntBuffer()
	{
	}

	public int get(int idx, int dataIdx)
	{
		return getInt(idx, dataIdx);
	}
}
