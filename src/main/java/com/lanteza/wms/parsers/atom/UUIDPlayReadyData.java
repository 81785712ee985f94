/*
 * Holds the version, flags, optional extra fields and declared data length of a uuid box, together
 * with the whole payload array they were read from.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDPlayReadyData
{
	private int version;
	private int flags;
	private int extraValue;
	private int extraByte;
	public byte[] data;
	/**
	 * dataLength is the length field read from the box, not data.length, since data also covers
	 * the header bytes.
	 */
	private int dataLength;

	public UUIDPlayReadyData(int version, int flags, int extraValue, int extraByte, int dataLength, byte[] data)
	{
		this.version = version;
		this.flags = flags;
		this.extraValue = extraValue;
		this.extraByte = extraByte;
		this.dataLength = dataLength;
		this.data = data;
	}

	public String toString()
	{
		return String.format(Base64.getChars("", 381 / 95), flags, extraValue, extraByte, dataLength, DebugUtils.formatBytesShort(data));
	}

}
