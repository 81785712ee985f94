/*
 * Named AMF object whose members are read and written in the order they were first added; members
 * holds the values and order holds the keys. Typed getters convert scalar members through
 * AMFDataItem and fall back to 0, false or null for missing or non-scalar members. Reading and
 * writing follow the context's encoding, and AMF3 objects are written as dynamic traits keyed by
 * class name. Member values are read through deserializeInnerObject and written by their own
 * serialize.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An AMF object: named members in insertion order.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/**
	 * members and order must change together; every key in order has an entry here.
	 */
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();
	protected String className = "";

	public AMFDataObj()
	{
		this.type = DATA_TYPE_OBJECT;
	}

	/**
	 * Uses a fresh AMF0 context, so the data must start at the first member name, without the
	 * object marker.
	 */
	public AMFDataObj(byte[] data)
	{
		this.type = DATA_TYPE_OBJECT;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataObj(ByteBuffer bb)
	{
		this.type = DATA_TYPE_OBJECT;
		deserialize(bb);
	}

	public String getClassName()
	{
		return this.className;
	}

	public void setClassName(String className)
	{
		this.className = className == null ? "" : className;
	}

	public int size()
	{
		return this.order.size();
	}

	public boolean containsKey(String name)
	{
		return this.members.containsKey(name);
	}

	public List<String> getKeys()
	{
		return new ArrayList<String>(this.order);
	}

	public String getKey(int index)
	{
		if (index < 0 || index >= this.order.size())
			return null;
		return this.order.get(index);
	}

	public AMFData get(String name)
	{
		return this.members.get(name);
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return key == null ? null : this.members.get(key);
	}

	public AMFData remove(String name)
	{
		// Removes the key's single entry from order; a missing key leaves both collections
		// unchanged.
		this.order.remove(name);
		return this.members.remove(name);
	}

	public void put(String name, AMFData value)
	{
		// Putting an existing key replaces the value but keeps its original position.
		if (!this.members.containsKey(name))
			this.order.add(name);
		this.members.put(name, value);
	}

	public void put(String name, String value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, double value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, int value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, long value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, boolean value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, Date value)
	{
		put(name, new AMFDataItem(value));
	}

	private AMFDataItem getItem(String name)
	{
		AMFData data = this.members.get(name);
		return data instanceof AMFDataItem ? (AMFDataItem)data : null;
	}

	/**
	 * Goes through AMFDataItem.toString, so null and undefined members give null and byte arrays
	 * give their length.
	 */
	public String getString(String name)
	{
		AMFDataItem item = getItem(name);
		return item != null ? item.toString() : null;
	}

	public int getInt(String name)
	{
		AMFDataItem item = getItem(name);
		return item != null ? item.intValue() : 0;
	}

	public long getLong(String name)
	{
		AMFDataItem item = getItem(name);
		return item != null ? item.longValue() : 0;
	}

	public double getDouble(String name)
	{
		AMFDataItem item = getItem(name);
		return item != null ? item.doubleValue() : 0;
	}

	public float getFloat(String name)
	{
		AMFDataItem item = getItem(name);
		return item != null ? item.floatValue() : 0;
	}

	public short getShort(String name)
	{
		AMFDataItem item = getItem(name);
		return item != null ? item.shortValue() : 0;
	}

	public byte getByte(String name)
	{
		AMFDataItem item = getItem(name);
		return item != null ? item.byteValue() : 0;
	}

	public boolean getBoolean(String name)
	{
		AMFDataItem item = getItem(name);
		return item != null ? item.booleanValue() : false;
	}

	public Date getDate(String name)
	{
		AMFDataItem item = getItem(name);
		// Only date-typed items are returned; a number is never turned into a Date.
		if (item != null && item.getType() == DATA_TYPE_DATE)
			return (Date)item.getValue();
		return null;
	}

	public AMFDataObj getObject(String name)
	{
		AMFData data = this.members.get(name);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	public Object getValue()
	{
		// Returns the member map itself, which has no ordering; getKeys gives the order.
		return this.members;
	}

	/**
	 * After a zero length name: true (and the end marker consumed) if the object ends here.
	 */
	protected boolean isObjEnd(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		// Peeks without consuming, so only a real end marker is taken off the buffer.
		if (bb.hasRemaining() && bb.get(bb.position()) == AMF0_OBJECT_END)
		{
			bb.get();
			return true;
		}
		return false;
	}

	public void deserialize(ByteBuffer bb)
	{
		deserialize(bb, createContextDeserialize());
	}

	public void deserialize(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				// Registered before its members are read, so inner references can reach it.
				context.addObject(this);
				// Three bytes are the least that a member or the end sequence needs: a 16-bit name
				// length plus a marker.
				while (bb.remaining() >= 3)
				{
					int strLen = bb.getShort() & 0xFFFF;
					// An empty name that is not followed by the end marker is read as a member
					// named "".
					if (strLen == 0 && isObjEnd(bb, context))
						break;
					String name = readUTF(bb, strLen);
					AMFData value = deserializeInnerObject(bb, context);
					// A null value, from an unknown marker or an empty buffer, ends the object.
					if (value == null)
						break;
					put(name, value);
				}
			}
			else
			{
				int code = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(bb);
				context.addObject(this);
				AMF3Traits traits = null;
				// Bit 1 clear means code >> 2 indexes the traits table. Bit 1 set means inline
				// traits, with bit 2 for externalizable, bit 3 for dynamic and code >> 4 for the
				// number of sealed names. E.g. 0x0B is inline, dynamic, not externalizable, with
				// no sealed names.
				if ((code & 2) == 0)
					traits = context.getTraits(code >> 2);
				else
				{
					traits = new AMF3Traits();
					traits.externalizable = (code & 4) != 0;
					traits.dynamic = (code & 8) != 0;
					int sealedCount = code >> 4;
					traits.className = AMF3Utils.deserializeString(bb, context);
					for (int i = 0; i < sealedCount; i++)
						traits.members.add(AMF3Utils.deserializeString(bb, context));
					context.addTraits(traits);
				}
				// An unknown traits index leaves the object empty.
				if (traits == null)
					return;
				setClassName(traits.className);
				// Externalizable bodies are not parsed: the class name is logged and reading stops
				// here.
				if (traits.externalizable)
				{
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(traits.className);
					return;
				}
				// Sealed values come first, in the order their names appear in the traits.
				for (Iterator<String> iter = traits.members.iterator(); iter.hasNext();)
				{
					String name = iter.next();
					AMFData value = deserializeInnerObject(bb, context);
					if (value != null)
						put(name, value);
				}
				if (traits.dynamic)
				{
					// Dynamic name/value pairs continue until an empty name.
					while (true)
					{
						String name = AMF3Utils.deserializeString(bb, context);
						if (name == null || name.length() == 0)
							break;
						AMFData value = deserializeInnerObject(bb, context);
						if (value != null)
							put(name, value);
					}
				}
			}
		}
		catch (Exception e)
		{
			// A parse error is logged, and the members read before it are kept.
			WMSLoggerFactory.getLogger(AMFDataObj.class).error(e.toString());
		}
	}

	public void serialize(DataOutputStream out)
	{
		serialize(out, createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int objectEncoding)
	{
		serialize(out, createContextSerialize(objectEncoding));
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				if (this.className.length() > 0)
				{
					out.write(AMF0_TYPED_OBJECT);
					writeUTF(out, this.className, false);
				}
				else
					out.write(AMF0_OBJECT);
				for (Iterator<String> iter = this.order.iterator(); iter.hasNext();)
				{
					String name = iter.next();
					writeUTF(out, name, false);
					this.members.get(name).serialize(out, context);
				}
				// End of object: a zero-length name followed by the end marker.
				out.writeShort(0);
				out.write(AMF0_OBJECT_END);
			}
			else
			{
				out.write(AMF3_OBJECT);
				int code = context.getObjectReference(this);
				if (code >= 0)
				{
					AMF3Utils.serializeInt(out, code << 1);
					return;
				}
				// Traits are shared per class name, including the empty name of anonymous objects;
				// e.g. a repeat with traits index 2 writes (2 << 2) | 1 = 9.
				int traitsRef = context.getTraitsReference(this.className);
				if (traitsRef >= 0)
					AMF3Utils.serializeInt(out, (traitsRef << 2) | 1);
				else
				{
					// inline traits, dynamic, no sealed members
					AMF3Utils.serializeInt(out, 0x0B);
					// The class name follows the inline traits header; an empty name is written as
					// 0x01.
					context.writeString(out, this.className);
				}
				for (Iterator<String> iter = this.order.iterator(); iter.hasNext();)
				{
					String name = iter.next();
					// Empty names are skipped, because an empty name marks the end of the dynamic
					// members.
					if (name.length() == 0)
						continue;
					context.writeString(out, name);
					this.members.get(name).serialize(out, context);
				}
				AMF3Utils.serializeZeroLengthString(out);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error(e.toString());
		}
	}

	public String toString()
	{
		// Copies into a LinkedHashMap so the text lists members in insertion order.
		Map<String, AMFData> ordered = new LinkedHashMap<String, AMFData>();
		for (Iterator<String> iter = this.order.iterator(); iter.hasNext();)
		{
			String key = iter.next();
			ordered.put(key, this.members.get(key));
		}
		return ordered.toString();
	}
}
