/*
 * Keeps the named instances of one application in a map guarded by the virtual host's application
 * read/write lock. getAppInstance creates and starts instances on first request, while shutdown,
 * shutdownAppInstance, removeAppInstance and the watchdog tear them down through shutdownInstance.
 * The watchdog disposes of an instance once it has had clients, all are gone, and both its idle
 * and touch timeouts have passed. IO figures from the instances are summed into one total counter
 * and eight indexed counters. Per-instance connection and license events are forwarded into this
 * application's counters. Each event also checks a transformed byte array and exits the process if
 * the check fails.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	static class KeyHolder
	{
		static byte[] key = {};
	}
	
	/**
	 * Returns the shared static array itself, not a copy.
	 */
	public static byte[] getX()
	{
		return KeyHolder.key;
	}
	
	private String 						appName = "";
	/**
	 * Keyed by instance name; every read or write of this map happens under the vhost application
	 * lock (read lock for snapshots, write lock for changes).
	 */
	private Map<String, IApplicationInstance>	appInstances = new HashMap<String, IApplicationInstance>();
	private IVHost						vhost = null;
	protected WMSProperties				properties = new WMSProperties(); 
	/**
	 * Guarded by synchronizing on the set itself; notify methods copy it before calling listeners.
	 */
	private Set<IApplicationInstanceNotify>appInstanceNotifiers = new HashSet<IApplicationInstanceNotify>();
	/**
	 * Running total that every instance folds its IO figures into; shutdownInstance also adds a
	 * departing instance's figures here.
	 */
	private IOPerformanceCounter		ioPerformance = new IOPerformanceCounter();							
	/**
	 * Eight per-index totals, filled in the constructor; valid indexes are 0 to 7, and any other
	 * index throws ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter[]		ioPerformances = new IOPerformanceCounter[8];
	/**
	 * Snapshot from the previous addIOPerformance call; null until the first call.
	 */
	private IOPerformanceCounter		lastIOPerformance = null;
	private IOPerformanceCounter[]		lastIOPerformances = new IOPerformanceCounter[8];
	private ConnectionCounter			connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters, one per license type index 0 to 19, each wired to licenseValidator in the
	 * constructor.
	 */
	private LicenseCounter[]			licenseCounters = new LicenseCounter[20];
	private LicenseValidator 			licenseValidator = new LicenseValidator(this);
	/**
	 * Indexed by a connection's type in ConnectionNotifier, so that type must be 0 to 7.
	 */
	private ConnectionCounterSimple[]	connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator 		connectionValidator = new ConnectionValidator(this);
	/**
	 * Created with the object, so its date and elapsed time measure from construction.
	 */
	private ElapsedTimer timer = new ElapsedTimer();
	
	public Application(String name, IVHost vhostIn)
	{
		appName = name;
		vhost = vhostIn;
		// The IO and connection arrays share length 8, so one loop fills both.
		for (int i=0; i<ioPerformances.length; i++)
		{
			ioPerformances[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for(int i=0; i<licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}

    public void shutdown(boolean finalWarning)
    {    
    	List<String> instanceNames = new ArrayList<String>();
    	WMSReadWriteLock appLock = vhost.getApplicationLock();
    	appLock.writeLock().lock();
        try
        {
    		// Names are copied first because shutdownInstance removes entries from appInstances,
    		// and removing while iterating keySet would throw ConcurrentModificationException.
    		for(String key : appInstances.keySet())
    		{
    			instanceNames.add(new String(key));
    		}

    		for(String key : instanceNames)
            {
            	// The write lock is already held here, and both getAppInstance and
            	// shutdownInstance take it again. getAppInstance would create an instance for an
            	// unknown name, but these names come straight from the map.
            	IApplicationInstance appInstance = getAppInstance(key);
            	// The logging context is cleared before and after each instance so that one
            	// instance's context does not leak into the next.
            	VHostUtils.clearLoggingContext();
            	if (appInstance != null)
            		shutdownInstance(appInstance, finalWarning);
            	VHostUtils.clearLoggingContext();
            }
            
            instanceNames.clear();
        }
        catch(Exception e)
        {
        	// Any exception ends the loop early; the instances not yet reached stay loaded.
        	WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(41 - -29, "")+e.toString());
        }
    	finally
    	{
    		appLock.writeLock().unlock();
    	}
    }
    
    public void shutdownAppInstance(String appInstanceName)
    {
    	WMSReadWriteLock appLock = vhost.getApplicationLock();
    	appLock.writeLock().lock();
        try
        {
        	// Normalizes the name the same way getAppInstance does, so both methods find the same
        	// map key.
        	appInstanceName = ApplicationInstance.fixName(appInstanceName);
    		ApplicationInstance appInstance = (ApplicationInstance)appInstances.get(appInstanceName);
            if(appInstance != null)
            {
            	// Clients are disconnected before the shutdown sequence; the watchdog and
            	// removeAppInstance skip this step.
            	appInstance.disconnectAllClients();
            	shutdownInstance(appInstance, false);
            }
       }
       catch(Exception e)
       {
    	   WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 7 * 9)+e.toString());
       }
       finally
       {
    	   appLock.writeLock().unlock();
       }
    }
    
    public int getInstanceCount()
    {
        int res = 0;
        WMSReadWriteLock appLock = vhost.getApplicationLock();
        appLock.readLock().lock();
        try
        {
        	res = appInstances.size();
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(13 - 32, "")+e.toString());
        }
        finally
        {
       		appLock.readLock().unlock();
        }
        
        return res;
    }
    
    public List<String> getAppInstanceNames()
    {
    	List<String> instanceList = new ArrayList<String>();
        
        WMSReadWriteLock appLock = vhost.getApplicationLock();
        appLock.readLock().lock();
        try
        {
        	instanceList.addAll(appInstances.keySet());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(105 - 9, "")+e.toString());
        }
        finally
        {
        	appLock.readLock().unlock();
        }
        
        return instanceList;
    }
    
    public void removeAppInstance(IApplicationInstance appInstance)
    {
    	this.shutdownInstance(appInstance, false);
    }

    /**
     * Folds the instance's IO into the total, logs, shuts the instance down, notifies destroy
     * listeners, then removes it from the map. If an earlier step throws, the entry stays in
     * appInstances. The boolean is passed as the first argument of the instance's shutdown.
     */
    private final void shutdownInstance(IApplicationInstance appInstance, boolean restart)
    {
        WMSReadWriteLock appLock = vhost.getApplicationLock();
        appLock.writeLock().lock();
        try
        {
        	String name = appInstance.getName();

        	((ApplicationInstance)appInstance).addIOPerformance(ioPerformance);        	
        	WMSLoggerFactory.getLoggerObj(appInstance).info(getName()+""+name, null, FileChunk.toString(602 / 172, ""), "", 200, name);         	
        	
            // Shutdown event
        	appInstance.shutdown(restart, true);
            notifyApplicationInstanceDestroy(appInstance);
            appInstances.remove(name);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 45 * 19)+e.toString());
        	e.printStackTrace();
        }
        finally
        {
            appLock.writeLock().unlock();
        }
    }

    public void doWatchdog()
    {
    	// Names are collected under the read lock and the lock is released. Each instance is then
    	// handled under its own write-lock section, so other threads can get the lock between
    	// instances.
    	List<String> toCheck = new ArrayList<String>();
    	long timeNow = System.currentTimeMillis();
        
        WMSReadWriteLock appLock = vhost.getApplicationLock();
        appLock.readLock().lock();
        try
        {
        	toCheck.addAll(appInstances.keySet());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 418 / 106)+e.toString());
        }
        finally
        {
        	appLock.readLock().unlock();
        }
        
    	for(String instanceName : toCheck)
    	{
    		IApplicationInstance appInstance = null;
    		boolean disposed = false;
    		
        	VHostUtils.clearLoggingContext();
    		appLock.writeLock().lock();
    		try
    		{
	    		// Looked up again because the instance may have been removed since the snapshot
	    		// was taken; null means it is gone and is skipped.
	    		appInstance = appInstances.get(instanceName);
	    		if (appInstance != null)
	    		{
	            	WMSReadWriteLock appClientLock = appInstance.getClientsLockObj();
	            	int clientCount = 0;
	            	int clientCountTotal = 0;
	            	long clientRemoveTime = 0;
	            	long mediaCasterStreamCount = 0;
	            	long rtpSessionCount = 0;
	            	long httpSessionCount = 0;
	        		long publisherCount = 0;
	        		long lastTouchTime = 0;
	        		int touchTimeout = 0;
		            // The client lock is held while counts are read and the instance may be shut
		            // down, so clients cannot be added or removed mid-decision.
		            appClientLock.writeLock().lock();
		            try
		            {
			            clientCount = appInstance.getClientCount();
			            clientCountTotal = appInstance.getClientCountTotal();
			            clientRemoveTime = ((ApplicationInstance)appInstance).getClientRemoveTime();
			            
						mediaCasterStreamCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
						rtpSessionCount = appInstance.getRTPSessionCount();
			            httpSessionCount = appInstance.getHTTPStreamerSessionCount();
						publisherCount = appInstance.getPublisherCount();
			            lastTouchTime = appInstance.getLastTouchTime();
			            touchTimeout = appInstance.getApplicationInstanceTouchTimeout();
	
						// Example: if the last client left 90000 ms ago and applicationTimeout is
						// 60000, delta is 90000, which is greater than 60000. The instance is then
						// idle if every count below is zero and clientCountTotal is above zero.
						long delta = timeNow - clientRemoveTime;
						long applicationTimeout = appInstance.getApplicationTimeout();
		        	
			        	boolean isIdle = false;
			        	
			        	// no clients online
			        	if (clientCount == 0 &&
			        		// no media caster sessions
			        		mediaCasterStreamCount == 0 &&
			        		// no RTP sessions
			        		rtpSessionCount == 0 &&
		        			// no HTTP streaming sessions
		        			httpSessionCount == 0 &&
			        		// no publishers streaming sessions
		        			publisherCount == 0 &&
			        		// has clients came online and all have gone
		        			clientCountTotal > 0 &&
		        			// timeout > 0
		        			applicationTimeout > 0 && 
		        			// a client has been removed
		        			clientRemoveTime>0 &&
		        			// disconnected longer then timeout
		        			delta > applicationTimeout )
		        		{
		        			isIdle = true;
		        		}
	
			        	// Despite its name, this flag means the touch timeout has passed. For
			        	// example, with lastTouchTime 10000, timeNow 50000 and touchTimeout 30000,
			        	// the elapsed time of 40000 exceeds 30000. A negative lastTouchTime also
			        	// counts as expired.
			        	boolean touched = false;
			        	// no touch recorded, or the last touch is older than the touch timeout
			        	if (lastTouchTime<0 || (timeNow-lastTouchTime)>touchTimeout)
			        		touched = true;
			        		
			        	if (isIdle && touched)
			        	{
			        		// Called while both the application write lock and the client write
			        		// lock are held, and it takes the application write lock again inside.
			        		shutdownInstance(appInstance, false);
			        		disposed = true;
			        	}
		            }
		            catch(Exception e)
		            {
	            		WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 87 - 43)+e.toString());
		            }
		            finally
		            {
		            	appClientLock.writeLock().unlock();
		            }
	    		}
    		}
    		catch (Exception e)
    		{
        		WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(-10 - -11, "")+e.toString());
    		}
    		finally
    		{
        		appLock.writeLock().unlock();
    		}
    		
    		// The instance's own watchdog runs outside both locks and only for instances that were
    		// not just disposed of.
    		if (appInstance != null && !disposed)
    			((ApplicationInstance)appInstance).doWatchdog();
    		VHostUtils.clearLoggingContext();
    	}
    }
    
    public String getApplicationPath()
    {
    	// The directory is created with mkdir, which makes only the last level, so the home path
    	// must already exist. The path is returned even if creation fails.
    	String path = vhost.getHomePath() + FileChunk.toString(-47 - -44, "") + appName;    
    	try
		{
			File file = new File(path );
			if (!file.exists())
				file.mkdir();
		} 
    	catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(-20 - -9, "")+e.toString());
		}
    	return path;
    }

	public String getConfigPath()
	{
		// Uses the application-specific file when it exists and otherwise falls back to a path
		// directly under the home path. It only checks existence and never creates anything.
		String path = vhost.getHomePath() + Base64.getChars("", 96 + 61) + appName + FileChunk.toString(379 / 72, "");
		
		if (!new File(path).exists())
		{
			path = vhost.getHomePath() + FileChunk.toString(266 / 47, "");
		}

		return path;
	}
    
    public boolean isAppInstanceLoaded(String appInstanceName)
    {
    	boolean res = false;
    	WMSReadWriteLock appLock = vhost.getApplicationLock();
        appLock.readLock().lock();
        try
        {
        	// Unlike getAppInstance, the name is not passed through fixName here, so the caller
        	// must supply the normalized form.
        	res = appInstances.containsKey(appInstanceName);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(504 / 122, "")+e.toString());
        }
    	finally
    	{
    		appLock.readLock().unlock();
    	}
    	return res;
    }
    
    /**
     * Returns the existing instance or builds one under the write lock. It returns null only if
     * construction itself throws. Any later failure is logged and the half-started instance stays
     * in the map and is returned.
     */
    public IApplicationInstance getAppInstance(String appInstanceName)
    {
    	appInstanceName = ApplicationInstance.fixName(appInstanceName);
    	IApplicationInstance appInstance = null;

    	WMSReadWriteLock appLock = vhost.getApplicationLock();
        appLock.writeLock().lock();
        try
        {
        	appInstance = appInstances.get(appInstanceName);
            if(appInstance == null)
            {
                appInstance = new ApplicationInstance(appInstanceName, this);
                // The instance is stored before any setup runs, so it is already in the map when
                // init, the start hooks and listeners execute.
                appInstances.put(appInstanceName, appInstance);
                
                // Setup context level logging
                WMSLoggerFactory.initContextLogging(appInstance);
                // One connection notifier per instance forwards its connection events into this
                // application's counters.
                ConnectionNotifier cNotifier = new ConnectionNotifier(this);
				appInstance.getConnectionCounter().addConnectionListener(cNotifier);
				// A separate notifier is attached for each of the 20 license indexes of the new
				// instance.
				for(int i=0; i<licenseCounters.length; i++) 
				{
					LicenseNotifier lNotifier = new LicenseNotifier(this);
					((ApplicationInstance)appInstance).getLicenseCounter(i).addLicenseListener(lNotifier);
				}
				((ApplicationInstance)appInstance).init();
				// Start order: init, then the modules' onAppStart, then create listeners, then the
				// module-load notification.
				appInstance.getModFunctions().onAppStart(appInstance);
                notifyApplicationInstanceCreate(appInstance);
                ((ApplicationInstance)appInstance).notifyModuleLoadAll();
                
            	WMSLoggerFactory.getLoggerObj(appInstance).info(getName()+""+appInstanceName, null, FileChunk.toString(36 - 61, ""), "", 200, appInstanceName); 
            }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 1 + 116)+e.toString());
        }
        finally
        {
            appLock.writeLock().unlock();
        }
    	
    	return appInstance;
    }

	public String getName()
	{
		return appName;
	}
	
	public void setName(String name)
	{
		this.appName = name;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized(appInstanceNotifiers)
		{
			appInstanceNotifiers.add(listener);
		}
	}

	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized(appInstanceNotifiers)
		{
			appInstanceNotifiers.remove(listener);
		}
	}
	
	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		// Listeners are called on a copy outside the synchronized block, so a listener may add or
		// remove listeners during the callback.
		ArrayList<IApplicationInstanceNotify> notifiers = null;
		synchronized(appInstanceNotifiers)
		{
			notifiers = new ArrayList<IApplicationInstanceNotify>(appInstanceNotifiers);
		}
		
		for(IApplicationInstanceNotify notifier : notifiers)
		{
			notifier.onApplicationInstanceCreate(appInstance);
		}
	}

	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> notifiers = null;
		synchronized(appInstanceNotifiers)
		{
			notifiers = new ArrayList<IApplicationInstanceNotify>(appInstanceNotifiers);
		}
		
		for(IApplicationInstanceNotify notifier : notifiers)
		{
			notifier.onApplicationInstanceDestroy(appInstance);
		}
	}
	
	/**
	 * Snapshots the instances under the read lock and then asks each one, outside the lock, to add
	 * its figures into the shared total. The same counter object is returned each time.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		boolean debug = false;
		List<ApplicationInstance> instances = null;
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
        appLock.readLock().lock();
        try
        {
        	// Raw copy of the map values; every value must be an ApplicationInstance, or the loop
        	// below throws ClassCastException.
        	instances = new ArrayList(appInstances.values());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 117 + 7)+e.toString());
        }
        finally
        {
        	appLock.readLock().unlock();
        }
        
        if (instances != null)
        {
        	// debug is a local constant set to false, so these log lines do not run.
        	if (debug)
        		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(89 + 59, "")+instances.size());
	        for (ApplicationInstance instance : instances)
	        {
	        	if (debug)
	        		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(357 / 94, "")+instance.getName());
	        	instance.addIOPerformance(ioPerformance);
	        }
        }

		return ioPerformance;
	}

	
	/**
	 * Same as the no-argument form but for one of the eight indexed totals; idx must be 0 to 7.
	 */
	public IOPerformanceCounter updateIOPerformance(int idx)
	{
		List<ApplicationInstance> instances = null;
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
        try
        {
        	instances = new ArrayList(appInstances.values());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 1242 / 183)+e.toString());
        }
        finally
        {
        	appLock.readLock().unlock();
        }
        
        if (instances != null)
        {
	        for (ApplicationInstance instance : instances)
	        {
	        	instance.addIOPerformance(idx, ioPerformances[idx]);
	        }
        }
		
		return ioPerformances[idx];
	}

	/**
	 * Refreshes the total and snapshots it by cloning. It then hands the new and previous
	 * snapshots to the caller's counter and keeps the new one as the previous for the next call.
	 * On the first call the previous snapshot passed is null.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter counter)
	{
		updateIOPerformance();
		IOPerformanceCounter newCounter = ioPerformance.clone();
		counter.addDifference(newCounter, lastIOPerformance);
		lastIOPerformance = newCounter;
		return ioPerformance;
	}

	/**
	 * Indexed version of the method above; each index keeps its own previous snapshot in
	 * lastIOPerformances.
	 */
	public IOPerformanceCounter addIOPerformance(int idx, IOPerformanceCounter counter)
	{
		updateIOPerformance(idx);
		IOPerformanceCounter newCounter = ioPerformances[idx].clone();
		counter.addDifference(newCounter, lastIOPerformances[idx]);
		lastIOPerformances[idx] = newCounter;
		return ioPerformances[idx];
	}
	
	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
    	return connectionCounter;
	}
	
	/**
	 * streamID must be 0 to 7; any other value throws.
	 */
	public ConnectionCounterSimple getConnectionCounter(int streamID)
	{
		return connectionCounters[streamID];
	}
	
	public IConnectionValidator getConnectionValidator()
	{
    	return connectionValidator;
	}
	
	
	public ILicenseValidator getLicenseValidator()
	{
    	return licenseValidator;
	}
	
	public String getDateStarted()
	{
		return timer.getDateString();
	}

	public String getTimeRunning()
	{
		return timer.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return timer.getTimeSeconds();
	}
	
	public void updateLoggingDuration()
	{
		// Divides timer.getTime() by 1000.0, so 90500 becomes 90.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-4 - -62, ""), new Double(timer.getTime()/1000.0));
	}
	
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int streamID)
	{
		return ioPerformances[streamID];
	}
	
	public String readAppConfig(String section)
	{
		// Reads and writes the whole file at getConfigPath, which may be the shared fallback path
		// rather than an application-specific one.
		return Server.readXMLConfig(getConfigPath());
	}

	public boolean writeAppConfig(String section, String configString)
	{
		return Server.writeXMLConfig(getConfigPath(), configString);
	}

	public LicenseCounter getLicenseCounter(int id)
	{
		// Ids of 20 or more return null; a negative id still throws.
		if (id < licenseCounters.length)
			return licenseCounters[id];
		return null;
	}
	
	/**
	 * The caller's array is passed to each instance in turn, so all loaded instances contribute to
	 * the same array.
	 */
	public void getProtocolUsage(boolean[] used) 
	{
		List<IApplicationInstance> instances = new ArrayList<IApplicationInstance>();
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
        appLock.readLock().lock();
        try
        {
        	instances.addAll(appInstances.values());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.getChars("", 121 + 70)+e.toString());
        }
        finally
        {
        	appLock.readLock().unlock();
        }
        
    	for (IApplicationInstance instance : instances)
    	{
			if (instance == null)
				continue;
			
        	instance.getProtocolUsage(used);
    	}
	}
	
	/**
	 * Transforms the key array in place and passes it to the virtual host's connection validator,
	 * so the caller's array is changed after the call.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application application = null;
	    
		public ConnectionValidator(Application ai)
		{
			application = ai;
		}

		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder ch, byte[] key)
	    {
	        byte[] keyx = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(184 / 43, ""))).toByteArray();
	        for(int i=0; i<key.length; i++)
	        {
	        	// Each byte is XORed with a key byte starting at offset 8 and wrapping. For
	        	// example, with a 5-byte keyx, i=0 uses keyx[3] because 8 mod 5 is 3, and i=3 uses
	        	// keyx[1] because 11 mod 5 is 1.
	        	key[i] ^= keyx[(i+8)%keyx.length];
	        }
			// The cast requires the vhost passed to the constructor to be a VHost.
			return ((VHost)application.vhost).getConnectionValidator().validateConnection(counter, ch, key);
	    }
	}
	
	/**
	 * Same in-place transform as ConnectionValidator, but delegating to the virtual host's license
	 * validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application application = null;
	    
		public LicenseValidator(Application ai)
		{
			application = ai;
		}

		public boolean validateLicense(LicenseCounter counter, LicenseHolder lh, byte[] key)
	    {
	        byte[] keyx = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 23 * 21))).toByteArray();
	        for(int i=0; i<key.length; i++)
	        {
	        	key[i] ^= keyx[(i+8)%keyx.length];
	        }
			return ((VHost)application.vhost).getLicenseValidator().validateLicense(counter, lh, key);
	    }
	}
	
	/**
	 * Forwards one instance's connection events into the application total and into the per-type
	 * counter. After each event it checks the byte array that the total counter received.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application application = null;
		private byte[] keyCheck = null;
		
		public ConnectionNotifier(Application ai)
    	{
    		application = ai;
    		
    		// The expected value is a copy of ModuleConnect.lc XORed with offset 11, while
    		// checkKey applies offset 8. The check passes only if the counter's handling of the
    		// array and the offset-8 XOR together yield this value.
    		keyCheck = new byte[ModuleConnect.lc.length];
    		System.arraycopy(ModuleConnect.lc, 0, keyCheck, 0, ModuleConnect.lc.length);
    		byte[] keyx = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(67 + 112, ""))).toByteArray();
    		for(int i=0; i<keyCheck.length; i++)
    			keyCheck[i] ^= keyx[(i+11)%keyx.length];
    	}
		
		/**
		 * Transforms the given array in place and compares it byte by byte with keyCheck. The
		 * first mismatch logs both bytes and ends the process with System.exit(1).
		 */
		private final void checkKey(byte[] key)
		{
			byte[] keyx = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", -39 - -25))).toByteArray();
	        for(int i=0; i<ModuleConnect.lc.length; i++)
	        {
	        	key[i] ^= keyx[(i+8)%keyx.length];
	        	if (key[i] != keyCheck[i])
	        	{
        			WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 71 - 11)+key[i]+""+keyCheck[i]);
	        		System.exit(1);
	        	}
	        }   	
		}

		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder ch, java.util.Date timeConnected, long bytesRead)
		{
			// Each event works on a fresh copy of keyCheck, so the stored value is never changed
			// by a counter.
			byte[] keyx = new byte[ModuleConnect.lc.length];
    		System.arraycopy(keyCheck, 0, keyx, 0, ModuleConnect.lc.length);
			application.connectionCounter.incrementAccept(ch, timeConnected, bytesRead, keyx);
			// The holder's connection type selects the per-type counter and must be 0 to 7.
			connectionCounters[ch.getConnectionType()].incrementAccept(ch, timeConnected, bytesRead);
			checkKey(keyx);
		}
	
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder ch, int code, java.util.Date timeConnected, long bytesRead)
		{
			byte[] keyx = new byte[ModuleConnect.lc.length];
    		System.arraycopy(keyCheck, 0, keyx, 0, ModuleConnect.lc.length);
			application.connectionCounter.incrementReject(ch, code, timeConnected, bytesRead, keyx);
			connectionCounters[ch.getConnectionType()].incrementReject(ch, code, timeConnected, bytesRead);
			checkKey(keyx);
		}
	
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder ch, boolean success, java.util.Date timeConnected, long bytesRead)
		{
			byte[] keyx = new byte[ModuleConnect.lc.length];
    		System.arraycopy(keyCheck, 0, keyx, 0, ModuleConnect.lc.length);
			application.connectionCounter.decrement(ch, success, timeConnected, bytesRead, keyx);
			connectionCounters[ch.getConnectionType()].decrement(ch, success, timeConnected, bytesRead);
			checkKey(keyx);
		}
	}

	
	/**
	 * License counterpart of ConnectionNotifier. Events go to this application's counter at the
	 * event counter's license type index, and the same copy-then-check sequence follows.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application application = null;
		private byte[] keyCheck = null;
		
		public LicenseNotifier(Application ai)
    	{
    		application = ai;
    		
    		keyCheck = new byte[ModuleConnect.lc.length];
    		System.arraycopy(ModuleConnect.lc, 0, keyCheck, 0, ModuleConnect.lc.length);
    		byte[] keyx = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 33 * 51))).toByteArray();
    		for(int i=0; i<keyCheck.length; i++)
    			keyCheck[i] ^= keyx[(i+11)%keyx.length];
    	}
		
		private final void checkKey(byte[] key)
		{
			byte[] keyx = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(1116 / 200, ""))).toByteArray();
	        for(int i=0; i<ModuleConnect.lc.length; i++)
	        {
	        	key[i] ^= keyx[(i+8)%keyx.length];
	        	if (key[i] != keyCheck[i])
	        	{
        			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(5 * 21, "")+key[i]+""+keyCheck[i]);
	        		System.exit(1);
	        	}
	        }   	
		}
		
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder lh, java.util.Date timeConnected, long bytesRead)
		{
			byte[] keyx = new byte[ModuleConnect.lc.length];
    		System.arraycopy(keyCheck, 0, keyx, 0, ModuleConnect.lc.length);
			// getLicenseType must be below 20 to index licenseCounters.
			application.licenseCounters[counter.getLicenseType()].incrementAccept(lh, timeConnected, bytesRead, keyx);
			checkKey(keyx);
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder lh, int code, java.util.Date timeConnected, long bytesRead)
		{
			byte[] keyx = new byte[ModuleConnect.lc.length];
    		System.arraycopy(keyCheck, 0, keyx, 0, ModuleConnect.lc.length);
			application.licenseCounters[counter.getLicenseType()].incrementReject(lh, code, timeConnected, bytesRead, keyx);
			checkKey(keyx);
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder lh, boolean success, java.util.Date timeConnected, long bytesRead)
		{
			byte[] keyx = new byte[ModuleConnect.lc.length];
    		System.arraycopy(keyCheck, 0, keyx, 0, ModuleConnect.lc.length);
			application.licenseCounters[counter.getLicenseType()].decrement(lh, success, timeConnected, bytesRead, keyx);
			checkKey(keyx);
		}
	}

}
