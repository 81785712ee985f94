/*
 * Every byteArrayTo* overload ends in byteArrayToLong, and every intToByteArray/longToByteArray
 * overload ends in the private longToByteArray, so width, truncation and the reverse flag behave
 * alike throughout. Beside these are Latin-1 text, hex text and the section CRC, built on a table
 * filled when the class loads.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Byte array conversions. Multi-byte values are big-endian (network order) unless a
 * reverse flag asks for little-endian.
 */
public class BufferUtils
{
	/**
	 * 62 characters: lower case, upper case, then digits.
	 */
	public static final char[] alphas = {
		'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm',
		'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
		'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
	};

	private static final char[] HEXCHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	// MPEG-2 systems CRC-32 (polynomial 0x04C11DB7, most significant bit first)
	private static final int[] CRC32TABLE = new int[256];
	static
	{
		for (int i = 0; i < 256; i++)
		{
			// Each entry is the register after byte i has been shifted through eight steps of the
			// polynomial.
			int crc = i << 24;
			for (int j = 0; j < 8; j++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
			CRC32TABLE[i] = crc;
		}
	}

	public static int byteArrayToInt(byte[] b)
	{
		return byteArrayToInt(b, 0, 4, false);
	}

	public static int byteArrayToInt(byte[] b, int offset)
	{
		return byteArrayToInt(b, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] b, int offset, int len)
	{
		return byteArrayToInt(b, offset, len, false);
	}

	public static int byteArrayToInt(byte[] b, int offset, int len, boolean reverse)
	{
		// The long is cut to its low 32 bits, so the 4 bytes FF FF FF FF give -1.
		return (int)byteArrayToLong(b, offset, len, reverse);
	}

	public static short byteArrayToShort(byte[] b, int offset, int len)
	{
		return (short)byteArrayToLong(b, offset, len, false);
	}

	public static long byteArrayToLong(byte[] b)
	{
		return byteArrayToLong(b, 0, 8, false);
	}

	public static long byteArrayToLong(byte[] b, int offset, int len)
	{
		return byteArrayToLong(b, offset, len, false);
	}

	public static long byteArrayToLong(byte[] b, int offset, int len, boolean reverse)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			int idx = reverse ? offset + len - 1 - i : offset + i;
			// Each byte is shifted in; e.g. 01 02 03 give 0x010203, or 0x030201 with reverse. More
			// than 8 bytes lose the leading ones.
			value = (value << 8) | (b[idx] & 0xff);
		}
		return value;
	}

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] b = new byte[len];
		// The int widens with its sign, so a negative value fills any bytes beyond 4 with FF.
		longToByteArray(value, b, 0, len, false);
		return b;
	}

	public static void intToByteArray(int value, byte[] b, int offset, int len)
	{
		longToByteArray(value, b, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] b, int offset, int len, boolean reverse)
	{
		longToByteArray(value, b, offset, len, reverse);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] b = new byte[len];
		longToByteArray(value, b, 0, len, false);
		return b;
	}

	public static void longToByteArray(long value, byte[] b, int offset, int len)
	{
		longToByteArray(value, b, offset, len, false);
	}

	private static void longToByteArray(long value, byte[] b, int offset, int len, boolean reverse)
	{
		for (int i = 0; i < len; i++)
		{
			// The low byte goes to the last index (big-endian), or to the first with reverse;
			// bytes of value beyond len are dropped, e.g. 0x12345 in 2 bytes is 23 45.
			int idx = reverse ? offset + i : offset + len - 1 - i;
			b[idx] = (byte)(value & 0xff);
			value >>>= 8;
		}
	}

	public static int getUnsignedShort(ByteBuffer bb)
	{
		// Reads two bytes at the buffer's position and advances it; 0xFFFF gives 65535 rather than
		// -1.
		return bb.getShort() & 0xffff;
	}

	public static String byteArrayToString(byte[] b)
	{
		return byteArrayToString(b, 0, b.length);
	}

	/**
	 * One char per byte (ISO-8859-1), e.g. for four-character codes.
	 */
	public static String byteArrayToString(byte[] b, int offset, int len)
	{
		char[] chars = new char[len];
		for (int i = 0; i < len; i++)
			chars[i] = (char)(b[offset + i] & 0xff);
		return new String(chars);
	}

	public static boolean startsWith(byte[] b, byte[] prefix)
	{
		// Null on either side gives false; an empty prefix matches any non-null array.
		if (b == null || prefix == null || b.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (b[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] b)
	{
		return encodeHexString(b, 0, b.length);
	}

	public static String encodeHexString(byte[] b, int offset, int len)
	{
		// Two lower-case digits per byte, e.g. 0x0A 0xFF give "0aff".
		char[] chars = new char[len * 2];
		for (int i = 0; i < len; i++)
		{
			int v = b[offset + i] & 0xff;
			chars[i * 2] = HEXCHARS[v >> 4];
			chars[i * 2 + 1] = HEXCHARS[v & 0x0f];
		}
		return new String(chars);
	}

	/**
	 * Hex digits (either case) to bytes; an odd count of digits is read as if led by a '0'.
	 */
	public static byte[] decodeHexString(String s)
	{
		if (s.length() % 2 != 0)
			s = "0" + s;
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)((Character.digit(s.charAt(i * 2), 16) << 4) | Character.digit(s.charAt(i * 2 + 1), 16));
		return b;
	}

	/**
	 * MPEG-2 systems CRC-32 of len bytes from offset, starting from crc (-1 for a new section).
	 * The result is byte-swapped: its low byte is the first CRC byte of the section, so that
	 * writing it low byte first puts the CRC into the stream most significant byte first.
	 */
	public static int doCRC32(int crc, byte[] b, int offset, int len)
	{
		for (int i = 0; i < len; i++)
			crc = (crc << 8) ^ CRC32TABLE[((crc >>> 24) ^ b[offset + i]) & 0xff];
		// E.g. a register of 0x11223344 is returned as 0x44332211.
		return Integer.reverseBytes(crc);
	}
}
