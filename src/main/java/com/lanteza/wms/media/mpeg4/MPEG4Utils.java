/*
 * Parses the headers of MPEG-4 visual elementary streams carried in RTP packets.
 * MPEG2Utils.findStartCode locates each start code prefix, and the byte three places after it is
 * the code. extractCodecBytes copies the configuration headers out of a packet. decodeConfigBytes
 * reads profile, level, size, timing and aspect from such bytes. formatPacket marks a packet's
 * frame type and puts stored configuration in front of key frames that lack it.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

// MPEG-4 visual (ISO 14496-2) headers
public class MPEG4Utils
{
	/**
	 * Start code values: the byte that follows the three-byte 00 00 01 prefix.
	 */
	public static final int STARTCODE_VOS = 0xB0;
	public static final int STARTCODE_VO = 0xB5;
	public static final int STARTCODE_GOV = 0xB3;
	public static final int STARTCODE_VOP = 0xB6;

	// pixel aspect ratios by aspect_ratio_info (table 6-12)
	private static final int[][] PIXELASPECT = { { 1, 1 }, { 1, 1 }, { 12, 11 }, { 10, 11 }, { 16, 11 }, { 40, 33 } };

	/**
	 * Video object layer start codes span 0x20 to 0x2F.
	 */
	private static boolean isVOL(int code)
	{
		return code >= 0x20 && code <= 0x2F;
	}

	// the headers (visual object sequence, visual object, video object, video object layer) in front of the first GOV or VOP
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		byte[] data = packet.getData();
		int start = -1;
		boolean hasVOL = false;
		int pos = MPEG2Utils.findStartCode(data, 0, data.length);
		while (pos >= 0)
		{
			int code = data[pos + 3] & 0xFF;
			if (code == STARTCODE_GOV || code == STARTCODE_VOP)
				break;
			// The copy starts at the first VOS, VO, video object (0x00 to 0x1F) or VOL start code,
			// and later headers only extend it.
			if (start < 0 && (code == STARTCODE_VOS || code == STARTCODE_VO || code <= 0x2F))
				start = pos;
			if (isVOL(code))
				hasVOL = true;
			// Searching from pos + 3 moves past the current prefix, so the same start code is not
			// found again.
			pos = MPEG2Utils.findStartCode(data, pos + 3, data.length);
		}
		// Without a VOL, decodeConfigBytes would return null for these bytes, so none are
		// returned.
		if (start < 0 || !hasVOL)
			return null;
		// pos is negative when no GOV or VOP ended the loop, so the headers run to the end of the
		// packet.
		int end = (pos < 0) ? data.length : pos;
		byte[] codecBytes = new byte[end - start];
		System.arraycopy(data, start, codecBytes, 0, codecBytes.length);
		return codecBytes;
	}

	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] data, int offset, int len)
	{
		int end = offset + len;
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		boolean foundVOL = false;
		try
		{
			int pos = MPEG2Utils.findStartCode(data, offset, end);
			while (pos >= 0 && !foundVOL)
			{
				int code = data[pos + 3] & 0xFF;
				// The profile_and_level_indication byte splits into nibbles, e.g. 0x21 gives
				// profile 2 and level 1. The pos + 4 < end check keeps that byte inside the range.
				if (code == STARTCODE_VOS && pos + 4 < end)
				{
					info.profile_and_level_indication = data[pos + 4] & 0xFF;
					info.profile = (info.profile_and_level_indication >> 4) & 0x0F;
					info.level = info.profile_and_level_indication & 0x0F;
				}
				else if (isVOL(code))
				{
					decodeVOL(new MPEG2Utils.Bits(data, pos + 4, end), info);
					// Only the first VOL is decoded, and the loop ends after it.
					foundVOL = true;
				}
				pos = MPEG2Utils.findStartCode(data, pos + 3, end);
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// When a header is cut short and an index runs past the array, the whole result is
			// null, never a partially filled info.
			return null;
		}
		return foundVOL ? info : null;
	}

	// video object layer header (6.2.3)
	private static void decodeVOL(MPEG2Utils.Bits bits, MPEG4CodecConfigInfo info)
	{
		bits.get(1); // random_accessible_vol
		info.vo_type = bits.get(8);
		info.vo_ver_id = 1;
		if (bits.get(1) == 1) // is_object_layer_identifier
		{
			info.vo_ver_id = bits.get(4);
			bits.get(3); // video_object_layer_priority
		}
		info.aspect_ratio_info = bits.get(4);
		// 15 means an extended ratio given as two 8-bit values. Codes 0 to 5 come from
		// PIXELASPECT, and 6 to 14 leave num and den untouched.
		if (info.aspect_ratio_info == 15)
		{
			info.aspect_ratio_info_num = bits.get(8);
			info.aspect_ratio_info_den = bits.get(8);
		}
		else if (info.aspect_ratio_info < PIXELASPECT.length)
		{
			info.aspect_ratio_info_num = PIXELASPECT[info.aspect_ratio_info][0];
			info.aspect_ratio_info_den = PIXELASPECT[info.aspect_ratio_info][1];
		}
		info.vol_control_parameters = bits.get(1);
		if (info.vol_control_parameters == 1)
		{
			bits.get(2); // chroma_format
			bits.get(1); // low_delay
			if (bits.get(1) == 1) // vbv_parameters
			{
				// In the standard's grouping, each 16 is a 15-bit half plus its marker bit. The 3
				// is the last part of the buffer size, and the 12 is 11 bits of occupancy plus a
				// marker.
				bits.get(16);
				bits.get(16);
				bits.get(16);
				bits.get(3);
				bits.get(12);
				bits.get(16);
			}
		}
		info.shape = bits.get(2);
		// Shape 3 is grayscale, and its extension field exists only when vo_ver_id is not 1.
		if (info.shape == 3 && info.vo_ver_id != 1)
			bits.get(4); // video_object_layer_shape_extension
		bits.get(1); // marker
		info.time_base_den = bits.get(16); // vop_time_increment_resolution
		bits.get(1); // marker
		info.fixed_vop_rate = bits.get(1);
		if (info.fixed_vop_rate == 1)
		{
			int incrementBits = 1;
			// The width of vop_time_increment is the smallest bit count, at least 1, with 1 <<
			// bits >= resolution. For example, 30000 needs 15 bits since 2^15 = 32768, and an
			// increment of 1001 then gives 30000 / 1001 = 29.97 fps.
			while ((1 << incrementBits) < info.time_base_den)
				incrementBits++;
			info.time_base_num = bits.get(incrementBits);
			// A zero increment would divide by zero, so frameRate is not set.
			if (info.time_base_num > 0)
				info.frameRate = (double)info.time_base_den / (double)info.time_base_num;
		}
		// Only rectangular layers carry width and height here, so for other shapes the frame size
		// stays as the info held it.
		if (info.shape == 0) // rectangular
		{
			// The single bits around width and height are marker bits.
			bits.get(1);
			info.frameWidth = bits.get(13);
			bits.get(1);
			info.frameHeight = bits.get(13);
			bits.get(1);
			// The bit read is the interlaced flag, so progressive_frame is its inverse.
			info.progressive_frame = (bits.get(1) == 1) ? 0 : 1; // interlaced
		}
		info.displayHeight = info.frameHeight;
		info.displayWidth = info.frameWidth;
		// Display width scales the frame width by the pixel aspect, e.g. 352 at 12:11 gives 384,
		// while the height is kept.
		if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0)
			info.displayWidth = (int)Math.round((double)info.frameWidth * info.aspect_ratio_info_num / info.aspect_ratio_info_den);
	}

	// Sets the frame type from the VOP header; an I-VOP without a VOL header gets codecConfig in front.
	// Returns false if the packet holds no VOP.
	public static boolean formatPacket(RTPPacket packet, byte[] codecConfig)
	{
		byte[] data = packet.getData();
		boolean hasVOL = false;
		int frameType = -1;
		int pos = MPEG2Utils.findStartCode(data, 0, data.length);
		while (pos >= 0)
		{
			int code = data[pos + 3] & 0xFF;
			if (isVOL(code))
				hasVOL = true;
			else if (code == STARTCODE_VOP)
			{
				if (pos + 4 < data.length)
				{
					// The top two bits after the VOP code are vop_coding_type. 0 (I) maps to frame
					// type 1, 2 (B) maps to 3, and 1 (P) and 3 (S) map to 2.
					int codingType = (data[pos + 4] >> 6) & 0x03; // vop_coding_type: I, P, B, S
					frameType = (codingType == 0) ? 1 : ((codingType == 2) ? 3 : 2);
				}
				// The search stops at the first VOP, so only VOL headers before it set hasVOL. A
				// VOP code in the last byte leaves frameType at -1.
				break;
			}
			pos = MPEG2Utils.findStartCode(data, pos + 3, data.length);
		}
		if (frameType < 0)
			return false;

		packet.setFrameType(frameType);
		if (frameType == 1 && !hasVOL && codecConfig != null)
		{
			// The fragments are replaced by the stored config followed by the whole packet data,
			// so the key frame is preceded by its headers.
			packet.clearFragments();
			packet.addFragment(new PacketFragment(codecConfig, 0, codecConfig.length));
			packet.addFragment(new PacketFragment(data, 0, data.length));
		}
		return true;
	}
}
