/*
 * Collects a response's first token, status code, reason text, headers and optional binary body,
 * then writes them in wire form. The body is written through the DataOutput from getOutputStream,
 * which lazily creates a byte buffer. serialize adds a length header when that buffer is
 * non-empty, then writes the start line, the headers, a helper-built terminator and the body
 * bytes. The constructor adds a release-info header, so each response carries it unless a caller
 * overwrites that key.
 */
package com.lanteza.wms.sip;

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
import java.util.Map;

@SuppressWarnings("unused")
public class SIPResponseMessage
{
	/**
	 * HashMap order is unspecified, so headers go out in no fixed order. Setting an existing key
	 * replaces its value.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	
	/**
	 * Both stay null until getOutputStream is called. serialize treats null as an empty body.
	 */
	ByteArrayOutputStream bodyStream = null;
	DataOutputStream dataStream = null;
	
	/**
	 * Default status 200, replaced by setResponseCode; the reason text and first token come from
	 * helpers.
	 */
	int responseCode = 200;
	String responseMessage = FileChunk.toString(-32 - -44, "");
	String method = Base64.getChars("", 752 / 158);

	public SIPResponseMessage()
	{
		this.addReleaseInfoHeader();
	}
	
	private final void addReleaseInfoHeader()
	{
		// The value is project, a space, version, a helper-built separator, then build number.
		headers.put(Base64.getChars("", 556 / 168), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + FileChunk.toString(27 * 9, "") + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Every call returns the same stream, so writes from several callers accumulate into one body.
	 */
	public DataOutput getOutputStream()
	{
		if (this.bodyStream == null)
		{
			bodyStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(bodyStream);
		}
		
		return dataStream;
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
		return this.method;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	/**
	 * Example: cseq 7 and method "X" store "7 X" under the helper-built key.
	 */
	public void setCSeq(int cseq, String methodString)
	{
		setHeader(FileChunk.toString(52 - 30, ""), cseq+" "+methodString);
	}
	
	public void setSession(String session)
	{
		setHeader(Base64.getChars("", 58 + 103), session+FileChunk.toString(399 / 63, ""));
	}
	
	/**
	 * Exceptions, including I/O errors from out, are logged with a printed stack trace and not
	 * rethrown, so output may be partly written. Nothing is flushed or closed here.
	 */
	public void serialize(OutputStream out)
	{
		try
		{
			int contentLength = 0;
			if (this.bodyStream != null)
			{
				contentLength = this.bodyStream.size();				
			}
			
			if (contentLength > 0)
			{
				// For a 42-byte body the header value is "42". An empty body adds nothing, but a
				// value set earlier stays in the map and is written.
				this.setHeader(FileChunk.toString(57 * 41, ""), contentLength + "");
			}
						
			StringBuffer sb = new StringBuffer();				
			
			// The start line holds the method field first, then the code and reason, e.g.
			// "<method> 403 <reason>".
			sb.append(this.method+" "+responseCode+" "+this.responseMessage+Base64.getChars("", 168 / 33));			

			for(String key : headers.keySet())
			{
				sb.append(key+FileChunk.toString(51 * 55, "")+headers.get(key)+FileChunk.toString(10 - -18, ""));
			}
			
			sb.append(FileChunk.toString(57 - 36, ""));
			
			// write sip headers to output stream
			out.write(sb.toString().getBytes(Base64.getChars("", 1087 / 247)));
			
			// check for a body 
			if (contentLength > 0)
			{	
				out.write(this.bodyStream.toByteArray());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(FileChunk.toString(749 / 249, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();				
		
		// Uses plain newlines instead of the wire separators and omits the body text.
		sb.append(this.method+" "+responseCode+" "+this.responseMessage+"\n");
		
		for(String key : headers.keySet())
		{
			sb.append(key+Base64.getChars("", 72 - 54)+headers.get(key)+"\n");
		}

		if (bodyStream != null)
		{
			// Side effect: the body bytes are dumped to standard output on every toString call
			// that has a body.
			System.out.println(DebugUtils.formatBytes(bodyStream.toByteArray()));
		}
		return sb.toString();
	}
}
