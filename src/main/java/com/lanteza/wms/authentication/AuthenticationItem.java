/*
 * Holds one configured authentication method: its name, description, implementing class name and
 * property set. It can render all of them as one string. The factory reads the base class from it
 * to create the provider and hands the whole item to the provider's init.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class AuthenticationItem
{
	String name = null;
	String description = null;
	String baseClass = null;
	/**
	 * Starts as an empty property set, so getProperties returns null only if setProperties was
	 * given null.
	 */
	private WMSProperties properties = new WMSProperties();

	public AuthenticationItem(String name, String baseClass)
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

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	@Override
	public String toString() 
	{
		String ret = "";

		// Appends the fields after fixed separators; a null name, description or base class prints
		// as "null".
		ret = ret + FileChunk.toString(39, "") + name;
		ret = ret + Base64.getChars("", 85) + description;
		ret = ret + FileChunk.toString(561, "") + baseClass;
		ret = ret + FileChunk.toString(3, "");
		String propsStr = "";
		Set<String> propsKeys = (Set<String>)properties.keySet();
        for(String k : propsKeys)
		{
			// The space is added only between entries, so a single property has no leading or
			// trailing space.
			if (propsStr.length() > 0)
				propsStr += " ";
			
			propsStr += k + "" + properties.get(k);
		}
		ret = ret + propsStr + FileChunk.toString(145, "");
		
		propsStr = null;
		
		return ret;
	}
}
