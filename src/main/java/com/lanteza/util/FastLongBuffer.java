/*
 * Long table whose get goes to the inherited getLong and whose generateIndex runs the inherited
 * generateLongIndex.
 */
package com.lanteza.util;

/**
 * Table of long entries that is read through a window from the random access reader
 * (see FastTypeBuffer).
 */
public class FastLongBuffer extends FastTypeBuffer implements IFastLongBuffer
{
	public FastLongBuffer()
	{
	}

	public long get(int idx, int dataIdx)
	{
		return getLong(idx, dataIdx);
	}

	public void generateIndex()
	{
		generateLongIndex();
	}
}
