/*
 * Base type of the AMF value tree and the entry point for reading it. deserializeInnerObject reads
 * one marker and dispatches on the context's current encoding to AMF0 or AMF3 parsing. That
 * parsing creates items, objects and arrays, which call back into it for their members. An AMF0
 * switch marker flips the shared deserialize context to AMF3 for exactly one value and then back.
 * Writing goes through each subclass's serialize(out, context), and the byte-array helpers here
 * build a context and collect the output.
 */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_TYPED_OBJECT = 16;
	public static final int DATA_TYPE_BYTEARRAY = 33;
	public static final int DATA_TYPE_AMF3_XML = 34;

	// AMF0 markers
	public static final int AMF0_NUMBER = 0x00;
	public static final int AMF0_BOOLEAN = 0x01;
	public static final int AMF0_STRING = 0x02;
	public static final int AMF0_OBJECT = 0x03;
	public static final int AMF0_NULL = 0x05;
	public static final int AMF0_UNDEFINED = 0x06;
	public static final int AMF0_REFERENCE = 0x07;
	public static final int AMF0_MIXED_ARRAY = 0x08;
	public static final int AMF0_OBJECT_END = 0x09;
	public static final int AMF0_ARRAY = 0x0A;
	public static final int AMF0_DATE = 0x0B;
	public static final int AMF0_LONG_STRING = 0x0C;
	public static final int AMF0_UNSUPPORTED = 0x0D;
	public static final int AMF0_XML = 0x0F;
	public static final int AMF0_TYPED_OBJECT = 0x10;
	public static final int AMF0_AMF3 = 0x11;

	// AMF3 markers
	public static final int AMF3_UNDEFINED = 0x00;
	public static final int AMF3_NULL = 0x01;
	public static final int AMF3_FALSE = 0x02;
	public static final int AMF3_TRUE = 0x03;
	public static final int AMF3_INTEGER = 0x04;
	public static final int AMF3_NUMBER = 0x05;
	public static final int AMF3_STRING = 0x06;
	public static final int AMF3_XMLDOC = 0x07;
	public static final int AMF3_DATE = 0x08;
	public static final int AMF3_ARRAY = 0x09;
	public static final int AMF3_OBJECT = 0x0A;
	public static final int AMF3_XML = 0x0B;
	public static final int AMF3_BYTEARRAY = 0x0C;

	/**
	 * Internal DATA_TYPE_ code, set by subclass constructors or by the parser; every serializer
	 * switches on it to choose the wire form.
	 */
	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return this.type;
	}

	public abstract Object getValue();

	public abstract void deserialize(ByteBuffer bb);

	public abstract void deserialize(ByteBuffer bb, AMFDataContextDeserialize context);

	public abstract void serialize(DataOutputStream out);

	public abstract void serialize(DataOutputStream out, int objectEncoding);

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize context);

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int objectEncoding)
	{
		return serialize(createContextSerialize(objectEncoding));
	}

	/**
	 * All byte-array serialize overloads end here; the subclasses catch and log write errors, so
	 * the array holds whatever was written up to that point.
	 */
	public byte[] serialize(AMFDataContextSerialize context)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		serialize(out, context);
		return baos.toByteArray();
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * Values are written as AMF0; objectEncoding (0 or 3) is the encoding that complex values switch to.
	 */
	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		AMFDataContextSerialize context = new AMFDataContextSerialize();
		context.setObjectEncoding(0);
		context.setTargetEncoding(objectEncoding);
		return context;
	}

	/**
	 * True if the value is one that is written as AMF3 (after an AMF0 switch marker) when the target encoding is AMF3.
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		if (data == null)
			return false;
		// Only containers, byte arrays and AMF3 XML are listed; numbers, strings, booleans and
		// dates give false.
		switch (data.getType())
		{
			case DATA_TYPE_OBJECT:
			case DATA_TYPE_TYPED_OBJECT:
			case DATA_TYPE_MIXED_ARRAY:
			case DATA_TYPE_ARRAY:
			case DATA_TYPE_BYTEARRAY:
			case DATA_TYPE_AMF3_XML:
				return true;
		}
		return false;
	}

	/**
	 * Reads one value (marker and body) in the context's current encoding.
	 */
	public static AMFData deserializeInnerObject(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		// Callers must accept null here; the AMF0 object reader treats it as the end of the
		// object.
		if (!bb.hasRemaining())
			return null;
		if (context.isAMF0())
			return deserializeAMF0(bb, context);
		return deserializeAMF3(bb, context);
	}

	private static AMFData deserializeAMF0(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		// Masked to 0..255 so the byte compares equal to the int marker constants.
		int marker = bb.get() & 0xFF;
		switch (marker)
		{
			case AMF0_NUMBER:
				return new AMFDataItem(bb.getDouble());
			case AMF0_BOOLEAN:
				return new AMFDataItem(bb.get() != 0);
			case AMF0_STRING:
				// Short strings carry an unsigned 16-bit byte length, so at most 65535 bytes.
				return new AMFDataItem(readUTF(bb, bb.getShort() & 0xFFFF));
			case AMF0_LONG_STRING:
				// Long strings carry a 32-bit length; a negative length reads as "" in readUTF.
				return new AMFDataItem(readUTF(bb, bb.getInt()));
			case AMF0_XML:
			{
				AMFDataItem item = new AMFDataItem(readUTF(bb, bb.getInt()));
				item.type = DATA_TYPE_XML;
				return item;
			}
			case AMF0_NULL:
				return new AMFDataItem();
			case AMF0_UNDEFINED:
			case AMF0_UNSUPPORTED:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = DATA_TYPE_UNDEFINED;
				return item;
			}
			case AMF0_DATE:
			{
				// Milliseconds since the epoch as a double, then a 16-bit time zone field that is
				// read and dropped; the cast drops any fractional millisecond.
				double time = bb.getDouble();
				bb.getShort();
				return new AMFDataItem(new Date((long)time));
			}
			case AMF0_OBJECT:
			case AMF0_TYPED_OBJECT:
			{
				AMFDataObj obj = new AMFDataObj();
				// Typed objects carry their class name before the members; both kinds then use the
				// same member reader.
				if (marker == AMF0_TYPED_OBJECT)
					obj.setClassName(readUTF(bb, bb.getShort() & 0xFFFF));
				obj.deserialize(bb, context);
				return obj;
			}
			case AMF0_MIXED_ARRAY:
				return new AMFDataMixedArray(bb, context);
			case AMF0_ARRAY:
				return new AMFDataArray(bb, context);
			case AMF0_REFERENCE:
				// Index into the AMF0 object table, which containers fill as they start, so a
				// container can refer to itself; an unknown index gives null.
				return context.getObject(bb.getShort() & 0xFFFF);
			case AMF0_AMF3:
			{
				// Entering AMF3 clears the AMF3 string, object and traits tables, so each switched
				// value starts with empty tables; AMF0 reading resumes after that one value.
				context.setObjectEncoding(3);
				AMFData value = deserializeAMF3(bb, context);
				context.setObjectEncoding(0);
				return value;
			}
		}
		// An unknown marker gives null after consuming only the marker byte.
		return null;
	}

	private static AMFData deserializeAMF3(ByteBuffer bb, AMFDataContextDeserialize context)
	{
		int marker = bb.get() & 0xFF;
		switch (marker)
		{
			case AMF3_UNDEFINED:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = DATA_TYPE_UNDEFINED;
				return item;
			}
			case AMF3_NULL:
				return new AMFDataItem();
			case AMF3_FALSE:
				return new AMFDataItem(false);
			case AMF3_TRUE:
				return new AMFDataItem(true);
			case AMF3_INTEGER:
			{
				// Bit 28 is the sign of the 29-bit value, so it is extended into the top three
				// bits; e.g. 0x1FFFFFFF becomes 0xFFFFFFFF, which is -1.
				int value = AMF3Utils.deserializeInt(bb);
				// 29 bit signed
				if ((value & 0x10000000) != 0)
					value |= 0xE0000000;
				return new AMFDataItem((double)value);
			}
			case AMF3_NUMBER:
				return new AMFDataItem(bb.getDouble());
			case AMF3_STRING:
				return new AMFDataItem(AMF3Utils.deserializeString(bb, context));
			case AMF3_XMLDOC:
			case AMF3_XML:
			{
				// Low bit 0 means the rest is an index into the AMF3 object table; low bit 1 means
				// the rest is the inline UTF-8 byte length.
				int code = AMF3Utils.deserializeInt(bb);
				AMFData ref = null;
				if ((code & 1) == 0)
					ref = context.getObject(code >> 1);
				else
				{
					AMFDataItem item = new AMFDataItem(readUTF(bb, code >> 1));
					// Keeps track of which AMF3 marker was read, so AMFDataItem.serializeAMF3
					// writes the same marker back.
					item.type = marker == AMF3_XML ? DATA_TYPE_AMF3_XML : DATA_TYPE_XML;
					context.addObject(item);
					ref = item;
				}
				return ref;
			}
			case AMF3_DATE:
			{
				int code = AMF3Utils.deserializeInt(bb);
				if ((code & 1) == 0)
					return context.getObject(code >> 1);
				// An inline date has no length, so the header is only the flag, followed by a
				// double of milliseconds.
				AMFDataItem item = new AMFDataItem(new Date((long)bb.getDouble()));
				context.addObject(item);
				return item;
			}
			case AMF3_BYTEARRAY:
			{
				int code = AMF3Utils.deserializeInt(bb);
				if ((code & 1) == 0)
					return context.getObject(code >> 1);
				// Checked before allocating, so a corrupt length fails without a large allocation.
				if ((code >> 1) > bb.remaining())
					throw new BufferUnderflowException();
				byte[] data = new byte[code >> 1];
				bb.get(data);
				AMFDataByteArray item = new AMFDataByteArray(data);
				context.addObject(item);
				return item;
			}
			case AMF3_ARRAY:
			{
				int code = AMF3Utils.deserializeInt(bb);
				if ((code & 1) == 0)
					return context.getObject(code >> 1);
				// Hands the header that was already read to the container, so it is not read
				// twice; clearIntData consumes it.
				context.setIntData(code);
				// an empty first key means there is no associative part
				if (bb.hasRemaining() && bb.get(bb.position()) == 0x01)
					return new AMFDataArray(bb, context);
				return new AMFDataMixedArray(bb, context);
			}
			case AMF3_OBJECT:
			{
				int code = AMF3Utils.deserializeInt(bb);
				if ((code & 1) == 0)
					return context.getObject(code >> 1);
				// Same header handoff as for arrays; AMFDataObj reads the traits bits from this
				// value.
				context.setIntData(code);
				AMFDataObj obj = new AMFDataObj();
				obj.deserialize(bb, context);
				return obj;
			}
		}
		return null;
	}

	protected static String readUTF(ByteBuffer bb, int len)
	{
		// A zero or negative length gives "" without reading.
		if (len <= 0)
			return "";
		// Rejecting lengths beyond the buffer before allocating keeps a bad length from creating a
		// huge array.
		if (len > bb.remaining())
			throw new BufferUnderflowException();
		byte[] bytes = new byte[len];
		bb.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	protected static void writeUTF(DataOutputStream out, String str, boolean longString) throws java.io.IOException
	{
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		// The length counts UTF-8 bytes, and the 16-bit form keeps only the low 16 bits, so
		// callers pass longString for anything over 65535 bytes.
		if (longString)
			out.writeInt(bytes.length);
		else
			out.writeShort(bytes.length);
		out.write(bytes);
	}

	public abstract String toString();
}
