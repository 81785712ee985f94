/*
 * Fires a MINA idle event on an HTTP session once it has been quiet for at least the vhost
 * keep-alive timeout, checked each time onIdle is polled.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			long timeout = sessionHolder.vhost.getKeepAliveTimeout();
	
			// Measuring from the later of the last I/O and the last idle event spaces repeated
			// events a full timeout apart, because MINA's increaseIdleCount stamps the idle time.
			// For example, with timeout 3000, last idle 12000 and now 15000, the event fires.
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if(timeout > 0 && lastIoTime!=0)
			{
				long lastActiveTime = currentTime - lastIoTime;
				if (lastActiveTime >= timeout)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session,IdleStatus.BOTH_IDLE);					
				}
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(Base64.getChars("",(-4)-61)+e.toString());
		}
	}
}
