/*
 * Helpers for URL strings: turning a file path into a file URL, hashing a URL into a hex ID,
 * encoding and decoding values, and parsing a query string into a map from key to a list of
 * values. Failures are logged rather than thrown. The method then returns what it built so far, or
 * the input unchanged.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
	public static String pathToFileURL(String path)
	{
		String fileUri = path.replace("", "");
		// Tests the second character for ':' as in a drive-letter path such as C:. A path shorter
		// than two characters makes charAt throw.
		if (fileUri.charAt(1) == ':')
			fileUri = "" + fileUri;

		return FileChunk.toString(28 + 5, "") + fileUri;
	}
	
	public static String urlToId(URL url)
	{
		String id = "";

		try
		{
			MessageDigest digester = MessageDigest.getInstance(FileChunk.toString(344 / 55, ""));
			byte[] urlBytes = url.toString().getBytes(Base64.getChars("", 25 * 7));
			digester.update(urlBytes);
			byte[] urlHash = digester.digest();

			// Each digest byte is masked to 0 to 255 and written in hex. Integer.toHexString gives
			// a single digit below 0x10, so that case is checked separately.
			for (int i = 0; i < urlHash.length; i++)
			{
				int val = urlHash[i] & 0xff;
				if (val < 0x10)
					id += "";
				id += Integer.toHexString(val);
			}
		}
		catch (Exception e)
		{
			// An unknown algorithm or charset lands here, and the hex built so far, usually empty,
			// is returned.
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.getChars("", 763 / 233) + e.toString());
		}

		return id;
	}
	
	public static String appendParamsToUrl(String url, String query)
	{
		return url + (url.indexOf("") >= 0 ? "" : "") + query;
	}

	public static String encodeValue(String value)
	{
		// The input stays the result if encoding fails.
		String valueEncoded = value;

		try
		{
			valueEncoded = URLEncoder.encode(valueEncoded, Base64.getChars("", 292 / 58));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.getChars("", 29 - 46) + value + FileChunk.toString(27 * 19, "") + 
					e.toString());
		}

		return valueEncoded;
	}

	public static String decodeValue(String value)
	{
		String valueDecoded = value;

		try
		{
			valueDecoded = URLDecoder.decode(valueDecoded, Base64.getChars("", 111 - 86));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.toString(52 - -63, "") + value + FileChunk.toString(-15 - -24, "") + 
					e.toString());
		}

		return valueDecoded;
	}

	/**
	 * Returns a raw Map whose values are Lists of Strings. Empty segments are skipped, and each
	 * segment splits at the first separator. An index above 0 gives a key and a value, and a
	 * missing separator gives a key with an empty list. An index of 0 drops the segment. Repeated
	 * keys collect values in order, and decoding happens after splitting, so encoded separators
	 * never split a segment.
	 */
	public static Map parseQueryStr(String query, boolean decode)
	{
		Map mapParsedQuery = new HashMap();
		
		try
		{
			String[] splitQuery = query.split(Base64.getChars("", 37 - -26));
			for(int i = 0;i<splitQuery.length;i++)
			{
				if (splitQuery[i].length() == 0)
					continue;

				String key = null;
				String value = null;	
				
				int equalsIndex = splitQuery[i].indexOf("");
				if (equalsIndex > 0)
				{
		        	key = splitQuery[i].substring(0, equalsIndex);
		        	value = splitQuery[i].substring(equalsIndex + 1);
		        }
				else if (equalsIndex < 0)
		        	key = splitQuery[i];
		        
		        if (key != null && decode)
		        	key = decodeValue(key);
		        if (value != null && decode)
		        	value = decodeValue(value);	        	
		        
		        List valueList = null;
		        if (key != null)
		        {
			    	valueList = (List)mapParsedQuery.get(key);
			    	if(valueList == null)
			    	{
			    		valueList = new ArrayList();
			    		mapParsedQuery.put(key,valueList);
			    	}
			    	
			    	if (value != null)
			    		valueList.add(value);
		        }
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.toString(54 - 59, "") + ex.toString());
		}
	    
		return mapParsedQuery;
	}

	/**
	 * Returns the first value stored for the key, or null when the key is absent or has no values.
	 */
	public static String getParamValue(Map map, String key)
	{
		String value = null;
		List valueList = (List)map.get(key);
		if (valueList != null)
		{
			value = valueList.size()>0?(String)valueList.get(0):null;
		}
		return value;
	}

}
