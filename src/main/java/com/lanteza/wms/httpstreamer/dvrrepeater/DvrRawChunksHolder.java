/*
 * Holds a list of DvrRawChunkBlock and writes it as a version byte 1, an int count, then each
 * block as an int length followed by that block's bytes. A null or empty list still writes the
 * version and a count of 0, with a warning. Two blocks of 17 and 25 bytes give 1 + 4 + (4 + 17) +
 * (4 + 25) = 55 bytes. deserialize reads the same layout and appends blocks to the current list.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> logClass = DvrRawChunksHolder.class;

	/**
	 * setBlockList can replace this list with null, which getNumberChunks reports as 0 chunks.
	 */
	private List<DvrRawChunkBlock> blockList = new ArrayList<DvrRawChunkBlock>();

	public void addChunk(DvrRawChunkBlock chunk)
	{
		blockList.add(chunk);
	}

	public List<DvrRawChunkBlock> getBlockList()
	{
		return blockList;
	}
	
	
	public void setBlockList(List<DvrRawChunkBlock> blockList)
	{
		this.blockList = blockList;
	}
	
	public int getNumberChunks()
	{
		if (blockList == null)
			return 0;
		
		return blockList.size();
	}

	public void serialize(DataOutputStream out)
	{
		try
		{
			if (blockList != null && !blockList.isEmpty())
			{
				out.writeByte(1);	//payload version
				out.writeInt(blockList.size());
				Iterator<DvrRawChunkBlock> iter = blockList.iterator();
				while(iter.hasNext())
				{
					DvrRawChunkBlock p = iter.next();							
					byte[] bytes = p.serialize();
					if (bytes != null && bytes.length > 0)
					{
						out.writeInt(bytes.length);
						out.write(bytes);
					}
					else
					{
						// A block that serializes to nothing is written as length 0 and skipped
						// when read, so fewer blocks can come back than the count says.
						out.writeInt(0);
					}
				}
			}
			else
			{
				out.writeByte(1);	//payload version
				out.writeInt(0);
				WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("",3) + blockList);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(-27,"") + e.toString());
			e.printStackTrace();
		}
	}
	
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
			bb.get(); //payload version
			int length = bb.getInt();
			if (length > 0)
			{
				// Each pass consumes one length prefix and, when it is positive, that many bytes.
				for(int i=0;i<length;i++)
				{
					// length of the serialized block
					int dataLength = bb.getInt();
					if (dataLength > 0)
					{
						if (dataLength > bb.remaining())
							throw new BufferUnderflowException();
						byte[] bytes = new byte[dataLength];
						bb.get(bytes, 0, dataLength);
						DvrRawChunkBlock p = new DvrRawChunkBlock();
						p.deserialize(bytes);
						// Appends to the existing list rather than replacing it, so deserializing
						// into a non-empty holder adds to its contents.
						this.addChunk(p);
					}
				}
			}
		}
		catch(Exception e)
		{
			// On failure, blocks read before the error stay in the list.
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("",531) + bb.capacity() + "" + bb.position() + Base64.getChars("",1575) + e.toString());
			e.printStackTrace();
		}
	}

}
