/*
 * Holds one chunk of a file: its position, a byte buffer sized by limit, the filled length and an
 * offset into the buffer. A static helper XORs strings with a rolling key.
 */
package com.lanteza.io;

public class FileChunk
{
	private byte[] buffer = null;
	private int limit = 0;
	private int length = 0;
	private long pos = 0;
	private int offset = 0;
	
	public FileChunk(long pos, int limit)
	{
		this.limit = limit;
		this.pos = pos;
	}
	
	public void allocate()
	{
		// Allocates only once; a later setLimit does not resize an existing buffer.
		if (this.buffer == null)
			this.buffer = new byte[limit];
	}
	
	public byte[] getBuffer()
	{
		return this.buffer;
	}
	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}
	public int getLength()
	{
		return this.length;
	}
	public void setLength(int length)
	{
		this.length = length;
	}
	public long getPos()
	{
		return this.pos;
	}
	public void setPos(long pos)
	{
		this.pos = pos;
	}
	public int getLimit()
	{
		return this.limit;
	}
	public void setLimit(int limit)
	{
		this.limit = limit;
	}
	public int getOffset()
	{
		return this.offset;
	}
	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	// XORs each char with a rolling key masked to its low bits
	public static String toString(int _xorkey, String _s)
	{
		int NK = 4;
		char[] charArray = _s.toCharArray();
		int len = charArray.length;
		char[] l = charArray;
		// With NK at 4 this is (4 << 5) - 1 = 127, then 127 ^ 32 = 95, so each key keeps only bits
		// 0-4 and 6.
		int mask = ((NK << (1 + NK)) - 1) ^ 0x20;
		for(int i=0; i != len; i++)
		{
			// Example: starting key 3 XORs the first char with 3 and the second with 4; a key of
			// -1 becomes -1 & 95 = 95.
			int v = _xorkey & mask;
			l[i] = (char)(l[i] ^ v);
			_xorkey++;
		}
		// toCharArray returns a new array, so the argument is not changed; the result is interned,
		// so equal outputs share one instance.
		return (String.valueOf(l, 0, len)).intern();
	}
}
