/*
 * Adds the write variant in which the array may be kept instead of copied.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteReference
{
	public void write(byte[] b, int off, int len, boolean byReference);
}
