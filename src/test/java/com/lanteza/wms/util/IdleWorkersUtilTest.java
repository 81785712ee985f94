/*
 * Starts an IdleWorkersUtil with two worker threads polling every 10 ms. Counter clients record
 * their onIdle calls with an atomic count and a latch of three. The latches show each client was
 * called repeatedly, and a count that holds still shows when calls have stopped.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class IdleWorkersUtilTest
{
	/**
	 * onIdle runs on worker threads, hence the atomic count and the latch. fail is set before
	 * registration and never changed afterwards.
	 */
	class Counter implements IIdleNotify
	{
		AtomicInteger calls = new AtomicInteger();
		CountDownLatch called = new CountDownLatch(3);
		boolean fail = false;

		public void onIdle(long curTime)
		{
			calls.incrementAndGet();
			called.countDown();
			if (fail)
				throw new IllegalStateException();
		}
	}

	/**
	 * Clients registered before and after the start are called again and again on the worker threads,
	 * a client that throws does not stop the others, and an unregistered client is called no more.
	 */
	@Test
	public void callsRegisteredClientsUntilUnregistered() throws Exception
	{
		IdleWorkersUtil workers = new IdleWorkersUtil();
		workers.setWorkerCount(2);
		workers.setPollFreq(10);
		final AtomicInteger created = new AtomicInteger();
		workers.addIdleWorkerListener(new IIdleWorkerNotify()
		{
			public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
			{
				created.incrementAndGet();
			}

			public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
			{
			}
		});

		Counter failing = new Counter();
		failing.fail = true;
		Counter early = new Counter();
		Counter late = new Counter();
		workers.registerIdleClient(failing);
		workers.registerIdleClient(early);
		workers.start();
		workers.registerIdleClient(late);
		try
		{
			// The create listener was added before start, so both workers report their creation by
			// the time start returns.
			assertEquals(2, created.get());
			// Three calls to the client that throws show that its exception stops neither the
			// other clients nor its own later calls.
			assertTrue(failing.called.await(5, TimeUnit.SECONDS));
			assertTrue(early.called.await(5, TimeUnit.SECONDS));
			assertTrue(late.called.await(5, TimeUnit.SECONDS));

			workers.unregisterIdleClient(early);
			// The first sleep lets a call already under way finish. The count must then hold for
			// 100 ms, about ten polls.
			Thread.sleep(50);
			int calls = early.calls.get();
			Thread.sleep(100);
			assertEquals(calls, early.calls.get());
		}
		finally
		{
			// Halting in finally stops the worker threads even when an assertion fails.
			workers.halt();
		}
	}
}
