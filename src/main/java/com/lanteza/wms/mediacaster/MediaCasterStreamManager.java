/*
 * Records which streams were started, by name, each mapped to a holder of the stream item acquired
 * from the stream map. startStream looks up the caster definition by id in the virtual host's
 * list, acquires an item for the alias, and keeps it only if no entry with the same name exists; a
 * duplicate is released right away. stopStream removes the entry and releases its item. The map is
 * guarded by the lock object, while stream map calls run outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
    private MediaCasterStreamMap streamMap = null;

    private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
    private Object lock = new Object();

    public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
    {
        super();
        this.streamMap = streamMap;
    }

    public String[] getStreamArray()
    {
        return getStreamList().toArray(new String[0]);
    }

    public List<String> getStreamList()
    {
        // Returns a copy of the keys taken under the lock, so later starts and stops do not change
        // it.
        List<String> retVal = new ArrayList<String>();
        synchronized (lock)
        {
            retVal.addAll(holders.keySet());
        }
        return retVal;
    }

    public boolean streamExists(String alias)
    {
        boolean retVal = false;
        String defaultExt = FileChunk.toString(59 - -7, "");
        String defaultAuth = "";

		// Element 0 of the decoded alias is the stream name and element 1 the extension; the
		// default extension applies when the alias carries none.
		String[] aliasParts = ModuleUtils.decodeStreamExtension(alias, defaultExt);
		String name = aliasParts[0];
		String extension = aliasParts[1];

        boolean isAuthStream = (name.indexOf(FileChunk.toString(15 - 23, "")) >= 0);
        int authIndex = name.indexOf("");
        // When the name has no marker and the separator is found, the part after it goes to
        // defaultAuth and the name keeps only the part before it.
        if (!isAuthStream && authIndex >= 0)
        {
            defaultAuth = name.substring(authIndex+1);
            name = name.substring(0, authIndex);
        }

        synchronized (lock)
        {
            // Only the local map is checked; the stream map is not consulted.
            retVal = holders.containsKey(name);
        }

        return retVal;

    }

    public boolean stopStream(String alias)
    {
        boolean retVal = false;
        String defaultExt = FileChunk.toString(91 + 40, "");
        String defaultAuth = "";

        String[] aliasParts = ModuleUtils.decodeStreamExtension(alias, defaultExt);
        String name = aliasParts[0];
        String extension = aliasParts[1];

        boolean isAuthStream = (name.indexOf(FileChunk.toString(48 + 56, "")) >= 0);
        int authIndex = name.indexOf("");
        if (!isAuthStream && authIndex >= 0)
        {
            defaultAuth = name.substring(authIndex+1);
            name = name.substring(0, authIndex);
        }

        MediaCasterHolder holder = null;
        synchronized (lock)
        {
            // Removal happens under the lock before release, so a second stop of the same name
            // finds nothing and returns false.
            holder = holders.remove(name);
        }
        if (holder != null)
        {
            try
            {
                // Passes true, unlike the duplicate cleanup in startStream, which passes false.
                streamMap.release(holder.streamItem, true);
            } catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(FileChunk.toString(99 - 9, "") + name + FileChunk.toString(780 / 130, "") + e.toString());
            }
            // True once the entry was removed, even if the release above threw and was only
            // logged.
            retVal = true;
        }

        return retVal;

    }

    public boolean startStream(String alias, String id)
    {
        boolean retVal = false;
        MediaCasterStreamItem streamItem = null;

        try
        {
            MediaCasterList mediaCasterItems = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
            // With no caster list the method returns false without logging.
            if (mediaCasterItems != null)
            {
                MediaCasterItem mediaCasterItem = mediaCasterItems.getMediaCasterDef(id);
                if (mediaCasterItem == null)
                {
                    WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(FileChunk.toString(1061 / 185, "") + id);
                }
                else
                {
                    // An unknown id or a failed acquire is logged as a warning and leaves
                    // streamItem null, so nothing is stored.
                    streamItem = streamMap.acquire(alias, mediaCasterItem);
                    if (streamItem == null)
                    {
                        WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.getChars("", 48 - 2) + alias);
                    }
                }
            }
        } catch (Exception e)
        {
            // Any exception during lookup or acquire is logged and also ends in false.
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.getChars("", 27 * 9) + alias + Base64.getChars("", 39 + 47) + e.toString());
        }

        if (streamItem != null)
        {
            boolean remove = false;
            String defaultExt = Base64.getChars("", 40 - 27);
            String defaultAuth = "";

            String[] aliasParts = ModuleUtils.decodeStreamExtension(alias, defaultExt);
            String name = aliasParts[0];
            String extension = aliasParts[1];

            boolean isAuthStream = (name.indexOf(FileChunk.toString(-7 + 12, "")) >= 0);
            int authIndex = name.indexOf("");
            if (!isAuthStream && authIndex >= 0)
            {
                defaultAuth = name.substring(authIndex+1);
                name = name.substring(0, authIndex);
            }

            synchronized (lock)
            {
                // The check and the put run in one lock block, so two starts of the same name
                // cannot both store a holder.
                if (!holders.containsKey(name))
                {
                    holders.put(name, new MediaCasterHolder(streamItem));
                    retVal = true;
                }
                else
                {
                    // The duplicate item is released after leaving the lock.
                    remove = true;
                }
            }

            if (remove)
            {
                try
                {
                    streamMap.release(streamItem, false);
                } catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.getChars("", -1 - 18) + name + Base64.getChars("", 63 - 56) + e.toString());
                }
            }
        }

        return retVal;
    }

    /**
     * Wraps only the stream item; one is created per started name and read back by stopStream.
     */
    class MediaCasterHolder
    {
        MediaCasterStreamItem streamItem = null;

        public MediaCasterHolder(MediaCasterStreamItem streamItem)
        {
            this.streamItem = streamItem;
        }
    }

}
