/*
 * Serves a byte array through the random-access reader interface so tests can check what a wrapper
 * asks of the file underneath. Each read call is counted in reads, open and close only flip a
 * flag, and the file always exists with length equal to the array.
 */
package com.lanteza.io;

/**
 * A file held in memory, read as the server reads its media files.
 */
public class MemoryRandomAccessReader extends RandomAccessReaderBase
{
	byte[] data;
	boolean open = false;
	int reads = 0;

	public MemoryRandomAccessReader(byte[] data)
	{
		this.data = data;
	}

	public int read(byte[] buf, int offset, int len)
	{
		reads++;
		// Clamps the copy to the bytes left after pos, and to zero once pos is at or past the end,
		// so reading there returns 0 rather than -1: with 1000 bytes, pos 900 and len 300 the
		// count is 100.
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
