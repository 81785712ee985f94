package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class contains the Thread Pool for the server
 */
public class ThreadPool
{
    
    /** The executor. */
    private ThreadPoolExecutor executor = null;
    
    /** The queue. */
    private LinkedBlockingQueue queue = null;
    
    /** The vhost. */
    private IVHost vhost = null;
    
    /** The thread name prefix. */
    private String threadNamePrefix = FileChunk.toString(105,"");
    
    /** The thread counter. */
    private int threadCounter = 0;

    /**
     * Instantiates a new thread pool.
     *
     * @param vhost the vhost
     * @param threadNamePrefix the thread name prefix
     */
    public ThreadPool(IVHost vhost, String threadNamePrefix)
    {
        this.vhost = vhost;
        this.threadNamePrefix = threadNamePrefix;
    }

    /**
     * Initiates the Thread Pool
     */
    @NoMBean
    public void init(int poolSize)
    {
        int keepAliveSeconds = 5000;
        
		ThreadFactory threadFactory = new ThreadFactory()
        {
		    
			public Thread newThread(Runnable r)
            {
                Thread thread = null;
				try
                {
					thread = new VHostWorkerThread(r, vhost);

                    thread.setPriority(Thread.MAX_PRIORITY);
					thread.setName(threadNamePrefix+""+(++threadCounter));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.toString(133,"")+e.toString());
                }
				if (thread == null)
                {
                    WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.getChars("",122));
                }
                return thread;
            }
        };

        queue= new LinkedBlockingQueue();
		this.executor = new ThreadPoolExecutorReinit(poolSize, poolSize, keepAliveSeconds, TimeUnit.MILLISECONDS, queue);
        executor.setThreadFactory(threadFactory);
    }
    
    /**
     * Terminates the Thread Pool
     */
    @NoMBean
    public void terminate()
    {
        if (this.executor != null)
        {
            try
            {
                this.executor.shutdown();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.getChars("",52)+e.toString());
            }
        }
    }

    /**
     * Executes the given task on this ThreadPool
     * @param runnable   The task to execute
     */
    @NoMBean
    public void execute(Runnable runnable)
    {
        if (this.executor != null)
        {
            try
            {
                this.executor.execute(runnable);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.toString(11,"")+e.toString());
            }
        }
    }
    
    /**
     * Returns the underlying <code>Executor</code>
     * @return the underlying <code>Executor</code>
     */
    @NoMBean
    public Executor getExecutor()
    {
        return this.executor;
    }

    /**
     * Returns the approximate count of active threads
     * @return the approximate count of active threads
     */
    public int getActiveCount()
    {
        return this.executor.getActiveCount();
    }
    
    /**
     * Returns the number of requests waiting for processing
     * @return number of requests waiting for processing
     */
    public int getQueueSize()
    {
        return this.queue.size();
    }
}
