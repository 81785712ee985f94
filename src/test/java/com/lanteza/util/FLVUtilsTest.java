/*
 * Checks FLVUtils against FLV byte layouts: a file header and tags written to a stream, the last
 * tag's timecode read back from a file, audio, video and data buffers interleaved by timecode, and
 * the reading of AVC and AAC tag header bytes. The helpers build packets, two-byte buffers that
 * hold a first byte and an index, and lists of Long times.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FLVUtilsTest
{
	private static AMFPacket packet(int type, byte[] body)
	{
		AMFPacket packet = new AMFPacket(type, 1, body.length);
		System.arraycopy(body, 0, packet.getData(), 0, body.length);
		return packet;
	}

	private static List<ByteBuffer> buffers(int count, int firstByte)
	{
		List<ByteBuffer> list = new ArrayList<ByteBuffer>();
		for (int i = 0; i < count; i++)
			list.add(ByteBuffer.wrap(new byte[] {(byte)firstByte, (byte)i}));
		return list;
	}

	private static List<Long> times(long... values)
	{
		List<Long> list = new ArrayList<Long>();
		for (long value : values)
			list.add(value);
		return list;
	}

	@Test
	public void writesFileHeaderAndTagsThatGetLastTCReadsBack() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FLVUtils.writeShortHeader(out);
		// The tag is type 9 with size 3, then the low 24 timecode bits 0x345678 and the top byte
		// 0x12, stream id 0, the body, and the total size 11 + 3 = 14.
		FLVUtils.writeChunk(out, ByteBuffer.wrap(new byte[] {0x17, 0x01, 0x00}), 3, 0x12345678L, (byte)9);
		FLVUtils.writeChunk(out, null, 0, 0x200L, (byte)8);

		// The header is FLV, version 1, flags 5 and size 9, then a first previous-tag size of 0;
		// the second tag has no body, so its trailing size is 11.
		byte[] expected = {
			'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0,
			9, 0, 0, 3, 0x34, 0x56, 0x78, 0x12, 0, 0, 0, 0x17, 0x01, 0x00, 0, 0, 0, 14,
			8, 0, 0, 0, 0, 0x02, 0x00, 0, 0, 0, 0, 0, 0, 0, 11
		};
		assertArrayEquals(expected, out.toByteArray());

		File file = File.createTempFile("flvutils", ".flv");
		try
		{
			FileOutputStream fos = new FileOutputStream(file);
			// The first 31 bytes are the 13-byte header and the 18-byte first tag, so that tag is
			// the last one getLastTC finds.
			fos.write(Arrays.copyOf(expected, 31));
			fos.close();
			assertEquals(0x12345678L, FLVUtils.getLastTC(file));
		}
		finally
		{
			file.delete();
		}
	}

	/**
	 * The first time of each list is a timecode, the others are durations; packets come out in timecode order.
	 */
	@Test
	public void interleavesByTimecodeAndKeepsTheRunningTimecodes()
	{
		List audioTimes = times(50, 10);
		List videoTimes = times(40, 15, 15);
		List dataTimes = times(45);
		// The first times 50, 40 and 45 give a minimum of 40, which is returned and subtracted:
		// audio starts at 10, video at 0 and data at 5.
		assertEquals(40, FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes));
		assertEquals(times(10, 10), audioTimes);
		assertEquals(times(0, 15, 15), videoTimes);

		// Slots are audio, video and data, as the final values show.
		long[] currentTCs = {100, 100, 100};
		List<Integer> dataTypes = new ArrayList<Integer>();
		dataTypes.add(18);
		List<AMFPacket> packets = FLVUtils.interleavePackets(buffers(2, 0xAF), buffers(3, 0x27), buffers(1, 0x02), audioTimes, videoTimes, dataTimes, dataTypes, currentTCs);

		int[] types = {9, 18, 8, 9, 8, 9};
		// From 100: video at 100, data at 105, audio at 110, video at 100 + 15, audio at 110 + 10,
		// video at 115 + 15.
		long[] tcs = {100, 105, 110, 115, 120, 130};
		assertEquals(types.length, packets.size());
		for (int i = 0; i < types.length; i++)
		{
			assertEquals(types[i], packets.get(i).getType());
			assertEquals(tcs[i], packets.get(i).getAbsTimecode());
		}
		// Each slot ends at its stream's last timecode.
		assertArrayEquals(new long[] {120, 130, 105}, currentTCs);
	}

	@Test
	public void avcTagHeaderRules()
	{
		// The first byte holds the frame type in its high nibble and codec 7 in its low nibble;
		// the second byte is 0 for codec config and 1 for a frame; the next three bytes are a
		// signed composition offset.
		AMFPacket config = packet(9, new byte[] {0x17, 0x00, 0x00, 0x00, 0x00, 0x01});
		AMFPacket key = packet(9, new byte[] {0x17, 0x01, (byte)0xFF, (byte)0xFF, (byte)0xDF, 0x00});
		AMFPacket inter = packet(9, new byte[] {0x27, 0x01, 0x00, 0x00, 0x21, 0x00});

		assertTrue(FLVUtils.isVideoCodecConfig(config));
		// The config packet is not a key frame even though its frame type is 1.
		assertFalse(FLVUtils.isVideoKeyFrame(config));
		assertTrue(FLVUtils.isVideoKeyFrame(key));
		assertFalse(FLVUtils.isVideoKeyFrame(inter));
		assertEquals(2, FLVUtils.getVideoFrameType(inter));

		assertEquals(0, FLVUtils.getVideoTimecodeOffset(config));
		// 0xFFFFDF is -33 as a signed 24-bit value, and 0x000021 is 33.
		assertEquals(-33, FLVUtils.getVideoTimecodeOffset(key));
		assertEquals(33, FLVUtils.getVideoTimecodeOffset(inter.getData()));

		// 0xAF puts codec 10 in the high nibble; the 0 after it marks the config.
		AMFPacket aacConfig = packet(8, new byte[] {(byte)0xAF, 0x00, 0x12, 0x10});
		assertTrue(FLVUtils.isAudioCodecConfig(aacConfig));
		assertEquals(10, FLVUtils.getAudioCodec(aacConfig));
	}
}
