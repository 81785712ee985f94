/*
 * Mirrors each application instance into the admin layer. When an instance is created, it can
 * register the instance and its statistics objects as managed components in the Apache Commons
 * Modeler registry, and it then attaches five admin listeners to the instance. When the instance
 * is destroyed, both steps are reversed. Every component name starts with a per-instance prefix
 * built from the vhost, the application and the encoded instance name. The five listener maps,
 * keyed by instance, are the only state the create and destroy callbacks share, and this object's
 * monitor guards them. Destroy depends on create having stored the listeners; for an instance that
 * create never stored, listener removal is skipped without error.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * One object is built per application through the constructor, so vhost and application stay fixed
 * and only the instance varies from one callback to the next.
 */
public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * Each map holds, for each live instance, the listener attached in
	 * onApplicationInstanceCreate, so that destroy can detach that same object; the maps are read
	 * and written only inside synchronized(this).
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	/**
	 * The true default is always replaced in the constructor; when the value is false, no registry
	 * calls are made and only listeners are attached and detached.
	 */
	private boolean registrationEnabled = true;
	
	public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication application)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		// Registration is enabled only if the server's admin interface object list contains the
		// lowercased key from Base64.getChars. The check runs once here, so later changes to that
		// list do not affect this listener.
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.getChars("", 31 - 47).toLowerCase());
	}
	
	/**
	 * Builds the name prefix shared by all of an instance's components by joining fixed fragments
	 * with the vhost name, the application name and the URL-encoded instance name; only the
	 * instance name is encoded. The prefix is recomputed on every call, so create and destroy get
	 * the same prefix only while those names do not change.
	 */
	private final String getInstanceObjectName(IApplicationInstance appInstance)
	{
		return Base64.getChars("", 127 + 62)
				+ vhost.getName()
				+ ""
				+ FileChunk.toString(434 / 128, "")
				+ application.getName()
				+ ""
				+ FileChunk.toString(-12 - 45, "")
				+ URLUtils.encodeValue(appInstance.getName());
	}
	
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		try
		{
			// Fifteen components are registered: the instance, its properties, the overall
			// connection counter and five indexed ones, the overall IO counter and five indexed
			// ones, and the media caster stream manager. Each name is the instance prefix plus its
			// own suffix, and the last argument gives the runtime class name as the component
			// type.
			if (registrationEnabled)
			{
				Registry.getRegistry(null, null).registerComponent(appInstance, getInstanceObjectName(appInstance) + FileChunk.toString(1009 / 231, ""), appInstance.getClass().getName());

				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), getInstanceObjectName(appInstance) + Base64.getChars("", 48 - 17), appInstance.getProperties().getClass().getName());

				// Each counter index from 0 through 4 gets a separate component under its own
				// suffix.
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), getInstanceObjectName(appInstance) + FileChunk.toString(11 + 3, ""), appInstance.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), getInstanceObjectName(appInstance) + FileChunk.toString(727 / 166, ""), appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), getInstanceObjectName(appInstance) + FileChunk.toString(99 + 18, ""), appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), getInstanceObjectName(appInstance) + FileChunk.toString(43 * 45, ""), appInstance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), getInstanceObjectName(appInstance) + FileChunk.toString(32 - 3, ""), appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), getInstanceObjectName(appInstance) + Base64.getChars("", 104 - 50), appInstance.getConnectionCounter(3).getClass().getName());

				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), getInstanceObjectName(appInstance) + Base64.getChars("", 24 - 18), appInstance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), getInstanceObjectName(appInstance) + Base64.getChars("", -12 - -32), appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), getInstanceObjectName(appInstance) + Base64.getChars("", 895 / 142), appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), getInstanceObjectName(appInstance) + FileChunk.toString(596 / 153, ""), appInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), getInstanceObjectName(appInstance) + Base64.getChars("", 11 - -58), appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), getInstanceObjectName(appInstance) + FileChunk.toString(38 - -5, ""), appInstance.getIOPerformanceCounter(3).getClass().getName());

				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), getInstanceObjectName(appInstance) + FileChunk.toString(21 * 11, ""), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}

			// Listener creation and the map updates hold the same monitor as destroy. If the same
			// instance is created twice, put replaces the stored listener while the earlier one
			// stays attached to the instance.
			synchronized (this)
			{
				AdminClientListener clientListener = new AdminClientListener(adminAgent, vhost, application, appInstance);
				clientListeners.put(appInstance, clientListener);
				appInstance.addClientListener(clientListener);

				AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(adminAgent, vhost, application, appInstance);
				mediaStreamListeners.put(appInstance, mediaStreamListener);
				appInstance.addMediaStreamListener(mediaStreamListener);

				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(adminAgent, vhost, application, appInstance);
				sharedObjectListeners.put(appInstance, sharedObjectListener);
				appInstance.addSharedObjectListener(sharedObjectListener, false);
				// The same shared-object listener is added under both flag values, and destroy
				// removes it under both.
				appInstance.addSharedObjectListener(sharedObjectListener, true);
				
				AdminModuleListener moduleListener = new AdminModuleListener(adminAgent, vhost, application, appInstance);
				moduleListeners.put(appInstance, moduleListener);
				appInstance.addModuleListener(moduleListener);
				
				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(adminAgent, vhost, application, appInstance);
				mediaCasterListeners.put(appInstance, mediaCasterListener);
				appInstance.addMediaCasterListener(mediaCasterListener);
			}

		}
		catch (Exception e)
		{
			// Any exception ends the method here. For example, if the third registerComponent
			// throws, the remaining registrations and all five listeners are skipped, and only the
			// logged message remains.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.getChars("", -13 - -43) + e.toString());
		}
	}
	

	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			// Unregistration works by name only: fifteen calls, each appending a suffix to the
			// same instance prefix.
			if (registrationEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(appInstance) + Base64.getChars("", 45 - 30));
				Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(appInstance) + Base64.getChars("", 606 / 164));
				Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(appInstance) + Base64.getChars("", -37 - -33));
				Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(appInstance) + FileChunk.toString(913 / 197, ""));
				Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(appInstance) + FileChunk.toString(92 - 27, ""));
				Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(appInstance) + Base64.getChars("", 237 / 76));
				Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(appInstance) + Base64.getChars("", 44 - -17));
				Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(appInstance) + FileChunk.toString(711 / 212, ""));
				Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(appInstance) + FileChunk.toString(752 / 133, ""));
				Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(appInstance) + FileChunk.toString(520 / 155, ""));
				Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(appInstance) + Base64.getChars("", 27 * 23));
				Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(appInstance) + FileChunk.toString(17 * 25, ""));
				Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(appInstance) + Base64.getChars("", 1363 / 223));
				Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(appInstance) + FileChunk.toString(1070 / 183, ""));
				Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(appInstance) + FileChunk.toString(-53 - 33, ""));
			}

			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;

			// Entries are removed while the lock is held, but the remove*Listener calls on
			// appInstance run after it is released, so the lock covers only map access.
			synchronized (this)
			{
				clientListener = (AdminClientListener) clientListeners.remove(appInstance);
				mediaStreamListener = (AdminMediaStreamListener) mediaStreamListeners.remove(appInstance);
				sharedObjectListener = (AdminSharedObjectListener) sharedObjectListeners.remove(appInstance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(appInstance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
			}

			// A null here means create never stored a listener for this instance, for example
			// because create threw before reaching its synchronized block, so the detach is
			// skipped.
			if (clientListener != null)
				appInstance.removeClientListener(clientListener);

			if (mediaStreamListener != null)
				appInstance.removeMediaStreamListener(mediaStreamListener);

			if (moduleListener != null)
				appInstance.removeModuleListener(moduleListener);

			if (mediaCasterListener != null)
				appInstance.removeMediaCasterListener(mediaCasterListener);

			if (sharedObjectListener != null)
			{
				appInstance.removeSharedObjectListener(sharedObjectListener, false);
				appInstance.removeSharedObjectListener(sharedObjectListener, true);
			}
		}
		catch (Exception e)
		{
			// If an unregister call throws, the map entries stay in place and all listeners remain
			// attached to the instance.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.toString(1067 / 230, "") + e.toString());
		}
	}
}
