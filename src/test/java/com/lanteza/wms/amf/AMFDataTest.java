/*
 * Round-trips AMF command lists through AMFDataList, AMFDataItem and AMF3Utils. It covers every
 * value type in AMF0 and under AMF3 switches, AMF3 object references, byte arrays and mixed
 * arrays. It also covers AMF0 references and long and undefined values, built by hand with
 * DataOutputStream, decoding that stops at a length or count running past the data, and AMF3
 * integers of one to four bytes.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

import org.junit.Test;

public class AMFDataTest
{
	private static AMFDataList commandWithEachType()
	{
		AMFDataList list = new AMFDataList();
		list.add("method");
		list.add(2.5);
		list.add(true);
		list.add(new Date(1234567890123L));
		list.add(new AMFDataItem());
		AMFDataObj obj = new AMFDataObj();
		obj.put("key", "first value");
		obj.put("count", 7);
		obj.put("negative", -1);
		// 2^32 lies outside the int range, so it checks that getLong keeps the whole value.
		obj.put("big", 4294967296.0);
		list.add(obj);
		AMFDataArray array = new AMFDataArray();
		array.add(1);
		array.add("two");
		list.add(array);
		return list;
	}

	private static void assertEachType(AMFDataList list)
	{
		assertEquals(7, list.size());
		assertEquals("method", list.getString(0));
		assertEquals(2.5, list.getDouble(1), 0);
		assertTrue(list.getBoolean(2));
		assertEquals(1234567890123L, list.getDate(3).getTime());
		assertEquals(AMFData.DATA_TYPE_NULL, list.getType(4));
		AMFDataObj obj = list.getObject(5);
		assertEquals("first value", obj.getString("key"));
		assertEquals(7, obj.getInt("count"));
		assertEquals(-1, obj.getInt("negative"));
		assertEquals(4294967296L, obj.getLong("big"));
		// Keys come back in insertion order.
		assertEquals("key", obj.getKey(0));
		AMFDataArray array = (AMFDataArray)list.get(6);
		assertEquals(2, array.size());
		assertEquals("two", array.get(1).toString());
	}

	@Test
	public void roundTripsEachTypeInAMF0AndWithTheAMF3Switch()
	{
		byte[] amf0 = commandWithEachType().serialize(0);
		// The list's first value is the string "method", so the first byte is the string marker.
		assertEquals(AMFData.AMF0_STRING, amf0[0]);
		assertEachType(new AMFDataList(amf0));

		// target encoding AMF3: simple values stay AMF0, object and array switch (0x11)
		byte[] amf3 = commandWithEachType().serialize(3);
		assertEquals(AMFData.AMF0_STRING, amf3[0]);
		int switches = 0;
		// Counts switch markers that are followed by an object or array marker; only the object
		// and the array at positions 5 and 6 should switch.
		for (int i = 0; i < amf3.length - 1; i++)
		{
			if (amf3[i] == AMFData.AMF0_AMF3 && (amf3[i + 1] == AMFData.AMF3_OBJECT || amf3[i + 1] == AMFData.AMF3_ARRAY))
				switches++;
		}
		assertEquals(2, switches);
		assertEachType(new AMFDataList(amf3));
	}

	@Test
	public void amf3KeepsReferencesByteArraysAndMixedArrays()
	{
		AMFDataObj shared = new AMFDataObj();
		shared.put("name", "shared");
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("0", "zero");
		mixed.put("1", "one");
		mixed.put("name", "shared");
		mixed.put("first", shared);
		mixed.put("second", shared);
		mixed.put("bytes", new AMFDataByteArray(new byte[] {1, 2, 3}));
		AMFDataList list = new AMFDataList();
		list.add(mixed);
		list.add(shared);

		AMFDataList decoded = new AMFDataList(list.serialize(3));
		AMFDataMixedArray mixedOut = (AMFDataMixedArray)decoded.get(0);
		assertEquals(AMFData.DATA_TYPE_MIXED_ARRAY, mixedOut.getType());
		assertEquals("zero", mixedOut.getString("0"));
		assertEquals("one", mixedOut.getString("1"));
		assertEquals("shared", mixedOut.getString("name"));
		AMFDataObj first = mixedOut.getObject("first");
		assertEquals("shared", first.getString("name"));
		// The second field decodes to the very same instance through the AMF3 object reference.
		assertSame(first, mixedOut.getObject("second"));
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[])((AMFDataItem)mixedOut.get("bytes")).getValue());
		// The byte array keeps its own type and does not become a generic item.
		assertTrue(mixedOut.get("bytes") instanceof AMFDataByteArray);

		// the list's second item is written once per AMF3 switch, with its own reference table
		assertEquals("shared", ((AMFDataObj)decoded.get(1)).getString("name"));
	}

	@Test
	public void amf0ReadsReferencesAndLongStrings() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Object with key "k" set to 1, ended by an empty key and the end marker.
		out.write(AMFData.AMF0_OBJECT);
		out.writeUTF("k");
		out.write(AMFData.AMF0_NUMBER);
		out.writeDouble(1);
		out.writeShort(0);
		out.write(AMFData.AMF0_OBJECT_END);
		// Reference 0 points back to the first object, so both list entries are the same instance.
		out.write(AMFData.AMF0_REFERENCE);
		out.writeShort(0);
		// A long string carries a 4-byte length, here 3.
		out.write(AMFData.AMF0_LONG_STRING);
		out.writeInt(3);
		out.write("abc".getBytes());
		out.write(AMFData.AMF0_UNDEFINED);

		AMFDataList list = new AMFDataList(bytes.toByteArray());
		assertEquals(4, list.size());
		assertSame(list.get(0), list.get(1));
		assertEquals("abc", list.getString(2));
		assertEquals(AMFData.DATA_TYPE_UNDEFINED, list.getType(3));
		// An undefined value reads as a null string.
		assertNull(list.getString(3));

		// strings past 64K are written as long strings
		StringBuffer buffer = new StringBuffer();
		// Stops at 65540 characters, the first multiple of 10 above 0xFFFF, which is more than a
		// 16-bit length can express.
		while (buffer.length() <= 0xFFFF)
			buffer.append("0123456789");
		AMFDataItem longString = new AMFDataItem(buffer.toString());
		byte[] written = longString.serialize();
		assertEquals(AMFData.AMF0_LONG_STRING, written[0]);
		assertEquals(buffer.toString(), new AMFDataList(written).getString(0));
	}

	/**
	 * The timeout fails the test rather than letting a decoder that trusts the count run on.
	 */
	@Test(timeout = 10000)
	public void aLengthOrCountPastTheMessageEndStopsTheDecoding() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(AMFData.AMF0_STRING);
		out.writeUTF("a");
		out.write(AMFData.AMF0_LONG_STRING);
		// A length of Integer.MAX_VALUE with only 3 bytes behind it: decoding keeps just the first
		// value.
		out.writeInt(Integer.MAX_VALUE);
		out.write("abc".getBytes());
		AMFDataList list = new AMFDataList(bytes.toByteArray());
		assertEquals(1, list.size());
		assertEquals("a", list.getString(0));

		// The same DataOutputStream writes into the emptied buffer.
		bytes.reset();
		out.write(AMFData.AMF0_ARRAY);
		// An array count of Integer.MAX_VALUE with a single number behind it decodes as an array
		// of 1.
		out.writeInt(Integer.MAX_VALUE);
		out.write(AMFData.AMF0_NUMBER);
		out.writeDouble(1);
		AMFDataArray array = (AMFDataArray)new AMFDataList(bytes.toByteArray()).get(0);
		assertEquals(1, array.size());
	}

	@Test
	public void amf3IntegersUseOneToFourBytes() throws Exception
	{
		int[] values = {0, 0x7F, 0x80, 0x3FFF, 0x4000, 0x1FFFFF, 0x200000, 0x1FFFFFFF};
		// 7 bits fit in each of the first three bytes and 8 in the fourth: 0x7F fits in 1 byte,
		// 0x3FFF in 2, 0x1FFFFF in 3 and 0x1FFFFFFF, the 29-bit maximum, in 4.
		int[] lengths = {1, 1, 2, 2, 3, 3, 4, 4};
		for (int i = 0; i < values.length; i++)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			AMF3Utils.serializeInt(new DataOutputStream(bytes), values[i]);
			assertEquals(lengths[i], bytes.size());
			assertEquals(values[i], AMF3Utils.deserializeInt(ByteBuffer.wrap(bytes.toByteArray())));
		}
	}
}
