/*
 * Reads a file over HTTP through its own socket connection, sending raw request text and parsing
 * replies by scanning for the blank line that ends the header. open resolves the address,
 * connects, sends a first request, rejects statuses of 300 and up, and stores the content length.
 * Each read sends a ranged request at filePointer, copies the body out of a scratch buffer that
 * also holds the header, and advances filePointer; seek only moves the pointer. The socket,
 * streams, request buffer and pointer are instance state shared by all of these calls.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
    /**
     * Header room added to each read's scratch buffer; a longer reply header leaves less room for
     * body bytes.
     */
    public static final int MAXHEADERSIZE = 2048;
	public static final int TIMEOUT = 4000;
    public static final String CRLF = "\r\n";
	private String host = null;
	private int port = 80;
	private String path = "";
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private long contentLength = 0;
	private Date lastModifiedDate = null;

    private StringBuffer requestBuffer = new StringBuffer();
	
	private FastDateFormat dateFormat = null;
	private long filePointer = 0;
	private InetSocketAddress address = null;
	/**
	 * When set, every readDirect connects afresh first, and reconnect ignores any connection
	 * error.
	 */
	private boolean doReconnect = false;
   	/**
   	 * Patterns tried when parsing the modification date; the constructor sets a single one.
   	 */
   	protected String[] parseDateFormats = null;
   	

    public HTTPRandomAccessFile()
    {
		dateFormat = FastDateFormat.getInstance(FileChunk.toString(6, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		parseDateFormats = new String[1];;
		parseDateFormats[0] = FileChunk.toString(186, "");
   }
    
   public void open(String url) throws IOException
	{
	    System.out.println(FileChunk.toString(-49, "") + url);
	    URL u = new URL(url);
	    host = u.getHost();
	    if (u.getPort() > 0) port = u.getPort();
	    if (u.getPath() != null) path = u.getPath();

		// The address is kept so that reconnect can reuse it without the URL.
		address = new InetSocketAddress(host, port);
	    
	    connectSocket();

	    requestBuffer.setLength(0);
	    requestBuffer.append(FileChunk.toString(18, "") + path + Base64.getChars("", 4) + FileChunk.toString(855, ""));
	    requestBuffer.append(FileChunk.toString(1045, "") + host + FileChunk.toString(3, ""));
	    requestBuffer.append(FileChunk.toString(5, ""));
	    requestBuffer.append(Base64.getChars("", -25));
	    requestBuffer.append(Base64.getChars("", 3));
	    
	    // parseDate true makes sendRequest return as soon as the header is complete.
	    SendResult result = sendRequest(requestBuffer.toString().getBytes(), true);
	    // SendResult starts at status 500, so a reply whose status was never parsed also fails the
	    // check of 300 and up.
	    if (result.status == 404)
			throw new IOException(Base64.getChars("", 123) + result.status + Base64.getChars("", 1295) + url);
	    if (result.status >= 300)
			throw new IOException(FileChunk.toString(35, "") + result.status + Base64.getChars("", 81) + url);
	    contentLength = result.contentLength;
	    
	}

	public void close()
	{
	    closeSocket();

	}

	private final void closeSocket()
	{
	    // Any error from close is ignored.
	    try
	    {
		    if (socket != null)
		    {
		    	socket.close();
		    }
	    	socket = null;
	    }
	    catch (Exception e)
	    {
	    }	    
	}
	
	private final void connectSocket() throws IOException
	{
	    System.out.println(FileChunk.toString(148, "") + address);
    	closeSocket();

	    socket = new Socket();
	    socket.setKeepAlive(true);
	    // The send buffer is max(8192, 2048) = 8192 bytes; the receive buffer is 130 * 1024 =
	    // 133120 bytes.
	    socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
	    socket.setReceiveBufferSize(130*1024);
		socket.connect(address);
	    inputStream = socket.getInputStream();
	    outputStream = socket.getOutputStream();
	}
	
	
	private final void reconnect()
	{
    	try
        {
			connectSocket();
		}
    	catch (Exception e)
		{
		}
	}

	
	/**
	 * Looks for the first CR LF CR LF in the len bytes starting at off. If none is found, result
	 * is left unchanged and the caller reads more. Parse errors inside leave each field at its
	 * earlier value.
	 */
	private final void parseHeader(SendResult result, byte[] buff, int off, int len, boolean parseDate)
    {
        try
        {
            for (int i = 0; (i) < len; i++)
            {
            	
                if (buff[i + off] != 13 || i + 3 >= len || (buff[i + off] != 13 || buff[i + off + 1] != 10 || buff[i + off + 2] != 13 || buff[i + off + 3] != 10))
                    continue;
                result.gotHeader = true;
                // headerLength includes the four terminator bytes, so a terminator that starts at
                // index 60 gives 64.
                result.headerLength = i + 4;
                
                String header = new String(buff, off, (int)result.headerLength);
                do
                {
                    String firstChar = header.substring(0, 1);
                    if (!firstChar.equals("\n") && !firstChar.equals("\r"))
                        break;
                    header = header.substring(1);
                } while(header.length() != 0);
                        
                String lines[] = header.replace(Base64.getChars("", 46), "\n").replace("\r", "\n").split("\n");
                for (int l = 0; l < lines.length; l++)
                {
                	if (lines[l].length() == 0)
                		continue;
                	if (l == 0)
                	{
                    	String statusLine[] = lines[l].split(" ");
                    	if (statusLine.length > 1)
                    	{
                    		try
                    		{
                    			result.status = Integer.parseInt(statusLine[1]);
                    		}
                    		catch (Exception e)
                    		{}
                    	}
                	}
                	else
                	{
                		int pos = lines[l].indexOf("");
                		if (pos < 0)
                			continue;
                		String k = lines[l].substring(0, pos).trim();
                		String v = lines[l].substring(pos+1).trim();
                		if (k.equalsIgnoreCase(FileChunk.toString(91, "")))
                		{
                			try
                			{
                				result.contentLength = Long.parseLong(v);
                			}
                			catch (Exception e)
                			{}
                		}
                		else if (parseDate && k.equalsIgnoreCase(FileChunk.toString(175, "")))
                		{
                			try
                			{
                				lastModifiedDate = DateUtils.parseDate(v, parseDateFormats);
                			}
                			catch (Exception e)
                			{}
                		}
                	}
                }

               	// Only the first terminator counts, and scanning stops there.
               	break;
            }
        }
        catch (Exception e)
        {
            System.out.println(FileChunk.toString(227, "") + e.toString());
        }
        
    }

    public long read(byte[] buff)
    {
    	return read(buff, 0 , buff.length);
    }

	public long read(byte[] buff, int offset, int length)
    {
        
        // The reply goes into a scratch buffer sized for header plus body, so header bytes never
        // land in the caller's array.
        byte headerBuff[] = new byte[MAXHEADERSIZE+length];
        long result[] = readDirect(headerBuff, 0, length);

        long bytesRead = result[1];
        
        // bytesRead is capped by length and by the space after the header. For length 1000 and a
        // 300-byte header, the buffer holds 3048 bytes and at most 1000 are copied from index 300.
        if (bytesRead > length)
        	bytesRead = length;

        if (bytesRead > headerBuff.length - result[0])
        	bytesRead = headerBuff.length - result[0];

        if (bytesRead > 0)
        {
	        System.arraycopy(headerBuff, (int)result[0], buff, offset, (int)bytesRead);
        }
        return bytesRead;
    }


	
//	result[0] headerLength
//	result[1] contentLength
	public long[] readDirect(byte[] buff, int offset, int length)
    {
		// Stays {0, 0} if the request throws, so read copies nothing.
		long result[] = new long[2];
        try
        {
            if (doReconnect)
            	reconnect();
           
            requestBuffer.setLength(0);

            requestBuffer.append(FileChunk.toString(-115, "") + path + FileChunk.toString(-6, "") + Base64.getChars("", -60));
            requestBuffer.append(Base64.getChars("", 1683) + host + FileChunk.toString(142, ""));
            // Inclusive range: filePointer 500 and length 100 request bytes 500 through 599.
            requestBuffer.append(Base64.getChars("", -93) + filePointer + "" + (filePointer+length-1) + FileChunk.toString(693, ""));
            requestBuffer.append(Base64.getChars("", 4));

            SendResult sendResult = sendRequest(requestBuffer.toString().getBytes(), buff, offset, length,false);
            result[0] = sendResult.headerLength;
            result[1] = sendResult.contentLength;
            long bytesRead = result[1];
            
            if (bytesRead > length)
            	bytesRead = length;
            
            // Advances by the reported content length capped at length, not by the count of bytes
            // actually received.
            filePointer += bytesRead;
        }
        catch (Exception e)
        {
            System.out.println(Base64.getChars("", 61) + e.toString());
        }
        return result;
    }
 
	/**
	 * Reply state filled in by parseHeader; contentRead and gotMessage are not set by the code
	 * here.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		
		public boolean gotHeader = false;
		public boolean gotMessage = false;

		/**
		 * Total bytes expected in the reply, which sendRequest uses as its stop point.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}
        
	/**
	 * Header-only variant that reads into a MAXHEADERSIZE scratch buffer. Its length argument of 0
	 * does not limit the loop, which is bounded by the buffer size.
	 */
	public SendResult sendRequest(byte[] reqBuff, boolean parseDate)
	{
		byte tmpbuf[] = new byte[MAXHEADERSIZE];
		return sendRequest(reqBuff, tmpbuf, 0, 0, parseDate);
	}
	
	public SendResult sendRequest(byte[] reqBuff, byte[] buff, int off, int length, boolean parseDate)
	{
		SendResult result = new SendResult();

        try
        {
        	outputStream.write(reqBuff);

            int totalRead = 0;
            // Ends on a full buffer, at end of stream, or once the header is parsed and either the
            // whole reply is in or parseDate is set. The header is re-parsed from index 0 after
            // each read until found, so a terminator split across two reads is still detected.
            while (true)
            {
                int maxLen = buff.length - totalRead;
                if (maxLen == 0)
                {
                   	break;
                }
            	int len = inputStream.read(buff, totalRead, maxLen);
                if (len == -1)
                {
                	// end of stream
                	break;
                }
                totalRead += len;
               	if (!result.gotHeader)
               		parseHeader(result, buff, 0, totalRead, parseDate);
               	
                if (result.gotHeader && (totalRead >= result.size() || parseDate))
                {
                   	break;
                }
            }
        }
        catch (Exception e)
        {
            // The exception is printed and whatever had been parsed so far is returned.
            System.out.println(FileChunk.toString(333, "") + e.toString());
        }
        return result;
    }
	
	public long getFilePointer()
	{
		return filePointer;
	}
	
	/**
	 * Only moves the pointer: nothing is sent until the next read, and the value is not
	 * range-checked.
	 */
	public void seek(long filePointer)
	{
		this.filePointer = filePointer;
	}
	
    public long lastModified()
    {
    	// Returns 0 when no date was parsed or parsing failed.
    	return (lastModifiedDate != null) ? lastModifiedDate.getTime() : 0L;
    }

    public long length()
    {
        return contentLength;
    }

   	public boolean isDoReconnect()
   	{
   		return doReconnect;
   	}
   	
   	public void setDoReconnect(boolean val)
   	{
   		doReconnect = val;
   	}

}
