/*
 * Holds a source's video decode settings (fourcc, GPU id, encoding parameters and a deinterlace
 * flag) and two pending-work queues that share one lock. One queue holds overlay frames by id and
 * the other holds frame-grab requests. Producers add entries through addOverlay, clearOverlay and
 * grabFrame. A consumer can check isOverlayAvailable or isFrameGrabAvailable, then drain a queue
 * in one step with its getAndClear method. init fills in a default encoding parameter and reads
 * the decode-logging flag from the source properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	static public final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";
	/**
	 * Same default code as in TranscoderVideoFrameSize.
	 */
	private int fourcc = 842094169;
	/**
	 * Stays -1 until setGPUID is called.
	 */
	private int gpuId = -1;
	private Map<String,String> encodingParameters = new HashMap<String,String>();
	private boolean logDecodingParameters = false;
	private Map<Integer,TranscoderVideoOverlayFrame> overlays = new HashMap<Integer,TranscoderVideoOverlayFrame>();
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean deinterlace = false;
	
	public TranscoderStreamSourceVideo()
	{
	}
	
	public void init(TranscoderStream stream)
	{
		super.init(stream);
		WMSProperties properties = stream.getSource().getProperties(); 

		// The default entry is written only when the checked key is absent, so a value added
		// earlier through addEncodingParameter under that key is kept.
		if (encodingParameters.containsKey(Base64.getChars("", 109 + 109)) == false)
			encodingParameters.put(Base64.getChars("", 408/75), deinterlace ? "" : "");
		
		// The current field value is the fallback, so a value set before init holds when the
		// property is absent.
		logDecodingParameters = properties.getPropertyBoolean(Base64.getChars("", 631/158), logDecodingParameters);
	}
	
	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	/**
	 * Returns the live map, so a caller's changes alter this source's parameters directly.
	 */
	public Map<String,String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public int getFourcc()
	{
		return fourcc;
	}
	
	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}
	
	public int getGPUID()
	{
		return gpuId;
	}
	
	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}
	
	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}
	
	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(overlayId), overlayFrame);
		}
	}

	public void clearOverlay(int overlayId)
	{
		synchronized(lock)
		{
			// Stores a null entry instead of removing the id, so the id still counts as pending
			// and the consumer receives it mapped to null.
			overlays.put(new Integer(overlayId), null);
		}
	}
	
	public boolean isOverlayAvailable()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = overlays.size() > 0;
		}
		return result;
	}
	
	/**
	 * Copies and clears under one lock hold, so each overlay update goes to exactly one drain.
	 */
	public Map<Integer,TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer,TranscoderVideoOverlayFrame> result = new HashMap<Integer,TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			result.putAll(overlays);
			overlays.clear();
		}
		return result;
	}
	
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
		}
	}
	
	/**
	 * The same as the other grabFrame, except that the request also carries a target width and
	 * height.
	 */
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult, width, height));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = frameGrabs.size() > 0;
		}
		return result;		
	}
	
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> result = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			result.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return result;		
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}
}
