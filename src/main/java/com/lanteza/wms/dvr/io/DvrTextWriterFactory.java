package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;

	/**
	 * Set the text writer class to use.
	 * 
	 * @param appInstance The IApplicationInstance to use
	 * @param stream The stream being written
	 * @param className The IDvrTextWriter class name to use
	 * @param chunkLocation The IDvrFileSystem instance to use
	 * @param mediaName The media name (file name)
	 * 
	 * @return The IDvrTextWriter to use
	 */
	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem chunkLocation, String mediaName)
	{
		IDvrTextWriter instance = null;

		Object object = null;
		try
		{
			object = Class.forName(className).newInstance();
			if (!(object instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(85+68,"")+className+FileChunk.toString(193/46,""));
				object = null;
			}
			instance = (IDvrTextWriter)object;	
			if (instance !=null)
				instance.init(appInstance,stream,chunkLocation,mediaName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(9*61,"")+e.toString());
			e.printStackTrace();
		}
		
		return instance;
		
	}
	

}
