/*
 * Keeps the audio side of a transcode session in step: source packets wait in a FIFO queue, and
 * the decoder may run ahead of the encoders by at most decoderTotalFrames frames. Each decoded
 * frame carries a count of encoders still using it, and that count drops as each encoder marks it
 * done. Packets, counters, codec info, decoder info and filter share one lock, while the
 * name-keyed encode map is guarded by its own monitor instead.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Audio state of a transcoder session: the queue of source packets and the ring of decoder sample
 * buffers; a buffer is free again once every encoder given its frame has marked it done.
 */
public class TranscoderSessionAudio
{
	/**
	 * Callers can take this same monitor through getLock to group several calls into one step.
	 */
	private Object lock = new Object();

	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();

	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;
	private int decoderFilter = 0;

	/**
	 * Size of the decoder ring; getDecoderNextFrame hands out no new frame once this many are
	 * still held by encoders.
	 */
	private int decoderTotalFrames = 1;
	private long decoderSentFrames = 0;
	/**
	 * Maps a decoder frame number to the number of encoders that still have to mark it done; the
	 * lowest key is the oldest buffer in use.
	 */
	private TreeMap<Long, Integer> encoderFrameCounters = new TreeMap<Long, Integer>();

	private int encoderCount = 0;
	private int passThroughCount = 0;

	private Map<String, TranscoderSessionAudioEncode> encodes = new HashMap<String, TranscoderSessionAudioEncode>();

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		// The map has its own monitor, so adding or finding encodes never waits on the packet
		// lock; a second session with the same name replaces the first.
		synchronized(encodes)
		{
			TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode(name);
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized(encodes)
		{
			return encodes.get(name);
		}
	}

	public List<TranscoderSessionAudioEncode> getEncodes()
	{
		synchronized(encodes)
		{
			// Returns a copy, so callers can iterate while encodes are added.
			return new ArrayList<TranscoderSessionAudioEncode>(encodes.values());
		}
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized(lock)
		{
			packets.add(packetHolder);
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.peek();
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			return packets.poll();
		}
	}

	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// With no frame held, every sent frame counts as done. Example: decoderTotalFrames 1,
			// 5 frames sent, frame 4 still held gives 5 - 4 = 1, not below 1, so -1; once frame 4
			// is freed the result is 5.
			long doneFrames = encoderFrameCounters.isEmpty() ? decoderSentFrames : encoderFrameCounters.firstKey().longValue();
			if (decoderSentFrames - doneFrames < decoderTotalFrames)
				return decoderSentFrames;
			return -1;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderSentFrames++;
		}
	}

	/**
	 * Frees the oldest decoder buffer still held by encoders.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			encoderFrameCounters.pollFirstEntry();
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// Needs both a queued packet and a free decoder buffer; the nested getDecoderNextFrame
			// takes the same lock again, which Java monitors allow.
			return packets.size() > 0 && getDecoderNextFrame() >= 0;
		}
	}

	public void addEncoderFrameCounter(long decoderFrame, int count)
	{
		synchronized(lock)
		{
			// Overwrites any count already stored for this frame number.
			encoderFrameCounters.put(new Long(decoderFrame), new Integer(count));
		}
	}

	public void markEncoderFrameDone(long decoderFrame)
	{
		synchronized(lock)
		{
			Long key = new Long(decoderFrame);
			Integer count = encoderFrameCounters.get(key);
			// A frame never counted, or already freed, is ignored.
			if (count == null)
				return;
			// The last encoder to finish removes the entry, which moves the oldest held frame on
			// and can free a slot for getDecoderNextFrame.
			if (count.intValue() <= 1)
				encoderFrameCounters.remove(key);
			else
				encoderFrameCounters.put(key, new Integer(count.intValue() - 1));
		}
	}

	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			// Frees every buffer at once, so getDecoderNextFrame then treats all sent frames as
			// done.
			encoderFrameCounters.clear();
		}
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			this.decoderChannels = channels;
			this.decoderSampleRate = sampleRate;
		}
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public int getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		this.decoderTotalFrames = decoderTotalFrames;
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public void setEncoderCount(int encoderCount)
	{
		this.encoderCount = encoderCount;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public void setPassThroughCount(int passThroughCount)
	{
		this.passThroughCount = passThroughCount;
	}
}
