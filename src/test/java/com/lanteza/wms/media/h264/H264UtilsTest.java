/*
 * Exercises H264Utils conversions between length-prefixed (AVCC) and start-code H.264, and the
 * repair of packets that mix both. It also covers parameter set extraction, SPS decoding, frame
 * type detection, and SEI read and write through H264SEIMessages. NALWriter builds a real SPS bit
 * by bit, so the decoded size, aspect and frame rate can be checked against known inputs. The
 * other NAL units are fixed byte arrays.
 */
package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class H264UtilsTest
{
	// writes RBSP bits, then the NAL unit with emulation prevention bytes
	static class NALWriter
	{
		private ByteArrayOutputStream out = new ByteArrayOutputStream();
		/**
		 * The partly filled byte, with bits shifted in from the right; bits counts them, from 0 to
		 * 7.
		 */
		private int current = 0;
		private int bits = 0;

		NALWriter u(int count, long value)
		{
			for (int i = count - 1; i >= 0; i--)
			{
				// Writes the low count bits of value, most significant first, and emits a byte
				// each time eight bits are in.
				current = (current << 1) | (int)((value >> i) & 1);
				if (++bits == 8)
				{
					out.write(current);
					current = 0;
					bits = 0;
				}
			}
			return this;
		}

		NALWriter ue(int value)
		{
			// Exp-Golomb: len is the bit length of value + 1, written after len - 1 zero bits. For
			// example ue(4): 5 is 101, len 3, so the output is 00101.
			int len = 32 - Integer.numberOfLeadingZeros(value + 1);
			u(len - 1, 0);
			return u(len, value + 1);
		}

		byte[] nal(int header)
		{
			// rbsp_stop_one_bit, then zero bits up to the byte boundary.
			u(1, 1);
			while (bits != 0)
				u(1, 0);
			byte[] rbsp = out.toByteArray();
			ByteArrayOutputStream nal = new ByteArrayOutputStream();
			nal.write(header);
			int zeros = 0;
			for (byte b : rbsp)
			{
				// After two zero bytes, any byte from 0 to 3 gets a 3 written before it, so the
				// payload never holds a start code; the zero count restarts after the inserted
				// byte.
				if (zeros >= 2 && (b & 0xFF) <= 3)
				{
					nal.write(3);
					zeros = 0;
				}
				nal.write(b);
				zeros = (b == 0) ? zeros + 1 : 0;
			}
			return nal.toByteArray();
		}
	}

	// High profile, 1440x1088 coded and cropped to 1080 lines, 4:3 samples, 30000/1001 frames a second
	static byte[] sps()
	{
		NALWriter w = new NALWriter();
		// profile_idc 100, constraint flags 0, level_idc 40, seq_parameter_set_id 0.
		w.u(8, 100).u(8, 0).u(8, 40).ue(0);
		w.ue(1).ue(0).ue(0).u(1, 0).u(1, 0); // 4:2:0, 8 bit, no scaling matrices
		w.ue(0).ue(0).ue(0); // log2_max_frame_num, poc type 0, log2_max_poc_lsb
		// max_num_ref_frames 4, gaps not allowed. Width is 89 + 1 = 90 macroblocks = 1440, and
		// height is 67 + 1 = 68 map units = 1088. The last two flags are frame_mbs_only and
		// direct_8x8_inference.
		w.ue(4).u(1, 0).ue(89).ue(67).u(1, 1).u(1, 1);
		// 1088 - 8 = 1080 lines remain after the crop.
		w.u(1, 1).ue(0).ue(0).ue(0).ue(4); // cropping: 4 * 2 lines at the bottom
		w.u(1, 1); // vui
		w.u(1, 1).u(8, 14); // aspect_ratio_idc 14: 4:3
		// No overscan, video signal type or chroma location info.
		w.u(1, 0).u(1, 0).u(1, 0);
		// num_units_in_tick 1001, time_scale 60000 and a fixed frame rate: 60000 / (2 * 1001) =
		// 30000/1001 frames a second.
		w.u(1, 1).u(32, 1001).u(32, 60000).u(1, 1);
		w.u(1, 0).u(1, 0).u(1, 0).u(1, 0).u(1, 0);
		// Header byte 0x67 marks the unit as NAL type 7, an SPS.
		return w.nal(0x67);
	}

	/**
	 * Builds an AVCDecoderConfigurationRecord. It holds version 1 and the profile, compatibility
	 * and level copied from SPS bytes 1 to 3. Then come 0xFF for 4-byte NAL lengths, 0xE1 for one
	 * SPS, and one PPS, each unit behind a 2-byte big endian length.
	 */
	static byte[] avcc(byte[] sps, byte[] pps)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(sps, 1, 3);
		out.write(0xFF);
		out.write(0xE1);
		out.write(sps.length >> 8);
		out.write(sps.length);
		out.write(sps, 0, sps.length);
		out.write(1);
		out.write(pps.length >> 8);
		out.write(pps.length);
		out.write(pps, 0, pps.length);
		return out.toByteArray();
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	/**
	 * Prefixes the unit with its length as 4 big endian bytes.
	 */
	static byte[] len4(byte[] nal)
	{
		return concat(new byte[] { (byte)(nal.length >> 24), (byte)(nal.length >> 16), (byte)(nal.length >> 8), (byte)nal.length }, nal);
	}

	static final byte[] SC4 = { 0, 0, 0, 1 };
	static final byte[] SC3 = { 0, 0, 1 };
	/**
	 * Fixed units whose first byte is the NAL header; the SEI is read below as one message of
	 * payload type 5 with payload 0x11 0x22.
	 */
	static final byte[] PPS = { 0x68, (byte)0xEB, (byte)0xE3, (byte)0xCB, 0x22, (byte)0xC0 };
	static final byte[] IDR = { 0x65, (byte)0x88, (byte)0x84, 0x00, 0x00, 0x03, 0x00, 0x21, 0x7F };
	static final byte[] SEI = { 0x06, 0x05, 0x02, 0x11, 0x22, (byte)0x80 };

	@Test
	public void avccAndStartCodeStreamsHoldTheSameNALUnits()
	{
		byte[] sps = sps();
		byte[] avccStream = concat(len4(SEI), len4(sps), len4(PPS), len4(IDR));
		byte[] annexB = concat(SC4, SEI, SC4, sps, SC4, PPS, SC4, IDR);

		// Mode 1 with no config parts: each 4-byte length becomes a 4-byte start code, and the
		// units keep their order.
		assertArrayEquals(annexB, H264Utils.breakH264PacketIntoDelimitedNALUnits(avccStream, 0, avccStream.length, 1, null).toByteArray());

		// a start code stream (3 and 4 byte start codes) behind a 5 byte FLV video header becomes the length prefixed one
		byte[] flvHeader = { 0x17, 0x01, 0x00, 0x00, 0x00 };
		byte[] mixedCodes = concat(flvHeader, SC3, SEI, SC4, sps, SC3, PPS, SC4, IDR);
		// Offset 5 skips the FLV header, which comes back unchanged in front; 3-byte and 4-byte
		// start codes alike become 4-byte lengths.
		assertArrayEquals(concat(flvHeader, avccStream), H264Utils.fixH264VideoNALLenStartcodeMix(mixedCodes, 5, mixedCodes.length - 5, 1));

		// a length prefixed unit that wraps start code delimited units is split (mode 2)
		byte[] wrapped = concat(flvHeader, len4(concat(SEI, SC4, sps, SC3, PPS)), len4(IDR));
		assertArrayEquals(concat(flvHeader, avccStream), H264Utils.fixH264VideoNALLenStartcodeMix(wrapped, 5, wrapped.length - 5, 2));

		// a length of 256 to 511 begins like a start code, but the lengths fit: nothing to repair
		byte[] longSlice = new byte[300];
		Arrays.fill(longSlice, (byte)0x55);
		longSlice[0] = 0x41;
		byte[] longPacket = concat(flvHeader, len4(longSlice), len4(IDR));
		// The length 300 is 00 00 01 2C, whose first three bytes look like a 3-byte start code.
		// Mode 3 returns the packet unchanged because each length lands exactly on the next one.
		assertArrayEquals(longPacket, H264Utils.fixH264VideoNALLenStartcodeMix(longPacket, 5, longPacket.length - 5, 3));

		// key frames without their own parameter sets get them from the codec config
		byte[] slice = len4(IDR);
		// Splits the record into its SPS and its list of PPSs.
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc(sps, PPS), 0, avcc(sps, PPS).length);
		// The IDR arrives alone, and the SPS and PPS from parts are put in front of it.
		assertArrayEquals(concat(SC4, sps, SC4, PPS, SC4, IDR), H264Utils.breakH264PacketIntoDelimitedNALUnits(slice, 0, slice.length, 1, parts).toByteArray());
		// The smooth private data holds the same parameter sets as start-code units.
		assertArrayEquals(concat(SC4, sps, SC4, PPS), H264Utils.configPartsToSmoothPrivateData(parts));

		// lengths of 2 bytes become lengths of 4
		byte[] len2 = concat(new byte[] { 0, (byte)PPS.length }, PPS, new byte[] { 0, (byte)IDR.length }, IDR);
		// The last two arguments are the old and new length sizes: 2-byte lengths are rewritten as
		// 4-byte ones.
		assertArrayEquals(concat(len4(PPS), len4(IDR)), H264Utils.fixNALUnitSizeLen(len2, 0, len2.length, 2, 4));
	}

	@Test
	public void decodeAVCCReadsTheSequenceParameterSet()
	{
		byte[] sps = sps();
		byte[] config = concat(new byte[] { 0x17, 0x00, 0x00, 0x00, 0x00 }, avcc(sps, PPS));

		// Offset 5 skips the FLV header in front of the record.
		H264CodecConfigInfo info = H264Utils.decodeAVCC(config, 5);
		assertNotNull(info);
		assertEquals(100, info.profileIDC);
		assertEquals(40, info.levelIDC);
		// The 4 comes from the 0xFF byte that avcc writes.
		assertEquals(4, info.nalUnitLen);
		assertEquals(1440, info.width);
		assertEquals(1080, info.height);
		// Display width applies the 4:3 sample aspect: 1440 * 4 / 3 = 1920.
		assertEquals(1920, info.displayWidth);
		assertEquals(1080, info.displayHeight);
		assertEquals(30000.0 / 1001.0, info.frameRate, 0.0001);

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(config, 5, config.length - 5);
		assertArrayEquals(sps, parts.sps);
		assertEquals(1, parts.ppss.size());
		assertArrayEquals(PPS, parts.ppss.get(0));

		// the codec config carried in a frame gives the same AVCC back
		byte[] frame = concat(len4(sps), len4(PPS), len4(IDR));
		// The SPS and PPS are found among the length-prefixed units of the frame and written back
		// as the same record that avcc builds.
		assertArrayEquals(avcc(sps, PPS), H264Utils.codecConfigInfoToAVCC(H264Utils.extractCodecConfigFromFrame(frame, 0, frame.length)));
	}

	@Test
	public void extractFrameTypeFollowsTheSliceNALUnits()
	{
		// These are copies of the IDR with only the NAL header changed. 0x01 is a slice with
		// nal_ref_idc 0 and 0x41 a slice with nal_ref_idc 2.
		byte[] nonRefSlice = Arrays.copyOf(IDR, IDR.length);
		nonRefSlice[0] = 0x01;
		byte[] refSlice = Arrays.copyOf(IDR, IDR.length);
		refSlice[0] = 0x41;

		byte[] key = concat(len4(SEI), len4(IDR));
		byte[] inter = concat(len4(SEI), len4(refSlice));
		byte[] disposable = len4(nonRefSlice);
		// The SEI does not decide the type. It is 1 for an IDR, 2 for a reference slice, 3 for a
		// non-reference slice, and -1 when there is no slice at all.
		assertEquals(1, H264Utils.extractFrameType(key, 0, key.length, 4));
		assertEquals(2, H264Utils.extractFrameType(inter, 0, inter.length, 4));
		assertEquals(3, H264Utils.extractFrameType(disposable, 0, disposable.length, 4));
		assertEquals(-1, H264Utils.extractFrameType(len4(SEI), 0, len4(SEI).length, 4));
	}

	@Test
	public void seiMessagesAreReadAndWrittenBack()
	{
		byte[] flvHeader = { 0x17, 0x01, 0x00, 0x00, 0x00 };
		byte[] body = concat(flvHeader, len4(SEI), len4(IDR));
		AMFPacket packet = new AMFPacket(9, 1, body.length);
		System.arraycopy(body, 0, packet.getData(), 0, body.length);

		// The body is read past its 5-byte FLV header, with NAL lengths of 4.
		H264SEIMessages messages = H264SEIMessages.extractSEIMessages(packet, 4);
		assertEquals(1, messages.getMessages().size());
		assertEquals(5, messages.getMessages().get(0).getPayloadType());
		assertArrayEquals(new byte[] { 0x11, 0x22 }, messages.getMessages().get(0).getPayload());

		// a payload of more than 255 bytes holding start code patterns
		byte[] payload = new byte[300];
		// At 300 bytes, the size is over 255. The 1 and the 3 that follow runs of zero bytes form
		// start code patterns, so the round trip also covers how they are written and read.
		payload[10] = 1;
		payload[20] = 3;
		messages.addMessage(4, payload);
		messages.injectSEIMessages(packet, 4);
		// Injecting the messages clears the modified flag.
		assertFalse(messages.isModified());

		H264SEIMessages read = H264SEIMessages.extractSEIMessages(packet, 4);
		assertEquals(2, read.getMessages().size());
		assertEquals(4, read.getMessages().get(1).getPayloadType());
		assertArrayEquals(payload, read.getMessages().get(1).getPayload());
		byte[] data = packet.getData();
		// The rewritten packet still reads as a key frame and still ends with the original IDR
		// unit.
		assertEquals(1, H264Utils.extractFrameType(data, 5, packet.getSize() - 5, 4));
		assertArrayEquals(len4(IDR), Arrays.copyOfRange(data, packet.getSize() - len4(IDR).length, packet.getSize()));
	}
}
