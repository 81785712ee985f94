package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> logClass = DvrTextReaderFactory.class;

	/**
	 * Set the text reader class to use.
	 * 
	 * @param appInstance The IApplicationInstance to use
	 * @param className The IDvrTextReader class name to use
	 * @param chunkLocation The IDvrFileSystem instance to use
	 * @param mediaName The media name (file name)
	 * @param stream The stream being read
	 * 
	 * @return The IDvrTextReader to use
	 */
	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem chunkLocation, String mediaName, IMediaStream stream)
	{
		IDvrTextReader instance = null;

		Object object = null;
		try
		{
			object = Class.forName(className).newInstance();
			if (!(object instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("",21*25)+className+FileChunk.toString(70+17,""));
				object = null;
			}
			instance = (IDvrTextReader)object;	
			if (instance !=null)
				instance.init(appInstance,stream,chunkLocation,mediaName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("",-13-54)+e.toString());
			e.printStackTrace();
		}
		
		return instance;
		
	}
}
