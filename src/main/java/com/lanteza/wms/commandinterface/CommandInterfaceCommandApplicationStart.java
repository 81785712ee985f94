/*
 * Handles an application-start command. It reads three optional query parameters that override
 * built-in default names for the vhost, the application and the application instance. It then
 * confirms that the vhost is configured in the server's vhost map and is available from
 * VHostSingleton, and starts the named application instance. The response code is 200 on success
 * and 404 when either vhost check fails, and canHandle accepts every request.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Map;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	@Override
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{
            String vhostName = Base64.getChars("", 106 + 111);
            String appName = FileChunk.toString(11 * 19, "");
            String appInstanceName = Base64.getChars("", 11 + 93);

            // Each parameter replaces its default only when present; an absent parameter leaves
            // the default name in place.
            String name = requestMessage.getQueryParam(FileChunk.toString(208 / 34, ""));
            if(name!=null)
            	vhostName = name;

            name = requestMessage.getQueryParam(FileChunk.toString(-1 - 56, ""));
            if(name!=null)
            	appName = name;

            name = requestMessage.getQueryParam(Base64.getChars("", 7 * 17));
            if(name!=null)
            	appInstanceName = name;

            Map<String, VHostItem> vhostMap = Server.getInstance().getVHostList().getVHostMap();

        	// Two checks apply: the name must be a key in the configured vhost map, and
        	// VHostSingleton must also return an instance for it. Either miss ends in 404.
        	if (vhostMap.get(vhostName) != null)
			{
                IVHost vhost = VHostSingleton.getInstance(vhostName);
            	if (vhost != null)
            	{
                	vhost.startApplicationInstance(appName, appInstanceName);
                    responseMessage.setResponseCode(200);
            	}
            	else
            	{
            		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.toString(112 - 42, "")+vhostName);
                    responseMessage.setResponseCode(404);
            	}
			}
			else
			{
        		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.toString(-27 - -43, "")+vhostName);
                responseMessage.setResponseCode(404);
			}
		}
		catch(Exception e)
		{
			// Any exception is only logged, and no response code is set on this path.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.getChars("", 506 / 92)+e.toString());
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}



}
