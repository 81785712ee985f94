/*
 * Counts packets, follows the highest sequence number across wraps and smooths interarrival jitter
 * on each packet, then turns those figures into a receiver report block. fillInRTCP also moves the
 * interval baselines, so each call measures loss only since the previous call. Both methods lock
 * the instance because they share every field.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Keeps the reception statistics of one RTP source (RFC 3550 A.1, A.3, A.8) and writes them as the
 * report block of an RTCP receiver report.
 */
public class RTPReceiverReportHandler
{
	private static final int RTP_SEQ_MOD = 1 << 16;

	private long ssrc = -1;
	private boolean firstPacket = true;
	private int maxSeq = 0;
	private long cycles = 0;
	private long baseSeq = 0;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private long lastTransit = 0;
	private boolean hasTransit = false;
	private double jitter = 0;

	public synchronized void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (len < 12)
			return;

		int seq = BufferUtils.byteArrayToInt(buffer, offset + 2, 2);
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		ssrc = BufferUtils.byteArrayToLong(buffer, offset + 8, 4);

		if (firstPacket)
		{
			baseSeq = seq;
			maxSeq = seq;
			firstPacket = false;
		}
		else
		{
			// Forward distance from maxSeq modulo 65536. For example, maxSeq 65534 and seq 3 give
			// 5, a step across the wrap that adds a cycle. A distance of 32768 or more is taken as
			// a late packet, which is still counted in received.
			int delta = (seq - maxSeq + RTP_SEQ_MOD) % RTP_SEQ_MOD;
			if (delta < (RTP_SEQ_MOD >> 1))
			{
				if (seq < maxSeq)
					cycles += RTP_SEQ_MOD;
				maxSeq = seq;
			}
		}
		received++;

		int timescale = (rtpTrack == null) ? 0 : rtpTrack.getTimescale();
		if (timescale > 0)
		{
			long arrival = (System.currentTimeMillis() * timescale) / 1000;
			long transit = arrival - timestamp;
			if (hasTransit)
			{
				long d = Math.abs(transit - lastTransit);
				// Each new transit difference moves jitter one sixteenth of the way, so a
				// difference of 160 after a jitter of 0 gives 10.
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
			hasTransit = true;
		}
	}

	/**
	 * Writes the 24 byte report block at pos; false while no RTP packet has arrived.
	 */
	public synchronized boolean fillInRTCP(byte[] buffer, int pos, long senderTimestamp)
	{
		if (firstPacket)
			return false;

		long extendedMax = cycles + maxSeq;
		long expected = extendedMax - baseSeq + 1;
		long lost = expected - received;
		// Clamped to the signed 24-bit field; the mask below stores a surplus such as -1 as
		// 0xFFFFFF.
		if (lost > 0x7FFFFF)
			lost = 0x7FFFFF;
		else if (lost < -0x800000)
			lost = -0x800000;

		long expectedInterval = expected - expectedPrior;
		expectedPrior = expected;
		long receivedInterval = received - receivedPrior;
		receivedPrior = received;
		long lostInterval = expectedInterval - receivedInterval;
		int fraction = 0;
		// Loss in 256ths since the last report: 5 lost of 100 expected gives 1280/100 = 12.
		if (expectedInterval > 0 && lostInterval > 0)
			fraction = (int)((lostInterval << 8) / expectedInterval);

		BufferUtils.longToByteArray(ssrc, buffer, pos, 4);
		buffer[pos + 4] = (byte)(fraction & 0xFF);
		BufferUtils.longToByteArray(lost & 0xFFFFFF, buffer, pos + 5, 3);
		BufferUtils.longToByteArray(extendedMax & 0xFFFFFFFFL, buffer, pos + 8, 4);
		BufferUtils.longToByteArray(((long)jitter) & 0xFFFFFFFFL, buffer, pos + 12, 4);
		BufferUtils.longToByteArray((senderTimestamp < 0 ? 0 : senderTimestamp) & 0xFFFFFFFFL, buffer, pos + 16, 4);
		BufferUtils.longToByteArray(0, buffer, pos + 20, 4);
		return true;
	}
}
