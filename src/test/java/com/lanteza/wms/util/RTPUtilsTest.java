/*
 * Builds an H.264 codec configuration from one SPS and a one-entry PPS list, with the last
 * argument null. It copies the bytes into a type-9 packet and checks that FLVUtils recognises the
 * packet as a video codec configuration.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.assertTrue;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The H.264 codec configuration packet made from a stream's SPS and PPS.
 */
public class RTPUtilsTest
{
	@Test
	public void h264CodecConfigPacketIsAnAVCSequenceHeader()
	{
		List<byte[]> ppsArray = new ArrayList<byte[]>();
		ppsArray.add(new byte[]{0x68, (byte)0xCE, 0x3C, (byte)0x80});
		byte[] config = RTPUtils.formatH264CodecConfigPacket(new byte[]{0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xD9, 0x00}, ppsArray, null);

		AMFPacket packet = new AMFPacket(9, 0, config.length);
		System.arraycopy(config, 0, packet.getData(), 0, config.length);
		assertTrue(FLVUtils.isVideoCodecConfig(packet));
	}
}
