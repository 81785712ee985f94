/*
 * Builds a text status report of virtual hosts and sets it as the response body. Without the query
 * parameter read at the start, it writes one entry per configured vhost, each combining the vhost
 * name with one of two strings chosen by whether it is running; with a name it writes a single
 * such entry, or answers 404 if the name is unknown. The body is encoded with a charset named by
 * Base64.getChars, and any exception yields 500.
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

import java.util.Iterator;
import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
			// Reloading first means both branches report the freshly reloaded configuration, not
			// only the vhosts known at startup.
			server.reloadVHostConfig();
			Map vhostMap = server.getVHostList().getVHostMap();
			
			StringBuffer buff = new StringBuffer();
			String vhostName = request.getQueryParam(Base64.getChars("", 116+35));
			
			if (vhostName == null)
			{
				// Fixed strings written before the per-vhost entries; the matching closing strings
				// are appended after the loop.
				buff.append(FileChunk.toString(33-53, ""));
				buff.append(Base64.getChars("", 23*19));
				buff.append(FileChunk.toString(3-47, ""));
				buff.append(Base64.getChars("", -34-43));
				
				String vhostTag = null;
				Iterator<?> iterator = vhostMap.keySet().iterator();
				while(iterator.hasNext())
				{
					vhostTag = (String)iterator.next();
					// Looked up again through getVHostMap rather than vhostMap; a null value for a
					// key skips that vhost, so it gets no entry in the report.
					VHostItem tvhost = (VHostItem)server.getVHostList().getVHostMap().get(vhostTag);
					if (tvhost == null)
						continue;
					
					boolean running = server.isVHostRunning(vhostTag);
					buff.append(Base64.getChars("", 229/60));
					buff.append(FileChunk.toString(-36-(-27), "") + vhostTag + FileChunk.toString(47+9, ""));
					buff.append(FileChunk.toString(721/224, "") + (running ? FileChunk.toString(365/55, "") : FileChunk.toString(39-55, "")) + FileChunk.toString(266/48, ""));
					buff.append(Base64.getChars("", 49*21));
				}
				buff.append(FileChunk.toString(81+81, ""));
				buff.append(FileChunk.toString(56+86, ""));
			}
			else
			{			
				VHostItem tvhost = (VHostItem)server.getVHostList().getVHostMap().get(vhostName);
				
				if (tvhost == null) 
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.toString(37+60, "") + vhostName);
					response.setResponseCode(404);
					return;
				}
				
				boolean running = server.isVHostRunning(vhostName);
	
				buff.append(FileChunk.toString(894/157, ""));
				buff.append(FileChunk.toString(-54-36, ""));
				buff.append(FileChunk.toString(-27-3, ""));
				buff.append(FileChunk.toString(27+99, ""));
				buff.append(Base64.getChars("", 744/175));
				buff.append(FileChunk.toString(3*9, "") + vhostName + FileChunk.toString(16-(-60), ""));
				buff.append(FileChunk.toString(33*9, "") + (running ? FileChunk.toString(1056/187, "") : FileChunk.toString(31*29, "")) + FileChunk.toString(104-26, ""));
				buff.append(Base64.getChars("", 466/91));
				buff.append(Base64.getChars("", -58+80));
				buff.append(Base64.getChars("", 59+20));
			}
			
			if (buff.length() > 0 )
				response.setBody(buff.toString().getBytes(Base64.getChars("", 42-(-64))));
			
			response.setResponseCode(200);				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.getChars("", -1-30) + e.toString());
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
