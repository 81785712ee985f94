// Stand-in for JLayer's MPEG audio frame Header, with the members the server's MP3 readers use.
package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * The header of the frame that {@link Bitstream#readFrame()} read last.
 */
public final class Header
{
	public static final int STEREO = 0;
	public static final int JOINT_STEREO = 1;
	public static final int DUAL_CHANNEL = 2;
	public static final int SINGLE_CHANNEL = 3;

	final MP3HeaderData data = new MP3HeaderData();

	private int syncHeader = 0;
	private boolean vbr = false;
	private int tagFrames = 0;
	private int tagBytes = 0;

	Header()
	{
	}

	/**
	 * Take the header bits of a new frame.
	 *
	 * @return length of the frame body (without the 4 header bytes)
	 */
	int decode(int syncHeader)
	{
		this.syncHeader = syncHeader;
		MP3BufferedDecoder.decodeHeader(syncHeader, 0, data);
		vbr = false;
		tagFrames = 0;
		tagBytes = 0;
		return MP3BufferedDecoder.calculateFrameSize(data);
	}

	/**
	 * Look for a Xing, Info or VBRI tag (frame and byte counts of the stream) in the body
	 * of a layer III frame; encoders write it in place of the audio data of the first frame.
	 */
	void readTag(byte[] body, int length)
	{
		if (data.h_layer != 3)
			return;

		// Xing/Info: after the side information (and the CRC, if any)
		boolean mpeg1 = ((syncHeader >>> 19) & 3) == 3;
		int offset = mpeg1 ? (data.h_mode == SINGLE_CHANNEL ? 17 : 32) : (data.h_mode == SINGLE_CHANNEL ? 9 : 17);
		if (((syncHeader >>> 16) & 1) == 0)
			offset += 2;
		if (isTag(body, length, offset, 'X', 'i', 'n', 'g') || isTag(body, length, offset, 'I', 'n', 'f', 'o'))
		{
			vbr = body[offset] == 'X';
			int flags = readInt(body, length, offset + 4);
			int pos = offset + 8;
			if ((flags & 1) != 0)
			{
				tagFrames = readInt(body, length, pos);
				pos += 4;
			}
			if ((flags & 2) != 0)
				tagBytes = readInt(body, length, pos);
			return;
		}

		// VBRI: 32 bytes after the header
		if (isTag(body, length, 32, 'V', 'B', 'R', 'I'))
		{
			vbr = true;
			tagBytes = readInt(body, length, 32 + 10);
			tagFrames = readInt(body, length, 32 + 14);
		}
	}

	private static boolean isTag(byte[] body, int length, int offset, char c0, char c1, char c2, char c3)
	{
		return offset + 4 <= length && body[offset] == c0 && body[offset + 1] == c1 && body[offset + 2] == c2 && body[offset + 3] == c3;
	}

	private static int readInt(byte[] body, int length, int offset)
	{
		if (offset + 4 > length)
			return 0;
		return ((body[offset] & 0xff) << 24) | ((body[offset + 1] & 0xff) << 16) | ((body[offset + 2] & 0xff) << 8) | (body[offset + 3] & 0xff);
	}

	/**
	 * Write the 4 header bytes to out[0..3].
	 */
	public void getSyncHeader(byte[] out)
	{
		out[0] = (byte)(syncHeader >>> 24);
		out[1] = (byte)(syncHeader >>> 16);
		out[2] = (byte)(syncHeader >>> 8);
		out[3] = (byte)syncHeader;
	}

	/**
	 * @return 1, 2 or 3
	 */
	public int layer()
	{
		return data.h_layer;
	}

	/**
	 * @return STEREO, JOINT_STEREO, DUAL_CHANNEL or SINGLE_CHANNEL
	 */
	public int mode()
	{
		return data.h_mode;
	}

	/**
	 * @return sampling frequency in Hz
	 */
	public int frequency()
	{
		return MP3BufferedDecoder.frequency(data);
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(data);
	}

	/**
	 * @return true if this frame holds a Xing or VBRI tag, which marks a variable bit rate stream
	 */
	public boolean vbr()
	{
		return vbr;
	}

	/**
	 * @return bit rate in bits per second: the average given by the tag of this frame, else the
	 *         bit rate of this frame
	 */
	public int bitrate()
	{
		int samples = samples_per_frame();
		if (tagFrames > 0 && tagBytes > 0 && samples > 0)
			return (int)((long)tagBytes * 8 * frequency() / ((long)tagFrames * samples));
		return data.bitrate_instant();
	}

	/**
	 * @param streamsize bytes of audio frames in the stream
	 * @return the frame count given by the tag of this frame, else the count of frames of this
	 *         frame's bit rate that streamsize holds
	 */
	public int max_number_of_frames(int streamsize)
	{
		if (tagFrames > 0)
			return tagFrames;
		long bitsPerFrame = (long)data.bitrate_instant() * samples_per_frame();
		if (bitsPerFrame <= 0)
			return 0;
		return (int)((long)streamsize * 8 * frequency() / bitsPerFrame);
	}
}
