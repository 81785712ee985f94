/*
 * Parses and rebuilds H.264 data in two byte layouts: NAL units delimited by start codes, and NAL
 * units each preceded by a fixed-size length. The splitting helpers return (offset, length) pairs
 * into the caller's array, which the other methods then copy or reference when writing output.
 * decodeAVCC breaks apart the configuration record and passes its first SPS to decodeSPS, which
 * reads bit fields with RBSPReader after nalToRBSP strips the emulation prevention bytes. The
 * other methods convert packets between the two layouts, pull out the SPS and PPSs, find the frame
 * type, and build configuration records and private data.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class H264Utils
{
	public static final int NALTYPE_SLICE = 1;
	public static final int NALTYPE_IDR = 5;
	public static final int NALTYPE_SEI = 6;
	public static final int NALTYPE_SPS = 7;
	public static final int NALTYPE_PPS = 8;
	public static final int NALTYPE_AUD = 9;

	/**
	 * Four-byte start code placed before every NAL unit this class writes in delimited form.
	 */
	private static final byte[] STARTCODE = { 0, 0, 0, 1 };

	// sample aspect ratios by aspect_ratio_idc (H.264 table E-1)
	private static final int[][] SAMPLEASPECTRATIOS = { { 1, 1 }, { 1, 1 }, { 12, 11 }, { 10, 11 }, { 16, 11 }, { 40, 33 }, { 24, 11 }, { 20, 11 }, { 32, 11 }, { 80, 33 }, { 18, 11 }, { 15, 11 }, { 64, 33 }, { 160, 99 }, { 4, 3 }, { 3, 2 }, { 2, 1 } };

	// reads the bits of an RBSP (emulation prevention bytes already removed)
	static class RBSPReader
	{
		/**
		 * Positions are counted in bits from the start of data, so offset and len are converted to
		 * bits once, in the constructor.
		 */
		private byte[] data;
		private int bitPos;
		private int bitLen;

		RBSPReader(byte[] data, int offset, int len)
		{
			this.data = data;
			this.bitPos = offset * 8;
			this.bitLen = (offset + len) * 8;
		}

		int u(int bits)
		{
			int value = 0;
			for (int i = 0; i < bits; i++)
			{
				// Reading past the end throws ArrayIndexOutOfBoundsException, which decodeAVCC
				// catches while keeping the fields decoded so far.
				if (bitPos >= bitLen)
					throw new ArrayIndexOutOfBoundsException(bitPos);
				// Bits are taken most significant first within each byte.
				value = (value << 1) | ((data[bitPos >> 3] >> (7 - (bitPos & 7))) & 0x01);
				bitPos++;
			}
			return value;
		}

		long u32()
		{
			// Two 16-bit reads combined in a long keep values of 2^31 and above positive, which a
			// single int read could not.
			return ((long)u(16) << 16) | u(16);
		}

		int ue()
		{
			int leadingZeros = 0;
			while (u(1) == 0)
				leadingZeros++;
			if (leadingZeros == 0)
				return 0;
			// Exp-Golomb code: n leading zeros, a 1, then n bits, giving 2^n - 1 plus those bits;
			// 00111 reads as 3 + 3 = 6.
			return (int)((1L << leadingZeros) - 1 + (leadingZeros > 31 ? 0 : ((long)u(leadingZeros) & 0xFFFFFFFFL)));
		}

		int se()
		{
			int value = ue();
			// Odd codes map to positive values and even codes to negative ones: 1, 2, 3, 4 give 1,
			// -1, 2, -2.
			return ((value & 0x01) == 1) ? (value + 1) / 2 : -(value / 2);
		}

		int remaining()
		{
			return bitLen - bitPos;
		}
	}

	// removes the emulation prevention bytes (00 00 03) of a NAL unit
	public static byte[] nalToRBSP(byte[] data, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		int zeros = 0;
		for (int i = 0; i < len; i++)
		{
			int b = data[offset + i] & 0xFF;
			// A 03 after two zeros is dropped and the zero count restarts, so 00 00 03 01 becomes
			// 00 00 01.
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			out.write(b);
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	/**
	 * Big-endian read of len bytes; with len 4 and the top bit set, the result is negative.
	 */
	private static int readInt(byte[] data, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (data[offset + i] & 0xFF);
		return value;
	}

	/**
	 * Big-endian write of the low len bytes of value; higher bytes are discarded.
	 */
	private static void writeInt(int value, byte[] data, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			data[offset + i] = (byte)(value & 0xFF);
			value >>= 8;
		}
	}

	// length of the start code at offset (3 or 4) or 0 if there is none
	private static int startCodeLen(byte[] data, int offset, int end)
	{
		// 00 00 01 gives 3 and 00 00 00 01 gives 4; any other bytes, or too few bytes before end,
		// give 0.
		if (offset + 3 <= end && data[offset] == 0 && data[offset + 1] == 0)
		{
			if (data[offset + 2] == 1)
				return 3;
			if (offset + 4 <= end && data[offset + 2] == 0 && data[offset + 3] == 1)
				return 4;
		}
		return 0;
	}

	/**
	 * Looks for a start code only at offset itself, never further in.
	 */
	public static boolean isStartCodeDelimited(byte[] data, int offset, int len)
	{
		return startCodeLen(data, offset, offset + len) > 0;
	}

	// NAL units (offset, length pairs) of a start code delimited (Annex B) stream
	public static List<int[]> splitStartCodeNALUnits(byte[] data, int offset, int len)
	{
		List<int[]> nalUnits = new ArrayList<int[]>();
		int end = offset + len;
		int nalStart = -1;
		int pos = offset;
		// Bytes before the first start code belong to no unit and are dropped; data with no start
		// code gives an empty list.
		while (pos < end)
		{
			int scLen = startCodeLen(data, pos, end);
			if (scLen > 0)
			{
				if (nalStart >= 0)
					addNALUnit(nalUnits, data, nalStart, pos);
				pos += scLen;
				nalStart = pos;
			}
			else
				pos++;
		}
		if (nalStart >= 0)
			addNALUnit(nalUnits, data, nalStart, end);
		return nalUnits;
	}

	private static void addNALUnit(List<int[]> nalUnits, byte[] data, int start, int end)
	{
		// a 4 byte start code leaves a trailing zero on the unit before it
		while (end > start && data[end - 1] == 0)
			end--;
		// Units left empty once their trailing zeros are removed are skipped.
		if (end > start)
			nalUnits.add(new int[] { start, end - start });
	}

	// NAL units (offset, length pairs) of a stream where each unit is preceded by its length in nalLen bytes; null if the lengths don't fit
	public static List<int[]> splitLengthPrefixedNALUnits(byte[] data, int offset, int len, int nalLen)
	{
		List<int[]> nalUnits = new ArrayList<int[]>();
		int end = offset + len;
		int pos = offset;
		while (pos + nalLen <= end)
		{
			int nalSize = readInt(data, pos, nalLen);
			pos += nalLen;
			// Overrunning lengths return null; a negative size occurs only with a 4-byte length
			// whose top bit is set.
			if (nalSize < 0 || pos + nalSize > end)
				return null;
			// Zero-length units are skipped, not returned.
			if (nalSize > 0)
				nalUnits.add(new int[] { pos, nalSize });
			pos += nalSize;
		}
		// Leftover bytes too short for another length also return null: with len 10, nalLen 4 and
		// one 3-byte unit, parsing ends at 7, not 10.
		if (pos != end)
			return null;
		return nalUnits;
	}

	// length prefixed NAL units, or start code delimited ones where the lengths don't fit
	// (a length of 256 to 511 in 4 bytes begins like a start code)
	private static List<int[]> splitNALUnits(byte[] data, int offset, int len, int nalLen)
	{
		List<int[]> nalUnits = splitLengthPrefixedNALUnits(data, offset, len, nalLen);
		if (nalUnits == null)
			nalUnits = splitStartCodeNALUnits(data, offset, len);
		return nalUnits;
	}

	public static H264CodecConfigParts breakApartAVCC(byte[] data, int offset, int len)
	{
		H264CodecConfigParts parts = null;
		try
		{
			int end = offset + len;
			// Byte 0 must be 1; bytes 1 to 4 are skipped here, and byte 5 holds the SPS count in
			// its low 5 bits.
			if (len < 7 || data[offset] != 1)
				return null;
			int pos = offset + 5;
			int spsCount = data[pos++] & 0x1F;
			parts = new H264CodecConfigParts();
			for (int i = 0; i < spsCount; i++)
			{
				int size = readInt(data, pos, 2);
				pos += 2;
				if (pos + size > end)
					return null;
				byte[] sps = new byte[size];
				System.arraycopy(data, pos, sps, 0, size);
				pos += size;
				// Only the first SPS is kept; later ones are read past and dropped.
				if (parts.sps == null)
					parts.sps = sps;
			}
			int ppsCount = data[pos++] & 0xFF;
			for (int i = 0; i < ppsCount; i++)
			{
				int size = readInt(data, pos, 2);
				pos += 2;
				if (pos + size > end)
					return null;
				byte[] pps = new byte[size];
				System.arraycopy(data, pos, pps, 0, size);
				pos += size;
				parts.ppss.add(pps);
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// A count or length that runs past the array lands here and returns null.
			return null;
		}
		return parts;
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] data)
	{
		return decodeAVCC(data, 0);
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		if (data == null || data.length < offset + 7 || data[offset] != 1)
			return null;

		H264CodecConfigParts parts = breakApartAVCC(data, offset, data.length - offset);
		if (parts == null)
			return null;

		H264CodecConfigInfo info = new H264CodecConfigInfo();
		// Header values are set first so they remain when the SPS is missing or fails to decode; a
		// decoded SPS overwrites profile, compatibility and level.
		info.profileIDC = data[offset + 1] & 0xFF;
		info.profileCompatibility = data[offset + 2] & 0xFF;
		info.levelIDC = data[offset + 3] & 0xFF;
		// The low 2 bits plus one: a byte of 0xFF gives 4-byte NAL lengths.
		info.nalUnitLen = (data[offset + 4] & 0x03) + 1;
		if (parts.sps != null && parts.sps.length > 1)
		{
			try
			{
				// A truncated SPS is swallowed here, leaving the size and rate fields as far as
				// decoding got.
				decodeSPS(parts.sps, 0, parts.sps.length, info);
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
			}
		}
		return info;
	}

	// fills info from a sequence parameter set NAL unit (H.264 7.3.2.1)
	public static void decodeSPS(byte[] nal, int offset, int len, H264CodecConfigInfo info)
	{
		// Skips the one-byte NAL header before removing emulation prevention bytes.
		byte[] rbsp = nalToRBSP(nal, offset + 1, len - 1);
		RBSPReader reader = new RBSPReader(rbsp, 0, rbsp.length);

		int profileIDC = reader.u(8);
		info.profileIDC = profileIDC;
		info.profileCompatibility = reader.u(8);
		info.levelIDC = reader.u(8);
		reader.ue(); // seq_parameter_set_id

		int chromaFormatIDC = 1;
		int separateColourPlane = 0;
		// Only these profile values carry the chroma format, bit depth and scaling list fields;
		// for all other profiles, chroma format 1 is assumed.
		if (profileIDC == 100 || profileIDC == 110 || profileIDC == 122 || profileIDC == 244 || profileIDC == 44 || profileIDC == 83 || profileIDC == 86 || profileIDC == 118 || profileIDC == 128 || profileIDC == 138 || profileIDC == 139 || profileIDC == 134 || profileIDC == 135)
		{
			chromaFormatIDC = reader.ue();
			if (chromaFormatIDC == 3)
				separateColourPlane = reader.u(1);
			reader.ue(); // bit_depth_luma_minus8
			reader.ue(); // bit_depth_chroma_minus8
			reader.u(1); // qpprime_y_zero_transform_bypass_flag
			if (reader.u(1) == 1) // seq_scaling_matrix_present_flag
			{
				// Scaling lists are read only to move past them: 8 lists, or 12 for chroma format
				// 3, with 16 entries in each of the first 6 and 64 in the rest.
				int count = (chromaFormatIDC != 3) ? 8 : 12;
				for (int i = 0; i < count; i++)
				{
					if (reader.u(1) == 1)
					{
						int size = (i < 6) ? 16 : 64;
						int lastScale = 8;
						int nextScale = 8;
						for (int j = 0; j < size; j++)
						{
							// Once nextScale reaches 0, no more deltas are read for the rest of
							// that list.
							if (nextScale != 0)
								nextScale = (lastScale + reader.se() + 256) % 256;
							lastScale = (nextScale == 0) ? lastScale : nextScale;
						}
					}
				}
			}
		}

		reader.ue(); // log2_max_frame_num_minus4
		int picOrderCntType = reader.ue();
		if (picOrderCntType == 0)
			reader.ue(); // log2_max_pic_order_cnt_lsb_minus4
		else if (picOrderCntType == 1)
		{
			reader.u(1); // delta_pic_order_always_zero_flag
			reader.se(); // offset_for_non_ref_pic
			reader.se(); // offset_for_top_to_bottom_field
			int cycle = reader.ue();
			for (int i = 0; i < cycle; i++)
				reader.se();
		}
		reader.ue(); // max_num_ref_frames
		reader.u(1); // gaps_in_frame_num_value_allowed_flag
		int widthInMbs = reader.ue() + 1;
		int heightInMapUnits = reader.ue() + 1;
		int frameMbsOnly = reader.u(1);
		if (frameMbsOnly == 0)
			reader.u(1); // mb_adaptive_frame_field_flag
		reader.u(1); // direct_8x8_inference_flag

		int cropLeft = 0;
		int cropRight = 0;
		int cropTop = 0;
		int cropBottom = 0;
		if (reader.u(1) == 1)
		{
			cropLeft = reader.ue();
			cropRight = reader.ue();
			cropTop = reader.ue();
			cropBottom = reader.ue();
		}

		int cropUnitX = 1;
		// Field-coded streams (frameMbsOnly 0) double the vertical crop unit, and chroma format 1
		// doubles it again.
		int cropUnitY = 2 - frameMbsOnly;
		if (separateColourPlane == 0 && chromaFormatIDC != 0)
		{
			cropUnitX = (chromaFormatIDC == 3) ? 1 : 2;
			cropUnitY *= (chromaFormatIDC == 1) ? 2 : 1;
		}

		// Example: 120 by 68 macroblocks, frame-only, chroma format 1 and cropBottom 4 give 1920
		// and 68*16 - 2*4 = 1080.
		info.width = widthInMbs * 16 - cropUnitX * (cropLeft + cropRight);
		info.height = (2 - frameMbsOnly) * heightInMapUnits * 16 - cropUnitY * (cropTop + cropBottom);
		info.sarNum = 1;
		info.sarDen = 1;

		// The VUI is read only when bits remain, and only as far as the timing info; nothing after
		// that is read.
		if (reader.remaining() > 0 && reader.u(1) == 1) // vui_parameters_present_flag
		{
			if (reader.u(1) == 1) // aspect_ratio_info_present_flag
			{
				int aspectRatioIDC = reader.u(8);
				// 255 means the ratio follows as two 16-bit values; 0 and unknown indexes keep
				// 1:1.
				if (aspectRatioIDC == 255)
				{
					info.sarNum = reader.u(16);
					info.sarDen = reader.u(16);
				}
				else if (aspectRatioIDC > 0 && aspectRatioIDC < SAMPLEASPECTRATIOS.length)
				{
					info.sarNum = SAMPLEASPECTRATIOS[aspectRatioIDC][0];
					info.sarDen = SAMPLEASPECTRATIOS[aspectRatioIDC][1];
				}
			}
			if (reader.u(1) == 1) // overscan_info_present_flag
				reader.u(1);
			if (reader.u(1) == 1) // video_signal_type_present_flag
			{
				reader.u(4);
				if (reader.u(1) == 1) // colour_description_present_flag
					reader.u(24);
			}
			if (reader.u(1) == 1) // chroma_loc_info_present_flag
			{
				reader.ue();
				reader.ue();
			}
			if (reader.u(1) == 1) // timing_info_present_flag
			{
				long numUnitsInTick = reader.u32();
				long timeScale = reader.u32();
				// The rate is timeScale over two ticks: 60000 and 1001 give about 29.97.
				if (numUnitsInTick > 0)
					info.frameRate = (double)timeScale / (double)(2 * numUnitsInTick);
			}
		}

		// A zero or negative ratio, which an explicit 255 entry can produce, falls back to 1:1
		// before the display size is derived.
		if (info.sarNum <= 0 || info.sarDen <= 0)
		{
			info.sarNum = 1;
			info.sarDen = 1;
		}
		// Only the width is scaled: 1440x1080 with a SAR of 4:3 displays as 1920x1080.
		info.displayWidth = (int)Math.round((double)info.width * (double)info.sarNum / (double)info.sarDen);
		info.displayHeight = info.height;
	}

	// AVCDecoderConfigurationRecord (ISO 14496-15 5.2.4.1) of an SPS and its PPSs, NAL unit length 4
	public static byte[] formatAVCC(byte[] sps, List<byte[]> ppss)
	{
		// The SPS must hold its header byte plus the three profile and level bytes that are copied
		// into the record.
		if (sps == null || sps.length < 4)
			return null;
		// 8 bytes of header and SPS length, then the SPS, one PPS count byte, and 2 length bytes
		// plus the body of each PPS.
		int size = 8 + sps.length + 1;
		if (ppss != null)
		{
			for (byte[] pps : ppss)
				size += 2 + pps.length;
		}
		byte[] avcc = new byte[size];
		avcc[0] = 1;
		avcc[1] = sps[1];
		avcc[2] = sps[2];
		avcc[3] = sps[3];
		// 0xFF has low bits 3, so decodeAVCC reads 4-byte NAL lengths; 0xE1 has low 5 bits 1, so
		// breakApartAVCC reads one SPS.
		avcc[4] = (byte)0xFF;
		avcc[5] = (byte)0xE1;
		writeInt(sps.length, avcc, 6, 2);
		System.arraycopy(sps, 0, avcc, 8, sps.length);
		int pos = 8 + sps.length;
		avcc[pos++] = (byte)(ppss == null ? 0 : ppss.size());
		if (ppss != null)
		{
			for (byte[] pps : ppss)
			{
				writeInt(pps.length, avcc, pos, 2);
				pos += 2;
				System.arraycopy(pps, 0, avcc, pos, pps.length);
				pos += pps.length;
			}
		}
		return avcc;
	}

	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo)
	{
		if (codecConfigInfo == null)
			return null;
		return formatAVCC(codecConfigInfo.sps, codecConfigInfo.ppss);
	}

	// the SPS and PPSs carried in a frame (start code delimited or with 4 byte NAL unit lengths)
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int offset, int len)
	{
		byte[] sps = null;
		List<byte[]> ppss = new ArrayList<byte[]>();
		// Packets are tried as 4-byte length-prefixed first and split on start codes if those
		// lengths don't fit.
		for (int[] nal : splitNALUnits(data, offset, len, 4))
		{
			int nalType = data[nal[0]] & 0x1F;
			if (nalType == NALTYPE_SPS && sps == null)
			{
				sps = new byte[nal[1]];
				System.arraycopy(data, nal[0], sps, 0, nal[1]);
			}
			else if (nalType == NALTYPE_PPS)
			{
				byte[] pps = new byte[nal[1]];
				System.arraycopy(data, nal[0], pps, 0, nal[1]);
				ppss.add(pps);
			}
		}
		// Returns null unless both an SPS and at least one PPS were found; only the first SPS is
		// kept.
		if (sps == null || ppss.size() == 0)
			return null;
		RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
		codecConfigInfo.sps = sps;
		codecConfigInfo.ppss = ppss;
		return codecConfigInfo;
	}

	// FLV frame type of a frame: 1 key frame, 2 inter frame, 3 disposable inter frame, -1 no slice found
	public static int extractFrameType(byte[] data, int offset, int len, int nalLen)
	{
		int frameType = -1;
		for (int[] nal : splitNALUnits(data, offset, len, nalLen))
		{
			int nalHeader = data[nal[0]] & 0xFF;
			int nalType = nalHeader & 0x1F;
			// An IDR unit anywhere in the packet makes it a key frame at once.
			if (nalType == NALTYPE_IDR)
				return 1;
			// The first unit of type 1 to 4 decides: nal_ref_idc 0 gives 3, otherwise 2, so a
			// header of 0x01 gives 3 and 0x41 gives 2.
			if (nalType >= NALTYPE_SLICE && nalType <= 4 && frameType < 0)
				frameType = ((nalHeader & 0x60) == 0) ? 3 : 2;
		}
		return frameType;
	}

	// copies the NAL units of a packet with nalUnitLenFrom byte lengths to one with nalUnitLenTo byte lengths
	public static byte[] fixNALUnitSizeLen(byte[] data, int offset, int len, int nalUnitLenFrom, int nalUnitLenTo)
	{
		// Returns null when the input lengths don't fit nalUnitLenFrom.
		List<int[]> nalUnits = splitLengthPrefixedNALUnits(data, offset, len, nalUnitLenFrom);
		if (nalUnits == null)
			return null;
		return formatLengthPrefixed(data, nalUnits, nalUnitLenTo, null);
	}

	private static byte[] formatLengthPrefixed(byte[] data, List<int[]> nalUnits, int nalLen, byte[] prefix)
	{
		int prefixLen = (prefix == null) ? 0 : prefix.length;
		int size = prefixLen;
		for (int[] nal : nalUnits)
			size += nalLen + nal[1];
		byte[] buffer = new byte[size];
		if (prefixLen > 0)
			System.arraycopy(prefix, 0, buffer, 0, prefixLen);
		int pos = prefixLen;
		for (int[] nal : nalUnits)
		{
			// Each unit gets its length in nalLen big-endian bytes, followed by the unit copied
			// from data.
			writeInt(nal[1], buffer, pos, nalLen);
			pos += nalLen;
			System.arraycopy(data, nal[0], buffer, pos, nal[1]);
			pos += nal[1];
		}
		return buffer;
	}

	// Repairs a packet that should hold 4 byte length prefixed NAL units but holds start codes:
	// fixMode bit 0 - the whole packet is start code delimited; bit 1 - a length prefixed NAL unit holds start code delimited NAL units.
	// The bytes before offset are kept; returns the whole packet.
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] data, int offset, int len, int fixMode)
	{
		// Bytes before offset are copied so that a rebuilt packet starts with them.
		byte[] prefix = new byte[offset];
		System.arraycopy(data, 0, prefix, 0, offset);

		List<int[]> nalUnits = null;
		boolean modified = false;
		List<int[]> lengthNALUnits = splitLengthPrefixedNALUnits(data, offset, len, 4);
		// The lengths don't fit, so the packet may be start-code delimited; data is returned as is
		// when fixMode bit 0 is clear or no start code is found.
		if (lengthNALUnits == null)
		{
			if ((fixMode & 0x01) == 0)
				return data;
			nalUnits = splitStartCodeNALUnits(data, offset, len);
			if (nalUnits.size() == 0)
				return data;
			modified = true;
		}
		else if ((fixMode & 0x02) != 0)
		{
			nalUnits = new ArrayList<int[]>();
			for (int[] nal : lengthNALUnits)
			{
				List<int[]> inner = splitStartCodeNALUnits(data, nal[0], nal[1]);
				// A unit with no start code inside gives an empty list and is kept unchanged.
				boolean hasStartCode = inner.size() > 0 && (inner.size() > 1 || inner.get(0)[0] != nal[0]);
				if (hasStartCode)
				{
					int firstStart = inner.get(0)[0];
					// Bytes before the first inner start code become a unit of their own, with the
					// start code's 3 or 4 bytes cut off.
					int leadEnd = firstStart - startCodeLenBefore(data, nal[0], firstStart);
					if (leadEnd > nal[0])
						nalUnits.add(new int[] { nal[0], leadEnd - nal[0] });
					nalUnits.addAll(inner);
					modified = true;
				}
				else
					nalUnits.add(nal);
			}
		}

		// The original array is returned whenever nothing was split, so a changed packet is always
		// a new array.
		if (!modified)
			return data;
		return formatLengthPrefixed(data, nalUnits, 4, prefix);
	}

	private static int startCodeLenBefore(byte[] data, int start, int nalStart)
	{
		// Gives 4 when three zeros precede the unit within the outer unit, and 3 otherwise.
		if (nalStart - 4 >= start && data[nalStart - 4] == 0 && data[nalStart - 3] == 0 && data[nalStart - 2] == 0)
			return 4;
		return 3;
	}

	// turns a packet of 4 byte length prefixed NAL units into start code delimited NAL units;
	// key frames get the SPS and PPSs in front unless they carry their own
	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] data, int offset, int len, int frameType, H264CodecConfigParts configParts)
	{
		List<int[]> nalUnits = splitLengthPrefixedNALUnits(data, offset, len, 4);
		// Returns null when the 4-byte lengths don't fit; no start code fallback is tried.
		if (nalUnits == null)
			return null;

		PacketFragmentList fragments = new PacketFragmentList();
		boolean hasConfig = false;
		for (int[] nal : nalUnits)
		{
			int nalType = data[nal[0]] & 0x1F;
			if (nalType == NALTYPE_SPS || nalType == NALTYPE_PPS)
				hasConfig = true;
		}

		if (frameType == 1 && !hasConfig && configParts != null && configParts.sps != null)
		{
			fragments.addPacketFragment(new PacketFragment(STARTCODE, 0, STARTCODE.length));
			fragments.addPacketFragment(new PacketFragment(configParts.sps, 0, configParts.sps.length));
			for (byte[] pps : configParts.ppss)
			{
				fragments.addPacketFragment(new PacketFragment(STARTCODE, 0, STARTCODE.length));
				fragments.addPacketFragment(new PacketFragment(pps, 0, pps.length));
			}
		}

		for (int[] nal : nalUnits)
		{
			fragments.addPacketFragment(new PacketFragment(STARTCODE, 0, STARTCODE.length));
			fragments.addPacketFragment(new PacketFragment(data, nal[0], nal[1]));
		}
		return fragments;
	}

	// Smooth Streaming CodecPrivateData of H.264: the SPS and the PPSs, each behind a start code
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts configParts)
	{
		// Returns null without an SPS; an SPS with no PPSs gives just one start code and the SPS.
		if (configParts == null || configParts.sps == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(STARTCODE, 0, STARTCODE.length);
		out.write(configParts.sps, 0, configParts.sps.length);
		for (byte[] pps : configParts.ppss)
		{
			out.write(STARTCODE, 0, STARTCODE.length);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
			case 66:
				return "Baseline";
			case 77:
				return "Main";
			case 88:
				return "Extended";
			case 100:
				return "High";
			case 110:
				return "High 10";
			case 122:
				return "High 4:2:2";
			case 244:
				return "High 4:4:4";
			case 44:
				return "CAVLC 4:4:4";
		}
		// Profiles not listed come back as the decimal number.
		return Integer.toString(profileIDC);
	}

	public static String levelIDCToString(int levelIDC)
	{
		// The level is stored as ten times its value: 30 gives "3" and 31 gives "3.1".
		if (levelIDC % 10 == 0)
			return Integer.toString(levelIDC / 10);
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}
}
