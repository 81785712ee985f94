/*
 * Fetches one remote resource by URL as a whole byte array through an HTTPDvrByteReader. init
 * splits the URL into host, port and request path and creates the reader. open then probes the
 * resource with a HEAD request and records status, length and last-modified time, throwing if the
 * resource is missing, non-2xx or empty. read performs a GET and copies out only the body bytes.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> loggerClass = HTTPDvrRawChunkReader.class;
	
	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader byteReader = null;
	private int port = 80;
	private String host = null;
	private String requestPath = null;
	private boolean opened = false;
	private long statusCode = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;
	
	public HTTPDvrRawChunkReader()
	{
	}
	
	public void init(String baseUrl, String url)
	{
		this.baseUrl = baseUrl;
		this.url = url;
		// When a base URL is given it is prefixed to url. The port stays 80 unless the URL names
		// one, and the query is appended to the path.
		if (this.baseUrl != null)
			this.url = this.baseUrl + "" + url;
		try
		{	
			URL urlObj = new URL(this.url);
			
			host = urlObj.getHost();
			if(urlObj.getPort() != -1)
				port = urlObj.getPort();
			requestPath = urlObj.getPath();
			if (urlObj.getQuery() != null)
				requestPath += "" + urlObj.getQuery();
			byteReader = new HTTPDvrByteReader(host,port);
			if (byteReader == null)
				return;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(731 / 199, "")+e.toString());
		}
		
	}
	
	public void open() throws IOException
	{		
		if (byteReader == null)
			throw new IOException(Base64.getChars("", 48 + 69)+url);
		
		long[] headInfo = byteReader.head(requestPath);
		// If the HEAD yields nothing, statusCode and contentLength keep their previous values
		// (initially 200 and -1), so on a first open the length check below throws.
		if (headInfo != null)
		{
			statusCode = headInfo[HTTPByteReader.HEADINDEX_STATUS];
			contentLength = headInfo[HTTPByteReader.HEADINDEX_CONTENTLENGTH];
			lastModifiedTime = headInfo[HTTPByteReader.HEADINDEX_LASTMODIFIED];
		}

		if (statusCode == 404)
			throw new IOException(Base64.getChars("", 11 + 90)+url);
	
		if(statusCode < 200 || statusCode >= 300)
			throw new IOException(FileChunk.toString(31 * 35, "")+statusCode+FileChunk.toString(117 + 82, "")+url);

		if (contentLength <= 0)
			throw new IOException(Base64.getChars("", 339 / 105)+contentLength+Base64.getChars("", 35 * 5)+url);

		opened = true;
	}

	public boolean isOpen()
	{
		return opened;
	}
	
	public void close() throws IOException
	{
		opened = false;
		
		if (byteReader != null)	
			byteReader.close();
	}

	public boolean exists()
	{
		return (statusCode >= 200 && statusCode < 300);
	}
	
	public long lastModified()
	{
		return lastModifiedTime;
	}

	public long length()
	{
		return contentLength;
	}
	
	public byte[] read()
	{
		byte[] out = null;
		if (byteReader != null)
		{
			HTTPByteReaderResult result = byteReader.readDirect(requestPath);
			if (result == null)
				return out;
				
			if (result.buffer == null || result.contentLength <= 0)
				return out;
			
			// The body must lie wholly within the buffer after the header; otherwise null is
			// returned instead of copying out of range.
			if (result.headerLength < 0 || result.headerLength > result.buffer.length || result.contentLength > result.buffer.length - result.headerLength)
				return out;
			
			out = new byte[(int)result.contentLength];				
			System.arraycopy(result.buffer, (int)result.headerLength, out, 0, (int)result.contentLength);			
		}
		
		return out;
	}
}
