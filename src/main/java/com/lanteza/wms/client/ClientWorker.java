/*
 * Drains a client's queued request data on whatever thread calls run. Each RequestData is split
 * into messages by RequestProcessData, the client is touched, and the messages go to
 * RequestProcessFunctions. The loop ends when the client has no more data.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Works through the RTMP data queued for a client: splits it into messages and hands them on.
 */
public class ClientWorker implements Runnable
{
	private IVHost vhost = null;
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(IVHost vhost, Client client)
	{
		this.vhost = vhost;
		this.client = client;
	}

	public static void processNextReq(IVHost vhost, Client client, ByteBuffer reqData, int offset, int length)
	{
		List msgs = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, reqData, offset, length, msgs);
		// The client is touched after parsing and before the functions run.
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, msgs);
	}

	public void run()
	{
		this.thread = Thread.currentThread();
		try
		{
			while (true)
			{
				RequestData requestData = null;
				// The empty-queue test and clearing running share the worker's lock with isRunning
				// and setRunning, so a caller holding that lock sees either a worker still looping
				// or one that has stopped.
				synchronized (this)
				{
					requestData = this.client.getNextRequestData();
					if (requestData == null)
					{
						// run never sets running to true; a caller must set it through setRunning.
						this.running = false;
						break;
					}
				}
				processNextReq(this.vhost, this.client, requestData.buffer, requestData.offset, requestData.length);
			}
		}
		finally
		{
			// Cleared in finally, so getThread returns null after run ends, even if processing
			// throws.
			this.thread = null;
		}
	}

	public synchronized boolean isRunning()
	{
		return this.running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public Thread getThread()
	{
		return this.thread;
	}
}
