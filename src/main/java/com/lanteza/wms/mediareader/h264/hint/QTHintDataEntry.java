/*
 * Holds one data entry of a hint packet and turns it into payload bytes. Immediate entries carry
 * up to 14 bytes inline. Sample entries point at a byte range of a media sample, which is copied
 * either from a caller's array or from the file. Sample-description entries are only sized and
 * printed. QTHintEntries fills the public fields while parsing, and QTHintEntry sums the sizes and
 * calls fillPacket in order, so each call moves the destination offset by the returned count.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	public byte dataSource = QTHintEntry.DATAMODE_NOOP;
	public int dataSize = 0;
	/**
	 * Fixed at 14 bytes, the inline payload slot of an immediate entry; dataSize tells how many of
	 * them are real.
	 */
	public byte data[] = new byte[14];
	public byte trackRefIndex = 0;
	public int length = 0;
	public int sampleNumber = 0;
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;
	public int sampleDescriptionIndex = 0;
	public int reserved = 0;

	/**
	 * Bytes this entry adds to a packet: dataSize for immediate, length for sample and
	 * sample-description, and 0 for no-op or any other mode.
	 */
	public int getPacketSize()
	{ 
		int rc = 0;
		
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return dataSize;
			case QTHintEntry.DATAMODE_SAMPLE:
				rc = length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				rc = length;
				break;
		}
		
		return rc; 
	}
	
	/**
	 * Unlike getPacketSize, immediate entries count as 0 here, so only bytes fetched from
	 * elsewhere are reported.
	 */
	public int getDataSize()
	{ 
		int rc = 0;
		
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLE:
				rc = length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				rc = length;
				break;
		}
		
		return rc; 
	}
	
	public int getPacketOffset()
	{ 
		int rc = 0;
		
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLE:
				rc = offset;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				rc = offset;
				break;
		}
		
		return rc; 
	}

	/**
	 * Writes this entry's payload at toOffs and returns the byte count it accounts for. A negative
	 * trackRefIndex copies length bytes from fromArray at offset. Otherwise the cursor is moved to
	 * sampleNumber and length bytes are read from the file at the sample's location plus offset.
	 */
	public int fillPacket(byte toArray[], byte fromArray[], int toOffs, RandomAccessFile raf, QTMediaCursor cursor) throws Exception 
	{
		int rc = 0;
		
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				System.arraycopy(data, 0, toArray, toOffs, dataSize);
				rc += dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				try
				{
					if (trackRefIndex < 0)
					{
						System.arraycopy(fromArray, offset, toArray, toOffs, length);
					}
					else
					{
						boolean hasChunk = cursor.moveToSample(sampleNumber);
						raf.seek(cursor.getFileLoc()+offset);
						int sampleLength = (int)cursor.getSize();
						if (!hasChunk)
							throw new Exception(FileChunk.toString(-14 - -38, ""));
							
						// Example: a length of 1400 against a 1000-byte sample throws here, before
						// anything is read.
						if (length > sampleLength)
						{
							String omsg = "";
							String cmsg = Base64.getChars("", 19 * 63);
							throw new Exception(cmsg+length+omsg+sampleLength);
						}
						
						raf.read(toArray, toOffs, length);
					}
				}
				catch (Exception e)
				{
					System.out.println(Base64.getChars("", -13 - -49)+e.toString());
				}
				// length is added even when the copy or read above failed, so the caller's offset
				// still moves past this slot and later entries keep their places.
				rc += length;
				break;
			// Sample-description data is not filled; the exception goes to QTHintEntry.fillPacket
			// and nothing is added to the offset.
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				
				String msg = FileChunk.toString(77 + 8, "");
				throw new Exception(msg);
		}
		
		return rc;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		// Prints the mode first, then only the fields that mode uses.
		sb.append(FileChunk.toString(31 - 27, "")+dataSource+"\n");
		
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
			{
				sb.append(FileChunk.toString(14 - 55, "")+dataSize+"\n");
				sb.append(FileChunk.toString(39 * 31, "")+DebugUtils.formatBytesShort(data)+"\n");
				break; 
			}
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				sb.append(Base64.getChars("", 23 * 15)+trackRefIndex+"\n");
				sb.append(Base64.getChars("", 55 - -56)+length+"\n");
				sb.append(Base64.getChars("", 111 - 86)+sampleNumber+"\n");
				sb.append(Base64.getChars("", 34 + 29)+offset+"\n");
				sb.append(Base64.getChars("", 1431 / 244)+bytesPerCompressionBlock+"\n");
				sb.append(Base64.getChars("", 61 * 13)+samplesPerCompressionBlock+"\n");
				break; 
			}
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				sb.append(FileChunk.toString(7 * 37, "")+trackRefIndex+"\n");
				sb.append(FileChunk.toString(112 - 27, "")+length+"\n");
				sb.append(Base64.getChars("", -38 - 2)+sampleDescriptionIndex+"\n");
				sb.append(FileChunk.toString(10 - 7, "")+offset+"\n");
				sb.append(FileChunk.toString(494 / 122, "")+reserved+"\n");
				break; 
			}
		}
		
		return sb.toString(); 
	}
	
}
