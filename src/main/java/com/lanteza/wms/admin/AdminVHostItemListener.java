/*
 * Exposes each vhost item through the Commons Modeler registry. An item is registered on create
 * and unregistered on destroy, but only when the admin interface object list enables this type.
 * Update events are ignored, and any registry Exception is logged instead of reaching the
 * notifier.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";

    private AdminAgent adminAgent = null;
    private boolean enabled = true;
    
	public AdminVHostItemListener(AdminAgent _adminAgent)
	{
		adminAgent = _adminAgent;
        // Enabled is decided once here, from the lowercased key produced by FileChunk.toString.
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.toString(-35 - -61, "").toLowerCase());
	}

    private final String getVHostItemName(VHostItem vhostItem)
    {
    	// A generated prefix followed only by the item name, so two items with equal names map to
    	// the same object name.
    	return Base64.getChars("", 824 / 136)+vhostItem.getName();
    }

	@Override
	public void onVHostItemCreate(VHostItem vhostItem)
	{
        try
        {
        	if(enabled)
        		Registry.getRegistry(null, null).registerComponent(vhostItem, getVHostItemName(vhostItem)+Base64.getChars("", 27 - -57), vhostItem.getClass().getName());
        }
        catch (Exception e)
        {
     	    WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.getChars("", 747 / 182) + e.toString());
        }    	
	}

	@Override
	public void onVHostItemUpdate(VHostItem vhostItem)
	{
	}

	@Override
	public void onVHostItemDestroy(VHostItem vhostItem)
	{
        try
        {
        	if(enabled)
        		Registry.getRegistry(null, null).unregisterComponent(getVHostItemName(vhostItem)+Base64.getChars("", -4 - 21));
        }
        catch (Exception e)
        {
        	// Failures are logged with the exception text and not rethrown, so the destroy event
        	// completes even if the item was never registered.
        	WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.toString(35 * 17, "") + e.toString());
        }    	
	}
}
