/*
 * Creates a recordings loader reflectively from a class name and binds it to a stream manager with
 * init, returning null when loading, instantiation or the type check fails.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

// create IDvrRecordingsLoader instances
public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> loggerClass = DvrRecordingsLoaderFactory.class;
	
	public static IDvrRecordingsLoader createInstance(IDvrStreamManager streamManager, String className)
	{
		IDvrRecordingsLoader out = null;
		
		try
		{
			Object obj = Class.forName(className).newInstance();
			// A loaded class that does not implement IDvrRecordingsLoader is logged and nulled, so
			// the cast below yields null and init is skipped.
			if(!(obj instanceof IDvrRecordingsLoader))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", -9 - 57)+className+FileChunk.toString(53 * 59, ""));
				obj = null;
			}
				
			out = (IDvrRecordingsLoader)obj;
			if(out != null)
				out.init(streamManager);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", 70 + 67)+e.toString());
			e.printStackTrace();
		}
		
		return out;
	}
}
