/*
 * Gathers the file positions of packets for one read-ahead pass and loads them all into one byte
 * array with as few reads as it can. Callers clear(), set the reader and trigger, add packets per
 * track with addPacket, execute run() (possibly on another thread), and call waitForComplete()
 * before using getReadAheadPacket. run() merges the three track lists by file offset, sizes the
 * shared buffer, reads each stretch of back-to-back packets with one seek and read, and points
 * every packet at its slice of that buffer. On lookup, an optional handler that receives the data
 * track can convert data packets.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Growth step: each per-track packet array starts with this many slots and is enlarged by this
	 * many when an index falls past its end.
	 */
	public final static int BLOCKSIZE = 100;

	/**
	 * Packets for track type 8 sit at slot index minus videoBase, where videoBase is the index of
	 * the first packet added since clear(). videoCount counts addPacket calls, so lookups assume
	 * indexes arrive one after another from the base. The audio (type 9) and data (any other type)
	 * triples follow the same rule.
	 */
	H264ReadAheadPacket[] videoPackets = null;
	long videoBase = 0;
	int videoCount = 0;

	H264ReadAheadPacket[] audioPackets = null;
	long audioBase = 0;
	int audioCount = 0;
	
	H264ReadAheadPacket[] dataPackets = null;
	long dataBase = 0;
	int dataCount = 0;

	/**
	 * Single read target shared by every packet of a run. It is kept across clear() and replaced
	 * only when a run needs more bytes, so it never shrinks.
	 */
	private byte[] buffer = null; 
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	/**
	 * Buffer offset from which run() flags packets as isAfterTrigger.
	 */
	private long readAheadTrigger = 0;
	private H264CursorPosition cursorPosition = null;
	
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	public H264ReadAheadRequest()
	{
	}

	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}

	/**
	 * Resets counts and bases so the next addPacket for each track sets a new base. The packet
	 * arrays and buffer are kept, and their old slots are overwritten as packets are added again.
	 */
	public void clear()
	{
		videoBase = 0;
		videoCount = 0;

		audioBase = 0;
		audioCount = 0;
		
		dataBase = 0;
		dataCount = 0;

		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}

	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}

	public void addPacket(int trackType, long index, long offset, long size, long boffset)
	{
		H264ReadAheadPacket readAheadPacket = new H264ReadAheadPacket(offset, size, boffset);
		
		if (trackType == 8)
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (videoCount == 0)
				videoBase = index;

			// The slot is relative to the base. With videoBase 40, index 41 goes to slot 1, and
			// index 140 goes to slot 100. That is past a 100-slot array, so the array grows to 200
			// before the store.
			int I = (int) (index - videoBase);
			if (I >= videoPackets.length)
			{
				H264ReadAheadPacket[] tempVideoPackets = new H264ReadAheadPacket[videoPackets.length + BLOCKSIZE];
				System.arraycopy(videoPackets, 0, tempVideoPackets, 0, videoPackets.length);
				videoPackets = tempVideoPackets;
			}
			videoPackets[I] = readAheadPacket;
			videoCount++;
		}
		else if (trackType == 9)
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (audioCount == 0)
				audioBase = index;

			int I = (int) (index - audioBase);
			if (I >= audioPackets.length)
			{
				H264ReadAheadPacket[] tempAudioPackets = new H264ReadAheadPacket[audioPackets.length + BLOCKSIZE];
				System.arraycopy(audioPackets, 0, tempAudioPackets, 0, audioPackets.length);
				audioPackets = tempAudioPackets;
			}
			audioPackets[I] = readAheadPacket;
			audioCount++;
		}
		else
		{
			if (dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (dataCount == 0)
				dataBase = index;

			int I = (int) (index - dataBase);
			if (I >= dataPackets.length)
			{
				H264ReadAheadPacket[] tempDataPackets = new H264ReadAheadPacket[dataPackets.length + BLOCKSIZE];
				System.arraycopy(dataPackets, 0, tempDataPackets, 0, dataPackets.length);
				dataPackets = tempDataPackets;
			}
			dataPackets[I] = readAheadPacket;
			dataCount++;
		}
	}

	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}

	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	/**
	 * Looks up timecode minus the track's base, the same base addPacket used. It returns null when
	 * the result is negative or not below the number of packets added.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int trackType, long timecode)
	{
		if (trackType == 8)
		{
			int I = (int) (timecode - videoBase);
			if (I < 0 || I >= videoCount)
				return null;
			return videoPackets[I];
		}
		else if (trackType == 9)
		{
			int I = (int) (timecode - audioBase);
			if (I < 0 || I >= audioCount)
				return null;
			return audioPackets[I];
		}
		else
		{
			int I = (int) (timecode - dataBase);
			if (I < 0 || I >= dataCount)
				return null;
			
			H264ReadAheadPacket readAheadPacket = dataPackets[I];
			// When the handler returns bytes, the method returns a clone carrying those bytes at
			// offset 0, with their length as size. Only the clone gets these replacements, so the
			// stored entry keeps pointing into the shared buffer.
			if(dataDataToAMFHandler != null)
			{
				byte[] newDataBuffer = dataDataToAMFHandler.dataDataToAMF(dataTrack, dataPackets[I].getBuffer(), dataPackets[I].getBufferOffet(), (int)dataPackets[I].getSize());
				if(newDataBuffer != null)
				{
					readAheadPacket = readAheadPacket.clone();
					readAheadPacket.buffer = newDataBuffer;
					readAheadPacket.boffset = 0;
					readAheadPacket.size = newDataBuffer.length;
				}
			}
			return readAheadPacket;
		}
	}

	/**
	 * Blocks until run() has finished. The unlocked check is a fast path. The recheck under the
	 * monitor pairs with run(), which sets complete and calls notify while holding the same
	 * monitor, so a caller either sees complete or is already waiting when notify fires. A caller
	 * arriving while run() works blocks on entering the monitor and then finds complete set.
	 * notify wakes only one waiting thread.
	 */
	public void waitForComplete()
	{
		if (complete)
			return;

		synchronized (this)
		{
			if (!complete)
			{
				try
				{
					wait();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(Base64.getChars("", -60 - 34) + e.toString());
				}
			}
		}
	}

	public void run()
	{
		synchronized (this)
		{
			// Merges the three track lists into one list ordered by file offset, taking the
			// smallest head each step and preferring video, then audio, then data on ties.
			// Long.MAX_VALUE marks an exhausted track. The result is sorted only if each track's
			// packets were added in ascending offset order.
			H264ReadAheadPacket readAheadPackets[] = new H264ReadAheadPacket[videoCount + audioCount + dataCount];
			int videoPos = 0;
			int audioPos = 0;
			int dataPos = 0;
			
			int readAheadPos = 0;

			long totalBufferSize = 0;
			do
			{
				long videoOffset = Long.MAX_VALUE;
				if (videoPos < videoCount)
					videoOffset = videoPackets[videoPos].foffset;

				long audioOffset = Long.MAX_VALUE;
				if (audioPos < audioCount)
					audioOffset = audioPackets[audioPos].foffset;
				
				long dataOffset = Long.MAX_VALUE;
				if (dataPos < dataCount)
					dataOffset = dataPackets[dataPos].foffset;

				if (videoOffset <= audioOffset && videoOffset <= dataOffset)
				{
					readAheadPackets[readAheadPos] = videoPackets[videoPos];
					videoPos++;
				}
				else if (audioOffset <= videoOffset && audioOffset <= dataOffset)
				{
					readAheadPackets[readAheadPos] = audioPackets[audioPos];
					audioPos++;
				}
				else
				{
					readAheadPackets[readAheadPos] = dataPackets[dataPos];
					dataPos++;
				}

				totalBufferSize += readAheadPackets[readAheadPos].size;
				readAheadPos++;
			}
			while (readAheadPos < readAheadPackets.length);

			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			// The buffer is sized to the total of all packet sizes; an existing buffer that is at
			// least as large is reused as is.
			if (buffer == null)
				buffer = new byte[(int) totalBufferSize];

			if (buffer.length < totalBufferSize)
			{
				byte[] newBuffer = new byte[(int) totalBufferSize];
				buffer = newBuffer;
			}

			int bufferPos = 0;
			// Pending contiguous file range: its file offset, byte length and destination offset
			// in buffer. Packets are laid out in the buffer in merged order, so a range's
			// destination equals the summed sizes of all earlier ranges.
			class LastBlock
			{
				long blockOffset = -1;
				long blockSize = 0;
				int blockBoffset = 0;
			};

			LastBlock lastBlock = null;

			int packetPos = 0;
			for (packetPos = 0; packetPos < readAheadPackets.length; packetPos++)
			{
				H264ReadAheadPacket packet = readAheadPackets[packetPos];
				if (lastBlock == null)
				{
					lastBlock = new LastBlock();
					lastBlock.blockOffset = packet.foffset;
					lastBlock.blockSize = packet.size;
					lastBlock.blockBoffset = 0;
				}
				else
				{
					// A packet that does not start where the pending range ends causes that range
					// to be read with one seek and read, and a new range starts after it in the
					// buffer. Example: packets at file offsets 1000 (200 bytes), 1200 (100) and
					// 5000 (50) give one 300-byte read at 1000 into buffer[0..300) and one 50-byte
					// read at 5000 into buffer[300..350). The packets get boffset 0, 200 and 300.
					if (packet.foffset != lastBlock.blockOffset + lastBlock.blockSize)
					{
						try
						{
							// Locking the reader keeps the seek and read together against other
							// threads that lock the same reader.
							synchronized (fileStream)
							{
								fileStream.seek(lastBlock.blockOffset);
								fileStream.read(buffer, lastBlock.blockBoffset, (int) lastBlock.blockSize);
							}
						}
						catch (Exception e)
						{
							logger.error(Base64.getChars("", 113 + 5) + e.toString());
						}

						// This runs even after a failed read, which is only logged, so that part
						// of buffer keeps its earlier contents.
						lastBlock.blockOffset = packet.foffset;
						lastBlock.blockBoffset += lastBlock.blockSize;
						lastBlock.blockSize = packet.size;
					}
					else
					{
						lastBlock.blockSize += packet.size;
					}
				}

				try
				{
					packet.boffset = bufferPos;
					// Flags packets whose buffer position is at or past the trigger. With a
					// trigger of 250 in the example above, only the packet at 300 is flagged.
					packet.isAfterTrigger = bufferPos >= readAheadTrigger;
					packet.buffer = buffer;
					bufferPos += packet.size;
				}
				catch (Exception e)
				{
					logger.error(Base64.getChars("", 45 - -28) + e.toString());
				}

			}

			// The loop never reads the last range, so it is read here.
			if (lastBlock != null)
			{
				try
				{
					synchronized (fileStream)
					{
						fileStream.seek(lastBlock.blockOffset);
						fileStream.read(buffer, lastBlock.blockBoffset, (int) lastBlock.blockSize);
					}
				}
				catch (Exception e)
				{
					logger.error(Base64.getChars("", 66 + 8) + e.toString());
				}
			}

			// Set and notified inside the monitor; see waitForComplete().
			complete = true;

			try
			{
				notify();
			}
			catch (Exception e)
			{
				logger.error(FileChunk.toString(35 - -40, "") + e.toString());
			}
		}
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}

}
