/*
 * Eleven public static handlers each take a session, a parsed request and a response collection,
 * and every one of them hands off to respondForbidden unless the enabled flag is false.
 * respondForbidden builds a single 403 response. It echoes the request's CSeq number and method
 * string, copies up to four request headers, and adds a fixed list of allowed methods. It then
 * appends the response to the collection. The RTPSession argument is passed through to
 * respondForbidden but is not read there. Because enabled is a static final true, every handler
 * currently queues that same 403.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPSession;

@SuppressWarnings("unused")
public class SIPCore
{
	/**
	 * Checked first in each handler. When false, the handler returns without adding anything to
	 * responses, so the caller gets no reply for that request.
	 */
	private static final Boolean enabled = true;
	
	/**
	 * None of these header-name constants is read inside this class.
	 */
	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";

	/**
	 * Builds one 403 response that mirrors the request and appends it to responses.
	 */
	private static void respondForbidden(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		SIPResponseMessage response = new SIPResponseMessage();
		
		response.setResponseCode(403);
		response.setResponseMessage(FileChunk.toString(-27 - 14, ""));
		
        // The value is the request's leading sequence number followed by its method string. For
        // example, a sequence header of "7 ..." with method "X" gives "7 X". A missing or
        // non-numeric sequence value yields 0.
        response.setCSeq(request.getCSeq(), request.getMethodString());        
        
        // copy selected request headers into the response
        String firstHeader = request.getHeader(FileChunk.toString(50 - 49, ""));
        if (firstHeader != null)
        	response.setHeader(FileChunk.toString(84 - 46, ""), firstHeader);
        
        String secondHeader = request.getHeader(Base64.getChars("", 1201 / 181));
        if (secondHeader != null)
        	response.setHeader(FileChunk.toString(863 / 186, ""), secondHeader);        

        String thirdHeader = request.getHeader(FileChunk.toString(53 + 51, "<&"));
        if (thirdHeader != null)
        	response.setHeader(FileChunk.toString(1057 / 252, ""), thirdHeader);

        String fourthHeader = request.getHeader(Base64.getChars("", 546 / 111));
        if (fourthHeader != null)
        	response.setHeader(Base64.getChars("", 29 * 27), fourthHeader);
        
        // Set on every 403 whatever method arrived. The list is a fixed literal, so adding or
        // changing a handler does not update it.
        response.setHeader(Base64.getChars("", 58 - -46), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");
        
        // The response is only queued here; nothing in this method serialises or sends it.
        responses.addMessage(response);
	}
		
	/**
	 * Like each handler below it, this returns early when enabled is false and otherwise queues
	 * the shared 403. The method being handled changes only the echoed sequence line.
	 */
	public static void invite(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (!enabled)
			return;
		
		respondForbidden(rtpSession, request, responses);
	}

	public static void ack(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (!enabled)
			return;
		
		respondForbidden(rtpSession, request, responses);
	}

	public static void cancel(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (!enabled)
			return;
		
		respondForbidden(rtpSession, request, responses);
	}

	public static void options(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (!enabled)
			return;
		
		respondForbidden(rtpSession, request, responses);
	}

	public static void refer(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (!enabled)
			return;
		
		respondForbidden(rtpSession, request, responses);
	}

	public static void notify(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (!enabled)
			return;
		
		respondForbidden(rtpSession, request, responses);
	}

	public static void message(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (!enabled)
			return;
		
		respondForbidden(rtpSession, request, responses);
	}

	public static void subscribe(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (!enabled)
			return;
		
		respondForbidden(rtpSession, request, responses);
	}

	public static void info(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (!enabled)
			return;
		
		respondForbidden(rtpSession, request, responses);
	}

	public static void register(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (!enabled)
			return;
		
		respondForbidden(rtpSession, request, responses);
	}

	public static void bye(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (!enabled)
			return;
		
		respondForbidden(rtpSession, request, responses);
	}
}
