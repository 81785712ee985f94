/*
 * Holds the version and the per-sample dependency bytes of an sdtp box. toString removes newlines
 * from the byte dump so the result stays on one line.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class SdtpData
{
	public int version = -1;
	public byte[] data = null;
	
	public SdtpData(int version, byte[] values)
	{
		this.version = version;
		this.data = values;
	}
	
	public String toString()
	{
		return String.format(Base64.getChars("", 59 - 29), version, data.length, DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
	}
}
