/*
 * Adapts Apache MINA I/O events to a worker object: open, close, idle and received-message events
 * are forwarded to the worker given at construction, with each received message cast to a MINA
 * ByteBuffer first. Exceptions are logged at debug level and the session is then closed, so the
 * worker only learns of them through its close callback.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter
{

	/**
	 * Receives every forwarded event; it is set only by the constructor, so a null argument there
	 * leads to a NullPointerException on the first event.
	 */
	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;

	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker w)
	{
		worker = w;
	}

	@Override
	public void sessionCreated(IoSession session)
	{
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		worker.onOpen(session);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		worker.onClose(session);
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		// The cast assumes the filter chain delivers raw ByteBuffers; any other message type
		// throws ClassCastException here.
		ByteBuffer b = (ByteBuffer) message;
		worker.onMessage(session, b);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		worker.onIdle(session);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(Base64.getChars("", -25 - -45) + cause.toString());
		// Closing here makes the worker's onClose run through sessionClosed, so cleanup stays in a
		// single path.
		session.close();
	}

}
