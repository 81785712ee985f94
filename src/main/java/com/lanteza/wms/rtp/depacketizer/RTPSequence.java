/*
 * Feeds each packet's 16-bit sequence number, read at header offset 2, into a 16-bit RolloverLong
 * and returns its value; packets under 4 bytes are ignored.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * The sequence number of the last RTP packet seen, extended past its 16 bit wrap.
 */
public class RTPSequence
{
	private RolloverLong sequence = new RolloverLong(16);

	public void handleRTPPacket(RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (len >= 4)
			sequence.set(BufferUtils.byteArrayToInt(buffer, offset + 2, 2));
	}

	public long longValue()
	{
		return sequence.get();
	}
}
