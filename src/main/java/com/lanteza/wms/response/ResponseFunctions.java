/*
 * Keeps a synchronized FIFO of outgoing messages for a client. add() queues under the lock.
 * output() moves one batch out under the lock and serializes it after releasing it, so adding
 * never waits for writing.
 */
package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The queue of messages (commands, results, control messages) waiting to be sent to a client.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		this.functions.add(function);
	}

	public synchronized void clear()
	{
		this.functions.clear();
	}

	public synchronized boolean isPending()
	{
		return this.functions.size() > 0;
	}

	/**
	 * Writes the queued messages in order and empties the queue; returns the number of bytes written.
	 * A message with doBreak set is written last in this round.
	 */
	public int output(IFasterByteArrayOutputStream outStream, int chunkSize)
	{
		// the response buffers are output streams
		OutputStream out = (OutputStream)outStream;
		List<ResponseFunction> toSend = new ArrayList<ResponseFunction>();
		synchronized (this)
		{
			// Stops after the first message with doBreak and leaves the rest for a later call;
			// e.g. with A, B (doBreak) and C queued, only A and B are written.
			while (this.functions.size() > 0)
			{
				ResponseFunction function = this.functions.remove(0);
				toSend.add(function);
				if (function.doBreak)
					break;
			}
		}

		int count = 0;
		for (Iterator<ResponseFunction> iter = toSend.iterator(); iter.hasNext();)
			count += iter.next().write(out, true, chunkSize);
		return count;
	}
}
