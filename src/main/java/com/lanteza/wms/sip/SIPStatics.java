/*
 * Thin delegation layer: both setStatus overloads pass straight to RTSPStatics. Any change there
 * to status codes or phrases therefore applies to SIP too.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtsp.RTSPStatics;

/**
 * SIP answers with the status codes and reason phrases of RTSP (both take them from HTTP), so the status
 * table is the one of RTSPStatics.
 */
public class SIPStatics
{
	public static void setStatus(RTPRequestStatus rs, int status)
	{
		RTSPStatics.setStatus(rs, status);
	}

	public static void setStatus(RTPRequestStatus rs, int status, String msg)
	{
		RTSPStatics.setStatus(rs, status, msg);
	}
}
