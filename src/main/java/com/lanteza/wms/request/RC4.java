/*
 * Keeps the RC4 state across calls: setKey runs the key schedule and restarts the stream, and
 * encrypt XORs bytes in place, so the same call also decrypts.
 */
package com.lanteza.wms.request;

/**
 * RC4 stream cipher; the keystream position carries over between encrypt calls.
 */
public class RC4 implements IRTMPEncrypt
{
	private byte[] sBox = new byte[256];
	private int i = 0;
	private int j = 0;

	public void setKey(byte[] key, int offset, int length)
	{
		for (int n = 0; n < 256; n++)
			sBox[n] = (byte)n;
		int k = 0;
		for (int n = 0; n < 256; n++)
		{
			// length must be at least 1, since the key byte is picked modulo it; shorter keys
			// repeat.
			k = ((sBox[n] & 0xFF) + (key[offset + (n % length)] & 0xFF) + k) & 0xFF;
			byte tmp = sBox[k];
			sBox[k] = sBox[n];
			sBox[n] = tmp;
		}
		this.i = 0;
		this.j = 0;
	}

	public void encrypt(byte[] data, int offset, int length)
	{
		int end = offset + length;
		while (offset < end)
		{
			i = (i + 1) & 0xFF;
			j = (j + (sBox[i] & 0xFF)) & 0xFF;
			byte tmp = sBox[j];
			sBox[j] = sBox[i];
			sBox[i] = tmp;
			data[offset] ^= sBox[((sBox[i] & 0xFF) + (sBox[j] & 0xFF)) & 0xFF];
			offset++;
		}
	}
}
