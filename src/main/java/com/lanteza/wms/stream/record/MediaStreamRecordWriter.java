/*
 * Queues batches of recorded packets and writes them through an IMediaWriter on whatever thread
 * runs it. add packs seven lists and two flags into a map and appends it, and run takes maps from
 * the head in order under this object's lock, then passes each one to writePackets outside the
 * lock. When the queue is empty, run clears running, calls notify on this monitor and returns, so
 * a thread waiting on this object can learn that the writer has drained.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	/**
	 * Cleared by run when it finds the queue empty; set from outside through setRunning.
	 */
	boolean running = false;
	private IMediaStream stream = null;
	private List queue = null;
	/**
	 * Last duration reported by the writer after a batch written with keepOpen.
	 */
	private long duration = 0;
	private IMediaWriter writer = null;
	
	
	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		queue = new ArrayList();
		this.writer = writer;
	}

	public void run()
	{
		try
		{
			while (true)
			{
				List videoPackets = null;
				List videoTimes = null;
				List audioPackets = null;
				List audioTimes = null;
				List dataPackets = null;
				List dataTimes = null;
				List keyFrames = null;
				boolean forceOpen = false;
				boolean keepOpen = false;
				synchronized (this)
				{	
					if(queue.size()<=0)
					{
						running = false;
						notify();
						return;
					}
					Map m = (Map) queue.get(0);
					videoPackets = (List) m.get(Base64.getChars("", 105 + 93));
					videoTimes = (List) m.get(Base64.getChars("", 55 * 21));
					audioPackets = (List) m.get(Base64.getChars("", 98 + 31));
					audioTimes = (List) m.get(FileChunk.toString(218 / 54, ""));
					dataPackets = (List) m.get(FileChunk.toString(99 + 59, ""));
					dataTimes = (List) m.get(FileChunk.toString(44 - 8, ""));
					keyFrames = (List) m.get(FileChunk.toString(19 + 55, ""));
					// A missing flag entry gives null here, so booleanValue throws and the catch
					// below logs the error and ends the loop.
					Boolean b = (Boolean) m.get(Base64.getChars("", 19 * 3));
					forceOpen = b.booleanValue();
					b = (Boolean) m.get(FileChunk.toString(215 / 55, ""));
					keepOpen = b.booleanValue();
					// Removing the head before the lock is released keeps each batch from being
					// written twice.
					queue.remove(0);
					
				}

				// Called outside the lock, so the monitor is not held while the write runs.
				writer.writePackets(videoPackets, videoTimes, audioPackets, audioTimes, dataPackets, dataTimes, keyFrames, forceOpen, keepOpen);
				if (keepOpen)
				{
					duration = writer.getDuration();
				}		
			}
		}
		catch (Exception e)
		{
			// Any exception ends the loop after logging, and batches still in the queue remain
			// there.
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.record.MediaStreamRecord.class).error(Base64.getChars("", 385 / 62) + e.toString());
			e.printStackTrace();
		}
	}

	public long getDuration()
	{
		return duration;
	}


	public void setDuration(long duration)
	{
		this.duration = duration;
	}


	public boolean isRunning()
	{
		return running;
	}


	public void setRunning(boolean running)
	{
		this.running = running;
	}
	
	
	
	public void add(List videoPackets, List videoTimes, List audioPackets, List audioTimes, List dataPackets, List dataTimes, List keyFrames, boolean forceOpen, boolean keepOpen)
	{
		Map m = new HashMap();
		m.put(FileChunk.toString(861 / 145, ""), videoPackets);
		m.put(Base64.getChars("", 9 * 57), videoTimes);
		m.put(FileChunk.toString(-8 - 42, ""), audioPackets);
		m.put(Base64.getChars("", 10 - 62), audioTimes);
		m.put(Base64.getChars("", 107 + 102), dataPackets);
		m.put(Base64.getChars("", -9 - -41), dataTimes);
		m.put(Base64.getChars("", -24 - -15), keyFrames);
		m.put(Base64.getChars("", 7 * 37), new Boolean(forceOpen));
		m.put(FileChunk.toString(31 - -63, ""), new Boolean(keepOpen));
		
		// Appends to the tail, so batches are written in the order they were added.
		queue.add(m);
	}
	
}
