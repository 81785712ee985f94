/*
 * Registers one request decoder and one response encoder with MINA's demuxing codec factory.
 * Server.startCommandInterface installs it on the command interface acceptor.
 */
package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

/**
 * Codec of the command interface port: HTTP-like requests in, responses out
 */
public class CommandInterfaceCodecFactory extends DemuxingProtocolCodecFactory
{
	public CommandInterfaceCodecFactory()
	{
		super.register(CommandInterfaceRequestDecoder.class);
		super.register(CommandInterfaceRequestEncoder.class);
	}
}
