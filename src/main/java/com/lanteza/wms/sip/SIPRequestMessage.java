/*
 * Wraps one request held in a byte buffer, paired with the RtmpRequestMessage it arrived on. The
 * constructor stores a reference to the buffer range and immediately runs parseHeaders. That
 * method finds the blank line ending the header block, decodes those bytes, and stores the
 * start-line parts and each name/value line in a map. It also records the method code, request
 * URI, content length and two other header values. Accessors read the map (content length,
 * sequence number, method string, track id) or the raw buffer (the body, located using the header
 * length found during parsing), while session, vhost, IP and host/port come from the wrapped RTMP
 * request. Two static helpers parse a buffer without building an instance: fullParseHeader returns
 * a header map, and quickParseHeader returns the header and content lengths, or null while the
 * header block is incomplete.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class SIPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0x00;
	public static final int METHOD_INVITE = 0x01;
	public static final int METHOD_ACK = 0x02;
	public static final int METHOD_CANCEL = 0x03;
	public static final int METHOD_OPTIONS = 0x04;
	public static final int METHOD_BYE = 0x05;
	public static final int METHOD_REFER = 0x06;
	public static final int METHOD_NOTIFY = 0x07;
	public static final int METHOD_MESSAGE = 0x08;
	public static final int METHOD_SUBSCRIBE = 0x09;
	public static final int METHOD_INFO = 0x0A;
	public static final int METHOD_REGISTER = 0x0B;
	
	/**
	 * Holds header names lower-cased from the header lines, plus a few helper-built keys for the
	 * start line. A repeated header replaces the earlier value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	/**
	 * Stays 0 (METHOD_UNKNOWN) when the start line has fewer than three tokens or its method name
	 * matches none of the known names.
	 */
	private int methodType = 0x00;
	/**
	 * Number of bytes up to and including the four-byte blank-line terminator, or 0 when none was
	 * found. getBodyAsString uses it as the body's offset from dataOffset.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	
	private String primaryHeaderValue = "";
	private String secondaryHeaderValue = "";
	
	/**
	 * Stored by reference, not copied, so a later body read sees any change the caller makes to
	 * these bytes.
	 */
	private byte[] rawData = null;
	private int dataOffset = 0;
	private int dataLength = 0;
	
	private RtmpRequestMessage rtmpRequest = null;
	/**
	 * Plain flags that callers set and read. Parsing never touches them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	/**
	 * Headers are parsed here, so they are available as soon as the object exists. With no
	 * terminator in the range, the map stays empty and the method stays unknown.
	 */
	public SIPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] data, int offset, int length)
	{
		this.rtmpRequest = rtmpRequest;
		this.rawData = data;
		this.dataOffset = offset;
		this.dataLength = length;
		
		parseRequest(data, offset, length);
	}
	
	/**
	 * Can be called again, but it only adds to the existing map and resets the two length fields.
	 * The stored buffer, offset and length keep their constructor values.
	 */
	public void parseRequest(byte[] data, int offset, int length)
	{
		parseHeaders(data, offset, length);
	}
	
	/**
	 * Delegates to the wrapped RTMP request, so it requires a non-null rtmpRequest; a null one
	 * throws NullPointerException.
	 */
	public IVHost getVHost()
	{
		return this.rtmpRequest.getVHost();
	}
	
	/**
	 * Exact, case-sensitive lookup. Header lines are stored lower-cased, so callers must pass
	 * lower-case names, e.g. "content-type" rather than "Content-Type".
	 */
	public String getHeader(String headerName)
	{
		return headers.get(headerName);
	}
	
	/**
	 * Compares case-sensitively against eleven helper-built names in order, and the first match
	 * wins. parseHeaders upper-cases the token before calling. No match returns 0
	 * (METHOD_UNKNOWN).
	 */
	public int methodNameToType(String methodName)
	{
		int method = 0x00;
		
		if (methodName.equals(Base64.getChars("", 251 / 62)))
		{
			method = METHOD_INVITE;
		}
		else if (methodName.equals(FileChunk.toString(724 / 157, "")))
		{
			method = METHOD_ACK;
		}
		else if (methodName.equals(Base64.getChars("", 5 * 11)))
		{
			method = METHOD_CANCEL;				
		}
		else if (methodName.equals(Base64.getChars("", 91 + 85)))
		{
			method = METHOD_OPTIONS;				
		}
		else if (methodName.equals(Base64.getChars("", 28 - 24)))
		{
			method = METHOD_BYE;
		}
		else if (methodName.equals(FileChunk.toString(23 - 12, "")))
		{
			method = METHOD_REFER;
		}
		else if (methodName.equals(Base64.getChars("", 34 - 37)))
		{
			method = METHOD_NOTIFY;
		}
		else if (methodName.equals(FileChunk.toString(572 / 110, "")))
		{
			method = METHOD_MESSAGE;
		}
		else if (methodName.equals(Base64.getChars("", 19 * 13)))
		{
			method = METHOD_SUBSCRIBE;				
		}
		else if (methodName.equals(Base64.getChars("", -1 - -55)))
		{
			method = METHOD_INFO;
		}
		else if (methodName.equals(Base64.getChars("", 792 / 183)))
		{
			method = METHOD_REGISTER;
		}

		return method;
	}
	
	/**
	 * Decodes the whole given range, not just up to the blank line, so any body lines go through
	 * the same name/value split as headers. It builds a new map and touches no instance state.
	 */
	public static Map<String,String> fullParseHeader(byte[] data, int offset, int length)
	{
		Map<String, String> headers = new HashMap<String, String>();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		String header = null;
		String[] lines = null;
		try
		{
			// A decoding failure is logged together with the buffer dump from
			// DebugUtils.formatBytes. It leaves lines null, so the method returns an empty map.
			String temp = new String(data, offset, length, FileChunk.toString(52 + 102, ""));
			// After the helper-string replacement, every remaining CR becomes LF. Any empty lines
			// this produces are skipped by the length check below.
			lines = temp.replace(FileChunk.toString(62 - 29, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.toString(1191 / 186, "") + e.toString() + "\n" + DebugUtils.formatBytes(data));
		}

		if (lines != null)
		{
			for(int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() != 0)
				{
					// Only index 0 is treated as the start line. If the range begins with an empty
					// line, that index is skipped and no start-line entries are stored.
					if (i == 0)
					{
						try
						{
							// Stores four entries: the whole line, the upper-cased first token,
							// the second token minus its first character (e.g. "/live" becomes
							// "live"), and the third token, with missing tokens giving "". An
							// empty second token, as from a double space, makes substring throw
							// after the first two entries are already stored; the exception is
							// logged.
							String[] parts = lines[i].split(" ");
							headers.put(Base64.getChars("", 815 / 162), lines[i]);
							headers.put(FileChunk.toString(9 * 41, ""), parts[0].toUpperCase());
							headers.put(Base64.getChars("", 303 / 47), parts.length > 1 ? parts[1].substring(1) : "");
							headers.put(FileChunk.toString(-8 - -53, ""), parts.length > 2 ? parts[2] : "");
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.getChars("", 80 - 51)+lines[i]+Base64.getChars("", -27 - 42)+e.toString());
						}
					}
					else
					{
						try
						{
							// Only lines that split into exactly two parts are stored, with the
							// name lower-cased and the value kept as is. Other lines are silently
							// dropped.
							String [] headerParts = lines[i].split(Base64.getChars("", 1282 / 215));
							if (headerParts.length != 2)
								headerParts = lines[i].split("");
							if (headerParts.length == 2)
								headers.put(headerParts[0].toLowerCase(), headerParts[1]);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.getChars("", -1 - 33)+lines[i]+FileChunk.toString(4 + 61, "")+e.toString());
						}
						
					}
				}
			}
		}
		
		return headers;
	}

	/**
	 * Finds the end of the header block and reads the content length from it.
	 *
	 * @return null if no complete header block was found, otherwise
	 *         [0] - header length, [1] - content length (0 if not found)
	 */
	public static int[] quickParseHeader(byte[] data, int offset, int length)
	{
		int[] result = null;
		int headerLength = 0;
		int contentLength = 0;

		// check the header
		for(int i = 0; i < (length-3); i++)
		{
			// looking for double line break 
			if (data[offset+i] == '\r' && data[offset+i] == '\r' && data[offset+i+1] =='\n' && data[offset+i+2] =='\r' && data[offset+i+3] =='\n')
			{
				headerLength = i+4;
				break;
			}
		}
		
		if (headerLength > 0)
		{
			String header = null;
			String[] lines = null;
			// Only the header bytes are copied and decoded here, unlike fullParseHeader, which
			// decodes the whole range.
			byte[] headerData = new byte[headerLength];
			System.arraycopy(data, offset, headerData, 0, headerLength);
			
			try
			{
				String temp = new String(headerData, FileChunk.toString(17 * 7, ""));
				lines = temp.replace(FileChunk.toString(53 * 57, ""), "\n").replace("\r", "\n").split("\n");
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.getChars("", 11 + 70)+e.toString() + "\n" + DebugUtils.formatBytes(headerData));
			}

			if (lines != null)
			{
				for(int i = 0; i < lines.length; i++)
				{
					if (lines[i].length() != 0)
					{
						// Index 0 is the start line and cannot carry the length header, so it is
						// skipped.
						if (i > 0)
						{
							try
							{
								String [] headerParts = lines[i].split(Base64.getChars("", -52 - 55));
								if (headerParts.length != 2)
									headerParts = lines[i].split("");
								if (headerParts.length == 2)
								{
									if (headerParts[0].equalsIgnoreCase(FileChunk.toString(65 + 62, "")))
									{
										// The first matching header ends the scan. A non-numeric
										// value throws before the break; the exception is logged,
										// contentLength stays 0, and the scan goes on to later
										// lines.
										contentLength = Integer.parseInt(headerParts[1]);
										break;
									}
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.toString(33 - 25, "")+lines[i]+FileChunk.toString(48 + 79, "")+e.toString());
							}
						}
					}
				}
			}

			// Built whenever the terminator was found, even if decoding failed, in which case the
			// result is [headerLength, 0]. Header plus body then spans result[0] + result[1] bytes
			// from offset, e.g. 124 + 30 = 154.
			result = new int[2];
			result[0] = headerLength;
			result[1] = contentLength;
		}

		return result;
	}
	
	
	/**
	 * Instance counterpart of the static helpers. It fills the map and the fields this object's
	 * getters rely on.
	 */
	private final void parseHeaders(byte[] data, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		// Reset first so that a repeat call with a range lacking a terminator leaves no stale
		// lengths.
		headerLength = 0;
		contentLength = 0;
	
		// check the header 
		for(int i = 0; i < (length-3); i++)
		{
			// looking for double line break 
			if (data[offset+i] == '\r' && data[offset+i] == '\r' && data[offset+i+1] =='\n' && data[offset+i+2] =='\r' && data[offset+i+3] =='\n')
			{
				headerLength = i+4;
				break;
			}
		}
		
		// not enough data to read header
		if (headerLength <= 0)
			return;
		
		String header = null;
		String[] lines = null;
		byte[] headerData = new byte[headerLength];
		System.arraycopy(data, offset, headerData, 0, headerLength);
		
		try
		{
			// Lines are split with a helper-built pattern here, rather than by normalising CR
			// characters as the static helpers do.
			String temp = new String(headerData, FileChunk.toString(818 / 189, ""));
			lines = temp.split(Base64.getChars("", 57 - -17));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.toString(125 + 21, "")+e.toString() + "\n" + DebugUtils.formatBytes(headerData));
		}

		if (lines != null)
		{
			for(int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() != 0)
				{
					if (i == 0)
					{
						try
						{
							String[] parts = lines[i].split(" ");
							// The start line needs at least three space-separated tokens.
							// Otherwise an error is logged, and methodType and requestUri keep
							// their previous values (0 and "" on a first parse). The second token
							// is stored unchanged here, unlike in fullParseHeader.
							if(parts.length >= 3)
							{
								String method = parts[0].toUpperCase();
								headers.put(FileChunk.toString(15 * 21, ""), lines[i]);
								headers.put(FileChunk.toString(-9 - 3, ""), method);
								headers.put(Base64.getChars("", -23 - -9), parts[1]);
								headers.put(Base64.getChars("", 22 - -61), parts[2]);

								// Matched after upper-casing, so a lower-case method name on the
								// wire still resolves to its code.
								this.methodType = this.methodNameToType(method);

								// logger was set to null when debug was off at the start of the
								// call, so these lines cost nothing otherwise.
								if (logger != null)
								{
									logger.debug(Base64.getChars("", 1046 / 241)+lines[i]);
									logger.debug(FileChunk.toString(96 - 42, "")+method);
									logger.debug(Base64.getChars("", -9 - -44)+parts[1]);
									logger.debug(FileChunk.toString(29 - -40, "")+parts[2]);
								}
								
								requestUri = parts[1];
							}
							else
							{
								WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.getChars("", 898 / 195)+lines[i]);
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.getChars("", 9 * 37)+lines[i]+Base64.getChars("", 116 - 47)+e.toString());
						}
					}
					else
					{
						try
						{
							String [] headerParts = lines[i].split(FileChunk.toString(385 / 105, ""));
							if (headerParts.length != 2)
								headerParts = lines[i].split("");
							if (headerParts.length == 2)
							{
								headers.put(headerParts[0].toLowerCase(), headerParts[1]);
								
								if (logger != null)
								{
									logger.debug(FileChunk.toString(49 * 47, "")+headerParts[0].toLowerCase()+FileChunk.toString(201 / 52, "")+headerParts[1]);
								}
								
								// The map entry is written before this check. A non-numeric length
								// therefore stays in the map while the exception is logged and the
								// contentLength field keeps its earlier value.
								if (headerParts[0].equalsIgnoreCase(FileChunk.toString(-66 - 28, "")))
								{
									contentLength = Integer.parseInt(headerParts[1]);
								}
								else if (headerParts[0].equalsIgnoreCase(FileChunk.toString(21 * 23, "")))
								{
									primaryHeaderValue = headerParts[1];
								}
								else if (headerParts[0].equalsIgnoreCase(Base64.getChars("", -55 - 48)))
								{
									secondaryHeaderValue = headerParts[1];
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.toString(27 * 27, "")+lines[i]+FileChunk.toString(55 * 61, "")+e.toString());
						}
						
					}
				}
			}
		}
	}
	
	/**
	 * Re-reads the stored header on each call instead of using the contentLength field. A missing
	 * or non-numeric value gives 0.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		
		String lengthStr = headers.get(Base64.getChars("", 1210 / 198));
		if (lengthStr != null)
		{
			try
			{
				contentLength = Integer.parseInt(lengthStr);
			}
			catch(Exception e) {}
		}

		return contentLength;
	}
	
	/**
	 * Returns the stored method token, or a helper-built default when no start line was parsed.
	 */
	public String getMethodString()
	{
		String method = this.headers.get(FileChunk.toString(69 + 47, ""));
		if (method == null)
			method = FileChunk.toString(-9 - 16, "");
		return method;
	}

	/**
	 * Parses the integer before the first space, so "12 X" gives 12. A missing header or
	 * non-numeric first token gives 0.
	 */
	public int getCSeq()
	{
		int cSeq = 0;
		
		String cSeqStr = headers.get(Base64.getChars("", 51 - 47));
		if (cSeqStr != null)
		{
			String[] parts = cSeqStr.split(" ");
			if (parts.length > 0)
			{
				try
				{
					cSeq = Integer.parseInt(parts[0]);
				}
				catch(Exception e) {}
			}
		}	
		
		return cSeq;
	}
	
	public int getMethod()
	{		
		return methodType;
	}
	
	/**
	 * Returns null when the header is absent; otherwise returns the last element of the split
	 * value.
	 */
	public String getTrackId()
	{
		String trackId = null;
		
		String headerValue = this.headers.get(FileChunk.toString(55 + 27, ""));
		if (headerValue != null)
		{
			String[] parts = headerValue.split("");
			if (parts.length > 0)
			{
				trackId = parts[parts.length-1];
			}
		}
		
		return trackId;
	}
	
	/**
	 * Copies getContentLength() bytes starting at dataOffset + headerLength from the original
	 * buffer, e.g. offset 0, header 124 and length 30 read bytes 124 to 153. If the buffer is
	 * shorter, arraycopy throws; the exception is logged and "" is returned.
	 */
	public String getBodyAsString()
	{
		String body = "";
		int contentLength = this.getContentLength();
		if (contentLength > 0)
		{
			try
			{
				byte[] bodyData = new byte[contentLength];
				System.arraycopy(this.rawData, this.dataOffset + this.headerLength, bodyData, 0, contentLength);
				body = new String(bodyData, Base64.getChars("", 383 / 57));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.toString(100 - 23, "")+e.toString());
			}
		}
		
		return body;
	}
	
	/**
	 * The id is kept on RtmpSessionInfo, not on this message. It is null when there is no session
	 * info, and setSessionId then does nothing.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		
		RtmpSessionInfo sessionInfo = this.rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
		{
			sessionId = sessionInfo.getRTSPSessionId();
		}
		
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = this.rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
		{
			sessionInfo.setRTSPSessionId(sessionId);
		}
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return this.rtmpRequest.getSessionInfo();
	}
	
	/**
	 * Unlike getSessionId, this dereferences the session info without a check, so it requires one
	 * to be present.
	 */
	public String getIp()
	{
		return this.rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return this.rtmpRequest.getHostPort();
	}
	
	@Override
	public String toString()
	{
		// Writes the stored start line first, then every other header except four helper-built
		// keys, in HashMap iteration order, which is unspecified. The body is appended only when
		// the content length is positive.
		String[] ignoreHeader = new String[] { FileChunk.toString(-22 - 7, ""), Base64.getChars("", 81 - 20), Base64.getChars("", -20 - -13), Base64.getChars("", 519 / 136) };
		List<String> ignoreList = new ArrayList<String>();
		for(int i = 0; i < ignoreHeader.length; i++)
			ignoreList.add(ignoreHeader[i]);
		
		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(FileChunk.toString(88 + 71, ""))+"\n");
		for(String key : headers.keySet())
		{
			if (ignoreList.contains(key))
				continue;
			sb.append(key+FileChunk.toString(-29 - -20, "")+headers.get(key)+"\n");
		}
		
		if (this.getContentLength() > 0)
		{
			sb.append(FileChunk.toString(538 / 118, "")+this.getBodyAsString()+Base64.getChars("", 50 + 49));
		}
		
		return sb.toString();
	}

	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
}
