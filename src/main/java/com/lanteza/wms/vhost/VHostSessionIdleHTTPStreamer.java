/*
 * Fires a MINA idle event on an HTTP streaming session at the idle frequency set by the session's
 * streamer adapter. A missing vhost, session, session info or adapter makes onIdle return without
 * doing anything.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			if(sessionHolder.vhost == null || sessionHolder.session == null)
				return;
				
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.getChars("",(-16)+18));
			if(rtmpSessionInfo == null)
				return;
			
			IHTTPStreamerAdapter adapter = rtmpSessionInfo.getHTTPStreamerAdapter();
			if(adapter == null)
				return;
			
			long timeout = adapter.getIdleFrequency();
	
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
			if(timeout>0 && lastIoTime!=0)
			{
				// Unlike the other handlers, this one measures only from the last idle event, so
				// I/O does not postpone it. The combined lastIoTime serves only for the zero
				// check. For example, with frequency 4000, last idle 10000 and now 14000, the
				// event fires even if data moved at 13000.
				if(currentTime-lastIdleTime >= timeout)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session,IdleStatus.BOTH_IDLE);					
				}
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.toString(43*57,"")+e.toString());
		}
	}
}
