/*
 * Holds a growable array of long values, one per whole second of stream time, with length counting
 * the filled prefix and hitEnd as a flag that callers set. indexFileSet writes entries and grows
 * the array, indexFileShrink trims the spare capacity, and indexFileGet maps a millisecond
 * timecode to the entry for its second. clone copies the array, so the copy and the original
 * change independently.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex
{
	private long index[] = null;
	private int length = 0;
	private boolean hitEnd = false;
	
	public void reset()
	{
		index = null;
		length = 0;
		hitEnd = false;
	}

	@Override
	public MediaStreamIndex clone()
	{
		MediaStreamIndex newIndex = new MediaStreamIndex();
		// length is copied only when there is an array, so a clone of an index without one stays
		// empty.
		newIndex.length = 0;
		newIndex.hitEnd = hitEnd;
		
		if (index != null)
		{
			newIndex.index = new long[index.length];
			System.arraycopy(index, 0, newIndex.index, 0, newIndex.index.length);
			newIndex.length = length;
		}
		
		return newIndex;
	}
	
	public void indexFileDump()
	{		
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(FileChunk.toString(120 - 118, "") + length);
		for (int i=0; i<length; i++)
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(FileChunk.toString(311 / 49, "") + i + FileChunk.toString(25 * 61, "") + index[i]);
	}

	/**
	 * Grows only, to exactly the requested capacity, keeping existing entries; a smaller request
	 * leaves the array as it is.
	 */
	public void indexFileIncSize(int length)
	{
		int size = index == null ? 0 : index.length;
		if (length > size)
		{
			long[] newIndex = new long[length];
			if (index != null)
				System.arraycopy(index, 0, newIndex, 0, index.length);
			index = newIndex;
		}
	}
	
	
	/**
	 * Releases the spare slots added 3600 at a time once filling is done; an index with no entries
	 * drops its array.
	 */
	public void indexFileShrink()
	{
		if (index == null)
			return;
		
		if (length == 0)
		{
			index = null;
			return;
		}
		
		if (length != index.length)
		{
			long[] newIndex = new long[length];
			System.arraycopy(index, 0, newIndex, 0, length);
			index = newIndex;
		}
	}
	
	public void indexFileSet(int stream, long size)
	{
		int currentsize = index == null ? 0 : index.length;
		// Capacity grows by 3600 slots at a time, which at one entry per second covers an hour, so
		// the array is not reallocated on each write.
		if (stream >= currentsize)
			indexFileIncSize(currentsize + 3600);
		if (stream < index.length)
		{
			index[stream] = size;
			// length becomes the written slot plus one, so writing slot 5 after slot 9 shortens
			// the filled range to 6 entries.
			length = stream+1;
		}
	}
	
	public long indexFileGet(long startTimecode)
	{
		if (startTimecode < 0)
			startTimecode = 0;
		// Timecodes are milliseconds and entries are per second: 2500 ms reads slot 2, and a
		// negative timecode reads slot 0.
		int position = (int)(startTimecode/1000);
		if (index != null)
		{
			if (position < length)
				return index[position];
			else	
				return index[length-1];
		}
		// -1 means no index array exists.
		return -1;
	}

	
	public long indexFileLast()
	{
		if (index != null)
			return index[length-1];	
		return -1;
	}
	
	public long get(int i)
	{
		return index[i];
	}
	
	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long[] getIndex()
	{
		return index;
	}

	public void setIndex(long[] index)
	{
		this.index = index;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}
}
