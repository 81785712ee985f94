/*
 * Holds what a parse finds in a user data box: a name, a payload type as a number and as a string,
 * and hint information bytes kept by type.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

// user data box: name, hint payload type and hint information entries
public class QTAtomudta extends QTAtom
{
	private String name = null;
	private int paytType = 0;
	private String paytStr = null;
	/**
	 * The map keeps one value per type, so a second addHinfData with the same type replaces the
	 * earlier bytes.
	 */
	private Map<String, byte[]> hinfData = new HashMap<String, byte[]>();

	public QTAtomudta(QTAtom copy)
	{
		super(copy);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String type, byte[] data)
	{
		hinfData.put(type, data);
	}
}
