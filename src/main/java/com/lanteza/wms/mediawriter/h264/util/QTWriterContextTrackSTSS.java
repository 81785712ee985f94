/*
 * Builds a track's sync-sample table with one 4-byte row per sample number, flushing each full
 * block of 4096 rows.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase
{
    public static final int ROWSPERBLOCK = 4096;
    public static final int BYTESPERROW = 4;
    public static final String TYPESTR = "";

    public QTWriterContextTrackSTSS(QTWriterContextTrack track)
    {
    	super(track,ROWSPERBLOCK,BYTESPERROW);
    }

    public void addSyncSample(long sampleNumber)
	{
        // add it
    	BufferUtils.longToByteArray(sampleNumber, this.block, this.currRow*this.bytesPerRow, this.bytesPerRow);
        this.currRow++;
        this.count++;
        // A full block is 16384 bytes; after the flush, writing restarts at row 0.
        if (this.currRow >= this.rowsPerBlock)
        {
    		this.flushBlock(this.block, Base64.getChars(".*,3", 31 * 3), this.currRow*this.bytesPerRow);
            this.currRow = 0;
        }
	}
}
