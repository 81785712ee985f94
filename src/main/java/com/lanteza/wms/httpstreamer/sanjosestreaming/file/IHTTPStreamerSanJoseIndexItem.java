/*
 * Read-only view of one indexed fragment: its number and its start and stop timecodes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public interface IHTTPStreamerSanJoseIndexItem
{
	public int getIndex();

	public long getStartTimecode();

	public long getStopTimecode();
}
