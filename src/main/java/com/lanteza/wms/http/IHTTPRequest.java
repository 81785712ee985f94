/*
 * Read-only view of an incoming HTTP request: headers, method, query string, parameters, and raw
 * header and message bytes. A parseBodyForParams step, with or without value decoding, takes
 * parameters from the body as well.
 */
package com.lanteza.wms.http;

import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public void parseBodyForParams(boolean decodeValues);
	public void parseBodyForParams();
	public String getHeader(String key);
	public Set<String> getHeaderNames();
	public Map<String, String> getHeaderMap();
	public String getMethod();
	public String getQueryString();
	public int getContentLength();
	public String getParameter(String key);
	public Set<String> getParameterNames();
	public String[] getParameterValues(String key);
	public int getServerPort();
	public String getRemoteAddr();
	public byte[] getHeaderBytes();
	public byte[] getMsgBytes();
}
