/*
 * Stops one virtual host named by a query parameter: 400 when the parameter is missing, 500 when
 * any exception is thrown; otherwise stopVHost is called only if the server reports the vhost
 * running, and the response ends with 200. A vhost that is not running is left untouched and still
 * answered with 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
	
			String vhostName = request.getQueryParam(Base64.getChars("", 17+90));
	
			if (vhostName == null) 
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.toString(49*45, ""));
				response.setResponseCode(400);
				return;
			}
			
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.getChars("", 13+47) + vhostName);
	
			// Unlike the start command, no configuration reload happens here; the running check
			// alone decides whether stopVHost is called.
			if (server.isVHostRunning(vhostName))
			{
				VHostItem tvhost = (VHostItem)server.getVHostList().getVHostMap().get(vhostName);
				
				if (tvhost == null) 
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.toString(-39-18, "") + vhostName);
					response.setResponseCode(404);
				}
				
				server.stopVHost(vhostName);
			}
			
			response.setResponseCode(200);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.getChars("", 928/253) + e.toString());
			response.setResponseCode(500);
		}
	}
	
	/**
	 * Accepts every request.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}	
}
