/*
 * Builds one QuickTime RTP hint sample by hand and parses it with QTHintEntries. The test checks
 * that a data entry following a no-op entry is read from its own sixteen-byte slot, not from bytes
 * shifted by the no-op.
 */
package com.lanteza.wms.mediareader.h264.hint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class QTHintEntriesTest
{
	@Test
	public void dataEntryAfterANoOpEntryIsReadFromItsOwnSixteenBytes()
	{
		byte[] immediate = new byte[14];
		Arrays.fill(immediate, (byte)0x5A);

		// one RTP packet: transmission time, header info, sequence number, flags, two data entries of 16 bytes
		ByteBuffer sample = ByteBuffer.allocate(4 + 12 + 32);
		// A packet count of 1, then a reserved 16-bit field.
		sample.putShort((short)1).putShort((short)0);
		// Transmission time 0, header info with payload type 96 and no marker, sequence 7, flags
		// 0, and 2 data entries.
		sample.putInt(0).put((byte)0).put((byte)96).putShort((short)7).putShort((short)0).putShort((short)2);
		// The no-op entry takes its full sixteen bytes: one mode byte and fifteen padding bytes.
		sample.put(QTHintEntry.DATAMODE_NOOP).put(new byte[15]);
		sample.put(QTHintEntry.DATAMODE_IMMEDIATE).put((byte)5).put(immediate);

		QTHintEntries entries = new QTHintEntries();
		entries.parseEntry(sample.array(), 0, sample.capacity());

		QTHintDataEntry dataEntry = entries.hintEntries[0].dataEntries[1];
		assertEquals(QTHintEntry.DATAMODE_IMMEDIATE, dataEntry.dataSource);
		assertEquals(5, dataEntry.dataSize);
		// dataSize reports 5, yet the entry's data holds all fourteen immediate bytes.
		assertArrayEquals(immediate, dataEntry.data);
	}
}
