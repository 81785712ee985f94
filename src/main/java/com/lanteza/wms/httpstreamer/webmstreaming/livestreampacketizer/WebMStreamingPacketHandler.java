/*
 * Holds no state and defines only a no-argument constructor.
 */
package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

/**
 * Packet handler of WebM live streaming; the tree uses it only as the logging category of WebMUtils.
 */
public class WebMStreamingPacketHandler
{
	public WebMStreamingPacketHandler()
	{
	}
}
