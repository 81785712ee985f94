/*
 * Holds one SPS and a list of PPS payloads; both stay null until set.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

/**
 * The H.264 parameter sets found in a frame.
 */
public class RTPPacketCodecConfigInfo
{
	public byte[] sps = null;
	public List<byte[]> ppss = null;
}
