/*
 * Reads and writes two picture-header bit layouts: the Sorenson Spark layout and the H.263 picture
 * header. Each encoder writes fields into a BitWriter with fixed bit widths, in the same order its
 * decoder reads them back with a BitReader. Each decoder fills a new H263Frame and returns it even
 * if reading stops partway, because every exception is caught, so callers get whatever fields were
 * read before the failure. The two layouts number the same sizes differently: 352x288 is format 2
 * in Spark and 3 in H.263.
 */
package com.lanteza.wms.media.h263;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;

public class H263Utils
{

	public static final int[][] H263FRAMESIZES = {};
	
	public static final int[][] PIXELASPECT = {};
	
	/**
	 * Thresholds for MBs-1 in decodeH263Header; the first entry not below MBs-1 picks the
	 * MBAMAXLEN width for the macroblock address field. Example: 176x144 gives 11*9 = 99 MBs, so
	 * 98 passes 47, stops at 98, and selects index 1.
	 */
	public static final int[] MBAMAX = { 47, 98, 395, 1583, 6335, 9215 };
	public static final int[] MBAMAXLEN = {};
	
	
	/**
	 * The offset is in bytes and is shifted to bits before skipping, so offset 2 skips 16 bits.
	 */
	public static H263Frame decodeH263Header(byte[] data, int offset)
	{
		BitReader reader = new BitReader(data);
		reader.skip(offset << 3);	
		return decodeH263Header(reader);
	}
	
	/**
	 * Writes 17 bits of value 1, a 5-bit zero, an 8-bit timestamp, a 3-bit format, optional
	 * explicit dimensions, a 2-bit frame type, a 1 bit, a 5-bit qscale and a closing 0 bit.
	 */
	public static void encodeSorensonSparkHeader(BitWriter writer,H263Frame picture)
	{
		writer.putInt(17, 1);
		writer.putInt(5, 0);
		writer.putInt(8, picture.timeStamp);
		
		int format = -1;		
		// Width/height pairs; the pair at index i maps to format code i/2+2, so 320x240 at i=6
		// becomes format 5.
		int values[] = { 352,288,  176,144,  128,96,  320,240,  160,120 };
		for (int i = 0; i < values.length; i+=2)
		{
			if (picture.width == values[i] && picture.height == values[i+1])
			{
				format = (i / 2) + 2;
				break;
			}
		}
		
		// Sizes not in the table are sent explicitly: both sides at most 255 use format 0 with
		// 8-bit fields (200x150), otherwise format 1 with 16-bit fields (640x480).
		if (format < 0)
		{
			if (picture.width <= 255 && picture.height <= 255)
				format = 0;
			else
				format = 1;
		}
		
		writer.putInt(3, format);
		
		if (format == 0)
		{
			writer.putInt(8, picture.width);
			writer.putInt(8, picture.height);
		}
		else if (format == 1)
		{
			writer.putInt(16, picture.width);
			writer.putInt(16, picture.height);
		}
		
		writer.putInt(2, picture.frameType);
		writer.putInt(1, 1);
		writer.putInt(5, picture.qscale);
		writer.putInt(1, 0);
	}
	
	/**
	 * Mirrors encodeSorensonSparkHeader: the 17 leading bits are skipped without being checked,
	 * and the 5-bit field is kept as escape_code_type. Format codes 2 to 6 give fixed sizes, while
	 * 0 and 1 read explicit 8- or 16-bit dimensions. Any other code leaves width and height at
	 * their defaults.
	 */
	public static H263Frame decodeSorensonSparkHeader(BitReader reader)
	{
		H263Frame picture = new H263Frame();
		
		try
		{
			reader.skip(17);
			picture.escape_code_type = reader.getInt(5);
			System.out.println(Base64.getChars("", 7 + 103)+picture.escape_code_type);
			picture.timeStamp = reader.getInt(8);
			System.out.println(FileChunk.toString(975 / 182, "")+picture.timeStamp);
			picture.format = reader.getInt(3);
			System.out.println(Base64.getChars("", 691 / 104)+picture.format);
			if (picture.format == 2)
			{
				picture.width = 352;
				picture.height = 288;
			}
			else if (picture.format == 3)
			{
				picture.width = 176;
				picture.height = 144;
			}
			else if (picture.format == 4)
			{
				picture.width = 128;
				picture.height = 96;
			}
			else if (picture.format == 5)
			{
				picture.width = 320;
				picture.height = 240;
			}
			else if (picture.format == 6)
			{
				picture.width = 160;
				picture.height = 120;
			}
			else if (picture.format == 0)
			{
				picture.width = reader.getInt(8); // FWIDTH
				picture.height = reader.getInt(8); // FHEIGHT
			}
			else if (picture.format == 1)
			{
				picture.width = reader.getInt(16); // FWIDTH
				picture.height = reader.getInt(16); // FHEIGHT
			}
			
			// The two single bits read around qscale match the fixed 1 and 0 the encoder writes,
			// and their values are discarded.
			picture.frameType = reader.getInt(2);
			reader.getInt(1);
			picture.qscale = reader.getInt(5);
			reader.getInt(1);
		}
		catch (Exception e) 
		{
		}
				
		return picture;
	}	
	
