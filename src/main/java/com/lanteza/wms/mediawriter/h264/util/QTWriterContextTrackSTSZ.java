/*
 * Builds a track's sample-size table of 4-byte rows and also notes whether every size is equal.
 * Every size is written to the table even when all sizes match. Full blocks of 4096 rows are
 * flushed.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase
{
    public static final int ROWSPERBLOCK = 4096;
    public static final int BYTESPERROW = 4;
    public static final String TYPESTR = "";
    
    private boolean allSameSize = true;
    private long fixedSize = -1;
    
    private long appendSampleSize = 0;
    private boolean appendNeedToExpand = false;

    public QTWriterContextTrackSTSZ(QTWriterContextTrack track)
    {
    	super(track,ROWSPERBLOCK,BYTESPERROW);
    }

    /**
     * True only if at least one size was added and none differed. For example, 100 and 100 give
     * true with fixed size 100; adding 120 then gives false.
     */
    public boolean isAllSameSize()
	{
		return (allSameSize && fixedSize != -1);
	}
	
	/**
	 * Keeps the first size added, even after the sizes start to differ, and is -1 before any add.
	 */
	public long getFixedSize()
	{
		return fixedSize;
	}
	
	public void addSize(long size)
	{
		// The first size sets fixedSize, and any later size that differs clears allSameSize for
		// good, unless setIsAllSameSize sets it again.
		if (fixedSize == -1)
			fixedSize = size;
		else
		{
			if (fixedSize != size)
				allSameSize = false;
		}

		// add it
		BufferUtils.longToByteArray(size, this.block, this.currRow*this.bytesPerRow, this.bytesPerRow);
		this.currRow++;
		this.count++;
		if(this.currRow >= this.rowsPerBlock)
		{
			this.flushBlock(this.block, FileChunk.toString(114 - 53, ""), this.currRow*this.bytesPerRow);
			this.currRow = 0;
		}
	}
	
	/**
	 * Overrides the tracked flag directly.
	 */
	public void setIsAllSameSize(boolean allSameSize)
	{
		this.allSameSize = allSameSize;
	}

	public long getAppendSampleSize()
	{
		return appendSampleSize;
	}

	public void setAppendSampleSize(long appendSampleSize)
	{
		this.appendSampleSize = appendSampleSize;
	}
	
	public boolean isAppendNeedToExpand()
	{
		return appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean appendNeedToExpand)
	{
		this.appendNeedToExpand = appendNeedToExpand;
	}
}
