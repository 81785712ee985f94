/*
 * Checks that FasterByteArrayOutputStream, holding single bytes, copied slices and a slice written
 * by reference, encrypts its content with RC4 as one run, exactly as a fresh cipher with the same
 * key encrypts the same bytes.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.request.RC4;


import org.junit.Test;

public class FasterByteArrayOutputStreamTest
{
	/**
	 * Encryption runs over all bytes in order, past the tunnel's first byte, without touching arrays written by reference.
	 */
	@Test
	public void encryptsInOrderSkippingTheFirstByteAndLeavingReferencedArrays()
	{
		byte[] key = {1, 2, 3, 4, 5, 6, 7, 8};
		byte[] head = {10, 11, 12};
		byte[] referenced = {20, 21, 22, 23};
		byte[] tail = {30};

		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream(16);
		out.write(0x01);
		out.write(head, 0, head.length);
		// The true flag writes this array by reference.
		out.write(referenced, 0, referenced.length, true);
		out.write(tail);

		RC4 rc4 = new RC4();
		rc4.setKey(key, 0, key.length);
		out.encrypt(rc4, true);

		byte[] expected = {10, 11, 12, 20, 21, 22, 23, 30};
		RC4 check = new RC4();
		check.setKey(key, 0, key.length);
		// A fresh cipher over the same eight bytes gives the expected result only if the stream's
		// keystream runs on without a break across all three writes.
		check.encrypt(expected, 0, expected.length);

		byte[] result = out.toByteArray();
		assertEquals(1, result[0]);
		assertArrayEquals(expected, java.util.Arrays.copyOfRange(result, 1, result.length));
		// The referenced array still holds its original bytes.
		assertArrayEquals(new byte[] {20, 21, 22, 23}, referenced);
	}
}
