/*
 * Carries one session event as four values set once by the constructor and read back through
 * getters. With no setters, an event cannot change after it is built.
 */
package com.lanteza.wms.server;

import org.apache.mina.common.IdleStatus;

/**
 * One session event (created, opened, closed, message, idle, exception) queued for a session's handler thread.
 */
public class ServerHandlerEvent
{
	private int type = 0;
	private Object message = null;
	private IdleStatus status = null;
	private Throwable cause = null;

	/**
	 * Message, status and cause are stored exactly as given, with no checks, so any of them may be
	 * null.
	 */
	public ServerHandlerEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		this.type = type;
		this.message = message;
		this.status = status;
		this.cause = cause;
	}

	public int getType()
	{
		return this.type;
	}

	public Object getMessage()
	{
		return this.message;
	}

	public IdleStatus getStatus()
	{
		return this.status;
	}

	public Throwable getCause()
	{
		return this.cause;
	}
}
