/*
 * Checks that RolloverLong extends a 32-bit wrapping value into a continuous count, including for
 * a late value from before the wrap and after setAbs.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RolloverLongTest
{
	@Test
	public void keepsCountingPastThe32BitWrap()
	{
		RolloverLong timestamp = new RolloverLong(32);
		timestamp.set(0xFFFFFF00L);
		assertEquals(0xFFFFFF00L, timestamp.get());
		timestamp.set(0x00000100L);
		// A small step forward across the wrap raises the upper part: 0x100 becomes 0x1_00000100.
		assertEquals(0x100000100L, timestamp.get());
		// a packet from before the wrap that arrives late
		timestamp.set(0xFFFFFFF0L);
		// The late value is placed just before the wrap, not after a second one.
		assertEquals(0xFFFFFFF0L, timestamp.get());
		timestamp.set(0x00000200L);
		assertEquals(0x100000200L, timestamp.get());
	}

	@Test
	public void setAbsMovesTheUnwrappedValue()
	{
		RolloverLong timecode = new RolloverLong(32);
		timecode.set(100);
		timecode.setAbs(0x100000010L);
		assertEquals(0x100000010L, timecode.get());
		timecode.set(0x20L);
		// After setAbs, a 32-bit value stays within that upper part.
		assertEquals(0x100000020L, timecode.get());
	}
}
