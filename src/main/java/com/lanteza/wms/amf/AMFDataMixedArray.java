/*
 * Reads and writes a mixed array that is stored in the inherited members map, with the order list
 * giving key order; index entries are kept as the string keys "0", "1" and so on. In AMF3, a dense
 * part made of consecutive numeric keys counted from 0 is split off from the named pairs. In AMF0,
 * every key is written as a named pair after a length word. The array registers itself with the
 * context before its children are read, so nested references can point back to it.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		this.type = 8;
	}
	
	public AMFDataMixedArray(byte[] data)
	{
		this.type = 8;

		ByteBuffer bb = ByteBuffer.wrap(data);
		deserialize(bb);
	}

	public AMFDataMixedArray(byte[] data, int offset, int length)
	{
		this.type = 8;

		ByteBuffer bb = ByteBuffer.wrap(data, offset, length);
		deserialize(bb);
	}
	
	public AMFDataMixedArray(ByteBuffer bb)
	{
		this.type = 8;
		
		deserialize(bb);
	}

	public AMFDataMixedArray(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		this.type = 8;
		
		deserialize(bb, context);
	}

	@Override
	public void deserialize(ByteBuffer bb)
	{
		deserialize(bb, createContextDeserialize());	
	}
	
	@Override
	public void deserialize(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				// The header may already have been read by the caller and left in the context;
				// otherwise it is read here. Its low bit should be set, and the remaining bits
				// (length >> 1) give the dense item count, e.g. 5 gives 2.
				int length = context.isIntData()?context.clearIntData():AMF3Utils.deserializeInt(bb);

				if ((length & 1) == 0)
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(FileChunk.toString(1052 / 157, ""));
				length = (length >> 1);

				AMFData	value;
				String name;

				context.addObject(this);
				// deserialize KVPs
				while (true)
				{
					name = AMF3Utils.deserializeString(bb, context);

					if (name.length() == 0)
						break;
						
					value = deserializeInnerObject(bb, context);
					if (value != null)
					{
						members.put(name, value);
						// Removing the name before adding it again means a repeated name keeps its
						// last value and moves to the end of the order.
						order.remove(name);
						order.add(name);
					}
				}
				
				// deserialize name-less list items
				for (int i = 0; i < length; i++)
				{
					value = deserializeInnerObject(bb, context);
					if (value != null)
					{
						name = new String(i + "");
						members.put(name, value);
						order.remove(name);
						// Dense items go in at position i, ahead of the named keys. Example: named
						// "a" followed by two dense values gives the order 0, 1, a.
						order.add(i, name);
					}
				}

			}
			else
			{
				// AMF0
				context.addObject(this);
				
				// The 4-byte count is read and discarded; entries are found by scanning until the
				// end marker instead.
				bb.getInt();
				
				int strLen;
				AMFData value = null;
				String name;
				// Fewer than 3 remaining bytes end the loop without an end marker, so a truncated
				// buffer yields the entries read so far.
				while (bb.remaining() >= 3)
				{
					strLen = BufferUtils.getUnsignedShort(bb);
					// A zero-length name ends the loop only when isObjEnd also agrees; otherwise
					// the value is stored under the empty key.
					if (strLen == 0 && isObjEnd(bb, context))
						break;

					name = null;
					
					if (strLen > 0)
					{
						byte[] bname = new byte[strLen];
						bb.get(bname);
						name = new String(bname, FileChunk.toString(641 / 94, ""));
					}
					else
						name = new String();
					
					value = deserializeInnerObject(bb, context);
					if (value != null)
					{
						members.put(name, value);
						order.add(name);
					}
					else
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.toString(396 / 97, ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.getChars("", 563 / 99) + bb.capacity() + "" + bb.position() + FileChunk.toString(-30 - -59, "") + e.toString());
			e.printStackTrace();
		}

	}

	@Override
	public void serialize(DataOutputStream out)
	{
		serialize(out, createContextSerialize(0));
	}

	@Override
	public void serialize(DataOutputStream out, int objectEncoding)
	{
		serialize(out, createContextSerialize(objectEncoding));
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				out.write(9);

				// A negative code means the array has not been referenced yet, so it is written
				// out in full; otherwise only code << 1 is written, and the clear low bit marks it
				// as a reference.
				int code = context.getObjectReference(this);
				if (code < 0)
				{
					// serialize as associative array

					String name;
					AMFData value;

					List order2 = new ArrayList(this.order);
					int originalPos = 0;
					int arraySize = order2.size();
					// Counts keys "0", "1", ... up to the first gap. Example: the order 0, 1, 3, x
					// gives originalPos 2, and "3" and x stay in order2 and are written as named
					// pairs.
					for (int i = 0; i < arraySize; i++)
					{
						String key = i + "";
						if (order2.contains(key))
						{
							originalPos++;
							order2.remove(key);
						}
						else
							break;
					}
	
					AMF3Utils.serializeInt(out, (originalPos << 1) | 1);
	
					for (Iterator iterator = order2.iterator(); iterator.hasNext();)
					{
						name = (String) iterator.next();
	
						context.writeString(out, name);
	
						value = (AMFData) this.members.get(name);
						value.serialize(out, context);
					}
					
					// closing zero-length name
					AMF3Utils.serializeZeroLengthString(out);

					// Dense values come after the empty-name terminator, in index order, matching
					// the order the reader expects.
					for(int i=0; i<originalPos; i++)
					{
						String key = i+"";
						value = (AMFData)this.members.get(key);
						value.serialize(out, context);
					}
					
				}
				else
					AMF3Utils.serializeInt(out, code << 1);
			}
			else
			{
				// AMF0
				out.write(8);
		
				// array length is the highest numeric key plus one
				boolean hasNumericKey = false;
				int length = 0;
				// Non-numeric keys make parseInt throw and are skipped. Example: keys "0", "5",
				// "name" give length 6, and with no numeric key the length is 0.
				for(Iterator iter = order.iterator(); iter.hasNext();)
				{
					String key = (String)iter.next();
					try
					{
						int i = Integer.parseInt(key);
						if(i > length)
							length = i;
						hasNumericKey = true;
					}
					catch(Exception ignore)
					{
						
					}
				}
				if(hasNumericKey)
					length++;
				out.writeInt(length);
		
				String name;
				AMFData value;
		
				for (Iterator iterator = this.order.iterator(); iterator.hasNext();)
				{
					name = (String) iterator.next();
		
					// writeUTF writes a 2-byte length followed by the name bytes, which matches
					// the unsigned-short name length that deserialize reads.
					out.writeUTF(name);
		
					value = (AMFData) this.members.get(name);
					value.serialize(out, context);
				}
		
				// A zero-length name followed by byte 9 is the terminator that the AMF0 reader
				// loop stops on.
				out.writeShort(0);
				out.write(9);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.toString(40 + 32, "") + e.toString());
			e.printStackTrace();
		}

	}

	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(Base64.getChars("", 7 * 41));
		
		AMFData value;
		String key;
		int index = 0;
		
		for (Iterator iter = this.order.iterator(); iter.hasNext();)
		{
			key = (String)iter.next();
			value = (AMFData) members.get(key);
			if(index>0)
				buff.append(Base64.getChars("", 9 - 63));
			// Values of types 2, 11, 15 and 34 use one key/value format, and every other type uses
			// a second format.
			switch(value.getType())
			{
			case 2:
			case 11:
			case 15:
			case 34:
				buff.append(key + Base64.getChars("", 41 * 3) + value.toString() + "");
				break;
			default:
				buff.append(key + FileChunk.toString(1063 / 192, "") + value.toString());
				break;
			}
			index++;
		}
		buff.append("");

		return buff.toString();
	}
}
