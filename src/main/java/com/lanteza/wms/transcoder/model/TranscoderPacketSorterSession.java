/*
 * Reorders transcoded packets from many streams into one timecode order before they are sent.
 * Producers record submit timecodes in one of three timecode maps and queue holders per stream and
 * per track through the add methods. This thread calls flush every flushInterval milliseconds.
 * Flush releases queue heads in packetTimecode order once any head has waited past bufferSize
 * milliseconds. The stream map, every queue, addIndex and running are guarded by lock, while each
 * timecode map has its own lock; released holders are sent outside the lock and the session's
 * sort-adder workers are then woken.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderPacketSorterSession extends Thread {
	
	/**
	 * Most distinct submit timecodes a timecode map keeps before it evicts the earliest inserted
	 * ones.
	 */
	public static final int TIMECODEMAPCOUNT = 500;
	/**
	 * Milliseconds a queue head must have waited, judged by its submitTimecode, before flush
	 * treats it as due.
	 */
	public static final int DEFAULTBUFFERSIZE = 750;
	/**
	 * Milliseconds the thread sleeps between flushes.
	 */
	public static final int DEFAULTFLUSHINTERVAL = 75;
	
	
	/**
	 * Keyed by stream name; an entry is created on the first packet for a name and is not removed
	 * here.
	 */
	protected Map<String,SorterStream> sorterStreams = new HashMap<String,SorterStream>();
	
	protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap audioTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap dataTimecodeMap = new SorterTimecodeMap();
	
	protected Object lock = new Object();
	
	protected int timcodeMapCount = TIMECODEMAPCOUNT;
	protected int bufferSize = DEFAULTBUFFERSIZE;
	protected int flushInterval = DEFAULTFLUSHINTERVAL;
	
	protected boolean running = true;
	
	protected String sorterName = null;
	protected long addIndex = 0;
	
	protected TranscoderSession transcoderSession = null;
	
	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
		videoTimecodeMap.debug = false;
	}

	/**
	 * Only clears the flag; run sees it after the current flush or sleep, so one more flush can
	 * still happen.
	 */
	public void shutdown() {
		synchronized(lock) {
			running = false;
		}
	}

	/**
	 * Pairs submitTimecode with the current wall-clock time so that addVideoPacket can later match
	 * a holder's packetTimecode against it.
	 */
	public void addVideoSubmitTimecode(long submitTimecode) {
		videoTimecodeMap.add(submitTimecode);
	}
	
	public void addAudioSubmitTimecode(long submitTimecode) {
		audioTimecodeMap.add(submitTimecode);
	}

	public void addDataSubmitTimecode(long submitTimecode) {
		dataTimecodeMap.add(submitTimecode);
	}

	/**
	 * The holder's submitTimecode becomes the wall-clock time recorded for the nearest video
	 * submit timecode, or stays at its creation time when the map is empty.
	 */
	public void addVideoPacket(String streamName, TranscoderPacketSorterHolder holder) {
		
		long packetSubmitTimecode = videoTimecodeMap.nearest(holder.packetTimecode);
		if (packetSubmitTimecode >= 0)
			holder.submitTimecode = packetSubmitTimecode;
		
		synchronized(lock) {
			
			SorterStream sorterStream = sorterStreams.get(streamName);
			if (sorterStream==null) {
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}
			
			if (sorterStream.videoQueue==null)
				sorterStream.videoQueue = new LinkedList<TranscoderPacketSorterHolder>();
			
			// Keeps submitTimecode non-decreasing within a queue: if the last holder has 5,000 and
			// the new one 4,980, the new one gets 5,000, so checking only the head is enough in
			// flush.
			if (sorterStream.videoQueue.size()>0) {
				TranscoderPacketSorterHolder lastHolder = (TranscoderPacketSorterHolder)sorterStream.videoQueue.get(sorterStream.videoQueue.size()-1);
				if (holder.submitTimecode<lastHolder.submitTimecode)
					holder.submitTimecode=lastHolder.submitTimecode;
			}

			// Stamps the holder with the current flush generation, which flush increments after
			// each snapshot.
			holder.addIndex=addIndex;
			sorterStream.videoQueue.add(holder);
			
		}
		
	}

	/**
	 * Same steps as addVideoPacket, with the audio map and queue.
	 */
	public void addAudioPacket(String streamName, TranscoderPacketSorterHolder holder) {
		
		long packetSubmitTimecode = audioTimecodeMap.nearest(holder.packetTimecode);
		if (packetSubmitTimecode >= 0)
			holder.submitTimecode = packetSubmitTimecode;
		
		synchronized(lock) {
			
			SorterStream sorterStream = sorterStreams.get(streamName);
			if (sorterStream==null) {
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}
			
			if (sorterStream.audioQueue==null)
				sorterStream.audioQueue = new LinkedList<TranscoderPacketSorterHolder>();

			
			if (sorterStream.audioQueue.size()>0) {
				TranscoderPacketSorterHolder lastHolder = (TranscoderPacketSorterHolder)sorterStream.audioQueue.get(sorterStream.audioQueue.size()-1);
				if (holder.submitTimecode<lastHolder.submitTimecode)
					holder.submitTimecode=lastHolder.submitTimecode;
			}
			
			holder.addIndex=addIndex;
			
			sorterStream.audioQueue.add(holder);

		}

	}
	
	/**
	 * Same steps as addVideoPacket, with the data map and queue.
	 */
	public void addDataPacket(String streamName, TranscoderPacketSorterHolder holder) {
		
		long packetSubmitTimecode = dataTimecodeMap.nearest(holder.packetTimecode);
		if (packetSubmitTimecode >= 0)
			holder.submitTimecode = packetSubmitTimecode;
			
		synchronized(lock) {
			
			SorterStream sorterStream = sorterStreams.get(streamName);
			if (sorterStream==null) {
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}
			
			if (sorterStream.dataQueue==null)
				sorterStream.dataQueue = new LinkedList<TranscoderPacketSorterHolder>();

			if (sorterStream.dataQueue.size()>0) {
				TranscoderPacketSorterHolder lastHolder = (TranscoderPacketSorterHolder)sorterStream.dataQueue.get(sorterStream.dataQueue.size()-1);
				if (holder.submitTimecode<lastHolder.submitTimecode)
					holder.submitTimecode=lastHolder.submitTimecode;
			}

			holder.addIndex=addIndex;

			sorterStream.dataQueue.add(holder);

		}

	}	
	
	public int getTimcodeMapCount()
	{
		return timcodeMapCount;
	}

	/**
	 * Read by every timecode map on each add, so a change applies from the next add.
	 */
	public void setTimcodeMapCount(int timcodeMapCount)
	{
		this.timcodeMapCount = timcodeMapCount;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public int getFlushInterval()
	{
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public String getSorterName() {
		return sorterName;	
	}
	
	public void setSorterName(String sorterName) {
		this.sorterName = sorterName;
	}
	
	/**
	 * The due horizon is fixed once per call: with bufferSize 750 at a wall time of 10,000, heads
	 * submitted before 9,250 are due.
	 */
	public void flush() {
		
		long flushTimecode = System.currentTimeMillis() - (long)bufferSize;
		
		@SuppressWarnings("unused")
		long startAddIndex = -1;
		
		// Holds references to the live queues, so holders added to them meanwhile are seen, but
		// streams or queues created during this call wait for the next flush.
		LinkedList<SorterListHolder> sorterListHolders = new LinkedList<SorterListHolder>();
		synchronized(lock) {
			
			for(SorterStream sorterStream : sorterStreams.values()) {
				if (sorterStream.dataQueue!=null)
					sorterListHolders.add(new SorterListHolder(sorterStream,18,sorterStream.dataQueue));
				if (sorterStream.audioQueue!=null)
					sorterListHolders.add(new SorterListHolder(sorterStream,8,sorterStream.audioQueue));
				if (sorterStream.videoQueue!=null)
					sorterListHolders.add(new SorterListHolder(sorterStream,9,sorterStream.videoQueue));
			}
			
			startAddIndex = addIndex;
			addIndex++;
		}
		
		if (sorterListHolders.size()<=0)
			return;
		
		boolean hasItems = true;
		
		LinkedList<SorterItemHolder> packetListToSend = new LinkedList<SorterItemHolder>(); 
		
		// Each pass removes one head from every queue whose head has the smallest packetTimecode,
		// and passes repeat while any head is due.
		while(hasItems) {
			
			hasItems = false;
			
			synchronized(lock) {
				
				for (SorterListHolder listHolder : sorterListHolders) {
					if (listHolder.list.size()>0 && listHolder.list.peek().submitTimecode<flushTimecode) {
						hasItems=true;
						break;
					}
				}
				
			}
			
			if (!hasItems)
				break;
			
			LinkedList<SorterListHolder> listToSend = new LinkedList<SorterListHolder>();
			
			long minPacketTimecode = -1;
			synchronized(lock) {
				for (SorterListHolder listHolder : sorterListHolders) {
					if (listHolder.list.size()<=0)
						continue;
					TranscoderPacketSorterHolder holder = listHolder.list.peek();
					// The minimum is taken over every non-empty head, due or not, so a head not
					// yet due but with a lower packetTimecode goes out first; audio and video
					// heads both at 4,000 are removed in the same pass.
					if (minPacketTimecode<0 || holder.packetTimecode<minPacketTimecode) {
						minPacketTimecode = holder.packetTimecode;
						listToSend.clear();
					}
					if (holder.packetTimecode==minPacketTimecode) {
						listToSend.add(listHolder);
					}
						
				}
			}
			
			if (listToSend.size()<=0) {
				break;
			}
			
			synchronized(lock) {
				for (SorterListHolder listHolder : listToSend) {
					TranscoderPacketSorterHolder holder = listHolder.list.remove();
					packetListToSend.add(new SorterItemHolder(listHolder,holder));
				}
				listToSend.clear();
			}
			
		}
		
		// Sending outside lock lets add calls go on while holders are passed on in the order they
		// were removed.
		if (packetListToSend.size()>0) {
			//send
			for (SorterItemHolder itemHolder : packetListToSend) {
				itemHolder.packet.send();
			}

			// only need to call runIfNeeded once 
			for(TranscoderWorkerSortAdder worker : transcoderSession.getSortAdderWorkers()) {
				// Runs once per worker, after the whole batch has gone to the senders.
				worker.runIfNeeded();
			}
		
		}
		
		
	}
	
	/**
	 * An exception from flush is logged with sorterName and the loop goes on; an interrupted sleep
	 * is ignored, and running is checked after both flush and sleep.
	 */
	public void run() {
		
		while (true) {
			
			try {
				flush();
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).info(Base64.getChars("", 19 * 57)+sorterName+Base64.getChars("", 25 * 43) + e.toString());
			}

			synchronized(lock) {
				if (!running)
					break;
			}
			try {
				Thread.currentThread();
				Thread.sleep(flushInterval);
			}
			catch(Exception e) {}
			synchronized(lock) {
				if (!running)
					break;
			}

		}
		
	}

	/**
	 * Pairs a removed holder with the queue it came from.
	 */
	class SorterItemHolder {
		
		SorterListHolder listHolder = null;
		TranscoderPacketSorterHolder packet = null;
		
		public SorterItemHolder(SorterListHolder listHolder, TranscoderPacketSorterHolder packet) {
			this.listHolder = listHolder;
			this.packet = packet;
		}
	}
	
	class SorterListHolder {
		
		LinkedList<TranscoderPacketSorterHolder> list = null;
		SorterStream stream = null;
		int packetType = 0;
		
		public SorterListHolder(SorterStream stream, int packetType, LinkedList<TranscoderPacketSorterHolder> list) {
			this.stream = stream;
			this.packetType = packetType;
			this.list = list;
		}
		
	}
	
	/**
	 * Up to three queues for one stream, each created by the matching add method on first use.
	 */
	class SorterStream {
		
		LinkedList<TranscoderPacketSorterHolder> audioQueue = null;
		LinkedList<TranscoderPacketSorterHolder> videoQueue = null;
		LinkedList<TranscoderPacketSorterHolder> dataQueue = null;
		String streamName = null;
		
		SorterStream(String streamName) {
			this.streamName = streamName;
		}
		
		/**
		 * Copies each existing queue into a new list; the holders themselves are shared with the
		 * original.
		 */
		@Override
		public SorterStream clone() {
			SorterStream cloneObj = new SorterStream(streamName);
			if (audioQueue!=null) {
				cloneObj.audioQueue = new LinkedList<TranscoderPacketSorterHolder>();
				cloneObj.audioQueue.addAll(audioQueue);
			}
			if (videoQueue!=null) {
				cloneObj.videoQueue = new LinkedList<TranscoderPacketSorterHolder>();
				cloneObj.videoQueue.addAll(videoQueue);
			}
			if (dataQueue!=null) {
				cloneObj.dataQueue = new LinkedList<TranscoderPacketSorterHolder>();
				cloneObj.dataQueue.addAll(dataQueue);
			}
			return cloneObj;
		}
		
	}
	
	class SorterTimecodeMap {
		
		List<Long> timecodes = new ArrayList<Long>();
		SortedMap<Long, Long> timecodeMap = new TreeMap<Long, Long>();
		Object lock = new Object();
		boolean debug = false;
		
		/**
		 * Eviction follows insertion order, not key order. A repeated submitTimecode replaces its
		 * map value but adds a second list entry, and when the earlier entry reaches the front its
		 * removal drops the key from the map.
		 */
		final void add(long submitTimecode)
		{
			long timecode = System.currentTimeMillis();
			Long timecodeLong = new Long(timecode);
			Long submitTimecodeLong = new Long(submitTimecode);
			
			if (debug)
				System.out.println(Base64.getChars("", 27 * 49)+submitTimecodeLong.longValue()+Base64.getChars("", 51 * 25)+timecodeLong.longValue());
			
			synchronized(lock) {
				timecodes.add(submitTimecodeLong);
				timecodeMap.put(submitTimecodeLong,timecodeLong);
				
				// timcodeMapCount belongs to the enclosing session; at 500, the 501st distinct key
				// evicts the first one inserted.
				while(timecodeMap.size()>timcodeMapCount) {
					Long rsKey = timecodes.remove(0);
					timecodeMap.remove(rsKey);
				}
				
			}
			
		}
		
		/**
		 * Returns the wall-clock time recorded for timecode, or for the closest recorded key when
		 * there is no exact match, and -1 when the map is empty.
		 */
		final long nearest(long timecode)
		{
			Long nearestLong = null;
			
			Long timecodeLong = new Long(timecode);
			
			synchronized(lock) {
				nearestLong = timecodeMap.get(timecodeLong);

				if (nearestLong==null && timecodeMap.size()>0) {
					
					// tailMap holds keys at or above timecode and headMap keys below it; since
					// there is no exact match, the tail's first key lies strictly above.
					SortedMap<Long, Long> tailMap = timecodeMap.tailMap(timecodeLong);
					SortedMap<Long, Long> headMap = timecodeMap.headMap(timecodeLong);
					if (headMap.size()<=0)
						nearestLong = tailMap.firstKey();
					else if (tailMap.size()<=0)
						nearestLong = headMap.lastKey();
					else {
						Long tailKey = tailMap.firstKey();
						Long headKey = headMap.lastKey();
						
						// The strict comparison sends ties to the lower key: with keys 100 and
						// 140, timecode 120 is 20 from each and resolves to 100.
						if (Math.abs(timecode-tailKey.longValue()) < Math.abs(timecode-headKey.longValue()))
							nearestLong = tailKey;
						else
							nearestLong = headKey;
						
					}
					// map the nearest key to its recorded submit time
					nearestLong = timecodeMap.get(nearestLong);
				}
			}
			
			long retval = -1;
			if (nearestLong != null) {
				retval = nearestLong;
			}
			
			return retval;
		}
	}
	
}