	/**
	 * Writes 6 bits of value 32, the 8-bit timestamp, five flag bits (1,0,0,0,0), a 3-bit source
	 * format and the picture-coding fields. A caught exception ends writing early and leaves the
	 * writer holding only the bits written so far.
	 */
	public static void encodeH263Header(BitWriter writer, H263Frame picture)
	{
		try
		{
			writer.putInt(6, 32);
			writer.putInt(8, picture.timeStamp);
			
			writer.putInt(1, 1);
			writer.putInt(1, 0);
			writer.putInt(1, 0);
			writer.putInt(1, 0);
			writer.putInt(1, 0);
						
			System.out.println(Base64.getChars("", 105 + 101)+picture.width+""+picture.height);
			
			// Sizes other than the five listed keep format 0.
			int format = 0;
			if (picture.width == 128 && picture.height == 96)
				format = 1; // 001
			else if (picture.width == 176 && picture.height == 144)
				format = 2; // 010
			else if (picture.width == 352 && picture.height == 288)
				format = 3; // 011
			else if (picture.width == 704 && picture.height == 576)
				format = 4; // 100
			else if (picture.width == 1408 && picture.height == 1152)
				format = 5; // 101

			writer.putInt(3, format); 
			
			if (format == 7 || format == 6)
			{
				System.out.println(FileChunk.toString(1117 / 183, "")+picture.width+""+picture.height);
			}
			else
			{			
				// frameType 0 writes 0 here, while 1 and 2 write 1. The flag five lines down is 1
				// only for frameType 2, so a droppable frame sets both bits.
				writer.putInt(1, (picture.frameType >= 1) ? 1 : 0); // Frame type: 0-intra, 1-inter, 2-droppable
				writer.putInt(1, 0); // optional mode off
				writer.putInt(1, 0); // optional mode off
				writer.putInt(1, 0); // optional mode off
				writer.putInt(1, (picture.frameType > 1) ? 1 : 0); // Bidir. frame flag (droppable frame flag)
				writer.putInt(5, picture.qscale);
				writer.putInt(1, 0);
			}
			
			writer.putInt(1, 0);
		}
		catch (Exception e) 
		{
		}
	}
	
