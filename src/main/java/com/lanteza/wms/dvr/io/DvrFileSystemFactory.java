package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> logClass = DvrFileSystemFactory.class;

	/**
	 * Set the file system class to use.
	 * 
	 * @param appInstance The IApplicationInstance to use
	 * @param className The IDvrFileSystem class name to use
	 * @param applicationName The application name 
	 * @param streamName The stream name
	 * 
	 * @return The IDvrFileSystem to use
	 */
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String className, String applicationName, String streamName)
	{
		IDvrFileSystem instance = null;

		Object object = null;
		try
		{
			object = Class.forName(className).newInstance();
			if (!(object instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(-53-(-17),"")+className+FileChunk.toString(1014/224,""));
				object = null;
			}
			instance = (IDvrFileSystem)object;	
			if (instance !=null)
				instance.init(appInstance,applicationName,streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("",32-5)+e.toString());
			e.printStackTrace();
		}
		
		return instance;
		
	}
	

}
