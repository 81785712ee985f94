/*
 * Checks BitWriter and BitReader through a Sorenson Spark picture header, written and then decoded
 * again, and checks signed reads and reads past a byte limit.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;

import org.junit.Test;

public class BitReaderWriterTest
{
	/**
	 * A Sorenson Spark picture header written and read back through H263Utils: fields go most significant bit first.
	 */
	@Test
	public void sorensonSparkHeaderRoundTrip()
	{
		H263Frame picture = new H263Frame();
		picture.timeStamp = 5;
		picture.width = 200;
		picture.height = 100;
		picture.frameType = 1;
		picture.qscale = 7;

		byte[] buf = new byte[8];
		BitWriter writer = new BitWriter(buf);
		H263Utils.encodeSorensonSparkHeader(writer, picture);
		// 58 bits written fill 8 bytes, which leaves 64 - 58 = 6 bits that the reader later
		// reports as remaining.
		assertEquals(58, writer.count());
		assertArrayEquals(new byte[] {0x00, 0x00, (byte)0x80, 0x14, 0x64, 0x32, 0x33, (byte)0x80}, buf);

		BitReader reader = new BitReader(buf);
		H263Frame read = H263Utils.decodeSorensonSparkHeader(reader);
		assertEquals(5, read.timeStamp);
		assertEquals(0, read.format);
		assertEquals(200, read.width);
		assertEquals(100, read.height);
		assertEquals(1, read.frameType);
		assertEquals(7, read.qscale);
		assertEquals(58, reader.count());
		assertEquals(6, reader.remaining());
	}

	@Test
	public void signedFieldsAndTheEndOfTheData()
	{
		// only the first byte may be read: bits past it read as 0
		BitReader reader = new BitReader(new byte[] {(byte)0xC5, (byte)0xFF}, 1);
		// 0xC5 is 11000101: the first three bits, 110, read as -2 in 3-bit two's complement, and
		// the next three, 001, read as 1.
		assertEquals(-2, reader.getIntSigned(3));
		assertEquals(1, reader.getIntSigned(3));
		assertEquals(2, reader.remaining());
		// The seventh bit is 0; the eighth bit, 1, followed by two bits past the limit read as 0,
		// gives 100, which is 4.
		assertEquals(0, reader.getBit());
		assertEquals(4, reader.getInt(3));
		assertEquals(0, reader.remaining());
	}
}
