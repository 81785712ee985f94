/*
 * Paces the video pipeline of a transcode session: source packets queue for the decoder, decoded
 * frames queue for the scaler, and scaled frames stay held until every encoder is done with them.
 * Frame numbers only grow, and each ring is the difference of two counters: decoderSentFrames
 * minus decoderCurrentFrame for the decoder, and encoderSentFrames minus the oldest still-held
 * frame for the scaler. isDecoderWorkWaiting and isScalerWorkWaiting each pair waiting input with
 * a free slot in the ring that stage writes to. Queues, counters and most flags share one lock;
 * the encode map and listener list have their own monitors, and listener callbacks run outside
 * every lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Video state of a transcoder session: the queue of source packets, the ring of decoder buffers
 * (frames sent to the scaler and not yet transferred), the ring of encoder buffers (frames scaled and
 * not yet taken by every encoder) and the encoder frame sizes.
 */
public class TranscoderSessionVideo
{
	private Object lock = new Object();

	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	/**
	 * Decoded frames waiting for the scaler, oldest first.
	 */
	private LinkedList<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();

	private MediaCodecInfoVideo codecInfo = null;
	private Object decoderConfigInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0.0;
	private int decoderFilter = 0;
	/**
	 * Starts true, so a new session begins in the wait-for-key-frame state.
	 */
	private boolean waitForKeyFrame = true;
	private boolean lastDecodeKeyFrame = false;
	/**
	 * Counts as decoder work in isDecoderWorkWaiting even when the packet queue is empty.
	 */
	private boolean packetInProcess = false;

	/**
	 * Decoder ring size: how many frames may be sent to the decoder and not yet moved on by
	 * incDecoderCurrentFrame.
	 */
	private int decoderTotalFrames = 1;
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;

	/**
	 * Encoder ring size: by default two scaled frames may be held by encoders at once.
	 */
	private int encoderTotalFrames = 2;
	private long encoderSentFrames = 0;
	/**
	 * Encoder frame number mapped to the count of encoders still using it; the lowest key is the
	 * oldest scaled frame in use.
	 */
	private TreeMap<Long, Integer> encoderFrameCounters = new TreeMap<Long, Integer>();

	private int encoderCount = 0;
	private int passThroughCount = 0;

	private Map<String, TranscoderSessionVideoEncode> encodes = new HashMap<String, TranscoderSessionVideoEncode>();
	/**
	 * One holder per distinct frame size, matched by getEncoderFrameSize.
	 */
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	private List<ITranscoderVideoDecoderNotify> frameListeners = new ArrayList<ITranscoderVideoDecoderNotify>();

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		// The map has its own monitor, separate from the pipeline lock; a second session with the
		// same name replaces the first.
		synchronized(encodes)
		{
			TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode(name);
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized(encodes)
		{
			return encodes.get(name);
		}
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized(encodes)
		{
			// Returns a copy, so callers can iterate while encodes are added.
			return new ArrayList<TranscoderSessionVideoEncode>(encodes.values());
		}
	}

	/* source packets */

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

