/*
 * A Thread whose run logs an info message and then calls stopServer. The IServer it holds must be
 * a Server, or the cast in run fails.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook extends Thread
{
	IServer server = null;
	
	public ServerShutdownHook(IServer server)
	{
	  this.server = server;
	}
	
	public void run()
	{
		WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(Base64.getChars("", -6-35));

		((Server)server).stopServer();
	}
}
