/*
 * Adapts a response message to the IHTTPResponse interface by passing header, status-code and
 * output-stream calls straight through to the wrapped message. The constructor sets the message up
 * for HTTP headers before any other call.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPResponse implements IHTTPResponse
{

	private RtmpResponseMessage message = null;

	public HTTPResponse(RtmpResponseMessage message)
	{
		this.message = message;
		// The message's HTTP headers are set up here, before any provider can set or read headers
		// through this wrapper.
		message.initHeadersHTTP();
	}

	public OutputStream getOutputStream()
	{
		return message.getOutputStream();
	}

	@Override
	public boolean containsHeader(String key)
	{
		// Keys are passed to the message's header map unchanged. Unlike HTTPRequest, this class
		// does not lowercase them.
		return message.getHeaders().containsKey(key);
	}

	@Override
	public void setHeader(String key, String value)
	{
		message.setHeader(key, value);
	}

	@Override
	public void removeHeader(String key)
	{
		message.removeHeader(key);
	}

	@Override
	public void setIntHeader(String key, int value)
	{
		// The int is stored as its decimal string; for example, 42 is stored as "42".
		message.setHeader(key, value + "");
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public Map getHeaders()
	{
		return message.getHeaders();
	}

	@Override
	public String getHeader(String key)
	{
		// The cast assumes header values are Strings. A value of another type would throw
		// ClassCastException here.
		return (String) message.getHeaders().get(key);
	}

	public void setResponseCode(int code)
	{
		message.setResponseCode(code);
	}
	
	@Override
	public int getIntHeader(String key)
	{
		// The catch also covers a failed cast, so a header value that is not a String or not
		// numeric gives 0, the same as a missing header.
		try
		{
			String value = (String) message.getHeaders().get(key);
			if (value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	@Override
	public int getHeaderSize()
	{
		return message.getHeaderSize();
	}

	public RtmpResponseMessage getRTMPResponse()
	{
		// Gives access to the underlying message for anything this interface does not cover.
		return message;
	}

}
