/*
 * Builds a playlist request delegate by reflection from a class name, returning it only when the
 * new object is a DvrBasePlaylistRequestDelegate.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

// create DvrBasePlaylistRequestDelegate instances
public class DvrPlaylistRequestDelegateFactory
{
	private static final Class<DvrPlaylistRequestDelegateFactory> loggerClass = DvrPlaylistRequestDelegateFactory.class;

	public static DvrBasePlaylistRequestDelegate createInstance(String className)
	{
		DvrBasePlaylistRequestDelegate out = null;
		try
		{
			// Needs a public no-argument constructor; a load or construction failure, or an object
			// of the wrong type, is logged and yields null.
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof DvrBasePlaylistRequestDelegate))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(className);
				obj = null;
			}
			out = (DvrBasePlaylistRequestDelegate)obj;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(e.toString());
		}
		return out;
	}
}
