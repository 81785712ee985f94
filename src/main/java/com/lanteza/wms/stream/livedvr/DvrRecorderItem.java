/*
 * Holds one configured recorder definition: a name, a free-text description, the class name to
 * instantiate and a property set, all of which can be replaced after construction. The factory
 * reads the name and class name to build and initialise a recorder, and the recorder base merges
 * these properties into its own settings.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class DvrRecorderItem 
{
	private String name = null;
	private String description = "";
	/**
	 * Starts as an empty property set, so getProperties returns a usable set unless setProperties
	 * was given null.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
   
   	public DvrRecorderItem(String name, String baseClass)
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
   
   	public WMSProperties getProperties() 
   	{
   		return properties;
   	}

   	public void setProperties(WMSProperties properties) 
   	{
   		this.properties = properties;
   	}
   	
   	public String getBaseClass() 
   	{
   		return baseClass;
   	}

   	public void setBaseClass(String baseClass) 
   	{
   		this.baseClass = baseClass;
   	}

   	@Override
   	public String toString()
   	{
   		String dvrproperties = "";

   		// The result is the name, description and base class, followed by every property written
   		// as its key then its value, with one space before each entry after the first, and then a
   		// closing suffix.
   		String dvrrecorderstr = "" + FileChunk.toString(77+17, "") + name + Base64.getChars("", 53*3) + description + FileChunk.toString(77-42, "") + baseClass + FileChunk.toString(59*29, "");
			for(String key :(Set<String>)properties.keySet())
			{
				if(dvrproperties.length()>0)
					dvrproperties+=" ";
				dvrproperties+=key+""+properties.get(key);
			}
			dvrrecorderstr+=dvrproperties+Base64.getChars("", 856/193);
			
			return dvrrecorderstr;
   	}
   	
}
