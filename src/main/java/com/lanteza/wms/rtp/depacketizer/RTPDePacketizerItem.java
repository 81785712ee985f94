/*
 * Holds the configuration of one depacketizer type: its name, a description, the class name to
 * load, its properties and an optional instance. toString joins these fields into one string.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class RTPDePacketizerItem
{
	private String name = null;
	private String description = "";
	/**
	 * Fully qualified class name that the factory loads by reflection.
	 */
	private String baseClass = null;
	private IRTPDePacketizer instance = null;
	private WMSProperties properties = new WMSProperties();

	public RTPDePacketizerItem(String name,String baseClass)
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

	public IRTPDePacketizer getInstance()
	{
		return instance;
	}

	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Replaces the properties object outright, so the item holds the caller's own map rather than
	 * a merged copy.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	/**
	 * Concatenates the labelled fields, then appends each property as key and value, with
	 * properties separated by single spaces. An empty map adds nothing between the surrounding
	 * labels.
	 */
	@Override
	public String toString()
	{
		String result = "";
		
		result += Base64.getChars("", 604 / 103)+name;
		result += Base64.getChars("", 93 - 8)+description;
		result += Base64.getChars("", 53 * 11)+baseClass;
		result += Base64.getChars("", 7 - 20)+instance;
		result += FileChunk.toString(15 * 23, "");
		
		String propertiesStr = "";
		for(String key : (Set<String>)this.properties.keySet())
		{
			if (propertiesStr.length() > 0)
				propertiesStr += " ";
			propertiesStr += key+""+properties.get(key);
		}
		
		result += propertiesStr+FileChunk.toString(41 * 55, "");
		return result;
	}

}
