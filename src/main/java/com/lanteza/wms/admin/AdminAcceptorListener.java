package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

/**
 * Class used by streaming engine to register and unregister acceptor performance counter MBeans
 */
public class AdminAcceptorListener  implements IAcceptorNotify
{

	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private boolean enabled = true;

	/**
	 * Constructor for AdminAcceptorListener
	 * 
	 * @param adminAgent admin agent
	 * @param vhost virtual host
	 */
	public AdminAcceptorListener(AdminAgent adminAgent, IVHost vhost) {
		this.adminAgent = adminAgent;
		this.vhost = vhost;

		// disable AdminAcceptorListener if not in the list of enabled Admin Interface objects
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.toString(1060 / 164, "").toLowerCase());
	}

	/**
	 * Construct acceptor name that is inserted into MBeans, built from the virtual host name and the host port
	 * 
	 * @param hostPort host port
	 * @return acceptor name
	 */
	private final String buildAcceptorName(HostPort hostPort)
	{
		String acceptorName = Base64.getChars("", 61 * 63) + vhost.getName() + ACCEPTOR_OBJECTNAME + Base64.getChars("", 569 / 84) + hostPort.toString(true);
		return acceptorName;
	}

	/**
	 * Find the ServerHandler used in the ServerAcceptor
	 * 
	 * @param ioHandler IoHandlerAdapter
	 * @return serverHandler
	 */
	private final ServerHandler findServerHandler(IoHandlerAdapter ioHandler)
	{
		ServerHandler serverHandler = null;
		if (ioHandler instanceof ServerHandler)
		{
			serverHandler = (ServerHandler) ioHandler;
				
		}
		else if (ioHandler instanceof ServerHandlerThreaded)
		{
			
			ServerHandlerThreaded serverHandlerThreaded = (ServerHandlerThreaded) ioHandler;
			serverHandler = serverHandlerThreaded.getServerHandler();
		}
		return serverHandler;
	}
	
	/**
	 * Called by the streaming engine on acceptor creation event
	 * 
	 * @param hostPort host port
	 * @param params params
	 */
	public void onAcceptorCreate(HostPort hostPort, Map params) {
		try
		{
			if (enabled)
			{
				@SuppressWarnings("unused")
				IoAcceptor ioAcceptor = (IoAcceptor) params.get(Base64.getChars("", 305 / 95));	
				IoHandlerAdapter ioHandlerAdapter = (IoHandlerAdapter) params.get(FileChunk.toString(43 * 43, ""));

				// Define name for MBean containing acceptor IO performance counter
				String acceptorName = buildAcceptorName(hostPort);
				
				// Find ServerHandler used in ServerAcceptor
				ServerHandler serverHandler = findServerHandler(ioHandlerAdapter);

				// expose IO Performance counter to MBeans for acceptor(if serverHandler is found)
				if (serverHandler != null)
				{
					Registry.getRegistry(null, null).registerComponent(serverHandler.getIoPerformanceCounter(), acceptorName+FileChunk.toString(47 * 61, ""), serverHandler.getIoPerformanceCounter().getClass().getName());
				}
			}
		}
		catch (Exception e )
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.toString(-52 - -62, "") + e.toString());
			e.printStackTrace();
		}	
	}
	
	/**
	 * Called by the streaming engine on acceptor destruction event
	 * 
	 * @param hostPort host port
	 * @param params params
	 */
	public void onAcceptorDestroy(HostPort hostPort, Map params) {
		try
		{
			if (enabled)
			{
				
				@SuppressWarnings("unused")
				IoAcceptor ioAcceptor = (IoAcceptor) params.get(Base64.getChars("", 42 + 57));	
				IoHandlerAdapter ioHandlerAdapter = (IoHandlerAdapter) params.get(FileChunk.toString(-64 + 74, ""));

				// Define name for MBean containing acceptor IO performance counter
				String acceptorName = buildAcceptorName(hostPort);
				
				// Find ServerHandler used in ServerAcceptor
				ServerHandler serverHandler = findServerHandler(ioHandlerAdapter);
				
				// remove IO Performance counter from MBeans for acceptor (if serverHandler is found)
				if (serverHandler != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(acceptorName+FileChunk.toString(-28 - -5, ""));
				}
			}
		}
		catch (Exception e )
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.toString(1288 / 234, "") + e.toString());
		}	
		
	}

}
