package com.lanteza.wms.dvr;

/**
 * Maps the packet timecodes of a recording onto its DVR timeline: a packet time is placed at the DVR time of the
 * current mapping plus its distance from the mapping's packet time.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	private long packetTime = 0;

	/**
	 * packetTime starts at 0, so until setMapping is called a packet timecode t maps to
	 * nextDvrTime + t.
	 */
	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	/**
	 * Moves only the DVR anchor and keeps packetTime, so later packets continue from the new DVR
	 * time.
	 */
	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	/**
	 * Example: with DVR time 5000 mapped at packet 120000, packet 121500 maps to 6500. Every
	 * method takes the same lock, so both fields are always read as one pair.
	 */
	public synchronized long getDvrTime(long packetTimecode)
	{
		return dvrTime + (packetTimecode - packetTime);
	}
}
