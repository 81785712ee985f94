/*
 * Builds a recorder from a DvrRecorderItem. It loads the item's base class by name, creates it
 * through its no-argument constructor, and then initialises it with the stream name, the item name
 * and the stream's application instance. Failures while loading, casting or constructing,
 * including the licensing check in the recorder base, are logged and return null.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
	{
		ILiveStreamDvrRecorder recorderInstance = null;
		
		try
		{
    	String streamName = stream.getName();
    	String dvrRecorderName = dvrRecorderItem.getName();
    	String baseClass = dvrRecorderItem.getBaseClass();
    	IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			Class<?> c = Class.forName(baseClass);
			if(c==null)
				WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(7+51, "")+baseClass);
			else
			{
				recorderInstance = (ILiveStreamDvrRecorder)c.newInstance();
				if(recorderInstance==null)
					WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 93+61)+baseClass);
				else 
				{
					// The create notification comes before init and the init notification after
					// it, so listeners see the recorder both before and after its properties are
					// merged and recording may have started.
					appInstance.notifyLiveStreamDvrRecorderCreate(recorderInstance, streamName);
					recorderInstance.init(streamName,dvrRecorderName, appInstance, dvrRecorderItem);
					appInstance.notifyLiveStreamDvrRecorderInit(recorderInstance, streamName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(1412/221, "")+e.toString());
		}
		
		return recorderInstance;
	}
}
