/*
 * Byte array item that the AMF3 reader creates for ByteArray values.
 */
package com.lanteza.wms.amf;

/**
 * An AMF3 ByteArray value.
 */
public class AMFDataByteArray extends AMFDataItem
{
	public AMFDataByteArray(byte[] value)
	{
		super(value);
	}
}
