/*
 * Ignores the request: every one gets fresh HTTP headers and a not-found status.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * Answers the fcs requests of RTMPT clients; the server offers no fcs commands, so the answer is not found.
 */
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		responseMessage.initHeadersHTTP();
		responseMessage.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
	}
}
