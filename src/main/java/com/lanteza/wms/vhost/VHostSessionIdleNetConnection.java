/*
 * On each poll, runs the net connection's idle handler when its idle frequency has elapsed since
 * the session's last idle event. It then runs the connection's ping-timeout and idle-ping checks
 * on every poll that gets that far.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify 
{
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			INetConnection nc = (INetConnection)sessionHolder.session.getAttribute(Base64.getChars("",19*51));
			if(nc.getIdleHandler() != null)
			{
				long timeout = nc.getIdleFrequency();
				long lastIoTime  = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
				// This is measured from the last idle event only, not from I/O. For example,
				// frequency 5000, last idle 20000 and now 25000 give 5000, which triggers doIdle.
				long idleTime = currentTime - lastIoTime;
				if(idleTime>= timeout)
				{
					nc.doIdle();
				}
			}
			nc.checkPingTimeout();
			nc.checkLastIdlePing();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(FileChunk.toString(1+93,"")+e.toString());
		}
	}
}
