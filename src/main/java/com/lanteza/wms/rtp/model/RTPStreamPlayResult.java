/*
 * Plain holder; both range bounds start at -1 and rtpInfo at null until a setter runs, and the
 * setters store values unchecked.
 */
package com.lanteza.wms.rtp.model;

/**
 * The RTP-Info and Range of a started play.
 */
public class RTPStreamPlayResult
{
	private String rtpInfo = null;
	private double rangeStart = -1;
	private double rangeStop = -1;

	public String getRTPInfo()
	{
		return rtpInfo;
	}

	public void setRTPInfo(String rtpInfo)
	{
		this.rtpInfo = rtpInfo;
	}

	public double getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}
}
