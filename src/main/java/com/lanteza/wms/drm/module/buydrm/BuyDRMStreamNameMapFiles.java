/*
 * A process-wide lazily created registry with one stream name map file per absolute path. It also
 * holds a shared name delimiter. getInstance and the delimiter accessors lock the class, while
 * getMapFile locks only the map.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the stream name map files, one loaded instance per file path.
 */
public class BuyDRMStreamNameMapFiles
{
	private static BuyDRMStreamNameMapFiles instance = null;
	private static String nameDelimeter = "";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static synchronized BuyDRMStreamNameMapFiles getInstance()
	{
		if (instance == null)
			instance = new BuyDRMStreamNameMapFiles();
		return instance;
	}

	public static synchronized String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static synchronized void setNameDelimeter(String delimeter)
	{
		nameDelimeter = delimeter;
	}

	/**
	 * Keying on the absolute path makes relative and absolute spellings of one file share one
	 * object.
	 */
	public BuyDRMStreamNameMapFile getMapFile(File file)
	{
		String path = file.getAbsolutePath();
		// Lookup and insert share one lock, so two threads asking for a new path get the same
		// object.
		synchronized(mapFiles)
		{
			BuyDRMStreamNameMapFile mapFile = mapFiles.get(path);
			if (mapFile == null)
			{
				mapFile = new BuyDRMStreamNameMapFile(file);
				mapFiles.put(path, mapFile);
			}
			return mapFile;
		}
	}
}
