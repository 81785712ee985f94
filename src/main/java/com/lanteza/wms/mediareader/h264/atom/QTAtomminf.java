/*
 * Extends the base atom with a type string and a child stbl atom. QTAtommdia.getMinfType returns
 * the type string, and QTAtommoov matches it against its MINFTYPES arrays. Both constructors start
 * the type at a default and leave stbl unset.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;

public class QTAtomminf extends QTAtom
{
	String minfType;
	QTAtomstbl stblAtom = null;
	
	public QTAtomminf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		minfType = Base64.getChars("", 20 + 4);
	}

	public QTAtomminf(QTAtom copy)
	{
		super(copy.type, copy.offset, copy.size, copy.headerSize);
		minfType = Base64.getChars("", 775 / 149);
	}

	public String getMinfType()
	{
		return minfType;
	}
	
	public void setMinfType(String minfType)
	{
		this.minfType = minfType;
	}
	
	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}
	
	public void setStblAtom(QTAtomstbl stblAtom)
	{
		this.stblAtom = stblAtom;
	}
	
}
