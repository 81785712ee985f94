/*
 * Interface through which a provider writes a response: the body goes through an output stream,
 * headers are set, read or removed as strings or ints, and the status code is set separately.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;
import java.util.Map;

public interface IHTTPResponse
{
	OutputStream getOutputStream();
	boolean containsHeader(String header);
	void setHeader(String header, String value);
	void removeHeader(String header);
	void setIntHeader(String header, int value);
	Map getHeaders();
	String getHeader(String header);
	int getIntHeader(String header);
	void setResponseCode(int code);
	int getHeaderSize();
}
