/*
 * Wraps a raw request message as an HTTP request. The constructor copies the header and body bytes
 * out of the message, then parses the header lines into a map and any query string into a
 * parameter map. Body parameters are added to the same map later, only when parseBodyForParams is
 * called, and only the first such call does anything. Getters then read from these maps or ask the
 * wrapped message for connection details such as port, remote address and SSL state.
 */
package com.lanteza.wms.http;

import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{

	/**
	 * The wrapped message, kept for the values this class does not copy: content length, port,
	 * session address, SSL flag and path.
	 */
	private RtmpRequestMessage message = null;
	/**
	 * Header values by name. Ordinary header names are lowercased when stored, and getHeader
	 * lowercases the lookup key to match. The request-line parts are stored here too, under fixed
	 * keys.
	 */
	private Map<String,String> headers = new HashMap<String,String>();
	/**
	 * Each name maps to its values in arrival order: query-string values first, then body values.
	 * A name can map to an empty list when it appeared without a value.
	 */
	private Map<String,List<String>> parameters = new HashMap<String,List<String>>();
	private byte[] headerBytes= null;
	private byte[] bodyBytes= null;
	/**
	 * Set by the first parseBody call, so the body is parsed into parameters at most once.
	 */
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = ""; 

	public HTTPRequest(RtmpRequestMessage message)
	{
		this.message = message;
		parseMessage(message);
	}

	/**
	 * Assumes the buffer holds the header bytes and then the body bytes, starting at position 0.
	 * The headers must be parsed before the request path can be looked up in the map.
	 */
	private final void parseMessage(RtmpRequestMessage message)
	{
		ByteBuffer buf = message.getBody();
		
		int headerLen = message.getHeaderLength();
		int bodyLen = message.getContentLength();
		
		headerBytes=new byte[headerLen];
		bodyBytes=new byte[bodyLen];
		
		buf.position(0);
		buf.get(headerBytes);
		buf.get(bodyBytes);

		parseHeaders(headerBytes);
		
		String requestPath = headers.get(com.lanteza.io.FileChunk.toString(-0x24 - -0xc, ""));
		
		if (requestPath != null && requestPath.length() != 0)
		{
			// The path is split at this index. The part before it becomes requestURL and the part
			// after it becomes queryString. If the index is negative, the whole path is the URL
			// and the query string stays empty.
			int qPos = requestPath.indexOf(""); 
			if (qPos < 0)
			{
				requestURL = requestPath;
			}
			else
			{
				queryString = requestPath.substring(qPos+1);
				requestURL = requestPath.substring(0, qPos);
			}
			
			// Query-string parameters are always URL-decoded. Body parameters are decoded only if
			// the caller asks for it.
			parseParams(queryString, true);
		}
		
	}

	private final void parseBody(boolean decodeValues)
	{
		// The flag is set before the null and empty checks, so a second call returns at once even
		// if the first found no body. The decodeValues argument of any later call is then ignored.
		if (bodyParsed)
		{
			return;
		}
		
		bodyParsed = true;
		
		if (bodyBytes == null)
			return;

		if (bodyBytes.length == 0)
			return;

		try
		{
			String paramString = new String(bodyBytes, com.lanteza.io.FileChunk.toString(0x29 * 0x15, ""));
			// Body parameters are appended to the lists that the query string already filled. A
			// name present in both keeps its query value first, so getParameter returns that one.
			parseParams(paramString, decodeValues);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(com.lanteza.util.Base64.getChars("", -0x3b - 0x1) + e.toString());
		}
	}
	
	public void parseBodyForParams(boolean decodeValues)
	{
		parseBody(decodeValues);
	}
	
	public void parseBodyForParams()
	{
		parseBody(false);
	}
	
	/**
	 * If decoding fails, for example because of a malformed percent escape, the error is logged
	 * and the undecoded input is returned unchanged.
	 */
	private final String urlDecode(String value)
	{
		String ovalue = value;
		
		try
		{
			value = java.net.URLDecoder.decode(value, com.lanteza.util.Base64.getChars("", 0x11 - 0x9));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(com.lanteza.util.Base64.getChars("", 0x2 + 0x16) + ovalue + com.lanteza.io.FileChunk.toString(0x3e - 0xf, "") + e.toString());
			value = ovalue;
		}
		
		return value;
	}
	
	private final void parseParams(String paramString, boolean decodeValues)
	{
		try
		{
			String[] paramParts = paramString.split(com.lanteza.util.Base64.getChars("", -0x24 - -0xc));
			for (int i = 0; i < paramParts.length; i++)
			{
				if (paramParts[i].length() == 0)
					continue;
				
				String name = null;
				String value = null;
			
				int pos = paramParts[i].indexOf(""); 
				// A part whose separator is found past index 0 is split into a name and a value. A
				// part with no separator becomes a name with no value. A part whose separator is
				// at index 0 leaves name null and is dropped.
				if (pos > 0)
				{
					name = paramParts[i].substring(0, pos);
					value = paramParts[i].substring(pos+1);
				}
				else if (pos < 0)
				{
					name = paramParts[i];
				}
				
				if (name != null && decodeValues)
				{
					name = urlDecode(name);
				}

				if (value != null && decodeValues)
				{
					value = urlDecode(value);
				}
				
				if (name != null)
				{
					List<String> valueArray = parameters.get(name);
					// A bare name still gets an empty list, so it appears in getParameterNames
					// even though getParameter returns null for it.
					if (valueArray == null)
					{
						valueArray = new ArrayList<String>();
						parameters.put(name, valueArray);
					}
					
					if(value != null)
					{
						valueArray.add(value);
					}
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(com.lanteza.io.FileChunk.toString(-0x2e - -0x39, "") + e.toString());
		}

	}
	
	private final void parseHeaders(byte[] headerBytes)
	{
		WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
		
		String headersList[] = null;
		
		try
		{
			String headerString = new String(headerBytes, com.lanteza.io.FileChunk.toString(0x31 * 0x3, ""));
			// All line-break forms are turned into "\n" before splitting. This can leave empty
			// entries, which the loop below skips.
			headerString = headerString.replace(com.lanteza.io.FileChunk.toString(0x32a / 0x96, ""), "\n").replace("\r", "\n");
			headersList = headerString.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(com.lanteza.util.Base64.getChars("", 0x2d * 0x13) + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
			headersList = null;
		}
		
		if (headersList != null)
		{
			for (int i = 0; i < headersList.length; i++)
			{
				// The empty check comes before the i == 0 test. So if the first entry is empty, no
				// line is treated as the request line.
				if (headersList[i].length() == 0)
					continue;
				
				if (i == 0)
				{
					try
					{
						// For a request line with three space-separated tokens, the tokens are the
						// method, the path and the protocol. The method is uppercased, and the
						// path is stored with its first character dropped. If the line has one
						// token, all four entries are stored, then reading values[1] throws; the
						// error is logged and requestURI stays "".
						String values[] = headersList[i].split(" ");
						headers.put(com.lanteza.io.FileChunk.toString(0x11 * 0x27, ""), headersList[i]);
						headers.put(com.lanteza.io.FileChunk.toString(0x11 + 0xa, ""), values[0].toUpperCase());
						headers.put(com.lanteza.io.FileChunk.toString(0x9 * 0x9,""), values.length > 1 ? values[1].substring(1) : ""); 
						headers.put(com.lanteza.util.Base64.getChars("", 0x68 + 0x4c), values.length > 2 ? values[2] : "");
						requestURI = values[1];
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(com.lanteza.io.FileChunk.toString(-0x12 - -0x1, "") + headersList[i] + com.lanteza.util.Base64.getChars("", 0x404 / 0xed) + e.toString());
					}
				}
				else
				{
					try
					{
				
						String keyValue[] = headersList[i].split(com.lanteza.util.Base64.getChars("", -0x40 - 0x30));
						// If the first split does not give exactly a name and a value, a second
						// split is tried. A line that still does not give two pieces is ignored.
						if (keyValue.length != 2)
							keyValue = headersList[i].split("");
						
						if (keyValue.length == 2)
						{
							headers.put(keyValue[0].toLowerCase(), keyValue[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(com.lanteza.util.Base64.getChars("", 0x75 - 0x56) + headersList[i] + com.lanteza.util.Base64.getChars("", -0x1C - -0x2A) + e.toString());
					}
				}
			}
		}
	}
	
	public String getHeader(String key)
	{
		// Lowercasing the key makes header lookup case-insensitive for headers stored lowercased
		// in parseHeaders.
		return headers.get(key.toLowerCase());
	}

	public int getIntHeader(String key)
	{
		// Returns 0 both when the header is missing and when its value is not a valid integer.
		try
		{
			String val = headers.get(key.toLowerCase());
			if (val == null)
				return 0;
			return Integer.parseInt(val);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public Set<String> getHeaderNames()
	{
		// A copy is returned, so callers cannot change the header map through it.
		Set<String> nameSet = new HashSet<String>();
		nameSet.addAll(headers.keySet());
		return nameSet;
	}
	
	public Map<String, String> getHeaderMap()
	{
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.putAll(headers);
		return headerMap;
	}

	public String getMethod()
	{
		return this.getHeader(com.lanteza.util.Base64.getChars("", -0x36 - 0x26)); 
	}
	
	public String getQueryString()
	{
		return queryString;
	}
	
	public int getContentLength()
	{
		return message.getContentLength();
	}
	
	public String getRequestURI()
	{
		return this.requestURI;
	}
	
	public String getRequestURL()
	{
		return this.requestURL;
	}
	
	public String getContentType()
	{
		return this.getHeader(com.lanteza.io.FileChunk.toString(0x65 + 0x70, ""));
	}
	
	public String getParameter(String key)
	{
		List<String> params = parameters.get(key);
		if (params != null)
		{
			if (params.size() > 0)
			{
				return params.get(0);
			}
			else
			{
				return null;
			}
		}
		
		return null;
	}
	
	public Set<String> getParameterNames()
	{
		Set<String> nameSet = new HashSet<String>();
		nameSet.addAll(parameters.keySet());
		return nameSet;
	}
	
	public String[] getParameterValues(String key)
	{
		List<String> params = parameters.get(key);
		if (params != null)
		{
			String vals[] = new String[params.size()];
			Iterator<String> iter = params.iterator();
			int c = 0;
			while (iter.hasNext())
			{
				vals[c] = iter.next();
				c++;
			}
			
			return vals;
		}
		
		return null;
	}
	
	public Map<String, List<String>> getParameterMap()
	{
		// The live map is returned, not a copy, so changes by a caller affect later getParameter
		// calls.
		return parameters;
	}
	
	public InputStream getInputStream()
	{
		// Each call returns a new stream positioned at the start of the same body array.
		return new ByteArrayInputStream(bodyBytes);
	}
	
	public String getProtocol()
	{
		return this.getHeader(com.lanteza.io.FileChunk.toString(0x36 - -0x18, ""));
	}
	
	public String getScheme()
	{
		return com.lanteza.io.FileChunk.toString(0x359 / 0x7e, "");
	}
	
	public String getServerName()
	{
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + com.lanteza.util.Base64.getChars("", 0x2d * 0x9) + ReleaseInfo.getBuildNumber();
	}
	
	public int getServerPort()
	{
		return message.getHostPort().getPort();
	}
	
	public String getRemoteAddr()
	{
		return message.getSessionInfo().getIpAddress();
	}
	
	public String getRemoteHost()
	{
		return message.getSessionInfo().getIpAddress();
	}
	
	public boolean isSecure()
	{
		return message.isSSL();
	}
	
	public Locale getLocale()
	{
		// The whole header value is passed to Locale as the language. If the header is missing, a
		// fixed default is used.
		String lang = this.getHeader(com.lanteza.util.Base64.getChars("", 0x5f - 0x46));
		if (lang == null)
		{
			lang = com.lanteza.io.FileChunk.toString(-0x1e - -0xe, "");
		}
		
		return new Locale(lang);
	}
	
	public String getPath()
	{
		return message.getPath();
	}
	
	public byte[] getHeaderBytes()
	{
		// The internal arrays are returned as is, so writing to them changes this request's stored
		// bytes.
		return headerBytes;
	}
	
	public byte[] getMsgBytes()
	{
		return bodyBytes;
	}

}
