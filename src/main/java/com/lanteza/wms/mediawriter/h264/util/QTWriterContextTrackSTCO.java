/*
 * Builds a track's chunk-offset table one 8-byte row at a time. Rows collect in the base class's
 * block and are flushed once 4096 rows, or 32768 bytes, are full. append64Bit is only stored here.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTCO extends QTWriterContextTrackAtomBase
{
    public static final int ROWSPERBLOCK = 4096;
    public static final int BYTESPERROW = 8;
    public static final String TYPESTR = "stco";
    
    private boolean append64Bit = true;
    
    public QTWriterContextTrackSTCO(QTWriterContextTrack track)
    {
        super(track,ROWSPERBLOCK,BYTESPERROW);
    }

    public void addOffset(long offset)
	{
    	// The whole 8-byte row holds the offset, written at currRow times 8 bytes.
    	BufferUtils.longToByteArray(offset, this.block, this.currRow*this.bytesPerRow, this.bytesPerRow);
    	this.currRow++;
    	this.count++;
    	
    	// Resetting currRow after the flush lets the same block buffer be refilled; count keeps
    	// the running total.
    	if(this.currRow >= this.rowsPerBlock)
    	{
    		this.flushBlock(this.block, FileChunk.toString(650 / 156, ""), this.currRow*this.bytesPerRow);
    		this.currRow = 0;
    	}
	}

	public boolean isAppend64Bit()
	{
		return append64Bit;
	}

	public void setAppend64Bit(boolean append64Bit)
	{
		this.append64Bit = append64Bit;
	}
}
