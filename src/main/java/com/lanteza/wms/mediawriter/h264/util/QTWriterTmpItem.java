/*
 * Records where an item sits in the output: its type string, its file offset and its size. The
 * header size defaults to 8 bytes and can be changed after construction.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTWriterTmpItem
{
    public static final int HEADERSIZE = 8;
    private String typeStr = Base64.getChars("", 51 * 15);
    private long offset = 0;
    private int size = 0;
    private int headerSize = HEADERSIZE;

    public QTWriterTmpItem(String typeStr, long offset, int size)
    {
        this.typeStr = typeStr;
        this.offset = offset;
        this.size = size;
    }
    public String getTypeStr()
    {
        return typeStr;
    }

    public long getOffset()
    {
        return offset;
    }
    
    public int getSize()
    {
        return size;
    }

    @Override
    public String toString()
    {
        // Joins type, offset and size with separator strings for logging.
        return Base64.getChars("", 5 * 29) + typeStr + Base64.getChars("", 1239 / 198) + offset + FileChunk.toString(874 / 130, "") + size + "";
    }
    
	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
