/*
 * Dense AMF array backed by a list, read and written in either encoding. AMF0 uses a 32-bit count
 * followed by the values. AMF3 uses a U29 header (count << 1 | 1), then an associative part ended
 * by an empty string, then the values. Each element is read by deserializeInnerObject and written
 * by its own serialize.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * An AMF strict (dense) array.
 */
public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		this.type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		this.type = DATA_TYPE_ARRAY;
		deserialize(bb, context);
	}

	public int size()
	{
		return this.items.size();
	}

	/**
	 * Out-of-range indexes give null instead of throwing; remove behaves the same way.
	 */
	public AMFData get(int index)
	{
		if (index < 0 || index >= this.items.size())
			return null;
		return this.items.get(index);
	}

	public AMFData remove(int index)
	{
		if (index < 0 || index >= this.items.size())
			return null;
		return this.items.remove(index);
	}

	public void add(AMFData value)
	{
		this.items.add(value);
	}

	public void add(String value)
	{
		this.items.add(new AMFDataItem(value));
	}

	public void add(double value)
	{
		this.items.add(new AMFDataItem(value));
	}

	public void add(int value)
	{
		this.items.add(new AMFDataItem(value));
	}

	public void add(long value)
	{
		this.items.add(new AMFDataItem(value));
	}

	public void add(boolean value)
	{
		this.items.add(new AMFDataItem(value));
	}

	public void add(Date value)
	{
		this.items.add(new AMFDataItem(value));
	}

	public Object getValue()
	{
		return this.items;
	}

	public void deserialize(ByteBuffer bb)
	{
		deserialize(bb, createContextDeserialize());
	}

	public void deserialize(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		try
		{
			int count = 0;
			if (context.isAMF0())
			{
				// Registered before its elements are read, so a nested reference can point back at
				// this array.
				context.addObject(this);
				count = bb.getInt();
			}
			else
			{
				// Uses the header that AMFData.deserializeAMF3 already read when one is present;
				// otherwise reads it here.
				int code = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(bb);
				context.addObject(this);
				count = code >> 1;
				// associative part (empty for a dense array)
				while (true)
				{
					String name = AMF3Utils.deserializeString(bb, context);
					if (name == null || name.length() == 0)
						break;
					// Associative values are read only to move past them and are then dropped.
					deserializeInnerObject(bb, context);
				}
			}
			// Stops early when the buffer empties; a null from an unknown marker is kept as a null
			// element.
			for (int i = 0; i < count && bb.hasRemaining(); i++)
				this.items.add(deserializeInnerObject(bb, context));
		}
		catch (Exception e)
		{
			// A parse error is logged, and the elements read before it are kept.
			WMSLoggerFactory.getLogger(AMFDataArray.class).error(e.toString());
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
				out.write(AMF0_ARRAY);
				out.writeInt(this.items.size());
			}
			else
			{
				out.write(AMF3_ARRAY);
				// A repeated instance is written as a reference, index << 1 with the low bit
				// clear.
				int code = context.getObjectReference(this);
				if (code >= 0)
				{
					AMF3Utils.serializeInt(out, code << 1);
					return;
				}
				// E.g. three elements give header 7, followed by 0x01 for the empty associative
				// part.
				AMF3Utils.serializeInt(out, (this.items.size() << 1) | 1);
				AMF3Utils.serializeZeroLengthString(out);
			}
			for (Iterator<AMFData> iter = this.items.iterator(); iter.hasNext();)
			{
				AMFData item = iter.next();
				if (item == null)
					item = new AMFDataItem();
				item.serialize(out, context);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error(e.toString());
		}
	}

	public String toString()
	{
		return this.items.toString();
	}
}
