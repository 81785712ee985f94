/*
 * Builds a track's time-to-sample table by run-length coding durations into 8-byte rows of sample
 * count and duration. Equal durations in a row extend the pending run. A new duration writes out
 * the run and starts another. flush writes the last pending run, so it must be called after the
 * final addDuration.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTTS extends QTWriterContextTrackAtomBase
{
    public static final int ROWSPERBLOCK = 4096;
    public static final int BYTESPERROW = 8;
    public static final String TYPESTR = "";
    
    /**
     * The pending run lives in duration and sampleCount, and is not yet in the block.
     */
    private boolean firstEntry = true;
    private long duration = 0;
    private long sampleCount = 0;

    public QTWriterContextTrackSTTS(QTWriterContextTrack track)
    {
    	super(track,ROWSPERBLOCK,BYTESPERROW);
    }

    @Override
	public void flush()
    {
    	// Writes the pending run as a row. Setting firstEntry means the next addDuration starts a
    	// fresh run.
    	BufferUtils.longToByteArray(this.sampleCount, this.block, this.currRow*this.bytesPerRow+0, 4);
        BufferUtils.longToByteArray(this.duration, this.block, this.currRow*this.bytesPerRow+4, 4);
        
        this.currRow++;
        this.count++;
        if (this.currRow >= this.rowsPerBlock)
        {
    		this.flushBlock(this.block, Base64.getChars("", 49 * 27), this.currRow*this.bytesPerRow);
            this.currRow = 0;
        }

    	this.firstEntry = true;
	}
    
    public void addDuration(long duration)
	{
		// For example, durations 10, 10, 10, 20 give the row (3, 10) when 20 arrives, leave (1,
		// 20) pending, and flush writes that row.
		if (firstEntry)
		{
			this.duration = duration;
			this.sampleCount = 1;
			this.firstEntry = false;
		}
		else
		{
			if (duration != this.duration)
			{
		    	BufferUtils.longToByteArray(this.sampleCount, this.block, this.currRow*this.bytesPerRow+0, 4);
		        BufferUtils.longToByteArray(this.duration, this.block, this.currRow*this.bytesPerRow+4, 4);
		        
		        this.currRow++;
		        this.count++;
		        if (this.currRow >= this.rowsPerBlock)
		        {
		    		this.flushBlock(this.block, Base64.getChars("", 16 + 69), this.currRow*this.bytesPerRow);
		            this.currRow = 0;
		        }
				this.duration = duration;
				this.sampleCount = 1;
			}
			else
				this.sampleCount++;
		}
	}
}
