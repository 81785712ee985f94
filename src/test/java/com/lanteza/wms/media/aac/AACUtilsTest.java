package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AACUtilsTest
{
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
		AACUtils.encodeAACCodecConfig(frame(2, AACUtils.sampleRateToIndex(44100), AACUtils.channelCountToIndex(2)), config, 0);
		// AAC LC, 44.1 kHz, stereo (ISO 14496-3 1.6.2.1)
		assertArrayEquals(new byte[] { 0x12, 0x10 }, config);

		AACFrame decoded = AACUtils.decodeAACCodecConfig(config, 0);
		assertEquals(2, decoded.getProfileObjectType());
		assertEquals(44100, decoded.getSampleRate());
		assertEquals(2, decoded.getChannels());

		decoded = AACUtils.decodeAACCodecConfig(new byte[] { 0x11, (byte)0x88 }, 0);
		assertEquals(2, decoded.getProfileObjectType());
		assertEquals(48000, decoded.getSampleRate());
		assertEquals(1, decoded.getChannels());
	}

	@Test
	public void adtsHeaderRoundTripsAndFramesAreFound()
	{
		AACFrame frame = frame(2, AACUtils.sampleRateToIndex(22050), AACUtils.channelCountToIndex(6));
		frame.setSize(371);
		frame.setErrorBitsAbsent(true);

		byte[] stream = new byte[3 + 371 + 8];
		AACUtils.frameToDTSBuffer(frame, stream, 3);
		AACUtils.frameToDTSBuffer(frame, stream, 3 + 371);

		AACFrame decoded = AACUtils.decodeFrame(stream, 3);
		assertEquals(371, decoded.getSize());
		assertEquals(22050, decoded.getSampleRate());
		assertEquals(6, decoded.getChannels());
		assertEquals(2, decoded.getProfileObjectType());
		assertTrue(decoded.isErrorBitsAbsent());
		assertTrue(AACUtils.compareFrameParams(stream, 3, decoded.getRateIndex(), decoded.getChannelIndex()));

		assertNull(AACUtils.decodeFrame(stream, 0));
		assertEquals(3, AACUtils.decodeFirstChunkAACP(stream, 0, stream.length));
	}
}
