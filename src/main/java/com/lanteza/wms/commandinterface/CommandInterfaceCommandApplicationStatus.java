/*
 * Builds and returns a text status report for virtual hosts and their applications. invoke reads
 * optional vhost and application names, reloads the vhost configuration, and calls
 * appendVHostStatus for the one named vhost or for every key in the vhost map. appendVHostStatus
 * records whether the server reports the vhost running. When VHostSingleton returns an instance,
 * it calls appendApplicationStatus for one application or for each application folder name. All
 * output goes into one shared StringBuffer, which becomes the response body, encoded with a named
 * charset, before the 200 code is set.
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

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	private final void appendVHostStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer sb, String name, String appName)
	{
		// Running state comes from the server and is written even when no vhost instance exists;
		// in that case the application section is left out.
		boolean vhostRunning = server.isVHostRunning(name);
		sb.append(Base64.getChars("", 85 - 78));
		
		sb.append(Base64.getChars("", 1105 / 194)+name+Base64.getChars("", 45 * 15));
        sb.append(FileChunk.toString(9 * 57, "")+(vhostRunning ? Base64.getChars("", -24 - -56) : Base64.getChars("", 122 + 13))+Base64.getChars("", 60 - 41));
        
        IVHost vhost = VHostSingleton.getInstance(name);
        if (vhost!=null)
        {
			sb.append(FileChunk.toString(89 - 88, ""));

			// With no application name, every folder name is reported, including ones that are not
			// loaded, and appendApplicationStatus reports those as not existing.
			if (appName==null)
			{
		        List<String> appNames = vhost.getApplicationFolderNames();
		        for(String tmpAppName : appNames)
		        {
		        	appendApplicationStatus(server, vhostMap, sb, vhost, tmpAppName);
		        }
			}
			else
			{

				appendApplicationStatus(server, vhostMap, sb, vhost, appName);
	        }
	        
			sb.append(FileChunk.toString(110 + 106, ""));
        }
		
		sb.append(FileChunk.toString(24 - 32, ""));
	}
	
	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer sb, IVHost vhost, String appName)
	{
		sb.append(FileChunk.toString(57 * 53, ""));
		sb.append(Base64.getChars("", 7 + 14)+appName+FileChunk.toString(3 * 59, ""));
		boolean appExists = false;
		String appInstances = "";
		// An application counts as existing only if its name is among the loaded application names
		// and getApplication returns non-null for it.
		if (vhost.getApplicationNames().contains(appName))
		{
			IApplication app = vhost.getApplication(appName);
			if (app!=null)
			{
				appExists = true;
				List<String>appInstanceNames = app.getAppInstanceNames();
				for(String appInstanceName : appInstanceNames)
				{
					// The separator is added before every name except the first.
					if (appInstances.length()>0)
					{
						appInstances += "";
					}
					appInstances += appInstanceName;
				}
			}
		}
		
		sb.append(Base64.getChars("", 19 + 89)+((appExists ? Base64.getChars("", -17 - 50) : FileChunk.toString(35 * 61, "")))+FileChunk.toString(47 * 21, ""));
		// The instance list and its surrounding text appear only when at least one instance name
		// was collected.
		sb.append(Base64.getChars("", 84 + 15)+((appInstances.length()>0 ? FileChunk.toString(436 / 94, "") + appInstances + FileChunk.toString(72 - 19, "") : "")+FileChunk.toString(63 * 45, "")));
        sb.append(FileChunk.toString(1016 / 241, ""));
	}	

	@Override
	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{
            // Both names default to null, which selects the report for every vhost and every
            // application.
            String vhostName = null;
            String appName = null;

            String name = requestMessage.getQueryParam(Base64.getChars("", -8 - 43));
            if(name!=null)
            	vhostName = name;
            
            name = requestMessage.getQueryParam(FileChunk.toString(11 * 15, ""));
            if(name!=null)
            	appName = name;

			StringBuffer sb = new StringBuffer();

			Server server = Server.getInstance();
			
			server.reloadVHostConfig();
			
            Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();
            
            sb.append(Base64.getChars("", 375 / 80));
			sb.append(FileChunk.toString(34 - -16, ""));
            sb.append(Base64.getChars("", 5 + 7));
			sb.append(FileChunk.toString(1006 / 221, ""));

            if (vhostName==null)
            {
            	Set<String> vhostNames = vhostMap.keySet();
            	for(String name1 : vhostNames)
            	{
            		// Each key is looked up again in a freshly fetched map, and keys with no item
            		// are skipped.
            		VHostItem item = (VHostItem)server.getVHostList().getVHostMap().get(name1);
            		if (item==null)
            			continue;
            		appendVHostStatus(server, vhostMap, sb, name1, null);
            	}
            }
            else
            {
            	appendVHostStatus(server, vhostMap, sb, vhostName, appName);
            }
            sb.append(Base64.getChars("", 47 - 20));

            sb.append(Base64.getChars("", 26 - -51));
            
            if (sb.length()>0)
	            responseMessage.setBody(sb.toString().getBytes(Base64.getChars("", 17 + 85)));
            
            // The 200 code is set once the body is built, even when no vhost or application
            // matched the requested names.
            responseMessage.setResponseCode(200);
		}
		catch(Exception e)
		{
			// Exceptions are only logged, and no response code is set on that path.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.getChars("", 20 - 12)+e.toString());
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}
}
