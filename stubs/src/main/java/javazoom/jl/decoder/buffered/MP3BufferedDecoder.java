// Stand-in for the byte-array MPEG audio header decoder of the modified JLayer that the server was built with.
package javazoom.jl.decoder.buffered;

/**
 * MPEG-1, MPEG-2 and MPEG-2.5 audio (layers I, II, III) frame headers read from
 * byte arrays. Header bits, most significant first: 11 sync bits, 2 version,
 * 2 layer, 1 protection, 4 bit rate index, 2 sampling frequency index,
 * 1 padding, 1 private, 2 channel mode, 2 mode extension, 1 copyright,
 * 1 original, 2 emphasis.
 */
public class MP3BufferedDecoder
{
	private static final int VERSION_MPEG25 = 0;
	private static final int VERSION_MPEG2 = 2;
	private static final int VERSION_MPEG1 = 3;

	// kbit/s by [MPEG-1 ? 0 : 1][layer - 1][bit rate index]
	private static final int[][][] BITRATES = {
		{
			{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
		},
		{
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
		},
	};

	// Hz of MPEG-1 by sampling frequency index; MPEG-2 halves, MPEG-2.5 quarters them
	private static final int[] FREQUENCIES = {44100, 48000, 32000};

	/**
	 * @param syncmode 0 (initial sync, the header is checked on its own); callers pass 0
	 * @param buf the header in buf[0..3]
	 * @param data not changed
	 * @return the 32 header bits if buf[0..3] is a usable frame header (sync bits set, no
	 *         reserved version, layer, bit rate or sampling frequency, not free format), else 0
	 */
	public static int syncHeader(byte syncmode, byte[] buf, MP3HeaderData data)
	{
		int header = ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
		if ((header & 0xffe00000) != 0xffe00000)
			return 0;
		if (((header >>> 19) & 3) == 1)
			return 0;
		if (((header >>> 17) & 3) == 0)
			return 0;
		int bitrateIndex = (header >>> 12) & 0xf;
		if (bitrateIndex == 0 || bitrateIndex == 0xf)
			return 0;
		if (((header >>> 10) & 3) == 3)
			return 0;
		return header;
	}

	/**
	 * Split the header bits into data.
	 *
	 * @param header header bits as returned by syncHeader
	 * @param unused callers pass 0; not used
	 * @param data receives the fields
	 */
	public static void decodeHeader(int header, int unused, MP3HeaderData data)
	{
		data.h_version = (header >>> 19) & 3;
		data.h_layer = 4 - ((header >>> 17) & 3);
		data.h_bitrate_index = (header >>> 12) & 0xf;
		data.h_sample_frequency = (header >>> 10) & 3;
		data.h_padding_bit = (header >>> 9) & 1;
		data.h_mode = (header >>> 6) & 3;
	}

	/**
	 * @return sampling frequency in Hz, 0 if data holds no valid header
	 */
	public static int frequency(MP3HeaderData data)
	{
		if (data.h_layer < 1 || data.h_layer > 3 || data.h_sample_frequency < 0 || data.h_sample_frequency > 2)
			return 0;
		int frequency = FREQUENCIES[data.h_sample_frequency];
		switch (data.h_version)
		{
			case VERSION_MPEG1:
				return frequency;
			case VERSION_MPEG2:
				return frequency / 2;
			case VERSION_MPEG25:
				return frequency / 4;
		}
		return 0;
	}

	/**
	 * @return samples per frame (384 for layer I, 1152 for layer II and MPEG-1 layer III,
	 *         576 for MPEG-2/2.5 layer III), 0 if data holds no valid header
	 */
	public static int samples_per_frame(MP3HeaderData data)
	{
		switch (data.h_layer)
		{
			case 1:
				return 384;
			case 2:
				return 1152;
			case 3:
				return data.h_version == VERSION_MPEG1 ? 1152 : 576;
		}
		return 0;
	}

	/**
	 * @return bit rate in bits per second, 0 if data holds no valid header
	 */
	static int bitrate(MP3HeaderData data)
	{
		if (data.h_layer < 1 || data.h_layer > 3 || data.h_bitrate_index < 0 || data.h_bitrate_index > 14)
			return 0;
		return BITRATES[data.h_version == VERSION_MPEG1 ? 0 : 1][data.h_layer - 1][data.h_bitrate_index] * 1000;
	}

	/**
	 * @return length of the frame without its 4 header bytes (CRC, side information and
	 *         audio data), 0 or less if data holds no valid header
	 */
	public static int calculateFrameSize(MP3HeaderData data)
	{
		int bitrate = bitrate(data);
		int frequency = frequency(data);
		if (bitrate <= 0 || frequency <= 0)
			return 0;

		int length;
		if (data.h_layer == 1)
			length = (12 * bitrate / frequency + data.h_padding_bit) * 4;
		else if (data.h_layer == 3 && data.h_version != VERSION_MPEG1)
			length = 72 * bitrate / frequency + data.h_padding_bit;
		else
			length = 144 * bitrate / frequency + data.h_padding_bit;
		return length - 4;
	}
}
