/*
 * Checks BufferUtils big-endian and reversed conversions between ints or longs and bytes, and
 * checks that a PMT section from TransportStreamUtils ends in a CRC that the bit-by-bit MPEG-2
 * CRC-32 confirms.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.ts.TransportStreamUtils;

import org.junit.Test;

public class BufferUtilsTest
{
	@Test
	public void multiByteValuesAreBigEndianUnlessReversed()
	{
		assertArrayEquals(new byte[] {1, 2, 3, 4}, BufferUtils.intToByteArray(0x01020304));
		// With a length of 3, only the low three bytes are kept, still most significant first.
		assertArrayEquals(new byte[] {2, 3, 4}, BufferUtils.intToByteArray(0x01020304, 3));
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 2}, BufferUtils.longToByteArray(0x0102L));

		byte[] buf = new byte[6];
		BufferUtils.intToByteArray(0x0A0B0C, buf, 1, 3);
		// The reversed flag writes 0x0D0E low byte first, giving 0E 0D.
		BufferUtils.intToByteArray(0x0D0E, buf, 4, 2, true);
		assertArrayEquals(new byte[] {0, 0x0A, 0x0B, 0x0C, 0x0E, 0x0D}, buf);

		assertEquals(0x0A0B0C, BufferUtils.byteArrayToInt(buf, 1, 3));
		assertEquals(0x0C0B0A, BufferUtils.byteArrayToInt(buf, 1, 3, true));
		assertEquals(0x0D0E, BufferUtils.byteArrayToInt(buf, 4, 2, true));
		// Without an offset or length, four bytes are read from index 0: 00 0A 0B 0C.
		assertEquals(0x000A0B0C, BufferUtils.byteArrayToInt(buf));
		// From index 1, four bytes: 0A 0B 0C 0E.
		assertEquals(0x0A0B0C0E, BufferUtils.byteArrayToInt(buf, 1));
	}

	/**
	 * The PMT section that TransportStreamUtils writes carries a CRC from doCRC32: over the whole section
	 * with its CRC the MPEG-2 CRC-32 (computed here bit by bit) must come out 0.
	 */
	@Test
	public void pmtSectionCrcChecksOut()
	{
		byte[] packet = new byte[188];
		TransportStreamUtils.fillPMT(packet, 0, 0, 0x100, 0x101, 0x1B, 0x0F);

		// The 12-bit section length sits in the low nibble of byte 6 and in byte 7.
		int sectionLength = ((packet[6] & 0x0F) << 8) | (packet[7] & 0xFF);
		// Starts with all ones, shifts most significant bit first and does no final XOR, so
		// running over a section that already ends in its correct CRC leaves 0.
		int crc = 0xFFFFFFFF;
		// Runs over the 3 header bytes from byte 5 plus sectionLength bytes, which include the
		// CRC.
		for (int i = 5; i < 5 + 3 + sectionLength; i++)
		{
			crc ^= (packet[i] & 0xFF) << 24;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		assertEquals(0, crc);
	}
}
