/*
 * Turns the raw byte stream of a ShoutCast-style connection into MP3 or AAC frames and metadata
 * maps for an IShoutCastFrameReceiver. addData first collects a text header until a blank-line
 * terminator, parses it, chooses the codec and reads a chunk length. It then alternates between
 * audio chunks of that many bytes and metadata blocks whose length is given by a leading byte.
 * Audio goes into a growing buffer; nothing is decoded until SYNCBLOCKSIZE bytes are present for
 * the first sync. Repeated sync failures make addData hand a ForceReset to the handler thread
 * pool, and all parsing state is guarded by one lock.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * Upper bound used when validating a decoded MP3 header; a larger computed frame size counts
	 * as a sync failure.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;	// Max size for MP3 frames
	/**
	 * Both decoders return without decoding until this many bytes are buffered, then locate the
	 * first frame within them.
	 */
	public static final int SYNCBLOCKSIZE = 10240;	// bytes buffered before the first sync


	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;

	/**
	 * Supplies the character encoding, stream name, thread pool, redirect and forced reset.
	 */
	private ShoutCastReceiver receiver = null;



	/**
	 * Has two meanings: while parsingHeader it marks the header as found; afterwards it is true
	 * while an audio chunk is being passed through and false while a metadata block is being read.
	 */
	private boolean blockComplete = false;
	/**
	 * Header bytes from earlier calls that did not yet contain the terminator; scanHeader prepends
	 * them to the next input.
	 */
	private byte[] pendingHeader = null;
	/**
	 * Header bytes before the terminator, exclusive.
	 */
	private byte[] headerBlock = null;
	/**
	 * Unread audio occupies the region from readPosition to bufferLength; each decode call
	 * compacts it back to index 0 at the end.
	 */
	private byte[] audioBuffer = null; // buffer for audio data
	private long bufferLength = 0; // bytes held in buffer
	private long readPosition = 0;

	/**
	 * Reused for every MP3 header decoded, and replaced by reset().
	 */
	private MP3HeaderData mp3Header = new MP3HeaderData();
	/**
	 * Sliding 4-byte window in which decodeMp3Data looks for an MP3 frame header.
	 */
	private byte[] syncBuffer = new byte[4];

	/**
	 * Filled by parseHeaders; the same map is later read by handleHeader and by the MP3
	 * first-chunk sync for a sample-rate field.
	 */
	private Map<String,String> headerFields = new HashMap<String,String>();

	// current metadata block fields
	private int blockSize = -1;
	/**
	 * Holds the metadata block being assembled; blockSize is -1 between blocks so the next byte is
	 * read as the length.
	 */
	private byte[] blockBuffer = null;
	private int blockPos = 0;

	/**
	 * Audio bytes between metadata blocks, taken from the header; 0 means no metadata blocks
	 * follow and all later data is audio.
	 */
	private int dataLength = 0;
	/**
	 * Bytes of the current audio chunk already forwarded.
	 */
	private int dataOffset = 0;

	// still reading the stream header
	private boolean parsingHeader = true;
	private boolean needsFirstChunk = true;
	/**
	 * Set by handleHeader from the content type; decides which decoder addData calls.
	 */
	private int codecType = SOUNDFORMAT_MP3;
	/**
	 * When true, the next complete AAC frame is also sent through onCodecConfigAAC.
	 */
	private boolean codecConfigPending = true;

	/**
	 * Time of the last warning allowed by sendWarningReport, -1 before the first.
	 */
	private long lastWarningTime = -1;
	/**
	 * Counts frame-sync failures; decoders report failure to addData only after it exceeds 5.
	 */
	private int errorCount = 0;

	/**
	 * Serialises addData and reset.
	 */
	private Object lock = new Object();

	private IShoutCastFrameReceiver frameReceiver = null;

	/**
	 * The frame receiver may be null; every callback is guarded by a null check.
	 */
	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}

	/**
	 * Rate-limits log output: returns true on the first call and then only when more than 5000 ms
	 * have passed since the last true result. Example: calls at 0, 3000 and 6000 ms give true,
	 * false, true, since 6000 - 0 > 5000 but 3000 - 0 is not.
	 */
	public boolean sendWarningReport(long curTime)
	{
		boolean bResult = false;

		if (lastWarningTime == -1)
		{
			bResult = true;
			lastWarningTime = curTime;
		}
		else if ((curTime - lastWarningTime) > 5000)
		{
			bResult = true;
			lastWarningTime = curTime;
		}
		return bResult;
	}

	/**
	 * Runs under the same lock as addData, so it cannot interleave with a decode. Afterwards the
	 * next audio bytes start a fresh buffer, the codec is MP3 until a header sets it, and the
	 * codec config is sent again before the next AAC frame.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			blockComplete = false;
			headerBlock = null;
			pendingHeader = null;

			audioBuffer = null;
			bufferLength = 0;
			readPosition = 0;

			codecType = SOUNDFORMAT_MP3;
			codecConfigPending = true;
			mp3Header = new MP3HeaderData();
		}
	}

	/**
	 * Consumes one network chunk completely, looping until consumed equals length. Each pass
	 * either advances header or metadata parsing, or forwards audio to the decoder for codecType.
	 * A false result from a decoder is remembered and, after the lock is released, triggers a
	 * rate-limited warning and an asynchronous ForceReset.
	 */
	public void addData(byte[] data, int offset, int length)
	{
		boolean sendError = false;

		synchronized(lock)
		{
		try
		{
			// Bytes of this chunk handled so far; each helper receives the offset and remaining
			// length derived from it.
			int consumed = 0;
			do
			{
				if (!blockComplete)
				{
					if (parsingHeader)
					{
						// While the header is incomplete, scanHeader takes every remaining byte,
						// so consumed reaches length and the audio branch below is skipped.
						consumed += scanHeader(data, offset + consumed, length - consumed);

						if (blockComplete)
						{
							handleHeader(headerBlock);
							parsingHeader = false;

							// blockComplete is left true here, so the bytes after the header go
							// straight to the audio branch as the first chunk.
							resetHeaderState();
						}
					}
					else
					{
						// Until the block is complete, readMetaBlock also takes all remaining
						// bytes.
						consumed += readMetaBlock(data, offset + consumed, length - consumed);

						if (blockComplete)
						{
							// The block must be parsed before resetBlockState drops blockBuffer,
							// which parseMetaData reads.
							parseMetaData(headerBlock);
							resetBlockState();
						}
					}
				}

				// Reached when a header or metadata block finished inside this chunk, or when an
				// audio chunk is in progress.
				if (consumed < length)
				{
					// forward data to decoder and reset if finished with the current chunk
					if (dataLength > 0)
					{
						// Forwards at most the rest of the current audio chunk. Example:
						// dataLength 8192, dataOffset 0 and 10000 bytes remaining send 8192 bytes,
						// and the next pass reads a metadata block from the other 1808.
						int lenRemaining = length - consumed;
						int lenNeeded = dataLength - dataOffset;
						if (lenRemaining >= lenNeeded)
							lenRemaining = lenNeeded;

						if (lenRemaining > 0)
						{
							switch (codecType)
							{
							case SOUNDFORMAT_MP3:
								if (!decodeMp3Data(data, offset + consumed, lenRemaining))
									sendError = true;
								break;
							case SOUNDFORMAT_AAC:
								if (!decodeAacData(data, offset + consumed, lenRemaining))
									sendError = true;
								break;
							}
							consumed += lenRemaining;
							dataOffset += lenRemaining;
						}

						// At the chunk boundary blockComplete goes false, so the next pass reads
						// the length byte of a metadata block.
						if (dataOffset == dataLength)
						{
							// chunk finished, the next block is metadata again
							blockComplete = false;
							dataOffset = 0;
						}
					}
					else
					{
						// no data length given, pass all remaining data
						switch (codecType)
						{
						case SOUNDFORMAT_MP3:
							if (!decodeMp3Data(data, offset + consumed, length - consumed))
								sendError = true;
							break;
						case SOUNDFORMAT_AAC:
							if (!decodeAacData(data, offset + consumed, length - consumed))
								sendError = true;
							break;
						}
						// Without a chunk length every remaining byte is audio, which ends the
						// loop.
						consumed += length - consumed;
					}
				}
			}while(consumed != length);
		}
		catch(Exception ex)
		{
			// Any exception abandons the rest of this chunk; sendError collected before it is
			// still acted on below.
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.toString(29 * 57, "") + ex.toString());
			ex.printStackTrace();
		}
		}

		// Checked outside the lock so the reset work is only queued, not run, while decoder state
		// is held.
		if (sendError)
		{
			if (sendWarningReport(System.currentTimeMillis()))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.getChars("", 61 + 43) + receiver.getStream().getName() + FileChunk.toString(-81 + 122, ""));
			}

			// Each failing call queues a reset, while the warning is rate-limited.
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}

	/**
	 * Returns to the between-blocks state so the next byte is read as a block length.
	 */
	private final void resetBlockState()
	{
		blockSize = -1;
		blockBuffer = null;
		blockPos = 0;
	}

	/**
	 * Reads one metadata block across as many calls as needed and returns the bytes it took from
	 * this call. When no block is open, the first byte times 16 gives the size, e.g. 0x02 gives 32
	 * bytes and 0x00 gives an empty block that completes at once; the largest is 255 * 16 = 4080.
	 */
	private final int readMetaBlock(byte[] data, int startOffset, int length)
	{
		int consumed = 0;
		int offset = startOffset;
		int len = length;

		if (blockSize == -1)
		{
			// first byte gives the block size in units of 16 bytes
			int b = ((int)data[offset]) & 0xFF;
			blockSize = b << 4;
			blockBuffer = new byte[blockSize];
			blockPos = 0;
			offset++;
			consumed++;
			len--;
		}

		// Never copies past the block end, so following audio bytes are left for addData.
		if (len > (blockSize - blockPos))
			len = blockSize - blockPos;
		if (len > 0)
		{
			System.arraycopy(data, offset, blockBuffer, blockPos, len);
			blockPos += len;
			consumed += len;
		}

		// Completion is flagged only after every byte of the block has arrived, possibly over
		// several calls.
		if (blockPos == blockSize)
		{
			blockComplete = true;
		}

		return consumed;
	}

	/**
	 * Reads blockBuffer, not its parameter. The decoded text is split into entries, each trimmed;
	 * entries whose separator index is above zero become a key and a value. Values wrapped in
	 * single quotes lose them, e.g. 'Song' becomes Song. Any exception, such as an unsupported
	 * encoding, is logged and the block is discarded.
	 */
	private final void parseMetaData(byte[] data)
	{
		if (blockBuffer != null && blockBuffer.length > 0)
		{
			try
			{
				Map<String,String> stringParams = new HashMap<String,String>();
				String[] params = new String(blockBuffer, receiver.getCharacterEncoding()).split(Base64.getChars("", 1277 / 189));
				for (int i = 0; i < params.length; i++)
				{
					String val = params[i].trim();
					if (val.length() > 0)
					{
						int idx = val.indexOf("");
						if (idx > 0)
						{
							String key = val.substring(0, idx);
							String value = val.substring(idx + 1);
							// A value needs at least two characters to hold both quotes; a single
							// quote character is kept as is.
							if (value.length() >= 2)
							{
								if (value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'')
									value = value.substring(1, value.length() - 1);
							}
							stringParams.put(key, value);
						}
					}
				}

				// Empty result maps are not passed to the receiver.
				if (stringParams.size() > 0)
				{
					if (frameReceiver != null)
						frameReceiver.onMetaData(stringParams);
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.toString(7 * 11, "") + ex.toString());
			}
		}
	}

	/**
	 * Clears the finished header and starts the first audio chunk at offset 0.
	 */
	private final void resetHeaderState()
	{
		headerBlock = null;
		dataOffset = 0;
	}

	/**
	 * Finds the end of the stream header, joining it with header bytes held from earlier calls,
	 * and returns how many bytes of the current input belong to the header including its
	 * terminator. Example: 10 pending bytes plus 20 new ones with a terminator at index 15 of the
	 * joined buffer give 15 + 4 - 10 = 9.
	 */
	private final int scanHeader(byte[] data, int offset, int length)
	{
		byte[] newBuffer = null;
		int paddingSize = 0;
		// The joined buffer is rebuilt on every call, so a header split across several calls is
		// scanned again from its first byte.
		if (pendingHeader != null)
		{
			paddingSize = pendingHeader.length;
			newBuffer = new byte[pendingHeader.length + length];
			System.arraycopy(pendingHeader, 0, newBuffer, 0, pendingHeader.length);
			System.arraycopy(data, offset, newBuffer, pendingHeader.length, length);
			pendingHeader = null;
		}
		else
		{
			newBuffer  = new byte[length];
			System.arraycopy(data, offset, newBuffer, 0, length);
		}

		int i = 0;
		// The bound i <= length - 4 keeps the reads of i+1 to i+3 inside the buffer.
		for(i = 0; i <= newBuffer.length - 4;i++)
		{
			// Scan header for "\r\n\r\n" or \n\n\n\n or \r\r\r\r
			if ((newBuffer[i] == 13 && newBuffer[i+1] == 10 && newBuffer[i+2] == 13 && newBuffer[i+3] == 10) ||
				(newBuffer[i] == 10 && newBuffer[i+1] == 10 && newBuffer[i+2] == 10 && newBuffer[i+3] == 10) ||
				(newBuffer[i] == 13 && newBuffer[i+1] == 13 && newBuffer[i+2] == 13 && newBuffer[i+3] == 13))
			{
				blockComplete = true;
				break;
			}
		}
		// When no terminator is found the loop ends at length - 3; the decrement makes the return
		// value length - paddingSize, i.e. all new input is consumed and kept in pendingHeader.
		if (!blockComplete)
		{
			pendingHeader = newBuffer;
			// need to roll back to flush loop, when we get the rest of the data
			i--;
		}
		else
		{
			// Only the bytes before the terminator are kept; the four terminator bytes are counted
			// as consumed but not stored.
			pendingHeader = null;
			headerBlock = new byte[i];
			System.arraycopy(newBuffer, 0, headerBlock,0, i);
		}
		return (i + 4 - paddingSize);
	}

	/**
	 * Acts on the parsed header: sets codecType to AAC when the content-type field starts with a
	 * given prefix and to MP3 otherwise, and sets dataLength from the length field. Depending on
	 * the method and path fields it then redirects the receiver to a location field, forwards the
	 * fields through onHeaderData, or only logs.
	 */
	private final void handleHeader(byte[] header)
	{
		// parseHeaders returns this.headerFields, so the local map and the field read on the next
		// lines are the same object.
		Map<String,String> headerFields = parseHeaders(header);
		String method = headerFields.get(FileChunk.toString(63 * 35, ""));
		String path = headerFields.get(FileChunk.toString(1032 / 183, ""));
		String contentType = this.headerFields.get(Base64.getChars("", 62 - 30));
		codecType = SOUNDFORMAT_MP3;
		if (contentType != null && contentType.toLowerCase().startsWith(FileChunk.toString(59 * 23, "")))
		{
			codecType = SOUNDFORMAT_AAC;
		}
		// A missing or non-numeric length leaves 0, which makes addData treat all later data as
		// audio without metadata blocks.
		dataLength = 0;
		String contentLength = headerFields.get(FileChunk.toString(616 / 129, ""));
		if (contentLength != null)
		{
			try
			{
				dataLength = Integer.parseInt(contentLength);
			}
			catch(Exception ex) {}
		}

		// Without both method and path nothing is logged, redirected or forwarded, but codec and
		// length are already set.
		if (method != null && path != null)
		{
			if (method.toLowerCase().startsWith(Base64.getChars("", 1222 / 186)))
			{
				if (path.equals(FileChunk.toString(476 / 81, "")))
				{
					String location = headerFields.get(Base64.getChars("", 1445 / 217));
					if (location != null)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.toString(19 * 35, "") + receiver.getStream().getName() + Base64.getChars("", 25 - 11) + location);
						receiver.doRedirect(location);
					}
				}
				else if (path.equals(FileChunk.toString(29 + 22, "")))
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.getChars("", 482 / 107) + receiver.getStream().getName() + FileChunk.toString(36 + 113, ""));
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headerFields);
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.getChars("", 102 - 73)
												+ receiver.getStream().getName() + Base64.getChars("", 19 - -58) + path);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.toString(949 / 244, "") + receiver.getStream().getName() + FileChunk.toString(-12 - -45, "") + headerFields.get(FileChunk.toString(58 + 102, "")));
				if (path.startsWith(""))
				{
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headerFields);
				}
			}
		}
	}

	/**
	 * Clears and refills the shared headerFields map. Line endings are normalised to \n before
	 * splitting, and empty lines are skipped. The first line is split on spaces into three tokens
	 * stored with the whole line under fixed keys; other lines become key/value pairs with a
	 * lower-cased key. A decode failure leaves no lines and an empty map.
	 */
	private final Map<String,String> parseHeaders(byte[] data)
	{
		this.headerFields.clear();
		String[] headerLines = null;
		try {
			// A sequence is first replaced by \n, then each remaining \r, so \r\n, \r and \n all
			// end a line.
			headerLines = new String(data, receiver.getCharacterEncoding()).replace(Base64.getChars("", 35*59), "\n").replace("\r", "\n").split("\n");
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.getChars("", 249 / 77) + e.toString());
		}
		String[] kv = null;

		if(headerLines != null)
		{
			for(int i = 0;i < headerLines.length;i++)
			{
				if (headerLines[i].length() == 0)
					continue;
				if (i == 0)
				{
					try
					{
						kv = headerLines[i].split(" ");
						// If the first line has fewer than three tokens the lookup throws; entries
						// stored before the failing index remain and the error is logged.
						this.headerFields.put(Base64.getChars("", 1008 / 179), headerLines[i]);
						this.headerFields.put(FileChunk.toString(706 / 125, ""), kv[0]);
						this.headerFields.put(Base64.getChars("", 53 * 23), kv[1]);
						this.headerFields.put(Base64.getChars("", 1162 / 238), kv[2]);
					}catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.toString(-3 - -23, "") + ex.toString());
					}
				}
				else
				{
					try
					{
						kv = headerLines[i].split(Base64.getChars("", 288/70));
						if (kv.length != 2)
							kv = headerLines[i].split("");

						// Lines that do not split into exactly two parts are ignored, so a value
						// containing the separator again is dropped.
						if (kv.length == 2)
							this.headerFields.put(kv[0].toLowerCase(), kv[1]);
					}catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.toString(35 * 21, "") + ex.toString());
					}
				}
			}
		}
		return this.headerFields;
	}

	// audio buffer access
	private final void copyFromBuffer(byte[] data, int offset, int length)
	{
		// Copies the next length bytes from the read position and advances it; callers check
		// getAvailableBytes first.
		System.arraycopy(audioBuffer, (int)readPosition, data, offset, length);
		readPosition += length;
	}

	private final long getReadPosition()
	{
		return readPosition;
	}

	private final void setReadPosition(long value)
	{
		readPosition = value;
	}

	/**
	 * Unread bytes between the read position and the end of buffered data.
	 */
	private final long getAvailableBytes()
	{
		return bufferLength - readPosition;
	}

	/**
	 * Builds the MP3 frame callback: channel count from the header mode, a 4-byte big-endian copy
	 * of the header value, and a one-byte descriptor. The payload is the size bytes at the read
	 * position, copied into its own array, which advances the read position past the frame.
	 */
	private final void emitMp3Frame(MP3HeaderData header, int headerValue, int size)
	{
		int channels = 0;
		int frequency = MP3BufferedDecoder.frequency(header);
		int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(header);
		// Modes 0 to 2 give two channels and mode 3 gives one.
		switch(header.h_mode)
		{
		case 0:
			channels= 2;
			break;
		case 1:
			channels = 2;
			break;
		case 2:
			channels = 2;
			break;
		case 3:
			channels = 1;
			break;
		}

		byte[] config = new byte[4];

		byte[] mpegConfig = new byte[1];
		// Starts from 0x22, adds 1 for stereo and ORs in a rate field. Example: 44100 Hz stereo
		// gives 0x23 | 0x0C = 0x2F; 22050 Hz mono gives 0x22 | 0x08 = 0x2A; 8000 Hz or below adds
		// no rate bits.
		mpegConfig[0] = 0x22;
		mpegConfig[0] += (channels - 1);
		if (frequency > 22050)
			mpegConfig[0] |= 0x0C;	// 44k
		else if (frequency > 11025)
			mpegConfig[0] |= 0x08;	// 22k
		else if (frequency > 8000)
			mpegConfig[0] |= 0x04;	// 11k

		// Splits the 32-bit header value into bytes, most significant first.
		config[3] = (byte)(0xFF & headerValue);
		config[2] = (byte)(0xFF & (headerValue >> 8));
		config[1] = (byte)(0xFF & (headerValue >> 16));
		config[0] = (byte)(0xFF & (headerValue >> 24));

		byte[] payload = new byte[size];
		copyFromBuffer(payload, 0, size);
		if (frameReceiver != null)
			frameReceiver.onFrameMP3(frequency, samplesPerFrame, channels, config, mpegConfig, payload);
	}

	/**
	 * @param inputBufferArg
	 * @param offsetArg
	 * @param newInputLength
	 * @return if it was successful
	 */
	private final boolean decodeAacData(byte[] inputBufferArg, int offsetArg, int newInputLength)
	{
		// Appends the input to audioBuffer and emits every complete AAC frame. It returns false
		// only after more than five sync failures in total; exceptions are logged at a limited
		// rate and still return true, so they do not make addData queue a reset.
		boolean err = true;
		try
		{
			// The first allocation is exactly the first input's length; later growth is to exactly
			// bufferLength + newInputLength.
			if(audioBuffer == null)
				audioBuffer = new byte[newInputLength];

			int size = (int)(bufferLength + newInputLength);

			if(audioBuffer.length < size)	// If we cannot hold the new data length
			{
				// Resize the buffer
				byte[] newBuffer = new byte[size];
				System.arraycopy(audioBuffer, 0, newBuffer,0, (int)bufferLength);
				audioBuffer = newBuffer;
			}

			System.arraycopy(inputBufferArg, offsetArg, audioBuffer, (int)bufferLength, newInputLength);
			bufferLength += newInputLength;
			int nrFrames = 0;
			// Returns early with the data kept until SYNCBLOCKSIZE bytes exist, then lets AACUtils
			// choose the start offset for frame decoding.
			if (needsFirstChunk)
			{
				if (bufferLength < SYNCBLOCKSIZE)
					return err;

				long startPosition = AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferLength);
				setReadPosition(startPosition);
				needsFirstChunk = false;
			}

			// Stops before decodeFrame when fewer than 7 bytes are unread; leftover bytes survive
			// the compaction below and join the next call's data.
			while(true)
			{
				long nrBytes = getAvailableBytes();
				if (nrBytes < 7)
				{
					break;
				}
				AACFrame frame = AACUtils.decodeFrame(audioBuffer, getReadPosition());
				// A failed decode sets needsFirstChunk, so the next call rescans for a start
				// position once enough data is buffered. From the sixth failure on, the method
				// returns false.
				if (frame == null)
				{
					needsFirstChunk = true;
					errorCount++;
					if (errorCount > 5)
					{
						long curTime = System.currentTimeMillis();
						if (sendWarningReport(curTime))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.getChars("", 57 * 37) + receiver.getStream().getName() + Base64.getChars("", 906 / 235));
						err = false;
					}
					else
					{
						long curTime = System.currentTimeMillis();
						if (sendWarningReport(curTime))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.getChars("", 41 * 21) + receiver.getStream().getName() + Base64.getChars("", 11 + 57));
					}
					break;
				}
				// A frame whose header is readable but whose body is not fully buffered is left
				// unread for the next call.
				if (nrBytes < frame.getSize())
				{
					break;
				}

				// The first complete frame after construction or reset() also serves as the codec
				// configuration.
				if (codecConfigPending)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(frame, audioBuffer, getReadPosition());
					codecConfigPending = false;
				}
				// The receiver gets audioBuffer and an offset rather than a copy, so the bytes are
				// valid only until the compaction at the end of this call moves them.
				if (frameReceiver != null)
					frameReceiver.onFrameAAC(frame, audioBuffer, getReadPosition());
				setReadPosition(getReadPosition() + frame.getSize());
				nrFrames++;
			}

			if (nrFrames > 0)
			{
				if (frameReceiver != null)
					frameReceiver.onTrim();
			}

			// Compaction: moves the unread bytes to index 0 so the next append continues after
			// them.
			System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int)(bufferLength-readPosition));
			bufferLength -= readPosition;
			readPosition = 0;
		}
		catch (Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.getChars("", 28 + 35) + offsetArg + FileChunk.toString(47 * 51, "") + newInputLength + FileChunk.toString(-40 - -52, "") + e.toString());
			e.printStackTrace();
		}
		return err;
	}

	// MP3 Processing
	/**
	 * @param inputBufferArg
	 * @param offsetArg
	 * @param newInputLength
	 * @return if it was successful
	 */
	private final boolean decodeMp3Data(byte[] inputBufferArg, int offsetArg, int newInputLength)
	{
		// Appends the input to audioBuffer, finds the first frame once SYNCBLOCKSIZE bytes exist,
		// then walks frame headers with a 4-byte sliding window and emits each frame whose body is
		// buffered. The return value follows the same rule as the AAC path: false only once
		// errorCount exceeds 5.
		boolean err = true;
		try
		{
			if(audioBuffer == null)
				audioBuffer = new byte[newInputLength];

			int size = (int)(bufferLength + newInputLength);

			if(audioBuffer.length < size)	// If we cannot hold the new data length
			{
				// Resize the buffer
				byte[] newBuffer = new byte[size];
				System.arraycopy(audioBuffer, 0, newBuffer,0, (int)bufferLength);
				audioBuffer = newBuffer;
			}

			System.arraycopy(inputBufferArg, offsetArg, audioBuffer, (int)bufferLength, newInputLength);
			bufferLength += newInputLength;

			if (needsFirstChunk)
			{
				if (bufferLength < SYNCBLOCKSIZE)
					return err;

				int sampleRate = -1;
				// An optional sample-rate header value is passed as a hint to the first-chunk
				// search; -1 means missing or non-numeric.
				String samplerate = headerFields.get(FileChunk.toString(57 * 25, ""));
				if (samplerate != null)
				{
					try
					{
						sampleRate = Integer.parseInt(samplerate);
					}
					catch(Exception ex)
					{
						sampleRate = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.getChars("", -43 - -39) + samplerate);
					}
				}

				int startPosition = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferLength, sampleRate);

				// A negative start from the search is treated as the buffer start.
				if (startPosition < 0)
					startPosition = 0;

				setReadPosition(startPosition);
				needsFirstChunk = false;
			}


			int nrFrames = 0;
			long bytesLeft = getAvailableBytes();
			int headerValue = 0;
			// The first four unread bytes form the initial window and the read position moves past
			// them.
			if (bytesLeft >= 4)
			{
				copyFromBuffer(syncBuffer, 0, 4);
				bytesLeft -= 4;
				while(true)
				{
					// A zero result means the window does not hold a header, and the loop slides
					// one byte further.
					headerValue = MP3BufferedDecoder.syncHeader((byte)0, syncBuffer, mp3Header);
					if (headerValue != 0)
					{
						MP3BufferedDecoder.decodeHeader(headerValue, 0, mp3Header);
						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
						int bitrate = mp3Header.bitrate_instant();
						// A header with an impossible size, bitrate or sample count is treated as
						// lost sync: the loop ends and needsFirstChunk forces a new first-chunk
						// search on the next call.
						if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || bitrate <= 0 || samplesPerFrame <= 0)
						{
							needsFirstChunk = true;
							errorCount++;
							if (errorCount > 5)
							{
								long curTime = System.currentTimeMillis();
								if (sendWarningReport(curTime))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.toString(17 * 61, "") + receiver.getStream().getName() + Base64.getChars("", 95 + 16));
								err = false;
							}
							else
							{
								long curTime = System.currentTimeMillis();
								if (sendWarningReport(curTime))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.getChars("", -16 - 35) + receiver.getStream().getName() + FileChunk.toString(57 + 8, ""));
							}
							break;
						}
						// bytesLeft already excludes the header, so this needs the frame body plus
						// four more bytes. Example: bytesLeft 1000 and frameSize 417 pass, leaving
						// 1000 - 420 = 580 and then 579 after the slide below. Otherwise the read
						// position steps back 4 so the header is retried after compaction.
						if (frameSize+4 <= bytesLeft)
						{
							emitMp3Frame(mp3Header, headerValue, frameSize);
							nrFrames++;

							// Reads three of the bytes after the frame into the window; the slide
							// below moves them down and adds a fourth, so the next test covers the
							// four bytes after the frame.
							copyFromBuffer(syncBuffer, 1, 3);
							bytesLeft -= frameSize + 3;
						}
						else
						{
							// frame incomplete, step back to its header
							setReadPosition(getReadPosition() - 4);
							break;
						}
					}
					else
					{
						long curTime = System.currentTimeMillis();
						if (sendWarningReport(curTime))
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.toString(322 / 51, "") + receiver.getStream().getName() + FileChunk.toString(426 / 117, ""));
						}
					}
					// Ends the walk when every buffered byte has been examined.
					if (bytesLeft == 0)
						break;
					// Slides the window one byte: three bytes shift left and the next unread byte
					// fills the end.
					syncBuffer[0] = syncBuffer[1];
					syncBuffer[1] = syncBuffer[2];
					syncBuffer[2] = syncBuffer[3];
					copyFromBuffer(syncBuffer, 3,1);
					bytesLeft -= 1;
				}
			}

			// onTrim is signalled only when this call emitted at least one frame.
			if (nrFrames > 0)
			{
				if (frameReceiver != null)
					frameReceiver.onTrim();
			}

			// As in the AAC path, bytes before the read position are discarded and the unread rest
			// moves to index 0.
			System.arraycopy(audioBuffer, (int)readPosition, audioBuffer, 0, (int)(bufferLength-readPosition));
			bufferLength -= readPosition;
			readPosition = 0;
		}
		catch (Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.toString(516 / 144, "") + offsetArg + Base64.getChars("", 49 * 17) + newInputLength + Base64.getChars("", 21 * 23) + e.toString());
			e.printStackTrace();
		}
		return err;
	}

	/**
	 * Queued by addData after a decoder failure; runs the receiver's forced reset on a pool
	 * thread, outside the decoder lock.
	 */
	class ForceReset implements Runnable
	{
		public void run()
		{
            try
			{
	            // Any exception from forceReset is discarded so it does not reach the pool thread.
	            if (receiver != null)
	            	receiver.forceReset();
			}
			catch (Exception e)
			{}
		}
	}
}
