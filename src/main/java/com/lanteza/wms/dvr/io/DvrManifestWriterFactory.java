package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> logClass = DvrManifestWriterFactory.class;

	/**
	 * Set the manifest writer class to use.
	 * 
	 * @param appInstance The IApplicationInstance to use
	 * @param className The IDvrManifestPersister class name to use
	 * @param chunkLocation The IDvrFileSystem instance to use
	 * @param streamStore The dvr IDvrStreamStore being used
	 * 
	 * @return The IDvrManifestPersister to use
	 */
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem chunkLocation,IDvrStreamStore streamStore)
	{
		IDvrManifestPersister instance = null;

		Object object = null;
		try
		{
			object = Class.forName(className).newInstance();
			if (!(object instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("",-45-(-14))+className+FileChunk.toString(87+5,""));
				object = null;
			}
			instance = (IDvrManifestPersister)object;	
			if (instance !=null)
				instance.init(appInstance,chunkLocation,streamStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("",731/122)+e.toString());
			e.printStackTrace();
		}
		
		return instance;
		
	}
}
