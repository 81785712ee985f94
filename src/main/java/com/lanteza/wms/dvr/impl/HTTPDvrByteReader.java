/*
 * Issues HTTP GET requests over a reused socket and reads the whole response, header plus body,
 * into one byte array. readDirect builds the request text once, then tries up to maxRetries times.
 * It reconnects when the socket is closed and skips attempts that return no response or a non-2xx
 * status. sendRequest grows its buffer until the header is parsed, resizes it to fit the declared
 * content length, and keeps reading until the full response is buffered. The connection is closed
 * after maxUsesBeforeReconnect calls, on any failure, and when the response does not keep the
 * connection alive.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> loggerClass = HTTPDvrByteReader.class;

	public HTTPDvrByteReader(String host, int port)
	{
		super(host, port);
	}
	
	protected void getGetCommand(String reqPath)
	{
		// The shared msgBuf is cleared first so text from an earlier request is not carried into
		// this one.
		msgBuf.setLength(0);
		msgBuf.append(Base64.getChars("", 105 + 24)+getRequestPath(reqPath, host, port)+Base64.getChars("", 28 - 10)+Base64.getChars("", 33 * 43));
		msgBuf.append(Base64.getChars("", 293 / 72)+host+""+port+Base64.getChars("", 7 - -37));
		if (userAgent != null)
			msgBuf.append(Base64.getChars("", -66 - -55)+userAgent+Base64.getChars("", 56 - -57));
				
		msgBuf.append(FileChunk.toString(611 / 138, ""));
		msgBuf.append(Base64.getChars("", 1533 / 241));
		msgBuf.append(FileChunk.toString(106 - 80, ""));
	}
	
	public HTTPByteReaderResult readDirect(String reqPath)
	{
		HTTPByteReaderResult httpByteReaderResult = null;
		this.reqPath = reqPath;
		getGetCommand(reqPath);
		byte[] httpRequest = msgBuf.toString().getBytes();
		int maxConnAttempts = maxRetries;	// retry connection attempts
		for (int i = 0; i < maxConnAttempts; i++)
		{
			debugPrefix = Base64.getChars("", 3 * 5)+i+FileChunk.toString(53 * 53, "");
			
			if (!isOpen())
				reconnect();

			if (isOpen() == false)
				continue;

			boolean fullRead = false;
			// Passing false as the last argument makes sendRequest read the body, not just the
			// header.
			SendResult sendRestul = sendRequest(httpRequest,0,fullRead);
			if (sendRestul == null || sendRestul.buffer == null)
				continue;

			long statusCode = sendRestul.status;
			if (statusCode < 200 || statusCode >= 300)
				continue;
			
			httpByteReaderResult = new HTTPByteReaderResult();
			httpByteReaderResult.buffer = sendRestul.buffer;
			httpByteReaderResult.contentLength = sendRestul.contentLength;
			httpByteReaderResult.headerLength = sendRestul.headerLength;
			
			break;
		}
		
		
		// uses counts every call, successful or not. When it reaches maxUsesBeforeReconnect, the
		// counter resets and the socket closes, so the next call reconnects.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		
		return httpByteReaderResult;
	}

    public SendResult sendRequest(byte[] httpRequest, int initialBufferSize, boolean isHead)
    {
	 	if (socket == null)
	 		return null;
    	
  		OutputStream out = null;
      	InputStream in = null;
		try
		{
    		out = socket.getOutputStream();
			in = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if (out == null || in == null)
    		return null;
    	
    	SendResult sendResult = new SendResult(); 
    	// Example: with initialBufferSize 0 the buffer starts at 4096 bytes and grows by 1024 each
    	// time it fills before the header is parsed.
    	sendResult.buffer = new byte[initialBufferSize+4096];
    	try
		{
			out.write(httpRequest);

    		int sizeOfBuffer = 0;
    		while (true)
    		{
    			// increase buffer size if needed
    			int freeSize = sendResult.buffer.length-sizeOfBuffer;
    			if (freeSize <= 0)
    			{
    				byte[] tmp = new byte[sendResult.buffer.length + 1024];
    				System.arraycopy(sendResult.buffer, 0, tmp, 0, sendResult.buffer.length);
    				sendResult.buffer = tmp;
    				freeSize = sendResult.buffer.length-sizeOfBuffer;
    			}
    			
    			// read data into buffer
    			int readLength = in.read(sendResult.buffer,sizeOfBuffer,freeSize);
    			// End of stream before the full response arrives discards the result, which also
    			// closes the socket below.
    			if (readLength == -1)
    			{
    				sendResult = null;
    				break;
    			}
    			sizeOfBuffer +=  readLength;
    			
    			if (sendResult.gotHeader == false)
    			{
    				parseHeader(sendResult, sendResult.buffer, 0, sizeOfBuffer, isHead);
    				if(sendResult.gotHeader)
    				{
	    				// if we got the header, size the buffer to hold the content
	    				if (sendResult.contentLength < 0 || sendResult.contentLength > (long)(Integer.MAX_VALUE - sizeOfBuffer))
	    					throw new IOException("Invalid Content-Length: "+sendResult.contentLength);
	    				// The range check above keeps this cast and the array size below from
	    				// overflowing. A failed check throws into the catch, which logs and
	    				// returns null. Example: 600 bytes read with a Content-Length of 10000
	    				// gives a 10600-byte buffer.
	    				int contentLength = (int)sendResult.contentLength;
    					byte[] tmp = new byte[sizeOfBuffer + contentLength];
						System.arraycopy(sendResult.buffer, 0, tmp, 0, sizeOfBuffer);
						sendResult.buffer = tmp;
						freeSize = sendResult.buffer.length-sizeOfBuffer;
    				}
    			}
    			
				// Reading continues until the header is parsed and, for a body request, the bytes
				// read reach sendResult.size(). A HEAD-style call stops right after the header.
				if (sendResult.gotHeader == false || (sizeOfBuffer < sendResult.size()) && isHead == false)
					continue;
    				
    			break;
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", 97 + 69)+getConextPath()+FileChunk.toString(859 / 149, "")+e.toString());
			sendResult = null;
		}
		
		if (sendResult == null)
			close();
  		else if (sendResult.keepAlive == false)
  			close();

    	return sendResult;
	}
    
}
