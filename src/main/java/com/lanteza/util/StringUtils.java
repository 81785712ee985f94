/*
 * Holds null-tolerant string checks, number-to-string conversions, and a formatter that spells a
 * millisecond duration out in days, hours, minutes, seconds and milliseconds. Each method is
 * static and independent of the others.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class StringUtils
{
	public static String intToStr(int n, int len)
	{
		String a = n + "";
		while (a.length() < len)
			a = "" + a;
		return a;
	}

	public static String intToHexStr(int n, int len)
	{
		String a = Integer.toHexString(n);
		while (a.length() < len)
			a = "" + a;
		return a;
	}

	public static String longToStr(long n, int len)
	{
		String a = n + "";
		while (a.length() < len)
			a = "" + a;
		return a;
	}

	public static String longToHexStr(long n, int len)
	{
		String a = Long.toHexString(n);
		while (a.length() < len)
			a = "" + a;
		return a;
	}

	/**
	 * Both null and a zero-length string count as empty.
	 */
	public static boolean isEmpty(String str)
	{
		return str == null || str.equals("");
	}

	public static int length(String str)
	{
		if (str == null)
			return 0;
		return str.length();
	}

	public static String valueOf(String str)
	{
		if (str == null)
			return "";
		return str;
	}
	
	/**
	 * Returns an empty string for zero or negative input. It divides out days, hours, minutes and
	 * seconds in turn and subtracts each part from timestamp. Once a larger unit is printed, each
	 * smaller one is printed too, even when zero, separated by spaces. The label for each count
	 * depends on whether the count is 1. For example, 90061000 gives 1 of each unit from day to
	 * second.
	 */
	public static String stampToString(long timestamp)
	{
		String stampStr = "";
		
		if (timestamp <= 0)
			return stampStr;
		
		StringBuffer sbStamp = new StringBuffer();
		long val = 0;
		boolean msecOnly = true;
		
		val = timestamp/86400000L;
		if (val > 0)
		{
			sbStamp.append(val);
			sbStamp.append((val == 1)?FileChunk.toString(-65 - 28, ""):FileChunk.toString(27 - 54, "")); 
			msecOnly = false;
			timestamp -= val * 86400000L;
		}
		
		val = timestamp/3600000L;
		if (val > 0 || sbStamp.length() > 0)
		{
			if (sbStamp.length() > 0)
				sbStamp.append(" ");
			sbStamp.append(val);
			sbStamp.append((val == 1)?Base64.getChars("", 222 / 73):Base64.getChars("", 61 + 38));
			msecOnly = false;
			timestamp -= val * 3600000L;
		}

		val = timestamp/60000L;
		if (val > 0 || sbStamp.length() > 0)
		{
			if (sbStamp.length() > 0)
				sbStamp.append(" ");
			sbStamp.append(val);
			sbStamp.append((val == 1)?FileChunk.toString(-63 - -34, ""):FileChunk.toString(75 + 15, ""));
			msecOnly = false;
			timestamp -= val * 60000L;
		}

		val = timestamp/1000L;
		if (val > 0 || sbStamp.length() > 0)
		{
			if (sbStamp.length() > 0)
				sbStamp.append(" ");			
			sbStamp.append(val);
			sbStamp.append((val == 1)?Base64.getChars("", 281 / 67):Base64.getChars("", 3 * 29));
			timestamp -= val * 1000L;
		}
		
		// Milliseconds appear only below one minute, since the day, hour and minute parts clear
		// msecOnly. For 1500, this gives 1 second and then 500 milliseconds.
		if (msecOnly)
		{
			val = timestamp;
			if (val > 0 || sbStamp.length() > 0)
			{
				if (sbStamp.length() > 0)
					sbStamp.append(" ");			
				sbStamp.append(val);
				sbStamp.append((val == 1)?Base64.getChars("", -50 - -51):Base64.getChars("", 648 / 176));
			}			
		}
		
		return sbStamp.toString();
	}
	
	/**
	 * Two nulls are equal, and a null never equals a non-null.
	 */
	public static boolean equals(String a, String b)
	{
		if (a == null)
		{
			if (b == null)
				return true;
			return false;
		}
		
		if (b == null)
			return false;
		
		return a.equals(b);
	}
}
