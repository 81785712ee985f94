/*
 * Reads and writes AMF3 U29 variable-length integers and AMF3 strings, which the value classes use
 * for every AMF3 header; deserializeString also fills the string table of the deserialize context.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AMF3 variable length integers (U29) and strings.
 */
public class AMF3Utils
{
	/**
	 * Takes 7 bits from each of up to three bytes while the high bit is set, then all 8 bits of a
	 * fourth byte; e.g. 0x81 0x00 gives (1 << 7) | 0 = 128.
	 */
	public static int deserializeInt(ByteBuffer bb)
	{
		int value = 0;
		for (int i = 0; i < 3; i++)
		{
			int b = bb.get() & 0xFF;
			value = (value << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				return value;
		}
		return (value << 8) | (bb.get() & 0xFF);
	}

	/**
	 * Writes the low 29 bits in 1 to 4 bytes, mirroring deserializeInt; e.g. 300 becomes 0x82
	 * 0x2C, and -1 masks to 0x1FFFFFFF and becomes four 0xFF bytes.
	 */
	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		value &= 0x1FFFFFFF;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7F) | 0x80);
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else
		{
			out.write(((value >> 22) & 0x7F) | 0x80);
			out.write(((value >> 15) & 0x7F) | 0x80);
			out.write(((value >> 8) & 0x7F) | 0x80);
			out.write(value & 0xFF);
		}
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		out.write(0x01);
	}

	public static String deserializeString(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		int code = deserializeInt(bb);
		if ((code & 1) == 0)
			return context.getString(code >> 1);
		int len = code >> 1;
		if (len == 0)
			return "";
		String str = AMFData.readUTF(bb, len);
		context.addString(str);
		return str;
	}
}
