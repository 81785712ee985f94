/*
 * Checks TEA.decrypt against tokens made by the local encrypt helper. The helper pads the text
 * with zero bytes to whole 8 byte blocks, runs 32 rounds on each block with a 16 byte key and
 * hex-encodes the result.
 */
package com.lanteza.wms.plugin.security.encryption;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TEATest
{
	// TEA encryption as Wheeler and Needham give it, to build tokens
	private static String encrypt(String text, String key)
	{
		byte[] k = new byte[16];
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
		// The key is cut or zero-padded to 16 bytes, so only the first 16 characters of the 19
		// character key are used.
		System.arraycopy(keyBytes, 0, k, 0, Math.min(16, keyBytes.length));
		byte[] src = text.getBytes(StandardCharsets.UTF_8);
		// Rounds the length up to a multiple of 8: the 30 byte token text becomes 32, with two
		// zero bytes at the end.
		byte[] data = new byte[(src.length + 7) / 8 * 8];
		System.arraycopy(src, 0, data, 0, src.length);
		for (int pos = 0; pos < data.length; pos += 8)
		{
			// Each block is two 32 bit words, read and written back with the same BufferUtils
			// calls so the word order is the same both ways.
			int v0 = BufferUtils.byteArrayToInt(data, pos);
			int v1 = BufferUtils.byteArrayToInt(data, pos + 4);
			int sum = 0;
			for (int i = 0; i < 32; i++)
			{
				sum += 0x9E3779B9;
				v0 += ((v1 << 4) + BufferUtils.byteArrayToInt(k, 0)) ^ (v1 + sum) ^ ((v1 >>> 5) + BufferUtils.byteArrayToInt(k, 4));
				v1 += ((v0 << 4) + BufferUtils.byteArrayToInt(k, 8)) ^ (v0 + sum) ^ ((v0 >>> 5) + BufferUtils.byteArrayToInt(k, 12));
			}
			BufferUtils.intToByteArray(v0, data, pos, 4);
			BufferUtils.intToByteArray(v1, data, pos + 4, 4);
		}
		return BufferUtils.encodeHexString(data);
	}

	@Test
	public void decryptsTheMediaCasterAuthToken()
	{
		// published vector: zero key, zero block -> 41ea3a0a 94baa940
		assertEquals("", TEA.decrypt("41ea3a0a94baa940", ""));
		String token = encrypt("user=caster;expires=1700000000", "0123456789abcdefXYZ");
		// The two zero padding bytes do not appear in the decrypted text.
		assertEquals("user=caster;expires=1700000000", TEA.decrypt(token, "0123456789abcdefXYZ"));
		// a token that is not whole blocks is refused
		assertEquals(null, TEA.decrypt("41ea3a0a94baa9", ""));
	}
}
