/*
 * Reads a list of fragments, each a backing buffer with an offset and length, as one continuous
 * stream of totalLen bytes. getByte, skip and get share one cursor made of fragmentIndex,
 * bufferPos and bytesRead. getByte loads the next non-empty fragment when the current one is used
 * up. trim is a separate static step that shortens a fragment list to a data length.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments = null;
	
	/**
	 * -1 means no fragment is loaded yet, so the first getByte advances to fragment 0.
	 */
	private int fragmentIndex = -1;
	private int bufferPos = 0;
	private int bytesRead = 0;
	private byte[] buffer = null;
	private int bufferOffset = 0;
	private int bufferLen = 0;
	private int totalLen = 0;
	
	public PacketFragmentListReader(List<IPacketFragment> fragments, int totalLen)
	{
		this.fragments = fragments;
		this.totalLen = totalLen;
	}
	
	/**
	 * Shortens the list in place to dataLength bytes. Fragments that fit whole are kept, the one
	 * crossing the limit is cut with setLen, and later ones are removed. For lengths 4, 4, 4 and
	 * dataLength 6 the result is 4, 2. Removals are applied after the loop because removing inside
	 * the for-each would break the iteration.
	 */
	public static void trim(List<IPacketFragment> fragments, int dataLength)
	{
		List<IPacketFragment> fragmentsToRemove = null;
		int fragmentTotal = 0;
		for (IPacketFragment fragment : fragments)
		{
			if (fragmentTotal >= dataLength)
			{
				if (fragmentsToRemove == null)
					fragmentsToRemove = new ArrayList<IPacketFragment>();
				fragmentsToRemove.add(fragment);
				continue;
			}
			
			int fragmentLen = fragment.getLen();
			if (fragmentTotal + fragmentLen <= dataLength)
			{
				fragmentTotal += fragmentLen;
			}
			else
			{
				int newFragmentLen = dataLength - fragmentTotal;
				fragment.setLen(newFragmentLen);
				fragmentTotal += newFragmentLen;
			}
		}
		
		if (fragmentsToRemove != null)
			fragments.removeAll(fragmentsToRemove);
	}
	
	public int remaining()
	{
		return totalLen - bytesRead;
	}
	
	public int count()
	{
		return bytesRead;
	}
	
	public int getByte()
	{
		// Advances when nothing is loaded or the current fragment is used up. The loop passes over
		// zero-length fragments and stops with buffer null once the list runs out.
		if (fragmentIndex == -1 || bufferPos >= bufferLen)
		{
			do
			{
				fragmentIndex++;
				buffer = null;
				
				if (fragmentIndex < fragments.size())
				{
					IPacketFragment fragment = fragments.get(fragmentIndex);
					buffer = fragment.getBuffer();
					bufferOffset = fragment.getOffset();
					bufferLen = fragment.getLen();
				}
				bufferPos = 0;	
			}
			while (buffer != null && bufferLen <= 0);
		}
		
		if (buffer != null)
		{
			// The mask returns the byte as unsigned, 0 to 255.
			int val = buffer[bufferOffset + bufferPos] & 0x00FF;
			bufferPos++;
			bytesRead++;
			return val;
		}
		
		// Past the end it returns 0 and does not count a byte.
		return 0;
	}

	public void skip()
	{
		getByte();
	}
	
	public void skip(int len)
	{
		if (len <= 0)
		{
			if (len < 0)
			{
				WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(FileChunk.toString(38 + 14, "") + len); 				
			}
			return;
		}
		
		// This local shadows the totalLen field and counts only the bytes this call has skipped.
		int totalLen = 0;
		
		// Reading one byte first loads a fragment, so bufferLen and bufferPos are valid for the
		// loop.
		getByte();
		totalLen++;
		
		int pendingLen = len - totalLen;
		while (pendingLen != 0)
		{
			// Take fragments of 3 and 4 bytes, len 5 and a fresh reader. One byte is read, then 2
			// are skipped to finish the first fragment. getByte reads the second fragment's first
			// byte, and the else branch skips 1, for a total of 5.
			if (pendingLen > bufferLen - bufferPos)
			{
				int skipLen = bufferLen - bufferPos;
				totalLen += skipLen;
				bufferPos += skipLen;
				bytesRead += skipLen;
				getByte();
				totalLen++;
			}
			else
			{
				totalLen += pendingLen;
				bufferPos += pendingLen;
				bytesRead += pendingLen;
			}
			
			pendingLen = len - totalLen;
		}
	}

	public void get(byte[] val)
	{
		get(val, 0, val.length);
	}

	public void get(byte[] val, int off, int len)
	{
		for (int i = 0; i < len; i++)
			val[off + i] = (byte)getByte();
	}

}
