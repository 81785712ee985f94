/*
 * Per-output video encode state: setup flag, codec info, target width, height and frame rate,
 * frame-skip counters and a list of encode listeners. The plain fields carry no synchronization of
 * their own; the lock is null until setLock stores one for callers to share. Listeners are told
 * before and after each encoded frame, each call getting this object, the destination and the
 * frame count.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class TranscoderSessionVideoEncode
{
	private String name = null;
	private Object lock = null;
	private boolean setup = false;
	private MediaCodecInfoVideo codecInfo = null;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0.0;
	/**
	 * skipFrameCount and framesSkipped are plain stored values; nothing in this class changes them
	 * except their setters.
	 */
	private int skipFrameCount = 0;
	private int framesSkipped = 0;
	private boolean keyFramesOnly = false;
	/**
	 * Guarded by its own monitor, not by the lock field.
	 */
	private List<ITranscoderVideoEncoderNotify> frameListeners = new ArrayList<ITranscoderVideoEncoderNotify>();

	/**
	 * The name is fixed here and is the key TranscoderSessionVideo stores this object under.
	 */
	public TranscoderSessionVideoEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public boolean isSetup()
	{
		return setup;
	}

	public void setSetup(boolean setup)
	{
		this.setup = setup;
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setEncoderWidth(int encoderWidth)
	{
		this.encoderWidth = encoderWidth;
	}

	public void setEncoderHeight(int encoderHeight)
	{
		this.encoderHeight = encoderHeight;
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		this.encoderFrameRate = encoderFrameRate;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getFramesSkipped()
	{
		return framesSkipped;
	}

	public void setFramesSkipped(int framesSkipped)
	{
		this.framesSkipped = framesSkipped;
	}

	public boolean isKeyFramesOnly()
	{
		return keyFramesOnly;
	}

	public void addFrameListener(ITranscoderVideoEncoderNotify frameListener)
	{
		// Adding the same listener twice makes it notified twice; removeFrameListener takes out
		// only the first matching entry.
		synchronized(frameListeners)
		{
			frameListeners.add(frameListener);
		}
	}

	public boolean removeFrameListener(ITranscoderVideoEncoderNotify frameListener)
	{
		synchronized(frameListeners)
		{
			return frameListeners.remove(frameListener);
		}
	}

	private List<ITranscoderVideoEncoderNotify> copyFrameListeners()
	{
		synchronized(frameListeners)
		{
			return new ArrayList<ITranscoderVideoEncoderNotify>(frameListeners);
		}
	}

	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
		// Loops over a copy, so callbacks run without the monitor held and may add or remove
		// listeners without breaking the loop.
		for(ITranscoderVideoEncoderNotify listener : copyFrameListeners())
			listener.onBeforeEncodeFrame(this, destinationVideo, frameCount);
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
		for(ITranscoderVideoEncoderNotify listener : copyFrameListeners())
			listener.onAfterEncodeFrame(this, destinationVideo, frameCount);
	}
}
