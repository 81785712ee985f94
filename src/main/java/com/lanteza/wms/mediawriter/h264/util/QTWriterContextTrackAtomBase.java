/*
 * Serves as the base for sample table builders that store fixed-size rows in an in-memory block
 * and move each full block to the context's shared temp file. Subclasses fill rows in block,
 * advance currRow and count, and call flushBlock when the block is full; each saved block is
 * remembered by its data offset and size. getBlockCount and getBlock present the saved blocks in
 * order, followed by the partly filled in-memory block.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte block[] = null;
	protected int currRow = 0;
	protected int count = 0;
	
	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	
	public QTWriterContextTrackAtomBase(QTWriterContextTrack ctxTrack, int aRowsPerBlock, int aBytesPerRow)
	{
		track = ctxTrack;
		rowsPerBlock = aRowsPerBlock;
		bytesPerRow = aBytesPerRow;
		// One block holds rowsPerBlock rows of bytesPerRow bytes, e.g. 4096 * 8 = 32768 bytes.
		block = new byte[rowsPerBlock*bytesPerRow];
	}
	
	/**
	 * Records a block already present in the temp file at the given list position, without writing
	 * anything.
	 */
	public void insertBlock(int pos, String typeStr, long off, int size)
	{
		QTWriterTmpItem tmpItem = new QTWriterTmpItem(typeStr,off,size);
		savedBlocks.add(pos,tmpItem);
	}
	
	protected void flushBlock(byte[]buffer,String typeStr, int size)
	{
		try
		{
			byte[] typeStrBuf = new byte[8];
			// The header is 4 type bytes then a 4-byte size; typeStr must yield at least 4 bytes,
			// or the copy throws and the block is only logged, not saved.
			System.arraycopy(typeStr.getBytes(),0,typeStrBuf,0,4);
			BufferUtils.intToByteArray(size, typeStrBuf, 4, 4);

			long dataOffset = 0;
			
			RandomAccessFile tmpOut = track.getContext().getTmpOut();
			
			// Several tracks share the temp file, so the seek and both writes run under its lock,
			// keeping one block's header and data together at the end of the file.
			synchronized(tmpOut)
			{
				// write out type and size
				tmpOut.seek(tmpOut.length());
				tmpOut.write(typeStrBuf);
				
				// The recorded offset points past the 8-byte header, at the data itself.
				dataOffset = tmpOut.getFilePointer();
				
				// write out data
				tmpOut.write(buffer, 0, size);
				
				tmpOut.getFD().sync();
			}
			
			QTWriterTmpItem baTmpItem = new QTWriterTmpItem(typeStr,dataOffset,size);
			savedBlocks.add(baTmpItem);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(FileChunk.toString(32 + 75,"")+e.toString());
		}
		
	}

	protected byte[] getSavedBlock(int block)
	{
		byte blockData[] = null;
		
		// An index past the saved blocks returns null.
		if(block<savedBlocks.size())
		{
			QTWriterTmpItem tmpItem = savedBlocks.get(block);
			
			try
			{
				
				blockData = new byte[tmpItem.getSize()];
				
				RandomAccessFile tmpOut = track.getContext().getTmpOut();
				
				synchronized(tmpOut)
				{
					tmpOut.seek(tmpItem.getOffset());
					tmpOut.readFully(blockData);
				}
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(FileChunk.toString(338 / 56,"")+e.toString());
			}
					
		}
		
		return blockData;
	}
	
	/**
	 * Indices below the saved count read from the temp file; any higher index returns a copy of
	 * the in-memory rows, or null if there are none. Example: 2 saved blocks plus 10 rows of 8
	 * bytes give a block count of 3, and getBlock(2) returns 80 bytes.
	 */
	public byte[] getBlock(int block)
	{
		byte blockData[] = null;
		if(block<savedBlocks.size())
		{
			// from temp
			blockData = getSavedBlock(block);
		}
		else if(currRow > 0)
		{
			// from memory block
			blockData = new byte[currRow*bytesPerRow];
			System.arraycopy(this.block,0,blockData,0,currRow*bytesPerRow);
		}
		return blockData;
	}
	
	public int getBlockCount()
	{
		return savedBlocks.size() + ((currRow > 0) ? 1 : 0);
	}
	
	public int getItemCount()
	{
		return count;
	}
	
	
	
	
	/**
	 * Does nothing here; subclasses override it to write out their open row.
	 */
	public void flush()
	{
		
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}

}
