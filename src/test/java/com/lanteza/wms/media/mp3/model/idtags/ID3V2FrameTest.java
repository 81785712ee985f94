package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class ID3V2FrameTest
{
	@Test
	public void frameHeaderWithSynchsafeSizeRoundTrips()
	{
		// a body longer than 127 bytes, so that its synchsafe size needs two bytes
		byte[] body = new byte[300];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte)(i | 0x80);
		ID3V2FrameRawBytes frame = new ID3V2FrameRawBytes(ID3V2FrameBase.TAG_PRIV, 0);
		frame.deserializeBody(body, 0, body.length);

		byte[] data = new byte[frame.getSize()];
		assertEquals(310, frame.serialize(data, 0));
		// size 300 = 0b10_0101100: 0x02 0x2C in 7 bit bytes
		assertArrayEquals(new byte[] { 'P', 'R', 'I', 'V', 0x00, 0x00, 0x02, 0x2C, 0x00, 0x00 }, Arrays.copyOf(data, 10));
		assertEquals(300, ID3V2Utils.byteArrayToIntSafeSync(data, 4, 4));

		// read back, the frame keeps its id; one whose size runs past the data is not read
		assertEquals(ID3V2FrameBase.TAG_PRIV, ID3V2FrameBase.deserializeFrame(data, 0, data.length).getIdStr());
		assertNull(ID3V2FrameBase.deserializeFrame(data, 0, data.length - 1));
	}

	@Test
	public void recommendedBufferSizeReadsEveryFieldOfItsBody()
	{
		// buffer size 0x012345, embedded flag 1, offset to the next tag 0x00ABCDEF
		byte[] body = {0x01, 0x23, 0x45, 0x01, 0x00, (byte)0xAB, (byte)0xCD, (byte)0xEF};
		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize();
		frame.deserializeBody(body, 0, body.length);
		assertEquals(0x012345, frame.getBufferSize());
		assertEquals(1, frame.getEmbeddedFlag());
		assertEquals(0xABCDEFL, frame.getOffsetToNextTag());

		// the offset is optional: a 4 byte body still has its flag
		frame = new ID3V2FrameRecommendedBufferSize();
		frame.deserializeBody(body, 0, 4);
		assertEquals(1, frame.getEmbeddedFlag());
	}
}
