/*
 * Contract for choosing a chunk's UTC time from the reported timecode and the audio and video
 * timecodes and packets; init binds it to one store.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	public void init(IDvrStreamStore store);
	public long determineUtcTime(long reportedUtcTimecode, long audioUtcTimecode, long audioAmfUtcTimecode, AMFPacket audioPacket, long videoUtcTimecode, long videoAmfUtcTimecode, AMFPacket videoPacket);
}
