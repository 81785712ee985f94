/*
 * sendRTCP rate-limits itself with lastSendTime. When a report is due, it builds one from the
 * track's SSRC and clock and the packetizer's counters, then sends it through the track.
 * createSenderReport is static and keeps no state.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Sends the RTCP sender reports (RFC 3550 6.4.1) of a packetizer's track: one before the first packet and
 * then one every SENDINTERVAL milliseconds, tying the track's RTP timestamps to wallclock (NTP) time.
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final int SENDINTERVAL = 5000;
	/**
	 * Seconds from the 1900 NTP epoch to the 1970 Unix epoch.
	 */
	public static final long NTPEPOCHOFFSET = 2208988800L;

	protected IApplicationInstance appInstance = null;
	protected RTPSession rtpSession = null;
	protected IRTPPacketizer rtpPacketizer = null;
	protected long lastSendTime = -1;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
		this.appInstance = appInstance;
		this.rtpSession = rtpSession;
		this.rtpPacketizer = rtpPacketizer;
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer rtpPacketizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long absTimecode)
	{
		long now = System.currentTimeMillis();
		// lastSendTime starts at -1, so the very first call sends; later calls within 5000 ms of
		// the last send return 0.
		if (lastSendTime >= 0 && (now - lastSendTime) < SENDINTERVAL)
			return 0;
		lastSendTime = now;

		// Converts the millisecond timecode into track clock ticks, e.g. 2000 ms at 90000 gives
		// 180000. The counters come from the packetizer passed in, not the one stored by init.
		byte[] report = createSenderReport(rtpTrack.getSSRC(), now, (absTimecode * rtpTrack.getTimescale()) / 1000, rtpPacketizer.getPacketCount(), rtpPacketizer.getRTCPOctetCount());
		return rtpTrack.sendRCTPMessage(outputStream, report, 0, report.length);
	}

	/**
	 * A sender report without report blocks: header, SSRC, NTP timestamp, RTP timestamp, packet and octet count.
	 */
	public static byte[] createSenderReport(long ssrc, long wallclockMillis, long rtpTimestamp, long packetCount, long octetCount)
	{
		byte[] report = new byte[28];
		// 0x80 sets version 2 with no padding and a report count of zero; 200 is the SR packet
		// type.
		report[0] = (byte)0x80;
		report[1] = (byte)200;
		// Length in 32-bit words minus one: 28 bytes is 7 words, so 6.
		BufferUtils.intToByteArray(6, report, 2, 2);
		BufferUtils.longToByteArray(ssrc, report, 4, 4);
		long ntpSeconds = (wallclockMillis / 1000) + NTPEPOCHOFFSET;
		// The millisecond remainder is scaled to a 32-bit fraction, so 500 ms gives 2^31.
		long ntpFraction = ((wallclockMillis % 1000) << 32) / 1000;
		BufferUtils.longToByteArray(ntpSeconds, report, 8, 4);
		BufferUtils.longToByteArray(ntpFraction, report, 12, 4);
		BufferUtils.longToByteArray(rtpTimestamp, report, 16, 4);
		BufferUtils.longToByteArray(packetCount, report, 20, 4);
		BufferUtils.longToByteArray(octetCount, report, 24, 4);
		return report;
	}
}
