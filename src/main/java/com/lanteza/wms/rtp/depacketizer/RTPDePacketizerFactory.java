/*
 * Builds a depacketizer from an RTPDePacketizerItem. The properties are merged, then an optional
 * wrapper class and the item's base class are instantiated by reflection. When a wrapper exists it
 * is handed the real depacketizer and takes its place, and the result receives setProperties and
 * then init. If the depacketizer class cannot be created, or the outer catch fires, the method
 * returns null.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	/**
	 * Same as the three-argument form with no application instance, so only the item's properties
	 * apply.
	 */
	public static IRTPDePacketizer createInstance(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem)
	{
		return createInstance(rtpContext,rtpDePacketizerItem,null);
	}

	@SuppressWarnings({ "rawtypes" })
	public static IRTPDePacketizer createInstance(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem,IApplicationInstance appInstance)
	{
		IRTPDePacketizer rtpDePacketizer = null;

		try
		{
			// The app instance's RTP properties are added after the item's, so on a shared key the
			// app instance value wins.
			WMSProperties mergedProperties = new WMSProperties();
			
			if (rtpDePacketizerItem != null)
				mergedProperties.putAll(rtpDePacketizerItem.getProperties());
			
			if (appInstance != null)
				mergedProperties.putAll(appInstance.getRTPProperties());
			
			IRTPDePacketizerWrapper rtpDePacketizerHanlder = null;
			String rtpDePacketizerWrapperName = mergedProperties.getPropertyStr(Base64.getChars("", 25 - -26));
			if (rtpDePacketizerWrapperName != null)
			{
				try
				{
					Class cls = Class.forName(rtpDePacketizerWrapperName);
					rtpDePacketizerHanlder = (IRTPDePacketizerWrapper)cls.newInstance();
				}
				catch (Exception ex)
				{
					// A wrapper that fails to load is logged and dropped, and creation continues
					// with the unwrapped depacketizer.
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.toString(1450 / 223, "") + rtpDePacketizerWrapperName + Base64.getChars("", 587 / 125)+ex.toString()); 
					ex.printStackTrace();
					rtpDePacketizerHanlder = null;
				}
			}

			String className = rtpDePacketizerItem.getBaseClass();
			try
			{
				Class cls = Class.forName(className);
				if (cls == null)
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.getChars("", -53 - 20) + rtpDePacketizerWrapperName + ""); 
				else
					rtpDePacketizer = (IRTPDePacketizer)cls.newInstance();
			}
			catch (Exception ex)
			{
				// A LicensingException is swallowed without logging, and the method then returns
				// null.
				if (!(ex instanceof LicensingException))
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.toString(25 * 61, "") + className + Base64.getChars("", 27 * 9)+ex.toString());  
					ex.printStackTrace();
				}
			}
			
			if (rtpDePacketizer != null)
			{
				// The wrapper takes the depacketizer's place, so the setProperties and init calls
				// below go to the wrapper.
				if (rtpDePacketizerHanlder != null)
				{
					rtpDePacketizerHanlder.setDePacketizer(rtpDePacketizer);
					rtpDePacketizer = rtpDePacketizerHanlder;
				}
				
				rtpDePacketizer.setProperties(mergedProperties);
				rtpDePacketizer.init(rtpContext,rtpDePacketizerItem);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.getChars("", 63 * 29) + ex.toString()); 
			ex.printStackTrace();
		}

		return rtpDePacketizer;
	}
}
