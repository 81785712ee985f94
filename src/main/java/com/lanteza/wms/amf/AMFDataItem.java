/*
 * Holds one scalar AMF value as a type code plus a boxed value, and converts it to numbers,
 * booleans and strings on demand. Reading delegates to AMFData.deserializeInnerObject and copies
 * the result. Writing picks the AMF0 or AMF3 form from the context. Types with no AMF0 form go
 * through a one-value AMF3 switch that uses the context's reference tables.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A simple AMF value: number, boolean, string, date, xml, byte array, null or undefined.
 */
public class AMFDataItem extends AMFData
{
	/**
	 * Range of a 29-bit signed AMF3 integer, -2^28 to 2^28 - 1; whole numbers inside it are
	 * written in the short integer form.
	 */
	private static final double AMF3_INT_MIN = -268435456.0;
	private static final double AMF3_INT_MAX = 268435455.0;

	private Object value = null;

	public AMFDataItem()
	{
		this.type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		// A null String, Date or byte array gives a null-typed item with no value.
		if (value == null)
			this.type = DATA_TYPE_NULL;
		else
		{
			this.type = DATA_TYPE_STRING;
			this.value = value;
		}
	}

	public AMFDataItem(double value)
	{
		this.type = DATA_TYPE_NUMBER;
		// All numbers are stored as Double, and the int and long constructors convert first, so
		// longs beyond 2^53 lose precision.
		this.value = new Double(value);
	}

	public AMFDataItem(int value)
	{
		this((double)value);
	}

	public AMFDataItem(long value)
	{
		this((double)value);
	}

	public AMFDataItem(boolean value)
	{
		this.type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		if (value == null)
			this.type = DATA_TYPE_NULL;
		else
		{
			this.type = DATA_TYPE_DATE;
			this.value = value;
		}
	}

	public AMFDataItem(byte[] value)
	{
		if (value == null)
			this.type = DATA_TYPE_NULL;
		else
		{
			this.type = DATA_TYPE_BYTEARRAY;
			this.value = value;
		}
	}

	public AMFDataItem(ByteBuffer bb)
	{
		// Reads a whole value; if the value is not a scalar item, the parsed container is dropped
		// and this item becomes undefined.
		deserialize(bb);
	}

	public Object getValue()
	{
		return this.value;
	}

	public double doubleValue()
	{
		// Numbers, booleans (1 or 0), dates (epoch milliseconds) and numeric strings convert; any
		// other type, or a string that does not parse, gives 0.
		switch (this.type)
		{
			case DATA_TYPE_NUMBER:
				return ((Double)this.value).doubleValue();
			case DATA_TYPE_BOOLEAN:
				return ((Boolean)this.value).booleanValue() ? 1 : 0;
			case DATA_TYPE_DATE:
				return ((Date)this.value).getTime();
			case DATA_TYPE_STRING:
				try
				{
					return Double.parseDouble(((String)this.value).trim());
				}
				catch (Exception e)
				{
					return 0;
				}
		}
		return 0;
	}

	public long longValue()
	{
		return (long)doubleValue();
	}

	public int intValue()
	{
		// The double-to-int cast saturates at the int range and truncates toward zero, so 2.9
		// gives 2.
		return (int)doubleValue();
	}

	public short shortValue()
	{
		// The double goes to int first and is then narrowed, so 70000.0 gives 4464.
		return (short)doubleValue();
	}

