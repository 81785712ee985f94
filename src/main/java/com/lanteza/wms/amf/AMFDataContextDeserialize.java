/*
 * Shared across one read so nested values can resolve references. Readers add each object, string
 * and traits entry in the order they meet it and later look entries up by index. The encoding
 * field picks which object table is used. setIntData and clearIntData pass a header from the
 * dispatcher to the container that owns it.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * Reference tables and encoding state while reading AMF0/AMF3 data.
 */
public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	/**
	 * AMF0 object table, never cleared, so AMF0 references stay valid across AMF3 switches.
	 */
	private List<AMFData> objects = new ArrayList<AMFData>();
	private List<AMFData> objectsAMF3 = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<AMF3Traits> traits = new ArrayList<AMF3Traits>();
	/**
	 * One-shot flag: each setIntData needs exactly one clearIntData, or the next container would
	 * reuse a stale header.
	 */
	private boolean intData = false;
	private int intDataValue = 0;

	public int getObjectEncoding()
	{
		return this.objectEncoding;
	}

	/**
	 * Each switch from AMF0 to AMF3 starts new AMF3 reference tables.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		if (this.objectEncoding == 0 && objectEncoding != 0)
		{
			this.objectsAMF3.clear();
			this.strings.clear();
			this.traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return this.objectEncoding == 0;
	}

	public void addObject(AMFData obj)
	{
		if (isAMF0())
			this.objects.add(obj);
		else
			this.objectsAMF3.add(obj);
	}

	public AMFData getObject(int index)
	{
		// In AMF3 mode the AMF3 table is used; an unknown index gives null.
		List<AMFData> list = isAMF0() ? this.objects : this.objectsAMF3;
		if (index < 0 || index >= list.size())
			return null;
		return list.get(index);
	}

	public void addString(String str)
	{
		this.strings.add(str);
	}

	public String getString(int index)
	{
		if (index < 0 || index >= this.strings.size())
			return null;
		return this.strings.get(index);
	}

	public void addTraits(AMF3Traits trait)
	{
		this.traits.add(trait);
	}

	public AMF3Traits getTraits(int index)
	{
		if (index < 0 || index >= this.traits.size())
			return null;
		return this.traits.get(index);
	}

	/**
	 * Holds an AMF3 header integer that was read ahead of the value that it belongs to.
	 */
	public void setIntData(int value)
	{
		this.intData = true;
		this.intDataValue = value;
	}

	public boolean isIntData()
	{
		return this.intData;
	}

	public int clearIntData()
	{
		this.intData = false;
		return this.intDataValue;
	}
}
