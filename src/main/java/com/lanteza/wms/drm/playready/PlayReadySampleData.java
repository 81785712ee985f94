/*
 * Gathers per-sample encryption metadata into buffers of 2048 bytes and exposes them as packet
 * fragments. The metadata comes from PlayReadyEncryptionResult objects or from sample info read
 * through a track atom. Each add appends to the current buffer; when the next entry would not fit,
 * the buffer is closed into a fragment and a new one is started. flush must run after the last
 * add, or the partly filled buffer is missing from getFragments and getSize.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

public class PlayReadySampleData
{
	public static final int PLAYREADY_BUFFERSIZE = 2048;
	
	private List<PacketFragment> 	fragments = new ArrayList<PacketFragment>();
	private int 					count = 0;
	/**
	 * Counts only the bytes of closed fragments, so it lags until flush.
	 */
	private int 					size = 0;
	/**
	 * Counts the entries that carry a sub-sample table; isSubSamples is true if there is at least
	 * one.
	 */
	private int 					subSampleCount = 0;
	
	private byte[] buffer = null;
	private int bufferLength = 0;
	
	private int ivLen = 16;
	private byte[] keyId = null;
	private int algorithmId = 1;
	
	public PlayReadySampleData()
	{
	}
	
	public List<PacketFragment> getFragments()
	{
		return fragments;
	}

	public int getSize()
	{
		return size;
	}

	public int getCount()
	{
		return count;
	}
	
	public boolean isSubSamples()
	{
		return(subSampleCount > 0);
	}
	
	public void flush()
	{
		if (bufferLength > 0)
		{
			// After this the buffer is null, so the next add allocates a fresh buffer rather than
			// appending to the flushed one.
			fragments.add(new PacketFragment(buffer,0,bufferLength));
			size+=bufferLength;
		}
		
		buffer=null;
		bufferLength=0;
	}
	
	public void add(PlayReadyEncryptionResult pres)
	{
		int resSize = pres.getSize();
		
		// For example, with bufferLength 2040 and a 24-byte entry, 2064 > 2048, so a 2040-byte
		// fragment is closed and the entry goes to offset 0 of a new buffer.
		if(buffer == null || (bufferLength + resSize) > PLAYREADY_BUFFERSIZE)
		{
			if(buffer != null)
			{
				fragments.add(new PacketFragment(buffer, 0, bufferLength));
				size+=bufferLength;
			}
	
			buffer = new byte[PLAYREADY_BUFFERSIZE];
			bufferLength = 0;
		}
		
		pres.getBytes(buffer, bufferLength);
		bufferLength+=resSize;
		count++;
		
		if(pres.isSubSampleInfo())
			subSampleCount++;
	}
	
	public void add(IRandomAccessReader inputFile,QTAtomtrak atomtrak, long objectNumber)
	{
		PlayReadySampleInfo info = atomtrak.getPlayReadySampleInfo(inputFile, objectNumber);
		// When the track yields no sample info, nothing is written and count does not change.
		if (info != null)
		{
			int infoSize = info.getSize();
			
			if(buffer == null || (bufferLength + infoSize) > PLAYREADY_BUFFERSIZE)
			{
				if(buffer != null)
				{
					fragments.add(new PacketFragment(buffer, 0, bufferLength));
					size+=bufferLength;
				}
		
				buffer = new byte[PLAYREADY_BUFFERSIZE];
				bufferLength = 0;
			}
			
			info.getBytes(buffer, bufferLength);
			bufferLength+=infoSize;
			count++;
			
			if(info.isSubSampleInfo())
				subSampleCount++;
		}
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}	
}
