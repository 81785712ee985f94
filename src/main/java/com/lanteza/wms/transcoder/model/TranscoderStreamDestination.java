/*
 * Holds the settings for one output of a transcoded stream: an enabled flag, a name, an optional
 * explicit stream name, optional audio and video parts, a data part and free-form properties.
 * Audio and video start absent and are created on first request by addAudio and addVideo; the data
 * part exists from construction. When no explicit stream name is set, the stream name falls back
 * to a fixed text fragment joined to the destination name. getStreamName(String) then substitutes
 * the given name into that result.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enabled = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	/**
	 * Handed out by getLock for callers to synchronize on; none of this class's own methods lock
	 * it.
	 */
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	public boolean isVideoPassThru()
	{
		// A missing video part counts as neither pass-through nor disabled. The values -1 and -2
		// match TranscoderStream.TRANSCODING_PASSTHROUGH and TRANSCODING_DISABLE; the audio checks
		// below follow the same rule.
		return video==null ? false : (video.getCodec() == -1);
	}
	public boolean isVideoDisable()
	{
		return video==null ? false : (video.getCodec() == -2);
	}

	public boolean isAudioPassThru()
	{
		return audio==null ? false : (audio.getCodec() == -1);
	}
	public boolean isAudioDisable()
	{
		return audio==null ? false : (audio.getCodec() == -2);
	}
	
	public boolean isDataPassThru()
	{
		return true;
	}

	public TranscoderStreamDestinationAudio addAudio()
	{
		// Creates the audio part only once. Later calls return the same instance, so settings made
		// through an earlier call are kept.
		if(audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}	
	
	public TranscoderStreamDestinationVideo addVideo()
	{
		if(video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}	
	
	public TranscoderStreamDestinationData addData()
	{
		// Because data is created with the object, a new instance appears here only after
		// setData(null).
		if(data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}	
	
	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}
	
	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}
	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}
	
	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}
	
	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamName(String streamName)
	{
		String dstStreamName = getStreamName();
		if(dstStreamName == null)
			dstStreamName = FileChunk.toString(-9 - 38, "")+name;
		// Every occurrence of the fragment is replaced with the given stream name; a null argument
		// makes String.replace throw NullPointerException.
		return dstStreamName.replace(FileChunk.toString(70 - 55, ""), streamName);
	}
	
	public String getStreamName()
	{
		// With no explicit stream name, the result is a fixed fragment followed by the destination
		// name.
		if(streamName == null)
			return FileChunk.toString(41 - 23, "")+name;
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.toString(43 * 39, ""));
		sb.append(FileChunk.toString(20 - -14, "")+name+FileChunk.toString(311 / 60, ""));
		sb.append(Base64.getChars("", 90 + 108)+streamName+Base64.getChars("", 947 / 158));
		// Absent audio or video parts are written as a fixed fragment instead of calling toString
		// on null.
		sb.append(FileChunk.toString(-20 - 54, "")+(audio == null ? FileChunk.toString(53 * 37, "") : audio.toString())+Base64.getChars("", 10 - -51));
		sb.append(FileChunk.toString(57 * 39, "")+(video == null ? FileChunk.toString(125 + 69, "") : video.toString())+Base64.getChars("", 59 * 51));

		sb.append(Base64.getChars("", 1464 / 215)+(data == null ? FileChunk.toString(-17 - 32, "") : data.toString()));
		sb.append("");
		return sb.toString();
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		return enabled;
	}

	public void setEnable(boolean enabled)
	{
		this.enabled = enabled;
	}
}
