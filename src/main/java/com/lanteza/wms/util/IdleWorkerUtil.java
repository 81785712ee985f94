/*
 * Runs a background thread that repeatedly calls onIdle on each registered IIdleNotify client,
 * then sleeps so that each pass starts roughly pollFreq milliseconds after the previous one began.
 * Registration and halt are synchronized on the instance. run snapshots the client list under the
 * same lock, so clients can be added or removed while callbacks execute. Timing statistics record
 * the last and longest pass and how often a pass overran its budget.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	/**
	 * Cleared by halt(). run checks it after each client callback, before sleeping and after
	 * sleeping, so the thread stops at the next of those points.
	 */
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	/**
	 * Counts passes whose remaining time fell below the minimum wait, meaning the clients used
	 * nearly the whole poll period or more.
	 */
	private int fellBehindCount = 0;
	private int index = 0;
	
	public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime)
	{
		super(FileChunk.toString(-48 - 45,"")+index);
		this.index = index;
		this.pollFreq = pollFreq;
	}

	public synchronized void halt()
	{
		running = false;
	}
	
	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		idleClients.add(client);
	}
	
	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		idleClients.remove(client);
	}

	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getIndex()
	{
		return index;
	}

	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}

	public boolean isRunning()
	{
		return running;
	}

	public int getFellBehindCount()
	{
		return fellBehindCount;
	}

	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}

	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	@NoMBean
	@Override
	public void run()
	{
		while(true)
		{
			List<IIdleNotify> idleClientsCopy = new ArrayList<IIdleNotify>();
			
			try
			{
				idleClientsCopy.clear();
				
				// Copying under the lock lets onIdle run without holding it. A client can
				// therefore register or unregister from inside its callback without blocking or
				// disturbing the iteration.
				synchronized (this)
				{
					idleClientsCopy.addAll(idleClients);
				}

				long startTime = System.currentTimeMillis();
				
				for(IIdleNotify client : idleClientsCopy)
				{
					if (client == null)
						continue;
					
					// A failing client is logged and passed over, so the remaining clients still
					// get their callback in this pass.
					try { client.onIdle(startTime); }
					catch (Exception ex) { WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.getChars("",45 * 39)+ex.toString()); }
					
					if (!running)
						break;
				}

				lastProcessingTime = (int)(System.currentTimeMillis()-startTime);
				
				if (lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;
				
				// Example: with pollFreq 100, a 30 ms pass sleeps 70 ms. A 98 ms pass gives 2,
				// which is below a minimum of 5, so fellBehindCount rises and the sleep becomes 5.
				int waitTime = pollFreq-lastProcessingTime;
				
				// Check to see if we are behind processing idle clients. If we are make sure we don't try to sleep less than the minimum wait time.
				int minWaitTime = getMinimumWaitTime();
				if (waitTime < minWaitTime)
				{
					fellBehindCount++;
					waitTime = minWaitTime;
				}
				
				if (!running)
					break;
				
				idleClientsCopy.clear();

				if (waitTime > 0)
					sleep(waitTime);

				if (!running)
					break;
				
			}
			catch (InterruptedException ex)
			{
				// An interrupt during sleep is only logged and the loop starts a new pass, so
				// halt() rather than an interrupt is what ends the thread.
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(FileChunk.toString(-51 - 18,"") + ex.toString());
			}
		}
	}

}
