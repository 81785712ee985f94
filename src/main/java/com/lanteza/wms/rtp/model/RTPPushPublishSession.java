/*
 * Plain holder pairing the RTP session with its SDP text; both start null and are set separately,
 * so either may still be null when read.
 */
package com.lanteza.wms.rtp.model;

/**
 * An RTP stream pulled in for publishing: its session and the SDP it was set up from.
 */
public class RTPPushPublishSession
{
	private RTPSession rtpSession = null;
	private String sdpData = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public String getSDPData()
	{
		return sdpData;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
