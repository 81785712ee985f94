/*
 * Builds MPEG-2 and MPEG-4 Part 2 video headers bit by bit with Bits. It checks that
 * parseCodecConfigInfoVideo reads from them the frame size, display size, frame rate, profile and
 * level. The first argument is 11 with the MPEG-2 headers and 10 with the MPEG-4 ones. A start
 * code always begins on a byte boundary, because code pads the pending bits first.
 */
package com.lanteza.wms.media.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class CodecConfigInfoUtilsTest
{
	static class Bits
	{
		private ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int current = 0;
		private int count = 0;

		/**
		 * Pads the pending bits with zeros to a byte, then writes 00 00 01 and the code byte.
		 */
		Bits code(int startCode)
		{
			while (count != 0)
				put(1, 0);
			out.write(0);
			out.write(0);
			out.write(1);
			out.write(startCode);
			return this;
		}

		Bits put(int bits, int value)
		{
			for (int i = bits - 1; i >= 0; i--)
			{
				// Appends the low bits of value, most significant first, and emits each full byte.
				current = (current << 1) | ((value >> i) & 1);
				if (++count == 8)
				{
					out.write(current);
					current = 0;
					count = 0;
				}
			}
			return this;
		}

		byte[] bytes()
		{
			while (count != 0)
				put(1, 0);
			return out.toByteArray();
		}
	}

	@Test
	public void mpeg2SequenceHeaderIsDecoded()
	{
		Bits b = new Bits();
		// 720x576, 16:9 display, 25 frames a second
		b.code(0xB3).put(12, 720).put(12, 576).put(4, 3).put(4, 3).put(18, 15000).put(1, 1).put(10, 112).put(1, 0).put(1, 0).put(1, 0);
		// sequence extension: main profile at main level, interlaced 4:2:0
		b.code(0xB5).put(4, 1).put(8, 0x48).put(1, 0).put(2, 1).put(2, 0).put(2, 0).put(12, 0).put(1, 1).put(8, 0).put(1, 0).put(2, 0).put(5, 0);
		// A GOP start code with zeroed fields follows the headers.
		b.code(0xB8).put(32, 0);

		ICodecConfigInfoVideo info = CodecConfigInfoUtils.parseCodecConfigInfoVideo(11, b.bytes());
		assertEquals(720, info.getFrameWidth());
		assertEquals(576, info.getFrameHeight());
		// Display width from the 16:9 aspect over 576 lines: 576 * 16 / 9 = 1024.
		assertEquals(1024, info.getDisplayWidth());
		assertEquals(576, info.getDisplayHeight());
		assertEquals(25.0, info.getFrameRate(), 0.0001);
		// The extension byte 0x48 splits into profile 4 and level 8.
		assertEquals(4, info.getProfile());
		assertEquals(8, info.getLevel());

		// With only a GOP header and no sequence header, the parser returns null.
		assertNull(CodecConfigInfoUtils.parseCodecConfigInfoVideo(11, new Bits().code(0xB8).put(32, 0).bytes()));
	}

	@Test
	public void mpeg4VideoObjectLayerIsDecoded()
	{
		Bits b = new Bits();
		b.code(0xB0).put(8, 0xF5); // advanced simple profile, level 5
		b.code(0xB5).put(1, 0).put(4, 1).put(3, 1).put(1, 0);
		b.code(0x00);
		// video object layer: 640x480, 12:11 pixels, 25000/1000 frames a second
		b.code(0x20).put(1, 0).put(8, 0x11).put(1, 1).put(4, 5).put(3, 1).put(4, 2).put(1, 0).put(2, 0).put(1, 1);
		// vop_time_increment_resolution 25000 and a fixed increment of 1000 give 25000 / 1000 = 25
		// frames a second. The increment takes 15 bits, enough for values below 25000.
		b.put(16, 25000).put(1, 1).put(1, 1).put(15, 1000);
		// Markers around the 13-bit width and height, then not interlaced and OBMC disabled.
		b.put(1, 1).put(13, 640).put(1, 1).put(13, 480).put(1, 1).put(1, 0).put(1, 1);
		b.code(0xB6).put(8, 0);

		ICodecConfigInfoVideo info = CodecConfigInfoUtils.parseCodecConfigInfoVideo(10, b.bytes());
		assertEquals(640, info.getFrameWidth());
		assertEquals(480, info.getFrameHeight());
		// Display width applies the 12:11 pixel aspect: 640 * 12 / 11 = 698.18, truncated to 698.
		assertEquals(698, info.getDisplayWidth());
		assertEquals(480, info.getDisplayHeight());
		assertEquals(25.0, info.getFrameRate(), 0.0001);
		// 0xF5 splits into its high nibble 0x0F and its low nibble 5.
		assertEquals(0x0F, info.getProfile());
		assertEquals(5, info.getLevel());
	}
}
