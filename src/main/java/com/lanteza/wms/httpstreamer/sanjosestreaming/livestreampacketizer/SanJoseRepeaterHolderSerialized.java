/*
 * Plain public-field record holding a header byte range and a data byte range, each as array,
 * offset and length, with a timecode and a type.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

public class SanJoseRepeaterHolderSerialized
{
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;
	public long timecode = 0;
	public int type = 0;

	public SanJoseRepeaterHolderSerialized()
	{
	}
}
