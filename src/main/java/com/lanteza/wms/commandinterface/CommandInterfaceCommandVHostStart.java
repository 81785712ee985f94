/*
 * Starts one virtual host named by a query parameter and reports the outcome as a response code:
 * 400 when the parameter is missing, 404 when the name is not in the reloaded configuration, 500
 * on any exception, otherwise 200. A vhost that is already running is left alone and still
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

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
	
			String vhostName = request.getQueryParam(Base64.getChars("", 365/81));
			
			if (vhostName == null) 
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.toString(500/91, ""));
				response.setResponseCode(400);
				return;
			}
	
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(Base64.getChars("", 888/150) + vhostName);
	
			if (!server.isVHostRunning(vhostName))
			{
				// The configuration is reloaded before the lookup, so a vhost added to the
				// configuration after startup can be found and started.
				server.reloadVHostConfig();
				VHostItem tvhost = (VHostItem)server.getVHostList().getVHostMap().get(vhostName);
				
				if (tvhost == null) 
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.getChars("", 40-53) + vhostName);
					response.setResponseCode(404);
					return;
				}
				
				server.startVHost(vhostName);
			}
			response.setResponseCode(200);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.toString(63*27, "") + e.toString());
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
