/*
 * Demux decoder that accepts every buffer and turns all of its bytes into one MediaCasterMessage
 * per decode call, logging each step.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder  extends MessageDecoderAdapter
{
	public MediaCasterDecoder()
	{
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.toString(42-33, "DooelMncewaPpux||h!<~lzaug"));
	}

    /**
     * Returns OK whatever the content, so the demuxing factory picks this decoder for every
     * incoming buffer.
     */
    public MessageDecoderResult decodable(IoSession session,ByteBuffer in)
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.getChars("DooelMncewaPpux||h!<y{|/%#!( ", 60-19));    	
    	return MessageDecoderResult.OK;
    }

    public MessageDecoderResult decode(IoSession session,ByteBuffer in,ProtocolDecoderOutput out) throws Exception
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.getChars("", 49*13));
    	
        MediaCasterMessage message = new MediaCasterMessage();
        // The array is sized to the buffer limit and filled by a single get, so the whole buffer
        // becomes the message payload.
        byte[] data = new byte[in.limit()];
        in.get(data);
        message.setMessage(data);
        
        out.write(message);
        return MessageDecoderResult.OK;
    }
}
