package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationTestSupport;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.live.MediaStreamLive;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * A live stream's packets through the cupertino packetizer, as the stream's packetizer runner hands them on.
 */
public class LiveStreamPacketizerCupertinoTest
{
	private static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x02, (byte)0x80, (byte)0xBF, (byte)0xE5, (byte)0xC0, 0x44, 0x00, 0x00, 0x03, 0x00, 0x04, 0x00, 0x00, 0x03, 0x00, (byte)0xC8, 0x3C, 0x58, (byte)0xBA, (byte)0x80};
	private static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};

	private static AMFPacket packet(int type, long timecode, byte[] body)
	{
		AMFPacket packet = new AMFPacket(type, 1, body.length);
		System.arraycopy(body, 0, packet.getData(), 0, body.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	private static byte[] avcConfig()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0, (byte)SPS.length}, 0, 13);
		out.write(SPS, 0, SPS.length);
		out.write(new byte[]{1, 0, (byte)PPS.length}, 0, 3);
		out.write(PPS, 0, PPS.length);
		return out.toByteArray();
	}

	private static byte[] videoFrame(boolean key)
	{
		return new byte[]{(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 4, (byte)(key ? 0x65 : 0x41), (byte)0x88, 0x11, 0x22};
	}

	// the PIDs of the TS packets that start a payload, and the PTS of the first video PES
	private static List<Integer> payloadStarts(byte[] ts, long[] firstVideoPts)
	{
		List<Integer> starts = new ArrayList<Integer>();
		for (int p = 0; p < ts.length; p += 188)
		{
			assertEquals(0x47, ts[p] & 0xFF);
			if ((ts[p + 1] & 0x40) == 0)
				continue;
			int pid = ((ts[p + 1] & 0x1F) << 8) | (ts[p + 2] & 0xFF);
			starts.add(pid);
			int payload = p + 4 + ((ts[p + 3] & 0x20) != 0 ? 1 + (ts[p + 4] & 0xFF) : 0);
			if (pid == CupertinoTSPacketizer.PID_VIDEO && firstVideoPts[0] < 0)
				firstVideoPts[0] = ((ts[payload + 9] & 0x0EL) << 29) | ((ts[payload + 10] & 0xFFL) << 22) | ((ts[payload + 11] & 0xFEL) << 14) | ((ts[payload + 12] & 0xFFL) << 7) | ((ts[payload + 13] & 0xFEL) >> 1);
		}
		return starts;
	}

	@Test
	public void liveStreamGivesChunksOfTheTargetDurationAndAPlaylist() throws Exception
	{
		IApplicationInstance appInstance = ApplicationTestSupport.appInstance("cupertinolive");
		// the live stream as the stream factory builds it, with the codecs its receiver found in the published packets
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("camera");
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);

		// as MediaStreamMap.getLiveStreamPacketizer and the stream's packetizer runner create and start it (the stream's own
		// runner is not reached: LiveReceiver splits the packetizer list on a hidden separator); no properties: 10 s chunks, 3 listed
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.init("camera", "cupertino", appInstance, null);
		packetizer.startStream(stream);

		// 25 fps H.264 with a key frame every 2 s, AAC-LC 44.1 kHz (1024 samples a frame), 52 s
		packetizer.handlePacket(stream, packet(9, 0, avcConfig()));
		packetizer.handlePacket(stream, packet(8, 0, new byte[]{(byte)0xAF, 0, 0x12, 0x10}));
		int audioFrame = 0;
		for (int frame = 0; frame < 52 * 25; frame++)
		{
			long videoTimecode = frame * 40L;
			long audioTimecode;
			while ((audioTimecode = Math.round(audioFrame * 1024 * 1000.0 / 44100)) < videoTimecode)
			{
				packetizer.handlePacket(stream, packet(8, audioTimecode, new byte[]{(byte)0xAF, 1, 0x21, 0x10, 0x04, 0x60, (byte)0x8C, 0x1C}));
				audioFrame++;
			}
			packetizer.handlePacket(stream, packet(9, videoTimecode, videoFrame(frame % 50 == 0)));
		}

		// five chunks are done (the sixth waits for the key frame at 60 s), each from a key frame on a 10 s boundary
		for (int index = 1; index <= 5; index++)
		{
			LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("chunk_" + index + ".ext");
			assertEquals((index - 1) * 10000L, chunk.getStartTimecode());
			assertEquals(10000L, chunk.getDuration());
			assertEquals(250, chunk.getVideoCount());
			assertEquals(5, chunk.getVideoKeyCount());
			// AAC frames go in groups of three: the chunk's audio spans its 10 s to within one group (70 ms)
			double groupMillis = 3 * 1024 * 1000.0 / 44100;
			assertEquals(10000.0, chunk.getAudioCount() * groupMillis, groupMillis);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
				out.write(block.getBuffer(), block.getOffset(), block.getLen());
			byte[] ts = out.toByteArray();
			assertEquals(chunk.getSize(), ts.length);
			assertEquals(0, ts.length % 188);
			long[] firstVideoPts = {-1};
			List<Integer> starts = payloadStarts(ts, firstVideoPts);
			assertEquals(Arrays.asList(CupertinoTSPacketizer.PID_PAT, CupertinoTSPacketizer.PID_PMT), starts.subList(0, 2));
			assertEquals(250, Collections.frequency(starts, CupertinoTSPacketizer.PID_VIDEO));
			assertEquals(chunk.getAudioCount(), Collections.frequency(starts, CupertinoTSPacketizer.PID_AUDIO));
			assertEquals(chunk.getStartTimecode() * 90, firstVideoPts[0]);
		}
		assertNull(packetizer.getChunkByFilename("chunk_6.ext"));

		// the playlist's tags are hidden strings (blank here); what is left are its values: version, target duration,
		// media sequence, then duration and index of each of the last three chunks
		List<String> lines = new ArrayList<String>();
		for (String line : packetizer.getPlaylistStr().split("\n"))
			if (line.length() > 0)
				lines.add(line);
		assertEquals(Arrays.asList("3", "10", "3", "10", "3", "10", "4", "10", "5"), lines);
	}
}
