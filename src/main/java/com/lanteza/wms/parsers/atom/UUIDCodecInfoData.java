/*
 * Holds the type code, codec code and optional codec description from a uuid codec box. codecInfo
 * is null unless the type is 8 or 9 and the record is not empty.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
	public int type;
	public int codec;
	public IMediaCodecInfo codecInfo;

	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}

	public String toString()
	{
		return String.format(Base64.getChars("", 680 / 134), type, codec, codecInfo);
	}
}
