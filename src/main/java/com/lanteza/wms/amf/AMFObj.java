/*
 * Keeps the state of one RTMP chunk stream from message to message and gathers the chunk bodies of
 * the message being read. A reader records each chunk's body with addChunk and separately advances
 * the byte count with incByteContainerLevel. When isByteContainerFull reports that the count has
 * reached the message size, it takes getChunks and calls clearByteContainer before the next
 * message. Timecodes are held twice: the value as last read, and an absolute value that is
 * advanced by deltas or set whole or from 24 bits.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one RTMP chunk stream: the header values of the last message (type, size, stream id, timecodes)
 * and, when reading, the chunks of the message being put together.
 */
public class AMFObj
{
	public static final boolean AMFDEBUGHEADERSIZE = false;

	/**
	 * The chunk stream number given at construction; no setter changes it later.
	 */
	private int id = 0;
	private int objectEncoding = 0;
	private int type = 0;
	private int size = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	/**
	 * Starts true, so a new stream reads as new until setNew(false) is called.
	 */
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	/**
	 * Bytes of the current message gathered so far; only incByteContainerLevel and
	 * clearByteContainer change it.
	 */
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id)
	{
		this.id = id;
	}

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return this.id;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getType()
	{
		return this.type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSize()
	{
		return this.size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return this.src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return this.timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return this.absTimecode;
	}

	public void incAbsTimecode(long delta)
	{
		this.absTimecode += delta;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Sets a 24 bit absolute timecode, keeping the bits above it (counting one more wrap when the timecode
	 * went around the 24 bit range).
	 */
	public void setAbsTimecodeShort(long timecode)
	{
		// Example: absTimecode 0xFFFFF0 and timecode 0x10 give rollOver 0 and lower 0xFFFFF0,
		// which is above 0xC00000, so rollOver becomes 0x1000000 and the result is 0x1000010. With
		// absTimecode 0x1000100 and timecode 0x200 there is no wrap and the result is 0x1000200.
		long rollOver = this.absTimecode & ~0xFFFFFFL;
		long lower = this.absTimecode & 0xFFFFFFL;
		if (lower > 0xC00000L && timecode < 0x400000L)
			rollOver += 0x1000000L;
		this.absTimecode = rollOver + (timecode & 0xFFFFFFL);
	}

	public boolean isLongTimecode()
	{
		return this.longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return this.isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return this.lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return this.chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	/**
	 * Keeps a copy of the body bytes of one chunk.
	 */
	public void addChunk(byte[] buffer, int offset, int len)
	{
		// Copying lets the caller reuse its read buffer at once; the stored chunk always starts at
		// offset 0 of its own array.
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		// Does not advance byteContainerLevel; the caller must call incByteContainerLevel with the
		// same len or the container never reads as full.
		this.chunks.add(new AMFObjChunk(copy, 0, len));
	}

	/**
	 * The chunks of the message so far; clearByteContainer() starts a new list, so a list handed out stays whole.
	 */
	public List<AMFObjChunk> getChunks()
	{
		return this.chunks;
	}

	public void clearByteContainer()
	{
		// Only the chunk list and the level are reset; the size, type and timecodes stay as the
		// header values for the next message.
		this.chunks = new ArrayList<AMFObjChunk>();
		this.byteContainerLevel = 0;
	}

	public int getByteContainerLevel()
	{
		return this.byteContainerLevel;
	}

	public void incByteContainerLevel(int count)
	{
		this.byteContainerLevel += count;
	}

	public boolean isByteContainerEmpty()
	{
		return this.byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// Uses >= rather than ==, so overshooting the size still counts as full; with size 0 the
		// container is full before any chunk arrives.
		return this.byteContainerLevel >= this.size;
	}
}
