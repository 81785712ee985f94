/*
 * Creates a chunk reader from a class name by reflection, checks that it implements
 * IDvrChunkReader, and initializes it with the application, stream, file system and media name.
 * When the reader also implements ITrackRandomAccessReaderPerformance and a stream is given, it is
 * linked to the stream's I/O tracker and, if the stream has a client, to the client's total I/O
 * counter. Any failure is logged and yields null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> logClass = DvrChunkReaderFactory.class;

	/**
	 * Set the media chunk reader class to use. Called by the DvrChunkReaderUtils media chunk reader methods
	 * 
	 * @param appInstance The IApplicationInstance to use
	 * @param className The IDvrChunkReader class name to use
	 * 
	 * @return The IDvrChunkReader to use
	 */
	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem dvrFileSystem, String mediaName)
	{
		IDvrChunkReader instance = null;

		Object object = null;
		try
		{
			// The class must be loadable and have a public no-argument constructor, or an
			// exception is thrown and caught below.
			object = Class.forName(className).newInstance();
			if (!(object instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("",-34-32)+className+FileChunk.toString(443/135,""));
				// Clearing the object makes the cast below produce null instead of throwing
				// ClassCastException, so a wrong class returns null.
				object = null;
			}
			instance = (IDvrChunkReader)object;	
			if (instance !=null)
			{
				// init runs before the trackers are attached, so the reader is set up before any
				// tracker is set.
				instance.init(appInstance,stream,dvrFileSystem,mediaName);
				if (instance instanceof ITrackRandomAccessReaderPerformance)
				{
					// DvrChunkReaderUtils passes a null stream, so readers it creates get no
					// trackers.
					if (stream != null)
					{
						((ITrackRandomAccessReaderPerformance)instance).setStreamIOTracker(stream.getMediaIOPerformance());						
						IClient client = stream.getClient();
						if (client != null)
						{
							((ITrackRandomAccessReaderPerformance)instance).setClientIOTracker(client.getTotalIOPerformanceCounter());						
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Covers class loading, construction and init failures; instance stays null unless
			// init itself threw.
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("",84+20)+e.toString());
			e.printStackTrace();
		}
		
		return instance;
		
	}
}
