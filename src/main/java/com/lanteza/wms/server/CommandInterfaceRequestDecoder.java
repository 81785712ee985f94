package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter
{
	public static final int HEADERLENGTH_MAX = 2*1024*1024;// 2 Megs
	public static final int CONTENTLENTH_MAX = 2*1024*1024;// 2 Megs

	public MessageDecoderResult decodable( IoSession session, ByteBuffer in )
	{
		MessageDecoderResult result = MessageDecoderResult.NEED_DATA;
		
		if(in.limit() > (HEADERLENGTH_MAX + CONTENTLENTH_MAX))		// house cleaning
			result = MessageDecoderResult.NOT_OK;
		else if (isComplete(session, in))
		{
			result = MessageDecoderResult.OK;
		}

		return result;
	}

	/**
	 * Parse the header-length and the content-length from the current
	 * request message.
	 * 
	 * @param in ByteBuffer stream to read from
	 * 
	 * @return array of int with header-length and content-length, or null if no header terminator was found
	 * 
	 */
	private final int[] parseHeaderLengths(IoSession session, ByteBuffer in)
	{
    	int bodyLength = 0;
    	int headerLength = 0;
    	int limit = in.limit();
    	
    	int currentPos = in.position();
    	
    	try
    	{
    		// The header is terminated by CRLFCRLF
    		for(int bytepos = 0; bytepos < limit; bytepos++)
    		{
    			byte b = in.get(bytepos);
    			if (b == 0x0D)				// this is where we'll look for the terminator. (looking for 1st CR)
    			{
	   				if ((bytepos + 3) < limit) 
	    			{
	    				if( 	in.get(bytepos) == 0x0D && 
	    					in.get(bytepos+1) == 0x0A &&	
	    					in.get(bytepos+2) == 0x0D &&	
	    					in.get(bytepos+3) == 0x0A   )
	    				{
	    					// terminator was found
	    					headerLength = bytepos + 4;
	    					
	    					// Parse the content/body length
	    					byte[] headerBytes = new byte[headerLength];
	    					in.get(headerBytes);
	    					
	    					String sHeader = new String(headerBytes);
	    					
	    					// Remove leading CR/LF
	    					while (sHeader.length() > 0) {
	    						String sFirstChar = sHeader.substring(0, 1);
	    						if (sFirstChar.equals("\n") || sFirstChar.equals("\r"))
	    							sHeader = sHeader.substring(1);
	    						else
	    							break;
	    						
	    						if (sHeader.length() == 0)
	    							break;
	    					}
	    					
	    					sHeader = sHeader.replace(FileChunk.toString(41 + 22, ""), "\n");
	    					sHeader = sHeader.replace("\r", "\n");
	
	    					String[] headerLines = sHeader.split("\n");
	    					for (int i = 0; i < headerLines.length; i++) {
	    						if (headerLines[i].length() == 0) {
	    							continue;
	    						}
	    						
	    						// We are on the first line (where the request
	    						// type path, and protocol string are.)
	    						if (i == 0) {
	    							@SuppressWarnings("unused")
									String[] requestParts = headerLines[i].split(" ");
	    							continue;
	    						}
	   
	    						String[] parts = headerLines[i].split(FileChunk.toString(115 - 99, ""));
	    						if (parts.length == 2) 
	    						{
	    							if (parts[0].equalsIgnoreCase(Base64.getChars("", 158 / 34))) 
	    							{
	    								String sLength = parts[1];
	    								bodyLength = Integer.parseInt(sLength);
	    							}
	    						}
	    					}
	    					
	    					// Get out of for loop now that we've found the terminator
	    					break;
	    				}
	    			}
    			}
    		}
    		
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(FileChunk.toString(85 - 70, "")+e.toString());
    	}
    	finally
    	{
    		in.position(currentPos);
    	}
    	
    	int[] lengths = null;
    	if (headerLength>0) {
    		lengths = new int[2];
    		lengths[0] = headerLength;
    		lengths[1] = bodyLength;
    	}
    	
    	return lengths;			// null if no header terminator was found
	}
	
	/**
	 * Tests if a complete request is currently in the given ByteBuffer.
	 * 
	 * @param in ByteBuffer stream to read from
	 * @return boolean result
	 */
	private final boolean isComplete(IoSession session, ByteBuffer in)
	{
		boolean isComplete = false;

    	int[] lengths = this.parseHeaderLengths(session, in);
    	if (lengths!=null)
    	{
    		int headerLength = lengths[0];
    		int bodyLength = lengths[1];
    	   	int limit = in.limit();
   	
        	if (headerLength>0)
        	{
		    	if (limit >= headerLength+bodyLength)
		    		isComplete = true;
	    	}
    	}
    	
    	return isComplete;

	}

	/**
	 * Attempts to decode a request from the given ByteBuffer.
	 * 
	 * @param in ByteBuffer stream to read from
	 * @return decoder result
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		
		MessageDecoderResult result = MessageDecoderResult.OK;
		
		CommandInterfaceRequestMessage m = new CommandInterfaceRequestMessage();
		if (decodeRequest (session, in, m)) 
		{
			out.write(m);
		} 
		else 
		{
			result = MessageDecoderResult.NEED_DATA;
		}

		return result;
	}

	/**
	 * Initializes the given CommandInterfaceRequestMessage with the request message available in the ByteBuffer
	 * @param in
	 * @param m
	 * @return boolean result
	 */
	private final boolean decodeRequest(IoSession session, ByteBuffer in, CommandInterfaceRequestMessage m)
	{
		boolean eval = false;

    	// See if we've read the complete request/header yet.	
    	int[] lengths = this.parseHeaderLengths(session, in);
    	if (lengths!=null)
    	{
    		int headerLength = lengths[0];
    		int bodyLength = lengths[1];
        	
        	if (headerLength>0) 
        	{
	        	m.setContentLength(bodyLength);
	        	
	        	try
	    		{
	    			byte[] headerBytes = new byte[headerLength];
	    			in.get(headerBytes);

	    			if (bodyLength>0)
	    			{
	    				if (bodyLength > CONTENTLENTH_MAX)
	    				{
	    		    		WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(Base64.getChars("", 924 / 235)+bodyLength+Base64.getChars("", 914 / 171)+CONTENTLENTH_MAX);
	    				}
	    				else
	    				{
	    					byte[] bodyBytes = new byte[bodyLength];
	    					in.get(bodyBytes);
	    					m.setBody(bodyBytes);
	    				}	
	    			}

	    			String sHeader = new String(headerBytes);

					// Remove leading CR/LF
					while (sHeader.length() > 0) {
						String sFirstChar = sHeader.substring(0, 1);
						if (sFirstChar.equals("\n") || sFirstChar.equals("\r"))
							sHeader = sHeader.substring(1);
						else
							break;
						
						if (sHeader.length() == 0)
							break;
					}

					sHeader = sHeader.replace(FileChunk.toString(689 / 159, ""), "\n");
					sHeader = sHeader.replace("\r", "\n");

					String[] headerLines = sHeader.split("\n");
					String sPath = "";
					String sRequestType = "";
					String sProtocolStr = FileChunk.toString(21 * 11, "");

					for (int i = 0; i < headerLines.length; i++) {
						if (headerLines[i].length() == 0) {
							continue;
						}
						
						// We are on the first line (where the request
						// type path, and protocol string are.)
						if (i == 0) {
							String[] requestParts = headerLines[i].split(" ");
							if (requestParts.length>0)
								sRequestType = requestParts[0].trim();
							if (requestParts.length>1)
								sPath = requestParts[1].trim();
							if (requestParts.length>2)
								sProtocolStr = requestParts[2].trim();
							
							m.setMethod(sRequestType);
							m.setPath(sPath);
							m.setProtocolStr(sProtocolStr);
							continue;
						}
						
						String[] parts = headerLines[i].split(FileChunk.toString(304 / 45, ""));
						if (parts.length == 2) 
						{
							if (parts[0].equalsIgnoreCase(FileChunk.toString(5 - 55, ""))) 
							{
								String sLength = parts[1];
								Integer.parseInt(sLength);
							}
								
							m.setHeader(parts[0].trim(), parts[1].trim());
						}
					}
	    		}
	        	catch (Exception e)
	        	{
	        		
	        		WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(FileChunk.toString(76 - 72, "")+e.toString());
	        	}
	    		
	    		m.decodeMessage();		
	    		
	    		eval = true;
        	}
    	}
    	
    	return eval;
	}
}
