/*
 * Both fields are public and mutable; endTimecode stays -1 until it is filled in.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * One fragment of a VOD track index: its start and (when known, else -1) end timecode.
 */
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long endTimecode = -1;

	public SmoothStreamerIndexBaseFrag()
	{
	}
}
