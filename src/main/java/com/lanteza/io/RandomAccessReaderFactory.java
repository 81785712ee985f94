/*
 * Builds readers by class name, so the reader class can be chosen at run time.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	/**
	 * A new reader of the named class, initialised for the media; null when the class can't be made.
	 */
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
		try
		{
			// The class needs a public no-argument constructor and must implement
			// IRandomAccessReader; otherwise, or when init throws, the exception is logged and
			// callers get null to check.
			IRandomAccessReader reader = (IRandomAccessReader)Class.forName(className).newInstance();
			reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
			return reader;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(e.toString());
		}
		return null;
	}
}
