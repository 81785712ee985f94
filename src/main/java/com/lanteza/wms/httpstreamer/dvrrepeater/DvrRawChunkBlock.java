/*
 * Holds one DvrChunk with its index and type, and writes or reads it as a version byte 1, an int
 * index, an int type, an int length and the chunk's serialized bytes. serialize writes nothing and
 * only warns when the index or type is negative or the chunk is null, so the byte form is then
 * empty. deserialize reads the same layout, and a length of 0 leaves chunk null. Errors on either
 * side are logged, not thrown, so a partly read block keeps whatever fields were already set.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;

	/**
	 * -1 marks an unset index or type; serialize refuses to write a block with either still
	 * negative.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk;
	
	public int getIndex()
	{
		return index;
	}
	
	public int getType()
	{
		return type;
	}
	
	public DvrChunk getChunk()
	{
		return chunk;
	}

	public DvrRawChunkBlock()
	{
	}

	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}
	public void serialize(DataOutputStream out)
	{
		try
		{
			if (index >= 0 && type >= 0 && chunk != null)
			{
				out.writeByte(1);
				out.writeInt(index);
				out.writeInt(type);
				byte[] bytes = chunk.serialize(false);
				if (bytes != null && bytes.length > 0)
				{
					out.writeInt(bytes.length);
					out.write(bytes);
				}
				else
				{
					// A chunk that serializes to nothing is written with length 0, which
					// deserialize reads back as no chunk.
					out.writeInt(0);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(-80,"") + index + FileChunk.toString(180,"") + type + FileChunk.toString(1755,"") + chunk);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("",783) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * May return an empty or partly written array, since the stream overload only logs its
	 * failures.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(outputStream);
		serialize(out);
		return outputStream.toByteArray();
	}

	public void deserialize(byte[] bytes)
	{
		deserialize(ByteBuffer.wrap(bytes));
	}

	public void deserialize(ByteBuffer bb)
	{
		try
		{
			// The version byte is read but not checked.
			bb.get(); //payload version
			index = bb.getInt();
			type = bb.getInt();
			int length = bb.getInt();
			if (length > 0)
			{
				// Rejects a length larger than the remaining bytes before allocating an array of
				// that size.
				if (length > bb.remaining())
					throw new BufferUnderflowException();
				byte[] bytes = new byte[length];
				bb.get(bytes, 0, length);
				
				chunk = new DvrChunk(); 
				chunk.deserialize(bytes);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("",-36) + bb.capacity() + "" + bb.position() + FileChunk.toString(206,"") + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.toString(2,""), index, type,  chunk);
	}

}
