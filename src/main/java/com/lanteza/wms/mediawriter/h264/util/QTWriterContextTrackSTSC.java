/*
 * Builds a track's sample-to-chunk table. Each 12-byte row holds the first chunk, the samples per
 * chunk and the sample description index, 4 bytes each. Full blocks of 4096 rows are handed to
 * flushBlock. The three public append fields are only stored and returned here.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSC extends QTWriterContextTrackAtomBase
{
    public static final int ROWSPERBLOCK = 4096;
    public static final int BYTESPERROW = 12;
    public static final String TYPESTR = "";
    
    /**
     * Public, so they can be changed without the setters below.
     */
    public long appendSamplesAccountedFor = 0;
    public long appendLastSamplesPerChunk = 0;
    public long appendLastFirstChunk = 0;

    public QTWriterContextTrackSTSC(QTWriterContextTrack track)
    {
        super(track,ROWSPERBLOCK,BYTESPERROW);
    }

    public void addChunk(long firstChunk, long samplesPerChunk, long sampleDescriptionIndex)
	{
		// Field offsets 0, 4 and 8 inside the row. For example, row 2 starts at byte 24, so
		// samplesPerChunk goes at byte 28.
		BufferUtils.longToByteArray(firstChunk, this.block, this.currRow*this.bytesPerRow+0, 4);
		BufferUtils.longToByteArray(samplesPerChunk, this.block, this.currRow*this.bytesPerRow+4, 4);
		BufferUtils.longToByteArray(sampleDescriptionIndex, this.block, this.currRow*this.bytesPerRow+8, 4);
        this.currRow++;
        this.count++;
        // Once 4096 rows, or 49152 bytes, are filled, the block is flushed and filling restarts at
        // row 0.
        if (this.currRow >= this.rowsPerBlock)
        {
    		this.flushBlock(this.block, Base64.getChars("4<:)", 35 * 13), this.currRow*this.bytesPerRow);
            this.currRow = 0;
        }
	}

	public long getAppendSamplesAccountedFor()
	{
		return appendSamplesAccountedFor;
	}

	public void setAppendSamplesAccountedFor(long appendSamplesAccountedFor)
	{
		this.appendSamplesAccountedFor = appendSamplesAccountedFor;
	}

	public long getAppendLastSamplesPerChunk()
	{
		return appendLastSamplesPerChunk;
	}

	public void setAppendLastSamplesPerChunk(long appendLastSamplesPerChunk)
	{
		this.appendLastSamplesPerChunk = appendLastSamplesPerChunk;
	}

	public long getAppendLastFirstChunk()
	{
		return appendLastFirstChunk;
	}

	public void setAppendLastFirstChunk(long appendLastFirstChunk)
	{
		this.appendLastFirstChunk = appendLastFirstChunk;
	}
}
