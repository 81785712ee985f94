/*
 * Fires a MINA idle event on an RTSP session using a timeout that prefers the matching RTP
 * session's idle frequency over the vhost RTP default. The per-session value is found through the
 * session info's RTSP session id and cached in sessionIdleTimeout.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * Stays -1 until an RTP session reports a frequency of zero or more; until then the lookup is
	 * repeated on each poll.
	 */
	public long sessionIdleTimeout = -1;

	public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try
		{		
			if(sessionHolder.vhost == null)
				return;
			else
			{			
				if(sessionIdleTimeout < 0)
				{
					RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(FileChunk.toString(378/116,""));
					if(rtmpSessionInfo != null)
					{
						String rtspSessionId = rtmpSessionInfo.getRTSPSessionId();
						if(rtspSessionId != null)
						{
							RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
							if(rtpSession != null)
							{
								int rtpSessionIdleTimeout = rtpSession.getIdleFrequency();
								if(rtpSessionIdleTimeout >= 0)
								{
									sessionIdleTimeout = rtpSessionIdleTimeout;
								}
							}
						}
					}
				}
				
				long timeout = sessionHolder.vhost.getRTPIdleFrequency();
				// A cached 0 stops further lookups but leaves the vhost default in force. For
				// example, a default of 5000 with RTP 2000 uses 2000, while RTP 0 uses 5000.
				if(sessionIdleTimeout > 0)
					timeout = sessionIdleTimeout;
				
				long lastIoTime  = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
				if(timeout>0 && lastIoTime!=0)
				{
					long lastActiveTime = currentTime - lastIoTime;
					if (lastActiveTime >= timeout)
					{
						sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
						sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session,IdleStatus.BOTH_IDLE);					
					}
			    }
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.getChars("",(-40)-(-1))+e.toString());
		}
	}
}
