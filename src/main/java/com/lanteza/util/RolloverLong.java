/*
 * Holds the running unwrapped value: set folds in each new wrapped reading, and setAbs overrides
 * the value outright.
 */
package com.lanteza.util;

/**
 * Unwraps a counter that is sent with a fixed number of bits (RTP timestamps: 32, MPEG-TS PTS/DTS: 33)
 * into a long that keeps counting past the wrap. Each value set is taken as the nearest value
 * (forwards or backwards) to the previous one.
 */
public class RolloverLong
{
	private long range = 0;
	private long mask = 0;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		// The arithmetic needs range to be a positive long, so bits must lie from 1 to 62: 1L <<
		// 63 is negative, and Java masks a shift by 64 to 0, giving 1.
		this.range = 1L << bits;
		this.mask = this.range - 1;
	}

	public long get()
	{
		return value;
	}

	/**
	 * Sets the next wrapped value (only its low bits count).
	 */
	public void set(long wrappedValue)
	{
		wrappedValue &= mask;
		if (!isSet)
		{
			// The first reading is taken as it is, so the count starts inside 0 to range - 1.
			value = wrappedValue;
			isSet = true;
			return;
		}

		// Forward distance from the current low bits, in 0 to range - 1. With 32 bits, going from
		// 0xFFFFFFF0 to 0x10 gives 32, and the value grows past 2^32.
		long diff = (wrappedValue - (value & mask)) & mask;
		// A distance of half the range or more is read as a step backwards: going from 0x10 back
		// to 0xFFFFFFF0 gives 0xFFFFFFE0, which becomes -32.
		if (diff >= (range >> 1))
			diff -= range;
		value += diff;
	}

	/**
	 * Sets the unwrapped value itself.
	 */
	public void setAbs(long absValue)
	{
		value = absValue;
		isSet = true;
	}
}
