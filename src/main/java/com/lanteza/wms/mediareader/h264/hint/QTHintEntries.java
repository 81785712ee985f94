/*
 * Parses the body of one hint sample into a reusable list of packet entries, each with its own
 * data entries. parseEntry walks the byte array with a single running offset. It reads a packet
 * count, then for each packet a fixed header, an optional block of TLV records and a fixed 16-byte
 * record per data entry. The arrays only grow, so one instance can be reused across samples, and
 * entryCount rather than the array length tells how many entries are current.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries
{
	/**
	 * Bit masks tested against the second flag byte of each packet.
	 */
	public static final int FLAG_ISRFRAME = 0x01;
	public static final int FLAG_ISBFRAME = 0x02;
	public static final int FLAG_HASTLV = 0x04;
	
	public int entryCount = 0;
	/**
	 * Starts with 8 preallocated entries; the objects are reused, so fields from an earlier parse
	 * stay unless overwritten.
	 */
	public QTHintEntry[] hintEntries = null;

	public QTHintEntries()
	{
		hintEntries = new QTHintEntry[8];
		for(int i=0; i<hintEntries.length; i++)
		{
			hintEntries[i] = new QTHintEntry();
		}
	}

	/**
	 * Grows only. When entryCount exceeds capacity, a new array of exactly entryCount keeps the
	 * old objects and adds fresh ones after them; for example, 8 held and 11 needed gives 3 new
	 * entries. A smaller count leaves the array as it is.
	 */
	private final void resize()
	{
		if (entryCount > hintEntries.length)
		{
			QTHintEntry[] hintEntriesNew = new QTHintEntry[entryCount];
			for(int i=0; i<hintEntriesNew.length; i++)
			{
				if (i < hintEntries.length)
					hintEntriesNew[i] = hintEntries[i];
				else
					hintEntriesNew[i] = new QTHintEntry();
			}
			hintEntries = hintEntriesNew;
		}
	}

	public void setEntryCount(int count)
	{
		entryCount = count;
		resize();
	}
	
	/**
	 * The length argument is not used as a bound; it is overwritten by the TLV table length when a
	 * packet has TLV data. Reading is limited only by the counts stored in the data, so pos must
	 * point at the count and value must hold every record.
	 */
	public void parseEntry(byte value[], int pos, int length)
	{
		int payloadID = 0;
		int count = 0;

		int arrayOffs = pos;
		
		count = BufferUtils.byteArrayToInt(value, pos, 2);
		// The count is two bytes but four are skipped, passing over the two bytes after it.
		arrayOffs += 4;
		
		setEntryCount(count);
		
		for(int entryNum=0; entryNum<count; entryNum++)
		{
			QTHintEntry hintEntry = hintEntries[entryNum];
			
			hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(value, arrayOffs, 4);
			arrayOffs += 4;

			System.arraycopy(value, arrayOffs, hintEntry.headerInfo, 0, 2);
			arrayOffs += 2;
		
			// set RTP version bits
			hintEntry.headerInfo[0] |= 0x80;

			// seq num
			hintEntry.seqNum = BufferUtils.byteArrayToInt(value, arrayOffs, 2);
			arrayOffs += 2;
		
			// set flags
			System.arraycopy(value, arrayOffs, hintEntry.flags, 0, 2);
			arrayOffs += 2;
			
			int dataEntryCount = BufferUtils.byteArrayToInt(value, arrayOffs, 2);
			arrayOffs += 2;

			// set data count
			hintEntry.setDataCount(dataEntryCount);
			
			// Flags are tested on the second flag byte only.
			hintEntry.hasTLV = (hintEntry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
			hintEntry.isBFrame = (hintEntry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
			hintEntry.isRFrame = (hintEntry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;
			
			hintEntry.timecodeOffset = 0;
			if (hintEntry.hasTLV)
			{
				// TLV entries
				length = BufferUtils.byteArrayToInt(value, arrayOffs, 4);
				arrayOffs += 4;

				byte tlvType[] = new byte[4];
				int tlvLength = 4;
				// Each record is a 4-byte size, a 4-byte type and size minus 8 bytes of body, and
				// a size below 8 ends the table early. Example: a length of 20 with one record of
				// size 16 gives tlvLength 4+4+4+8 = 20, which ends the loop.
				do { 
					payloadID = BufferUtils.byteArrayToInt(value, arrayOffs, 4);
					arrayOffs += 4;
					tlvLength += 4;

					if (payloadID < 8)
						break;

					System.arraycopy(value, arrayOffs, tlvType, 0, 4);
					arrayOffs += 4;
					tlvLength += 4;

					// Only a record of this one type sets timecodeOffset, from the first 4 bytes
					// of its body; other records are skipped by their size.
					if (new String(tlvType).equals(Base64.getChars("", 53 + 69)))
					{
						hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(value, arrayOffs, 4);
					}
					tlvLength += payloadID - 8;
					arrayOffs += payloadID - 8;
				}
				while (tlvLength < length);
			}
			
			// data entries
			for(int dataEntryNum=0; dataEntryNum<dataEntryCount; dataEntryNum++)
			{
				QTHintDataEntry dataEntry = hintEntry.dataEntries[dataEntryNum];
				
				// Each data record is 16 bytes: one mode byte and 15 bytes laid out by that mode.
				// A mode outside 0 to 3 advances past the mode byte only.
				dataEntry.dataSource = value[arrayOffs];
				arrayOffs++;

				switch (dataEntry.dataSource)
				{
					case QTHintEntry.DATAMODE_NOOP:
					{
						arrayOffs += 15;
						break;
					}
					case QTHintEntry.DATAMODE_IMMEDIATE:
					{
						dataEntry.dataSize = BufferUtils.byteArrayToShort(value, arrayOffs, 1);
						arrayOffs++;
						
						System.arraycopy(value, arrayOffs, dataEntry.data, 0, 14);
						arrayOffs += 14;
						break;
					}
					case QTHintEntry.DATAMODE_SAMPLE:
					{
						dataEntry.trackRefIndex = value[arrayOffs];
						arrayOffs++;

						dataEntry.length = BufferUtils.byteArrayToInt(value, arrayOffs, 2);
						arrayOffs += 2;

						dataEntry.sampleNumber = BufferUtils.byteArrayToInt(value, arrayOffs, 4);
						arrayOffs += 4;

						// Stored sample numbers are made zero-based for cursor.moveToSample by
						// subtracting 1; a value of 0 stays 0.
						if (dataEntry.sampleNumber>0)
							dataEntry.sampleNumber--;

						dataEntry.offset = BufferUtils.byteArrayToInt(value, arrayOffs, 4);
						arrayOffs += 4;

						dataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(value, arrayOffs, 2);
						arrayOffs += 2;

						dataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(value, arrayOffs, 2);
						arrayOffs += 2;
						break;
					}
					case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
					{
						dataEntry.trackRefIndex = value[arrayOffs];
						arrayOffs++;

						dataEntry.length = BufferUtils.byteArrayToInt(value, arrayOffs, 2);
						arrayOffs += 2;

						dataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(value, arrayOffs, 4);
						arrayOffs += 4;

						dataEntry.offset = BufferUtils.byteArrayToInt(value, arrayOffs, 4);
						arrayOffs += 4;

						dataEntry.reserved = BufferUtils.byteArrayToInt(value, arrayOffs, 4);
						arrayOffs += 4;
						break;
					}
				}
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		// Lists only the first entryCount entries, each followed by its own dump.
		sb.append(Base64.getChars("", 35 + 85)+entryCount+"\n");
		for(int i=0; i<entryCount; i++)
		{
			sb.append(FileChunk.toString(55 * 35, "")+i+"\n");
			sb.append(hintEntries[i].toString());
		}
		
		return sb.toString(); 
	}

}
