/*
 * Tracks one media caster stream and the player and lock references that keep it alive. The caster
 * is created lazily, on the first registerPlayer, acquire or acquireAndRelease, from the settings
 * passed to init, so init must run before those calls. doWatchdog shuts the stream down once it
 * has no players and no locks and has been idle longer than the caster item's keep-alive time;
 * otherwise it defers to the caster's own watchdog. Player, lock, validity and activity state are
 * guarded by the lock object, while caster calls and application notifications run outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
    private String mediaCasterId = "";
    private String streamExt = Base64.getChars("", -32 - 50);
    private String liveStreamPacketizer = null;
    private String liveStreamRepeater = null;

    private MediaCasterItem mediaCasterItem = null;
    private MediaCasterStreamMap streamMap = null;
    private IMediaCaster mediaCaster = null;

    private boolean shutdownOnRelease = false;
    private boolean valid = true;
    private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
    /**
     * Count of acquire calls not yet matched by release; the idle shutdown applies only when it is
     * exactly zero.
     */
    private int lockCount = 0;
    /**
     * Zero until the first unregister, release or acquireAndRelease; while it is zero the idle
     * shutdown never triggers.
     */
    private long lastActivityTime = 0;
    private Object lock = new Object();

    private long uniqueId = -1;

    public MediaCasterStreamItem(long uniqueId)
    {
        super();
        this.uniqueId = uniqueId;
    }

    public Object getLock()
    {
        return lock;
    }

    public long getUniqueId()
    {
        return uniqueId;
    }

    public boolean isValid()
    {
        boolean retVal = false;
        synchronized (lock)
        {
            retVal = valid;
        }
        return retVal;
    }

    public void setValid(boolean valid)
    {
        synchronized (lock)
        {
            this.valid = valid;
        }
    }

    public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer,
            String liveStreamRepeater)
    {
        this.mediaCasterId = mediaCasterId;
        this.streamExt = streamExt;
        this.mediaCasterItem = mediaCasterItem;
        this.streamMap = streamMap;
        this.liveStreamPacketizer = liveStreamPacketizer;
        this.liveStreamRepeater = liveStreamRepeater;
    }

    public String getMediaCasterId()
    {
        return mediaCasterId;
    }

    public IMediaCaster getMediaCaster()
    {
        IMediaCaster retVal = null;
        synchronized (lock)
        {
            retVal = mediaCaster;
        }
        return retVal;
    }

    /**
     * Creation and the creation notification happen inside the lock, so concurrent callers share
     * one caster; with create false this only reads the field.
     */
    private final IMediaCaster getOrCreateMediaCaster(boolean create)
    {
        IMediaCaster retVal = null;
        synchronized (lock)
        {
            if (mediaCaster == null && create)
            {
                mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), mediaCasterId, streamExt);

                ((ApplicationInstance) streamMap.getApplicationInstance()).notifyMediaCasterCreate(mediaCaster);
            }
            retVal = mediaCaster;
        }
        return retVal;
    }

    public void registerPlayer(IMediaStreamPlay player)
    {
        // A null caster means the factory produced none, and the player is then not recorded.
        IMediaCaster caster = getOrCreateMediaCaster(true);
        if (caster == null)
        {
            return;
        }

        synchronized (lock)
        {
            if (!players.contains(player))
            {
                players.add(player);
            }
        }

        // Called even when the player was already listed; the local list itself is kept free of
        // duplicates.
        caster.registerPlayer(player);
        
        ((ApplicationInstance) streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(caster, player);
    }

    public void unregisterPlayer(IMediaStreamPlay player)
    {
        IMediaCaster caster = getOrCreateMediaCaster(false);
        if (caster == null)
        {
            return;
        }

        synchronized (lock)
        {
            if (players.contains(player))
            {
                players.remove(player);
            }
            // Updated even when the player was not registered, which restarts the idle timer.
            lastActivityTime = System.currentTimeMillis();
        }

        caster.unregisterPlayer(player);
        
        ((ApplicationInstance) streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(caster, player);
    }

    public boolean doWatchdog()
    {
        IMediaCaster caster = getOrCreateMediaCaster(false);
        if (caster == null)
        {
            return false;
        }

        boolean shutdown = false;
        long ct = System.currentTimeMillis();

        int keepAliveTime = mediaCasterItem.getKeepAliveTime();

        synchronized (lock)
        {
            if (lockCount == 0 && players.size() == 0 && keepAliveTime > 0)
            {
                // Example: keep-alive 30000, last activity at 1000 and current time 32000 give
                // 31000 > 30000, so the stream is marked invalid and shut down; at 31000 the
                // difference equals the limit and nothing happens. The limit is compared with
                // currentTimeMillis differences, so it is read in milliseconds.
                if (lastActivityTime > 0 && ct - lastActivityTime > keepAliveTime)
                {
                    shutdown = true;
                    valid = false;
                }
            }
        }

        if (shutdown)
        {
            // Runs after leaving the lock, so the caster's shutdown is not called while the lock
            // is held.
            this.shutdown(false);
        }
        else
        {
            // The result is whatever the caster's own watchdog reports.
            shutdown = caster.doWatchdog();
        }

        return shutdown;
    }

    public void reset()
    {
        IMediaCaster caster = getOrCreateMediaCaster(false);
        if (caster == null)
        {
            return;
        }

        caster.forceReset();
    }

    public void shutdown(boolean report)
    {
        IMediaCaster caster = getOrCreateMediaCaster(false);
        if (caster == null)
        {
            return;
        }

        // The item becomes invalid and drops its players before the caster is shut down.
        synchronized (lock)
        {
            valid = false;
            players.clear();
        }
        // Failures are ignored in each step separately, so the destroy notification is still sent
        // when the caster's shutdown throws.
        try
        {
            caster.shutdown(report);
        } catch (Exception e)
        {
        }
        try
        {
            ((ApplicationInstance) streamMap.getApplicationInstance()).notifyMediaCasterDestroy(caster);
        } catch (Exception e)
        {
        }
    }

    public int getPlayerCount()
    {
        int retVal = 0;
        synchronized (lock)
        {
            retVal = players.size();
        }
        return retVal;
    }

    public int getLockCount()
    {
        int retVal = 0;
        synchronized (lock)
        {
            retVal = lockCount;
        }
        return retVal;
    }

    /**
     * Marks activity without taking a lock count, so an unused caster starts its keep-alive
     * countdown from now.
     */
    public void acquireAndRelease()
    {
        synchronized (lock)
        {
            lastActivityTime = System.currentTimeMillis();
        }

        getOrCreateMediaCaster(true);
    }

    public void acquire()
    {
        synchronized (lock)
        {
            lockCount++;
        }

        getOrCreateMediaCaster(true);
    }

    public void release()
    {
        synchronized (lock)
        {
            // Must pair with an earlier acquire; the count is decremented without a floor.
            lockCount = lockCount - 1;
            lastActivityTime = System.currentTimeMillis();
        }
    }

    public String getStreamExt()
    {
        return streamExt;
    }

    public void setStreamExt(String streamExt)
    {
        this.streamExt = streamExt;
    }

    public boolean isShutdownOnRelease()
    {
        return shutdownOnRelease;
    }

    public void setShutdownOnRelease(boolean shutdownOnRelease)
    {
        this.shutdownOnRelease = shutdownOnRelease;
    }

    public String getLiveStreamPacketizer()
    {
        return liveStreamPacketizer;
    }

    public void setLiveStreamPacketizer(String liveStreamPacketizer)
    {
        this.liveStreamPacketizer = liveStreamPacketizer;
    }

    public String getLiveStreamRepeater()
    {
        return liveStreamRepeater;
    }

    public void setLiveStreamRepeater(String liveStreamRepeater)
    {
        this.liveStreamRepeater = liveStreamRepeater;
    }

}
