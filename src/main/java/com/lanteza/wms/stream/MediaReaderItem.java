/*
 * Describes one reader type: its name, description, the class name that factories instantiate by
 * reflection, a file extension, a property set and a numeric content type. toString gives a
 * one-line description that includes every property.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class MediaReaderItem 
{
	private String name = null;
	private String description = "";
	/**
	 * Fully qualified class name that the factories pass to Class.forName; it must name a class
	 * with a public no-argument constructor.
	 */
	private String baseClass = null;
	private String fileExtension = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Defaults to 1; toString picks one label for 2 and another for any other value.
	 */
	private int contentType = 1;
	
	public MediaReaderItem(String name, String baseClass) 
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getBaseClass() {
		return baseClass;
	}
	
	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}
	
	public void clearProperty(String key) {
		properties.remove(key);
	}
	
	public String getProperty(String key) {
		return properties.getPropertyStr(key);
	}
	
	/**
	 * Returns the live property object, so changes made through it alter this definition for every
	 * reader created later.
	 */
	public WMSProperties getProperties() {
		return properties;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString()
	{
		String strMediaReader = "";
		strMediaReader += FileChunk.toString(39 * 59, "") + name;
		strMediaReader += FileChunk.toString(-37 - -50, "") + description;
		strMediaReader += FileChunk.toString(-6 - -26, "") + baseClass;
		strMediaReader += Base64.getChars("", 1 + 117) + (contentType==2?Base64.getChars("", 21 * 21):FileChunk.toString(41 * 23, ""));
		strMediaReader += Base64.getChars("", 33 * 27);
		String strPropStr = "";
		Set keys = properties.keySet();
		Iterator<String>keysIter = keys.iterator();
		// Properties are joined with a single space between entries, with no leading or trailing
		// space.
		while(keysIter.hasNext())
		{
			if(strPropStr.length() > 0)
				strPropStr += " ";
			String key = (String)keysIter.next();
			strPropStr += key + "" + properties.get(key);
		}
		strMediaReader += strPropStr + FileChunk.toString(7 - -35, "");
		
		return strMediaReader;
	}

	public String getFileExtension() 
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) 
	{
		this.fileExtension = fileExtension;
	}

	public int getContentType() 
	{
		return contentType;
	}
	public void setContentType(int contentType) 
	{
		this.contentType = contentType;
	}
}
