/*
 * Tests ScheduledRandomAccessReaderWrapper over an in-memory file that counts its reads. The
 * wrapper must pass open and close through to the file, return the file's bytes for reads that
 * span blocks and for reads after a seek, and stop at the end of the file. Reading the same region
 * again must not read the file again.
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
	class MemoryReader extends RandomAccessReaderBase
	{
		byte[] data;
		boolean open = false;
		int reads = 0;

		MemoryReader(byte[] data)
		{
			this.data = data;
		}

		public int read(byte[] buf, int offset, int len)
		{
			reads++;
			// The count is clamped to what is left: at position 1000, a request for 10 bytes
			// copies 0.
			int count = (int)Math.max(0, Math.min(len, data.length - pos));
			System.arraycopy(data, (int)pos, buf, offset, count);
			pos += count;
			return count;
		}

		public void open()
		{
			open = true;
		}

		public void close()
		{
			open = false;
		}

		public boolean isOpen()
		{
			return open;
		}

		public boolean exists()
		{
			return true;
		}

		public long lastModified()
		{
			return 0;
		}

		public long length()
		{
			return data.length;
		}
	}

	/**
	 * Reads across blocks and after seeks give the bytes of the file; each block is read from the file once.
	 */
	@Test
	public void readsThroughBlocksAndSeeks() throws Exception
	{
		byte[] data = new byte[1000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i * 7);
		MemoryReader file = new MemoryReader(data);

		ScheduledRandomAccessReaderWrapper reader = new ScheduledRandomAccessReaderWrapper(null, file, 256, 64);
		reader.open();
		assertTrue(file.isOpen());

		byte[] buf = new byte[300];
		assertEquals(300, reader.read(buf, 0, 300));
		assertArrayEquals(Arrays.copyOfRange(data, 0, 300), buf);
		assertEquals(300, reader.getFilePointer());
		// Two file reads cover bytes 0 to 299.
		assertEquals(2, file.reads);

		assertEquals(100, reader.read(buf, 0, 100));
		assertArrayEquals(Arrays.copyOfRange(data, 300, 400), Arrays.copyOf(buf, 100));
		// Bytes 300 to 399 come from data already read, so the count stays at 2.
		assertEquals(2, file.reads);

		reader.seek(900);
		// Only 100 of the 300 requested bytes remain after offset 900.
		assertEquals(100, reader.read(buf, 0, 300));
		assertArrayEquals(Arrays.copyOfRange(data, 900, 1000), Arrays.copyOf(buf, 100));
		// At the end of the file a read returns 0.
		assertEquals(0, reader.read(buf, 0, 10));

		reader.close();
		assertFalse(file.isOpen());
	}

}
