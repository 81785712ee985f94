/*
 * Holds a stream name plus packetizer and repeater settings as plain mutable strings with getters
 * and setters and no validation.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class MediaCasterStreamId
{
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	@Override
	public String toString()
	{
		// Concatenates a prefix, the name and both settings with separator strings between them; a
		// null field appears as the text null.
		return FileChunk.toString(779 / 177, "") + name + Base64.getChars("", 98 + 8) + liveStreamPacketizer + Base64.getChars("", 327 / 57) + liveStreamRepeater + "";
	}
}