	/**
	 * Reads a 6-bit value that is only logged, the timestamp, five flags and a 3-bit format. Codes
	 * 6 and 7 take the extended path; other codes use H263FRAMESIZES and 1-bit option flags. It
	 * then derives the macroblock count, skips extra-information bytes and, when slices are on,
	 * reads the macroblock address.
	 */
	public static H263Frame decodeH263Header(BitReader reader)
	{
		H263Frame picture = new H263Frame();
		
		try
		{
			int temp = reader.getInt(6);
			System.out.println(FileChunk.toString(659 / 186, "")+Integer.toHexString(temp & 0xFF));
			
			picture.timeStamp = reader.getInt(8);
			
			int splitIndicator = reader.getInt(1);
			System.out.println(FileChunk.toString(63 * 57, "")+splitIndicator);
			
			int documentCameraIndicator = reader.getInt(1);
			System.out.println(FileChunk.toString(1428 / 242, "")+documentCameraIndicator);
			
			int fullPictureFreezeRelease = reader.getInt(1);
			int notLast = reader.getInt(1);
			int notTRZeronext = reader.getInt(1);
			
			// These three flags only trigger a log line; none is stored in the frame.
			if (fullPictureFreezeRelease > 0 || notLast > 0 || notTRZeronext > 0)
				System.out.println(Base64.getChars("", -22 - 55));
			
			boolean useSlices = false;
			{
				picture.format = reader.getInt(3);
				System.out.println(FileChunk.toString(19 * 27, "")+picture.format);
				
				// In the extended header only a 3-bit index of 1 reads the optional block, which
				// replaces format and reads itut, umvPlus, resetTR, pause and the slice flag.
				// Other index values skip straight to the frame type.
				if (picture.format == 7 || picture.format == 6)
				{
					int longidx = reader.getInt(3);
					int itut = 0;
					int umvPlus = 0;
					
					if (longidx == 1)
					{
						picture.format = reader.getInt(3);
						itut = reader.getInt(1);
						umvPlus = reader.getInt(1);
						reader.getInt(1);
						
						int resetTR = reader.getInt(1);
						System.out.println(FileChunk.toString(625 / 138, "")+resetTR);
						
						reader.getInt(1);
						
						int pause = reader.getInt(1);
						boolean useSubPSP = (umvPlus > 0 || resetTR > 0 || pause > 0);
						
						useSlices = reader.getInt(1) > 0;
						
						reader.getInt(1);
						reader.getInt(1);
						reader.getInt(1);
						reader.getInt(1);
						reader.getInt(1);
						reader.getInt(3);
					}
					
					picture.frameType = reader.getInt(3);
					reader.skip(2);
					reader.getInt(1);
					reader.skip(4);
					
					// Dimensions, aspect ratio and time base are set only when the index is
					// nonzero. A zero index leaves width and height at their defaults, and the
					// macroblock count below is then derived from those defaults.
					if (longidx > 0)
					{
						if (picture.format == 6)
						{
							picture.aspect_ratio_info = reader.getInt(4);
							// Width is (field+1)*4 and height is field*4, so fields 87 and 72 give
							// 352x288.
							picture.width = ((reader.getInt(9) + 1) << 2);
							reader.skip(1);
							picture.height = (reader.getInt(9) << 2);
							// Aspect code 15 carries its own 8-bit numerator and denominator;
							// other codes take a PIXELASPECT row.
							if (picture.aspect_ratio_info == 15) // Extended PAR
							{
								picture.aspect_ratio_num = reader.getInt(8);
								picture.aspect_ratio_den = reader.getInt(8);							
							}
							else
							{
								picture.aspect_ratio_num = PIXELASPECT[picture.aspect_ratio_info][0];
								picture.aspect_ratio_den = PIXELASPECT[picture.aspect_ratio_info][1];																
							}
						}
						else
						{
							picture.width = H263FRAMESIZES[picture.format][0];
							picture.height = H263FRAMESIZES[picture.format][1];
							picture.aspect_ratio_num = 12;
							picture.aspect_ratio_den = 11;						
						}
						
						// With itut set, num = (1000 + 1-bit) * 7-bit divisor over 1800000; bit 1
						// and divisor 60 give 60060/1800000. Otherwise fixed values 30000 and 1001
						// are used.
						if (itut > 0)
						{
							picture.time_base_den = 1800000;						
							picture.time_base_num = 1000 + reader.getInt(1);
							picture.time_base_num *= reader.getInt(7);
						}
						else
						{
							picture.time_base_den = 1001;
							picture.time_base_num = 30000;
						}
					}
					
					// The 2 bits are skipped whenever itut is set, even when the index is zero.
					if (itut > 0)
						reader.skip(2);
					
					if (longidx > 0)
					{
						if (umvPlus > 0 && reader.getInt(1) > 0)
							reader.skip(1);
						if (useSlices)
							reader.skip(2);
					}
					
					picture.qscale = reader.getInt(5);
				}
				else
				{
					// The 3-bit format is used directly as the H263FRAMESIZES row.
					picture.width = H263FRAMESIZES[picture.format][0];
					picture.height = H263FRAMESIZES[picture.format][1];
					
					picture.frameType = reader.getInt(1);
					
					picture.unrestrictedMotionVector = reader.getInt(1);
					System.out.println(FileChunk.toString(15 * 23, "")+picture.unrestrictedMotionVector);
					
					int advancedPredictionFlag = reader.getInt(1);
					System.out.println(Base64.getChars("", 19 - 14)+advancedPredictionFlag);
					
					int advancedIntraFlag = reader.getInt(1);
					System.out.println(Base64.getChars("", 416 / 105)+advancedIntraFlag);
					
					// mbtype is true when either the unrestricted motion vector flag or the
					// advanced intra flag is set; it is only logged.
					boolean mbtype = false;
					if ((picture.unrestrictedMotionVector > 0) 
							|| (advancedIntraFlag > 0))
					{
						mbtype = true;
					}
					System.out.println(FileChunk.toString(658 / 109, "")+mbtype);
										
					int deblockingFlag = reader.getInt(1);
					System.out.println(FileChunk.toString(5 * 41, "")+deblockingFlag);
					
					picture.qscale = reader.getInt(5);
					System.out.println(FileChunk.toString(23 * 27, "")+picture.qscale);
					
					int sliceStructFlag = reader.getInt(1);
					System.out.println(Base64.getChars("", 92 + 97)+sliceStructFlag);										
				}
			}				
			
			System.out.println(FileChunk.toString(1105 / 221, "")+picture.frameType);
			{
				if (picture.frameType == 0)
					System.out.println(FileChunk.toString(69 + 92, ""));
			}
			
			// Both are ceilings of a side divided by 16: 352x288 gives 22*18 = 396 macroblocks.
			int gobsPerFrame = (picture.width + 15) / 16;
			int mbPerGob = (picture.height + 15) / 16;
			int MBs = gobsPerFrame * mbPerGob;
            
            int slice = 0;
            // Each 1 bit is followed by 8 skipped bits, and a 0 bit ends the loop, so at least one
            // bit is always consumed.
            do
            {
                slice = reader.getInt(1);
                if (slice != 0)
                {
	            	System.out.println(Base64.getChars("", 29 * 43));
                    reader.skip(8);
                }
            }
            while (slice != 0);
          	
            // With 396 MBs, 395 passes 47 and 98 but not 395, so index 2 picks the address width.
            // The address itself is read and discarded between two skipped bits.
            if (useSlices)
            {
                reader.skip(1);
                int mbaField = 0;
                for (mbaField = 0; mbaField < 6 && (MBs - 1) > MBAMAX[mbaField]; mbaField++);

                reader.getInt(MBAMAXLEN[mbaField]);
                reader.skip(1);
            }
		}
		catch (Exception e) 
		{
		}
				
		return picture;
	}

}
