/*
 * Checks the RTP payloads that the LATM and RFC 2250 MP3 packetizers build from FLV audio packets
 * written as RTSP interleaved output. Each test builds a track and a packetizer, passes one AMF
 * audio packet to handleAMFPacket, and splits the output with rtpPackets. It then compares the
 * payload that follows the 12-byte RTP header.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.RTPTestSupport;
import com.lanteza.wms.rtp.RTPTestSupport.Frames;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Audio played out over RTSP interleaved: the RTP payloads the packetizers make of a stream's FLV audio packets.
 */
public class RTPAudioPacketizersTest
{
	private static AMFPacket audio(byte[] body)
	{
		// Message type 8 is RTMP audio; the body is copied into the packet's own data buffer.
		AMFPacket packet = new AMFPacket(8, 1, body.length);
		System.arraycopy(body, 0, packet.getData(), 0, body.length);
		return packet;
	}

	// the RTP packets of the RTP channel (0)
	private static List<byte[]> rtpPackets(ByteArrayOutputStream out)
	{
		List<Integer> channels = new ArrayList<Integer>();
		// interleaved fills channels in step with the packets it returns, so index i in both lists
		// refers to the same frame.
		List<byte[]> packets = RTPTestSupport.interleaved(out.toByteArray(), channels);
		List<byte[]> rtp = new ArrayList<byte[]>();
		for (int i = 0; i < packets.size(); i++)
			if (channels.get(i).intValue() == 0)
				rtp.add(packets.get(i));
		return rtp;
	}

	@Test
	public void largeAACFrameGoesOutWithItsWholeLATMLength()
	{
		Frames frames = new Frames();
		// The FLV AAC sequence header: AudioSpecificConfig 0x12 0x10 is AAC LC, 44100 Hz, two
		// channels.
		frames.audioCodecConfig = audio(new byte[]{(byte)0xAF, 0, 0x12, 0x10});
		RTPTrack track = RTPTestSupport.track(frames, 8, 44100);
		RTPPacketizerMPEG4LATM packetizer = new RTPPacketizerMPEG4LATM();
		packetizer.init(RTPTestSupport.appInstance(), new RTPSession("play"));

		// 1600 bytes: six length bytes of 255 and one of 70
		byte[] frame = RTPTestSupport.bytes(1600, 9);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, frames.stream(), track, audio(RTPTestSupport.concat(new byte[]{(byte)0xAF, 1}, frame)), 0);

		List<byte[]> rtp = rtpPackets(out);
		assertEquals(1, rtp.size());
		// Six 255 bytes sum to 1530, and 1530 + 70 = 1600, the frame length.
		byte[] length = {(byte)255, (byte)255, (byte)255, (byte)255, (byte)255, (byte)255, 70};
		assertArrayEquals(RTPTestSupport.concat(length, frame), Arrays.copyOfRange(rtp.get(0), 12, rtp.get(0).length));
	}

	@Test
	public void mp3FrameFragmentsCarryTheirOffsetInTheAudioHeader()
	{
		Frames frames = new Frames();
		RTPTrack track = RTPTestSupport.track(frames, 8, 90000);
		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
		packetizer.init(RTPTestSupport.appInstance(), new RTPSession("play"));

		byte[] frame = RTPTestSupport.bytes(2000, 11);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0x2F is an FLV audio tag byte whose sound format nibble 2 means MP3.
		packetizer.handleAMFPacket(out, frames.stream(), track, audio(RTPTestSupport.concat(new byte[]{0x2F}, frame)), 0);

		// RFC 2250 MPEG audio header: 16 zero bits, then the fragment's offset in the frame
		List<byte[]> rtp = rtpPackets(out);
		assertEquals(2, rtp.size());
		assertEquals(0, BufferUtils.byteArrayToInt(rtp.get(0), 12, 4));
		// The second fragment starts where the first ended: the first packet's length minus the
		// 12-byte RTP header and the 4-byte audio header.
		assertEquals(rtp.get(0).length - 16, BufferUtils.byteArrayToInt(rtp.get(1), 12, 4));
	}
}
