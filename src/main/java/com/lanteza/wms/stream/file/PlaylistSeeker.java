/*
 * Runs a reader seek on its own thread and then publishes the outcome to a PlaylistCursor. The
 * caller first calls seek to record the target time and type and mark the cursor as seeking, then
 * runs the object. If seek is called again while run is working, run repeats the reader seek with
 * the newest time instead of publishing the stale result. Cursor updates take this object's lock
 * and then the stream's lock, so other code that takes both must use the same order.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable
{
	private boolean running = false;
	private boolean seekPending = false;
	private long seekTime;
	private boolean restartSeek = false;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;	
	private IMediaStream stream = null;
	
	public PlaylistSeeker(IMediaStream stream, IMediaReader reader, PlaylistCursor cursor)
	{
		this.stream = stream;
		this.reader = reader;
		this.cursor = cursor;
	}

	public void run() 
	{
		long seekTime;
		// The target is taken under the lock, so a concurrent seek either lands before this
		// snapshot or sets restartSeek.
		synchronized(this)
		{
			running = true;
			seekTime = this.seekTime;
			restartSeek = false;
		}
		
		while(true)
		{
			long resultTimecode = 0;
			long actualTimecode = 0;
			// Seek type 2 is passed to the reader as mode 1, and every other type as mode 3.
			PlaylistSeekResult result = reader.seek(seekTime, seekType == 2 ? 1 : 3);
			if (result == null)
			{
				// A null result rewinds the reader and reports position 0 to the cursor.
				resultTimecode = 0;
				actualTimecode = 0;
				reader.rewind();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(FileChunk.toString(45 * 33, ""));
			}
			else
			{
				resultTimecode = result.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(FileChunk.toString(10 - 2, "") + result.getResultTimecode());
			}
			
			synchronized(this)
			{
				// a newer seek request arrived while seeking: repeat with it
				if (restartSeek)
				{
					seekTime = this.seekTime;
					restartSeek = false;
					continue;
				}
				
				running = false;
				
				seekPending = false;
			
				// Cursor fields are written under the stream lock, so playback code that
				// synchronizes on the stream sees the whole seek result at once; the requested and
				// resulting positions may differ.
				synchronized(stream)
				{
					cursor.setSeeking(false);
					cursor.setInterruptPlay();
					cursor.setSeekType(seekType);
					cursor.addSeekType(seekType);
					cursor.setSeekReqLocation(seekTime);
					cursor.setSeekResLocation(resultTimecode);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setStartPlaying(true);
					cursor.setFillBuffer(true);
				}
			}
			break;
		}
	}
	
    public synchronized void seek(long seekTime, int seekType)
    {
		cursor.setSeeking(true);
		this.seekTime = seekTime;
		this.seekType = seekType;
		// A repeat is requested only when run is already active; otherwise the new values wait for
		// the next run.
		restartSeek = running;
    }
    
}
