/*
 * specData is a public field starting null, and getSpecData returns that array itself.
 */
package com.lanteza.wms.mediareader.h264.atom;

// the elementary stream descriptor (esds) of an MPEG-4 sample entry
public class ESDSData
{
	public byte[] specData = null;

	public ESDSData()
	{
	}

	public byte[] getSpecData()
	{
		return specData;
	}
}
