/*
 * Drives MediaReaderMP3.writePackets over three MP3 frames held in memory. The reader's fields are
 * set directly, in place of opening a file. After the call, the test checks that the byte count
 * matches the one packet produced, with no byte counted twice.
 */
package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertEquals;

import com.lanteza.io.MemoryRandomAccessReader;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.Bitstream;

import org.junit.Test;

public class MediaReaderMP3Test
{
	@Test
	public void packetListCountsEachWrittenByteOnce()
	{
		// three MPEG-1 layer III frames, 128 kbit/s at 44.1 kHz: 417 bytes each
		ByteBuffer file = ByteBuffer.allocate(3 * 417);
		// 0xFFFB9000 is a sync word, MPEG-1 layer III without CRC, bitrate index 9 (128 kbit/s),
		// 44.1 kHz and no padding; 144 * 128000 / 44100 = 417.96, so each frame is 417 bytes.
		for (int i = 0; i < 3; i++)
			file.putInt(i * 417, 0xFFFB9000);

		MediaReaderMP3 reader = new MediaReaderMP3();
		// The bitstream, rate, samples per frame and duration are set by hand; this replaces the
		// setup that opening a file would do.
		reader.bitstream = new Bitstream(new MemoryRandomAccessReader(file.array()));
		reader.frequency = 44100;
		reader.samplesPerFrame = 1152;
		// 1152 samples at 44100 Hz last about 26.1 ms, so three frames come to about 78 ms.
		reader.duration = 78;

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		long[] byteCounts = new long[2];
		reader.writePackets(packets, new PlaylistCursor(), new PlaylistWriteControl(), new PlaylistReaderWriteResults(), byteCounts, null);

		// All three frames go into a single packet; the first count equals that packet's size
		// exactly, and the second count ends at 1.
		assertEquals(1, packets.size());
		assertEquals(packets.get(0).getSize(), byteCounts[0]);
		assertEquals(1, byteCounts[1]);
	}
}
