package com.lanteza.wms.plugin.test.serverlistener;

/**
 * Logging class of the WebM metadata publishing in TranscoderStreamUtils (the only use the code makes of it).
 */
public class ServerListenerWebMDemoPublisher
{
}
