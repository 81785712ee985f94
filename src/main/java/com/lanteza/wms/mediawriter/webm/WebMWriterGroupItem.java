/*
 * Holds the EBML ID and two byte positions of one master element, fixed at construction and read
 * back through getters. The positions are ints, so the output they index stays below 2^31 bytes.
 */
package com.lanteza.wms.mediawriter.webm;

// a master element being written: where its size field is and where its data starts
public class WebMWriterGroupItem
{
	private long id = 0;
	private int sizePosition = 0;
	private int dataPosition = 0;

	public WebMWriterGroupItem(long id, int sizePosition, int dataPosition)
	{
		this.id = id;
		this.sizePosition = sizePosition;
		this.dataPosition = dataPosition;
	}

	public long getId()
	{
		return id;
	}

	public int getSizePosition()
	{
		return sizePosition;
	}

	public int getDataPosition()
	{
		return dataPosition;
	}
}
