/*
 * Delivers received messages to a handler, either inline or through an executor.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;

public class UDPRunner
{
	private Executor executor = null;

	class MessageRunner implements Runnable
	{
		private SocketAddress address = null;
		private IUDPMessageHandler handler = null;
		private Object msg = null;

		public MessageRunner(SocketAddress address, IUDPMessageHandler handler, Object msg)
		{
			this.address = address;
			this.handler = handler;
			this.msg = msg;
		}

		public void run()
		{
			handler.handleMessage(address, msg);
		}
	}

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public Executor getExecutor()
	{
		return executor;
	}

	public void handleMessage(SocketAddress address, IUDPMessageHandler handler, Object msg)
	{
		// Without a handler the message is dropped.
		if (handler == null)
			return;
		// Without an executor the handler runs on the caller's thread. With one, a MessageRunner
		// captures the address, handler and message and runs later on a pool thread, so the order
		// between messages depends on the executor.
		if (executor == null)
			handler.handleMessage(address, msg);
		else
			executor.execute(new MessageRunner(address, handler, msg));
	}
}
