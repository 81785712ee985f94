package com.lanteza.wms.media.mp3.model.idtags;

public class ID3V2Utils
{
	// reads a synchsafe integer (ID3v2.4 6.2): seven bits in each byte, the high bit always 0
	public static int byteArrayToIntSafeSync(byte[] data, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (data[offset + i] & 0x7F);
		return value;
	}

	// writes value as a synchsafe integer of len bytes
	public static void intToByteArraySafeSync(int value, byte[] data, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			data[offset + i] = (byte)(value & 0x7F);
			value >>= 7;
		}
	}
}
