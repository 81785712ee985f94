/*
 * Holds one HTTP streamer definition. The name and base class are set at construction. The class
 * names for the application context, request filter, live stream packetizer and repeater are
 * optional and start null. It also keeps an idle frequency and a properties bag. Every field is a
 * plain get/set value and nothing here validates it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.WMSProperties;

public class HTTPStreamerItem
{
	private String name = null;
	/**
	 * Starts as an empty string, not null, unlike the other optional text fields.
	 */
	private String description = "";
	private String baseClass = null;
	private String applicationContextClass = null;
	private String requestFilter = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	/**
	 * The default of 250 applies until a setter changes it; its unit isn't fixed here.
	 */
	private int idleFrequency = 250;
	/**
	 * Created once per item and has no setter, so callers change the returned object in place.
	 */
	private WMSProperties properties = new WMSProperties();

	public HTTPStreamerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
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

	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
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

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		// Prints all fields in declaration order, comma-separated in braces; unset fields print as
		// the word null.
		return "{" + name + ", " + description + ", " + baseClass + ", " + applicationContextClass + ", " + requestFilter + ", " + liveStreamPacketizer + ", " + liveStreamRepeater + ", " + idleFrequency + ", " + properties + "}";
	}
}
