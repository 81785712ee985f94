// Stand-in for JLayer's Bitstream: reads MPEG audio frames from the server's random-access reader.
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;

/**
 * Reads the frames of an MPEG audio file one by one. An ID3v2 tag at the start is skipped
 * (header_pos), an ID3v1 tag at the end is left out (tail_size). readFrame() reads exactly
 * one frame from the reader's file pointer on: afterwards the file pointer is at the end of
 * that frame.
 */
public final class Bitstream
{
	// bytes without a frame header after which readFrame() gives up
	private static final int MAX_SYNC_SKIP = 64 * 1024;

	// bits a stream's frames have in common: sync, version, layer, sampling frequency
	private static final int STREAM_BITS = 0xfffe0c00;

	/** body length (without the 4 header bytes) of the frame read last, -1 if none */
	public int framesize = -1;

	/** body of the frame read last in frame_bytes[0..framesize-1] */
	public byte[] frame_bytes = new byte[0];

	private final IRandomAccessReader source;
	private final Header header = new Header();
	private final byte[] syncBytes = new byte[4];
	private long headerPos = 0;
	private int tailSize = 0;
	private int streamHeader = 0;
	private boolean synced = false;

	/**
	 * @param source open reader; its file pointer is at the start of the file
	 */
	public Bitstream(IRandomAccessReader source)
	{
		this.source = source;

		long start = source.getFilePointer();
		byte[] tag = new byte[10];
		headerPos = start;
		if (source.read(tag, 0, 10) == 10 && tag[0] == 'I' && tag[1] == 'D' && tag[2] == '3' && ((tag[6] | tag[7] | tag[8] | tag[9]) & 0x80) == 0)
		{
			// ID3v2: 10 byte header, sync-safe size, 10 byte footer if flagged
			int size = ((tag[6] & 0x7f) << 21) | ((tag[7] & 0x7f) << 14) | ((tag[8] & 0x7f) << 7) | (tag[9] & 0x7f);
			headerPos = start + 10 + size + ((tag[5] & 0x10) != 0 ? 10 : 0);
		}

		long length = source.length();
		if (length - 128 >= headerPos)
		{
			source.seek(length - 128);
			if (source.read(tag, 0, 3) == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
				tailSize = 128;
		}

		source.seek(headerPos);
	}

	/**
	 * @return file offset of the audio data (after an ID3v2 tag)
	 */
	public long header_pos()
	{
		return headerPos;
	}

	/**
	 * @return bytes of the tag at the end of the file (128 for ID3v1, else 0)
	 */
	public int tail_size()
	{
		return tailSize;
	}

	/**
	 * Read the next frame: its header is returned, its body is in frame_bytes[0..framesize-1].
	 * Bytes before the next frame header are skipped.
	 *
	 * @return null at the end of the stream (or of a stream that ends inside a frame)
	 * @throws BitstreamException if no frame header is found in MAX_SYNC_SKIP bytes
	 */
	public Header readFrame() throws BitstreamException
	{
		framesize = -1;

		long end = source.length() - tailSize;
		long pos = source.getFilePointer();
		if (pos + 4 > end || source.read(syncBytes, 0, 4) != 4)
			return null;

		int skipped = 0;
		while (true)
		{
			int bits = MP3BufferedDecoder.syncHeader((byte)0, syncBytes, header.data);
			if (bits != 0 && (streamHeader == 0 || (bits & STREAM_BITS) == (streamHeader & STREAM_BITS)))
			{
				int length = header.decode(bits);
				// after a rewind or skipped bytes the header counts only if the next frame follows it
				if (length > 0 && ((synced && skipped == 0) || isNextFrame(pos + 4 + length, end, bits)))
				{
					if (pos + 4 + length > end)
						return null;
					if (frame_bytes.length < length)
						frame_bytes = new byte[length];
					if (source.read(frame_bytes, 0, length) != length)
						return null;

					streamHeader = bits;
					synced = true;
					framesize = length;
					header.readTag(frame_bytes, length);
					return header;
				}
			}

			// move on by one byte
			if (pos + 5 > end)
				return null;
			if (++skipped > MAX_SYNC_SKIP)
				throw new BitstreamException("no frame header in " + skipped + " bytes");
			syncBytes[0] = syncBytes[1];
			syncBytes[1] = syncBytes[2];
			syncBytes[2] = syncBytes[3];
			if (source.read(syncBytes, 3, 1) != 1)
				return null;
			pos++;
		}
	}

	/**
	 * True if a frame header of the same stream follows at next (or the stream ends there).
	 * The file pointer is left where it was.
	 */
	private boolean isNextFrame(long next, long end, int bits)
	{
		if (next + 4 > end)
			return true;

		long pos = source.getFilePointer();
		byte[] nextBytes = new byte[4];
		source.seek(next);
		int read = source.read(nextBytes, 0, 4);
		source.seek(pos);
		if (read != 4)
			return true;

		int nextBits = MP3BufferedDecoder.syncHeader((byte)0, nextBytes, header.data);
		return nextBits != 0 && (nextBits & STREAM_BITS) == (bits & STREAM_BITS);
	}

	/**
	 * Done with the frame read last.
	 */
	public void closeFrame()
	{
		framesize = -1;
	}

	/**
	 * Go back to the first frame.
	 */
	public void rewind()
	{
		framesize = -1;
		synced = false;
		source.seek(headerPos);
	}

	/**
	 * Done with the stream; the reader is closed by its owner.
	 */
	public void close()
	{
		// Only clears framesize and leaves the reader open, whereas JLayer's Bitstream.close()
		// closes its input stream.
		framesize = -1;
	}
}
