/*
 * Keeps an in-memory cache of key resources, keyed by position id, and fills it in two ways.
 * getKey serves a cached entry or fetches the key synchronously from the key server. preFetchKey
 * queues entries that are not cached, and runIfNeeded submits this runnable to the thread pool to
 * fetch them in the background. trim evicts entries that have not been touched within trimTimeout.
 * The cache, the queue and the running and active flags are shared between callers and the pool
 * thread, and every access to them goes through lock. init must be called first, because the fetch
 * paths dereference module and threadPool.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
    /**
     * True from the moment this runnable is handed to the pool until run finds nothing more to do,
     * so at most one run drains the queue at a time.
     */
    protected boolean isRunning = false;
    protected boolean active = true;
    protected Object lock = new Object();

    protected ThreadPool threadPool = null;
    protected ModuleDRMVerimatrix module = null;

    /**
     * Pending fetches, taken from index 0 so they are fetched in the order they were queued.
     */
    protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
    protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();

    /**
     * Idle age in milliseconds after which trim drops an entry; 600000 is ten minutes.
     */
    protected int trimTimeout = 600000;

    public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
    {
        this.threadPool = threadPool;
        this.module = module;
    }

    /**
     * Returns the cached entry for the position, or fetches and caches a new one, or returns null.
     * A cache hit does not update lastAccessed, so a cached entry's age counts from its fetch or
     * from its last preFetchKey touch.
     */
    public VerimatrixResource getKey(long resourceId, long positionCount, String streamId)
    {
        VerimatrixResource item = null;

        String positionId = VerimatrixResource.getPositionId(resourceId, positionCount, streamId);

        if (item == null)
        {
            synchronized (lock)
            {
                item = resourceList.get(positionId);
            }

            if (item != null)
            {
                if (module.debugLog)
                    WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.getChars("", 2 + 110) + positionId);
            }
        }

        if (item == null)
        {
            try
            {
                // When the server is unavailable, no request is made and null is returned. A
                // failed or rejected fetch is not cached, so the next call for the same position
                // tries again.
                if (module.isServerAvailable())
                {
                    VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resourceId, streamId, positionCount);

                    if (response.isGoodKey())
                    {
                        item = new VerimatrixResource(resourceId, positionCount, streamId);
                        item.key = response.key;
                        item.location = response.location;
                        item.locationBase = response.locationBase;
                        item.lastAccessed = System.currentTimeMillis();

                        synchronized (lock)
                        {
                            resourceList.put(positionId, item);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.toString(65 + 88, "") + ex.toString());
            }

            if (item != null)
            {
                if (module.debugLog)
                    WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.toString(45 * 51, "") + positionId);
            }
        }


        if (item == null)
        {
            if (module.debugLog)
                WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.toString(1428 / 252, "") + positionId);
        }

        return item;
    }

    public void preFetchKey(long resourceId, long positionCount, String streamId)
    {
        VerimatrixResource item = new VerimatrixResource(resourceId, positionCount, streamId);
        preFetchKey(item);
    }


    /**
     * A cached entry only has its lastAccessed refreshed, which protects it from trim. An entry
     * that is not cached is queued unless an equal entry is already waiting, and then a background
     * run is started if needed.
     */
    public void preFetchKey(VerimatrixResource item)
    {
        String positionId = item.getPositionId();
        long curTime = System.currentTimeMillis();

        synchronized (lock)
        {
            VerimatrixResource curItem = resourceList.get(positionId);
            if (curItem != null)
                curItem.lastAccessed = curTime;
            else
            {
                if (!fetchQueue.contains(item))
                    fetchQueue.add(item);
            }

            // Called while lock is already held; Java monitors are reentrant, so runIfNeeded can
            // take the lock again without blocking.
            runIfNeeded();
        }
    }

    public void clearCache()
    {
        synchronized (lock)
        {
            resourceList.clear();
        }
    }

    public int getTrimTimeout()
    {
        return trimTimeout;
    }

    public void setTrimTimeout(int trimTimeout)
    {
        this.trimTimeout = trimTimeout;
    }

    public boolean isRunning()
    {
        synchronized (lock)
        {
            return isRunning;
        }
    }

    /**
     * Submits this runnable only when the runner is active, no run is in progress and the queue is
     * not empty. isRunning is set before execute, under the same lock, so two callers cannot both
     * submit a run.
     */
    protected void runIfNeeded()
    {
        synchronized (lock)
        {
            if (active && !isRunning && isWorkWaiting())
            {
                isRunning = true;
                threadPool.execute(this);
            }
        }
    }

    public boolean isWorkWaiting()
    {
        synchronized (lock)
        {
            if (fetchQueue.size() > 0)
                return true;
            return false;
        }
    }

    public void deactivate()
    {
        synchronized (lock)
        {
            active = false;
        }
    }

    /**
     * Copies the entries under the lock and then tests each one under a separate short lock, so
     * getKey and preFetchKey are not blocked for the whole scan. For example, with trimTimeout
     * 600000, an entry last accessed at 1000000 is removed at time 1700000, because 700000 is
     * greater than 600000. The scan returns at once if the runner becomes inactive.
     */
    public void trim()
    {
        List<VerimatrixResource> items = new ArrayList<VerimatrixResource>();

        synchronized (lock)
        {
            if (!active)
                return;

            items.addAll(resourceList.values());
        }

        long curTime = System.currentTimeMillis();
        for (VerimatrixResource item : items)
        {
            String positionId = item.getPositionId();

            boolean remove = false;

            synchronized (lock)
            {
                if (curTime - item.lastAccessed > trimTimeout)
                {
                    remove = true;
                    resourceList.remove(positionId);
                }

                if (!active)
                    return;
            }

            if (remove && module.debugLog)
                WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.toString(25 * 5, "") + positionId);
        }
    }

    /**
     * The first pass has no item yet, so it only takes the head of the queue. Each later pass
     * fetches one item and then takes the next one. Clearing isRunning and checking the queue
     * happen under one lock, so an item queued concurrently is either picked up by this loop or
     * triggers a new run.
     */
    public void run()
    {
        VerimatrixResource item = null;

        while (true)
        {
            try
            {
                // If the server is unavailable, the dequeued item is dropped without a fetch and
                // is not queued again.
                if (item != null && module.isServerAvailable())
                {
                    VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, item.resourceId, item.streamId, item.position);

                    if (response.isGoodKey())
                    {
                        String positionId = item.getPositionId();
                        item.key = response.key;
                        item.location = response.location;
                        item.locationBase = response.locationBase;
                        item.lastAccessed = System.currentTimeMillis();

                        synchronized (lock)
                        {
                            resourceList.put(positionId, item);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.toString(7 * 43, "") + ex.toString());
            }

            synchronized (lock)
            {
                if (active && fetchQueue.size() > 0)
                    item = fetchQueue.remove(0);
                else
                {
                    isRunning = false;
                    break;
                }
            }
        }
    }

}
