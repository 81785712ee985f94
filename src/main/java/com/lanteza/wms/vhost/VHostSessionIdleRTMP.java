/*
 * Asks an RTMP client to run its idle processing once no I/O or idle event has occurred for the
 * client's idle frequency; unlike the session-event handlers, it calls the client directly.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify 
{
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			long timeout = sessionHolder.client.getIdleFrequency();
			long lastIoTime  = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// A non-positive frequency disables the check, as does a combined time of zero.
			if(timeout > 0 && lastIoTime!=0)
			{
				long idleTime = currentTime - lastIoTime;
				if(idleTime>= timeout)
				{
					sessionHolder.client.doIdle();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.getChars("",4+11)+e.toString());
		}
	}
}
