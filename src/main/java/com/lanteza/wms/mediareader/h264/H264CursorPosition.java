/*
 * Package-private fields and constructor confine its creation to this package. By default every
 * track is at its end at sample 0.
 */
package com.lanteza.wms.mediareader.h264;

// a saved position of an H264Cursor: the current sample of each track and whether the track is at its end
public class H264CursorPosition
{
	long videoSample = 0;
	long audioSample = 0;
	long dataSample = 0;
	boolean videoAtEnd = true;
	boolean audioAtEnd = true;
	boolean dataAtEnd = true;

	H264CursorPosition()
	{
	}
}
