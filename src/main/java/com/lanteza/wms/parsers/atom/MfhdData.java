/*
 * Holds the sequence number read from a movie fragment header box, for toString to format.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class MfhdData
{
	public int sequence = 0;
	
	public MfhdData(int sequence)
	{
		this.sequence = sequence;
	}
	
	public String toString()
	{
		return String.format(Base64.getChars("", 3 * 27), sequence);
	}
}
