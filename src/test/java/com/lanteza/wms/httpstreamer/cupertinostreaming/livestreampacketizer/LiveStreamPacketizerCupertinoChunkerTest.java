/*
 * Feeds a hand-built list of packet holders with 90 kHz timecodes to
 * LiveStreamPacketizerCupertinoChunker.fillChunk and checks the frame counts kept on the chunk. It
 * then concatenates the chunk's blocks into a byte array, checks that it is a whole number of
 * 188-byte TS packets matching getSize, and reads the PIDs of payload-start packets to check their
 * order. A second test checks that a chunk whose encryption fails loses all its blocks.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexItemH264;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A VOD chunk as the MP4 reader hands it over (file packets in 90kHz time) filled into an MPEG-TS chunk.
 */
public class LiveStreamPacketizerCupertinoChunkerTest
{
	/**
	 * The body ints are cast to bytes, so values up to 0xFF fit.
	 */
	private static CupertinoPacketHolder holder(int type, long tc90, int... body)
	{
		AMFPacket packet = new AMFPacket(type, 0, body.length);
		for (int i = 0; i < body.length; i++)
			packet.getData()[i] = (byte)body[i];
		return new CupertinoPacketHolder(packet, tc90);
	}

	private static CupertinoPacketHolder frame(boolean key, long tc90)
	{
		// Key and non-key frames differ only in the bytes chosen by key; both carry the same short
		// body.
		return holder(9, tc90, key ? 0x17 : 0x27, 1, 0, 0, 0, 0, 0, 0, 3, key ? 0x65 : 0x41, 0x11, 0x22);
	}

	@Test
	public void fillChunkWritesTablesFramesAndGroupedAudioAndCountsThem()
	{
		List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
		// The first two packets, both at time 0, must not start a PES of their own: the expected
		// order begins with the key frame.
		packets.add(holder(9, 0, 0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1E, 0xFF, 0xE1, 0, 2, 0x67, 0x42, 1, 0, 2, 0x68, 0xCE));
		packets.add(holder(8, 0, 0xAF, 0, 0x12, 0x10));
		packets.add(frame(true, 0));
		for (int i = 0; i < 3; i++)
			packets.add(holder(8, i * 1920, 0xAF, 1, i, i));
		packets.add(frame(false, 3003));

		LiveStreamPacketizerCupertinoChunker chunker = new LiveStreamPacketizerCupertinoChunker();
		// Two audio frames go into one PES, so three frames give two audio PES starts: a pair,
		// then the last frame flushed before the next video frame.
		chunker.setAudioGroupCount(2);
		chunker.setEnableDataEvents(false);
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
		chunker.fillChunk(null, null, indexItem, false, chunk, packets, 7, 10, null, null);

		assertEquals(2, chunk.getVideoCount());
		assertEquals(1, chunk.getVideoKeyCount());
		// Counts are frames, not PES: two video frames, one of them key, and three audio frames
		// although only two audio PES are written.
		assertEquals(3, chunk.getAudioCount());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] ts = out.toByteArray();
		assertEquals(chunk.getSize(), ts.length);
		assertEquals(0, ts.length % 188);

		// PAT, PMT, then PES starts in file order: key frame, audio (2 frames), audio (last frame) flushed before the next frame
		List<Integer> starts = new ArrayList<Integer>();
		// Each TS packet starts with sync byte 0x47. Bit 0x40 of byte 1 marks a payload start, and
		// the PID is the low 5 bits of byte 1 and all of byte 2.
		for (int p = 0; p < ts.length; p += 188)
		{
			assertEquals(0x47, ts[p] & 0xFF);
			if ((ts[p + 1] & 0x40) != 0)
				starts.add(((ts[p + 1] & 0x1F) << 8) | (ts[p + 2] & 0xFF));
		}
		int pmt = CupertinoTSPacketizer.PID_PMT;
		int v = CupertinoTSPacketizer.PID_VIDEO;
		int a = CupertinoTSPacketizer.PID_AUDIO;
		// PID 0 is the PAT, followed by the PMT and then video, audio, audio, video.
		assertEquals(java.util.Arrays.asList(0, pmt, v, a, a, v), starts);
	}

	// a chunk that cannot be encrypted (here the cipher's algorithm and provider names are hidden) is not served in the clear
	@Test
	public void chunkThatCannotBeEncryptedKeepsNoPlainBytes()
	{
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		chunk.addBlock(new byte[188], 0, 188);
		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, new CupertinoEncInfo("key", new byte[16], "url"));
		// When encryption fails, the chunk must keep no blocks at all, not the 188 plain bytes
		// added above.
		assertTrue(chunk.getBlockList().isEmpty());
	}
}
