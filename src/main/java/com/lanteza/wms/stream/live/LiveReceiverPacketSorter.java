/*
 * Buffers incoming packets in absolute-timecode order and releases them after they have waited a
 * given window, using a parallel list of arrival times.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

public class LiveReceiverPacketSorter
{
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();
	private List<Long> arrivalTimes = new ArrayList<Long>();

	public void addAudio(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addVideo(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addData(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	/**
	 * Walks back past packets that have a larger timecode, so packets with equal timecodes stay in
	 * arrival order. The arrival time is inserted at the same index, which keeps the two lists
	 * aligned.
	 */
	public synchronized void addPacket(AMFPacket packet, long arrivalTime)
	{
		long timecode = packet.getAbsTimecode();
		int index = packets.size();
		while (index > 0 && packets.get(index - 1).getAbsTimecode() > timecode)
			index--;
		packets.add(index, packet);
		arrivalTimes.add(index, new Long(arrivalTime));
	}

	/**
	 * Releases packets from the front only while the front packet has waited at least the window.
	 * With a window of 100, packets arrived at 0 and 50, and now at 120, only the first packet is
	 * returned.
	 */
	public synchronized List<AMFPacket> getPackets(long now, long window)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		while (packets.size() > 0 && now - arrivalTimes.get(0).longValue() >= window)
		{
			ret.add(packets.remove(0));
			arrivalTimes.remove(0);
		}
		return ret;
	}
}
