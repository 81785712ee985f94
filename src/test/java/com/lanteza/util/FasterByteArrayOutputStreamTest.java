package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.request.RC4;

import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class FasterByteArrayOutputStreamTest
{
	private static byte[] join(List<ByteBuffer> buffers)
	{
		int size = 0;
		for (ByteBuffer bb : buffers)
			size += bb.remaining();
		byte[] bytes = new byte[size];
		int pos = 0;
		for (ByteBuffer bb : buffers)
		{
			int len = bb.remaining();
			bb.get(bytes, pos, len);
			pos += len;
		}
		return bytes;
	}

	/**
	 * An RTMP body of 300 bytes in 128 byte chunks: the one-byte continuation header goes in front of
	 * the second and third chunk, across the stream's 100 byte blocks.
	 */
	@Test
	public void writesChunkedBodyAcrossBlocks()
	{
		byte[] body = new byte[300];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte)i;

		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream(100);
		assertEquals(302, out.write(body, 0, body.length, 0, (byte)0xC3, 128));
		assertEquals(302, out.size());

		byte[] expected = new byte[302];
		System.arraycopy(body, 0, expected, 0, 128);
		expected[128] = (byte)0xC3;
		System.arraycopy(body, 128, expected, 129, 128);
		expected[257] = (byte)0xC3;
		System.arraycopy(body, 256, expected, 258, 44);
		assertArrayEquals(expected, out.toByteArray());
		assertArrayEquals(expected, join(out.getBuffers()));
		assertEquals(4, out.getBuffers().size());
	}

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
		out.write(referenced, 0, referenced.length, true);
		out.write(tail);

		RC4 rc4 = new RC4();
		rc4.setKey(key, 0, key.length);
		out.encrypt(rc4, true);

		byte[] expected = {10, 11, 12, 20, 21, 22, 23, 30};
		RC4 check = new RC4();
		check.setKey(key, 0, key.length);
		check.encrypt(expected, 0, expected.length);

		byte[] result = out.toByteArray();
		assertEquals(1, result[0]);
		assertArrayEquals(expected, java.util.Arrays.copyOfRange(result, 1, result.length));
		assertArrayEquals(new byte[] {20, 21, 22, 23}, referenced);
	}
}