	/* decoder buffers */

	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// Example: decoderTotalFrames 1, 7 frames sent, 6 moved on gives 7 - 6 = 1, not below
			// 1, so -1; after incDecoderCurrentFrame the answer is 7, the number the next decoded
			// frame gets.
			if (decoderSentFrames - decoderCurrentFrame < decoderTotalFrames)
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

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			decoderCurrentFrame++;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// A packet still being processed counts as work even with an empty queue; either way a
			// free decoder slot is also needed.
			return getDecoderNextFrame() >= 0 && (packetInProcess || packets.size() > 0);
		}
	}

	/* scaler */

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			scalerDecodedFrames.add(decodedFrame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized(lock)
		{
			return scalerDecodedFrames.poll();
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized(lock)
		{
			// A decoded frame only waits as work when a scaled-frame slot is free, so the scaler
			// is held back by the slowest encoder.
			return scalerDecodedFrames.size() > 0 && getEncoderNextFrame() >= 0;
		}
	}

	/* encoder buffers */

	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			// With no frame held, all sent frames count as done. Example: encoderTotalFrames 2,
			// encoderSentFrames 10, frames 8 and 9 held gives 10 - 8 = 2, so -1 until every
			// encoder has marked frame 8 done.
			long doneFrames = encoderFrameCounters.isEmpty() ? encoderSentFrames : encoderFrameCounters.firstKey().longValue();
			if (encoderSentFrames - doneFrames < encoderTotalFrames)
				return encoderSentFrames;
			return -1;
		}
	}

	public void incEncoderSentFrames()
	{
		synchronized(lock)
		{
			encoderSentFrames++;
		}
	}

	public void addEncoderFrameCounter(long encoderFrame, int count)
	{
		synchronized(lock)
		{
			// Overwrites any earlier count for this frame number.
			encoderFrameCounters.put(new Long(encoderFrame), new Integer(count));
		}
	}

	public void markEncoderFrameDone(long encoderFrame)
	{
		synchronized(lock)
		{
			Long key = new Long(encoderFrame);
			Integer count = encoderFrameCounters.get(key);
			// A frame never counted, or already freed, is ignored.
			if (count == null)
				return;
			// The last encoder to finish removes the entry, which moves the lowest key on and can
			// free a slot for getEncoderNextFrame.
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
			decoderCurrentFrame = decoderSentFrames;
		}
	}

	/* encoder frame sizes: encoders asking for the same frame size share one holder */

	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			// The lookup and the add run under one lock, so two callers with the same size cannot
			// both add a holder.
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			for(TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				TranscoderVideoFrameSize size = holder.getVideoFrameSize();
				// Equal means same width, height, fit mode and fourcc, plus crop and source
				// rectangle with equal contents; Arrays.equals also counts two null arrays as
				// equal.
				if (size.getWidth() == frameSize.getWidth() && size.getHeight() == frameSize.getHeight() && size.getFitMode() == frameSize.getFitMode()
					&& size.getFourcc() == frameSize.getFourcc() && Arrays.equals(size.getCrop(), frameSize.getCrop()) && Arrays.equals(size.getSrcRect(), frameSize.getSrcRect()))
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			// Returns a copy, so the caller's list does not change when sizes are added later.
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	/* frame listeners */

	public void addFrameListener(ITranscoderVideoDecoderNotify frameListener)
	{
		synchronized(frameListeners)
		{
			frameListeners.add(frameListener);
		}
	}

	public boolean removeFrameListener(ITranscoderVideoDecoderNotify frameListener)
	{
		synchronized(frameListeners)
		{
			return frameListeners.remove(frameListener);
		}
	}

	private List<ITranscoderVideoDecoderNotify> copyFrameListeners()
	{
		synchronized(frameListeners)
		{
			return new ArrayList<ITranscoderVideoDecoderNotify>(frameListeners);
		}
	}

	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		// Iterates over a copy: callbacks run without the listener monitor held and may add or
		// remove listeners without disturbing this loop.
		for(ITranscoderVideoDecoderNotify listener : copyFrameListeners())
			listener.onBeforeDecodeFrame(this, sourceVideo, frameCount);
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		for(ITranscoderVideoDecoderNotify listener : copyFrameListeners())
			listener.onAfterDecodeFrame(this, sourceVideo, frameCount);
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		for(ITranscoderVideoDecoderNotify listener : copyFrameListeners())
			listener.onBeforeScaleFrame(this, sourceVideo, frameCount);
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		for(ITranscoderVideoDecoderNotify listener : copyFrameListeners())
			listener.onAfterScaleFrame(this, sourceVideo, frameCount);
	}

	/* state */

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		synchronized(lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		this.decoderWidth = decoderWidth;
	}

	public void setDecoderHeight(int decoderHeight)
	{
		this.decoderHeight = decoderHeight;
	}

	public double getDecoderFrameRate()
	{
		return decoderFrameRate;
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		this.decoderFrameRate = decoderFrameRate;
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

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isLastDecodeKeyFrame()
	{
		return lastDecodeKeyFrame;
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		this.lastDecodeKeyFrame = lastDecodeKeyFrame;
	}

	public boolean isPacketInProcess()
	{
		synchronized(lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized(lock)
		{
			this.packetInProcess = packetInProcess;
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

	public int getEncoderTotalFrames()
	{
		return encoderTotalFrames;
	}

	public void setEncoderTotalFrames(int encoderTotalFrames)
	{
		this.encoderTotalFrames = encoderTotalFrames;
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
