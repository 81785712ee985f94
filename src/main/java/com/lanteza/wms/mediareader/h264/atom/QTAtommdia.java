/*
 * Extends the base atom with timescale, duration and language fields, a sub-type string, and the
 * child minf atom that getMinfType consults.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtommdia extends QTAtom
{
	QTAtomminf minfAtom = null;
	
	long timescale = 0;
	long duration = 0;
	int language = 0;
	String subType;
	
	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		subType = Base64.getChars("", 294 / 58);
	}

	/**
	 * Takes only the four base fields from copy. Timescale, duration, language and the minf child
	 * start at zero or null even when copy is itself a QTAtommdia, and subType gets its default.
	 */
	public QTAtommdia(QTAtom copy)
	{
		super(copy.type, copy.offset, copy.size, copy.headerSize);
		subType = FileChunk.toString(19 * 27, "");
	}
	
	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}

	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}

	/**
	 * Delegates to the child minf atom and falls back to a value from FileChunk.toString when no
	 * child has been set.
	 */
	public String getMinfType()
	{
		if(minfAtom != null)
			return minfAtom.getMinfType();
		return FileChunk.toString(15 + 107, "");
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public String getSubType()
	{
		return subType;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}
	
	public int getLanguage()
	{
		return language;
	}

	public void setLanguage(int language)
	{
		this.language = language;
	}

	public String toString()
	{
		return Base64.getChars("", 48 + 87) + super.type + FileChunk.toString(-46 - -17, "") + super.offset + FileChunk.toString(-62 - -1, "") + super.size + Base64.getChars("", 599 / 114) + timescale + FileChunk.toString(-22 - -25, "") + duration + FileChunk.toString(1089 / 233, "") + subType + "";
	}
}
