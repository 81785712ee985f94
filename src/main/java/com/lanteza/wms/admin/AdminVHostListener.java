/*
 * Acts as the vhost-level root of the admin registration tree. On vhost init it registers the
 * vhost and many of its parts in the Commons Modeler registry: the watchdog, scheduler, thread
 * pools, IO and connection counters, properties and per-stream-type definitions. On shutdown
 * complete it unregisters names under the same prefix. It also creates child listeners for each
 * vhost: an idle-worker listener at create, and application and acceptor listeners at init. These
 * are kept in three maps keyed by vhost and detached at shutdown complete. The child listeners are
 * attached whatever this class's enabled flag says.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";
    
    private AdminAgent adminAgent = null;
    /**
     * Each maps a vhost to the child listener made for it; every access to these plain HashMaps is
     * inside synchronized(this).
     */
    private Map applicationListeners = new HashMap();
    private Map acceptorListeners = new HashMap();
    private Map idleWorkerListeners = new HashMap();
    
    private boolean enabled = true;
    
	public AdminVHostListener(AdminAgent _adminAgent)
	{
		adminAgent = _adminAgent;
        // This flag gates only the registry calls in init and shutdown, not the creation or
        // detaching of child listeners.
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.toString(995 / 158, "").toLowerCase());
	}

    private final String getVHostName(IVHost vhost)
    {
    	// Every vhost component name starts with this prefix plus the vhost name, and each
    	// component appends its own suffix.
    	return FileChunk.toString(49 * 63, "")+vhost.getName();
    }
    
    /**
     * Only the idle-worker listener is attached here, before init. It is stored in the map so
     * shutdown complete can detach that same instance.
     */
    @Override
	public void onVHostCreate(IVHost vhost)
	{
		try
        {
			// Storing and attaching happen under one lock, so the locked removal at shutdown
			// cannot run between the two steps.
			synchronized(this)
			{
	        	AdminVHostIdleWorkerListener adminVHostIdleWorkerListener = new AdminVHostIdleWorkerListener(adminAgent, vhost);
	        	idleWorkerListeners.put(vhost, adminVHostIdleWorkerListener);
				vhost.addIdleWorkerListener(adminVHostIdleWorkerListener);
			}
        }
		catch(Exception e)
        {
     	    WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.toString(31 * 39, "") + e.toString());
        	
        }
		
	}

    /**
     * Registration runs before the child listeners are attached. If any registerComponent call
     * throws, the catch skips everything after it, including attaching the application and
     * acceptor listeners.
     */
    public void onVHostInit(IVHost vhost)
	{
		try
		{
	    	if(enabled)
	    	{

	    		String objectName = getVHostName(vhost);
	    		
	    		Registry.getRegistry(null, null).registerComponent(vhost, objectName+Base64.getChars("", 5 + 76), vhost.getClass().getName());
	    		// The cast to VHost means this path needs the concrete VHost class. Any other
	    		// IVHost throws ClassCastException, which is caught and logged after the vhost
	    		// itself was already registered.
	    		Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), objectName+Base64.getChars("", 39 - -56), ((VHost)vhost).getWatchDogThread().getClass().getName());
	    		
	    		Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), objectName+FileChunk.toString(11 + 30, ""), vhost.getIOScheduler().getClass().getName());

	    		Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), objectName+FileChunk.toString(-37 - -4, ""), vhost.getHandlerThreadPool().getClass().getName());
	    		Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), objectName+Base64.getChars("", 15 + 17), vhost.getTransportThreadPool().getClass().getName());
	    		
                Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), objectName+FileChunk.toString(91 - 20, ""), vhost.getIoPerformanceCounter().getClass().getName());
                // Counters are fetched by index in the order 0, 1, 2, 4, 3, each under its own
                // suffix, beside the counter returned by the no-argument call.
                Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), objectName+FileChunk.toString(13 * 29, ""), vhost.getIoPerformanceCounter(0).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), objectName+FileChunk.toString(92 + 1, ""), vhost.getIoPerformanceCounter(1).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), objectName+FileChunk.toString(21 * 9, ""), vhost.getIoPerformanceCounter(2).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), objectName+Base64.getChars("", 1169 / 221), vhost.getIoPerformanceCounter(4).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), objectName+FileChunk.toString(789 / 148, ""), vhost.getIoPerformanceCounter(3).getClass().getName());

                Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), objectName+FileChunk.toString(25 + 83, ""), vhost.getProperties().getClass().getName());
	    		
                // Same pattern as the IO counters: the no-argument counter plus indexes 0, 1, 2, 4
                // and 3, each with a distinct suffix.
                Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), objectName+FileChunk.toString(32 - -62, ""), vhost.getConnectionCounter().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), objectName+Base64.getChars("", 21 - 59), vhost.getConnectionCounter(0).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), objectName+Base64.getChars("", -1 - 36), vhost.getConnectionCounter(1).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), objectName+FileChunk.toString(889 / 208, ""), vhost.getConnectionCounter(2).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), objectName+FileChunk.toString(61 * 29, ""), vhost.getConnectionCounter(4).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), objectName+FileChunk.toString(88 + 56, ""), vhost.getConnectionCounter(3).getClass().getName());

                StreamList streamTypes = vhost.getStreamTypes();
                // A vhost without stream types skips this block. Otherwise each type registers
                // both its definition and its properties, with the type name between two generated
                // segments, so each type gets its own pair of names.
                if(streamTypes!=null)
                {
                	List<String>streamTypeNames = streamTypes.getStreamTypeNames();
                	for(String streamTypeName:streamTypeNames)
                	{
                		StreamItem streamItem = streamTypes.getStreamDef(streamTypeName);
	                    // Example: a vhost with three stream types adds six components here, two
	                    // per type.
	                    Registry.getRegistry(null, null).registerComponent(streamItem, objectName+FileChunk.toString(339 / 68, "")+streamTypeName+Base64.getChars("", 23 * 53), streamItem.getClass().getName());
	                    Registry.getRegistry(null, null).registerComponent(streamItem.getProperties(), objectName+FileChunk.toString(-5 - -8, "")+streamTypeName+Base64.getChars("", -43 - -28), streamItem.getProperties().getClass().getName());
                	}
                }                
	    	}
			
			// Reached even when enabled is false, so the application and acceptor listeners are
			// attached regardless of this class's registry setting.
			synchronized(this)
			{
	        	AdminApplicationListener adminApplicationListener = new AdminApplicationListener(adminAgent, vhost);
	        	applicationListeners.put(vhost, adminApplicationListener);
	        	vhost.addApplicationListener(adminApplicationListener);

	        	AdminAcceptorListener adminAcceptorListener = new AdminAcceptorListener(adminAgent, vhost);
	        	acceptorListeners.put(vhost, adminAcceptorListener);
	        	vhost.addAcceptorListener(adminAcceptorListener);
			}
			
		}				
        catch(Exception e)
        {
     	    // Logged and swallowed, so the exception does not reach the caller that fired the init
     	    // event.
     	    WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.getChars("", 19 * 31) + e.toString());
        	
        }
	}

	@Override
	public void onVHostShutdownStart(IVHost vhost)
	{
	}

	/**
	 * Unregistration happens at shutdown complete, not shutdown start. It rebuilds the vhost
	 * prefix, unregisters the component names, then removes the child listeners from the maps and
	 * detaches them.
	 */
	@Override
	public void onVHostShutdownComplete(IVHost vhost)
	{
		try
		{
	    	if(enabled)
	    	{

	    		String objectName = getVHostName(vhost);

	    		// Each call unregisters one name built from the vhost prefix and a suffix. A throw
	    		// from any call here skips the remaining steps, including detaching the child
	    		// listeners.
	    		Registry.getRegistry(null, null).unregisterComponent(objectName+FileChunk.toString(43 * 23, ""));
	    		Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.getChars("", 20 + 87));

	    		Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.getChars("", -13 - -57));
	    		Registry.getRegistry(null, null).unregisterComponent(objectName+FileChunk.toString(39 * 11, ""));
	    		
                Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.getChars("", 359 / 115));
                Registry.getRegistry(null, null).unregisterComponent(objectName+FileChunk.toString(-54 - -41, ""));
                Registry.getRegistry(null, null).unregisterComponent(objectName+FileChunk.toString(443 / 133, ""));
                Registry.getRegistry(null, null).unregisterComponent(objectName+FileChunk.toString(9 * 21, ""));
                Registry.getRegistry(null, null).unregisterComponent(objectName+FileChunk.toString(121 - 96, ""));
                Registry.getRegistry(null, null).unregisterComponent(objectName+FileChunk.toString(54 - 62, ""));
                Registry.getRegistry(null, null).unregisterComponent(objectName+FileChunk.toString(839 / 202, ""));

                Registry.getRegistry(null, null).unregisterComponent(objectName+FileChunk.toString(94 - 12, ""));
	    		
                Registry.getRegistry(null, null).unregisterComponent(objectName+FileChunk.toString(25 * 51, ""));
                Registry.getRegistry(null, null).unregisterComponent(objectName+FileChunk.toString(378 / 63, ""));
                Registry.getRegistry(null, null).unregisterComponent(objectName+FileChunk.toString(58 + 5, ""));
                Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.getChars("", 70 - 59));
                Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.getChars("", -21 - -24));
                Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.getChars("", 353 / 92));

                // Stream types are read from the vhost again at shutdown, so only the types
                // present now are unregistered. A type added or removed since init changes which
                // names are covered.
                StreamList streamTypes = vhost.getStreamTypes();
                if(streamTypes!=null)
                {
                	List<String>streamTypeNames = streamTypes.getStreamTypeNames();
                	for(String streamTypeName:streamTypeNames)
                	{
                		Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.getChars("", 25 * 63)+streamTypeName+Base64.getChars("", 44 + 71));
                		Registry.getRegistry(null, null).unregisterComponent(objectName+FileChunk.toString(53 - -7, "")+streamTypeName+FileChunk.toString(101 - 81, ""));
                	}
                }
	    	}
			
	    	AdminVHostIdleWorkerListener adminVHostIdleWorkerListener = null;
	    	AdminAcceptorListener adminAcceptorListener = null;
	    	AdminApplicationListener adminApplicationListener = null;
			// Entries are removed under the lock, but the detach calls run after it is released,
			// so no vhost method is called while holding this listener's monitor.
			synchronized(this)
			{
				adminApplicationListener = (AdminApplicationListener)applicationListeners.remove(vhost);
				adminAcceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				adminVHostIdleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}
			// A null means no listener was stored for this vhost, for example when init threw
			// before its put, so there is nothing to detach.
			if(adminApplicationListener!=null)
			{
				vhost.removeApplicationListener(adminApplicationListener);
			}
			if(adminAcceptorListener!=null)
			{
				vhost.removeAcceptorListener(adminAcceptorListener);
			}
			if(adminVHostIdleWorkerListener!=null)
			{
				vhost.removeIdleWorkerListener(adminVHostIdleWorkerListener);
			}
		}				
        catch(Exception e)
        {
     	    WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.toString(107 - 40, "") + e.toString());
        	
        }
	}

	/**
	 * Client connect events are ignored at the vhost level.
	 */
	@Override
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
	}
}
