/*
 * Serializes the encryption entry of one sample: the IV, then, when sub-samples exist, a 2-byte
 * count and a pair of 2-byte clear and 4-byte encrypted lengths for each. getSize gives exactly
 * the number of bytes getBytes writes.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

/**
 * Encryption data of one sample: its IV and, for sub-sample encryption, the clear/encrypted byte runs.
 */
public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public boolean isLocalKeyId = false;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;

	public PlayReadySampleInfo()
	{
	}

	public boolean isSubSampleInfo()
	{
		return subSample != null && subSample.length > 0;
	}

	public int getSize()
	{
		// Example: an 8-byte IV with 3 sub-samples gives 8 + 2 + 6 * 3 = 28; with no sub-samples
		// only the IV counts.
		return (iv == null ? 0 : iv.length) + (isSubSampleInfo() ? 2 + 6 * subSample.length : 0);
	}

	/**
	 * The caller must provide at least getSize bytes in buf from offset; nothing here checks the
	 * bounds.
	 */
	public void getBytes(byte[] buf, int offset)
	{
		int p = offset;
		if (iv != null)
		{
			System.arraycopy(iv, 0, buf, p, iv.length);
			p += iv.length;
		}
		if (isSubSampleInfo())
		{
			BufferUtils.intToByteArray(subSample.length, buf, p, 2);
			p += 2;
			for (int i = 0; i < subSample.length; i++)
			{
				BufferUtils.intToByteArray(subSample[i].bytesClear, buf, p, 2);
				p += 2;
				BufferUtils.intToByteArray(subSample[i].bytesEncrypted, buf, p, 4);
				p += 4;
			}
		}
	}
}
