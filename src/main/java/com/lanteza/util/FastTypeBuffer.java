/*
 * Gives indexed access to fixed-size records stored as bytes, either held fully in memory through
 * setData or paged one chunk at a time from an IRandomAccessReader. Each record is entrySize bytes
 * long and holds fields of dataSize bytes, which getInt and getLong read by record index and field
 * index. In paged mode, allocateBuffer must run after entrySize, bufferSize and totalSize are set;
 * locateEntry then loads the chunk that holds a requested record. generateIntIndex or
 * generateLongIndex builds a sorted map of one sampled value per chunk, so that binarySearchInt
 * and binarySearchLong can narrow a search to a single chunk. All paged access synchronizes on
 * lock.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

import java.util.SortedMap;
import java.util.TreeMap;

public class FastTypeBuffer
{
	public static final int DEFAULT_BUFFER_SIZE = 16384;

    /**
     * Holds the whole content in memory mode, or the currently loaded chunk in paged mode.
     */
    protected byte[] data = null;
    protected int entrySize = 4;
    protected int dataSize = 4;
    /**
     * Total byte size of all records, -1 until set; length() divides it by entrySize.
     */
    protected int totalSize = -1;
    /**
     * Byte offset in the reader at which record 0 begins.
     */
    protected long randomAccessReaderStartPos = -1;
    protected IRandomAccessReader randomAccessReader = null;
    
    protected int bufferSize = DEFAULT_BUFFER_SIZE;
    protected int entriesPerBuffer = 0;
    /**
     * Index of the chunk currently in data. It starts at -1, so the first paged access always
     * triggers a read.
     */
    protected int currChunk = -1;
    /**
     * Maps a field value to the index of the first record of a chunk; null until an index is
     * generated.
     */
    protected SortedMap searchIndex = null;
    protected Object lock = new Object();
    protected String name = Base64.getChars("", 39*57);
    
    public FastTypeBuffer()
    {
    }

	public byte[] getData() 
	{
		return data;
	}

	/**
	 * Also sets totalSize to the array length, so length() becomes data.length/entrySize. A null
	 * array throws NullPointerException.
	 */
	public void setData(byte[] data)
	{
		this.data = data;
		totalSize = data.length;
	}

	public int getEntrySize()
	{
		return entrySize;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize) 
	{
		this.dataSize = dataSize;
	}

	public long getLong(int idx)
	{
		return getLong(idx, 0);
	}

	/**
	 * Byte offset is locIdx*entrySize + dataIdx*dataSize; for example, entrySize 8, dataSize 4,
	 * idx 3 and dataIdx 1 give offset 28. In paged mode, locateEntry converts idx to a
	 * chunk-relative index, and the lock keeps another thread from swapping the chunk between the
	 * load and the read. Returns 0 when data is null. getInt follows the same steps.
	 */
	public long getLong(int idx, int dataIdx)
	{
		long val = 0;
		
		if (data != null)
		{
			int locIdx = idx;
			if (randomAccessReader != null)
			{
				synchronized(lock)
				{
					locIdx = locateEntry(idx);
					val = BufferUtils.byteArrayToLong(data, (locIdx * entrySize) + (dataIdx * dataSize), dataSize);
				}
			}
			else
				val = BufferUtils.byteArrayToLong(data, (locIdx * entrySize) + (dataIdx * dataSize), dataSize);				
		}
		
		return val;
	}

	public int getInt(int idx)
	{
		return getInt(idx, 0);
	}

	public int getInt(int idx, int dataIdx)
	{
		int val = 0;
		
		if (data != null)
		{
			int locIdx = idx;
			if (randomAccessReader != null)
			{
				synchronized(lock)
				{
					locIdx = locateEntry(idx);
					val = BufferUtils.byteArrayToInt(data, (locIdx * entrySize) + (dataIdx * dataSize), dataSize);
				}
			}
			else
				val = BufferUtils.byteArrayToInt(data, (locIdx * entrySize) + (dataIdx * dataSize), dataSize);				
		}
		
		return val;
	}

	public long getRandomAccessReaderStartPos() {
		return randomAccessReaderStartPos;
	}

	public void setRandomAccessReaderStartPos(long randomAccessReaderStartPos) {
		this.randomAccessReaderStartPos = randomAccessReaderStartPos;
	}
	
	public int length()
	{
		return totalSize / entrySize;
	}
	
	public int binarySearchInt(int val)
	{
		return binarySearchInt(val, 0);
	}

	/**
	 * Records must be sorted ascending by the searched field. With an index, tailMap finds the
	 * first chunk whose sampled value is at least val, loads that chunk, and limits the search to
	 * it; without an index, it searches data across all records. A miss returns -(insertion point
	 * + 1). Example: values {10,20,30} searching 25 ends at mid=2 with val below 30 and returns
	 * -(0+2+1) = -3, an insertion point of 2. An empty range returns -1.
	 */
	public int binarySearchInt(int val, int dataIdx)
	{
		int len = length();
		int low = 0;
        int high = len - 1;
        int startIdx = 0;
        
        synchronized (lock)
        {
        	if (searchIndex != null)
        	{
        		SortedMap tmap = searchIndex.tailMap(new Integer(val));
        		if (tmap.isEmpty())
        			return -(len + 1);
        		startIdx = ((Integer)tmap.get((Integer)tmap.firstKey()));
        		locateEntry(startIdx);
        		high = entriesPerBuffer - 1;
        		if ((startIdx + high) > len)
        			high = len - startIdx - 1;
        	}
        	
        	while (low <= high) 
        	{
        		int mid = (low + high) / 2;
        		int midVal = BufferUtils.byteArrayToInt(data, (mid * entrySize) + (dataIdx * dataSize), dataSize);
        	
        		if (val < midVal)
        		{
        			high = mid - 1;
        			if (high < low)
        				return -(startIdx + mid + 1);
        		}
        		else if (val > midVal)
        		{
        			low = mid + 1;
        			if (low > high)
        				return -(startIdx + mid + 2);
        		}
        		else
        			return startIdx + mid;	// key found
        	}
        	return -1;	// key not found.
        }
	}
	
	public int binarySearchLong(long val)
	{
		return binarySearchLong(val, 0);
	}

	/**
	 * Works like binarySearchInt but uses Long keys, so it must be paired with generateLongIndex.
	 * Integer keys in the map would make tailMap throw ClassCastException.
	 */
	public int binarySearchLong(long val, int dataIdx)
	{
		int len = length();
		int low = 0;
        int high = len - 1;
        int startIdx = 0;
        
        synchronized(lock)
        {
        	if (searchIndex != null)
        	{
        		SortedMap tmap = searchIndex.tailMap(new Long(val));
        		if (tmap.isEmpty())
        			return -(len + 1);
        		startIdx = ((Integer)tmap.get((Long)tmap.firstKey()));
        		locateEntry(startIdx);
        		high = entriesPerBuffer - 1;
        		if ((startIdx + high) > len)
        			high = len - startIdx - 1;
        	}
        	
        	while (low <= high) 
        	{
        		int mid = (low + high) / 2;
        		long midVal = BufferUtils.byteArrayToLong(data, (mid * entrySize) + (dataIdx * dataSize), dataSize);
        	
        		if (val < midVal)
        		{
        			high = mid - 1;
        			if (high < low)
        				return -(startIdx + mid + 1);
        		}
        		else if (val > midVal)
        		{
        			low = mid + 1;
        			if (low > high)
        				return -(startIdx + mid + 2);
        		}
        		else
        			return startIdx + mid;	// key found
        	}
        	return -1;	// key not found.
        }
	}
	
	public IRandomAccessReader getRandomAccessReader() {
		return randomAccessReader;
	}

	/**
	 * Switches the lock to the reader itself, so every buffer that shares the reader synchronizes
	 * on it and seek/read pairs do not interleave.
	 */
	public void setRandomAccessReader(IRandomAccessReader randomAccessReader) 
	{
		this.randomAccessReader = randomAccessReader;
		if (this.randomAccessReader != null)
			lock = this.randomAccessReader;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
	
	public void generateIntIndex()
	{
		generateIntIndex(0);
	}
	
	/**
	 * For each chunk, this seeks to the chunk's last record (or the final record of a partial last
	 * chunk), reads it into the start of data, and maps its value to the chunk's first record
	 * index. Example: with 4 entries per buffer and 10 records, it samples records 3, 7 and 9 for
	 * chunks starting at 0, 4 and 8. It requires allocateBuffer and a reader to be set, and it
	 * overwrites data.
	 */
	public void generateIntIndex(int dataIdx)
	{
		searchIndex = new TreeMap();
		
		int seekPos = 0;
		int itemIdx = 0;
		int len = length();
		
		synchronized(lock)
		{
			do
			{
				int readSize = (entriesPerBuffer - 1);
				if ((itemIdx + readSize) >= len)
					readSize = len - itemIdx - 1;
				randomAccessReader.seek(randomAccessReaderStartPos + seekPos + (readSize * entrySize));
				randomAccessReader.read(data, 0, entrySize);
				int val = BufferUtils.byteArrayToInt(data, dataIdx * dataSize, dataSize);
				searchIndex.put(new Integer(val), new Integer(itemIdx));
				
				itemIdx += entriesPerBuffer;
				seekPos += data.length;
			}
			while(seekPos < totalSize);
		}
	}

	public void generateLongIndex()
	{
		generateLongIndex(0);
	}
	
	/**
	 * Same sampling as generateIntIndex, but the keys are Long values for binarySearchLong.
	 */
	public void generateLongIndex(int dataIdx)
	{
		searchIndex = new TreeMap();
		
		int seekPos = 0;
		int itemIdx = 0;
		int len = length();
		
		synchronized(lock)
		{
			do
			{
				int readSize = (entriesPerBuffer - 1);
				if ((itemIdx + readSize) >= len)
					readSize = len - itemIdx - 1;
				randomAccessReader.seek(randomAccessReaderStartPos + seekPos + (readSize * entrySize));
				randomAccessReader.read(data, 0, entrySize);
				long val = BufferUtils.byteArrayToLong(data, dataIdx * dataSize, dataSize);
				searchIndex.put(new Long(val), new Integer(itemIdx));
				
				itemIdx += entriesPerBuffer;
				seekPos += data.length;
			}
			while(seekPos < totalSize);
		}
	}

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public int itemsPerChunk()
	{
		if (data != null)
			return data.length / entrySize;
		return totalSize / entrySize;
	}
	
	/**
	 * Rounds up; for example, 10 records with 4 per buffer gives 2 + 1 = 3 chunks.
	 */
	public int chunkCount()
	{
		int cnt = totalSize / entrySize / entriesPerBuffer;
		if (((totalSize / entrySize) % entriesPerBuffer) > 0)
			cnt++;
		
		return cnt;		
	}
	
	// NOTE: this is only called from within sync block
	private final int locateEntry(int idx)
	{
		if (randomAccessReader != null)
		{
			// Example: with 512 entries per buffer, idx 1300 is in chunk 2 at slot 276. A read
			// happens only on a chunk change, and the last chunk's read is shortened to the bytes
			// remaining before totalSize. In memory mode, idx is returned unchanged.
			int selChunk = idx / entriesPerBuffer;
			int chunkIdx = idx % entriesPerBuffer;
			
			if (currChunk != selChunk)
			{
				int read = data.length;
				if (((selChunk * data.length) + read) > totalSize)
					read = totalSize - (selChunk * data.length);
				
				randomAccessReader.seek(randomAccessReaderStartPos + (selChunk * data.length));
				randomAccessReader.read(data, 0, read);
				currChunk = selChunk;
			}
			
			idx = chunkIdx;
		}
		
		return idx;
	}
	
	/**
	 * Rounds bufferSize down to whole entries; for example, 16384 with entrySize 12 gives 1365
	 * entries, or 16380 bytes. The size is capped at totalSize, so totalSize must already be set;
	 * the default of -1 would make the allocation throw.
	 */
	public void allocateBuffer()
	{
		int alignedBufferSize = (bufferSize / entrySize) * entrySize;
		if (alignedBufferSize > totalSize)
			alignedBufferSize = totalSize;
		
		data = new byte[alignedBufferSize];
		entriesPerBuffer = alignedBufferSize / entrySize;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
}
