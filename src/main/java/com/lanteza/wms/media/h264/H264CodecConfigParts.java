/*
 * Holds the first SPS and every PPS of an H.264 configuration as raw NAL units, as filled by
 * H264Utils.breakApartAVCC, and formats them as text parameters.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	public H264CodecConfigParts()
	{
	}

	// RFC 6184 profile-level-id: profile_idc, constraint flags and level_idc of the SPS as hex
	public String getProfileLevelIdStr()
	{
		if (sps == null || sps.length < 4)
			return null;
		// Bytes 1 to 3 follow the one-byte NAL header, which is why at least 4 bytes are required;
		// the result is six hex digits.
		return BufferUtils.encodeHexString(sps, 1, 3);
	}

	// RFC 6184 sprop-parameter-sets: the SPS and the PPSs in Base64, comma separated
	public String getSpropParameterSetsStr()
	{
		if (sps == null)
			return null;
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.encodeBytes(sps));
		for (byte[] pps : ppss)
		{
			sb.append(',');
			sb.append(Base64.encodeBytes(pps));
		}
		return sb.toString();
	}
}
