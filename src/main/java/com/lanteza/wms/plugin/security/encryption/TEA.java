/*
 * Decrypts TEA tokens: the hex text becomes bytes, each 8-byte block is decrypted in place with
 * the key from toKey, and the plain bytes are read as UTF-8.
 */
package com.lanteza.wms.plugin.security.encryption;

import com.lanteza.util.BufferUtils;

import java.nio.charset.StandardCharsets;

/**
 * TEA block cipher (Wheeler and Needham): 64-bit blocks, 128-bit key, 32 cycles, big-endian words.
 * A token is the hex text of the cipher blocks; the key is the first 16 bytes of the key text (zero padded).
 */
public class TEA
{
	private static final int DELTA = 0x9E3779B9;
	private static final int CYCLES = 32;

	private static int[] toKey(String key)
	{
		byte[] keyBytes = new byte[16];
		byte[] src = key.getBytes(StandardCharsets.UTF_8);
		// Keys longer than 16 bytes are cut, and shorter ones leave zero bytes.
		System.arraycopy(src, 0, keyBytes, 0, Math.min(src.length, 16));
		int[] k = new int[4];
		for (int i = 0; i < 4; i++)
			k[i] = BufferUtils.byteArrayToInt(keyBytes, i * 4);
		return k;
	}

	private static void decryptBlock(int[] v, int[] k)
	{
		int v0 = v[0];
		int v1 = v[1];
		// Starts from DELTA * 32, wrapped to 32 bits like the encryption's final sum, and runs the
		// rounds backwards.
		int sum = DELTA * CYCLES;
		for (int i = 0; i < CYCLES; i++)
		{
			v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
			v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
			sum -= DELTA;
		}
		v[0] = v0;
		v[1] = v1;
	}

	/**
	 * @return the plain text, trailing zero bytes of the last block dropped
	 */
	public static String decrypt(String token, String key)
	{
		byte[] data = BufferUtils.decodeHexString(token.trim());
		// A failed decode, or a length that is not a whole number of 8-byte blocks, gives null.
		if (data == null || data.length % 8 != 0)
			return null;
		int[] k = toKey(key);
		int[] v = new int[2];
		for (int pos = 0; pos < data.length; pos += 8)
		{
			v[0] = BufferUtils.byteArrayToInt(data, pos);
			v[1] = BufferUtils.byteArrayToInt(data, pos + 4);
			decryptBlock(v, k);
			BufferUtils.intToByteArray(v[0], data, pos, 4);
			BufferUtils.intToByteArray(v[1], data, pos + 4, 4);
		}
		int len = data.length;
		// This also drops genuine trailing zero bytes of the text.
		while (len > 0 && data[len - 1] == 0)
			len--;
		return new String(data, 0, len, StandardCharsets.UTF_8);
	}
}
