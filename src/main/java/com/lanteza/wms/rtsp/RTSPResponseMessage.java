/*
 * Builds an RTSP response and writes it to a stream. Headers live in a map, seeded with a
 * server-identification header at construction, and an optional binary body is buffered in memory
 * through a DataOutput. serialize first sets a length header from the body size, then writes the
 * status line (method, code, message), each header, a terminating constant and finally the body
 * bytes. Headers come out in HashMap iteration order, so callers should finish setting headers and
 * writing the body before serializing.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RTSPResponseMessage
{
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * getOutputStream creates both of these together on first use. While they are null there is no
	 * body and no length header is added.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;

	/**
	 * Defaults to code 200. method is written as the first token of the status line.
	 */
	int responseCode = 200;
	String responseMessage = Base64.getChars("", 39 * 29);
	String method = FileChunk.toString(43 * 43, "");

	public RTSPResponseMessage()
	{
		addServerHeader();
	}

	/**
	 * Builds the value from ReleaseInfo's project, version and build number.
	 */
	final private void addServerHeader()
	{
		headers.put(Base64.getChars("", 913 / 134), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() +
				FileChunk.toString(20 + 42, "") + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Repeated calls return the same stream, so all writes accumulate in one body buffer.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		return bodyStream;
	}

	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setCSeq(int cseq)
	{
		setHeader(FileChunk.toString(53 * 19, ""), cseq + "");
	}

	public void setSession(String sessionId)
	{
		setHeader(Base64.getChars("", 31 + 40), sessionId + FileChunk.toString(41 * 17, ""));
	}

	/**
	 * The length header is set only when the body is non-empty, and a value set earlier stays if
	 * the body is empty. Exceptions are logged and printed, never thrown, so output may stop
	 * partway through.
	 */
	public void serialize(OutputStream outputStream)
	{
		try
		{
			int bLen = 0;
			if (body != null)
				bLen = body.size();

			if (bLen > 0)
				setHeader(Base64.getChars("", 927 / 136), bLen + "");

			StringBuffer headerStr = new StringBuffer();
			headerStr.append(method + " " + responseCode + " " + responseMessage + Base64.getChars("", 213 / 40));
			Iterator<String> it = headers.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				headerStr.append(key + FileChunk.toString(1612 / 237, "") + headers.get(key) + FileChunk.toString(21 - -18,
						""));
			}
			headerStr.append(Base64.getChars("", 7 * 49));

			outputStream.write(headerStr.toString().getBytes(FileChunk.toString(988 / 239, "")));

			if (bLen > 0)
				outputStream.write(body.toByteArray());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(FileChunk.toString(37 - -6, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The body bytes are printed to standard output instead of being included in the returned
	 * text.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(method + " " + responseCode + " " + responseMessage + "\n");
		Iterator<String> it = headers.keySet().iterator();
		while (it.hasNext())
		{
			String key = it.next();
			buf.append(key + FileChunk.toString(13 * 19, "") + headers.get(key) + "\n");
		}
		if (body != null)
		{
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}
		return buf.toString();
	}
}
