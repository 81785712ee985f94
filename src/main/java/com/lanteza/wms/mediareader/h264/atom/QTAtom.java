/*
 * Describes one atom found in the file by its type string, starting offset, total size and header
 * size. The payload length is derived as size minus header size, for example 1016 bytes for a
 * 1024-byte atom with an 8-byte header. Subclasses add their own child atoms and fields, and the
 * copy constructor copies only these four values.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtom
{
	public static final String ATOM_UNKNOWN = "";

	String type = Base64.getChars("", 11 + 49);
	long offset = 0;
	long size = 0;
	long headerSize = 0;

	public QTAtom(String type, long offset, long size, long headerSize)
	{
		super();
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.headerSize = headerSize;
	}	

	public QTAtom(QTAtom copy)
	{
		super();
		this.type = copy.type;
		this.offset = copy.offset;
		this.size = copy.size;
		this.headerSize = copy.headerSize;
	}	

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public long getOffset()
	{
		return offset;
	}

	public void setOffset(long offset)
	{
		this.offset = offset;
	}
	
	public long getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(long headerSize)
	{
		this.headerSize = headerSize;
	}
	
	public long getDataSize()
	{
		return size - headerSize;
	}
	
	public String toString()
	{
		return FileChunk.toString(29 * 21, "") + type + FileChunk.toString(35 * 61, "") + offset + FileChunk.toString(21 * 43, "") + size + "";
	}

	/**
	 * Exact, case-sensitive String.equals comparison against the stored type.
	 */
	public boolean isType(String type2)
	{
		return type.equals(type2);
	}
	
}
