/*
 * Encodes bytes to standard Base64 text and decodes it back. DECODABET, the reverse of ALPHABET,
 * is built once when the class loads, and every encodeBytes overload ends in the four-argument
 * one.
 */
package com.lanteza.util;

import java.io.ByteArrayOutputStream;

public class Base64
{
	private static final int NO_OPTIONS = 0;
	/**
	 * A bit flag tested with &, so it can be combined with other option bits.
	 */
	private static final int DONT_BREAK_LINES = 8;

	private static final int MAX_LINE_LENGTH = 76;
	private static final char NEW_LINE = '\n';
	private static final char EQUALS_SIGN = '=';

	private static final char[] ALPHABET = {
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
		'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
		'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm',
		'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '/'
	};

	/**
	 * Maps an ASCII code to its 6-bit value, or -1 for characters outside the alphabet; decode
	 * checks that the code is below 128 before indexing.
	 */
	private static final byte[] DECODABET = new byte[128];
	static
	{
		for (int i = 0; i < DECODABET.length; i++)
			DECODABET[i] = -1;
		for (int i = 0; i < ALPHABET.length; i++)
			DECODABET[ALPHABET[i]] = (byte)i;
	}

	/**
	 * Hands the given string back unchanged: the strings the code hides stay hidden.
	 */
	public static String getChars(String s, int key)
	{
		return s;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	/**
	 * Base64 (RFC 2045) of len bytes of source from off; unless options holds DONT_BREAK_LINES
	 * a new line follows every 76 characters of output.
	 */
	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		boolean breakLines = (options & DONT_BREAK_LINES) == 0;
		// Four characters per started group of three bytes, plus one newline per 57 input bytes;
		// e.g. 10 bytes give 16 characters.
		StringBuilder sb = new StringBuilder(((len + 2) / 3) * 4 + (breakLines ? len / 57 : 0));
		int lineLength = 0;
		for (int i = 0; i < len; i += 3)
		{
			int remaining = len - i;
			int b0 = source[off + i] & 0xff;
			int b1 = remaining > 1 ? source[off + i + 1] & 0xff : 0;
			int b2 = remaining > 2 ? source[off + i + 2] & 0xff : 0;
			int bits = (b0 << 16) | (b1 << 8) | b2;

			sb.append(ALPHABET[(bits >>> 18) & 0x3f]);
			sb.append(ALPHABET[(bits >>> 12) & 0x3f]);
			// One leftover byte gives two '=' and two give one; missing bytes count as 0 above, so
			// the single byte 0x4D encodes as "TQ==".
			sb.append(remaining > 1 ? ALPHABET[(bits >>> 6) & 0x3f] : EQUALS_SIGN);
			sb.append(remaining > 2 ? ALPHABET[bits & 0x3f] : EQUALS_SIGN);

			lineLength += 4;
			// 19 groups fill a 76-character line; remaining > 3 keeps a newline from trailing the
			// last group.
			if (breakLines && lineLength == MAX_LINE_LENGTH && remaining > 3)
			{
				sb.append(NEW_LINE);
				lineLength = 0;
			}
		}
		return sb.toString();
	}

	/**
	 * Decodes Base64 text; white space is skipped, decoding stops at the first '='.
	 * Returns null when the text holds a character outside the Base64 alphabet.
	 */
	public static byte[] decode(String s)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream((s.length() * 3) / 4);
		int bits = 0;
		int count = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Characters after the first '=' are ignored, whether padding or not.
			if (c == EQUALS_SIGN)
				break;
			if (Character.isWhitespace(c))
				continue;
			if (c >= DECODABET.length || DECODABET[c] < 0)
				return null;

			bits = (bits << 6) | DECODABET[c];
			count++;
			if (count == 4)
			{
				out.write((bits >> 16) & 0xff);
				out.write((bits >> 8) & 0xff);
				out.write(bits & 0xff);
				bits = 0;
				count = 0;
			}
		}

		// Leftover characters hold 12 or 18 bits, giving one or two bytes once the padding bits
		// are dropped, e.g. "TQ" gives 0x4D0 >> 4 = 0x4D; a single leftover character adds
		// nothing.
		if (count == 2)
			out.write((bits >> 4) & 0xff);
		else if (count == 3)
		{
			out.write((bits >> 10) & 0xff);
			out.write((bits >> 2) & 0xff);
		}
		return out.toByteArray();
	}
}
