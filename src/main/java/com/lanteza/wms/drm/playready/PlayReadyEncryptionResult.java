/*
 * Collects the encryption metadata for one sample: an optional IV followed by an optional table of
 * (clear size, encrypted size) pairs. addSegment builds the table, and getBytes writes the bytes.
 * getSize reports the same layout, so a caller can reserve exactly that many bytes before calling
 * getBytes.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;

public class PlayReadyEncryptionResult 
{
	/**
	 * Rows of {clearSize, encryptedSize}; the first addSegment allocates room for 12 rows, and
	 * segmentCount tells how many are in use.
	 */
	private int[][] segments = null;
	private int segmentCount = 0;
	private byte[] iv = null;
	private PacketFragmentList fragments = new PacketFragmentList();
	
	public boolean isSubSampleInfo()
	{
		return segmentCount > 0;
	}
	
	public int getSize()
	{
		// For example, an 8-byte IV with 3 segments gives 8 + 2 + 3*6 = 28 bytes; with no IV and
		// no segments it is 0.
		return (iv==null ? 0 : iv.length) + (segmentCount>0 ? 2+(6*segmentCount) : 0);
	}
	
	public void getBytes(byte[] buf, int offset)
	{
		int p = 0;
		
		if (iv != null)
		{
			System.arraycopy(iv, 0, buf, offset+p, iv.length);
			p += iv.length;
		}

		if (segmentCount > 0)
		{
			// The table is a 2-byte entry count, then a 2-byte clear size and a 4-byte encrypted
			// size for each entry.
			BufferUtils.intToByteArray(segmentCount, buf, offset+p, 2);
			p += 2;
			
			for(int i = 0; i < segmentCount; i++)
			{
				BufferUtils.intToByteArray(segments[i][0], buf, offset+p, 2);	// clear size
				p += 2;
				BufferUtils.intToByteArray(segments[i][1], buf, offset+p, 4);	// encrypted size
				p += 4;
			}
		}
	}
	
	public void addSegment(int clearSize, int encryptedSize)
	{
		if (segments == null)
			segments = new int[12][];
		
		boolean b_new = true;
		
		// While the previous row has no encrypted bytes, its sizes are added to instead of
		// starting a row: (5,0) then (3,100) becomes one row (8,100), and a later (2,0) starts a
		// new row.
		if (segmentCount > 0 && segments[segmentCount-1][1] == 0)
		{
			segments[segmentCount-1][0]+=clearSize;
			segments[segmentCount-1][1]+=encryptedSize;
			b_new=false;
		}		

		if(b_new)
		{
			segments[segmentCount] = new int[2];
			segments[segmentCount][0]=clearSize;
			segments[segmentCount][1]=encryptedSize;
			segmentCount++;
		}
	}

	/**
	 * Sums the clear and encrypted bytes over all rows, which is the sample length the table
	 * describes.
	 */
	public int getSegmentTotal()
	{
		int total = 0;
		for(int i = 0; i < segmentCount; i++)
			total += segments[i][0]+segments[i][1];
		return total;
	}
	
	public PacketFragmentList getFragments()
	{
		return fragments;
	}
	
	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}	
}
