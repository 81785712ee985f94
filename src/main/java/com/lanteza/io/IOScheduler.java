/*
 * Owns one fixed-size pool of daemon threads for background file reads: init starts it, terminate
 * drops it, and init may start a new one afterwards. The executor reference is the only shared
 * state, and it is read and swapped under the object lock.
 */
package com.lanteza.io;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Pool of threads that do file reads ahead of the streams that need them (see ScheduledRandomAccessReaderWrapper).
 */
public class IOScheduler
{
	private ExecutorService executor = null;
	private int poolSize = 0;

	public IOScheduler()
	{
	}

	public synchronized void init(int poolSize)
	{
		if (executor != null)
			return;
		// A size below 1 becomes 1, and a second init while the pool runs is ignored, so the size
		// can only change after terminate.
		this.poolSize = poolSize < 1 ? 1 : poolSize;
		executor = Executors.newFixedThreadPool(this.poolSize, new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				Thread thread = new Thread(r);
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public synchronized void terminate()
	{
		if (executor != null)
			executor.shutdownNow();
		// shutdownNow interrupts running tasks and drops queued ones; from here on executeRaw runs
		// tasks inline.
		executor = null;
	}

	/**
	 * Runs the task on a pool thread, or at once in the caller's thread when the scheduler is not running.
	 */
	public void executeRaw(Runnable task)
	{
		ExecutorService currExecutor = null;
		synchronized(this)
		{
			currExecutor = executor;
		}
		if (currExecutor == null)
			task.run();
		else
			currExecutor.execute(task);
	}

	public int getPoolSize()
	{
		return poolSize;
	}
}
