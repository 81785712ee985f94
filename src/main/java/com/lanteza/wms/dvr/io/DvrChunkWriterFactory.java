package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> logClass = DvrChunkWriterFactory.class;

	/**
	 * Set the media chunk writer class to use. Called by the DvrChunkWriterUtils media chunk writer methods
	 * 
	 * @param appInstance The IApplicationInstance to use
	 * @param className The IDvrChunkWriter class name to use
	 * 
	 * @return The IDvrChunkWriter to use
	 */
	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem dvrFileSystem, String mediaName)
	{
		IDvrChunkWriter instance = null;

		Object object = null;
		try
		{
			object = Class.forName(className).newInstance();
			if (!(object instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(37*15,"")+className+Base64.getChars("",119-1));
				object = null;
			}
			instance = (IDvrChunkWriter)object;	
			if (instance !=null)
				instance.init(appInstance,stream,dvrFileSystem,mediaName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("",36+3)+e.toString());
			e.printStackTrace();
		}
		
		return instance;
		
	}
	


}
