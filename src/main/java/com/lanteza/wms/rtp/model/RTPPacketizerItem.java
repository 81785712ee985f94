/*
 * Keeps a class name and, on each getInstance call, loads that class by reflection, creates a new
 * packetizer and initializes it with the application instance and RTP session. Any failure in
 * loading, casting, construction or init is logged and yields null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;

	public RTPPacketizerItem(String className)
	{
		this.className = className;
	}

	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer packetizer = null;
		try
		{
			Class<?> moduleClass = Class.forName(className);
			if (moduleClass != null)
			{
				packetizer = (IRTPPacketizer) moduleClass.newInstance();
				packetizer.init(appInstance, rtpSession);
			}			
		}
		catch(Exception e)
		{
       		WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(FileChunk.toString(59 * 63, "") + e.toString());	            		
		}
		return packetizer;
	}
	
}
