/*
 * Mirrors each connected client into the Apache Commons Modeler registry as managed beans, so
 * admin tools can inspect it while it is connected. On connect it registers the client, its two
 * I/O performance counters, its properties and, when present, its network session, all under names
 * built from one per-client prefix. On disconnect it removes the same set by rebuilding those
 * names. Both callbacks do nothing when the listener was built disabled, and accept and reject do
 * nothing at all.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify {

	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";

	private AdminAgent agent = null;

	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

	/**
	 * Fixed once in the constructor; when false, connect and disconnect skip all registry work.
	 */
	private boolean enabled = true;

	public AdminClientListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Enabled only when the server's admin-interface object list contains this lowercased key,
		// so client beans are published only if that list names them.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.getChars("", 921 / 172).toLowerCase());
	}
	
	/**
	 * Builds the per-client prefix from the virtual host name, the URL-encoded application and
	 * instance names and the client id; the host name and id are not encoded. Disconnect finds
	 * beans only through this rebuilt prefix, so these values must be the same at disconnect as at
	 * connect.
	 */
	private final String buildObjectName(IClient client)
	{
		return FileChunk.toString(19 * 7, "")+vhost.getName()+""+
			FileChunk.toString(53 + 53, "")+URLUtils.encodeValue(application.getName())+""+
			FileChunk.toString(45 - 36, "")+URLUtils.encodeValue(applicationInstance.getName())+""+Base64.getChars("", -52 - -32)+client.getClientId();
	}

	public void onClientConnect(IClient client) 
	{
		try
		{
			if (enabled)
			{
				// All registrations share one try block: if any call throws, the later ones are
				// skipped, the earlier beans stay registered, and the error is only logged.
				Registry.getRegistry(null, null).registerComponent(client, buildObjectName(client)+FileChunk.toString(55 - -41, ""), client.getClass().getName());

				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), buildObjectName(client)+Base64.getChars("", -36 + 56), client.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), buildObjectName(client)+Base64.getChars("", 129 / 40), client.getMediaIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getProperties(), buildObjectName(client)+FileChunk.toString(6 + 42, ""), client.getProperties().getClass().getName());

				// The session comes from the concrete Client class; an IClient of another class
				// makes this cast throw, which is caught below after the first four beans were
				// already registered.
				Client c = (Client) client;
				IoSession ioSession = c.getIoSession();
				// A client without a session gets no session bean, and disconnect applies the same
				// check.
				if (ioSession != null)
					Registry.getRegistry(null, null).registerComponent(ioSession, buildObjectName(client)+FileChunk.toString(13 * 41, ""), ioSession.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.getChars("", 55 + 34)+e.toString());
		}
	}

	public void onClientDisconnect(IClient client) 
	{
		try
		{
			if (enabled)
			{
				// Removal rebuilds each name instead of storing it, so a bean whose name no longer
				// matches stays in the registry; a failure here also skips the remaining removals.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+FileChunk.toString(62 - 14, ""));

				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+Base64.getChars("", 31 + 101));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+Base64.getChars("", -15 - -23));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+FileChunk.toString(57 * 37, ""));

				Client c = (Client) client;
				IoSession ioSession = c.getIoSession();
				if (ioSession != null)
					Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+FileChunk.toString(281 / 75, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.getChars("", 400 / 59)+e.toString());			
		}
	}
	
	/**
	 * Accept and reject need no registry work; only connect and disconnect mirror the client.
	 */
	public void onClientAccept(IClient client) 
	{
	}

	public void onClientReject(IClient client) 
	{
	}

}
