/*
 * Audio settings for one destination, adding to the base fields a map of encoder parameters and a
 * flag for logging them. init runs the base initialisation and then reads that flag from the
 * owning destination's properties. The current value is used as the default, so an absent property
 * leaves the flag unchanged.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{	

	private Map<String,String> encodingParameters = new HashMap<String,String>();
	private boolean logEncodingParameters = false;

	public void init(TranscoderStreamDestination streamDestination)
	{
		super.init(streamDestination);
		logEncodingParameters = streamDestination.getProperties().getPropertyBoolean(FileChunk.toString(37 * 9, ""), logEncodingParameters);
	}
	
	public void addEncodingParameter(String name,String value)
	{
		// A repeated name overwrites the earlier value.
		encodingParameters.put(name, value);
	}
	
	public Map<String,String> getEncodingParameters()
	{
		// Returns the live map, not a copy, so changes made by the caller show up here.
		return encodingParameters;
	}
	
	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.toString(36 - 18, ""));
		// Codec -1 is written as a fixed fragment instead of being passed to
		// FLVUtils.audioCodecToString.
		sb.append(FileChunk.toString(-81 + 98, "")+(codec == -1 ? Base64.getChars("", 61 * 9) : FLVUtils.audioCodecToString(codec))+FileChunk.toString(34 - 17, ""));
		sb.append(Base64.getChars("", -13 - -46)+implementation+Base64.getChars("", 786 / 127));
		sb.append(FileChunk.toString(37 * 63, "")+bitrate+"");
		sb.append("");
		return sb.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	
	
}
