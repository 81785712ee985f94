/*
 * Tracks what has already been written, so repeats in AMF3 become references. Objects are matched
 * by identity, strings by equality and traits by class name, each indexed in first-write order.
 * The AMF0 writers only read the encoding, and switching into AMF3 empties all three tables.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Reference tables and encoding state while writing AMF0/AMF3 data.
 * objectEncoding is the encoding being written now, targetEncoding the encoding that complex values switch to.
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * Identity map: the same instance becomes a reference, while an equal but separate object is
	 * written out again.
	 */
	private Map<AMFData, Integer> objects = new IdentityHashMap<AMFData, Integer>();
	private Map<String, Integer> strings = new HashMap<String, Integer>();
	private Map<String, Integer> traits = new HashMap<String, Integer>();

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
			this.objects.clear();
			this.strings.clear();
			this.traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return this.targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0()
	{
		return this.objectEncoding == 0;
	}

	/**
	 * Returns the AMF3 reference index of an object written before, or -1 after adding it to the table.
	 */
	public int getObjectReference(AMFData obj)
	{
		Integer index = this.objects.get(obj);
		if (index != null)
			return index.intValue();
		// The new index is the table size before the insert, so the first object gets 0 and a
		// later repeat of it is written as 0 << 1.
		this.objects.put(obj, new Integer(this.objects.size()));
		return -1;
	}

	/**
	 * Returns the AMF3 reference index of the dynamic traits of a class written before, or -1 after adding them to the table.
	 */
	public int getTraitsReference(String className)
	{
		Integer index = this.traits.get(className);
		if (index != null)
			return index.intValue();
		this.traits.put(className, new Integer(this.traits.size()));
		return -1;
	}

	/**
	 * Writes an AMF3 string (no marker): a reference to a string written before, or the string itself.
	 */
	public void writeString(DataOutputStream out, String str) throws IOException
	{
		// Empty strings never enter the table and are always written inline as 0x01.
		if (str == null || str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}
		Integer index = this.strings.get(str);
		if (index != null)
		{
			AMF3Utils.serializeInt(out, index.intValue() << 1);
			return;
		}
		this.strings.put(str, new Integer(this.strings.size()));
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		// E.g. "ab" written the first time stores index 0 and writes header (2 << 1) | 1 = 5 and
		// then two bytes; the next time only header 0 is written. The length counts UTF-8 bytes,
		// not chars.
		AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
		out.write(bytes);
	}
}
