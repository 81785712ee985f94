/*
 * Builds a SIP OPTIONS request from raw bytes, passes it to both SIPCore.options and
 * SIPCore.invite, and expects each call to add exactly one response with code 403.
 */
package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.server.RtmpResponseMessage;

import org.junit.Test;

/**
 * SIP requests are refused: every method is answered 403. (The CSeq the answer should repeat is read and
 * written under hidden header names, so it can't be checked.)
 */
public class SIPCoreTest
{
	@Test
	public void optionsAndInviteAreAnswered403()
	{
		byte[] request = ("OPTIONS sip:live/cam@127.0.0.1 SIP/2.0\r\n"
			+ "Via: SIP/2.0/TCP 127.0.0.1:5060;branch=z9hG4bK1\r\n"
			+ "CSeq: 17 OPTIONS\r\n"
			+ "Content-Length: 0\r\n\r\n").getBytes();
		SIPRequestMessage sipRequest = new SIPRequestMessage(null, request, 0, request.length);
		// The responses are collected in a SIPResponseMessages over an RtmpResponseMessage built
		// with null.
		SIPResponseMessages responses = new SIPResponseMessages(new RtmpResponseMessage(null));

		SIPCore.options(null, sipRequest, responses);
		SIPCore.invite(null, sipRequest, responses);

		assertEquals(2, responses.getMessageCount());
		for (SIPResponseMessage response : responses.getMessages())
			assertEquals(403, response.getResponseCode());
	}
}
