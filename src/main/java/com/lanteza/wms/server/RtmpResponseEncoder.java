/*
 * Serializes RtmpResponseMessage objects into MINA buffers as a status line, header lines and
 * body. outputHeader writes the head into a buffer. encode picks a path by the session's SSL flag.
 * SSL sessions go through encodeExpand, which copies head and body buffers into one growing
 * buffer. Otherwise the head buffer is placed before the body buffer list, and the list is sent
 * attached to a one-byte buffer through FastMinaMessage.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder
{
	/**
	 * The demux codec uses this set to route only RtmpResponseMessage to this encoder.
	 */
	private static final Set						messageTypes			= Collections.unmodifiableSet(new HashSet() {{add(RtmpResponseMessage.class);}});
	private static final byte[]						crlfBytes				= new byte[] { '\r', '\n' };
	
	/**
	 * Writes the status line from the protocol string, code and HTTPUtils reason text, then each
	 * header as key, separator, value and CRLF, an optional length header and a closing CRLF.
	 * Returns the buffer position, or 0 without writing when the message suppresses its header.
	 */
	public static int outputHeader(RtmpResponseMessage responseMsg, ByteBuffer buffer)
	{
		// A null buffer gets a local one so the method still runs, but the caller never receives
		// it; only the position comes back.
		if (buffer == null)
		{
	    	buffer = ByteBuffer.allocate(1024);
	    	buffer.setAutoExpand(true);
		}
		
		if (!responseMsg.isSendHeader())
			return 0;
		
		try
		{
			CharsetEncoder ce = CharsetUtil.getDefaultCharset().newEncoder();
			buffer.putString(responseMsg.getProtocolStr()+" ", ce);
			buffer.putString(String.valueOf(responseMsg.getResponseCode()), ce);
			String text = HTTPUtils.statusCodeToStr(responseMsg.getResponseCode());
			buffer.putString(" "+text, ce);
			buffer.put(crlfBytes);
			
			for (Map.Entry<String, String> entry:responseMsg.getHeaders().entrySet())
			{
				buffer.putString(entry.getKey(), ce);
				buffer.putString(Base64.getChars("", 115+14), ce);
				buffer.putString(entry.getValue(), ce);
				buffer.put(crlfBytes);
			}

			boolean forcedContentLength = false;
			long contentLength = 0;
			if (responseMsg.isSendBody())
				contentLength = responseMsg.getBodyLength();
			
			// A forced value of 0 or more replaces the body length.
			long commandContentLength = responseMsg.getForcedContentLength();
			if (commandContentLength >= 0)
			{
				forcedContentLength = true;
				contentLength = commandContentLength;
			}
			
			// Without a forced value the length header is written even for 0, for example when
			// sendBody is false. A forced 0 suppresses it, while a forced 500 writes 500 whatever
			// the body size.
			if (!forcedContentLength && contentLength >= 0 || (forcedContentLength && contentLength > 0))
			{
				buffer.putString(FileChunk.toString(-25 - -30, ""), ce);
				buffer.putString(String.valueOf(contentLength), ce);
				buffer.put(crlfBytes);
			}

			buffer.put(crlfBytes);
		}
		catch (Exception ex)
		{
			// Errors are only printed; the position of whatever was written is still returned.
			ex.printStackTrace();
		}
		
		return buffer.position();
	}

	public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage responseMsg = (RtmpResponseMessage)message;
		
    	// Sized for the header plus the body so auto-expansion is rarely needed.
    	ByteBuffer buffer = ByteBuffer.allocate(1024+responseMsg.getContentLength());
    	buffer.setAutoExpand(true);        	

    	try
    	{
			int headerLen = outputHeader(responseMsg, buffer);
	    	
    		int index = 0;
    		if (responseMsg.isSendBody())
    		{
    			List<ByteBuffer> bufferList =  responseMsg.getBodyList();
    			for (ByteBuffer msgBuf : bufferList)
    			{
    				index+=(buffer.limit()-buffer.position());
    				buffer.put(msgBuf);
    			}
    		}
    	}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Flip so the written range, from 0 to the current position, is what gets sent.
		buffer.flip();
    	
    	out.write(buffer);	
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		// The session must carry an RtmpSessionInfo under this attribute; a missing one makes the
		// isSSL call fail.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(31*19, ""));
		if (sessionInfo.isSSL())
		{
			encodeExpand(session, message, out);
			return;
		}		
		
		try
		{
			RtmpResponseMessage responseMsg = (RtmpResponseMessage)message;
	    	
	    	ByteBuffer buffer = ByteBuffer.allocate(1024);
	    	buffer.setAutoExpand(true);
	    	
			outputHeader(responseMsg, buffer);
	    	
	    	// The total must be taken before flip, while position still equals the header length;
	    	// it is header bytes plus body size.
	    	int bufferLen = responseMsg.getContentLength() + buffer.position();
			buffer.flip();
	    	
	    	List<ByteBuffer> bufferList =  responseMsg.getBodyList();

	    	// no body ... clear the list
	    	if (!responseMsg.isSendBody())
	    		bufferList.clear();	    	
			
			// Inserted at index 0 so the header precedes the body buffers in the list.
			if (responseMsg.isSendHeader())
				bufferList.add(0, buffer);		

			// build a dummy buffer that carries the header and body buffers
	    	ByteBuffer dummy = ByteBuffer.allocate(1, false);
	    	// The list and total length travel as the buffer's extra; the single byte only gives
	    	// MINA something to write.
	    	dummy.setExtra(new FastMinaMessage(bufferList, bufferLen));
	    	
	    	// dummy byte; the attached message holds the header and body
	    	dummy.put((byte)0);
	    	dummy.flip();
	    	out.write(dummy);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public Set getMessageTypes()
	{
		return messageTypes;
	}

}
