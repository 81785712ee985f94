package com.lanteza.wms.closedcaption.cea608;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClosedCaptionCEA608UtilsTest
{
	// each byte of a caption code pair gets its odd parity bit (CEA-608): 0x14 has two bits set, 0x00 none
	@Test
	public void codePairGetsOddParityInBothBytes()
	{
		assertEquals((short)0x9480, ClosedCaptionCEA608Utils.calcParity((short)0x1400));
		assertEquals((byte)0x20, ClosedCaptionCEA608Utils.calcParity((byte)0x20));
	}
}
