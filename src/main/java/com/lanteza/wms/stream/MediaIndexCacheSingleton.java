/*
 * Caches media index items per stream path and file, and hands them back only while the file still
 * matches what was indexed. Callers queue fresh items with addPending, and a periodic doWatchdog
 * call first drops entries unused for longer than TIMEOUT and then moves queued items into the
 * live cache. get looks up the live cache and checks the stored checksum against the file's
 * current one. The cache map and the pending map each act as their own lock.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaIndexCacheSingleton 
{
	/**
	 * Expiry age in milliseconds: 1000 × 60 × 60 × 4 = 14,400,000, which is four hours.
	 */
	public static final long TIMEOUT = 1000L * 60L * 60L * 4L;		
	private static MediaIndexCacheSingleton instance = null;

	/**
	 * Live entries, keyed by toCacheId and holding IMediaIndexItem values; get reads only from
	 * this map.
	 */
	private Map cache = new HashMap();
	/**
	 * Items queued by addPending, keyed the same way; they are not visible to get until
	 * promotePending moves them.
	 */
	private Map pending = new HashMap();

	/**
	 * Creates the instance on first call; shutdown clears it, so the next call builds a new, empty
	 * cache.
	 */
	public static MediaIndexCacheSingleton getInstance()
	{
		if (instance == null)
			instance = new MediaIndexCacheSingleton();
		return instance;
	}

	/**
	 * Key for both maps: the stream path joined with the reader's path, or with a fixed string
	 * when there is no reader, so one stream name backed by different files gets separate entries.
	 */
	public static String toCacheId(String strStreamPath, IRandomAccessReader raFile)
	{
		return strStreamPath+""+(raFile==null?Base64.getChars("", -54 - 17):raFile.getPath());
	}
	
	/**
	 * For an existing file, the result joins its length and last-modified time as text, so
	 * changing either one gives a different checksum; a null reader and a missing file each return
	 * their own fixed value.
	 */
	public static String toChecksum(IRandomAccessReader raFile)
	{
		if (raFile == null)
			return Base64.getChars("", 947 / 161);
		if (raFile.exists())
			return raFile.length()+""+raFile.lastModified();
		return Base64.getChars("", 36 - -15);
	}

	public MediaIndexCacheSingleton()
	{
	}

	public void start()
	{
	}


	/**
	 * Empties and drops both maps and the static instance, so this object must not be used after
	 * the call.
	 */
	public void shutdown()
	{
		synchronized (cache)
		{
			cache.clear();
		}
		cache = null;
		synchronized (pending)
		{
			pending.clear();
		}
		pending = null;
		instance = null;
	}

	/**
	 * Expiry runs before promotion, so an item promoted in this pass, stamped with the current
	 * time, is never removed in the same pass.
	 */
	public void doWatchdog()
	{
		removeExpired();
		promotePending();
	}

	private final void logItem(String strPrefix, String strCacheId, IMediaIndexItem item)
	{
		long lAge = System.currentTimeMillis() - item.getLastAccessed();

		String strLogMessage = strPrefix;
		strLogMessage += FileChunk.toString(-21 - 60, "") + strCacheId + "";
		strLogMessage += FileChunk.toString(31 - 25, "") + lAge;
		strLogMessage += Base64.getChars("", 79 - 40) + item.getChecksum();
		strLogMessage += Base64.getChars("", 47 * 5) + item.getExtent();
		strLogMessage += FileChunk.toString(-52 - 37, "") + item.isHitEnd();
		strLogMessage += "";

		WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(strLogMessage);
	}

	/**
	 * Copies the keys first and locks the cache once per key, so get and addPending are not held
	 * off for the whole scan.
	 */
	private final void removeExpired()
	{
		List keys = new ArrayList();
		synchronized (cache)
		{
			keys.addAll(cache.keySet());
		}

		Iterator<String> keysIter = keys.iterator();

		long currentTime = System.currentTimeMillis();
		while (keysIter.hasNext())
		{
			String key = keysIter.next();
			synchronized (cache)
			{
				IMediaIndexItem item = (IMediaIndexItem)cache.get(key);
				// An item last accessed five hours ago has an age of 18,000,000 ms, which exceeds
				// 14,400,000, so it is removed.
				if ((currentTime - item.getLastAccessed()) > TIMEOUT)
					cache.remove(key);
			}
		}
	}

	private final void promotePending()
	{
		Map tmpPending = null;
		synchronized (pending)
		{
			// Takes a copy and empties the queue under one lock, so items added during promotion
			// wait for the next watchdog pass instead of being lost.
			tmpPending = new HashMap(pending);
			pending.clear();
		}

		Set pendingKeys = tmpPending.keySet();
		Iterator<String> pendingKeysIter = pendingKeys.iterator();
		while (pendingKeysIter.hasNext())
		{
			String key = pendingKeysIter.next();

			IMediaIndexItem pendingItem = (IMediaIndexItem)tmpPending.get(key);
			IMediaIndexItem item = null;
			IMediaIndexItem newItem = null;

			synchronized (cache)
			{
				item = (IMediaIndexItem)cache.get(key);
			}
			synchronized (pendingItem)
			{
				// The pending item takes over when nothing is cached under its key, when the
				// checksums differ, or when its extent is larger; otherwise the cached entry
				// stays.
				if (item != null)
				{
					if (!pendingItem.getChecksum().equals(item.getChecksum()))
						item = null;
					else if (pendingItem.getExtent() > item.getExtent())
						item = null;
				}
				if (item == null)
					newItem = pendingItem.clone();
			}

			if (newItem != null)
			{
				synchronized (newItem)
				{
					// A fresh access time keeps the newly promoted clone from looking expired.
					newItem.setLastAccessed(System.currentTimeMillis());
				}
				synchronized (cache)
				{
					cache.put(key, newItem);
				}
			}
		}
	}

	/**
	 * Stamps the item with the file's checksum before queueing it, so get can later tell whether
	 * the file has changed since indexing.
	 */
	public void addPending(String strStreamPath, IRandomAccessReader raFile, IMediaIndexItem item)
	{
		synchronized (item)
		{
			item.setChecksum(raFile);
		}

		synchronized (pending)
		{
			pending.put(toCacheId(strStreamPath, raFile), item);
		}
	}

	/**
	 * Returns the cached item, or null when nothing is cached under the key or the file no longer
	 * matches; a hit refreshes the item's access time, and hits and misses are both logged at
	 * debug level.
	 */
	public IMediaIndexItem get(String strStreamPath, IRandomAccessReader raFile)
	{
		IMediaIndexItem item = null;
		synchronized (cache)
		{
			item = (IMediaIndexItem)cache.get(toCacheId(strStreamPath, raFile));
			if (item != null)
			{
				String checksum = toChecksum(raFile);
				// A stored checksum that differs from the file's current one, or a current
				// checksum equal to one fixed value, makes the entry count as a miss even though
				// it stays in the map.
				if (!item.getChecksum().equals(checksum) || checksum.equals(Base64.getChars("", -27 - -4)))
					item = null;
			}
		}
		if (item != null)
		{
			synchronized (item)
			{
				// Updating the access time on each hit postpones expiry in removeExpired.
				item.setLastAccessed(System.currentTimeMillis());
			}
			logItem(FileChunk.toString(73 + 56, "")+toCacheId(strStreamPath, raFile)+FileChunk.toString(57 - 8, ""), toCacheId(strStreamPath, raFile), item);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(Base64.getChars("", 113 - 6)+toCacheId(strStreamPath, raFile)+FileChunk.toString(39 + 25, ""));
		}
		return item;
	}
}
