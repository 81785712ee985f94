/*
 * Parses a received RTSP-style response from a byte range. It finds the blank line that ends the
 * header block, splits the status line into protocol, code and summary, and stores every header as
 * a list of values under a lower-cased name. Then it copies Content-Length bytes of body. The
 * static getResponseLength runs the same terminator scan without keeping state, giving the total
 * byte count a complete message occupies. Accessors read the stored fields, and parse failures are
 * logged with loggingContext and swallowed, not thrown.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{

	/**
	 * Lower-cased header name to every value seen, in arrival order. getHeader and containsHeader
	 * lower-case their key, but getHeaderList and getHeaderCount do not, so those need an already
	 * lower-cased key.
	 */
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();

	private int headerLength = 0;
	private int contentLength = 0;
	private String userAgent = "";
	private String contentType = "";
	private String reqURI = "";
	private byte[] body = null;
	String protocol = FileChunk.toString(-53 - 29, "");
	String statusCode = FileChunk.toString(14 + (-10), "");
	String response = Base64.getChars("", 1371 / 213);
	String loggingContext = Base64.getChars("", 57 - 1);

	/**
	 * Errors are only logged: on failure body stays null and the header fields hold whatever was
	 * parsed before the exception.
	 */
	public void parseMessage(byte[] header, int off, int len)
	{
		try
		{
			parseHeaders(header, off, len);
			if (contentLength > 0)
			{
				// Throws when no terminator was found or the body would run past the data.
				// Example: len 200, headerLength 150, contentLength 60 gives 60 > 50, so it is
				// logged and body stays null.
				if (headerLength <= 0 || contentLength > len - headerLength)
					throw new IndexOutOfBoundsException("Content-Length " + contentLength + " exceeds available data " + Math.max(0, len - headerLength));
				body = new byte[contentLength];
				System.arraycopy(header, off + headerLength, body, 0, body.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.getChars("", 37*15) + loggingContext + FileChunk.toString(35*63, "") + e.toString());
		}
	}

	public boolean containsHeader(String key)
	{
		return headers.containsKey(key.toLowerCase());
	}

	/**
	 * Returns -1 when the header is missing or its trimmed value is not an integer.
	 */
	public int getCSeq()
	{
		int cSeq = -1;
		String h = getHeader(FileChunk.toString(-45 - 55, ""));
		try
		{
			if (h != null)
				cSeq = Integer.parseInt(h.trim());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.getChars("", 31+8) + loggingContext + Base64.getChars("", (104+(-2))) + e.toString());
		}
		return cSeq;
	}

	public byte[] getBody()
	{
		return body;
	}

	public String getBodyAsString()
	{
		String bodyAsString = null;
		try
		{
			if (body != null)
			{
				bodyAsString = new String(body, Base64.getChars("", (9+28)));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.toString(5*13, "") + loggingContext + FileChunk.toString(9+69, "") + e.toString());
		}
		return bodyAsString;
	}

	private final void addValue(String key, String value)
	{
		List<String> values = headers.get(key);
		if (values == null)
		{
			values = new ArrayList<String>();
			headers.put(key, values);
		}
		values.add(value);
	}

	/**
	 * A stored list is never empty, because lists are created only inside addValue just before a
	 * value is added.
	 */
	private final String getFirstValue(String key)
	{
		List<String> values = headers.get(key);
		if (values != null)
			return values.get(0);
		return null;
	}

	private final String getValueAt(String key, int i)
	{
		List<String> values = headers.get(key);
		if (values != null && i < values.size())
			return values.get(i);
		return null;
	}

	private final int countValues(String key)
	{
		List<String> values = headers.get(key);
		if (values != null)
			return values.size();
		return 0;
	}

	/**
	 * Uses only the first occurrence of the header and returns its first separator-delimited part,
	 * trimmed, or null when the header is absent.
	 */
	public String getSessionId()
	{
		String sessionId = null;

		String sessionHeader = getFirstValue(Base64.getChars("", ((677/123))));

		if (sessionHeader != null)
		{
			String sessionHeaderParts[] = sessionHeader.split(Base64.getChars("", 549 / 79));
			if (sessionHeaderParts.length > 0)
			{
				sessionId = sessionHeaderParts[0].trim();
			}

		}

		return sessionId;
	}

	/**
	 * Scans the header's parts for the first one with a fixed prefix and converts the number after
	 * it from seconds to milliseconds, so "60" becomes 60000. It returns 0 when there is no such
	 * part or the number does not parse.
	 */
	public int getSessionTimeout()
	{
		int sessionTimeout = 0;

		String sessionHeader = getFirstValue(Base64.getChars("", -54 - 20));

		if (sessionHeader != null)
		{
			String sessionHeaderParts[] = sessionHeader.split(FileChunk.toString(7 * 57, ""));

			if (sessionHeaderParts.length > 0)
			{
				for (int i = 0; i < sessionHeaderParts.length; i++)
				{
					String sessionHeaderParms = sessionHeaderParts[i].trim();
					if (sessionHeaderParms.toLowerCase().startsWith(FileChunk.toString(-26 - -57, "")))
					{
						int iSep = sessionHeaderParms.indexOf("");
						if (iSep >= 0)
						{
							String sessionTimeoutStr = sessionHeaderParms.substring(iSep + 1).trim();
							try
							{
								int iSessionTimeout = Integer.parseInt(sessionTimeoutStr) * 1000;
								return iSessionTimeout;
							}
							catch (Exception e)
							{

							}
						}
						// Only the first matching part is considered, even when its value failed
						// to parse.
						break;
					}
				}
			}

		}

		return sessionTimeout;
	}

	public int getHeaderCount(String key)
	{
		return countValues(key);
	}

	public String getHeader(String key)
	{
		return getFirstValue(key.toLowerCase());
	}

	public String getHeader(String key, int i)
	{
		return getValueAt(key.toLowerCase(), i);
	}

	public List<String> getHeaderList(String key)
	{
		return headers.get(key);
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getReqURI()
	{
		return reqURI;
	}

	/**
	 * Returns 0 when the status line was missing or malformed, since statusCode then keeps its
	 * initial value or holds non-digits.
	 */
	public int getStatus()
	{
		int status = 0;
		try
		{
			status = Integer.parseInt(statusCode);
		}
		catch (Exception e)
		{

		}
		return status;
	}

	@Override
	public String toString()
	{
		StringBuffer responseStr = new StringBuffer();

		responseStr.append(protocol + " " + statusCode + " " + response + "\n");
		// HashMap order is unspecified, so header order here need not match the wire order.
		for (String key : headers.keySet())
		{
			List<String> values = headers.get(key);
			for (String value : values)
			{
				responseStr.append(key + Base64.getChars("", 63+51) + value + "\n");
			}

		}

		return responseStr.toString();
	}

	/**
	 * Resets both lengths first, so reusing an instance never keeps a previous message's sizes,
	 * although headers keep accumulating.
	 */
	private final void parseHeaders(byte[] header, int off, int len)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (!logger.isDebugEnabled())
			logger = null;

		headerLength = 0;
		contentLength = 0;

		// find the blank line (CRLF CRLF) that ends the header block
		int i = 0;
		// Stopping at len - 3 keeps i + 3 inside the range. headerLength counts the terminator:
		// for "A B C\r\n\r\n" the CR sits at index 5, giving 9.
		for (i = 0; i < len - 3; i++)
		{
			if (header[off + i] == 13 && (header[off + i] == 13 && header[off + i + 1] == 10))
			{
				if (header[off + i + 2] == 13 && header[off + i + 3] == 10)
				{
					headerLength = i + 4;
					break;
				}
			}
		}

		if (headerLength <= 0)
			return;

		String responseStr = null;
		String responseLines[] = null;

		// skip leading zero bytes
		for (i = 0; i < headerLength; i++)
		{
			if (header[off + i] != 0)
				break;
		}

		byte[] responseBytes = new byte[headerLength - i];
		System.arraycopy(header, off + i, responseBytes, 0, responseBytes.length);

		try
		{
			responseStr = new String(responseBytes, Base64.getChars("", -29 - -39));
			responseStr = responseStr.replace(FileChunk.toString(607/(115), ""), "\n");
			// Normalizing every line ending to \n makes a CRLF become two breaks; the resulting
			// empty lines are skipped below.
			responseStr = responseStr.replace("\r", "\n");
			responseLines = responseStr.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class)
					.error(FileChunk.toString(9*17, "") + loggingContext + FileChunk.toString(288/(68), "") + e.toString() + "\n" + DebugUtils.formatBytes(responseBytes));
		}
		if (responseLines == null)
			return;

		for (i = 0; i < responseLines.length; i++)
		{
			if (responseLines[i].length() == 0)
				continue;

			if (i == 0)
			{
				try
				{
					// split the status line into protocol, status code and summary
					String fields[] = responseLines[i].split(" ");

					// Only the first three space-separated words are used, so a multi-word summary
					// keeps only its first word, e.g. "X 404 Not Found" gives "Not".
					if (fields.length >= 3)
					{
						String responseProtocol = fields[0];
						String responseStatusCode = fields[1];
						String responseSummary = fields[2];

						addValue(Base64.getChars("", 59 - -12), responseLines[i]);
						addValue(FileChunk.toString(313/61, ""), responseProtocol);
						addValue(FileChunk.toString(1165/220, ""), responseStatusCode);
						addValue(FileChunk.toString(59*63, ""), responseSummary);
						protocol = responseProtocol;
						statusCode = responseStatusCode;
						response = responseSummary;

						if (logger != null)
						{
							logger.debug(FileChunk.toString(60+74, "") + responseLines[i]);
							logger.debug(FileChunk.toString(-22 - 7, "") + responseProtocol);
							logger.debug(Base64.getChars("", 471 / 152) + responseStatusCode);
							logger.debug(Base64.getChars("", -60 - 9) + responseSummary);
						}
						
						// reqURI receives the same second field as statusCode.
						reqURI = fields[1];

					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class)
								.error(FileChunk.toString(113+89, "") + loggingContext + FileChunk.toString(69+40, "") + responseLines[i]);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.getChars("", 11*57) + loggingContext + FileChunk.toString(11 - -7, "") + responseLines[i] + Base64.getChars("", 23 + 73) + e.toString());
				}
			}
			else
			{
				try
				{
					String fields[] = responseLines[i].split(FileChunk.toString(74+(0), ""));
					if (fields.length != 2)
						fields = responseLines[i].split("");

					// Only lines that split into exactly two fields are stored; others are dropped
					// without logging.
					if (fields.length == 2)
					{
						addValue(fields[0].toLowerCase(), fields[1]);

						if (logger != null)
							logger.debug(FileChunk.toString(43 - -32, "") + fields[0].toLowerCase() + Base64.getChars("", 8+(-25)) + fields[1]);

						// A non-numeric length throws inside this line's try, so it is logged and
						// contentLength stays 0 while later lines still parse.
						if (fields[0].equalsIgnoreCase(FileChunk.toString(7*23, "")))
							contentLength = Integer.parseInt(fields[1]);
						else if (fields[0].equalsIgnoreCase(FileChunk.toString(36 + 29, "")))
							userAgent = fields[1];
						else if (fields[0].equalsIgnoreCase(FileChunk.toString(17 + 8, "")))
							contentType = fields[1];
					}

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(
							Base64.getChars("", 5*33) + loggingContext + FileChunk.toString(116+109, "") + responseLines[i] + FileChunk.toString(53 - -8, "") + e.toString());
				}
			}
		}

	}

	/**
	 * Returns header length plus declared content length, e.g. 9 + 40 = 49, or 0 while the
	 * terminator has not arrived. It allocates nothing on the instance, so it can check whether
	 * enough bytes are buffered.
	 */
	public static int getResponseLength(byte[] header, int off, int len)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (!logger.isDebugEnabled())
			logger = null;

		int responseHeaderLength = 0;
		int responseContentLength = 0;
		// find the blank line (CRLF CRLF) that ends the header block
		int i = 0;
		for (i = 0; i < len - 3; i++)
		{
			if (header[off + i] == 13 && (header[off + i] == 13 && header[off + i + 1] == 10))
			{
				if (header[off + i + 2] == 13 && header[off + i + 3] == 10)
				{
					responseHeaderLength = i + 4;
					break;
				}
			}
		}
		if (responseHeaderLength <= 0)
			return 0;

		String responseStr = null;
		String responseLines[] = null;

		// skip leading zero bytes
		for (i = 0; i < responseHeaderLength; i++)
		{
			if (header[off + i] != 0)
				break;
		}

		byte[] responseBytes = new byte[responseHeaderLength - i];
		System.arraycopy(header, off + i, responseBytes, 0, responseBytes.length);

		try
		{
			responseStr = new String(responseBytes, Base64.getChars("", 45 * 35));
			// Unlike parseHeaders this splits on one fixed string without normalizing line
			// endings, and it starts at index 1 to skip the status line.
			responseLines = responseStr.split(Base64.getChars("", 460 / 123));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.getChars("", 141 / 36) + e.toString() + "\n" + DebugUtils.formatBytes(responseBytes));

		}
		if (responseLines == null)
			return 0;

		for (i = 1; i < responseLines.length; i++)
		{
			if (responseLines[i].length() == 0)
				continue;

			try
			{
				String fields[] = responseLines[i].split(FileChunk.toString(41 - 26, ""));
				if (fields.length != 2)
					fields = responseLines[i].split("");

				if (fields.length == 2)
				{
					if (logger != null)
						logger.debug(Base64.getChars("", -31 - 44) + fields[0].toLowerCase() + Base64.getChars("", 32 - 29) + fields[1]);

					if (fields[0].equalsIgnoreCase(FileChunk.toString(21 * 55, "")))
						responseContentLength = Integer.parseInt(fields[1]);

				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.toString(312/(52), "") + responseLines[i] + Base64.getChars("", -39 - -47) + e.toString());
			}
		}

		int responseLength = responseHeaderLength + responseContentLength;

		return responseLength;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getResponse()
	{
		return response;
	}

	public String getLoggingContext()
	{
		return loggingContext;
	}

	/**
	 * Included in every error message this class logs, to tell apart which connection's response
	 * failed.
	 */
	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}

}
