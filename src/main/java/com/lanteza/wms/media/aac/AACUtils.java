/*
 * Reads and writes the 7-byte ADTS headers that frame raw AAC audio and the two-byte AAC codec
 * config. decodeFrame is the core parser: decodeFirstChunkAACP calls it to find where a clean run
 * of frames starts, and compareFrameParams is a lighter check that only compares rate and channel
 * fields. frameToDTSBuffer writes back the header fields that decodeFrame reads, and
 * encodeAACCodecConfig and decodeAACCodecConfig do the same for the codec config. The sample-rate
 * and channel tables turn the header's index fields into real values.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class AACUtils
{
	/**
	 * Size of the header without a CRC; decodeFrame reads bytes offset through offset+6, so
	 * callers need at least this many bytes past the offset.
	 */
	final public static int AAC_HEADER_SIZE = 7;

	/**
	 * Indexed by the 4-bit sampling-frequency index, so index 4 is 44100; index values 13 to 15
	 * have no entry.
	 */
	final public static int AAC_SAMPLERATES[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, };

	// channel counts indexed by channel configuration
	final public static int AAC_CHANNELS[] = { 0, 1, 2, 3, 4, 5, 6, 8, };

	/**
	 * Linear search that returns 0 when the rate is missing, so an unknown rate gets the 96000
	 * index; for example 44100 gives 4.
	 */
	public static int sampleRateToIndex(int samplerate)
	{
		int idx = 0;
		for (int i = 0; i < AAC_SAMPLERATES.length; i++)
		{
			if (samplerate == AAC_SAMPLERATES[i])
			{
				idx = i;
				break;
			}
		}

		return idx;
	}

	/**
	 * Returns 0 when the count is absent; for example 2 gives 2, but 7 is not in the table and
	 * also gives 0.
	 */
	public static int channelCountToIndex(int channelCount)
	{
		int idx = 0;
		for (int i = 0; i < AAC_CHANNELS.length; i++)
		{
			if (channelCount == AAC_CHANNELS[i])
			{
				idx = i;
				break;
			}
		}

		return idx;
	}

	/**
	 * A single valid-looking header can be a false match inside audio data, so a position is
	 * accepted only if a second header also decodes exactly getSize() bytes later. If no position
	 * passes, it returns transcoderOffset unchanged.
	 */
	public static int decodeFirstChunkAACP(byte[] rdbBuf, int transcoderOffset, long transcodeSize)
	{
		int frameOffset = transcoderOffset; // fast forward to the first valid frame
		AACFrame aacFrame;
		for (int i = 0; i < transcodeSize - AAC_HEADER_SIZE; i++)
		{
			if ((aacFrame = AACUtils.decodeFrame(rdbBuf, transcoderOffset + i)) != null)
			{
				if (transcoderOffset + i + aacFrame.getSize() + AAC_HEADER_SIZE < transcodeSize)
				{
					AACFrame nextAACFrame = AACUtils.decodeFrame(rdbBuf, transcoderOffset + i + aacFrame.getSize());
					if (nextAACFrame != null)
					{
						frameOffset = transcoderOffset + i;
						break;
					}
				}
			}
		}

		return frameOffset;
	}

	/**
	 * Checks only the 12-bit sync word and the rate and channel fields, without building a frame;
	 * any other byte values still give false.
	 */
	public static boolean compareFrameParams(byte[] rdbBuf, long frameOffset, int rateIdx, int chanIdx)
	{
		boolean isMatch = false;
		int offset = (int)frameOffset;

		if ((rdbBuf[offset+0] & 0xFF) == 0xFF && (rdbBuf[offset+1] & 0xF0) == 0xF0)
		{
			int _rateIdx = (rdbBuf[offset+2] & 0x3C) >> 2;
			// The byte cast and the 0x03 mask keep only the top two bits of byte 3, even though
			// the signed shift copies the sign bit.
			int _chanIdx = ((rdbBuf[offset+2] & 0x01) << 2) + ((byte)(rdbBuf[offset+3] >> 6) & 0x03);

			if (rateIdx == _rateIdx && chanIdx == _chanIdx)
				isMatch = true;
		}

		return isMatch;
	}

	/**
	 * Writes a 7-byte header. For example, size 371 puts 371&7=3 into the top of byte 5 (0x60) and
	 * 371>>3=46 into byte 4 (0x2E). After the 0x7FF fill is added, bytes 5 and 6 end up 0x7F and
	 * 0xFC, plus the rdb bits.
	 */
	public static void frameToDTSBuffer(AACFrame frame, byte[] buf, int offset)
	{
		int rateIdx = frame.getRateIndex();
		int protoObjType = frame.getProfileObjectType();
		int chanIdx = frame.getChannelIndex();
		int packetLength = frame.getSize();
		boolean isProtected = frame.isErrorBitsAbsent();

		buf[offset+0] = (byte)0xff;
		// Bit 0 of byte 1 takes the value that decodeFrame stores with setErrorBitsAbsent, so the
		// two methods round-trip.
		buf[offset+1] = (byte) (0xf0 + (isProtected ? 1 : 0));
		buf[offset+2] = (byte)(((protoObjType - 1) & 0x03) << 6);
		buf[offset+2] += (byte)((rateIdx << 2) & 0x3c);
		buf[offset+2] += (byte)((chanIdx >> 2) & 0x01);
		buf[offset+3] = (byte)((chanIdx & 0x03) << 6);
		buf[offset+5] = (byte)((packetLength & 0x07) << 5);

		packetLength >>= 3;
		buf[offset+4] = (byte)(packetLength & 0xFF);
		packetLength >>= 8;
		buf[offset+3] += (byte)((packetLength) & 0x3);
		// From here packetLength holds the fixed 11-bit value 0x7FF, which is split across bytes 5
		// and 6; it no longer holds the frame size.
		packetLength = 0x7FF;
		buf[offset+5] += (byte)((packetLength >> 6) & 0x1F);
		buf[offset+6] = (byte)((packetLength << 2) & 0xfc);

		int rdb = frame.getRdb();
		buf[offset+6] += (byte)(rdb & 0x03);
	}


	/**
	 * Returns null if the sync word is missing, if the rate index is 13 to 15, or if the frame
	 * length is zero. The profile is stored plus one, which frameToDTSBuffer undoes.
	 */
	static public AACFrame decodeFrame(final byte[] rdbBuf, long frameOffset)
	{
		AACFrame aacFrame = null;

		int offset = (int)frameOffset;


		if ((rdbBuf[offset+0] & 0xFF) == 0xFF && (rdbBuf[offset+1] & 0xF0) == 0xF0)
		{
			int rateIdx = 0;
			int chanIdx = 0;

			boolean isProtected = ((rdbBuf[offset+1] & 0x01) == 0x01);
			int protoObjType = ((rdbBuf[offset+2] >> 6) & 0x3) + 1;
			rateIdx = (rdbBuf[offset+2] & 0x3c) >> 2;

			if (rateIdx >= 0 && rateIdx < AAC_SAMPLERATES.length)
			{
				int sampleRate = AAC_SAMPLERATES[rateIdx];
				chanIdx = ((rdbBuf[offset+2] & 0x01) << 2) + ((byte)(rdbBuf[offset + 3] >> 6) & 0x03);

				if (chanIdx >= 0 && chanIdx < AAC_CHANNELS.length)
				{
					int channels = AAC_CHANNELS[chanIdx];
					// The 13-bit length is split as 2 bits in byte 3, 8 in byte 4 and 3 in byte 5.
					// For example, 0, 46 and 3 give (46<<3)+3=371.
					int packetLength = (((rdbBuf[offset + 3] & 0x3) << 8) + (rdbBuf[offset + 4] & 0xFF)) << 3;
					packetLength += (rdbBuf[offset + 5] >> 5) & 0x07;
					if (packetLength > 0)
					{
						int rdb = rdbBuf[offset + 6] & 0x03;

						aacFrame = new AACFrame();

						aacFrame.setChannelIndex(chanIdx);
						aacFrame.setChannels(channels);
						aacFrame.setRdb(rdb);
						aacFrame.setRateIndex(rateIdx);
						aacFrame.setSampleRate(sampleRate);
						aacFrame.setSize(packetLength);
						aacFrame.setErrorBitsAbsent(isProtected);
						aacFrame.setProfileObjectType(protoObjType);
					}
				}
			}
		}

		return aacFrame;
	}

	// writes the two-byte codec config: object type, rate index and channel index
	public static void encodeAACCodecConfig(AACFrame frame, byte[] buffer, int offset)
	{
        int profileObjectType = frame.getProfileObjectType();
        int rateIndex = frame.getRateIndex();
        int channelIndex = frame.getChannelIndex();

        buffer[offset+0] = (byte)(profileObjectType << 3);
        buffer[offset+0] += (byte)(rateIndex >> 1);
        buffer[offset+1] = (byte)(rateIndex << 7);
        buffer[offset+1] += (byte)(channelIndex << 3);
	}

	/**
	 * Chooses the name through the switch; any type outside 0 to 34 keeps a fixed prefix followed
	 * by the number.
	 */
	static public String profileObjectTypeToString(int profileObjectType)
	{
		String poType = Base64.getChars("",20+93)+profileObjectType + "";
		switch (profileObjectType)
		{
			case 0:
				poType = Base64.getChars("", 95);
				break;
			case 1:
				poType = FileChunk.toString(-33, "");
				break;
			case 2:
				poType = Base64.getChars("", -102 + 108);
				break;
			case 3:
				poType = Base64.getChars("", 2009);
				break;
			case 4:
				poType = FileChunk.toString(3, "");
				break;
			case 5:
				poType = FileChunk.toString(2107, "");
				break;
			case 6:
				poType = Base64.getChars("", -3);
				break;
			case 7:
				poType = FileChunk.toString(-64, "");
				break;
			case 8:
				poType = FileChunk.toString(945, "");
				break;
			case 9:
				poType = FileChunk.toString(98, "");
				break;
			case 10:
				poType = FileChunk.toString(24, "");
				break;
			case 11:
				poType = FileChunk.toString(221, "");
				break;
			case 12:
				poType = Base64.getChars("", 232);
				break;
			case 13:
				poType = Base64.getChars("", 7 + 1);
				break;
			case 14:
				poType = FileChunk.toString(3355, "");
				break;
			case 15:
				poType = FileChunk.toString(127, "");
				break;
			case 16:
				poType = FileChunk.toString(37, "");
				break;
			case 17:
				poType = Base64.getChars("", 62);
				break;
			case 18:
				poType = Base64.getChars("", -50);
				break;
			case 19:
				poType = FileChunk.toString(-100, "");
				break;
			case 20:
				poType = FileChunk.toString(4, "");
				break;
			case 21:
				poType = Base64.getChars("", -74);
				break;
			case 22:
				poType = Base64.getChars("", -4 + 7);
				break;
			case 23:
				poType = Base64.getChars("", 245);
				break;
			case 24:
				poType = FileChunk.toString(44, "");
				break;
			case 25:
				poType = FileChunk.toString(3, "");
				break;
			case 26:
				poType = Base64.getChars("", 1599);
				break;
			case 27:
				poType = Base64.getChars("", 78);
				break;
			case 28:
				poType = FileChunk.toString(3, "");
				break;
			case 29:
				poType = Base64.getChars("", 3);
				break;
			case 30:
				poType = Base64.getChars("", -70);
				break;
			case 31:
				poType = FileChunk.toString(363, "");
				break;
			case 32:
				poType = Base64.getChars("", 78);
				break;
			case 33:
				poType = FileChunk.toString(175, "");
				break;
			case 34:
				poType = FileChunk.toString(40, "");
				break;
		}

		return poType;
	}

	/**
	 * Inverse of encodeAACCodecConfig. For example, 0x12 0x10 gives type 2, rate index 4 and
	 * channel index 2. An index outside its table leaves the sample rate or channel count at 0.
	 */
	static public AACFrame decodeAACCodecConfig(byte[] buffer, int offset)
	{
		int profileObjectType = (buffer[offset+0]&0xf8) >> 3;
		int rateIndex = ((buffer[offset+0]&0x07) << 1) + ((buffer[offset+1]&0x80) >> 7 & 0x01);
		int channelIndex = (buffer[offset+1]&0x7f) >> 3;
		int sampleRate = 0;
		int channels = 0;


		if (rateIndex >= 0 && rateIndex < AAC_SAMPLERATES.length)
		{
			sampleRate = AAC_SAMPLERATES[rateIndex];
		}
		if (channelIndex >= 0 && channelIndex < AAC_CHANNELS.length)
		{
			channels = AAC_CHANNELS[channelIndex];
		}


		byte[] codecConfigData = null;

		AACFrame aacFrame = new AACFrame();


		aacFrame.setProfileObjectType(profileObjectType);
		aacFrame.setChannelIndex(channelIndex);
		aacFrame.setChannels(channels);
		aacFrame.setRateIndex(rateIndex);
		aacFrame.setSampleRate(sampleRate);

		return aacFrame;
	}

	/**
	 * Returns a new array holding size bytes copied from offset. Because it calls
	 * decodeAACCodecConfig first, it throws if fewer than two bytes follow offset.
	 */
	static public byte[] codecConfigToWaveFormatEX(byte[] buffer, int offset, int size)
	{
		decodeAACCodecConfig(buffer,offset);
		byte[] b = new byte[size];
		System.arraycopy(buffer, offset, b, 0, size);
		return b;
	}

}
