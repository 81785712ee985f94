/*
 * Spreads idle callbacks over a fixed set of daemon worker threads. start builds the workers,
 * tells the worker listeners about each one, starts it, and then hands out the clients that
 * registered earlier. registerIdleClient either queues a client until start or assigns it round
 * robin at once. A map records each client's worker so that unregisterIdleClient can detach it.
 * halt stops every worker and forgets all assignments. The methods that touch shared state are
 * synchronized on the instance.
 */
package com.lanteza.wms.util;

import com.lanteza.util.NoMBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IdleWorkersUtil
{
	/**
	 * Read only by start, so a change made after start takes effect on the next start; values
	 * below 1 become 1.
	 */
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private IdleWorkerUtil[] workers = null;
	/**
	 * Round-robin cursor; halt does not reset it.
	 */
	private int nextWorker = 0;
	private Map<IIdleNotify, IdleWorkerUtil> clientWorkers = new HashMap<IIdleNotify, IdleWorkerUtil>();
	/**
	 * Clients registered while no workers exist, kept in registration order.
	 */
	private List<IIdleNotify> pendingClients = new ArrayList<IIdleNotify>();
	private Set<IIdleWorkerNotify> idleWorkerListeners = new HashSet<IIdleWorkerNotify>();

	public IdleWorkersUtil()
	{
	}

	public synchronized void start()
	{
		// A second start is a no-op until halt.
		if (workers != null)
			return;

		int count = workerCount < 1 ? 1 : workerCount;
		workers = new IdleWorkerUtil[count];
		for (int i = 0; i < count; i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
			worker.setMinimumWaitTime(minimumWaitTime);
			worker.setDaemon(true);
			workers[i] = worker;
			// Listeners hear of each worker before its thread starts.
			for (IIdleWorkerNotify listener : idleWorkerListeners)
				listener.onIdleWorkerCreate(worker);
			worker.start();
		}

		for (IIdleNotify client : pendingClients)
			assignClient(client);
		// Every queued client has been assigned above, so the queue is emptied.
		pendingClients.clear();
	}

	public synchronized void halt()
	{
		if (workers == null)
			return;

		for (IdleWorkerUtil worker : workers)
		{
			// Each worker is halted before listeners hear of its destruction.
			worker.halt();
			for (IIdleWorkerNotify listener : idleWorkerListeners)
				listener.onIdleWorkerDestroy(worker);
		}
		workers = null;
		// Assignments are dropped, not queued again, so clients must register again after a later
		// start.
		clientWorkers.clear();
	}

	private void assignClient(IIdleNotify client)
	{
		// The modulo also covers a cursor left over from a run with more workers; with 3 workers,
		// clients go to workers 0, 1, 2, 0.
		IdleWorkerUtil worker = workers[nextWorker % workers.length];
		nextWorker = (nextWorker + 1) % workers.length;
		worker.registerIdleClient(client);
		clientWorkers.put(client, worker);
	}

	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		// Before start the client is queued; once started, an already assigned client is ignored.
		if (workers == null)
			pendingClients.add(client);
		else if (!clientWorkers.containsKey(client))
			assignClient(client);
	}

	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		// A client may be either queued or assigned, so it is removed from both.
		pendingClients.remove(client);
		IdleWorkerUtil worker = clientWorkers.remove(client);
		if (worker != null)
			worker.unregisterIdleClient(client);
	}

	@NoMBean
	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkerListeners.add(listener);
	}

	@NoMBean
	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkerListeners.remove(listener);
	}

	public void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}
}
