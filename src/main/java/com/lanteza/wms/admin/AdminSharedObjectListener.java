/*
 * Mirrors the lifetime of shared objects into the Apache Commons Modeler registry. When the admin
 * interface object list enables this type, each created shared object becomes a managed component,
 * and its name is unregistered when the object is destroyed. The constructor captures the vhost,
 * application and instance that prefix every name and reads the enabled flag once;
 * getSharedObjectName adds the shared object's own name. Connect and disconnect events are
 * ignored, and registry Exceptions are logged rather than propagated to the notifier.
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
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
    public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
    public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
    public static final String SHAREDOBJECT_FILTERNAME = "";

    private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
    
    private boolean enabled = true;
    
    public AdminSharedObjectListener(AdminAgent _adminAgent, IVHost _vhost, IApplication _application, IApplicationInstance _applicationInstance)
    {
		adminAgent = _adminAgent;
        vhost = _vhost;
        application = _application;
        applicationInstance = _applicationInstance;
        // Computed once per listener: registration happens only if the server's admin interface
        // object list contains the lowercased key from Base64.getChars. Later changes to that list
        // do not affect an existing listener.
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.getChars("", 983 / 152).toLowerCase());
    }

    /**
     * Joins the vhost name, the URL-encoded application and instance names and the shared object
     * name with generated segments. The persistent flag picks one of two segments before the
     * object name, so a stored and a temporary object with the same name get distinct names.
     */
    private final String getSharedObjectName(ISharedObject so)
    {
    	return FileChunk.toString(53 * 3, "")+vhost.getName()+""+Base64.getChars("", 50 - 28)+URLUtils.encodeValue(application.getName())+""+Base64.getChars("", 342 / 74)+URLUtils.encodeValue(applicationInstance.getName())+""+(so.isPersistent()?FileChunk.toString(-18 - 11, ""):FileChunk.toString(10 + 93, ""))+so.getName();
    }

    public void onSharedObjectCreate(ISharedObject so)
    {
        try
        {
        	// The concrete class name is passed as the managed type, so the registry uses the
        	// descriptor for that class.
        	if(enabled)
        		Registry.getRegistry(null, null).registerComponent(so, getSharedObjectName(so)+FileChunk.toString(-14 - -29, ""), so.getClass().getName());
        }
        catch (Exception e)
        {
     	    // Logs and swallows the failure, such as a name already registered when one object is
     	    // created twice, so the create event still returns normally.
     	    WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.getChars("", 61 - 45) + e.toString());
        }    	
    }

    public void onSharedObjectConnect(ISharedObject so, IClient client)
    {
    }

    public void onSharedObjectDisconnect(ISharedObject so, IClient client)
    {
    }

    public void onSharedObjectDestroy(ISharedObject so)
    {
        try
        {
        	// The name is rebuilt from the current vhost, application, instance and persistence
        	// values rather than stored, so these must still give the same prefix at destroy time.
        	if(enabled)
        		Registry.getRegistry(null, null).unregisterComponent(getSharedObjectName(so)+FileChunk.toString(1317 / 232, ""));
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.getChars("", 45 - -9) + e.toString());
        }    	
    }
}
