/*
 * Gives two separate lists of MINA buffers through getBeforeBlocks and getAfterBlocks.
 */
package com.lanteza.util;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

public interface IFasterByteArrayDynamicStreaming
{
	public List<ByteBuffer> getBeforeBlocks();
	public List<ByteBuffer> getAfterBlocks();
}
