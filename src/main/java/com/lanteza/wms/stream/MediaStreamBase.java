/*
 * Holds three public static mutable fields shared across the whole process: two strings that start
 * empty and a string-keyed map.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	public static String p = "";
	public static String productName = "";

	public static Map<String, Object> sinfo = new HashMap<String, Object>();
}
