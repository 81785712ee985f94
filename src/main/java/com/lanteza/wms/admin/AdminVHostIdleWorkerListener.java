/*
 * Registers each idle worker of one vhost as a managed component in the Commons Modeler registry
 * when it is created, and unregisters it when it is destroyed. Both happen only if the admin
 * interface object list enables this type. Names combine the vhost name with the worker's index.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";
    
    private AdminAgent adminAgent = null;
    private IVHost vhost = null;	
	
    private boolean enabled = true;
    
	public AdminVHostIdleWorkerListener(AdminAgent _adminAgent, IVHost _vhost)
	{
		adminAgent = _adminAgent;
		vhost = _vhost;
        // Read once at construction, so a listener built before the list changes keeps its earlier
        // setting.
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.getChars("", -23 - 40).toLowerCase());		
	}

    private final String getIdleWorkerName(IdleWorkerUtil idleWorker)
    {
    	// Example: workers with index 0 and 1 on one vhost get names that differ only in the
    	// trailing index, so two live workers with the same index would collide on registration.
    	return Base64.getChars("", -8 - -42)+vhost.getName()+""+Base64.getChars("", 53 - 25)+FileChunk.toString(40 + 92, "")+idleWorker.getIndex();
    }

	@Override
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
	{
        try
        {
        	if(enabled)
        		Registry.getRegistry(null, null).registerComponent(idleWorker, getIdleWorkerName(idleWorker), idleWorker.getClass().getName());
        }
        catch (Exception e)
        {
     	    // Logged and not rethrown, so the worker is still created without its registry entry.
     	    WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.toString(51 * 11, "") + e.toString());
        }    	
	}

	@Override
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
	{
        try
        {
        	if(enabled)
        		Registry.getRegistry(null, null).unregisterComponent(getIdleWorkerName(idleWorker));
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.getChars("", 31 * 19) + e.toString());
        }    	
	}
}
