/*
 * Helpers for sanjose output: the size a string takes in a bootstrap box, and conversion of a
 * packet holder into a complete FLV tag.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	public static final int FLVTAG_HEADERSIZE = 11;

	/**
	 * Bytes a string takes in a bootstrap box: its bytes plus the terminating zero.
	 */
	public static int getABSTStringLength(String str)
	{
		// Null counts as empty and gives 1. getBytes uses the platform default charset.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	/**
	 * The packet of a holder as an FLV tag: 11 byte tag header, data, 4 byte previous tag size.
	 */
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		// A holder without a packet yields null rather than an empty tag.
		if (packet == null)
			return null;

		int dataLen = packet.getSize();
		long timecode = holder.getTimecode();
		byte[] block = new byte[FLVTAG_HEADERSIZE + dataLen + 4];
		int p = 0;
		block[p++] = (byte)holder.getType();
		block[p++] = (byte)(dataLen >> 16);
		block[p++] = (byte)(dataLen >> 8);
		block[p++] = (byte)dataLen;
		// Bytes 4 to 6 hold the low 24 bits of the timecode and byte 7 holds bits 24 to 31;
		// 0x01020304 becomes 02 03 04 01.
		block[p++] = (byte)(timecode >> 16);
		block[p++] = (byte)(timecode >> 8);
		block[p++] = (byte)timecode;
		block[p++] = (byte)(timecode >> 24);
		// Three zero bytes finish the 11-byte header.
		block[p++] = 0;
		block[p++] = 0;
		block[p++] = 0;
		System.arraycopy(packet.getData(), 0, block, p, dataLen);
		p += dataLen;
		// The trailing size counts header and data but not itself, so 100 data bytes give 111.
		int tagSize = FLVTAG_HEADERSIZE + dataLen;
		block[p++] = (byte)(tagSize >> 24);
		block[p++] = (byte)(tagSize >> 16);
		block[p++] = (byte)(tagSize >> 8);
		block[p++] = (byte)tagSize;
		return block;
	}
}
