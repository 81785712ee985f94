/*
 * Collects written bytes in a list of blocks kept in write order, and count tracks the total of
 * all of them. toByteArray and toByteBuffer join the blocks into one array, and getBuffers gives
 * one wrapper for each block. Copying writes fill arrays of blockSize bytes. A write by reference
 * appends the caller's array as its own block and drops the current copy block, so the next
 * copying write opens a new one after it. encrypt changes block contents in place, so it belongs
 * after the last write and before the blocks are read out. The padded write adds chunk separators
 * while it copies, and reset drops every block.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Output stream that keeps what is written as a list of blocks: copied bytes go into blocks of
 * blockSize bytes, and arrays written by reference are kept as they are (no copy), so that the
 * response can be sent block by block.
 */
public class FasterByteArrayOutputStream extends OutputStream implements IFasterByteArrayOutputStream, IFasterByteArrayWriteReference
{
	public static final int DEFAULT_BLOCKSIZE = 4096;

	/**
	 * A block is a slice of one array in which offset and len mark the written part; copy blocks
	 * start at offset 0 and their len grows as bytes arrive.
	 */
	class Block
	{
		byte[] buffer;
		int offset;
		int len;
		/**
		 * True while buffer is the caller's own array; encrypt clears it once the bytes have been
		 * copied.
		 */
		boolean byReference;

		Block(byte[] buffer, int offset, int len, boolean byReference)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.len = len;
			this.byReference = byReference;
		}
	}

	protected int blockSize = DEFAULT_BLOCKSIZE;
	protected List<Block> blocks = new ArrayList<Block>();
	protected Block currBlock = null;
	// total bytes written
	protected int count = 0;
	// write position in the current block
	protected int currPos = 0;

	public FasterByteArrayOutputStream()
	{
	}

	/**
	 * blockSize must be positive: zero makes the copy loop in write(byte[], int, int) spin with
	 * copyLen 0, and a negative size fails when the array is allocated.
	 */
	public FasterByteArrayOutputStream(int blockSize)
	{
		this.blockSize = blockSize;
	}

	@Override
	public void write(int b)
	{
		// A new block is needed before the first byte and again once the current block is full.
		if (currBlock == null || currPos >= currBlock.buffer.length)
			newBlock();
		currBlock.buffer[currPos++] = (byte)b;
		currBlock.len++;
		count++;
	}

	@Override
	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
		while (len > 0)
		{
			if (currBlock == null || currPos >= currBlock.buffer.length)
				newBlock();
			// Only what fits in the current block is copied. With blockSize 4096, 100 bytes
			// already in the block and 5000 to write, 3996 go here and the remaining 1004 go into
			// a new block on the next pass.
			int copyLen = Math.min(len, currBlock.buffer.length - currPos);
			System.arraycopy(b, off, currBlock.buffer, currPos, copyLen);
			currPos += copyLen;
			currBlock.len += copyLen;
			count += copyLen;
			off += copyLen;
			len -= copyLen;
		}
	}

	/**
	 * With byReference the array is kept, not copied: the caller must not change it afterwards.
	 */
	public void write(byte[] b, int off, int len, boolean byReference)
	{
		if (!byReference)
		{
			write(b, off, len);
			return;
		}
		if (len <= 0)
			return;

		blocks.add(new Block(b, off, len, true));
		count += len;
		// Dropping the current block keeps bytes in write order, because later copied bytes go
		// into a new block after this one; the unused tail of the old block is never read, since
		// every read goes by len.
		currBlock = null;
		currPos = 0;
	}

	/**
	 * Writes len bytes of buf with padValue put in front of every padPoint-th byte of the
	 * stream (counted from pos; none at pos 0): RTMP chunking, padValue being the one-byte
	 * continuation header and padPoint the chunk size.
	 *
	 * @return number of bytes written, pads included
	 */
	public int write(byte[] buf, int off, int len, int pos, byte padValue, int padPoint)
	{
		// A len of 0 writes nothing and returns 0, with no pad even when pos is on a boundary;
		// padPoint must be nonzero or the % throws ArithmeticException.
		int totCount = 0;
		int index = 0;
		int writeCount = len;
		while (writeCount > 0)
		{
			// Bytes left until the next boundary: with padPoint 128, pos 100 and len 60, the first
			// pass writes 28 bytes, the second pass writes the pad and then 32 bytes, and the
			// method returns 61.
			int chunkCount = padPoint - (pos % padPoint);
			// A pad goes out only when pos sits exactly on a boundary past the start. A call that
			// begins at pos 128 therefore writes the pad first.
			if (chunkCount == padPoint && pos > 0)
			{
				write(padValue);
				totCount++;
			}
			if (chunkCount > writeCount)
				chunkCount = writeCount;

			write(buf, off + index, chunkCount);

			index += chunkCount;
			pos += chunkCount;
			writeCount -= chunkCount;
			totCount += chunkCount;
		}
		return totCount;
	}

	private void newBlock()
	{
		// Copy blocks always start at offset 0 and get a fresh array, so nothing written earlier
		// is overwritten.
		currBlock = new Block(new byte[blockSize], 0, 0, false);
		currPos = 0;
		blocks.add(currBlock);
	}

	public int size()
	{
		return count;
	}

	public void reset()
	{
		blocks.clear();
		currBlock = null;
		currPos = 0;
		count = 0;
	}

	public byte[] toByteArray()
	{
		byte[] bytes = new byte[count];
		int pos = 0;
		for (Block block : blocks)
		{
			// Each block contributes only its len bytes from its offset, so the lens add up to
			// count and the array is filled exactly.
			System.arraycopy(block.buffer, block.offset, bytes, pos, block.len);
			pos += block.len;
		}
		return bytes;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	/**
	 * One buffer a block, each ready to be read.
	 */
	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
		for (Block block : blocks)
			buffers.add(ByteBuffer.wrap(block.buffer, block.offset, block.len));
		return buffers;
	}

	/**
	 * Encrypts the written bytes in place, in order, with the stream cipher; with skipFirstByte the
	 * first byte (the tunnel's session byte that goes in front of the RTMP data) stays as it is.
	 * Blocks written by reference are copied first so that the caller's arrays stay unchanged.
	 */
	public void encrypt(IRTMPEncrypt encryptHandler, boolean skipFirstByte)
	{
		// skip counts how many leading bytes of the whole stream must still stay unencrypted as
		// the loop moves across blocks.
		int skip = skipFirstByte ? 1 : 0;
		for (Block block : blocks)
		{
			if (block.byReference)
			{
				byte[] copy = new byte[block.len];
				System.arraycopy(block.buffer, block.offset, copy, 0, block.len);
				block.buffer = copy;
				block.offset = 0;
				block.byReference = false;
			}
			// The skipped byte comes off the first block that has any bytes; for every later block
			// skip is already 0, so the whole block is encrypted.
			int encOffset = block.offset + Math.min(skip, block.len);
			int encLen = block.len - Math.min(skip, block.len);
			skip -= Math.min(skip, block.len);
			if (encLen > 0)
				encryptHandler.encrypt(block.buffer, encOffset, encLen);
		}
	}
}
