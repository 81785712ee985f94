/*
 * Creates the RTCP sender for a packetizer. A class named in the application's RTP properties is
 * loaded by reflection and built with its no-argument constructor; otherwise the default
 * RTPPacketizerRTCPSender is used. The instance is initialized with the application, session and
 * packetizer before it is returned.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	/**
	 * Returns null when the named class cannot be loaded, instantiated or cast; that failure is
	 * swallowed and only a warning naming the class is logged.
	 */
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
		IRTPPacketizerRTCPSender packetizerRTCPSender = null;
		try
		{
			String rtcpSenderClassStr = appInstance.getRTPProperties().getPropertyStr(Base64.getChars("", -14 - -52), null);
			if(rtcpSenderClassStr != null)
			{
				try
				{
					Class<?> rtcpSenderClazz = Class.forName(rtcpSenderClassStr);
					if (rtcpSenderClazz != null)
						packetizerRTCPSender = (IRTPPacketizerRTCPSender) rtcpSenderClazz.newInstance();
				} 
				catch (Exception e) {}
			}
			else
				packetizerRTCPSender = new RTPPacketizerRTCPSender();

			if(packetizerRTCPSender != null)
				packetizerRTCPSender.init(appInstance, rtpSession, rtpPacketizer);
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(FileChunk.toString(40 - 27, "") + rtcpSenderClassStr);
		}
		catch(Exception e)
		{
			// Exceptions from the property lookup or from init are logged, and whatever instance
			// was created is still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(FileChunk.toString(-34 - -58, "") + e.toString());
		}
	
		return packetizerRTCPSender;
	}
}
