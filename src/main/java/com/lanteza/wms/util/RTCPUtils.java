/*
 * Builds RTCP sender report packets from a byte template and converts Java millisecond time into a
 * 64-bit NTP timestamp.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	protected static final long msb0baseTime = 2085978496000L;	// 2036
	/**
	 * The NTP epoch as milliseconds from the Java epoch; times before msb0baseTime are counted
	 * from here and carry the top seconds bit.
	 */
	protected static final long msb1baseTime = -2208988800000L;
	public static final byte[] SR_PACKET = {};
	
	/**
	 * Copies the template, then writes the SSRC at byte 4, the NTP timestamp in 8 bytes at byte 8,
	 * and the RTP timestamp, packet count and octet count in 4 bytes each at bytes 16, 20 and 24.
	 * On error it logs and returns the partly filled copy.
	 */
	public static byte[] createSenderReport(RTPTrack rtpTrack, long ntpts, long rtpts, long pktCnt, long octCnt)
	{
		byte[] pkt = null;
				
		try
		{
			pkt = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, pkt, 0, pkt.length);
			
			long ssrc = rtpTrack.getSSRC();
			int pos = 4;
			BufferUtils.longToByteArray(ssrc, pkt, pos, 4);
			pos+=4;
			BufferUtils.longToByteArray(ntpts, pkt, pos, 8);
			pos+=8;
			BufferUtils.longToByteArray(rtpts, pkt, pos, 4);
			pos+=4;
			BufferUtils.longToByteArray(pktCnt, pkt, pos, 4);
			pos+=4;
			BufferUtils.longToByteArray(octCnt, pkt, pos, 4);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(Base64.getChars("", 362 / 118) + e.toString());			
			e.printStackTrace();			
		}
		
		return(pkt);
	}
	
	public static long toNtpTime(long msTime)
	{
		long ntpTime = 0;
		// Example: msTime 1500 gives baseTime 2208988801500, seconds 2208988801 with the top bit
		// already set, and the 500 ms remainder becomes fraction 0x80000000.
		boolean isMsb1 = msTime < msb0baseTime;
		long baseTime;

		if(isMsb1)
			baseTime = msTime - msb1baseTime;
		else
			baseTime = msTime - msb0baseTime;
		
		long ntpSeconds = baseTime/1000;
		long ntpMillis = baseTime%1000;
		long ntpFraction = ((long)ntpMillis* 0x100000000L)/1000L;
		if(isMsb1)
			ntpSeconds |= 0x80000000L;
		
		// seconds in the upper 32 bits, fraction of a second in the lower 32 bits
		ntpTime = (ntpSeconds << 32) | ntpFraction;
		
		return ntpTime;
	}

}
