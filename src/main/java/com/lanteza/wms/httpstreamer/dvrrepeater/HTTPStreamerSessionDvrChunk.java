/*
 * Sets up a DVR chunk HTTP streamer session: the constructor sets the connection type, session
 * protocol and a session timeout of 20000 on base-class state. Each override first calls the base
 * method, and updateLoggingValues then adds one extra global log value.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	private static final Class<HTTPStreamerSessionDvrChunk> logClass = HTTPStreamerSessionDvrChunk.class;

	public HTTPStreamerSessionDvrChunk()
	{
		this.connectionHolder.setConnectionType(7);
		this.setSessionProtocol(5);
		this.setSessionTimeout(20000);
	}

	@Override
	public void shutdown()
	{
		super.shutdown();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(3, ""),"");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

}
