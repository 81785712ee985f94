/*
 * Tests two sanjose fragment helpers. One turns a packet holder into an FLV tag with an extended
 * timestamp and a trailing previous-tag size. The other is a growable random-access buffer in
 * which box sizes are written back at saved positions after the box content has been written,
 * innermost box first.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

import org.junit.Test;

/**
 * Fragment building blocks of sanjose streaming: FLV tags of packets and boxes sized after the fact.
 */
public class SanJoseUtilitiesTest
{
	@Test
	public void packetBecomesFLVTagWithExtendedTimestampAndPreviousTagSize()
	{
		byte[] body = {0x27, 1, 0, 0, 0, 9, 8, 7};
		AMFPacket packet = new AMFPacket(9, 1, body.length);
		System.arraycopy(body, 0, packet.getData(), 0, body.length);
		// The value is wider than 24 bits, so the tag stores the low 24 bits in bytes 4–6 and the
		// high 8 bits in byte 7.
		long timecode = 0x12345678L;

		byte[] tag = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(packet, 9, 7, false, timecode));

		// 11-byte tag header, then the body, then a 4-byte previous tag size.
		assertEquals(11 + body.length + 4, tag.length);
		assertEquals(9, tag[0]);
		assertEquals(body.length, ((tag[1] & 0xFF) << 16) | ((tag[2] & 0xFF) << 8) | (tag[3] & 0xFF));
		long ts = ((tag[7] & 0xFFL) << 24) | ((tag[4] & 0xFFL) << 16) | ((tag[5] & 0xFFL) << 8) | (tag[6] & 0xFFL);
		assertEquals(timecode, ts);
		// Stream id bytes 8–10 are zero.
		assertArrayEquals(new byte[]{0, 0, 0}, java.util.Arrays.copyOfRange(tag, 8, 11));
		assertArrayEquals(body, java.util.Arrays.copyOfRange(tag, 11, 11 + body.length));
		int prev = ((tag[tag.length - 4] & 0xFF) << 24) | ((tag[tag.length - 3] & 0xFF) << 16) | ((tag[tag.length - 2] & 0xFF) << 8) | (tag[tag.length - 1] & 0xFF);
		assertEquals(11 + body.length, prev);
	}

	@Test
	public void nestedBoxSizesAreFilledInWhenTheBufferHadToGrow()
	{
		// Starting with capacity 4 makes the later writes grow the buffer before the sizes are
		// filled in.
		SanJoseRandomAccessBuffer buffer = new SanJoseRandomAccessBuffer(4);
		long outer = buffer.getFilePointer();
		buffer.write(new byte[4]);
		buffer.write(0x61);
		long inner = buffer.getFilePointer();
		buffer.write(new byte[4]);
		buffer.write(new byte[40], 0, 40);
		// Writes at the saved position the size from there to the current end: inner is at 5, so
		// 49 - 5 = 44; outer is at 0, so the whole 4 + 1 + 4 + 40 = 49 bytes.
		buffer.writeAtomSize(inner);
		buffer.writeAtomSize(outer);
		buffer.close();

		byte[] bytes = buffer.toArray();
		assertEquals(49, bytes.length);
		assertEquals(49, ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF));
		assertEquals(0x61, bytes[4]);
		assertEquals(44, ((bytes[5] & 0xFF) << 24) | ((bytes[6] & 0xFF) << 16) | ((bytes[7] & 0xFF) << 8) | (bytes[8] & 0xFF));
		// Five characters give 6, one more than the character count.
		assertEquals(6, SanJoseUtilities.getABSTStringLength("abcde"));
	}
}
