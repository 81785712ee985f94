/*
 * Serializes a CommandInterfaceResponseMessage into an HTTP-style reply for MINA. The reply is a
 * status line of protocol, numeric code and reason text, one line per header, an extra length line
 * when the body is non-empty, a blank line, and then the raw body. Text parts go through the
 * default charset encoder, while the body bytes are copied unchanged.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class CommandInterfaceRequestEncoder implements MessageEncoder
{
	/**
	 * The demultiplexing codec hands this encoder only messages of the class listed in this set.
	 */
	private static final Set messageTypes;
    static
    {
        Set interfaces = new HashSet();
        interfaces.add( CommandInterfaceResponseMessage.class );
        messageTypes = Collections.unmodifiableSet( interfaces );
    }
    private static final byte[] crlf = new byte[]{(byte)'\r', (byte)'\n'};
	
    public Set getMessageTypes()
    {
        return messageTypes;
    }

    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
    {
        final CharsetEncoder encoder = CharsetUtil.getDefaultCharset().newEncoder();
        
        ByteBuffer buf = ByteBuffer.allocate( 1024 );
        // The buffer starts at 1024 bytes and grows as needed, so large bodies need no size check
        // here.
        buf.setAutoExpand(true);

        CommandInterfaceResponseMessage response = (CommandInterfaceResponseMessage) message; 
        
        buf.putString(response.getProtocolStr() + " ", encoder);
        buf.putString(String.valueOf(response.getResponseCode()), encoder);
        buf.putString(" " + HTTPUtils.statusCodeToStr(response.getResponseCode()), encoder);
        buf.put(crlf);

        for (String headerName: response.getHeaderNames())
        {
        	String value = response.getHeader(headerName);
            buf.putString(headerName, encoder);
            buf.putString(Base64.getChars("", -6 - 24), encoder);
            buf.putString(value, encoder);
            buf.put(crlf);
        }
        
        int resultLength=0;
        byte[] resultBodyBytes = response.getBody();
        if (resultBodyBytes!=null)
        	resultLength=resultBodyBytes.length;
        // The length line is written only for a non-empty body, e.g. a 37-byte body gets the value
        // 37; a null or empty body gets no such line.
        if (resultLength>0)
        {
        	buf.putString(Base64.getChars("", 1474 / 244), encoder);
        	buf.putString(Base64.getChars("!<", 49 * 43), encoder);
        	buf.putString(resultLength + "", encoder);
        	buf.put(crlf);
        }
        
        // Close HTTP header
        buf.put(crlf);
        
        // Insert body in the bytebuffer now.
        if (resultBodyBytes!=null)
        	buf.put(resultBodyBytes);
        
        // Flipping sets the limit to the bytes written and rewinds to zero, so the output reads
        // exactly the whole reply.
        buf.flip();
        out.write(buf);
    }
}
