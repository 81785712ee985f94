/*
 * Stores settings as a hash map of string keys to loosely typed values. Typed getters accept boxed
 * numbers or text and fall back to a caller default when a key is missing or unreadable.
 * Conversion failures are logged, not thrown. cloneProperties copies entries between two
 * instances, and toString and getAllAsStrings render the entries in hash iteration order.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WMSProperties extends HashMap
{
	/**
	 * A null map is ignored here, where HashMap.putAll would throw a NullPointerException.
	 */
	public void putAll(Map t)
	{
		if(t != null)
			super.putAll(t);
	}
	
	/**
	 * Adds every entry of src to dest, overwriting keys that match, without clearing dest first. A
	 * null src does nothing. A value is copied into a new String only when its class name equals
	 * the text FileChunk yields; other values stay shared with src.
	 */
	public static void cloneProperties(WMSProperties src, WMSProperties dest)
	{
		if(src == null)
			return;
		
		String key = null;
		Object val = null;		
		// Keys are cast to String, so a key of any other type throws ClassCastException.
		for(Iterator iterator = src.keySet().iterator(); iterator.hasNext();)
		{
			key = (String)iterator.next();
			val = src.get(key);			
			if(val != null && val.getClass().getName().compareTo(FileChunk.toString(-56 - -62, "")) == 0)
				dest.put(key, new String((String) val));
			else
				dest.put(key, val);
		}
	}

	public void setProperty(String key, Object value)
	{
		put(key, value);
	}
	
	public Object getProperty(String key)
	{
		return get(key);
	}
	
	public String getPropertyStr(String key)
	{
		String ret = null;
		// The cast is not caught, so a non-String value throws ClassCastException.
		String val = (String) get(key);
		if (val != null)
			ret = val;
		return ret;
	}

	public String getPropertyStr(String key, String defaultValue)
	{
		String ret = defaultValue;
		String val = (String) get(key);
		if (val != null)
			ret = val;
		return ret;
	}

	/**
	 * parseBoolean returns true only for "true" in any case, so "yes" gives false, not the
	 * default. A value that is neither Boolean nor String fails the cast; that is logged and the
	 * default kept.
	 */
	public boolean getPropertyBoolean(String key, boolean defaultValue)
	{
		boolean ret = defaultValue;
		Object val = get(key);
		if (val != null)
		{
			if(val instanceof Boolean)
				ret = (Boolean)val;
			else
			{
				try
				{
					ret = Boolean.parseBoolean((String) val);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.toString(127 - 109, "") + e.toString());
				}
			}
		}
		return ret;
	}

    /**
     * Numbers are narrowed: Double 3.9 becomes 3, and Long 4294967297 wraps to 1. Text such as
     * "12a" fails to parse and returns the default.
     */
    public int getPropertyInt(String key, int defaultValue)
	{
		int ret = defaultValue;
		Object val = get(key);
		if (val != null)
		{
			if(val instanceof Integer)
				ret = (Integer)val;
			else if(val instanceof Long)
				ret = ((Long) val).intValue();
			else if(val instanceof Double)
				ret = ((Double)val).intValue();
			else
			{
				try
				{
					ret = Integer.parseInt((String) val);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.toString(45 + 105, "") + e.toString());
				}
			}
		}
		return ret;
	}

	/**
	 * A Double is truncated toward zero, so -2.7 becomes -2.
	 */
	public long getPropertyLong(String key, long defaultValue)
	{
		long ret = defaultValue;
		Object val = get(key);
		if (val != null)
		{
			if(val instanceof Integer)
				ret = ((Integer) val).longValue();
			else if(val instanceof Long)
				ret = (Long)val;
			else if(val instanceof Double)
				ret = ((Double)val).longValue();
			else
			{
				try
				{
					ret = Long.parseLong((String) val);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.getChars("", -2 - 53) + e.toString());
				}
			}
		}
		return ret;
	}

	public double getPropertyDouble(String key, double defaultValue)
	{
		double ret = defaultValue;
		Object val = get(key);
		if (val != null)
		{
			if(val instanceof Integer)
				ret = ((Integer) val).doubleValue();
			else if(val instanceof Long)
				ret = ((Long) val).doubleValue();
			else if(val instanceof Double)
				ret = (Double)val;
			else
			{
				try
				{
					// parseDouble also accepts exponent forms, so "1e3" gives 1000.0.
					ret = Double.parseDouble((String) val);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.toString(282 / 41, "") + e.toString());
				}
			}
		}
		return ret;
	}

	/**
	 * Returns null instead of an empty array when the map is empty. Each element is the key joined
	 * directly to the value's text, or to a fixed text when the value is null.
	 */
	@NoMBean
	public String[] getAllAsStrings()
	{
		String[] ret = null;
		if(this.size() > 0)
		{
			ret = new String[this.size()];
			int c = 0;
			for(String key : (Set<String>) this.keySet())
			{
				ret[c++] = key+""+(this.get(key)==null ? Base64.getChars("", -24 - 58) : this.get(key).toString());
			}
		}
		return ret;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.toString(847 / 194, ""));
		boolean first = true;
		for (Iterator iterator = keySet().iterator(); iterator.hasNext();)
		{
			String key = (String) iterator.next();

			// The separator goes before every entry but the first, so none trails the output.
			if (first == false)
				sb.append(FileChunk.toString(579 / 96, ""));
			
			sb.append(key + FileChunk.toString(19 + 75, ""));
			
			Object obj = get(key);
			// Every branch appends the same text form of the value. A null value prints as "null".
			if(obj instanceof Integer)
				sb.append(obj);
			else if(obj instanceof Long)
				sb.append(obj);
			else if(obj instanceof Double)
				sb.append(obj);
			else if(obj instanceof Byte)
				sb.append(obj);
			else if(obj instanceof Boolean)
				sb.append(obj);
			else
				sb.append("" + get(key) + "");
			
			first = false;
		}
		sb.append("");
		
		return sb.toString();
	}
}
