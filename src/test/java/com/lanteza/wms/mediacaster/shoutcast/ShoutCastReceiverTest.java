/*
 * Feeds a ShoutCastReceiver the raw bytes a source sends, response header first, and checks the
 * audio packets that reach the stream. getStream is overridden to return the test Frames stream,
 * whose frames list holds each packet written to it with its type and bytes.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.RTPTestSupport.Frames;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * A shoutcast pull: the bytes the source sends after its response header become MP3 audio packets of the
 * caster's stream, four frames a packet behind one FLV audio byte.
 */
public class ShoutCastReceiverTest
{
	// MPEG-1 layer III, 128 kbit/s, 44.1 kHz, no padding, stereo: 144 * 128000 / 44100 = 417 bytes a frame
	private static final int FRAMESIZE = 417;

	/**
	 * A frame with the header for the format above and a body that differs by seed, so each packet
	 * can be matched to its frames.
	 */
	private static byte[] frame(int seed)
	{
		byte[] frame = new byte[FRAMESIZE];
		frame[0] = (byte)0xFF;
		frame[1] = (byte)0xFB;
		frame[2] = (byte)0x90;
		frame[3] = 0x00;
		for (int i = 4; i < FRAMESIZE; i++)
			frame[i] = (byte)((seed * 7 + i) % 200);
		return frame;
	}

	@Test
	public void mp3FramesBecomeAudioPackets() throws Exception
	{
		final Frames frames = new Frames();
		final IMediaStream played = frames.stream();
		ShoutCastReceiver receiver = new ShoutCastReceiver()
		{
			public IMediaStream getStream()
			{
				return played;
			}
		};

		byte[][] sent = new byte[40][];
		ByteArrayOutputStream source = new ByteArrayOutputStream();
		// The response header ends at the blank line, and only the bytes after it are audio.
		source.write("ICY 200 OK\r\nicy-name: test\r\n\r\n".getBytes("US-ASCII"));
		for (int i = 0; i < sent.length; i++)
		{
			sent[i] = frame(i);
			source.write(sent[i]);
		}
		// In total there are 30 + 40 * 417 = 16,710 bytes. Pieces of 1000 bytes cut through the
		// header and the frames, so partial frames have to carry over between onData calls.
		byte[] bytes = source.toByteArray();
		// as the connection delivers it: in pieces
		for (int pos = 0; pos < bytes.length; pos += 1000)
			receiver.onData(ByteBuffer.wrap(Arrays.copyOfRange(bytes, pos, Math.min(pos + 1000, bytes.length))));

		// the last frame waits for the next header; 39 frames make nine packets of four
		assertEquals(9, frames.frames.size());
		// Packet p holds frames 4p to 4p + 3 behind the FLV audio byte; type 8 is audio.
		for (int p = 0; p < 9; p++)
		{
			ByteArrayOutputStream expected = new ByteArrayOutputStream();
			expected.write(0x2F);	// MP3, 44 kHz, 16 bit, stereo
			for (int f = 0; f < 4; f++)
				expected.write(sent[p * 4 + f]);
			assertEquals(8, frames.frames.get(p).type);
			assertArrayEquals(expected.toByteArray(), frames.frames.get(p).bytes());
		}
	}
}
