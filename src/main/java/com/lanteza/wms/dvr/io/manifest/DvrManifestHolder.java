/*
 * Holds a main manifest's version and named properties. Its typed getters accept a value stored
 * either as its own type or as text, and return the default when the value is absent.
 */
package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

/**
 * The version and the properties read from a stream's main manifest.
 */
public class DvrManifestHolder
{
	private String version = null;
	private Map<String, Object> properties = new HashMap<String, Object>();

	public DvrManifestHolder(String version)
	{
		this.version = version;
	}

	public void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = properties.get(name);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		// Any other non-null value is parsed from its text, so anything but "true" (case ignored)
		// reads false, not the default.
		if (value != null)
			return Boolean.parseBoolean(value.toString());
		return defaultValue;
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = properties.get(name);
		// Numbers are narrowed by intValue, so a value outside int range is truncated.
		if (value instanceof Number)
			return ((Number)value).intValue();
		try
		{
			// Text is trimmed first; text that cannot be parsed, like a missing value, gives the
			// default.
			if (value != null)
				return Integer.parseInt(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
		}
		return defaultValue;
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		Object value = properties.get(name);
		if (value instanceof Number)
			return ((Number)value).longValue();
		try
		{
			// As for ints: trimmed text is parsed, and null or text that cannot be parsed gives
			// the default.
			if (value != null)
				return Long.parseLong(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
		}
		return defaultValue;
	}
}
