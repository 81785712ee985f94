/*
 * A keyed cipher applied in place to a byte range.
 */
package com.lanteza.wms.request;

public interface IRTMPEncrypt
{
	public void setKey(byte[] key, int offset, int length);

	public void encrypt(byte[] data, int offset, int length);
}
