package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.RTPTestSupport;
import com.lanteza.wms.rtp.RTPTestSupport.Frames;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4LATM;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * AAC over RTP in LATM (RFC 3016): the packetizer's packets depacketize back to the same AAC frames.
 * (The AU-header depacketizer, RFC 3640, reads its fmtp parameters under hidden names and stays unconfigured.)
 */
public class RTPDePacketizerMPEG4LATMTest
{
	private static AMFPacket audio(byte[] body)
	{
		AMFPacket packet = new AMFPacket(8, 1, body.length);
		System.arraycopy(body, 0, packet.getData(), 0, body.length);
		return packet;
	}

	private static byte[] aacFrame(int len, int seed)
	{
		byte[] body = RTPTestSupport.bytes(len, seed);
		body[0] = (byte)0xAF;
		body[1] = 0x01;
		return body;
	}

	@Test
	public void packetizedAACFramesDepacketizeToTheSameFrames()
	{
		// AAC LC, 44.1 kHz, stereo
		Frames sent = new Frames();
		sent.audioCodecConfig = audio(new byte[]{(byte)0xAF, 0x00, 0x12, 0x10});
		RTPTrack senderTrack = RTPTestSupport.track(sent, 8, 44100);
		RTPPacketizerMPEG4LATM packetizer = new RTPPacketizerMPEG4LATM();
		packetizer.init(RTPTestSupport.appInstance(), new RTPSession("play"));

		// payload lengths below, at and above 255 (the LATM length runs 255, 255 0, 255 n)
		byte[][] bodies = {aacFrame(2 + 200, 1), aacFrame(2 + 255, 2), aacFrame(2 + 400, 3)};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, sent.stream(), senderTrack, sent.audioCodecConfig, 0);
		for (int i = 0; i < bodies.length; i++)
			packetizer.handleAMFPacket(out, sent.stream(), senderTrack, audio(bodies[i]), Math.round(i * 1024 * 1000.0 / 44100));

		List<Integer> channels = new ArrayList<Integer>();
		List<byte[]> packets = RTPTestSupport.interleaved(out.toByteArray(), channels);

		Frames received = new Frames();
		RTPTrack track = RTPTestSupport.track(received, 8, 44100);
		RTPDePacketizerMPEG4LATM dePacketizer = new RTPDePacketizerMPEG4LATM();
		dePacketizer.init(null, null);
		for (int i = 0; i < packets.size(); i++)
		{
			if (channels.get(i).intValue() == 0)
				dePacketizer.handleRTPPacket(null, track, packets.get(i), 0, packets.get(i).length);
		}

		assertEquals(bodies.length, received.frames.size());
		for (int i = 0; i < bodies.length; i++)
		{
			assertArrayEquals(bodies[i], received.frames.get(i).bytes());
			assertEquals(Math.round(i * 1024 * 1000.0 / 44100), received.frames.get(i).timecode, 1);
		}
	}
}
