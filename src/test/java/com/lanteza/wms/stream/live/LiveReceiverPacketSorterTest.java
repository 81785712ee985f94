/*
 * Checks that the live receiver's sorter holds audio, video and data packets back until a window
 * has passed since they arrived. It then releases them all in one call, ordered by timecode, and a
 * later call does not release them again.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

import org.junit.Test;

public class LiveReceiverPacketSorterTest
{
	private static AMFPacket packet(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 1);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void releasesPacketsInTimecodeOrderAfterTheWindow()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		sorter.addVideo(packet(9, 40), 1000);
		sorter.addAudio(packet(8, 20), 1010);
		sorter.addData(packet(18, 30), 1020);

		// At 1100 the earliest arrival, at 1000, is only 100 old, inside the 250 window. At 1300
		// the newest arrival, at 1020, is 280 old, so all three come out.
		assertEquals(0, sorter.getPackets(1100, 250).size());

		List<AMFPacket> released = sorter.getPackets(1300, 250);
		assertEquals(3, released.size());
		assertEquals(20, released.get(0).getAbsTimecode());
		assertEquals(30, released.get(1).getAbsTimecode());
		assertEquals(40, released.get(2).getAbsTimecode());
		assertEquals(0, sorter.getPackets(5000, 250).size());
	}
}
