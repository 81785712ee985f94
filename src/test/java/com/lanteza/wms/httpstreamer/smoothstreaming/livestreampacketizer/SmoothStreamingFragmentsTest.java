package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.util.PacketFragment;

import org.junit.Test;

/**
 * A live smooth packetizer's fragments of one track, looked up by their start time.
 */
public class SmoothStreamingFragmentsTest
{
	private static final long SECOND = 10000000L;

	@Test
	public void nearestFragmentWithinTheToleranceInSecondsIsFound()
	{
		SmoothStreamingFragments fragments = new SmoothStreamingFragments(9);
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.getFragmentList().addPacketFragment(new PacketFragment(new byte[]{1, 2, 3}));
		fragments.addFragment(20 * SECOND, fragment);

		// half a second from the fragment's start, with a second of tolerance
		assertNotNull(fragments.getFragmentBytes(20 * SECOND + SECOND / 2, false, 1));
		assertNull(fragments.getFragmentBytes(22 * SECOND, false, 1));
	}
}
