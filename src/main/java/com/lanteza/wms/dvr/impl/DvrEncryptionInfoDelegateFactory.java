package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

// create DvrBaseEncryptionInfoDelegate instances
public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> loggerClass = DvrEncryptionInfoDelegateFactory.class;

	/**
	 * Builds the named class by reflection through its no-argument constructor. It logs and
	 * returns null when the class cannot be loaded or built or is not a
	 * DvrBaseEncryptionInfoDelegate, so callers must handle null.
	 */
	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		DvrBaseEncryptionInfoDelegate out = null;
		try
		{
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof DvrBaseEncryptionInfoDelegate))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(className);
				obj = null;
			}
			out = (DvrBaseEncryptionInfoDelegate)obj;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(e.toString());
		}
		return out;
	}
}
