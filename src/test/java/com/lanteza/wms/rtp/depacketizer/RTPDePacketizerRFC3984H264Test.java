/*
 * Feeds H.264 RTP packets into RTPDePacketizerRFC3984H264 and checks the FLV video frames it
 * writes to a recording Frames stream. The packets are either built by hand, as single NAL units
 * and FU-A fragments, or produced by RTPPacketizerRFC3984H264 and split back out of its
 * interleaved output. The recorded frames are compared byte for byte with avcFrame bodies and the
 * codec config, and their timecodes are compared against 90 kHz timestamps. The last test reads
 * the receiver report block filled in from the sequence numbers the depacketizer saw.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.RTPTestSupport;
import com.lanteza.wms.rtp.RTPTestSupport.Frames;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.util.RTPUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * H.264 over RTP (RFC 3984): the frames the depacketizer rebuilds and writes to the published stream.
 */
public class RTPDePacketizerRFC3984H264Test
{
	/**
	 * Header 0x67 is NAL type 7 (SPS) and 0x68 is type 8 (PPS); the remaining bytes match the SPS
	 * and PPS inside the avcc record used below.
	 */
	private static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x02, (byte)0x80};
	private static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};
	private static final long SSRC = 0x11223344L;

	/**
	 * Deterministic filler bytes, with the first byte replaced by the given NAL header.
	 */
	private static byte[] nal(int header, int len, int seed)
	{
		byte[] nal = RTPTestSupport.bytes(len, seed);
		nal[0] = (byte)header;
		return nal;
	}

	/** An FLV video tag body: frame type and codec, AVC packet type 1, composition time 0, NAL units with 4 byte lengths. */
	private static byte[] avcFrame(boolean key, byte[]... nals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0x17 marks a key frame and 0x27 an inter frame, both with codec id 7; the next four
		// bytes are AVC packet type 1 and a zero composition time.
		out.write(new byte[]{(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0}, 0, 5);
		for (byte[] nal : nals)
		{
			out.write(BufferUtils.intToByteArray(nal.length, 4), 0, 4);
			out.write(nal, 0, nal.length);
		}
		return out.toByteArray();
	}

	private static RTPDePacketizerRFC3984H264 dePacketizer()
	{
		RTPDePacketizerRFC3984H264 dePacketizer = new RTPDePacketizerRFC3984H264();
		// Both init arguments are null; these tests rely on nothing else the init could supply.
		dePacketizer.init(null, null);
		return dePacketizer;
	}

	@Test
	public void singleNALUnitsAndFUAFragmentsMakeOneFrame()
	{
		Frames frames = new Frames();
		RTPTrack track = RTPTestSupport.track(frames, 9, 90000);
		RTPDePacketizerRFC3984H264 dePacketizer = dePacketizer();

		byte[] idr = nal(0x65, 2400, 3);
		byte[] p1 = nal(0x41, 500, 5);
		List<byte[]> packets = new ArrayList<byte[]>();
		packets.add(RTPTestSupport.rtp(97, false, 1, 0, SSRC, SPS, 0, SPS.length));
		packets.add(RTPTestSupport.rtp(97, false, 2, 0, SSRC, PPS, 0, PPS.length));
		// Fragmenting starts after the NAL header, which FU-A carries in its own two bytes: the
		// indicator keeps the header's top three bits with type 28, and the FU header carries
		// start, end and type 5. The 2399 payload bytes split into 1000, 1000 and 399 with
		// sequences 3 to 5, and only the last has the marker.
		int pos = 1;
		int seq = 3;
		while (pos < idr.length)
		{
			int len = Math.min(1000, idr.length - pos);
			byte[] fu = new byte[2 + len];
			fu[0] = (byte)((idr[0] & 0xE0) | 28);
			fu[1] = (byte)((pos == 1 ? 0x80 : 0) | (pos + len == idr.length ? 0x40 : 0) | (idr[0] & 0x1F));
			System.arraycopy(idr, pos, fu, 2, len);
			packets.add(RTPTestSupport.rtp(97, pos + len == idr.length, seq++, 0, SSRC, fu, 0, fu.length));
			pos += len;
		}
		packets.add(RTPTestSupport.rtp(97, true, seq++, 3000, SSRC, p1, 0, p1.length));
		packets.add(RTPTestSupport.rtp(97, true, seq++, 6000, SSRC, p1, 0, p1.length));
		packets.add(RTPTestSupport.rtp(97, true, seq++, 9000, SSRC, p1, 0, p1.length));

		for (byte[] packet : packets)
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		// the parameter sets found in the key frame become the codec config; the last two frames are still held
		assertEquals(3, frames.frames.size());
		// The config frame uses the key-frame header with AVC packet type 0, followed by the
		// formatted SPS and PPS.
		byte[] config = RTPTestSupport.concat(new byte[]{0x17, 0, 0, 0, 0}, RTPUtils.formatH264CodecConfig(SPS, Arrays.asList(PPS), null));
		assertArrayEquals(config, frames.frames.get(0).bytes());
		// The key frame keeps its in-band SPS and PPS ahead of the reassembled IDR.
		assertArrayEquals(avcFrame(true, SPS, PPS, idr), frames.frames.get(1).bytes());
		assertEquals(0, frames.frames.get(1).timecode);
		assertArrayEquals(avcFrame(false, p1), frames.frames.get(2).bytes());
		// 3000 ticks at 90 kHz is 33.3 ms, which reads as 33.
		assertEquals(33, frames.frames.get(2).timecode);
	}

	@Test
	public void packetizedFramesDepacketizeToTheSameFrames() throws Exception
	{
		Frames sent = new Frames();
		RTPTrack senderTrack = RTPTestSupport.track(sent, 9, 90000);
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.init(RTPTestSupport.appInstance(), new RTPSession("play"));

		// An AVCDecoderConfigurationRecord: version 1, profile, compatibility and level, 0xFF for
		// four-byte lengths, 0xE1 for one SPS of length 7, then one PPS of length 4.
		byte[] avcc = {0x01, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0x00, 0x07, 0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x02, (byte)0x80, 0x01, 0x00, 0x04, 0x68, (byte)0xCE, 0x3C, (byte)0x80};
		byte[][] bodies = {
			RTPTestSupport.concat(new byte[]{0x17, 0, 0, 0, 0}, avcc),
			avcFrame(true, SPS, PPS, nal(0x65, 3000, 1)),
			avcFrame(false, nal(0x06, 20, 2), nal(0x41, 300, 4)),
			avcFrame(false, nal(0x41, 400, 6)),
			avcFrame(false, nal(0x41, 400, 8))};
		// Millisecond timecodes; the config and the key frame share 0.
		long[] timecodes = {0, 0, 40, 80, 120};

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < bodies.length; i++)
		{
			AMFPacket packet = new AMFPacket(9, 1, bodies[i].length);
			System.arraycopy(bodies[i], 0, packet.getData(), 0, bodies[i].length);
			// The packetizer writes interleaved RTP and RTCP into out, using channels 0 and 1 from
			// the track.
			packetizer.handleAMFPacket(out, null, senderTrack, packet, timecodes[i]);
		}

		List<Integer> channels = new ArrayList<Integer>();
		List<byte[]> packets = RTPTestSupport.interleaved(out.toByteArray(), channels);

		// one sender report (PT 200) of the track's SSRC goes first on the RTCP channel
		assertEquals(Integer.valueOf(1), channels.get(0));
		assertEquals(200, packets.get(0)[1] & 0xFF);
		assertEquals(senderTrack.getSSRC(), BufferUtils.byteArrayToLong(packets.get(0), 4, 4));
		// Channel 1 appears only at index 0, so exactly one RTCP packet was sent.
		assertEquals(0, channels.lastIndexOf(Integer.valueOf(1)));

		Frames received = new Frames();
		RTPTrack track = RTPTestSupport.track(received, 9, 90000);
		RTPDePacketizerRFC3984H264 dePacketizer = dePacketizer();
		// Index 0 is the sender report, so it is skipped; every other packet must carry payload
		// type 97.
		for (int i = 1; i < packets.size(); i++)
		{
			assertEquals(97, packets.get(i)[1] & 0x7F);
			dePacketizer.handleRTPPacket(null, track, packets.get(i), 0, packets.get(i).length);
		}

		// As in the first test, the frames written so far are the config, the key frame, and the
		// first inter frame.
		assertEquals(3, received.frames.size());
		assertArrayEquals(bodies[1], received.frames.get(1).bytes());
		assertArrayEquals(bodies[2], received.frames.get(2).bytes());
		// The 40 ms timecode survives the trip through RTP timestamps.
		assertEquals(40, received.frames.get(2).timecode);
	}

	@Test
	public void latePacketOfAnEarlierFrameLeavesTheFrameBeingBuiltWhole()
	{
		Frames frames = new Frames();
		RTPTrack track = RTPTestSupport.track(frames, 9, 90000);
		RTPDePacketizerRFC3984H264 dePacketizer = dePacketizer();

		byte[] idr = nal(0x65, 200, 1);
		byte[] p1 = nal(0x41, 200, 5);
		byte[] p2a = nal(0x41, 100, 2);
		byte[] p2b = nal(0x41, 120, 3);
		byte[] late = nal(0x41, 80, 4);
		List<byte[]> packets = new ArrayList<byte[]>();
		// Sequences 8 to 10 make the key frame at 3000; the frame at 6000 is split over sequences
		// 11 and 12.
		packets.add(RTPTestSupport.rtp(97, false, 8, 3000, SSRC, SPS, 0, SPS.length));
		packets.add(RTPTestSupport.rtp(97, false, 9, 3000, SSRC, PPS, 0, PPS.length));
		packets.add(RTPTestSupport.rtp(97, true, 10, 3000, SSRC, idr, 0, idr.length));
		packets.add(RTPTestSupport.rtp(97, false, 11, 6000, SSRC, p2a, 0, p2a.length));
		// sequence 7, of a frame before, comes late in the middle of the frame at 6000
		packets.add(RTPTestSupport.rtp(97, true, 7, 0, SSRC, late, 0, late.length));
		packets.add(RTPTestSupport.rtp(97, true, 12, 6000, SSRC, p2b, 0, p2b.length));
		// Sequences 13 to 15 carry timestamps 9000, 12000 and 15000, which move frames out.
		for (int i = 13; i < 16; i++)
			packets.add(RTPTestSupport.rtp(97, true, i, (i - 10) * 3000, SSRC, p1, 0, p1.length));

		for (byte[] packet : packets)
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);

		// the codec config, the key frame, then the frame at 6000 in one piece
		assertArrayEquals(avcFrame(true, SPS, PPS, idr), frames.frames.get(1).bytes());
		// The late packet with sequence 7 is not added to the frame at 6000.
		assertArrayEquals(avcFrame(false, p2a, p2b), frames.frames.get(2).bytes());
		// 6000 / 90 = 66.67, which reads as 66.
		assertEquals(66, frames.frames.get(2).timecode);
	}

	@Test
	public void receiverReportCountsTheLostPackets()
	{
		Frames frames = new Frames();
		RTPTrack track = RTPTestSupport.track(frames, 9, 90000);
		RTPDePacketizerRFC3984H264 dePacketizer = dePacketizer();

		// sequence numbers 65533..65535, 0, 3, 4 (wrapping): 8 expected, 6 received
		int[] sequences = {65533, 65534, 65535, 0, 3, 4};
		// From 65533, the extended sequence numbers run to 65536 + 4; that is 8 expected, of which
		// 6 arrived, so 2 were lost.
		byte[] p1 = nal(0x41, 100, 5);
		for (int i = 0; i < sequences.length; i++)
		{
			byte[] packet = RTPTestSupport.rtp(97, true, sequences[i], i * 3000, SSRC, p1, 0, p1.length);
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
		}

		// Matches the 24-byte RFC 3550 report block: SSRC, fraction lost, cumulative lost,
		// extended highest sequence, jitter, last SR and delay.
		byte[] report = new byte[24];
		RTPReceiverReportHandler handler = dePacketizer.getReceiverReportHandler();
		// The third argument ends up in the last SR field at byte 16.
		assertEquals(true, handler.fillInRTCP(report, 0, 0x12345678L));
		assertEquals(SSRC, BufferUtils.byteArrayToLong(report, 0, 4));
		// Fraction lost is 2 * 256 / 8 = 64.
		assertEquals((2 << 8) / 8, report[4] & 0xFF);
		assertEquals(2, BufferUtils.byteArrayToLong(report, 5, 3));
		// One wrap of the 16-bit counter plus the highest sequence, 4.
		assertEquals(0x10000 + 4, BufferUtils.byteArrayToLong(report, 8, 4));
		assertEquals(0x12345678L, BufferUtils.byteArrayToLong(report, 16, 4));

		// the next report covers only what came since: nothing lost
		assertEquals(true, handler.fillInRTCP(report, 0, 0x12345678L));
		assertEquals(0, report[4]);
		assertEquals(2, BufferUtils.byteArrayToLong(report, 5, 3));
	}
}
