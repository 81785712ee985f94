/*
 * Parses one RTSP request held in a byte range of a buffer. The constructor stores the range and
 * finds the CR LF CR LF that ends the header block. It then fills a header map: header lines go in
 * under lowercased names, and the parts of the request line go in under fixed constant keys. The
 * method type, URI, CSeq, session and transport values are also cached in fields. Body and length
 * getters read back from the stored bytes and map. The static fullParseHeader and quickParseHeader
 * parse raw bytes without building an instance. Session, vhost, IP and host-port lookups are
 * forwarded to the wrapped RtmpRequestMessage.
 */
package com.lanteza.wms.rtsp;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	/**
	 * Codes returned by methodNameToType and getMethod. METHOD_UNKNOWN (0) is the result when a
	 * name matches none of the method constants.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;

	/**
	 * Filled by parseMessage with lowercased header names plus entries for the request line, its
	 * method name, URI and protocol.
	 */
	private Map<String, String> headers;
	private String uri;
	private int methodType;
	/**
	 * Byte count of the header block including its CR LF CR LF terminator. It stays 0 when no
	 * terminator is found, and getBodyAsString measures the body from this point.
	 */
	private int headerLength;
	private int cseq;
	private String sessionHeader;
	private String transportHeader;

	/**
	 * The constructor keeps the array reference and range as passed, without copying them, and
	 * getBodyAsString reads the body from requestBytes[offset + headerLength].
	 */
	private byte[] requestBytes;
	private int offset;
	private int length;

	/**
	 * All session, vhost, IP and host-port getters dereference this, so it must be non-null for
	 * them to work.
	 */
	private RtmpRequestMessage rtmpRequest = null;
	/**
	 * Set and read only through the accessors below; nothing in this class acts on them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;

	/**
	 * Fields are reset before parsing, so a request without a complete header block keeps empty
	 * strings, cseq 0 and METHOD_UNKNOWN.
	 */
	public RTSPRequestMessage(RtmpRequestMessage requestMessage, byte[] bb, int offs, int len)
	{
		headers = new HashMap<String, String>();
		uri = "";
		methodType = METHOD_UNKNOWN;
		headerLength = 0;
		cseq = 0;
		sessionHeader = "";
		transportHeader = "";

		requestBytes = null;
		offset = 0;
		length = 0;

		rtmpRequest = requestMessage;

		requestBytes = bb;
		offset = offs;
		length = len;

		parseRequest(bb, offs, len);
	}

	/**
	 * parseMessage resets headerLength and cseq but adds to the existing map without clearing it,
	 * so calling this again merges in the new headers.
	 */
	public void parseRequest(byte[] bb, int offs, int len)
	{
		parseMessage(bb, offs, len);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	/**
	 * Compares against each method constant in turn and returns the first exact, case-sensitive
	 * match. parseMessage uppercases the name before calling.
	 */
	public int methodNameToType(String methodName)
	{
		int ret = METHOD_UNKNOWN;

		if (methodName.equals(Base64.getChars("", -54 - 42)))
			ret = METHOD_DESCRIBE;
		else if (methodName.equals(FileChunk.toString(51 - 43, "")))
			ret = METHOD_ANNOUNCE;
		else if (methodName.equals(Base64.getChars("", 57 * 17)))
			ret = METHOD_GET_PARAMETER;
		else if (methodName.equals(FileChunk.toString(60 - 22, "")))
			ret = METHOD_OPTIONS;
		else if (methodName.equals(FileChunk.toString(45 * 13, "")))
			ret = METHOD_PAUSE;
		else if (methodName.equals(Base64.getChars("", 25 * 33)))
			ret = METHOD_PLAY;
		else if (methodName.equals(Base64.getChars("", -18 - -62)))
			ret = METHOD_RECORD;
		else if (methodName.equals(FileChunk.toString(36 - 49, "")))
			ret = METHOD_REDIRECT;
		else if (methodName.equals(Base64.getChars("", 47 * 27)))
			ret = METHOD_SETUP;
		else if (methodName.equals(FileChunk.toString(220 / 64, "")))
			ret = METHOD_SET_PARAMETER;
		else if (methodName.equals(Base64.getChars("", 13 * 3)))
			ret = METHOD_TEARDOWN;
		else if (methodName.equals(FileChunk.toString(62 - 3, "")))
			ret = METHOD_GET;
		return ret;
	}

	/**
	 * Parses the whole given range, body bytes included, into a fresh map and leaves every
	 * instance untouched. A constant sequence and then every CR are replaced by LF before
	 * splitting, so lines ending in CR, LF or both separate alike. A failure on one line is logged
	 * and that line is skipped.
	 */
	public static Map<String, String> fullParseHeader(byte[] requestBytes, int offset, int length)
	{
		Map<String, String> headersInt = new HashMap<String, String>();
		@SuppressWarnings("unused")
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class).isDebugEnabled() ? WMSLoggerFactory.getLogger(RTSPRequestMessage.class) : null;

		String[] messageLines = null;
		try
		{
			// If decoding throws, messageLines stays null and an empty map is returned.
			messageLines = new String(requestBytes, offset, length, Base64.getChars("", 21 + 16)).replace(Base64.getChars("", 44 + 22), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.toString(-46 - -4, "") + e.toString() + "\n" + DebugUtils.formatBytes(requestBytes));
		}

		if (messageLines != null)
		{
			for (int i = 0; i < messageLines.length; i++)
			{
				// Blank lines are skipped. If the first line is blank, the request line entries
				// are never added and later lines are treated only as headers.
				if (messageLines[i].length() == 0)
					continue;

				// first line is request method, url, and protocol
				if (i == 0)
				{
					try
					{
						String[] words = messageLines[i].split(" ");
						headersInt.put(Base64.getChars("", 757 / 160), messageLines[i]);
						headersInt.put(FileChunk.toString(52 + 51, ""), words[0].toUpperCase());
						// substring(1) drops the first character of the URI, so "/live/x" becomes
						// "live/x". An empty second word, which two spaces in a row can produce,
						// throws and is logged by the catch below.
						headersInt.put(FileChunk.toString(32 + 41, ""), words.length >
								1 ? words[1].substring(1) : "");
						headersInt.put(FileChunk.toString(1104 / 178, ""), words.length >
								2 ? words[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.getChars("", 32 + 12) + messageLines[i] + FileChunk.toString(-22 - 40, "") + e.toString());
					}
				}
				else
				{
					try
					{
						// Only a result of exactly two parts is stored. A line that still does not
						// split into two parts after the fallback split is ignored.
						String[] words = messageLines[i].split(Base64.getChars("", 43 - 57));
						if (words.length != 2)
							words = messageLines[i].split("");
						if (words.length == 2)
						{
							headersInt.put(words[0].toLowerCase(), words[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.toString(77 + 117, "") + messageLines[i] + Base64.getChars("", 51 + 4)
								+ e.toString());
					}
				}
			}
		}

		return headersInt;
	}

	/**
	 * Returns null when no CR LF CR LF occurs in the range. Otherwise it returns {headerLength,
	 * value}, where value comes from the first header line whose name matches a constant without
	 * regard to case, or 0. Example: a terminator starting at i = 36 gives values[0] = 40.
	 */
	public static int[] quickParseHeader(byte[] requestBytes, int offset, int length)
	{
		int headerLengthInt = 0;
		int contentLength = 0;
		int[] values = null;

		// The bound length - 3 keeps i + 3 inside the range while still letting a terminator in
		// the last four bytes be found, at i = length - 4.
		for (int i = 0; i < length - 3; i++)
		{
			if (requestBytes[offset + i] == '\r')
			{
				if (requestBytes[offset + i] == '\r' && requestBytes[offset + i + 1] == '\n' && requestBytes[offset + i + 2] == '\r' &&
						requestBytes[offset + i + 3] == '\n')
				{
					headerLengthInt = i + 4;
					break;
				}
			}
		}

		if (headerLengthInt > 0)
		{
			@SuppressWarnings("unused")
			WMSLogger logger = null;

			String[] messageLines = null;
			// Only the header bytes are decoded, so body content cannot be mistaken for header
			// lines.
			byte[] headers = new byte[headerLengthInt];
			System.arraycopy(requestBytes, offset, headers, 0, headerLengthInt);
			try
			{
				messageLines = new String(headers, FileChunk.toString(848 / 251, "")).replace(Base64.getChars("", -40 - -5), "\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.toString(994 / 239, "") + e.toString() + "\n" + DebugUtils.formatBytes(headers));
			}

			if (messageLines != null)
			{
				for (int i = 0; i < messageLines.length; i++)
				{
					if (messageLines[i].length() == 0)
						continue;

					if (i > 0)
					{
						try
						{
							String[] words = messageLines[i].split(FileChunk.toString(1166 / 172, ""));
							if (words.length != 2)
								words = messageLines[i].split("");
							// The first matching line ends the scan. A non-numeric value makes
							// parseInt throw, which is logged, and scanning continues with the
							// next line.
							if (words.length == 2 && words[0].equalsIgnoreCase(FileChunk.toString(522 / 84, "")))
							{
								contentLength = Integer.parseInt(words[1]);
								break;
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.toString(31 * 11, "") + messageLines[i] + Base64.getChars("", 118 - 45)
									+ e.toString());
						}
					}
				}
			}
			values = new int[2];
			values[0] = headerLengthInt;
			values[1] = contentLength;
		}

		return values;
	}

	/**
	 * Uses the same terminator scan as quickParseHeader, but results go into this instance. The
	 * decoded header text is split on a single constant with no CR or LF normalisation.
	 */
	final private void parseMessage(byte[] bb, int offs, int len)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class).isDebugEnabled() ? WMSLoggerFactory.getLogger(RTSPRequestMessage.class) : null;

		headerLength = 0;
		cseq = 0;

		for (int i = 0; i < len - 3; i++)
		{
			if (bb[offs + i] == '\r')
			{
				if (bb[offs + i] == '\r' && bb[offs + i + 1] == '\n' && bb[offs + i + 2] == '\r' && bb[offs + i + 3] ==
						'\n')
				{
					headerLength = i + 4;
					break;
				}
			}
		}

		// Without a complete header block nothing is parsed, so every getter sees the defaults set
		// in the constructor.
		if (headerLength <= 0)
			return;

		String[] messageLines = null;
		byte[] headerBytes = new byte[headerLength];
		System.arraycopy(bb, offs, headerBytes, 0, headerLength);
		try
		{
			messageLines = new String(headerBytes, Base64.getChars("", 1259 / 187)).split(Base64.getChars("", 11 * 47));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.toString(124 - 104, "") + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
		}

		if (messageLines != null)
		{
			for (int i = 0; i < messageLines.length; i++)
			{
				if (messageLines[i].length() == 0)
					continue;

				// first line is request method, url, and protocol
				if (i == 0)
				{
					try
					{
						String[] words = messageLines[i].split(" ");
						// A request line with fewer than three space-separated words is only
						// logged. methodType and uri then keep their previous values.
						if (words.length >= 3)
						{
							String methodName = words[0].toUpperCase();

							headers.put(FileChunk.toString(82 + 93, ""), messageLines[i]);
							headers.put(Base64.getChars("", 69 + 29), methodName);
							headers.put(FileChunk.toString(-60 - -43, ""), words[1]);
							headers.put(FileChunk.toString(19 * 31, ""), words[2]);

							// Because methodName is already uppercased, lowercase method names
							// still match the exact comparisons in methodNameToType.
							methodType = methodNameToType(methodName);

							if (logger != null)
							{
								logger.debug(Base64.getChars("", 13 * 37) + messageLines[i]);
								logger.debug(FileChunk.toString(60 + 51, "") + methodName);
								logger.debug(Base64.getChars("", 12 - -16) + words[1]);
								logger.debug(Base64.getChars("", 1100 / 251) + words[2]);
							}
							uri = words[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.toString(-99 + 120, "") + messageLines[i]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.toString(40 + 93, "") + messageLines[i] + FileChunk.toString(232 / 38, "")
								+ e.toString());
					}
				}
				else
				{
					try
					{
						String[] words = messageLines[i].split(FileChunk.toString(374 / 85, ""));
						if (words.length != 2)
							words = messageLines[i].split("");
						if (words.length == 2)
						{
							headers.put(words[0].toLowerCase(), words[1]);

							if (logger != null)
								logger.debug(Base64.getChars("", 453 / 99) + words[0].toLowerCase() + FileChunk.toString(696 / 232, "") +
										words[1]);
							// Three header names are also copied into fields. A non-numeric value
							// for the first one throws from parseInt after the header has already
							// been put in the map, and the catch logs it.
							if (words[0].equalsIgnoreCase(Base64.getChars("", 58 - 46)))
								cseq = Integer.parseInt(words[1]);
							else if (words[0].equalsIgnoreCase(FileChunk.toString(3 - -56, "")))
								sessionHeader = words[1];
							else if (words[0].equalsIgnoreCase(FileChunk.toString(432 / 129, "")))
								transportHeader = words[1];
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.getChars("", 838 / 205) + messageLines[i] + FileChunk.toString(539 / 156, "")
								+ e.toString());
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when the header stored under this constant key is absent or is not an integer.
	 */
	public int getContentLength()
	{
		int contentLength = 0;

		String contentLengthString = headers.get(Base64.getChars("", -50 - -25));
		if (contentLengthString != null)
		{
			try
			{
				contentLength = Integer.parseInt(contentLengthString);
			}
			catch (Exception e)
			{
			}
		}
		return contentLength;
	}

	public String getMethodString()
	{
		String methodStr = headers.get(Base64.getChars("", -18 - -41));
		return methodStr == null ? Base64.getChars("", -11 - -40) : methodStr;
	}

	/**
	 * Parses the map entry again instead of using the cseq field. An absent header gives 0, and a
	 * non-numeric value throws NumberFormatException to the caller.
	 */
	public int getCSeq()
	{
		int cseq = 0;
		String cseqStr = headers.get(Base64.getChars("", 98 + 27));
		if (cseqStr != null)
			cseq = Integer.parseInt(cseqStr);
		return cseq;
	}

	public int getMethod()
	{
		return methodType;
	}

	/**
	 * Returns the last piece of the split value of the header under this key, or null when that
	 * header is absent.
	 */
	public String getTrackId()
	{
		String trackId = null;

		String trackStr = headers.get(FileChunk.toString(27 * 47, ""));
		if (trackStr != null)
		{
			String[] words = trackStr.split("");
			if (words.length > 0)
				trackId = words[words.length - 1];
		}

		return trackId;
	}

	public String getBodyAsString()
	{
		String contentStr = "";
		// The declared length is capped by the bytes actually present. For example, a declared 500
		// with length 300 and headerLength 100 reads 200 bytes.
		int contentLength = Math.min(getContentLength(), length - headerLength);
		if (contentLength > 0)
		{
			try
			{
				byte[] content = new byte[contentLength];
				System.arraycopy(requestBytes, offset + headerLength, content, 0, contentLength);
				contentStr = new String(content, Base64.getChars("", 121 + 34));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.getChars("", 53 * 57) + e.toString());
			}
		}
		return contentStr;
	}

	/**
	 * The RTSP session ID lives on the connection's session info, not on the message. This returns
	 * null, and setSessionId does nothing, when there is no session info.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		RtmpSessionInfo wmssi = rtmpRequest.getSessionInfo();
		if (wmssi != null)
			sessionId = wmssi.getRTSPSessionId();
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo wmssi = rtmpRequest.getSessionInfo();
		if (wmssi != null)
			wmssi.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	/**
	 * Unlike getSessionId, this dereferences the session info without a null check.
	 */
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}

	/**
	 * Writes the request line first, then every other header except the four skip-list keys, in
	 * HashMap iteration order, and then the body when the content length is positive.
	 */
	public String toString()
	{
		String[] skipList = { FileChunk.toString(35 * 59, ""), Base64.getChars("", 837 / 121), FileChunk.toString(17 + 110, ""), FileChunk.toString(50 - -34,
				"") };
		List<String> skipListArr = new ArrayList<String>();
		for (int i = 0; i < skipList.length; i++)
		{
			skipListArr.add(skipList[i]);
		}

		StringBuffer buf = new StringBuffer();
		buf.append(headers.get(Base64.getChars("", 59 * 53)) + "\n");
		Iterator<String> it = headers.keySet().iterator();
		while (it.hasNext())
		{
			String key = it.next();
			if (skipListArr.contains(key))
				continue;

			buf.append(key + Base64.getChars("", 99 - 68) + headers.get(key) + "\n");
		}
		if (getContentLength() > 0)
			buf.append(Base64.getChars("", 27 * 49) + getBodyAsString() + FileChunk.toString(37 * 63, ""));
		return buf.toString();
	}

	/**
	 * The defer flags are only carried for callers.
	 */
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
