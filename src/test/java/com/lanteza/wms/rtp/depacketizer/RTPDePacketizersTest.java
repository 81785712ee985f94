package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.RTPTestSupport;
import com.lanteza.wms.rtp.RTPTestSupport.Frames;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;

/**
 * Audio and video over RTP, as RTSP SETUP joins a depacketizer to its track: the frames they write to the
 * published stream, the time they tell the RTCP event handler, and the sender report time they echo.
 */
public class RTPDePacketizersTest
{
	private static final long SSRC = 0x0A0B0C0DL;

	private static byte[] packet(int sequence, long timestamp, byte[] payload)
	{
		return RTPTestSupport.rtp(96, true, sequence, timestamp, SSRC, payload, 0, payload.length);
	}

	@Test
	public void depacketizersTellTheRTCPEventHandlerTheirLastTime()
	{
		IRTPDePacketizer[] dePacketizers = {new RTPDePacketizerADPCM(), new RTPDePacketizerG711ALaw(), new RTPDePacketizerRFC2250MP3(),
			new RTPDePacketizerRFC2250MPEG2(), new RTPDePacketizerRFC3106MPEG4()};
		for (IRTPDePacketizer dePacketizer : dePacketizers)
		{
			dePacketizer.init(null, null);
			RTPTrack track = RTPTestSupport.track(new Frames(), 8, 8000);
			track.setChannelCount(1);
			byte[] rtp = packet(1, 16000, RTPTestSupport.bytes(40, 1));
			dePacketizer.handleRTPPacket(null, track, rtp, 0, rtp.length);
			assertTrue(dePacketizer.getClass().getSimpleName(), ((IRTPTimecodeProvider)dePacketizer).getAdjTimecode(track) >= 0);
		}
	}

	@Test
	public void latmTrackWithoutItsConfigGetsOneFromItsRateAndChannels()
	{
		Frames frames = new Frames();
		RTPTrack track = RTPTestSupport.track(frames, 8, 44100);
		track.setChannelCount(2);
		RTPDePacketizerMPEG4LATM dePacketizer = new RTPDePacketizerMPEG4LATM();
		dePacketizer.init(null, null);

		// one AAC frame, its length in the LATM payload length byte
		byte[] frame = RTPTestSupport.bytes(100, 2);
		byte[] payload = new byte[1 + frame.length];
		payload[0] = (byte)frame.length;
		System.arraycopy(frame, 0, payload, 1, frame.length);
		byte[] rtp = packet(1, 0, payload);
		dePacketizer.handleRTPPacket(null, track, rtp, 0, rtp.length);

		// AAC LC, rate index 4 (44100), two channels; then the frame
		assertEquals(2, frames.frames.size());
		assertArrayEquals(new byte[]{(byte)0xAF, 0, 0x12, 0x10}, frames.frames.get(0).bytes());
		byte[] data = frames.frames.get(1).bytes();
		assertArrayEquals(frame, Arrays.copyOfRange(data, data.length - frame.length, data.length));
	}

	@Test
	public void h263FrameIsWrittenWhenTheNextOneStarts()
	{
		Frames frames = new Frames();
		RTPTrack track = RTPTestSupport.track(frames, 9, 90000);
		RTPDePacketizerRFC2190H263 dePacketizer = new RTPDePacketizerRFC2190H263();
		dePacketizer.init(null, null);

		// RFC 2190 payloads whose header bytes are all zero; the first frame may be partial and is not kept
		byte[][] bodies = {RTPTestSupport.bytes(50, 3), RTPTestSupport.bytes(60, 4), RTPTestSupport.bytes(70, 5)};
		for (int i = 0; i < bodies.length; i++)
		{
			byte[] payload = new byte[4 + bodies[i].length];
			System.arraycopy(bodies[i], 0, payload, 4, bodies[i].length);
			byte[] rtp = packet(i + 1, i * 3000, payload);
			dePacketizer.handleRTPPacket(null, track, rtp, 0, rtp.length);
		}

		assertEquals(1, frames.frames.size());
		assertEquals(33, frames.frames.get(0).timecode);
		byte[] data = frames.frames.get(0).bytes();
		assertArrayEquals(bodies[1], Arrays.copyOfRange(data, data.length - bodies[1].length, data.length));
	}

	@Test
	public void receiverReportEchoesTheMiddleOfTheSenderReportTime()
	{
		final long[] lastSR = {-1};
		final RTPReceiverReportHandler reports = new RTPReceiverReportHandler()
		{
			public synchronized boolean fillInRTCP(byte[] buffer, int pos, long senderTimestamp)
			{
				lastSR[0] = senderTimestamp;
				return super.fillInRTCP(buffer, pos, senderTimestamp);
			}
		};
		RTPDePacketizerRFC3984H264 dePacketizer = new RTPDePacketizerRFC3984H264()
		{
			public RTPReceiverReportHandler getReceiverReportHandler()
			{
				return reports;
			}
		};
		dePacketizer.init(null, null);
		RTPTrack track = RTPTestSupport.track(new Frames(), 9, 90000);

		// sender report: NTP time 0x11223344.55667788, RTP time, packet and byte counts
		byte[] sr = {(byte)0x80, (byte)200, 0, 6, 0x0A, 0x0B, 0x0C, 0x0D, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte)0x88,
			0, 0, 0x10, 0, 0, 0, 0, 5, 0, 0, 1, 0};
		dePacketizer.handleRTCPPacket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 5001), track, sr, 0, sr.length);
		assertEquals(0x33445566L, lastSR[0]);
	}
}
