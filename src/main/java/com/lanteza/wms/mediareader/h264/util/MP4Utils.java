/*
 * Reads the MPEG-4 descriptor chain inside an esds box from a random access reader and keeps only
 * the decoder specific info bytes, seeking past every other field. If a tag does not match what is
 * expected, the ESDSData is returned without data instead of failing. The reader is left just
 * after the last byte it used.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	public static final int TAG_ES_DESCRIPTOR = 0x03;
	public static final int TAG_DECODERCONFIG_DESCRIPTOR = 0x04;
	public static final int TAG_DECODERSPECIFICINFO = 0x05;

	/**
	 * Running out of data throws EOFException instead of returning -1.
	 */
	private static int readByte(IRandomAccessReader raf) throws Exception
	{
		byte[] b = new byte[1];
		if (raf.read(b, 0, 1) != 1)
			throw new java.io.EOFException();
		return b[0] & 0xFF;
	}

	// descriptor size: up to four bytes of seven bits each, the high bit set on all but the last (ISO 14496-1 8.3.3)
	private static int readDescriptorSize(IRandomAccessReader raf) throws Exception
	{
		int size = 0;
		for (int i = 0; i < 4; i++)
		{
			int b = readByte(raf);
			size = (size << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				break;
		}
		return size;
	}

	private static void skip(IRandomAccessReader raf, long count) throws Exception
	{
		raf.seek(raf.getFilePointer() + count);
	}

	// parses the body of an esds box (version and flags, then the ES_Descriptor) at the reader's position
	public static ESDSData parseESDS(IRandomAccessReader raf) throws Exception
	{
		ESDSData esdsData = new ESDSData();

		skip(raf, 4); // version and flags

		int tag = readByte(raf);
		if (tag != TAG_ES_DESCRIPTOR)
			return esdsData;
		// The ES_Descriptor size is read only to move past it; the fields are read one by one
		// after it.
		readDescriptorSize(raf);
		skip(raf, 2); // ES_ID
		int flags = readByte(raf);
		if ((flags & 0x80) != 0) // streamDependenceFlag
			skip(raf, 2);
		// When set, a one-byte URL length comes first, and that many URL bytes are skipped.
		if ((flags & 0x40) != 0) // URL_Flag
			skip(raf, readByte(raf));
		if ((flags & 0x20) != 0) // OCRstreamFlag
			skip(raf, 2);

		tag = readByte(raf);
		if (tag != TAG_DECODERCONFIG_DESCRIPTOR)
			return esdsData;
		int decoderConfigSize = readDescriptorSize(raf);
		// Marks the end of the DecoderConfigDescriptor body, so a specific info descriptor is
		// looked for only if bytes remain after the fixed 13.
		long decoderConfigEnd = raf.getFilePointer() + decoderConfigSize;
		skip(raf, 13); // objectTypeIndication, streamType, bufferSizeDB, maxBitrate, avgBitrate

		if (raf.getFilePointer() < decoderConfigEnd)
		{
			tag = readByte(raf);
			if (tag == TAG_DECODERSPECIFICINFO)
			{
				int size = readDescriptorSize(raf);
				byte[] specData = new byte[size];
				raf.read(specData, 0, size);
				esdsData.specData = specData;
			}
		}
		return esdsData;
	}
}
