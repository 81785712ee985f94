/*
 * Mirrors each application of one vhost into the admin layer. On creation it can register the
 * application, its properties and its connection and IO counters as managed components in the
 * Apache Commons Modeler registry. It then attaches an AdminApplicationInstanceListener, which
 * handles the application's instances the same way. On destruction it unregisters the components
 * by name and detaches that listener. The only shared state is the map from each application to
 * its instance listener; this object's monitor guards the map, and destroy needs create to have
 * filled it.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Keyed by application. It holds the AdminApplicationInstanceListener attached in
	 * onApplicationCreate so that onApplicationDestroy can detach that same object.
	 */
	private Map instanceListeners = new HashMap();
	private boolean registrationEnabled = true;
	
	public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		// Enabled only when the server's admin interface object list contains the lowercased
		// Base64.getChars key. The check runs once per listener and separately from the instance
		// listener's own check.
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.getChars("", 858 / 161).toLowerCase());
	}
	
	/**
	 * Prefix shared by every component of an application: fixed fragments plus the vhost name and
	 * the URL-encoded application name, with no instance part, so it differs from the instance
	 * listener's prefix.
	 */
	private final String getApplicationObjectName(IApplication application)
	{
		return FileChunk.toString(50 - 33, "")
				+ vhost.getName()
				+ ""
				+ FileChunk.toString(73 + 11, "")
				+ URLUtils.encodeValue(application.getName());
	}
	
	public void onApplicationCreate(IApplication application)
	{
		try
		{
			// Fourteen components are registered: the application, its properties, the overall
			// connection counter plus indices 0 to 4, and the overall IO counter plus indices 0 to
			// 4. No stream manager is registered at this level.
			if (registrationEnabled)
			{
				Registry.getRegistry(null, null).registerComponent(application, getApplicationObjectName(application) + FileChunk.toString(52 + 23, ""), application.getClass().getName());

				Registry.getRegistry(null, null).registerComponent(application.getProperties(), getApplicationObjectName(application) + Base64.getChars("", 32 + 117), application.getProperties().getClass().getName());

				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), getApplicationObjectName(application) + FileChunk.toString(81 + 28, ""), application.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), getApplicationObjectName(application) + FileChunk.toString(8 + 49, ""), application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), getApplicationObjectName(application) + FileChunk.toString(61 + 31, ""), application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), getApplicationObjectName(application) + FileChunk.toString(28 - -5, ""), application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), getApplicationObjectName(application) + Base64.getChars("", 59 * 61), application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), getApplicationObjectName(application) + FileChunk.toString(16 - 43, ""), application.getConnectionCounter(3).getClass().getName());

				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), getApplicationObjectName(application) + FileChunk.toString(29 - 52, ""), application.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), getApplicationObjectName(application) + FileChunk.toString(738 / 112, ""), application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), getApplicationObjectName(application) + Base64.getChars("", 3 + 87), application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), getApplicationObjectName(application) + Base64.getChars("", 10 - 42), application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), getApplicationObjectName(application) + Base64.getChars("", 22 + 25), application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), getApplicationObjectName(application) + Base64.getChars("", 1092 / 223), application.getIoPerformanceCounter(3).getClass().getName());
			}

			synchronized (this)
			{
				// Each application gets its own instance listener, built with this vhost and that
				// application, so every instance callback already has both.
				AdminApplicationInstanceListener appInstanceListener = new AdminApplicationInstanceListener(adminAgent, vhost, application);
				instanceListeners.put(application, appInstanceListener);
				application.addApplicationInstanceListener(appInstanceListener);
			}
			
		}
		catch (Exception e)
		{
			// A failure anywhere above stops creation. For example, if registering the properties
			// throws, no counters are registered and no instance listener is attached, so later
			// instances of this application get no admin listeners from it.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.getChars("", 57 * 43) + e.toString());
		}
	}

	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			
			// Unregisters fourteen names, each built from the same application prefix plus a
			// suffix; instance-level components are left to the instance listener.
			if (registrationEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application) + Base64.getChars("", 1033 / 200));
				Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application) + FileChunk.toString(39 * 53, ""));
				Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application) + Base64.getChars("", 51 - 22));
				Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application) + Base64.getChars("", -24 - -7));
				Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application) + FileChunk.toString(1030 / 242, ""));
				Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application) + Base64.getChars("", 611 / 96));
				Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application) + Base64.getChars("", -21 - -51));
				Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application) + FileChunk.toString(-3 - 41, ""));
				Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application) + Base64.getChars("", 427 / 112));
				Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application) + FileChunk.toString(-56 - 19, ""));
				Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application) + FileChunk.toString(48 + 96, ""));
				Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application) + FileChunk.toString(29 * 29, ""));
				Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application) + Base64.getChars("", 50 - -59));
				Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application) + Base64.getChars("", 48 - 49));
			}
			
			AdminApplicationInstanceListener appInstanceListener = null;			

			// The map entry is taken out while the lock is held, and the listener is detached
			// after the lock is released.
			synchronized (this)
			{
				appInstanceListener = (AdminApplicationInstanceListener) instanceListeners.remove(application);
			}

			// Null when create never stored a listener, for example because it failed earlier or
			// was never called for this application.
			if (appInstanceListener != null)
				application.removeApplicationInstanceListener(appInstanceListener);

		}
		catch (Exception e)
		{
			// If an unregister call throws, the instance listener stays attached and its map entry
			// remains.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(FileChunk.toString(62 + 27, "") + e.toString());
		}
	}
}
