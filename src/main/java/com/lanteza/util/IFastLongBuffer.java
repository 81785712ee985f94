/*
 * The int table contract for longs, plus generateIndex, which the in-memory version leaves empty
 * and the reader version hands to generateLongIndex.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public interface IFastLongBuffer
{
	public void setName(String name);
	public void setData(byte[] data);
	public void setEntrySize(int entrySize);
	public void setDataSize(int dataSize);
	public void setTotalSize(int totalSize);
	public void setBufferSize(int bufferSize);
	public void setRandomAccessReader(IRandomAccessReader randomAccessReader);
	public void setRandomAccessReaderStartPos(long randomAccessReaderStartPos);
	public void allocateBuffer();
	public int length();
	public void generateIndex();
	public long get(int idx, int dataIdx);
}
