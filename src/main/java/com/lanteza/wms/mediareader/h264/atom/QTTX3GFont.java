/*
 * Pairs a font id with its name, both filled in directly by a parser.
 */
package com.lanteza.wms.mediareader.h264.atom;

// an entry of the font table (ftab) of a 3GPP timed text sample entry
public class QTTX3GFont
{
	public int fontId = 0;
	public String fontName = null;

	public QTTX3GFont()
	{
	}
}
