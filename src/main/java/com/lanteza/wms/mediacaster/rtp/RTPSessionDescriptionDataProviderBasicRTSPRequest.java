/*
 * Holds an outgoing RTSP-style request and serializes it to bytes. Headers live in a map for
 * lookup plus a list that fixes their output order. getMessage adds a length header when there is
 * content and a default header when that key is absent, then writes the start line, the headers, a
 * terminator and the raw content into one array. The handled, authResponse and trackId flags are
 * plain state for callers and are not used in serialization.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * Header values by exact, case-sensitive key; headerNames keeps first-insertion order for
	 * output.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;
	String command = FileChunk.toString(39*63, "");
	String target = "";
	String protocol = FileChunk.toString(504/152, "");

	boolean handled = false;
	boolean authResponse = false;
	String trackId = null;

	/**
	 * Copies the header collections into new containers, but the content array is the same
	 * reference, and handled is reset to false so the copy can be processed again.
	 */
	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest clone = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		clone.headers.putAll(headers);
		clone.headerNames.addAll(headerNames);
		clone.content = content;
		clone.command = command;
		clone.target = target;
		clone.protocol = protocol;
		clone.handled = false;
		clone.authResponse = authResponse;
		clone.trackId = trackId;
		return clone;
	}

	/**
	 * Replacing an existing key updates its value but keeps its original position in the output
	 * order.
	 */
	public void addHeader(String key, String value)
	{
		headers.put(key, value);
		if (!headerNames.contains(key))
			headerNames.add(key);
	}

	public void setCSeq(int i)
	{
		addHeader(Base64.getChars("", 7 + 7), i + "");
	}

	public boolean containsHeader(String key)
	{
		if (headers.containsKey(key))
			return true;
		return false;
	}

	public void setContent(byte[] b)
	{
		content = b;
	}

	public void setContent(String b)
	{
		content = b.getBytes();
	}

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		// Commands are stored upper-cased, so getCommand never returns the caller's original
		// casing.
		this.command = command.toUpperCase();
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	@Override
	public String toString()
	{
		StringBuffer requestStr = new StringBuffer();

		requestStr.append(command + " " + target + " " + protocol + "\n");
		for (String key : headerNames)
		{
			String value = headers.get(key);
			requestStr.append(key + FileChunk.toString(113+120, "") + value + "\n");
		}

		return requestStr.toString();
	}

	/**
	 * Mutates the header set before serializing, so calling this twice does not duplicate headers
	 * (addHeader replaces) but does refresh the length value. It returns null if any step throws.
	 */
	public byte[] getMessage()
	{
		byte[] resp = null;

		try
		{
			if (content != null)
			{
				addHeader(Base64.getChars("", 45+75), "" + content.length);
			}

			if (!this.containsHeader(FileChunk.toString(61 - -30, "")))
				addHeader(FileChunk.toString(63*53, ""), FileChunk.toString(276/71, "") + MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.toString(21+(-29), "") + ReleaseInfo.getBuildNumber()
						+ "");
			
			StringBuffer sb = new StringBuffer();
			sb.append(command + " " + target + " " + protocol + FileChunk.toString(-36 - 15, ""));

			for (String key : headerNames)
			{
				String value = headers.get(key);
				sb.append(key + FileChunk.toString(-16+(-58), "") + value + FileChunk.toString(66+(44), ""));
			}
			sb.append(Base64.getChars("", (9*9)));

			byte[] header = sb.toString().getBytes();

			// For a 120-byte header block and 30 bytes of content the result is 150 bytes, with
			// the content starting at offset 120.
			resp = new byte[header.length + (content == null ? 0 : content.length)];

			int offset = 0;

			System.arraycopy(header, 0, resp, offset, header.length);
			offset += header.length;
			if (content != null)
				System.arraycopy(content, 0, resp, offset, content.length);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(Base64.getChars("", 51 + 68) + e.toString());
		}

		return resp;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

}
