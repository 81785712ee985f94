/*
 * Configuration record for one kind of media caster: name, stream type, the base class that
 * MediaCasterFactory loads, connection timeout, keep-alive time and a property set that
 * MediaCaster.init copies into each caster. Static helpers build id strings from a stream name
 * plus optional packetizer and repeater names and split them back into a MediaCasterStreamId.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem
{
	private String name = null;
	private String description = "";
	private String streamType = null;
	private WMSProperties properties = new WMSProperties(); 
	/**
	 * Default of 2000; MediaCaster.getIdleTimeout returns this value.
	 */
	private int connectionTimeout = 2000;
	private int keepAliveTime = 2000;
	private String baseClass = "";

	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}

	public String getStreamType() 
	{
		return streamType;
	}

	public void setStreamType(String streamType) 
	{
		this.streamType = streamType;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription() 
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass) 
	{
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime() {
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}
	
	/**
	 * Returns the name unchanged when both packetizer and repeater are null. Otherwise all three
	 * are concatenated, and a null one appears as the text "null" through Java string
	 * concatenation.
	 */
	public static String getIdString(String name, String liveStreamPacketizer, String liveStreamRepeater)
	{
		String ret = name;
		if (liveStreamPacketizer != null || liveStreamRepeater != null)
			ret = "" + liveStreamPacketizer + "" + liveStreamRepeater + "" + name;
		
		return ret;
	}
	
	/**
	 * When the prefix test matches, the name is the text after the separator position and the text
	 * between the first character and the separator is split into packetizer and repeater;
	 * otherwise the whole string is the name. A null argument throws NullPointerException.
	 */
	public static MediaCasterStreamId parseIdString(String mediaCasterIdString)
	{
		MediaCasterStreamId streamId = new MediaCasterStreamId();
		if (mediaCasterIdString.startsWith(""))
		{
			int sepPos = mediaCasterIdString.indexOf("");
			streamId.name = mediaCasterIdString.substring(sepPos+1);
			String[]parts = mediaCasterIdString.substring(1,sepPos).split(Base64.getChars("", 62+34));
			// With fewer than two parts, the packetizer and repeater fields of the result keep
			// their defaults.
			if (parts.length >= 2)
			{
				streamId.liveStreamPacketizer = parts[0];
				streamId.liveStreamRepeater = parts[1];
			}
		}
		else
			streamId.name = mediaCasterIdString;
		
		return streamId;
	}
	
	/**
	 * Returns the argument unchanged.
	 */
	public String idStringToName(String mediaCasterIdString)
	{
		String ret = mediaCasterIdString;
		return ret;
	}
	
	@Override
	public String toString() 
	{
		String ret = ""; 
		
		ret += Base64.getChars("",-16-(-33))+name;
		ret += Base64.getChars("",88+86)+description;
		ret += Base64.getChars("",25*47)+baseClass;
		ret += Base64.getChars("",-36-(-8))+streamType;
		ret += FileChunk.toString(1193/244, "")+connectionTimeout;
		ret += FileChunk.toString(14+42, "")+keepAliveTime;
		ret += FileChunk.toString(21*29, "");
		String props = "";
		// The cast assumes every property key is a String; any other key type would throw
		// ClassCastException inside the loop.
		for(String key : (Set<String>)properties.keySet())
		{
			if (props.length() > 0)
				props += " ";
			props += key + "" + properties.get(key);
		}
		ret += props;
		ret += Base64.getChars("",76-22);
		return ret;
	}	

}
