/*
 * Represents one packet of a hint sample and builds its bytes. fillPacket writes a 12-byte header
 * from the stored header bits, the sequence number, a caller-given time value and a caller-given
 * 32-bit value, then each data entry's payload in order. getPacketSize lets the caller size the
 * buffer before fillPacket writes into it. The data-entry array grows the same way as the one in
 * QTHintEntries, and only the first dataCount entries are current.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	/**
	 * Data entry modes, read from the first byte of each 16-byte data record.
	 */
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;
	
	public QTHintDataEntry[] dataEntries = null;
	public int dataCount = 0;
	
	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;
	/**
	 * The first two header bytes as stored; the parser forces the top bit on.
	 */
	public byte headerInfo[] = new byte[2];
	public int seqNum = 0;

	public byte flags[] = new byte[2];		    // 2 flags
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;
	
	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];
		for(int i=0; i<dataEntries.length; i++)
		{
			dataEntries[i] = new QTHintDataEntry();
		}
	}

	/**
	 * Never shrinks and keeps existing objects, so leftover fields from earlier parses can remain
	 * in reused entries.
	 */
	private final void resize()
	{
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry[] dataEntriesNew = new QTHintDataEntry[dataCount];
			for(int i=0; i<dataEntriesNew.length; i++)
			{
				if (i < dataEntries.length)
					dataEntriesNew[i] = dataEntries[i];
				else
					dataEntriesNew[i] = new QTHintDataEntry();
			}
			dataEntries = dataEntriesNew;
		}
	}

	public void setDataCount(int count)
	{
		dataCount = count;
		resize();
	}
	
	/**
	 * Example: an immediate entry of 4 bytes plus a sample entry of length 1000 gives 12 + 4 +
	 * 1000 = 1016.
	 */
	public int getPacketSize()
	{
		int pktSize = 12; //RTP header
		for(int i=0; i<dataCount; i++)
		{
			int dataSize = dataEntries[i].getPacketSize();
			pktSize += dataSize;  
		}
		return pktSize;
	}

	/**
	 * Returns the first positive offset among the data entries, or 0 when none has one; immediate
	 * and no-op entries always report 0.
	 */
	public int getPacketOffset()
	{
		int pktOffset = 0;
		for(int i=0; i<dataCount; i++)
		{
			int dataOffset = dataEntries[i].getPacketOffset();
			if (dataOffset > 0)
			{
				pktOffset = dataOffset;
				break;
			}
		}
		return pktOffset;
	}
	
	/**
	 * toArray must hold getPacketSize() bytes from toOffs. Fields are written big-endian, and only
	 * the low 32 bits of timeOffset are kept.
	 */
	public void fillPacket(byte toArray[], byte fromArray[], int toOffs, long timeOffset, int qtMaxPTime, RandomAccessFile raf, QTMediaCursor cursor)
	{
		int startOffs = toOffs;
		
		System.arraycopy(headerInfo, 0, toArray, startOffs, headerInfo.length);
		startOffs += headerInfo.length;
		
		toArray[startOffs+0] = (byte) (0xff & (seqNum >> 8));
		toArray[startOffs+1] = (byte) (0xff & (seqNum));
		startOffs += 2;
	
		toArray[startOffs+0] = (byte) (0xffL & (timeOffset >> 24));
		toArray[startOffs+1] = (byte) (0xffL & (timeOffset >> 16));
		toArray[startOffs+2] = (byte) (0xffL & (timeOffset >> 8));
		toArray[startOffs+3] = (byte) (0xffL & timeOffset);
		startOffs += 4;
		
		toArray[startOffs+0] = (byte) (0xff & (qtMaxPTime >> 24));
		toArray[startOffs+1] = (byte) (0xff & (qtMaxPTime >> 16));
		toArray[startOffs+2] = (byte) (0xff & (qtMaxPTime >> 8));
		toArray[startOffs+3] = (byte) (0xff & (qtMaxPTime));
		startOffs += 4;
		
		// Entries are written back to back, and each returned count moves startOffs. An entry that
		// throws adds nothing, so the next entry starts where that one would have.
		for(int i=0; i<dataCount; i++)
		{
			try
			{
				startOffs += dataEntries[i].fillPacket(toArray, fromArray, startOffs, raf, cursor);
			}
			catch(Exception e)
			{
				System.out.println(FileChunk.toString(29 - -12, "")+e.toString());
			}
		}
	}

	@Override
	public String toString()
	{
		// Dumps the packet fields, then each of the first dataCount data entries.
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.toString(61 - -15, "")+relativeTransmissionTime+"\n");
		sb.append(Base64.getChars("", 6 + 11)+DebugUtils.formatBytesShort(headerInfo)+"\n");
		sb.append(FileChunk.toString(106 + 52, "")+seqNum+"\n");
		sb.append(Base64.getChars("", 27 * 63)+DebugUtils.formatBytesShort(flags)+"\n");
		sb.append(FileChunk.toString(758 / 181, "")+hasTLV+"\n");
		sb.append(Base64.getChars("", 20 - 39)+isBFrame+"\n");
		sb.append(Base64.getChars("", 518 / 115)+isRFrame+"\n");
		sb.append(FileChunk.toString(517 / 78, "")+timecodeOffset+"\n");
		sb.append(FileChunk.toString(42 + 21, "")+dataCount+"\n");
		for(int i=0; i<dataCount; i++)
		{
			sb.append(FileChunk.toString(1060 / 251, "")+i+"\n");
			sb.append(dataEntries[i].toString());
		}
		
		return sb.toString(); 
	}
}
