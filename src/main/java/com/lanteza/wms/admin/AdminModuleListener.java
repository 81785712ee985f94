/*
 * Publishes each loaded module item, and the module instance behind it, as managed beans in the
 * Apache Commons Modeler registry, and removes them on unload. Both callbacks build their names
 * from buildObjectName plus a suffix and skip all work when the constructor found module
 * publishing disabled; any registry error is caught and logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify {

	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";

	private AdminAgent agent = null;

	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

	private boolean enabled = true;

	public AdminModuleListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Module beans are published only when the server's admin-interface object list contains
		// this lowercased key.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.toString(37 * 9, "").toLowerCase());
	}

	/**
	 * Uses the virtual host name, the URL-encoded application and instance names and the module
	 * item's name, which is appended without encoding; unload relies on the item name being the
	 * same as at load.
	 */
	private final String buildObjectName(ModuleItem item)
	{
		return Base64.getChars("", 51 - 62)+vhost.getName()+""+Base64.getChars("", 26 - -48)+
			URLUtils.encodeValue(application.getName())+""+FileChunk.toString(889 / 179, "")+URLUtils.encodeValue(applicationInstance.getName())+""+
			Base64.getChars("", 762 / 109)+item.getName();
	}

	public void onModuleLoad(ModuleItem item)
	{
	    try
	    {
	        if (enabled)	        {
		        Registry.getRegistry(null, null).registerComponent(item, buildObjectName(item)+Base64.getChars("", 982 / 208), item.getClass().getName());

		        // An item without an instance gets only its own bean.
		        Object instance = item.getInstance();
		        if (instance != null)
		            Registry.getRegistry(null, null).registerComponent(instance, buildObjectName(item)+Base64.getChars("", 57 * 3), instance.getClass().getName());
	        }
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(AdminModuleListener.class).error(FileChunk.toString(1761 / 253, "")+e.toString());
	    }
	}

	public void onModuleUnload(ModuleItem item)
	{
	    try
	    {
	        if (enabled)
	        {
	            Registry.getRegistry(null, null).unregisterComponent(buildObjectName(item)+FileChunk.toString(27 * 61, ""));

		        // The instance check is repeated at unload, so the instance bean is removed only
		        // if the item still returns an instance.
		        Object instance = item.getInstance();
		        if (instance != null)
		            Registry.getRegistry(null, null).unregisterComponent(buildObjectName(item)+FileChunk.toString(3 * 13, ""));
	        }
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.getChars("", -19 - -62)+e.toString());
	    }
	}

}
