/*
 * Keeps its own file position, separate from the wrapped reader's, and serves reads by copying
 * from a cached Block. On a miss, loadBlock takes the finished read-ahead if it covers the
 * position and otherwise reads a block at once. When a copy leaves the position near the block's
 * end, scheduleReadAhead queues the following block. The wrapped reader is shared with the pool
 * thread, so each seek-plus-read on it happens under its lock.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Reads a random access reader in blocks of readAheadSize bytes. When no more than readAheadTrigger
 * bytes of the current block are left, the next block is read on the virtual host's IO scheduler,
 * so that it is ready when the reader gets there (without a scheduler the block is read when needed).
 */
public class ScheduledRandomAccessReaderWrapper implements IRandomAccessReader
{
	/**
	 * Copy of file bytes [start, start + len); len falls below data.length near the end of the
	 * file, and is zero or less when nothing was read.
	 */
	class Block
	{
		long start = 0;
		byte[] data = null;
		int len = 0;
	}

	class ReadAhead implements Callable<Block>
	{
		long start = 0;

		ReadAhead(long start)
		{
			this.start = start;
		}

		public Block call()
		{
			return readBlock(start);
		}
	}

	private IMediaStream stream = null;
	private IRandomAccessReader reader = null;
	private int readAheadSize = 0;
	private int readAheadTrigger = 0;
	private boolean openedReader = false;

	private Block block = null;
	private long filePointer = 0;
	/**
	 * -1 whenever pending is null.
	 */
	private long pendingStart = -1;
	private Future<Block> pending = null;

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int readAheadSize, int readAheadTrigger)
	{
		this.stream = stream;
		this.reader = reader;
		this.readAheadSize = readAheadSize < 1 ? 1 : readAheadSize;
		// A negative trigger never schedules, since the bytes left in a block are never negative;
		// a trigger at or above readAheadSize schedules after every copy.
		this.readAheadTrigger = readAheadTrigger;
	}

	/**
	 * Only the wrapped reader is initialised; the scheduler lookup keeps using the constructor's
	 * stream.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
	}

	private IOScheduler getIOScheduler()
	{
		// Null at any link of stream, map or virtual host turns read-ahead off.
		MediaStreamMap streams = stream == null ? null : stream.getStreams();
		IVHost vhost = streams == null ? null : streams.getVHost();
		return vhost == null ? null : vhost.getIOScheduler();
	}

	private Block readBlock(long start)
	{
		Block newBlock = new Block();
		newBlock.start = start;
		newBlock.data = new byte[readAheadSize];
		// Seek and read must stay together under the reader's lock, or a read-ahead on a pool
		// thread could move the position between them.
		synchronized(reader)
		{
			reader.seek(start);
			newBlock.len = reader.read(newBlock.data, 0, readAheadSize);
		}
		return newBlock;
	}

	private boolean inBlock(Block b, long pos)
	{
		return b != null && pos >= b.start && pos < b.start + b.len;
	}

	private void loadBlock(long pos)
	{
		Block next = null;
		if (pending != null)
		{
			// The pending block is used only if it would cover pos. Example: readAheadSize 65536
			// and pendingStart 65536 accept 65536..131071; a seek to 200000 cancels it without
			// interrupting a read under way, and 200000..265535 is read directly.
			if (pos >= pendingStart && pos < pendingStart + readAheadSize)
			{
				try
				{
					// Waits for the pool thread; a failed read-ahead leaves next null, so the
					// block is read below.
					next = pending.get();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(e.toString());
				}
			}
			else
				pending.cancel(false);
			pending = null;
			pendingStart = -1;
		}

		// Also catches a pending block that ended short of pos at the end of the file.
		if (!inBlock(next, pos))
			next = readBlock(pos);
		block = next;
	}

	private void scheduleReadAhead()
	{
		long nextStart = block.start + block.len;
		// One read-ahead at a time; a short block means the end of the file was reached. Example:
		// length 100000 and size 65536: block 0..65535 schedules 65536, whose 34464-byte block
		// schedules nothing.
		if (pending != null || block.len < readAheadSize || nextStart >= reader.length())
			return;

		IOScheduler scheduler = getIOScheduler();
		if (scheduler == null)
			return;
		FutureTask<Block> task = new FutureTask<Block>(new ReadAhead(nextStart));
		// pending is set before executeRaw, which runs the task inline when the scheduler is
		// stopped, leaving a finished future for loadBlock.
		pending = task;
		pendingStart = nextStart;
		scheduler.executeRaw(task);
	}

	public synchronized int read(byte[] buf, int offset, int len)
	{
		int total = 0;
		while (len > 0)
		{
			if (!inBlock(block, filePointer))
			{
				loadBlock(filePointer);
				// End of file or a failed read: the bytes copied so far are returned, 0 rather
				// than -1 when there are none.
				if (!inBlock(block, filePointer))
					break;
			}

			int idx = (int)(filePointer - block.start);
			int count = Math.min(len, block.len - idx);
			System.arraycopy(block.data, idx, buf, offset, count);
			filePointer += count;
			offset += count;
			len -= count;
			total += count;

			// Example: size 65536 and trigger 16384 schedule the next block once a read ends at or
			// past offset 49152 of the block.
			if (block.start + block.len - filePointer <= readAheadTrigger)
				scheduleReadAhead();
		}
		return total;
	}

	public synchronized long getFilePointer()
	{
		return filePointer;
	}

	public synchronized void seek(long pos)
	{
		// Only the wrapper's position moves; seeking back into the cached block reads nothing from
		// the file.
		filePointer = pos < 0 ? 0 : pos;
	}

	/**
	 * Opens the reader unless it is open already; only a reader opened here is closed by close.
	 */
	public synchronized void open() throws IOException
	{
		if (!reader.isOpen())
		{
			reader.open();
			openedReader = true;
		}
		// The wrapped reader may have moved meanwhile, so the cached block is dropped and the
		// position is taken from it.
		block = null;
		filePointer = reader.getFilePointer();
	}

	public synchronized void close() throws IOException
	{
		if (pending != null)
			pending.cancel(false);
		pending = null;
		pendingStart = -1;
		block = null;
		if (openedReader)
			reader.close();
		openedReader = false;
	}

	public boolean isOpen()
	{
		return reader.isOpen();
	}

	public int getDirecton()
	{
		return reader.getDirecton();
	}

	public void setDirecton(int direction)
	{
		reader.setDirecton(direction);
	}

	public String getBasePath()
	{
		return reader.getBasePath();
	}

	public String getMediaName()
	{
		return reader.getMediaName();
	}

	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	public boolean exists()
	{
		return reader.exists();
	}

	public long lastModified()
	{
		return reader.lastModified();
	}

	public long length()
	{
		return reader.length();
	}

	public String getPath()
	{
		return reader.getPath();
	}
}
