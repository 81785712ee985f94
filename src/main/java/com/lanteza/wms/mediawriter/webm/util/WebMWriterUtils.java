/*
 * Encodes EBML elements into a WebMWriterOutputStream as an ID, a variable-length size and the
 * payload. A group takes either a known size or a pushGroupStart and popGroupStart pair around its
 * children; the pair reserves an 8-byte size and fills it in afterwards.
 */
package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

// writes EBML elements (RFC 8794): element IDs are given with their length marker bits
public class WebMWriterUtils
{
	public static final int GROUP_SIZE_LENGTH = 8;
	public static final long SIZE_UNKNOWN = 0xFFFFFFFFFFFFFFL;

	public static void writeId(WebMWriterOutputStream out, long id)
	{
		int len = 1;
		// Writes only the significant bytes, big-endian: 0x1A45DFA3 takes 4 bytes, and 0 takes a
		// single zero byte.
		while (len < 8 && (id >>> (len * 8)) != 0)
			len++;
		for (int i = len - 1; i >= 0; i--)
			out.write((int)((id >>> (i * 8)) & 0xFF));
	}

	// an element data size as a variable length integer of len bytes
	public static void writeSize(WebMWriterOutputStream out, long size, int len)
	{
		// An unknown size becomes all data bits set, and the marker bit 1 << 7*len then fixes the
		// width; for example, 5 with len 8 gives 01 00 00 00 00 00 00 05.
		long value = (size == SIZE_UNKNOWN) ? ((1L << (7 * len)) - 1) : size;
		value |= (1L << (7 * len));
		for (int i = len - 1; i >= 0; i--)
			out.write((int)((value >>> (i * 8)) & 0xFF));
	}

	public static void writeSize(WebMWriterOutputStream out, long size)
	{
		int len = 1;
		// Picks the shortest width whose all-ones value stays reserved: 126 fits in one byte as
		// FE, while 127 needs two bytes as 40 7F.
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		writeSize(out, size, len);
	}

	public static void writeGroupStart(WebMWriterOutputStream out, long id, long size)
	{
		writeId(out, id);
		writeSize(out, size, GROUP_SIZE_LENGTH);
	}

	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream out, long id)
	{
		writeId(out, id);
		int sizePosition = out.getPosition();
		writeSize(out, 0, GROUP_SIZE_LENGTH);
		// The item keeps the id, where the size field starts and where the data starts.
		return new WebMWriterGroupItem(id, sizePosition, out.getPosition());
	}

	public static void popGroupStart(WebMWriterOutputStream out, WebMWriterGroupItem item)
	{
		int endPosition = out.getPosition();
		out.setPosition(item.getSizePosition());
		// Rewrites the placeholder with the data length, then returns to the end so that later
		// writes append.
		writeSize(out, endPosition - item.getDataPosition(), GROUP_SIZE_LENGTH);
		out.setPosition(endPosition);
	}

	public static void writeBytes(WebMWriterOutputStream out, long id, byte[] data)
	{
		writeId(out, id);
		writeSize(out, data.length);
		out.write(data, 0, data.length);
	}

	public static void writeString(WebMWriterOutputStream out, long id, String value)
	{
		writeBytes(out, id, value.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeUnsignedLong(WebMWriterOutputStream out, long id, long value)
	{
		int len = 1;
		// Zero still takes one byte, and 300 becomes 01 2C.
		while (len < 8 && (value >>> (len * 8)) != 0)
			len++;
		byte[] data = new byte[len];
		for (int i = len - 1; i >= 0; i--)
		{
			data[i] = (byte)(value & 0xFF);
			value >>>= 8;
		}
		writeBytes(out, id, data);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream out, long id, int value)
	{
		writeUnsignedLong(out, id, value & 0xFFFFFFFFL);
	}

	public static void writeDouble(WebMWriterOutputStream out, long id, double value)
	{
		long bits = Double.doubleToLongBits(value);
		byte[] data = new byte[8];
		for (int i = 7; i >= 0; i--)
		{
			data[i] = (byte)(bits & 0xFF);
			bits >>>= 8;
		}
		writeBytes(out, id, data);
	}

	public static byte[] generateUUID(int len)
	{
		byte[] data = new byte[len];
		int pos = 0;
		while (pos < len)
		{
			UUID uuid = UUID.randomUUID();
			long[] parts = { uuid.getMostSignificantBits(), uuid.getLeastSignificantBits() };
			for (int p = 0; p < parts.length && pos < len; p++)
			{
				for (int i = 0; i < 8 && pos < len; i++)
					data[pos++] = (byte)(parts[p] >>> (i * 8));
			}
		}
		return data;
	}

	// a unique id of 8 bytes with its high bit clear (an EBML unsigned integer)
	public static byte[] generateUUID()
	{
		byte[] data = generateUUID(8);
		// The high bit is cleared and a zero first byte is set to 1, so the id is positive and
		// never zero.
		data[0] &= 0x7F;
		if (data[0] == 0)
			data[0] = 1;
		return data;
	}
}
