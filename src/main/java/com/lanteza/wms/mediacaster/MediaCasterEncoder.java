/*
 * Encoder that writes ByteBuffer messages to the output unchanged. Its declared message types hold
 * only ByteBuffer, so the demuxing factory routes only that type here.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder
{
	/**
	 * Built once in the static block and wrapped unmodifiable, so callers of getMessageTypes
	 * cannot change it.
	 */
	private static final Set messageTypes;

	static
	{
		Set<Class<ByteBuffer>> types = new HashSet<Class<ByteBuffer>>();
		types.add(ByteBuffer.class);
		messageTypes = Collections.unmodifiableSet(types);
	}

	public MediaCasterEncoder()
	{
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.toString(-61-45, ""));
	}

	public void encode(IoSession session,Object message,ProtocolEncoderOutput out) throws Exception 
	{
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.getChars("", 121-5));
		// The cast throws ClassCastException for any message that is not a ByteBuffer.
		out.write((ByteBuffer) message);
	}

	public Set getMessageTypes()
	{
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.getChars("", 199/37));
		return messageTypes;
	}

}
