/*
 * Contract that FasterByteArrayOutputStream fulfils: writes, size and reset, read-out as one
 * array, one MINA buffer or one buffer per block, and encryption in place.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

public interface IFasterByteArrayOutputStream
{
	public void write(byte[] b);
	public void write(byte[] b, int off, int len);
	public int size();
	public void reset();
	public byte[] toByteArray();
	public ByteBuffer toByteBuffer();
	public List<ByteBuffer> getBuffers();
	public void encrypt(IRTMPEncrypt encryptHandler, boolean skipFirstByte);
}
