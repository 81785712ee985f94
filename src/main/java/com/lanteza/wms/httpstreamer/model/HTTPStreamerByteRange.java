/*
 * Start and length of a byte range; -1 in either field means it is not set.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerByteRange
{
	public long rangeStart = -1;
	public long rangeLen = -1;

	public HTTPStreamerByteRange()
	{
	}

	public long getRangeStart()
	{
		return rangeStart;
	}

	public long getRangeLen()
	{
		return rangeLen;
	}
}
