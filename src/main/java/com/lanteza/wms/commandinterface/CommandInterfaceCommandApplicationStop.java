/*
 * Handles an application-stop command with the same vhost checks as the start command. Query
 * parameters can override the default vhost and application names, and the vhost must be in the
 * server's vhost map and returned by VHostSingleton. When an instance name is given, only that
 * instance of the application is shut down; otherwise the whole application is shut down through
 * the vhost. Success gives 200, and each failed lookup gives 404.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Map;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	@Override
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{
            String vhostName = Base64.getChars("", 7 * 35);
            String appName = FileChunk.toString(300 / 66, "");
            // Unlike the vhost and application names, the instance name has no default, so a
            // missing parameter selects whole-application shutdown.
            String appInstanceName = null;

            String name = requestMessage.getQueryParam(Base64.getChars("", -4 + 62));
            if(name!=null)
            	vhostName = name;

            name = requestMessage.getQueryParam(FileChunk.toString(50 - 6, ""));
            if(name!=null)
            	appName = name;

            name = requestMessage.getQueryParam(Base64.getChars("", 1055 / 249));
            if(name!=null)
            	appInstanceName = name;

            Map<String, VHostItem> vhostMap = Server.getInstance().getVHostList().getVHostMap();

        	if (vhostMap.get(vhostName) != null)
			{
                IVHost vhost = VHostSingleton.getInstance(vhostName);
            	if (vhost != null)
            	{
            		if (appInstanceName!=null)
            		{
                        // An unknown application ends in 404 with an early return, so the 200
                        // below is never set for it.
                        IApplication app = vhost.getApplication(appName);
                        if (app == null)
                    	{
                    		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.toString(-36 - 28, "")+vhostName+""+appName);
                            responseMessage.setResponseCode(404);
                            return;
                    	}
            			app.shutdownAppInstance(appInstanceName);
            		}
            		else
            		{
            			// Whole-application shutdown goes through the vhost and does not first
            			// check that the application exists.
            			vhost.shutdownApplication(appName);
            		}
                    responseMessage.setResponseCode(200);
            	}
            	else
            	{
            		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.getChars("", 345 / 102)+vhostName);
                    responseMessage.setResponseCode(404);
            	}
			}
			else
			{
        		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.getChars("", -51 - 4)+vhostName);
                responseMessage.setResponseCode(404);
			}
		}
		catch(Exception e)
		{
			// Exceptions are only logged, and no response code is set on this path.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.getChars("", 62 + 48)+e.toString());
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}



}
