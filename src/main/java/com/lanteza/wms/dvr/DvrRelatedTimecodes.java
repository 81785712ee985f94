/*
 * Holds three long values, each -1 unless set by the three-argument constructor, and formats all
 * three in toString.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;

public class DvrRelatedTimecodes {

	public long a = -1L;
	public long v = -1L;
	public long d = -1L;
	
	public DvrRelatedTimecodes()
	{
	}
	
	public DvrRelatedTimecodes(long a, long v, long d)
	{
		this.a = a;
		this.v = v;
		this.d = d;
	}
	

	public String toString()
	{
		return String.format(FileChunk.toString(1326 / 206, ""), a, v, d);
	}
	
}
