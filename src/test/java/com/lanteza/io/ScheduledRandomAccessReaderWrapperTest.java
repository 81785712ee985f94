/*
 * Checks that a scheduled wrapper over a counting in-memory file returns the file's bytes across
 * block boundaries and after a seek. It also checks that the wrapper passes open and close
 * through, and that it reads from the file only as often as the block layout needs.
 */
package com.lanteza.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ScheduledRandomAccessReaderWrapperTest
{
	/**
	 * Reads across blocks and after seeks give the bytes of the file; each block is read from the file once.
	 */
	@Test
	public void readsThroughBlocksAndSeeks() throws Exception
	{
		byte[] data = new byte[1000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i * 7);
		MemoryRandomAccessReader file = new MemoryRandomAccessReader(data);

		ScheduledRandomAccessReaderWrapper reader = new ScheduledRandomAccessReaderWrapper(null, file, 256, 64);
		reader.open();
		assertTrue(file.isOpen());

		byte[] buf = new byte[300];
		assertEquals(300, reader.read(buf, 0, 300));
		assertArrayEquals(Arrays.copyOfRange(data, 0, 300), buf);
		assertEquals(300, reader.getFilePointer());
		// Bytes 0–299 cost two reads of the underlying file, so one call on the wrapper can span
		// more than one file read.
		assertEquals(2, file.reads);

		assertEquals(100, reader.read(buf, 0, 100));
		assertArrayEquals(Arrays.copyOfRange(data, 300, 400), Arrays.copyOf(buf, 100));
		// Bytes 300–399 add no file read: they come from data already fetched for the first call.
		assertEquals(2, file.reads);

		reader.seek(900);
		// Asking for 300 bytes at 900 of a 1000-byte file yields only the 100 that remain.
		assertEquals(100, reader.read(buf, 0, 300));
		assertArrayEquals(Arrays.copyOfRange(data, 900, 1000), Arrays.copyOf(buf, 100));
		// At end of file the wrapper reports 0 bytes, the same as the in-memory file does.
		assertEquals(0, reader.read(buf, 0, 10));

		reader.close();
		assertFalse(file.isOpen());
	}

}
