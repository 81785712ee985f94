/*
 * One shared array, filled once when the class loads; any write into it changes it for every user.
 */
package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

/**
 * Stuffing bytes of MPEG-TS adaptation fields (ISO/IEC 13818-1 2.4.3.5: 0xFF), as many as a transport packet holds.
 */
public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xFF);
	}
}
