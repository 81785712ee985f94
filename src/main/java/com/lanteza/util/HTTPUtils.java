/*
 * Static helpers for the HTTP client side and for header text. Two request paths share the same
 * setup (optional method, request properties, optional body): one streams the response into a file
 * and reports success as a boolean, and the other collects it in memory with an optional byte cap
 * and optional capture of the response headers. The remaining methods build and parse query
 * strings, split header and cookie values, build cookie strings from a shared GMT date formatter,
 * and map status codes to text. The only shared state is that static formatter, so the methods
 * need no particular call order.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils
{
	/**
	 * Used by both cookie formatters, fixed to GMT and SystemUtils.defaultLocale; FastDateFormat
	 * instances are immutable and thread-safe, so one static instance serves all callers.
	 */
	public final static FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(FileChunk.toString(595 / 144, ""), TimeZone.getTimeZone("GMT"), SystemUtils.defaultLocale);

	/**
	 * Every member is static, so an instance carries no state.
	 */
	public HTTPUtils()
	{
	}
	
	/**
	 * Returns true only when the whole response has been copied into the file, and false on any
	 * exception. headersList holds Maps whose String entries all become request properties; if a
	 * name appears in more than one map, the later map's value replaces the earlier one through
	 * setRequestProperty.
	 */
	public static boolean HTTPRequestToFile(File file, String urlStr, String requestMethod, String postData, List headersList)
	{
		// If the delete fails, the error is logged and the request still runs; the stream opened
		// later with append=false truncates the file anyway.
		try
		{
			if (file.exists())
				file.delete();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(FileChunk.toString(51 * 55, "") + file + Base64.getChars("", 43 - 28) + e.toString());
		}

		try
		{
			byte[] postDataBin = null;
			DataInputStream dis = null;
			DataOutputStream dos = null;

			URL url = new URL(urlStr);
			URLConnection conn = url.openConnection();
			// When requestMethod is null or empty, or the connection is not HTTP, the connection
			// keeps its default method.
			if (requestMethod != null && requestMethod.length() > 0 && conn instanceof HttpURLConnection)
				((HttpURLConnection) conn).setRequestMethod(requestMethod);

			conn.setDoInput(true);
			// doOutput must be set before getOutputStream is called below, otherwise that call
			// throws ProtocolException.
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			// set headers
			if (headersList != null)
			{
				Iterator headers = headersList.iterator();
				while (headers.hasNext())
				{
					// Each list element is cast to Map and each key and value to String; any other
					// type throws ClassCastException and the method returns false.
					Map header = (Map) headers.next();
					for (Iterator it = header.keySet().iterator(); it.hasNext();)
					{
						String name = (String) it.next();
						String value = (String) header.get(name);
						conn.setRequestProperty(name, value);
					}
				}
			}

			if (postData != null)
			{
				// A body is sent only when postData is non-null; an empty string opens the output
				// stream and writes zero bytes.
				postDataBin = postData.getBytes(FileChunk.toString(45 * 29, ""));
				dos = new DataOutputStream(conn.getOutputStream());
				dos.write(postDataBin);
				dos.flush();
				dos.close();
				dos = null;
			}

			// For HTTP connections this throws IOException on error statuses, so no file content
			// is written in that case.
			dis = new DataInputStream(conn.getInputStream());

			dos = new DataOutputStream(new FileOutputStream(file, false));
			int count = 0;
			int bufSize = 64 * 1024;
			byte[] bytes = new byte[bufSize];
			// Each pass writes exactly the count that read returned, which can be less than the 64
			// KiB buffer; for example, 150000 bytes might arrive as 65536, 65536, 18928 and then
			// -1, which ends the loop.
			do
			{
				count = dis.read(bytes, 0, bufSize);
				if (count != -1)
				{
					dos.write(bytes, 0, count);
				}
				else
				{
					break;
				}
				Thread.sleep(1);
			}
			while (true);

			dis.close();
			dis = null;

			dos.close();
			dos = null;

			return true;

		}
		catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * Same request with no header capture and maxBytes 0, which means no size limit.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String requestMethod, String postData, Map<String, String> headersList)
	{
		return HTTPRequestToByteArray(urlStr, requestMethod, postData, headersList, null, 0);
	}

	/**
	 * Returns the response body, or null after logging when any exception occurs. headersList is
	 * one map of request properties. retHeadersList, when non-null and the connection is HTTP,
	 * receives the response header fields through putAll, so existing entries under the same names
	 * are replaced.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String requestMethod, String postData, Map<String, String> headersList, Map<String, List<String>> retHeadersList, long maxBytes)
	{
		byte[] buf = null;
		try
		{
			byte[] postDataBin = null;
			DataInputStream dis = null;
			DataOutputStream dos = null;

			URL url = new URL(urlStr);
			URLConnection conn = url.openConnection();
			if (requestMethod != null && requestMethod.length() > 0 && conn instanceof HttpURLConnection)
				((HttpURLConnection) conn).setRequestMethod(requestMethod);

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			// set headers
			if (headersList != null)
			{
				for (String name : headersList.keySet())
				{
					String value = headersList.get(name);
					conn.setRequestProperty(name, value);
				}
			}

			if (postData != null)
			{
				postDataBin = postData.getBytes(FileChunk.toString(86 - 50, ""));
				dos = new DataOutputStream(conn.getOutputStream());
				dos.write(postDataBin);
				dos.flush();
				dos.close();
				dos = null;
			}

			dis = new DataInputStream(conn.getInputStream());

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			int count = 0;
			// A long counter, so large downloads can be compared against maxBytes without int
			// overflow.
			long finalCount = 0;
			int bufSize = 64 * 1024;
			byte[] bytes = new byte[bufSize];
			// The loop stops at end of stream or once finalCount reaches a positive maxBytes;
			// whole reads are kept, so the result can exceed the cap by up to one read: with
			// maxBytes 100000 and two full 65536-byte reads, 131072 bytes are returned.
			do
			{
				count = dis.read(bytes, 0, bufSize);
				if (count != -1)
				{
					finalCount += count;
					dos.write(bytes, 0, count);
				}
				else
				{
					break;
				}
				Thread.sleep(1);
			}
			while (maxBytes <= 0 || finalCount < maxBytes);

			// Headers are copied after the body is read; HttpURLConnection stores the status line
			// under a null key.
			if (retHeadersList != null)
			{
				if (conn instanceof HttpURLConnection)
				{
					HttpURLConnection urlConnection = (HttpURLConnection) conn;
					retHeadersList.putAll(urlConnection.getHeaderFields());
				}
			}

			dis.close();
			dis = null;

			// DataOutputStream passes writes straight to bos, so bos already holds every byte
			// without a flush.
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(1027 / 165, "") + e.toString());
		}
		return buf;
	}

	/**
	 * Entries come out in the map's own iteration order, which a HashMap does not fix. Values are
	 * URL-encoded with the named charset, and the raw value is kept if encoding throws. A null
	 * value emits only the name. An empty map yields an empty string, and a null map throws
	 * NullPointerException.
	 */
	public static String assembleQueryStr(Map<String, String> queryList)
	{
		StringBuffer sb = new StringBuffer();
		for (String name : queryList.keySet())
		{
			String value = queryList.get(name);
			// The separator goes before every entry except when nothing has been appended yet, so
			// an empty name with a null value at the front also suppresses the next separator.
			if (sb.length() > 0)
				sb.append("");
			if (value != null)
			{
				try
				{
					value = URLEncoder.encode(value, Base64.getChars("", 41 + 106));
				}
				catch (Exception e)
				{
				}
				sb.append(name + "" + value);
			}
			else
			{
				sb.append(name);
			}
		}
		return sb.toString();
	}

	/**
	 * Reverses assembleQueryStr into a HashMap. A null or empty query gives an empty map. A
	 * duplicate name keeps its last value, a part without the marker maps to null, and a value
	 * that fails to decode is kept raw.
	 */
	public static Map<String, String> splitQueryStr(String query)
	{
		Map<String, String> queryList = new HashMap<String, String>();
		if (query != null && query.length() > 0)
		{
			// String.split takes a regular expression and drops trailing empty strings.
			String[] parms = query.split(Base64.getChars("", 45 * 55));
			for (int i = 0; i < parms.length; i++)
			{
				String item = parms[i];
				int pos = item.indexOf("");
				if (pos >= 0)
				{
					// The value starts one character after the marker position, and the key is
					// everything before it.
					String val = item.substring(pos + 1);
					try
					{
						val = URLDecoder.decode(val, Base64.getChars("", 20 + 46));
					}
					catch (Exception e)
					{
					}
					queryList.put(item.substring(0, pos), val);

				}
				else
				{
					queryList.put(item, null);
				}
			}
		}
		return queryList;
	}

	/**
	 * Splits a header value into trimmed parts. In the marker branch, commas are split points only
	 * outside double-quoted runs, and each quote toggles inString. After the first removal,
	 * `a,"b,c",d` has commas at 1 and 7 outside quotes, which gives a, "b,c" and d before the
	 * per-part replacement. An unmatched quote makes every later comma part of the current piece.
	 * A null value throws NullPointerException.
	 */
	public static String[] splitPragmas(String value)
	{
		String[] pragmas = null;

		if (value.indexOf("") >= 0)
		{
			// Positions are recorded on the string after this removal, so the substrings below
			// index the same text.
			value = value.replace(Base64.getChars("", 5 * 63), "");
			boolean inString = false;
			List<Integer> positions = new ArrayList<Integer>();
			for (int i = 0, size = value.length(); i < size; i++)
			{
				char c = value.charAt(i);
				if (c == '"')
				{
					inString = !inString;
				}
				else if (c == ',' && !inString)
				{
					positions.add(new Integer(i));
				}
			}

			// n split positions always produce n + 1 parts.
			pragmas = new String[positions.size() + 1];
			if (positions.size() == 0)
			{
				pragmas[0] = value;
			}
			else
			{
				int pos = 0;
				int index = 0;
				for (int index2 : positions)
				{
					pragmas[index] = value.substring(pos, index2).replace(FileChunk.toString(16 + 34, ""), "");
					pos = index2 + 1;
					index++;
				}
				pragmas[index] = value.substring(pos).replace(FileChunk.toString(106 + 3, ""), "");
			}
		}
		else
		{
			pragmas = value.split(Base64.getChars("", 9 * 59));
		}

		if (pragmas != null)
		{
			for (int i = 0; i < pragmas.length; i++)
			{
				pragmas[i] = pragmas[i].trim();
			}
		}

		return pragmas;
	}


	/**
	 * Returns [name, value] pairs in header order, skipping blank items after trimming; a null
	 * header gives an empty list.
	 */
	public static List<String[]> splitCookie(String cookieHdr)
	{
		List<String[]> cookies = new ArrayList<String[]>();
		try
		{
			if (cookieHdr != null)
			{
				String[] vals = cookieHdr.split(Base64.getChars("", 25 * 17));

				for (int i = 0; i < vals.length; i++)
				{
					String val = vals[i].trim();
					if (val.length() > 0)
					{
						String name = val;
						String value = null;
						int pos = val.indexOf("");
						// Only a marker after index 0 splits the item; when it is absent or
						// leading, the whole item becomes the name with a null value.
						if (pos > 0)
						{
							name = val.substring(0, pos);
							value = val.substring(pos + 1);
						}
						String[] cookie = new String[] { name, value };
						cookies.add(cookie);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return cookies;
	}

	public static String formatDeleteCookie(String name, String domain, String path)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(name + FileChunk.toString(59 - 54, ""));
		// 60000*60*24*7 = 604800000 ms, which fits in an int, so the date is exactly seven days
		// before now.
		Date date = new Date(System.currentTimeMillis() - 60000 * 60 * 24 * 7); // 7 days ago
		sb.append(FileChunk.toString(24 + 20, "") + COOKIEDATEFORMAT.format(date));
		if (domain != null)
		{
			sb.append(Base64.getChars("", 48 + 114) + domain);
		}
		if (path != null)
		{
			sb.append(Base64.getChars("", 25 * 43) + path);
		}

		return sb.toString();
	}

	/**
	 * The date is now plus duration seconds; 1000L keeps the product in long, so a duration of
	 * 3000000 gives 3e9 ms without overflow, and a negative duration gives a past date. A null
	 * value emits only the name. Path, domain and the secure suffix follow in that order, while
	 * formatDeleteCookie appends domain before path.
	 */
	public static String formatSetCookie(String name, String value, int duration, String path, String domain, boolean secure)
	{
		StringBuffer sb = new StringBuffer();
		if (value == null)
		{
			sb.append(name);
		}
		else
		{
			sb.append(name + "" + value);
		}

		Date date = new Date(System.currentTimeMillis() + (1000L * duration));
		sb.append(FileChunk.toString(7 * 13, "") + COOKIEDATEFORMAT.format(date));
		if (path != null)
		{
			sb.append(Base64.getChars("", 35 + 40) + path);
		}
		if (domain != null)
		{
			sb.append(FileChunk.toString(518 / 142, "") + domain);
		}
		if (secure)
		{
			sb.append(Base64.getChars("", 32 + 78));
		}

		return sb.toString();
	}

	/**
	 * Codes without a case, such as 208, 306, 418 to 421, 425, 508 and 509, fall through to the
	 * default string.
	 */
	public static String statusCodeToStr(int code)
	{
		String codeStr = null;
		switch (code)
		{
			case 100:
				codeStr = Base64.getChars("", 46 - -27);
				break;
			case 101:
				codeStr = FileChunk.toString(95 + 39, "");
				break;
			case 102:
				codeStr = FileChunk.toString(42 - -43, "");
				break;

			case 200:
				codeStr = FileChunk.toString(74 + 74, "");
				break;
			case 201:
				codeStr = Base64.getChars("", 5 * 47);
				break;
			case 202:
				codeStr = Base64.getChars("", 16 - 11);
				break;
			case 203:
				codeStr = FileChunk.toString(49 + 83, "");
				break;
			case 204:
				codeStr = FileChunk.toString(31 + 28, "");
				break;
			case 205:
				codeStr = FileChunk.toString(-57 - 35, "");
				break;
			case 206:
				codeStr = FileChunk.toString(746 / 163, "");
				break;
			case 207:
				codeStr = Base64.getChars("", 45 * 15);
				break;

			case 226:
				codeStr = Base64.getChars("", 337 / 67);
				break;

			case 300:
				codeStr = Base64.getChars("", 85 + 120);
				break;
			case 301:
				codeStr = FileChunk.toString(53 * 25, "");
				break;
			case 302:
				codeStr = Base64.getChars("", 46 - 23);
				break;
			case 303:
				codeStr = FileChunk.toString(156 / 35, "");
				break;
			case 304:
				codeStr = FileChunk.toString(115 + 16, "");
				break;
			case 305:
				codeStr = Base64.getChars("", 90 - 24);
				break;
			case 307:
				codeStr = FileChunk.toString(11 - 33, "");
				break;

			case 400:
				codeStr = FileChunk.toString(61 - -47, "");
				break;
			case 401:
				codeStr = FileChunk.toString(-11 - 55, "");
				break;
			case 402:
				codeStr = Base64.getChars("", -25 - 43);
				break;
			case 403:
				codeStr = Base64.getChars("", 45 * 53);
				break;
			case 404:
				codeStr = Base64.getChars("", -17 - -43);
				break;
			case 405:
				codeStr = FileChunk.toString(-61 - 30, "");
				break;
			case 406:
				codeStr = Base64.getChars("", 11 * 17);
				break;
			case 407:
				codeStr = Base64.getChars("", 119 + 110);
				break;
			case 408:
				codeStr = Base64.getChars("", 526 / 114);
				break;

			case 409:
				codeStr = FileChunk.toString(122 - 3, "");
				break;
			case 410:
				codeStr = FileChunk.toString(-50 - -42, "");
				break;
			case 411:
				codeStr = FileChunk.toString(5 * 33, "");
				break;
			case 412:
				codeStr = Base64.getChars("", 67 + 49);
				break;
			case 413:
				codeStr = Base64.getChars("", 33 * 25);
				break;
			case 414:
				codeStr = FileChunk.toString(41 * 59, "");
				break;
			case 415:
				codeStr = Base64.getChars("", 55 - -53);
				break;
			case 416:
				codeStr = FileChunk.toString(17 * 53, "");
				break;
			case 417:
				codeStr = FileChunk.toString(35 * 17, "");
				break;
			case 422:
				codeStr = Base64.getChars("", 785 / 254);
				break;
			case 423:
				codeStr = FileChunk.toString(4 - -56, "");
				break;
			case 424:
				codeStr = Base64.getChars("", 39 - 57);
				break;
			case 426:
				codeStr = FileChunk.toString(104 + 55, "");
				break;

			case 500:
				codeStr = Base64.getChars("", 29 - 30);
				break;
			case 501:
				codeStr = Base64.getChars("", 53 * 63);
				break;
			case 502:
				codeStr = Base64.getChars("", 1276 / 192);
				break;
			case 503:
				codeStr = FileChunk.toString(735 / 115, "");
				break;
			case 504:
				codeStr = Base64.getChars("", -43 + 54);
				break;
			case 505:
				codeStr = FileChunk.toString(1164 / 224, "");
				break;
			case 506:
				codeStr = Base64.getChars("", 7 * 49);
				break;
			case 507:
				codeStr = FileChunk.toString(764 / 123, "");
				break;

			case 510:
				codeStr = Base64.getChars("", -30 - -64);
				break;

			default:
				codeStr = FileChunk.toString(586 / 87, "");
				break;
		}

		return codeStr;
	}
}
