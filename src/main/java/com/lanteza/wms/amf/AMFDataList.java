/*
 * Holds an ordered list of AMF values that is built through the add/set overloads or parsed from
 * bytes, and writes them back out one after another. Parsing and writing share a context whose
 * object encoding is reset to 0 after every item, so each item is handled on its own. During
 * writing, an item may be preceded by byte 17, which switches that single item to the context's
 * target encoding. Lookups return null, 0, false or -1 instead of throwing when an index is past
 * the end.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData {

	/**
	 * Backing store in insertion order; getValue hands out this same list, so changes made through
	 * it show up here.
	 */
	private List	items = new ArrayList();

	public AMFDataList()
	{
		this.type = 10;
	}

	public AMFDataList(byte[] data)
	{
		this.type = 10;

		ByteBuffer bb = ByteBuffer.wrap(data);
		deserialize(bb);
	}

	public AMFDataList(byte[] data, int offset, int length)
	{
		this.type = 10;

		ByteBuffer bb = ByteBuffer.wrap(data, offset, length);
		deserialize(bb);
	}
	
	public AMFDataList(ByteBuffer bb)
	{
		this.type = 10;

		deserialize(bb);
	}
	
	public AMFDataList(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		this.type = 10;
		
		deserialize(bb, context);
	}
	
	/**
	 * Only indices at or past the end are turned into null; a negative index still reaches
	 * List.remove and throws.
	 */
	public AMFData remove(int index)
	{
		if (index >= this.items.size())
			return null;
		return (AMFData)this.items.remove(index);
	}
	
	public int size()
	{
		return this.items.size();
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
	
	public void add(Date value)
	{
		this.items.add(new AMFDataItem(value));
	}

	public void add(boolean value)
	{
		this.items.add(new AMFDataItem(value));
	}

	public void add(int index, AMFData value)
	{
		this.items.add(index, value);
	}
	
	public void add(int index, String value)
	{
		this.items.add(index, new AMFDataItem(value));
	}
	
	public void add(int index, double value)
	{
		this.items.add(index, new AMFDataItem(value));
	}
	
	public void add(int index, int value)
	{
		this.items.add(index, new AMFDataItem(value));
	}
	
	public void add(int index, long value)
	{
		this.items.add(index, new AMFDataItem(value));
	}
	
	public void add(int index, Date value)
	{
		this.items.add(index, new AMFDataItem(value));
	}

	public void add(int index, boolean value)
	{
		this.items.add(index, new AMFDataItem(value));
	}
	
	public void set(int index, AMFData value)
	{
		this.items.set(index, value);
	}
	
	public void set(int index, String value)
	{
		this.items.set(index, new AMFDataItem(value));
	}
	
	public void set(int index, double value)
	{
		this.items.set(index, new AMFDataItem(value));
	}
	
	public void set(int index, int value)
	{
		this.items.set(index, new AMFDataItem(value));
	}
	
	public void set(int index, long value)
	{
		this.items.set(index, new AMFDataItem(value));
	}
	
	public void set(int index, Date value)
	{
		this.items.set(index, new AMFDataItem(value));
	}

	public void set(int index, boolean value)
	{
		this.items.set(index, new AMFDataItem(value));
	}
	
	/**
	 * Returns -1 in three cases: the index is past the end, the slot holds null, or the lookup
	 * throws (for example on a negative index), which is logged.
	 */
	public int getType(int index)
	{
		try
		{
			if (index >= this.items.size())
				return -1;

			AMFData item = (AMFData) this.items.get(index);
			if (item == null)
				return -1;

			return item.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.toString(47 * 19, "") + e.toString());
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * A negative index makes List.get throw; the catch logs it and the method falls through to
	 * return null, the same result as an index past the end.
	 */
	public AMFData get(int index)
	{
		try
		{
			if (index >= this.items.size())
				return null;

			return (AMFData) this.items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.toString(72 + 42, "") + e.toString());
			e.printStackTrace();
		}

		return null;
	}

	public String getString(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item!=null?item.toString():null; 
	}

	/**
	 * A missing item gives 0, so 0 cannot be told apart from a stored zero; getIsNull-style checks
	 * must go through get instead.
	 */
	public int getInt(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item!=null?item.intValue():0; 
	}
	
	public long getLong(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item!=null?item.longValue():0;
	}
	
	public double getDouble(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item!=null?item.doubleValue():0;
	}
	
	public float getFloat(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item!=null?item.floatValue():0;
	}
	
	public short getShort(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item!=null?item.shortValue():0;
	}
	
	public byte getByte(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item!=null?item.byteValue():0;
	}
	
	public boolean getBoolean(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item!=null?item.booleanValue():false;
	}

	/**
	 * Yields the stored Date only for items whose type code is 11; any other item type gives null
	 * rather than a conversion.
	 */
	public Date getDate(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if(item!=null)
			if(item.getType() == 11)
				return (Date)item.getValue();
		return null;
	}

	public AMFDataObj getObject(int index)
	{
		return (AMFDataObj)get(index);
	}
		
	
	@Override
	@SuppressWarnings("unchecked")
	public void deserialize(ByteBuffer bb)
	{
		deserialize(bb, createContextDeserialize());
	}
	
	/**
	 * Reads items until the buffer is empty. Items that parse to null are logged and dropped, so
	 * the list can end up shorter than the number of values in the stream.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void deserialize(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		try
		{
			AMFData	item;
			while (bb.hasRemaining())
			{
				item = deserializeInnerObject(bb, context);
				if (item != null)
					this.items.add(item);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.toString(1 - -7, ""));
				// Drops back to encoding 0 after every item, which mirrors serialize, where an
				// AMF3 switch covers only the item that follows it.
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Items read before the failure stay in the list; the log records the buffer position
			// and limit at the point of failure.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.getChars("", 249 / 74) + bb.position() + "" + bb.limit() + Base64.getChars("", 116 + 73) + e.toString());
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(FileChunk.toString(3 * 3, "") + DebugUtils.formatBytes(bb.array()) + FileChunk.toString(1101 / 163, "\f\r"));
				e.printStackTrace();
			}
		}
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		serialize(out, createContextSerialize(0), null);	
	}

	@Override
	public void serialize(DataOutputStream out, int objectEncoding)
	{
		serialize(out, createContextSerialize(objectEncoding), null);	
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		serialize(out, context, null);	
	}

	/**
	 * When given, the header bytes are written verbatim before any item. Errors are logged rather
	 * than thrown, so the stream may hold only part of the list.
	 */
	public void serialize(DataOutputStream out, AMFDataContextSerialize context, byte[] rtmpPacketHeader)
	{

		try
		{
			if(rtmpPacketHeader != null)
				out.write(rtmpPacketHeader);

			// The context's target encoding is what an item is raised to when triggerAMF3Switch
			// asks for it; the current object encoding starts below that.
			int sourceEncoding = context.getTargetEncoding();
			
			for (Iterator iterator = this.items.iterator(); iterator.hasNext();)
			{
				AMFData item = (AMFData) iterator.next();
				if (context.getObjectEncoding()<sourceEncoding && triggerAMF3Switch(item))
				{
					// switch the stream to AMF3 for this item
					out.write(17);
					context.setObjectEncoding(sourceEncoding);
				}
				
				item.serialize(out,context);
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.toString(-25 - 23, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}
	
	@Override
	public byte[] serialize(int objectEncoding)
	{
		return serialize(createContextSerialize(objectEncoding));
	}
	
	@Override
	public byte[] serialize(AMFDataContextSerialize context)
	{
		return serialize(context, null);
	}

	/**
	 * Collects the output in memory; a failure inside serialize still returns whatever bytes were
	 * written before it.
	 */
	public byte[] serialize(AMFDataContextSerialize context, byte[] rtmpPacketHeader)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		serialize(out, context, rtmpPacketHeader);
		return baos.toByteArray();
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Object getValue()
	{
		return this.items;	
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public String toString()
	{
		StringBuffer str = new StringBuffer();

		// Items are numbered from 0; type-3 items use a different separator between the index and
		// the value.
		str.append(FileChunk.toString(1173 / 215, ""));
		int i = 0;
		AMFData item;
		
		for (Iterator iterator = this.items.iterator(); iterator.hasNext();)
		{
			item = (AMFData) iterator.next();
			if(item.getType() == 3)
				str.append("" + i + FileChunk.toString(61 - 4, "") + item.toString() + "\n");
			else
				str.append("" + i + FileChunk.toString(43 * 43, "") + item.toString() + "\n");
			i++;
		}
		return str.toString();
	}
}
