/*
 * Sends H.264 and AAC packets through the MPEG-TS packetizer and reads the output back with a
 * small demultiplexer. demux checks sync bytes, continuity counters and PSI CRCs, and it learns
 * the PMT PID from the PAT, so the PAT must come before the PMT. The tests then check the table
 * contents, PES timestamps, the Annex B layout of video with parameter sets, ADTS framing of
 * audio, adaptation-field stuffing and a PCR carried on the audio PID.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The live/VOD cupertino packets through the MPEG-TS packetizer, read back with a small TS/PES parser.
 */
public class CupertinoTSPacketizerTest
{
	/**
	 * Parameter-set NAL units that the tests only search for as byte patterns in the output.
	 */
	private static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x02, (byte)0x80};
	private static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};

	/**
	 * Builds a packet of the given type and copies the body into its data buffer.
	 */
	private static AMFPacket packet(int type, byte[] body)
	{
		AMFPacket packet = new AMFPacket(type, 1, body.length);
		System.arraycopy(body, 0, packet.getData(), 0, body.length);
		return packet;
	}

	/**
	 * FLV AVC sequence header followed by a decoder configuration record holding one SPS and one
	 * PPS, each preceded by a two-byte big-endian length.
	 */
	private static AMFPacket avcConfig()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1}, 0, 11);
		out.write(0);
		out.write(SPS.length);
		out.write(SPS, 0, SPS.length);
		// Count of PPS units, then that PPS's two-byte length.
		out.write(1);
		out.write(0);
		out.write(PPS.length);
		out.write(PPS, 0, PPS.length);
		return packet(9, out.toByteArray());
	}

	/**
	 * FLV AVC frame: frame-type byte, packet type 1, a 24-bit composition offset in milliseconds,
	 * then a single NAL unit with a 4-byte length prefix; cts 40 is stored as bytes 0, 0, 40.
	 */
	private static AMFPacket videoFrame(boolean key, int cts, byte[] nal)
	{
		byte[] body = new byte[5 + 4 + nal.length];
		body[0] = (byte)(key ? 0x17 : 0x27);
		body[1] = 1;
		body[2] = (byte)(cts >> 16);
		body[3] = (byte)(cts >> 8);
		body[4] = (byte)cts;
		body[5] = (byte)(nal.length >> 24);
		body[6] = (byte)(nal.length >> 16);
		body[7] = (byte)(nal.length >> 8);
		body[8] = (byte)nal.length;
		System.arraycopy(nal, 0, body, 9, nal.length);
		return packet(9, body);
	}

	/**
	 * Deterministic filler: byte i is seed + 7i, cut to 8 bits.
	 */
	private static byte[] bytes(int len, int seed)
	{
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
			b[i] = (byte)(seed + i * 7);
		return b;
	}

	/**
	 * Run over a whole PSI section including its trailing CRC field, the packetizer's crc32 gives
	 * 0, and demux asserts this.
	 */
	private static int crc(byte[] buf, int offset, int len)
	{
		return CupertinoTSPacketizer.crc32(buf, offset, len);
	}

	/**
	 * Collects the payloads of each PID (PES reassembled at each payload_unit_start), checking sync bytes,
	 * continuity counters and PSI section CRCs on the way.
	 */
	private static Map<Integer, List<byte[]>> demux(byte[] ts, Map<Integer, byte[]> sections)
	{
		// Input must be whole 188-byte TS packets.
		assertEquals(0, ts.length % 188);
		Map<Integer, List<ByteArrayOutputStream>> units = new HashMap<Integer, List<ByteArrayOutputStream>>();
		Map<Integer, Integer> counters = new HashMap<Integer, Integer>();
		for (int p = 0; p < ts.length; p += 188)
		{
			assertEquals(0x47, ts[p] & 0xFF);
			boolean start = (ts[p + 1] & 0x40) != 0;
			int pid = ((ts[p + 1] & 0x1F) << 8) | (ts[p + 2] & 0xFF);
			int afc = (ts[p + 3] >> 4) & 0x03;
			int cc = ts[p + 3] & 0x0F;
			// Per PID the continuity counter goes up by one modulo 16; the first packet of a PID
			// only sets the starting value.
			if (counters.containsKey(pid))
				assertEquals("continuity of pid " + pid, (counters.get(pid) + 1) & 0x0F, cc);
			counters.put(pid, cc);
			int pos = p + 4;
			// Adaptation-field-control 3 means an adaptation field comes before the payload: skip
			// its length byte plus that many bytes.
			if (afc == 3)
				pos += 1 + (ts[pos] & 0xFF);
			if (pid == 0 || sections.containsKey(pid))
			{
				// Skip the pointer field; the section is read whole from this packet, so each
				// section must fit in one TS packet.
				pos += 1 + (ts[pos] & 0xFF);
				// The 12-bit section_length counts bytes after the first three, so the section is
				// 3 + sectionLen bytes long.
				int sectionLen = ((ts[pos + 1] & 0x0F) << 8) | (ts[pos + 2] & 0xFF);
				assertEquals("section crc", 0, crc(ts, pos, 3 + sectionLen));
				byte[] section = new byte[3 + sectionLen];
				System.arraycopy(ts, pos, section, 0, section.length);
				sections.put(pid, section);
				if (pid == 0)
					sections.put(((section[10] & 0x1F) << 8) | (section[11] & 0xFF), null);
				continue;
			}
			List<ByteArrayOutputStream> list = units.get(pid);
			if (list == null)
				units.put(pid, list = new ArrayList<ByteArrayOutputStream>());
			// A payload-unit start opens a new PES, and other packets append to the last one, so
			// the first packet of each PES PID must be a start.
			if (start)
				list.add(new ByteArrayOutputStream());
			list.get(list.size() - 1).write(ts, pos, p + 188 - pos);
		}
		Map<Integer, List<byte[]>> result = new HashMap<Integer, List<byte[]>>();
		for (Map.Entry<Integer, List<ByteArrayOutputStream>> e : units.entrySet())
		{
			List<byte[]> list = new ArrayList<byte[]>();
			for (ByteArrayOutputStream out : e.getValue())
				list.add(out.toByteArray());
			result.put(e.getKey(), list);
		}
		return result;
	}

	/**
	 * Rebuilds the 33-bit timestamp from five bytes by dropping the marker bits: 3 bits from the
	 * first byte, then two 15-bit pieces.
	 */
	private static long pts(byte[] pes, int pos)
	{
		return (((long)(pes[pos] >> 1) & 0x07) << 30) | ((pes[pos + 1] & 0xFFL) << 22) | (((pes[pos + 2] & 0xFFL) >> 1) << 15) | ((pes[pos + 3] & 0xFFL) << 7) | ((pes[pos + 4] & 0xFFL) >> 1);
	}

	private static byte[] esOf(byte[] pes)
	{
		// The fixed 9-byte PES header plus the header-data length in byte 8 gives where the
		// elementary stream starts.
		int start = 9 + (pes[8] & 0xFF);
		byte[] es = new byte[pes.length - start];
		System.arraycopy(pes, start, es, 0, es.length);
		return es;
	}

	private static int indexOf(byte[] hay, byte[] needle)
	{
		outer:
		for (int i = 0; i + needle.length <= hay.length; i++)
		{
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	@Test
	public void chunkIsTransportStreamWithProgramTablesAndTheFramesAsPES()
	{
		CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
		tsPacketizer.setEnableDataEvents(false);
		ByteArrayOutputStream chunk = new ByteArrayOutputStream();

		// Video and audio codec ids as the stream publishes them; the header is written at the
		// start of the chunk.
		byte[] header = tsPacketizer.getTSHeader(7, 10);
		chunk.write(header, 0, header.length);

		tsPacketizer.videoCodecConfigIngest(avcConfig());
		byte[] idr = bytes(700, 0x65);
		idr[0] = 0x65;
		// The assertions below read the last argument as the DTS in 90 kHz units.
		CupertinoPacketHolder videoHolder = new CupertinoPacketHolder(videoFrame(true, 40, idr), 9, 7, false, 1000, 90000);
		byte[] video = tsPacketizer.videoPacketToTS(videoHolder);
		chunk.write(video, 0, video.length);

		List<CupertinoPacketHolder> audio = new ArrayList<CupertinoPacketHolder>();
		// AAC sequence header; its configuration supplies the ADTS fields checked below and adds
		// no frame of its own.
		audio.add(new CupertinoPacketHolder(packet(8, new byte[]{(byte)0xAF, 0, 0x12, 0x10}), 90000));
		byte[][] raw = {bytes(100, 1), bytes(33, 2), bytes(250, 3)};
		for (int i = 0; i < raw.length; i++)
		{
			byte[] body = new byte[2 + raw[i].length];
			body[0] = (byte)0xAF;
			body[1] = 1;
			System.arraycopy(raw[i], 0, body, 2, raw[i].length);
			audio.add(new CupertinoPacketHolder(packet(8, body), 90000 + i * 1920));
		}
		byte[] audioTS = tsPacketizer.audioPacketsToTS(audio);
		chunk.write(audioTS, 0, audioTS.length);

		Map<Integer, byte[]> sections = new HashMap<Integer, byte[]>();
		Map<Integer, List<byte[]>> pes = demux(chunk.toByteArray(), sections);

		// PAT names one program whose PMT lists H.264 and AAC elementary streams
		byte[] pat = sections.get(0);
		assertEquals(0x00, pat[0]);
		// Table id 0 for the PAT, and bytes 8–9 give program number 1.
		assertEquals(1, ((pat[8] & 0xFF) << 8) | (pat[9] & 0xFF));
		int pmtPid = ((pat[10] & 0x1F) << 8) | (pat[11] & 0xFF);
		byte[] pmt = sections.get(pmtPid);
		assertEquals(0x02, pmt[0]);
		Map<Integer, Integer> streamTypes = new HashMap<Integer, Integer>();
		// The elementary-stream loop starts after program_info and ends before the 4-byte CRC;
		// each entry takes 5 bytes plus its ES_info length.
		int infoLen = ((pmt[10] & 0x0F) << 8) | (pmt[11] & 0xFF);
		for (int p = 12 + infoLen; p < pmt.length - 4; )
		{
			int esPid = ((pmt[p + 1] & 0x1F) << 8) | (pmt[p + 2] & 0xFF);
			streamTypes.put(pmt[p] & 0xFF, esPid);
			p += 5 + (((pmt[p + 3] & 0x0F) << 8) | (pmt[p + 4] & 0xFF));
		}
		assertEquals(2, streamTypes.size());
		// Stream type 0x1B is H.264 and 0x0F is AAC in ADTS.
		int videoPid = streamTypes.get(0x1B);
		int audioPid = streamTypes.get(0x0F);
		// The PMT's PCR PID, in bytes 8–9, is the video PID.
		assertEquals(videoPid, ((pmt[8] & 0x1F) << 8) | (pmt[9] & 0xFF));

		// video: one PES, PTS = DTS + composition offset, Annex B with AUD, SPS, PPS before the IDR
		byte[] videoPES = pes.get(videoPid).get(0);
		assertEquals(1, pes.get(videoPid).size());
		// Start-code prefix and the first video stream id.
		assertArrayEquals(new byte[]{0, 0, 1, (byte)0xE0}, new byte[]{videoPES[0], videoPES[1], videoPES[2], videoPES[3]});
		// Both PTS and DTS flags are set.
		assertEquals(0xC0, videoPES[7] & 0xFF);
		// The 40 ms composition offset becomes 40 * 90 = 3600 ticks on top of the 90000 DTS.
		assertEquals(90000 + 40 * 90, pts(videoPES, 9));
		assertEquals(90000, pts(videoPES, 14));
		byte[] es = esOf(videoPES);
		// A 4-byte start code and an access-unit delimiter come first.
		assertArrayEquals(new byte[]{0, 0, 0, 1, 0x09, (byte)0xF0}, java.util.Arrays.copyOf(es, 6));
		int spsAt = indexOf(es, SPS);
		int ppsAt = indexOf(es, PPS);
		int idrAt = indexOf(es, idr);
		assertTrue(spsAt > 0 && ppsAt > spsAt && idrAt > ppsAt);
		// The IDR is the last thing in the elementary stream.
		assertEquals(es.length, idrAt + idr.length);

		// audio: one PES holding the three frames as ADTS (AAC LC, 44.1 kHz, stereo from the config)
		byte[] audioPES = pes.get(audioPid).get(0);
		assertEquals(0xC0, audioPES[3] & 0xFF);
		// PES_packet_length counts every byte after the 6-byte prefix.
		assertEquals(audioPES.length - 6, ((audioPES[4] & 0xFF) << 8) | (audioPES[5] & 0xFF));
		assertEquals(90000, pts(audioPES, 9));
		byte[] adts = esOf(audioPES);
		int p = 0;
		for (int i = 0; i < raw.length; i++)
		{
			// 0xFFF1 is the sync word with MPEG-4 and no CRC, so each header is 7 bytes; profile
			// field 1 means LC, frequency index 4 means 44100 Hz, and channel configuration 2
			// means stereo.
			assertEquals(0xFFF1, ((adts[p] & 0xFF) << 8) | (adts[p + 1] & 0xFF));
			assertEquals(1, (adts[p + 2] >> 6) & 0x03);
			assertEquals(4, (adts[p + 2] >> 2) & 0x0F);
			assertEquals(2, ((adts[p + 2] & 0x01) << 2) | ((adts[p + 3] >> 6) & 0x03));
			int frameLen = ((adts[p + 3] & 0x03) << 11) | ((adts[p + 4] & 0xFF) << 3) | ((adts[p + 5] & 0xFF) >> 5);
			assertEquals(7 + raw[i].length, frameLen);
			assertArrayEquals(raw[i], java.util.Arrays.copyOfRange(adts, p + 7, p + frameLen));
			p += frameLen;
		}
		// The frames lie back to back, with nothing after the last one.
		assertEquals(adts.length, p);
	}

	@Test
	public void interFramesCarryNoParameterSetsAndNonFramePacketsAreSkipped()
	{
		CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
		tsPacketizer.videoCodecConfigIngest(avcConfig());

		byte[] slice = bytes(20, 0x41);
		slice[0] = 0x41;
		byte[] ts = tsPacketizer.videoPacketToTS(new CupertinoPacketHolder(videoFrame(false, 0, slice), 9, 7, false, 0, 4500));
		// The 20-byte slice and its headers fit in a single TS packet.
		assertEquals(188, ts.length);
		// short PES: the rest of the packet is adaptation field stuffing
		assertEquals(0x30, ts[3] & 0xF0);
		Map<Integer, List<byte[]>> pes = demux(ts, new HashMap<Integer, byte[]>());
		byte[] es = esOf(pes.values().iterator().next().get(0));
		assertEquals(-1, indexOf(es, SPS));
		assertEquals(es.length, indexOf(es, slice) + slice.length);

		// an AVC sequence header is not a frame
		assertNull(tsPacketizer.videoPacketToTS(new CupertinoPacketHolder(avcConfig(), 9, 7, true, 0, 0)));

		// without video the audio PID carries the program clock
		tsPacketizer.getTSHeader(-1, 10);
		List<CupertinoPacketHolder> audio = new ArrayList<CupertinoPacketHolder>();
		audio.add(new CupertinoPacketHolder(packet(8, new byte[]{(byte)0xAF, 1, 5, 6, 7}), 9000));
		byte[] audioTS = tsPacketizer.audioPacketsToTS(audio);
		assertEquals(0x30, audioTS[3] & 0xF0);
		// Flag bit 0x10 in the adaptation field means a PCR follows.
		assertEquals(0x10, audioTS[5] & 0x10);
		// The 33-bit PCR base is taken from bytes 6–10, leaving out the extension; it matches the
		// audio DTS of 9000.
		long pcr = ((audioTS[6] & 0xFFL) << 25) | ((audioTS[7] & 0xFFL) << 17) | ((audioTS[8] & 0xFFL) << 9) | ((audioTS[9] & 0xFFL) << 1) | ((audioTS[10] & 0xFFL) >> 7);
		assertEquals(9000, pcr);
	}
}
