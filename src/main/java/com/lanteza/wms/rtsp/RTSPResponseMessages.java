/*
 * Collects the RTSP responses to one request and writes them out together. serialize writes each
 * message, in the order addMessage received them, to the output stream of the wrapped
 * RtmpResponseMessage. The close flag is not stored here: setIsDidClose passes it to that wrapped
 * response, which owns both the stream and the flag.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The RTSP responses to one request, written in order into the body of the connection's response.
 */
public class RTSPResponseMessages
{
	private RtmpResponseMessage responseBase = null;
	/**
	 * This is the live list, since getMessages returns it directly, so a caller's changes show up
	 * in serialize and toString.
	 */
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage responseBase)
	{
		this.responseBase = responseBase;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public List<RTSPResponseMessage> getMessages()
	{
		return messages;
	}

	public void setIsDidClose(boolean didClose)
	{
		responseBase.setDidClose(didClose);
	}

	/**
	 * Writes nothing when no message was added. Messages added after this call are not written by
	 * it.
	 */
	public void serialize()
	{
		OutputStream outputStream = responseBase.getOutputStream();
		for (RTSPResponseMessage message : messages)
			message.serialize(outputStream);
	}

	public String toString()
	{
		// Joins the messages' own text in add order with no separator, and gives an empty string
		// when there are none.
		StringBuffer buf = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			buf.append(message.toString());
		return buf.toString();
	}
}
