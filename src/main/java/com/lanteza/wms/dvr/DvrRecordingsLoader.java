/*
 * Scans the DVR storage location for containers whose names end in a numeric version, groups those
 * versions by base stream name, and passes each wanted version's manifest to the stream version
 * handler. init must run first, because every later step reads the stream name, application
 * instance, handler, storage directory and file-system class that it copies from the stream
 * manager. loadArchivedRecordings drives the work: discoverStreams builds a sorted
 * name-to-versions map and renames folders that fail its checks, then loadStreamVersions loads
 * manifests and, once stores exist, lets the handler pick the recording and default playing
 * stores. Subclasses can narrow loading by overriding shouldLoadStream and
 * shouldLoadStreamVersion.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{

	private static final Class<DvrRecordingsLoader> loggerClass = DvrRecordingsLoader.class;
	
	protected String streamName;
	protected IDvrStreamManager dvrMgr;
	protected IApplicationInstance appInstance;
	protected IDvrStreamVersionHandler streamVersionHandler;
	protected String dvrStorageDir;
	protected String fileSystemClass;
	

	
	public DvrRecordingsLoader()
	{ 
	}
	
	@Override
	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;
		this.streamName = dvrMgr.getStreamBaseName();
		this.appInstance = dvrMgr.getApplicationInstance();
		this.streamVersionHandler = dvrMgr.getStreamVersionHandler();
		this.dvrStorageDir = dvrMgr.getDvrStorageDir();
		this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}
	
	
	public void loadArchivedRecordings()
	{
		
		// A missing storage location only logs a warning; discovery still runs afterwards.
		if(!doesStorageLocationExists())
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 107 + 28), Base64.getChars("", 1054 / 237), appInstance.getContextStr(), getDvrStorageDirectory()));
		
		// The map is a TreeMap of TreeSets, so base names are visited in sorted order and each set
		// lists its versions in ascending order.
		Map<String, SortedSet<Integer>> streamsMap = discoverStreams();
		
		Iterator<Map.Entry<String, SortedSet<Integer>>> itr = streamsMap.entrySet().iterator();
		while(itr.hasNext())
		{
			Map.Entry<String, SortedSet<Integer>> entry = itr.next();
			
			// base stream name to a set of the versions
			String streamName = entry.getKey();
			SortedSet<Integer> versions = entry.getValue();
			
			// is this stream wanted?
			if(!shouldLoadStream(streamName, versions))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 329 / 58), Base64.getChars("", 8 + 62), appInstance.getContextStr(), streamName));
				continue;
			}
			
			// Versions are loaded under the streamName field set by init; the local streamName
			// above only feeds the filter and the log message.
			loadStreamVersions(versions); 
		}
		
	}
	
	/**
	 * Builds a file system rooted at the storage directory with an empty sub-path and checks that
	 * root; if the factory returns null, the location counts as not existing.
	 */
	protected boolean doesStorageLocationExists()
	{
		// get file system
		IDvrFileSystem fs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
		
		if(fs == null)
			return false;

		boolean exists = fs.exists("");

		return exists;
	}

	/**
	 * Walks the versions in ascending order, loading each version's manifest and passing it to the
	 * handler; versions that are filtered out or have no manifest are logged and skipped.
	 * Afterwards, only if the manager already holds at least one store and a handler is set, the
	 * handler chooses the stores.
	 */
	protected void loadStreamVersions(SortedSet<Integer> versions)
	{
		
		IDvrStreamVersionHandler versionHandler = getStreamVersionHandler();
		Iterator<Integer> versionItr = versions.iterator();
		
		while(versionItr.hasNext())
		{
			Integer version = versionItr.next();
			// is this stream version wanted?
			if(!shouldLoadStreamVersion(streamName, version, versions))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 57 * 45), Base64.getChars("", 41 * 57), appInstance.getContextStr(), streamName, version));
				continue;
			}
			
			String streamVersion = streamName + ""+version;
			DvrManifestHolder manifest = loadManifest(streamVersion);
			if(manifest == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(839 / 240, ""), FileChunk.toString(57 * 51, ""), appInstance.getContextStr(), streamName, version));
				continue;
			}
			
			// With no handler the manifest is still loaded but then dropped.
			if(versionHandler != null)
				versionHandler.handleArchivedStream(dvrMgr, streamName, streamVersion, versions, manifest);
		}
		
		if(!dvrMgr.getStreamStores().isEmpty())
		{
			
			if(versionHandler != null)
			{
				// When recording is allowed, the chosen existing store becomes both the recording
				// store and the default streaming store.
				if(dvrMgr.canRecord())
				{					
					IDvrStreamStore recordingStore = versionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
					if(recordingStore != null)
					{
						dvrMgr.setRecordingStreamStore(recordingStore);
						dvrMgr.setDefaultStreamingStore(recordingStore);
					}
				}
				
				// The play choice runs after the recording choice, so a non-null result here
				// replaces the default streaming store that was just set for recording.
				IDvrStreamStore defaultPlayStore = versionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
				if(defaultPlayStore != null)
				{
					dvrMgr.setDefaultStreamingStore(defaultPlayStore);
				}
			} 
			
		}
	}

	/**
	 * Determine whether an archived stream (all versions) should load. Default implementation always returns true
	 * @param baseStreamName base stream name without any version information
	 * @param versions SortedSet of found versions (Integers)
	 * @return true to load all versions for the stream. False to not load the stream
	 */
	public boolean shouldLoadStream(String baseStreamName, SortedSet<Integer> versions)
	{
		return true;
	}
	
	/**
	 * Determine whether an archived stream version should load. Default implementation always returns true
	 * @param baseStreamName base stream name without any version information
	 * @param version version Integer
	 * @param allVersions All found versions (Integers)
	 * @return true to load the stream. False to not load the stream
	 */
	public boolean shouldLoadStreamVersion(String baseStreamName, Integer version, SortedSet<Integer> allVersions)
	{
		return true;
	}
	
	/**
	 * Discover all DVR streams with the app's DVR storage location
	 * @return Map<String,SortedSet<Integer>> from a version-less stream name to a sorted set of version Integers
	 */
	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> rc = new TreeMap<String, SortedSet<Integer>>();
		String contextStr = appInstance.getContextStr();
		
		IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), contextStr);
		// An empty or null listing returns the empty map rather than null.
		String files[] = dvrFileSystem.listContainers();
		if(files == null || files.length == 0)
			return rc;
		
		for (String file : files)
		{
			// first, find anything vaguely similar
			if(!isValidStreamStoreName(streamName, file))
				continue;
			
			String baseName = null;
			int version = -1;
			boolean hasError = false;

			// The do-while(false) body runs once, so each failed check can break out to the shared
			// bad-folder handling below with hasError set.
			do {
				// is it a valid stream container?
				if(!dvrFileSystem.doesStreamContainerExist(contextStr + "" + file + "" + FileChunk.toString(-10 - 11, "")))
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.toString(-24 - -64, ""), FileChunk.toString(43 * 17, ""), contextStr, file));
					hasError = true;
					break;
				}
				
				// does it have a version #?
				baseName = DvrStreamManagerUtils.parseVersionedStreamForBase(file);
				if(baseName == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(55 * 19, ""), Base64.getChars("", 507 / 76), contextStr, file));
					hasError = true;
					break;
				}
				
				version = DvrStreamManagerUtils.parseVersionedStreamForVersion(file);
				if(version < 0)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 57 * 25), FileChunk.toString(70 + 89, ""), contextStr, file));
					hasError = true;
					break;
				}
			} while (false);
			
			if(hasError)
			{
				// Rejected folders are renamed aside and left out of the map.
				handleBadDvrFolder(dvrFileSystem, contextStr, file);
				continue;
			}
			
			
			// The first version seen for a base name creates its set; a repeated version adds
			// nothing because the value is a set.
			if(!rc.containsKey(baseName))
				rc.put(baseName, new TreeSet<Integer>());
			rc.get(baseName).add(version);

		}
		
		
		return rc;
	}
	
	/**
	 * Cheap filter applied before the container checks in discoverStreams: the name must start
	 * with the target stream name and its trailing part must match a pattern.
	 */
	protected boolean isValidStreamStoreName(String targetStreamName, String inStreamName)
	{
		if(!inStreamName.startsWith(targetStreamName+""))
			return false;
		
		// has version number?
		int versionPeriodPos = inStreamName.lastIndexOf("");
		if(versionPeriodPos == -1)
			return false;
		
		// version is all digits?
		String version = inStreamName.substring(versionPeriodPos+1);
		if(version.matches(Base64.getChars("", 51 * 33)))
			return true;

		return false;
	}
	
	/**
	 * If the rename fails, the failure is only logged and the folder stays in place.
	 */
	protected void handleBadDvrFolder(IDvrFileSystem fileSystem, String contextStr, String file)
	{
		String newPath = determineNewBadFolderName(fileSystem, file);
		
		WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.toString(278 / 88, ""), FileChunk.toString(107 - 78, ""), contextStr, file, newPath));
		boolean b = fileSystem.rename(file, newPath);
		if(!b)
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.toString(116 - 41, ""), Base64.getChars("", -36 - -1), contextStr, file, newPath));
	}
	
	/**
	 * Tries the name with one suffix first, then appends a second suffix plus 0, 1, 2 and so on
	 * until exists reports the name free. For example, if the first name and counter 0 are both
	 * taken, it returns the name with 1; the loop has no upper bound.
	 */
	protected String determineNewBadFolderName(IDvrFileSystem fileSystem, String file)
	{
		String newPath = file + Base64.getChars("", 35 * 57);
		
		if(!fileSystem.exists(newPath))
			return newPath;
		
		// append a counter until the name is free
		int x = 0;
		while(true)
		{
			newPath = file + Base64.getChars("", 59 - -34) + x;
			if(!fileSystem.exists(newPath))
				return newPath;
			x++;
		}
	}

	/**
	 * Opens a file system scoped to the context string, the separator and then the versioned
	 * stream name, and parses its primary manifest; null means no manifest was retrieved.
	 */
	private final DvrManifestHolder loadManifest(String streamVersion)
	{
		IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInstance.getContextStr()+IDvrFileSystem.separator+streamVersion);
	
		DvrPrimaryManifestParser parser = new DvrPrimaryManifestParser(appInstance, dvrFileSystem);
		
		DvrManifestHolder manifest = parser.retrieveManifest();
		if(manifest != null)
		{
			manifest.getPropertyBoolean(FileChunk.toString(-12 - -3, ""), false);
			manifest.getPropertyBoolean(FileChunk.toString(495 / 150, ""), false);
		}
		
		return manifest;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	/**
	 * loadStreamVersions reads the handler through the getter, so a handler set after init is the
	 * one it uses.
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}


	/**
	 * The storage directory and file-system class are read each time a file system is created, so
	 * setting them after init affects the next load.
	 */
	public void setDvrStorageDirectory(String dvrStorageDir)
	{
		this.dvrStorageDir = dvrStorageDir;
	}

	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}

	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}

	public String getFileSystemClass()
	{
		return fileSystemClass;
	}

}
