/*
 * Gathers SIP response messages and writes them, one after another, to the output stream of the
 * wrapped RtmpResponseMessage.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The SIP responses to one request, written in order into the body of the connection's response.
 */
public class SIPResponseMessages
{
	private RtmpResponseMessage responseBase = null;
	/**
	 * Kept in the order of addMessage calls, and serialize and toString walk it front to back, so
	 * the call order is the output order.
	 */
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage responseBase)
	{
		this.responseBase = responseBase;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Returns the field itself, so anything a caller adds to this list is also written by
	 * serialize.
	 */
	public List<SIPResponseMessage> getMessages()
	{
		return messages;
	}

	public void serialize()
	{
		// The stream is fetched once for all messages. With an empty list, nothing is written.
		OutputStream outputStream = responseBase.getOutputStream();
		for (SIPResponseMessage message : messages)
			message.serialize(outputStream);
	}

	public String toString()
	{
		// Concatenates each message's own text in list order, with no separator between messages.
		StringBuffer buf = new StringBuffer();
		for (SIPResponseMessage message : messages)
			buf.append(message.toString());
		return buf.toString();
	}
}
