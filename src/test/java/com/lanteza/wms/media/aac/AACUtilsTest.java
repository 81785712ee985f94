/*
 * Checks the AAC helpers that pack and unpack the two-byte AudioSpecificConfig and the seven-byte
 * ADTS frame header. Each test builds an AACFrame with the frame helper, encodes it into a byte
 * array, and compares the exact bytes. It then reads those bytes back and checks the sample rate,
 * channel and size fields.
 */
package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// Sample rates by their index, as ISO 14496-3 1.6.3.4 numbers them: 3 = 48 kHz, 4 = 44.1 kHz, 7 = 22.05 kHz
public class AACUtilsTest
{
	/**
	 * Fills only the three fields that both encoders read; the channel argument is an index, so
	 * callers convert a channel count first.
	 */
	private static AACFrame frame(int objectType, int rateIndex, int channelIndex)
	{
		AACFrame frame = new AACFrame();
		frame.setProfileObjectType(objectType);
		frame.setRateIndex(rateIndex);
		frame.setChannelIndex(channelIndex);
		return frame;
	}

	@Test
	public void audioSpecificConfigRoundTrips()
	{
		byte[] config = new byte[2];
		// Bits 00010 0100 0010 000 give object type 2, rate index 4 and channel configuration 2,
		// which makes 0x12 0x10.
		AACUtils.encodeAACCodecConfig(frame(2, 4, AACUtils.channelCountToIndex(2)), config, 0);
		// AAC LC, 44.1 kHz, stereo (ISO 14496-3 1.6.2.1)
		assertArrayEquals(new byte[] { 0x12, 0x10 }, config);

		// 0x11 0x88 splits into 00010 0011 0001 000, so this decodes to object type 2, rate index
		// 3 (48 kHz) and one channel.
		AACFrame decoded = AACUtils.decodeAACCodecConfig(new byte[] { 0x11, (byte)0x88 }, 0);
		assertEquals(2, decoded.getProfileObjectType());
		assertEquals(3, decoded.getRateIndex());
		assertEquals(1, decoded.getChannelIndex());
		assertEquals(1, decoded.getChannels());
	}

	@Test
	public void adtsHeaderIsWrittenAndMatched()
	{
		AACFrame frame = frame(2, 7, AACUtils.channelCountToIndex(6));
		frame.setSize(371);
		frame.setErrorBitsAbsent(true);

		byte[] stream = new byte[3 + 7];
		// The header starts at offset 3 so that the writer and readers are checked against an
		// offset other than zero.
		AACUtils.frameToDTSBuffer(frame, stream, 3);
		// syncword, no CRC, LC, index 7, 6 channels (configuration 6), length 371, buffer fullness 0x7FF
		assertArrayEquals(new byte[] { (byte)0xFF, (byte)0xF1, 0x5D, (byte)0x80, 0x2E, 0x7F, (byte)0xFC }, Arrays.copyOfRange(stream, 3, 10));
		// Matching needs both the rate index and the channel count; 2 channels fails below, and
		// offset 0 points at three zero bytes instead of the header.
		assertTrue(AACUtils.compareFrameParams(stream, 3, 7, 6));
		AACFrame read = AACUtils.decodeFrame(stream, 3);
		assertEquals(22050, read.getSampleRate());
		assertEquals(6, read.getChannels());
		assertEquals(371, read.getSize());
		// 44100 maps back to index 4, the same index the config test encodes.
		assertEquals(4, AACUtils.sampleRateToIndex(44100));
		assertFalse(AACUtils.compareFrameParams(stream, 3, 7, 2));
		assertFalse(AACUtils.compareFrameParams(stream, 0, 7, 6));
	}
}
