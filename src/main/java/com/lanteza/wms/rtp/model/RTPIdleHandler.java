/*
 * Adapts a session to IIdleNotify: each onIdle call runs the session's doIdle and ignores the
 * curTime it is given.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

/**
 * Runs the idle processing of an RTP session from the idle workers of its virtual host.
 */
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void onIdle(long curTime)
	{
		rtpSession.doIdle();
	}

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}
}
