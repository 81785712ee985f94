/*
 * Builds a command-interface response: a status code (200 unless set), a protocol string, headers
 * with the same case-insensitive lookup as the request class, a body and an optional encryption
 * key. The String form of setBody encodes the text with the charset named by the Base64.getChars
 * result.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage {
	
	private String protocolStr = FileChunk.toString(1018 / 209, "");
	private int responseCode = 200;
	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> lowerCaseHeaderNames = new HashMap<String, String>();
	private byte[] body = null;
	private byte[] encryptionKey = null;

	/**
	 * Keeps lowerCaseHeaderNames in step with headers; when names differ only in case, the later
	 * one wins in getHeader.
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

	public Set<String> getHeaderNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(headers.keySet());
		return names;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}
	
	/**
	 * If the body is null or the encoding fails, the exception is swallowed and the previous body
	 * stays unchanged.
	 */
	public void setBody(String body) {
		try
		{
			this.body = body.getBytes(Base64.getChars("", -6 - -44));
		}
		catch (Exception e)
		{}
	}

	public byte[] getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey) {
		this.encryptionKey = encryptionKey;
	}
}
