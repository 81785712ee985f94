/*
 * Presents a remote HTTP resource as a random-access reader. init builds the URL from the base
 * URL, the extension and an optional path prefix taken from the media reader properties. It then
 * issues one HEAD through an HTTPByteReader and caches the status, length and modification time.
 * open only checks those cached values, and read fetches each requested span with a ranged read at
 * the inherited position.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String mediaReaderPath = null;
	private String url = null;
	private HTTPByteReader byteReader = null;
	private int port = 80;	// http port
	private String host = null;
	private String path = null;
	private boolean open = false;
	/**
	 * Stays at 200 if the HEAD returns null or throws. fileLength then stays at -1, so open still
	 * fails.
	 */
	private long status = 200;
	private long fileLength = -1;
	private long lastModifiedTime = -1;
	
	public HTTPDirectRandomAccessReader()
	{
	}
	
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String baseUrl, String extension)
    {
    	super.init(appInstance, stream, streamName, baseUrl, extension);
    	
		WMSProperties props = appInstance.getMediaReaderProperties();
		
		if (props != null)
		{
			mediaReaderPath = props.getPropertyStr(FileChunk.toString(-62, ""), mediaReaderPath);
			if (mediaReaderPath != null && mediaReaderPath.length() <= 0)
				mediaReaderPath = null;
		}

    	int slashEndPos = baseUrl.lastIndexOf("");
    	int slashPos = baseUrl.lastIndexOf("");
    	boolean doAppendFilename = false;
    	if (slashPos < 0)
    		doAppendFilename = true;
    	else if (slashEndPos >= 0 && slashPos < slashEndPos)
    		doAppendFilename = true;
    	
    	if (doAppendFilename)
    		baseUrl = baseUrl + "" + extension;
    		
    	url = baseUrl;
    	// The prefix is added after the extension step, so the extension decision looks only at
    	// the base URL.
    	if (mediaReaderPath != null)
    	{
    		url = mediaReaderPath + "" + baseUrl;
    	}
    	
       	try
    	{
    		URL u = new URL(url);
    	
    		if (u != null)
    		{
    			host = u.getHost();
    			if (u.getPort() != -1)
    				port = u.getPort();
    			path = u.getPath();
    			// The query is kept on the path so that the HEAD and later ranged reads ask for
    			// the same resource.
    			if (u.getQuery() != null)
    				path += "" + u.getQuery();
    		
    			byteReader = new HTTPByteReader(host, port);
        		if (byteReader != null)
        		{
        			// hd holds the status, the length and the last-modified time, in that order.
        			long hd[] = byteReader.head(path);
        			if (hd != null)
        			{
        				status = hd[0];
        				fileLength = hd[1];
        				lastModifiedTime = hd[2];
        			}
        		}
    		}
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(FileChunk.toString(325, "") + e.toString());
        }
    	
    }

	
	@Override
	public void open() throws IOException
	{
		// Checks run in order: no reader, not found, any other non-2xx status, then a non-positive
		// length. A 404 therefore gets its own message.
		if (byteReader == null)
			throw new IOException(FileChunk.toString(90, "") + url);
		if (status == 404)
			throw new IOException(Base64.getChars("", 175) + url);
		if (status < 200 || status >= 300)
			throw new IOException(Base64.getChars("", 5) + status + Base64.getChars("", 97) + url);
		if (fileLength <= 0)
			throw new IOException(Base64.getChars("", 3) + fileLength + Base64.getChars("", 1155) + url);
		open =  true;
	}

	@Override
	public boolean isOpen()
	{
		return open;
	}

	@Override
	public void close() throws IOException
	{
		open = false;
		if (byteReader != null)
		{
			byteReader.close();
		}
	}

	@Override
	public boolean exists()
	{
		return status >= 200 && status < 300;
	}

	@Override
	public long lastModified()
	{
		return lastModifiedTime;
	}

	@Override
	public long length()
	{
		return fileLength;
	}

	@Override
	public int read(byte[] buff, int offset, int length)
	{
		int res = 0;
		if (open && byteReader != null)
		{
			// Clamps at the end of the resource: with fileLength 1000, pos 900 and length 200,
			// only 100 bytes are requested. At or past the end, length drops to 0 or below and
			// nothing is fetched.
			if ((pos + length) > fileLength)
				length = (int)(fileLength - pos);
			if (length > 0)
			{
				HTTPByteReaderResult byteResult = byteReader.read(path, pos, length);
				if (byteResult != null && byteResult.buffer != null && byteResult.contentLength > 0)
				{
					// The copy is bounded by the reported content length, by the bytes after the
					// header in the reply buffer and by the space left in buff. pos advances only
					// by what was copied, so a short reply gives a smaller result.
					long copyLen = Math.min(byteResult.contentLength, (long)length);
					copyLen = Math.min(copyLen, (long)byteResult.buffer.length - byteResult.headerLength);
					copyLen = Math.min(copyLen, (long)buff.length - offset);
					if (byteResult.headerLength >= 0 && offset >= 0 && copyLen > 0)
					{
						System.arraycopy(byteResult.buffer, (int)byteResult.headerLength, buff, offset, (int)copyLen);
						pos += (int)copyLen;
						res += (int)copyLen;
					}
				}
			}
		}
		// Returns 0, not -1, when the reader is closed, at the end, or when the reply is empty.
		return res;
	}
}
