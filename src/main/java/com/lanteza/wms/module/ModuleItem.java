/*
 * Holds one module's configuration (name, description, base class, optional component, a runtime
 * instance and string properties) behind plain accessors, and renders it all as one line in
 * toString.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class ModuleItem
{
	private String name=null;
	/**
	 * Starts empty rather than null, so toString prints nothing for a missing description. Null
	 * fields such as baseClass or component print as the text null through string concatenation.
	 */
	private String description="";
	private String baseClass=null;
	private String component=null;
	private Object instance=null;
	private WMSProperties properties = new WMSProperties();
	
	public ModuleItem(String name,String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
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
	
	public void setProperty(String name,String value)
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
	
	public Object getInstance()
	{
		return instance;
	}
	
	public void setInstance(Object instance)
	{
		this.instance = instance;
	}
	
	public String getComponent()
	{
		return component;
	}
	
	public void setComponent(String component)
	{
		this.component = component;
	}
	
	@Override
	public String toString()
	{
		String retStr = Base64.getChars("", 44-46) + name + FileChunk.toString(-62-3, "") + description + Base64.getChars("", 7- -38) + baseClass + FileChunk.toString(38- -48, "") + instance + Base64.getChars("", 27-11) + component + FileChunk.toString(32-12, "");
		
		String propStr="";
		// Properties are appended after the field summary, each written as its key followed by its
		// value, with single spaces between entries. Their order follows the properties map's key
		// iteration.
		for(String key : (Set<String>)properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += key + "" +  properties.get(key);
		}
		retStr += propStr + Base64.getChars("", 77+29);
		return retStr;
	}
}
