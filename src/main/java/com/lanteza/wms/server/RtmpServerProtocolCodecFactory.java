/*
 * Registers one decoder and one encoder with MINA's demuxing codec factory. Server.bindHostPort
 * adds it to the filter chain of every host port it binds.
 */
package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

/**
 * The codec of the server's sessions: RtmpRequestDecoder in, RtmpResponseEncoder out.
 */
public class RtmpServerProtocolCodecFactory extends DemuxingProtocolCodecFactory
{
	public RtmpServerProtocolCodecFactory()
	{
		super.register(RtmpRequestDecoder.class);
		super.register(RtmpResponseEncoder.class);
	}
}
