/*
 * Watches the stream storage folder of selected application instances and keeps one media-caster
 * stream running for each matching file in it. When the server initializes, onServerInit reads
 * server properties, resolves each listed entry to an application instance under the vhost's
 * application write lock, and wraps it in a StartupStreamsAppInstance keyed by vhost name plus
 * context. A daemon StartupStreamsMonitorThread then calls run() on every wrapper at the
 * configured frequency. Each pass marks known files untouched, rescans the folder, starts streams
 * for new files and stops streams whose files are gone. The appInstances map is filled before the
 * thread starts and is not changed afterwards, so the thread only reads it.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * Per-instance worker state. files maps a path relative to the storage folder to its tracking
	 * entry, and the other fields are passed to every stream it starts.
	 */
	class StartupStreamsAppInstance
	{
		String instanceName = "";
		Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		IApplicationInstance appInstance = null;
		String streamPrefix = FileChunk.toString(8 + 5, "");
		String mediaCasterType = Base64.getChars("", -12 - -30);
		String[] extensionFilter = new String[0];
		String extensionFilterText = FileChunk.toString(283 / 60, "");

		public StartupStreamsAppInstance(String name, IApplicationInstance appInstance)
		{
			this.instanceName = name;
			this.appInstance = appInstance;
		}

		/**
		 * Each instance property overrides the value a setter stored earlier, and the current
		 * field value is the fallback when the property is absent. Call this after the setters,
		 * because text given to setExtensionFilter(String) is only parsed here.
		 */
		public void init()
		{
			WMSProperties props = appInstance.getProperties();
			streamPrefix = props.getPropertyStr(Base64.getChars("", 17 * 17), streamPrefix);
			mediaCasterType = props.getPropertyStr(Base64.getChars("", 13 * 59), mediaCasterType);
			extensionFilterText = props.getPropertyStr(FileChunk.toString(23 * 59, ""), extensionFilterText);
			parseExtensionFilter();
			
        	String storageDir = appInstance.getStreamStoragePath();
        	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.toString(61 * 63, "") + this.instanceName + FileChunk.toString(406 / 101, "") + storageDir);
		}
		
		/**
		 * Pieces are trimmed and empty ones dropped, so pieces " mp4 " and "" give ["mp4"]. An
		 * empty result leaves a zero-length filter, which makes scanDirectory skip every file.
		 */
		private final void parseExtensionFilter()
		{
			String[] exts = extensionFilterText.split(Base64.getChars("", 19 * 5));			
			List<String> list = new ArrayList<String>();
			for(int i=0; i<exts.length; i++)
			{
				String ext = exts[i].trim();
				if(ext.length()>0)
					list.add(ext);
			}
			
			if(list.size() > 0)
			{
				extensionFilter = new String[list.size()];
				int i=0;
				for(String ext : list)
				{
					extensionFilter[i++] = ext;
				}
			}
			else
			{
				extensionFilter = new String[0];				
			}
		}
		
		/**
		 * First half of a mark-and-sweep: any entry that scanDirectory does not re-mark is treated
		 * as removed.
		 */
		private final void markAllUntouched()
		{
			for(StartupStreamsFile info : files.values())
			{
				info.setTouched(false);
			}
		}
		
		/**
		 * Must run after scanDirectory and before startNewStreams. New entries are created
		 * untouched, so collecting later would report them as removed on the same pass.
		 */
		private final List<String> collectUntouchedFiles()
		{
			List<String> list = new ArrayList<String>();
			for(StartupStreamsFile info : files.values())
			{
				if(!info.isTouched())
					list.add(info.getFileName());
			}
			return list;
		}
		
		/**
		 * Recurses depth-first, with path holding the relative prefix of dir. Known files are
		 * marked touched and unknown ones are appended to list. An exception ends this folder's
		 * loop silently, and files not yet reached stay untouched, so the sweep in run() treats
		 * them as removed.
		 */
		private final void scanDirectory(File dir, String path, List<String> list)
		{
    		try
    		{
    			// build list of entries in this folder
    			File[] listFiles=null;
    			try
    			{
    				// listFiles returns null when the folder cannot be read, and the null check
    				// below treats that as an empty folder.
    				listFiles = dir.listFiles();
    			}
    			catch(Exception e)
    			{
    				
    			}
    			
    			// process all of the entries in that folder
    			if (listFiles != null)
    			{
					for(int i=0; i<listFiles.length; i++)
					{    							
						File entry = listFiles[i];
						
						String fileName = entry.getName();
						
						if (fileName.equals("") || fileName.equals(FileChunk.toString(978 / 188, "")))
							continue;
						
						if (entry.isDirectory())
						{
							String newPath = path;
							if (newPath.length() > 0)
								newPath += "";
							
							newPath += fileName;
							scanDirectory(entry, newPath, list);
						}
						else if (entry.isFile())
						{
							int j=0;
							// j stops at the first suffix that matches, ignoring case. With filter
							// ["mp4"], "Clip.MP4" stops at j=0, while "a.txt" ends with j=1, equal
							// to the length, and is skipped.
							for(j=0; j<extensionFilter.length; j++)
							{
								if(fileName.toLowerCase().endsWith(extensionFilter[j].toLowerCase()))
									break;
							}

							if(j == extensionFilter.length)
								continue;
							
							// The path-qualified name is the map key, so it has to match the keys
							// that startNewStreams stored.
							if (path.length() > 0)
							{
								fileName = path + "" + fileName;
							}
							
							StartupStreamsFile st = files.get(fileName);
							if(st != null)
							{
								st.setTouched(true);
							}
							else
							{
								list.add(fileName);
							}					  		    						
						}
					}
    			}
    		}
    		catch (Exception ex)
    		{
    			
    		}
		}
		
		/**
		 * Each file is put in the map before its stream is started. A start that fails is still
		 * tracked, is marked touched on later passes, and so is not retried until the file
		 * disappears and returns.
		 */
		private final void startNewStreams(List<String> list)
		{
			for(String fileName : list)
			{
				StartupStreamsFile st = new StartupStreamsFile(fileName);
				files.put(fileName, st);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.getChars("", 57 - 36) + instanceName + FileChunk.toString(27 - 61, "") + fileName);
				try
				{
					appInstance.startMediaCasterStream(fileName, streamPrefix, mediaCasterType);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.getChars("", 51 + 49) + instanceName + "" + fileName + Base64.getChars("", 27 * 11) + e.toString());
				}
			}			
		}

		/**
		 * The map entry is removed before stopping, so a failed stop is only logged and the file
		 * is no longer tracked.
		 */
		private final void stopRemovedStreams(List<String> list)
		{
			for(String fileName : list)
			{
				files.remove(fileName);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.toString(-7 - -5, "") + instanceName + FileChunk.toString(645 / 164, "") + fileName);
				try
				{
					appInstance.stopMediaCasterStream(fileName);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.toString(1090 / 221, "") + instanceName + "" + fileName + Base64.getChars("", 63 * 39) + e.toString());
				}
			}						
		}	

		/**
		 * A null or missing storage path skips the whole pass, leaving the map and running streams
		 * unchanged. Any exception is logged and the monitor thread keeps going.
		 */
		public void run()
		{
        	try
        	{
	        	String storageDir = appInstance.getStreamStoragePath();
	            if (storageDir != null)
	            {
	                    File baseDir = new File(storageDir); 
	                    if (baseDir.exists())
	                    {
	                    	markAllUntouched();
	                    	
	            			List<String> newFileList = new ArrayList<String>();
	                		scanDirectory(baseDir, "", newFileList);
	                        
	                		// Collected before startNewStreams adds the new entries, which are
	                		// created untouched.
	                		List<String> stItems = collectUntouchedFiles();
	            			
	                        startNewStreams(newFileList);	                        
	                        stopRemovedStreams(stItems);	
	                    }
	            }  
        	}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.toString(1005 / 150, "") + this.instanceName + FileChunk.toString(-9 - 42, "") + e.toString());
        	}
		}
		
		public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter()
		{
			return extensionFilter;
		}

		public void setExtensionFilter(String[] extensionFilter)
		{
			this.extensionFilter = extensionFilter;
		}
		
		/**
		 * Only stores the text; it takes effect at the next init(). The array overload instead
		 * replaces the filter at once.
		 */
		public void setExtensionFilter(String filter)
		{
			extensionFilterText = filter;
		}
	}
	
	/**
	 * Tracking entry for one streamed file. The touched flag is reset and set again on each scan
	 * pass.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;

		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}

		public boolean isTouched()
		{
			return touched;
		}

		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}

		public String getFileName()
		{
			return fileName;
		}
	}
	
	/**
	 * Wakes every sleepInterval ms and runs all workers once monitorFrequency ms have passed since
	 * the end of the last pass. With the defaults, passes start about 1000 to 1250 ms apart, plus
	 * scan time.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		long lastRunTime = -1;
		boolean running = true;
		
		/**
		 * Only clears the flag under this thread's monitor and does not interrupt. The loop exits
		 * at its next check, after any current pass or one sleep.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
		}

		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}

		@Override
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.getChars("", 65 + 4));
			while (true)
			{
				// quit if a shutdown was requested
				synchronized(this)
				{
					if(!running)
						break;
				}
				
				// check if any of the workers are due to run
				long currentTime = System.currentTimeMillis();
				// lastRunTime starts at -1, so the first pass runs immediately.
				if (lastRunTime < 0 || (currentTime - lastRunTime) >= monitorFrequency)
				{
					for (Iterator<StartupStreamsAppInstance> iterator = appInstances.values().iterator(); iterator.hasNext();)
					{
						StartupStreamsAppInstance w = iterator.next();
						// Workers run one after another on this thread, so a slow scan delays
						// every later worker.
						w.run();
					}
					lastRunTime = System.currentTimeMillis();
				}

				// sleep for the interval between worker thread checks
				try
				{
					// quit if a shutdown was requested
					synchronized(this)
					{
						if(!running)
							break;
					}					
					Thread.sleep(sleepInterval);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.toString(82 + 104, "") + e.toString());
				}
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.getChars("", 51 * 7));
		}
	}

	/**
	 * Filled only in onServerInit, before the monitor thread starts.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
	private StartupStreamsMonitorThread monitorThread = null;	
	
	public void onServerCreate(IServer server)
	{
		
	}

	public void onServerConfigLoaded(IServer server)
	{
		
	}

	/**
	 * Builds one worker per resolvable entry of the vhost list property, then starts the monitor
	 * thread if any worker exists.
	 */
	public void onServerInit(IServer server)
	{
        WMSProperties serverProps = server.getProperties();
    	
        WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.toString(314 / 58, ""));		
        
		String vhostList = "";
		int frequency = 1000;
		String defaultStreamPrefix = Base64.getChars("", -7 - -50);
		String defaultMediaCasterType = Base64.getChars("", 994 / 145);
		String defaultExtFilter = Base64.getChars("", 11 * 3);
		
		String streamPrefix = defaultStreamPrefix;
		String mediaCasterType = defaultMediaCasterType;
		String extFilter = defaultExtFilter;
		
		vhostList = serverProps.getPropertyStr(Base64.getChars("", 23 + 82), vhostList);
        // Used as milliseconds, because the thread compares it with differences of
        // System.currentTimeMillis.
        frequency = serverProps.getPropertyInt(FileChunk.toString(40 - -13, ""), frequency);
        
        // These server-level values become each worker's defaults, which init() may override from
        // instance properties.
        streamPrefix = serverProps.getPropertyStr(FileChunk.toString(19 * 51, ""), defaultStreamPrefix);
        mediaCasterType = serverProps.getPropertyStr(FileChunk.toString(5 - -41, ""), defaultMediaCasterType);
        extFilter = serverProps.getPropertyStr(FileChunk.toString(330 / 72, ""), defaultExtFilter);

		// Guards against a property lookup returning null, so the length check below cannot fail.
		if (vhostList == null)
			vhostList = "";

		// trim whitespace and split the list into items, one worker per item
		if (vhostList.length() > 0)
		{
			String[] items = vhostList.trim().split(FileChunk.toString(103 + 7, ""));

			for (int i = 0; i < items.length; i++)
			{
				String item = items[i].trim();

				if (item.length() > 0)
				{
					String fullItemName = item;
					String instanceNameStr = Base64.getChars("", 39 - 4);
					String appNameStr = FileChunk.toString(-36 - -3, "");

					// When the marker is found, the text before it becomes the vhost name and the
					// rest continues as the application part; otherwise the defaults are kept.
					int appNameIdx = item.indexOf("");
					if (appNameIdx >= 0)
					{
						appNameStr = item.substring(0, appNameIdx);
						item = item.substring(appNameIdx + 1);
					}
					
					int instanceNameIdx = item.indexOf("");
					if (instanceNameIdx >= 0)
					{
						instanceNameStr = item.substring(instanceNameIdx + 1);
						item = item.substring(0, instanceNameIdx);
					}					

					IApplicationInstance appInstance = null;
					
					IVHost vhost = VHostSingleton.getInstance(appNameStr);
					if (vhost == null)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.getChars("", -37 - -46) + appNameStr);
					}
					else
					{
						WMSReadWriteLock objLock = vhost.getApplicationLock();
						// The write lock covers both the application and the instance lookup;
						// finally releases it even when a lookup throws.
						objLock.writeLock().lock();
						try
						{
							IApplication app = vhost.getApplication(item);
							if (app != null)
							{
								appInstance = app.getAppInstance(instanceNameStr);
								if (appInstance != null)
								{
									// The application timeout of the resolved instance is set to
									// zero before it is handed to a worker.
									appInstance.setApplicationTimeout(0);
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.toString(-40 - -33, "") + item + FileChunk.toString(56 + 42, ""));
							}
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.toString(-58 - 62, "") + ex.toString());
						}
						finally
						{
							objLock.writeLock().unlock();
						}
					}
					
					// appInstance can be non-null only when vhost was found, so vhost is set in
					// the else branch.
					if (appInstance == null)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.toString(415 / 123, "") + fullItemName + "" + instanceNameStr);
					}
					else
					{
						// An entry that resolves to an existing key replaces the earlier worker in
						// the map.
						String key = vhost.getName() + "" + appInstance.getContextStr();
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.getChars("", 492 / 155) + key);
						StartupStreamsAppInstance wi = new StartupStreamsAppInstance(key,appInstance);
						wi.setMediaCasterType(mediaCasterType);
						wi.setStreamPrefix(streamPrefix);
						wi.setExtensionFilter(extFilter);
						// Runs after the setters so that instance properties and the filter text
						// apply on top of the server values.
						wi.init();
						appInstances.put(key, wi);
					}
				}
			}

			if (appInstances.size() > 0)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.toString(593 / 130, ""));
				monitorThread = new StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(frequency);
				monitorThread.setName(Base64.getChars("", 13 * 45));
				// As a daemon, the monitor thread does not keep the JVM alive on exit.
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.getChars("", 83 + 56));
		}
	}

	/**
	 * Signals the thread and drops the reference without joining it. Streams already started are
	 * not stopped here.
	 */
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.getChars("", 45 * 5));
		if(monitorThread!=null)
		{
			monitorThread.stopRunning();
			monitorThread = null;
		}
	}

	public void onServerShutdownComplete(IServer server)
	{

	}
}
