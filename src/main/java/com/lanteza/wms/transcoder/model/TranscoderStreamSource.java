/*
 * Bundles the audio, video and data settings of a transcoder source together with a property set.
 * init passes the stream to each of the three parts in turn.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
	private TranscoderStreamSourceAudio audio = null;
	private TranscoderStreamSourceVideo video = null;
	private TranscoderStreamSourceData data = null;
	private WMSProperties properties = null;
	private boolean logStop = false;

	public TranscoderStreamSource()
	{
		audio = new TranscoderStreamSourceAudio();
		video = new TranscoderStreamSourceVideo();
		data = new TranscoderStreamSourceData();
		properties = new WMSProperties();
	}
	
	/**
	 * TranscoderStreamSourceVideo.init reads this object's properties through the stream, so the
	 * properties must be filled in before init.
	 */
	public void init(TranscoderStream stream)
	{
		audio.init(stream);
		video.init(stream);
		data.init(stream);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Returns a fixed label that does not depend on the fields.
	 */
	public String toString()
	{
		return Base64.getChars("", 156 / 33);
	}
	
	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}
	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}
	public TranscoderStreamSourceData getData()
	{
		return data;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
