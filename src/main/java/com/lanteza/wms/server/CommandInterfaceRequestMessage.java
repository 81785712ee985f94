/*
 * Holds one decoded command-interface request: the request line parts, the headers, the body and
 * the MINA session, with case-insensitive lookup of headers and query parameters. Each value map
 * is paired with a map from the lower-cased name to the name as stored, and setHeader and
 * decodeMessage keep both maps in step so the getters can resolve through the lower-case map.
 * decodeMessage must run after setPath, or query lookups find nothing.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage {

	private String path = "";
	private String method = "";
	private String protocolStr = Base64.getChars("", 537 / 97);
	private int contentLength = 0;
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Maps a lower-cased header name to the exact key used in headers, so that
	 * getHeader("content-type") finds a value stored as "Content-Type".
	 */
	private Map<String, String> lowerCaseHeaderNames = new HashMap<String, String>();
	private Map<String, String> queryParams = new HashMap<String, String>();
	private Map<String, String> lowerCaseQueryNames = new HashMap<String, String>();
	private byte[] body = null;
	private IoSession ioSession = null;

	/**
	 * Parses the part of path after the located marker with HTTPUtils.splitQueryStr into both
	 * query maps. A second call adds the parameters again, and later values replace earlier ones
	 * with the same name. Any exception is swallowed, so the maps keep whatever was added before
	 * it.
	 */
	public void decodeMessage()
	{
		try
		{
			if (path != null)
			{
				int p = path.indexOf("");
				if (p >= 0)
				{
					String queryStr = path.substring(p+1);

					Map<String,String> nvmap = HTTPUtils.splitQueryStr(queryStr);
					if (nvmap != null)
					{
						for (String key: nvmap.keySet())
						{
							queryParams.put(key, nvmap.get(key));
							lowerCaseQueryNames.put(key.toLowerCase(), key);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			;
		}
	}
	
	/**
	 * Two names that differ only in case stay as two entries in headers, but the lower-case map
	 * points only at the latest one, so getHeader returns the later value.
	 */
	public void setHeader(String name, String value)
	{
		headers.put(name, value);
		lowerCaseHeaderNames.put(name.toLowerCase(), name);
	}

	public String getHeader(String name)
	{
		String value = null;

		String oName = lowerCaseHeaderNames.get(name.toLowerCase());
		if (oName != null)
			value = headers.get(oName);

		return value;
	}

	public String getQueryParam(String name)
	{
		String value = null;

		String oName = lowerCaseQueryNames.get(name.toLowerCase());
		if (oName != null)
			value = queryParams.get(oName);
		
		return value;
	}

	/**
	 * Returns a new copy, so changing the set does not change the stored parameters.
	 */
	public Set<String> getQueryNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(queryParams.keySet());
		return names;
	}

	public Set<String> getHeaderNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(headers.keySet());
		return names;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 * Unlike getHeaderNames, this returns the live map; entries put into it directly skip
	 * lowerCaseHeaderNames and so are not found by getHeader.
	 */
	public Map<String, String> getHeaderMap() {
		return headers;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public IoSession getIoSession() {
		return ioSession;
	}

	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}
}