	public byte byteValue()
	{
		return (byte)doubleValue();
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public boolean booleanValue()
	{
		// A string is true only for "true" in any letter case after trimming; dates, null and
		// other types give false.
		switch (this.type)
		{
			case DATA_TYPE_BOOLEAN:
				return ((Boolean)this.value).booleanValue();
			case DATA_TYPE_NUMBER:
				return ((Double)this.value).doubleValue() != 0;
			case DATA_TYPE_STRING:
				return Boolean.parseBoolean(((String)this.value).trim());
		}
		return false;
	}

	public void deserialize(ByteBuffer bb)
	{
		deserialize(bb, createContextDeserialize());
	}

	public void deserialize(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		AMFData data = deserializeInnerObject(bb, context);
		if (data instanceof AMFDataItem)
		{
			// Copies both type and value, so an XML or date item read here keeps its type.
			this.type = data.type;
			this.value = ((AMFDataItem)data).value;
		}
		else
			this.type = DATA_TYPE_UNDEFINED;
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
				serializeAMF0(out, context);
			else
				serializeAMF3(out, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(e.toString());
		}
	}

	private void serializeAMF0(DataOutputStream out, AMFDataContextSerialize context) throws java.io.IOException
	{
		switch (this.type)
		{
			case DATA_TYPE_NUMBER:
				out.write(AMF0_NUMBER);
				out.writeDouble(((Double)this.value).doubleValue());
				break;
			case DATA_TYPE_BOOLEAN:
				out.write(AMF0_BOOLEAN);
				out.write(((Boolean)this.value).booleanValue() ? 1 : 0);
				break;
			case DATA_TYPE_STRING:
			{
				byte[] bytes = ((String)this.value).getBytes(StandardCharsets.UTF_8);
				// Measured in UTF-8 bytes; above 65535 the 32-bit long-string form is used.
				if (bytes.length > 0xFFFF)
				{
					out.write(AMF0_LONG_STRING);
					out.writeInt(bytes.length);
				}
				else
				{
					out.write(AMF0_STRING);
					out.writeShort(bytes.length);
				}
				out.write(bytes);
				break;
			}
			case DATA_TYPE_DATE:
				out.write(AMF0_DATE);
				out.writeDouble(((Date)this.value).getTime());
				// The time zone field is always written as zero.
				out.writeShort(0);
				break;
			case DATA_TYPE_XML:
				out.write(AMF0_XML);
				writeUTF(out, (String)this.value, true);
				break;
			case DATA_TYPE_UNDEFINED:
				out.write(AMF0_UNDEFINED);
				break;
			case DATA_TYPE_BYTEARRAY:
			case DATA_TYPE_AMF3_XML:
				// no AMF0 form: switch to AMF3 for this value
				out.write(AMF0_AMF3);
				// Entering AMF3 clears the AMF3 tables, so this value is written with no
				// references to earlier AMF3 data.
				context.setObjectEncoding(3);
				serializeAMF3(out, context);
				context.setObjectEncoding(0);
				break;
			default:
				// DATA_TYPE_NULL and any type without a case here are written as AMF0 null.
				out.write(AMF0_NULL);
				break;
		}
	}

	private void serializeAMF3(DataOutputStream out, AMFDataContextSerialize context) throws java.io.IOException
	{
		switch (this.type)
		{
			case DATA_TYPE_NUMBER:
			{
				double dval = ((Double)this.value).doubleValue();
				// The integer form is used only for whole values in range that are not -0.0; the 1
				// / dval test tells -0.0 from 0.0. E.g. 5.0 becomes 0x04 0x05, while -0.0, 0.5,
				// NaN or 3e8 take the 8-byte double.
				if (dval == Math.rint(dval) && dval >= AMF3_INT_MIN && dval <= AMF3_INT_MAX && !(dval == 0 && 1 / dval < 0))
				{
					out.write(AMF3_INTEGER);
					AMF3Utils.serializeInt(out, (int)dval);
				}
				else
				{
					out.write(AMF3_NUMBER);
					out.writeDouble(dval);
				}
				break;
			}
			case DATA_TYPE_BOOLEAN:
				out.write(((Boolean)this.value).booleanValue() ? AMF3_TRUE : AMF3_FALSE);
				break;
			case DATA_TYPE_STRING:
				out.write(AMF3_STRING);
				context.writeString(out, (String)this.value);
				break;
			case DATA_TYPE_DATE:
			{
				out.write(AMF3_DATE);
				// Dates are tracked by instance identity: a repeat is written as index << 1, and a
				// first write as header 1 followed by the milliseconds.
				int code = context.getObjectReference(this);
				if (code >= 0)
					AMF3Utils.serializeInt(out, code << 1);
				else
				{
					AMF3Utils.serializeInt(out, 1);
					out.writeDouble(((Date)this.value).getTime());
				}
				break;
			}
			case DATA_TYPE_XML:
			case DATA_TYPE_AMF3_XML:
			case DATA_TYPE_BYTEARRAY:
			{
				out.write(this.type == DATA_TYPE_XML ? AMF3_XMLDOC : (this.type == DATA_TYPE_AMF3_XML ? AMF3_XML : AMF3_BYTEARRAY));
				int code = context.getObjectReference(this);
				if (code >= 0)
					AMF3Utils.serializeInt(out, code << 1);
				else
				{
					// Byte arrays are written as they are, while XML text is measured in UTF-8
					// bytes for the length header.
					byte[] bytes = this.type == DATA_TYPE_BYTEARRAY ? (byte[])this.value : ((String)this.value).getBytes(StandardCharsets.UTF_8);
					AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
					out.write(bytes);
				}
				break;
			}
			case DATA_TYPE_UNDEFINED:
				out.write(AMF3_UNDEFINED);
				break;
			default:
				out.write(AMF3_NULL);
				break;
		}
	}

	public String toString()
	{
		switch (this.type)
		{
			case DATA_TYPE_NULL:
			case DATA_TYPE_UNDEFINED:
				// Null and undefined give a null reference, not the text "null", and byte arrays
				// give their length.
				return null;
			case DATA_TYPE_BYTEARRAY:
				return String.valueOf(((byte[])this.value).length);
		}
		return this.value.toString();
	}
}
