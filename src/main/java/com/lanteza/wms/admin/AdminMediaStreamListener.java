/*
 * Publishes each media stream and its parts as managed beans in the Apache Commons Modeler
 * registry while the stream exists. On creation it registers the stream, its media I/O performance
 * counter, its properties and, if it has one, its player under a prefix from buildObjectName. On
 * destruction it rebuilds that prefix and unregisters the same names. Nothing happens when the
 * constructor found this bean kind disabled.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify {

	public static final String MEDIASTREAM_OBJECTNAME = "";
	public static final String MEDIASTREAM_FILTERNAME = "";

	private AdminAgent agent = null;

	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

	private boolean enabled = true;

	public AdminMediaStreamListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Stream beans are published only when the server's admin-interface object list contains
		// this lowercased key.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.getChars("", 879 / 165).toLowerCase());
	}

	/**
	 * The stream part of the name is the source number, with the owning client's id put in front
	 * when the stream has a client, so streams with the same source number from different clients
	 * get different names; unlike the application names, this part is not URL-encoded.
	 */
	private final String buildObjectName(IMediaStream stream)
	{
		String streamName = stream.getSrc()+"";
		
		IClient c = stream.getClient();
		if (c != null)
			streamName = c.getClientId()+""+streamName;
		
		return FileChunk.toString(495 / 80, "")+vhost.getName()+""+Base64.getChars("", 776 / 117)+
			URLUtils.encodeValue(application.getName())+""+FileChunk.toString(53 * 25, "")+URLUtils.encodeValue(applicationInstance.getName())+""+
			Base64.getChars("", 59 - -38)+streamName;
	}

	public void onMediaStreamCreate(IMediaStream stream) 
	{
	    try
	    {
	        if (enabled)
	        {
	        	// Computed once and reused so every bean of this stream shares one prefix.
	        	String prefix = buildObjectName(stream);
	        	
				Registry.getRegistry(null, null).registerComponent(stream, prefix+Base64.getChars("", 63 + 45), stream.getClass().getName());

				// A failure in any of these calls skips the rest, keeps earlier registrations and
				// is only logged.
				Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(), prefix+Base64.getChars("", -26 - 49), stream.getMediaIOPerformance().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getProperties(), prefix+FileChunk.toString(57 * 31, ""), stream.getProperties().getClass().getName());
				IMediaStreamPlay player = stream.getPlayer();
				
				// The player is registered only when the stream has one at creation time.
				if (player != null)
					Registry.getRegistry(null, null).registerComponent(player, prefix+Base64.getChars("", 28 + 33), player.getClass().getName());
	        }
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.getChars("", 10 - -39)+e.toString());
	    }
	}

	public void onMediaStreamDestroy(IMediaStream stream) 
	{
	    try
	    {
	        if (enabled)
	        {
	        	// Destroy depends on the client and source number giving the same prefix as at
	        	// creation.
	        	String prefix = buildObjectName(stream);

				Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.getChars("", -16 - -14));
				Registry.getRegistry(null, null).unregisterComponent(prefix+FileChunk.toString(693 / 221, ""));
				Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.getChars("", -8 - -31));
				// Player removal follows getPlayer at destroy time, so the player name is
				// unregistered only when a player is still attached then.
				IMediaStreamPlay player = stream.getPlayer();
				
				if (player != null)
					Registry.getRegistry(null, null).unregisterComponent(prefix+FileChunk.toString(53 * 27, ""));
	        }
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(FileChunk.toString(44 + 6, "")+e.toString());
	    }
	}

}
