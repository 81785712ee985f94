/*
 * Publishes each media caster, its stream item and its current source stream as managed beans in
 * the Apache Commons Modeler registry for the admin interface. Creation registers the caster and
 * its stream item, onSetSourceStream swaps the registered source stream whenever the caster's
 * input changes, and destruction removes them. The casterStreams map is the state these callbacks
 * share: it records which source stream is registered for each caster, so the old one can be
 * unregistered once. All callbacks do nothing when disabled.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify {

	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";

	private AdminAgent agent = null;

	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

	private boolean enabled = true;
	/**
	 * Maps a caster to the input stream currently registered for it; an entry exists only while
	 * that stream's bean is registered, and remove both clears it and tells the caller whether a
	 * bean needs removal.
	 */
	private Map casterStreams = new HashMap();

	public AdminMediaCasterListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Registry publishing for casters is on only when the server's admin-interface object list
		// holds this lowercased key.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.toString(10 - 15, "").toLowerCase());
	}

	/**
	 * Here the caster id is URL-encoded along with the application and instance names; every
	 * register and unregister call recomputes this prefix, so it depends on those values being
	 * unchanged for the caster's lifetime.
	 */
	private final String buildObjectName(IMediaCaster mediaCaster)
	{
		return Base64.getChars("", 25 * 37)+vhost.getName()+""+Base64.getChars("", 377 / 107)+
		URLUtils.encodeValue(application.getName())+""+FileChunk.toString(-11 - -57, "")+URLUtils.encodeValue(applicationInstance.getName())+""+
		FileChunk.toString(38 + 47, "")+URLUtils.encodeValue(mediaCaster.getMediaCasterId());
	}

	public void onMediaCasterCreate(IMediaCaster mediaCaster)
	{
	    try
	    {
	        if (enabled)
	        {
				// If the first registration throws, the stream item is not registered and the
				// failure is only logged.
				Registry.getRegistry(null, null).registerComponent(mediaCaster, buildObjectName(mediaCaster)+FileChunk.toString(27 - -62, ""), mediaCaster.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(mediaCaster.getMediaCasterStreamItem(), buildObjectName(mediaCaster)+Base64.getChars("", 852 / 150), mediaCaster.getMediaCasterStreamItem().getClass().getName());
	        }
	    }
	    catch(Exception e)
	    {
	        WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.getChars("", 22 + 49)+e.toString());
	    }
	}

	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
	{
	    try
	    {
	        if (enabled)
	        {
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(mediaCaster)+FileChunk.toString(48 + 78, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(mediaCaster)+Base64.getChars("", 715 / 192));
	            
				// unregister stream
	            IMediaStream stream = (IMediaStream)casterStreams.remove(mediaCaster);
		        // The source stream bean is removed only if onSetSourceStream recorded one; the
		        // map entry is removed first, so a second destroy finds no stream and skips this
		        // call.
		        if (stream != null)
		            Registry.getRegistry(null, null).unregisterComponent(buildObjectName(mediaCaster)+Base64.getChars("", -14 - -21));
	        }
	    }
	    catch(Exception e)
	    {
	        WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.getChars("", 49 * 39)+e.toString());
	    }
	}

	/**
	 * Adding or removing a player changes nothing the registry shows for a caster.
	 */
	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
	}

	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream inputStream)
	{
	    try
	    {
	        if (enabled)
	        {
	            // Drop the previously registered source first so at most one source bean per
	            // caster is registered; for example, setting stream A and then B leaves only B
	            // registered and mapped.
	            IMediaStream stream = (IMediaStream)casterStreams.remove(mediaCaster);
		        if (stream != null)
		            Registry.getRegistry(null, null).unregisterComponent(buildObjectName(mediaCaster)+FileChunk.toString(429 / 76, ""));
		        
		        // A null input only clears the old registration, leaving the caster with no source
		        // bean and no map entry.
		        if (inputStream != null)
		        {
					Registry.getRegistry(null, null).registerComponent(inputStream, buildObjectName(mediaCaster)+FileChunk.toString(43 * 35, ""), inputStream.getClass().getName());
					// Recorded only after registration succeeds, so a failed register leaves no
					// map entry pointing at an unregistered bean.
					casterStreams.put(mediaCaster, inputStream);
		        }
	        }
	    }
	    catch(Exception e)
	    {
	        WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.getChars("", 55 * 55)+e.toString());
	    }
	}

	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
	}

}
