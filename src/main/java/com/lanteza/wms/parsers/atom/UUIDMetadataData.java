/*
 * Holds the raw metadata bytes of a uuid metadata box. toString reports a length of 0 when the
 * array is null.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData
{
	public byte[] data;
	
	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}
	
	public String toString()
	{
		return String.format(Base64.getChars("", 44 + 100), data == null ? 0:data.length, DebugUtils.formatBytesShort(data));
	}

}
