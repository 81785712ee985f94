package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

// create IDvrChunkUtcDelegate instances
public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> loggerClass = DvrChunkUtcDelegateFactory.class;

	/**
	 * Loads the named class by reflection, so it needs a public no-argument constructor. A class
	 * that is not an IDvrChunkUtcDelegate is logged by name and gives null; a class that cannot be
	 * loaded or built is logged and gives null too. Only a fitting instance gets init(store)
	 * before it is returned.
	 */
	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkUtcDelegate out = null;
		try
		{
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof IDvrChunkUtcDelegate))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(className);
				obj = null;
			}
			out = (IDvrChunkUtcDelegate)obj;
			if (out != null)
				out.init(store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(e.toString());
		}
		return out;
	}
}
