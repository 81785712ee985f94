/*
 * Holds one sample's duration, size, flags and composition time offset from a track run. Fields
 * that the run's flags leave out are 0.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class TrunDataRecord
{
	public int duration;
	public int size;
	public int ctts;	
	public int sampleFlags;
	
	/**
	 * The constructor takes sampleFlags before ctts, the reverse of the field declarations.
	 */
	public TrunDataRecord(int duration, int size, int sampleFlags, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}
	
	public String toString()
	{
		return String.format(FileChunk.toString(665 / 141, ""), duration, size, sampleFlags, ctts);
	}
}
