/*
 * Keeps one application instance's registry of media caster stream items, keyed by an id string
 * built from stream name, packetizer and repeater. A second map records which id each player's
 * source key is attached to. Callers acquire items by name, which creates them on demand, register
 * and unregister players, and release or remove items. A doWatchdog pass drops items that report
 * themselves done, and shutdown empties everything. Both maps are guarded by the application
 * instance's clients read/write lock, and item doWatchdog and shutdown calls run only after that
 * lock is released.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	private IApplicationInstance applicationInstance = null;
	/**
	 * Live items by media caster id; an entry whose item reports invalid is replaced by a new item
	 * rather than reused.
	 */
	private Map<String,MediaCasterStreamItem> mediaCasterItems = new HashMap<String,MediaCasterStreamItem>();
	/**
	 * Player source key (see getStreamSrcKey) to the media caster id that player is currently
	 * registered with; only positive keys are ever stored.
	 */
	private Map<Long,String> streamSrcToMediaCasterMap = new HashMap<Long,String>();
	/**
	 * Not owned: it is taken from the application instance in the constructor, so every operation
	 * here contends with that instance's other users of the same clients lock.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	/**
	 * Last id given to a new item; it is incremented only under the write lock, so each item this
	 * map creates gets a distinct, rising id starting at 1, which doWatchdog uses to tell a
	 * replaced entry from the one it checked.
	 */
	private long lastUniqueId = 0;
	
	public MediaCasterStreamMap(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
		this.lock = applicationInstance.getClientsLockObj();
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}

	/**
	 * Reads the size under the read lock; returns 0 if the read throws.
	 */
	public int getMediaCasterCount()
	{
		int count = 0;
		
		lock.readLock().lock();
		
		try
		{
			count = mediaCasterItems.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.getChars("", 49 * 5)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return count;
	}
	
	/**
	 * Works in three phases so item checks never run under the map lock: snapshot the values under
	 * the read lock, call each item's doWatchdog between the optional validator's start and stop
	 * callbacks, then remove the items that returned true under the write lock.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> items = null;
		
		lock.readLock().lock();
		
		try
		{
			items = new ArrayList<MediaCasterStreamItem>(mediaCasterItems.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(1131 / 178, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		List<MediaCasterStreamItem> deleteItems = new ArrayList<MediaCasterStreamItem>();
		
		if (items != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = applicationInstance.getMediaCasterValidator();
			
			// The validator's start and stop callbacks are made only when a snapshot was taken,
			// and they bracket every item check of the pass.
			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStart(applicationInstance);			
			
			for(MediaCasterStreamItem item : items)
			{
				if (item.doWatchdog())
				{
					deleteItems.add(item);
				}
			}
			
			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStop(applicationInstance);			
		}
		
		if (deleteItems.size()>0)
		{
			lock.writeLock().lock();
			
			try
			{
				for(MediaCasterStreamItem deleteItem : deleteItems)
				{
					String deleteKey = deleteItem.getMediaCasterId();
					MediaCasterStreamItem mediaCasterStreamItem = mediaCasterItems.get(deleteKey);
					// Removes only if the key still maps to the item that was checked, since
					// getOrCreateStreamItem may have replaced it between phases. For example, if
					// the checked item has id 7 and the key now holds id 8, the newer entry is
					// kept.
					if (mediaCasterStreamItem != null && (mediaCasterStreamItem.getUniqueId() == deleteItem.getUniqueId()))
					{
						mediaCasterItems.remove(deleteKey);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(54 - -18, "")+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}

		}
	}
	
	/**
	 * Both maps are emptied under the write lock first, so new lookups find nothing. Each detached
	 * item is then shut down outside the lock, and an item that throws is logged while the rest
	 * still shut down.
	 */
	public void shutdown(boolean exitOnComplete)
	{
		List<MediaCasterStreamItem> items = null;
		
		lock.writeLock().lock();
		
		try
		{
			items = new ArrayList<MediaCasterStreamItem>();
			items.addAll(mediaCasterItems.values());
			mediaCasterItems.clear();
			streamSrcToMediaCasterMap.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.getChars("", -33 - -57)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (items != null)
		{
			for(MediaCasterStreamItem item : items)
			{
				try
				{
					item.shutdown(exitOnComplete);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(33 * 47, "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * The id for a playing stream comes from its parent stream's name, packetizer and repeater,
	 * through the same getIdString call that acquire and getMediaCaster use.
	 */
	private final String buildStreamId(IMediaStreamPlay streamPlay, MediaCasterItem mediaCaster)
	{
		IMediaStream stream = streamPlay.getParent();
		return MediaCasterItem.getIdString(stream.getName(),stream.getLiveStreamPacketizer(),stream.getLiveStreamRepeater());
	}

	private final String buildMediaCasterId(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCaster)
	{
		return MediaCasterItem.getIdString(streamName,liveStreamPacketizer,liveStreamRepeater);
	}

	/**
	 * Returns a copy of the current keys, so callers can iterate without holding the lock; the
	 * list is empty if the copy throws.
	 */
	public List<String> getMediaCasterNames() {
		List<String> names = new ArrayList<String>();

		lock.readLock().lock();

		try {
			names.addAll(mediaCasterItems.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(126 - 36, "")+e.toString());
		}
		finally {
			lock.readLock().unlock();
		}

		return names;
	}

	/**
	 * Single point of creation. Under the write lock it returns the existing entry if that entry
	 * is still valid. Otherwise it builds an item with the next unique id, initialises it with
	 * this map as owner and stores it, replacing any invalid entry under the key. Because lookup
	 * and insert share one write lock, two concurrent callers asking for one id get the same item.
	 */
	private final MediaCasterStreamItem getOrCreateStreamItem(String mediaCasterId, String streamExt, MediaCasterItem mediaCaster, String liveStreamPacketizer, String liveStreamRepeater)
	{
		MediaCasterStreamItem mediaCasterStreamItem = null;

		lock.writeLock().lock();

		try
		{
			mediaCasterStreamItem = mediaCasterItems.get(mediaCasterId);
			
			if (mediaCasterStreamItem != null)
			{
				if (!mediaCasterStreamItem.isValid())
				{
					mediaCasterStreamItem = null;
				}
			}
			
			if (mediaCasterStreamItem == null)
			{
				lastUniqueId++;
				mediaCasterStreamItem = new MediaCasterStreamItem(lastUniqueId);
				mediaCasterStreamItem.init(mediaCasterId, streamExt, mediaCaster,this, liveStreamPacketizer, liveStreamRepeater);
				mediaCasterItems.put(mediaCasterId, mediaCasterStreamItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(55 * 53, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return mediaCasterStreamItem;
	}
	
	/**
	 * Passes null for both packetizer and repeater.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName)
	{
		return getMediaCaster(streamName, null, null);
	}
	
	/**
	 * Lookup only; it never creates. Returns null when no entry exists for the id built from the
	 * three parts.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		MediaCasterStreamItem mediaCasterStreamItem = null;
		String key = MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);

		lock.readLock().lock();

		try
		{
			mediaCasterStreamItem = mediaCasterItems.get(key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(72 + 65, "")+key+Base64.getChars("", 57 + 72)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return mediaCasterStreamItem;
	}

	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		return acquire(streamName, liveStreamPacketizer, liveStreamRepeater, (String)null);
	}
	public MediaCasterStreamItem acquire(String streamName)
	{
		return acquire(streamName, (String)null, (String)null, (String)null);
	}
	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCaster)
	{
		return acquire(streamName, null, null, mediaCaster);
	}

	/**
	 * ModuleUtils.decodeStreamExtension splits the name into [name, extension], falling back to
	 * the default extension passed in. The item is found or created under the id built from the
	 * name, packetizer and repeater. One acquire is then taken on it, which the release methods
	 * later undo.
	 */
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCaster)
	{
		MediaCasterStreamItem mediaCasterStreamItem = null;
		String streamFileName = streamName;
		String streamFileExt = FileChunk.toString(2 + 37, "");
		String streamFileParms = "";
		String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamFileName, streamFileExt);
		streamFileName = streamNameParts[0];
		streamFileExt = streamNameParts[1];

		boolean hasStreamFileParms = streamFileName.indexOf(FileChunk.toString(26 + 50, "")) >=0;

		int i = streamFileName.indexOf("");
		if (!hasStreamFileParms && i >= 0)
		{
			streamFileParms = streamFileName.substring(i+1);
			streamFileName = streamFileName.substring(0,i);
		}

		mediaCasterStreamItem = getOrCreateStreamItem(buildMediaCasterId(streamFileName, liveStreamPacketizer, liveStreamRepeater, mediaCaster), streamFileExt, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
		
		if (mediaCasterStreamItem != null)
			mediaCasterStreamItem.acquire();
			
		return mediaCasterStreamItem;
	}

	/**
	 * Same name handling and lookup as acquire, but it ends with the item's acquireAndRelease
	 * instead of a plain acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCaster)
	{
		MediaCasterStreamItem mediaCasterStreamItem = null;
		String streamFileName = streamName;
		String streamFileExt = FileChunk.toString(1503 / 220, "");
		String streamFileParms = "";
		String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamFileName, streamFileExt);
		streamFileName = streamNameParts[0];
		streamFileExt = streamNameParts[1];

		boolean hasStreamFileParms = streamFileName.indexOf(Base64.getChars("", 15 * 59)) >=0;

		int i = streamFileName.indexOf("");
		if (!hasStreamFileParms && i >= 0)
		{
			streamFileParms = streamFileName.substring(i+1);
			streamFileName = streamFileName.substring(0,i);
		}

		mediaCasterStreamItem = getOrCreateStreamItem(buildMediaCasterId(streamFileName, liveStreamPacketizer, liveStreamRepeater, mediaCaster), streamFileExt, mediaCaster, liveStreamPacketizer, liveStreamRepeater);

		if (mediaCasterStreamItem != null)
			mediaCasterStreamItem.acquireAndRelease();

		return mediaCasterStreamItem;
	}

	public MediaCasterStreamItem acquire(String mediaCasterName, String streamType)
	{
		return acquire(mediaCasterName, null, null, streamType);
	}

	/**
	 * Resolves the MediaCasterItem from configuration instead of taking one. The stream type,
	 * defaulting to the application's, selects a stream definition in the vhost, and that
	 * definition's properties name a media caster definition in the vhost's media caster list. Any
	 * missing link logs and returns null without creating or acquiring an item.
	 */
	public MediaCasterStreamItem acquire(String mediaCasterName, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		MediaCasterStreamItem mediaCasterStreamItem = null;
		String streamFileName = mediaCasterName;
		String streamFileExt = FileChunk.toString(1361 / 218, "");
		String streamFileParms = "";
		String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamFileName, streamFileExt);
		streamFileName = streamNameParts[0];
		streamFileExt = streamNameParts[1];

		boolean hasStreamFileParms = streamFileName.indexOf(FileChunk.toString(1154 / 230, "")) >=0;

		int i = streamFileName.indexOf("");
		if (!hasStreamFileParms && i >= 0)
		{
			streamFileParms = streamFileName.substring(i+1);
			streamFileName = streamFileName.substring(0,i);
		}

		IVHost vhost = applicationInstance.getVHost();
		if (streamType == null)
			streamType = applicationInstance.getStreamType();
		
		StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamType);
		if (streamItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.getChars("", 45 * 13)+streamType);
			return null;
		}
		
		WMSProperties streamProps = streamItem.getProperties();
		String mediaCasterItemName = null;
		// With no stream properties the name stays null, and the check below fails.
		if (streamProps != null)
			mediaCasterItemName = streamProps.getPropertyStr(FileChunk.toString(-46 - 15, ""), mediaCasterItemName);
		
		if (mediaCasterItemName == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.getChars("", 47 - -6)+streamType);
			return null;
		}
			
		MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterItemName);
		if (mediaCasterItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.getChars("", -16 - -30)+mediaCasterItemName);
			return null;
		}

		mediaCasterStreamItem = getOrCreateStreamItem(buildMediaCasterId(streamFileName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem), streamFileExt, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater);
		
		if (mediaCasterStreamItem != null)
			mediaCasterStreamItem.acquire();
			
		return mediaCasterStreamItem;
	}

	/**
	 * Releases without taking the map lock and never removes the entry, even when the lock count
	 * reaches zero.
	 */
	public void release(MediaCasterStreamItem mediaCasterStreamItem)
	{
		mediaCasterStreamItem.release();
	}
	
	/**
	 * Release and the zero-count check run under one write lock, so no other map operation runs
	 * between them. With clearValidFlag set and a count of 0, the item is marked invalid
	 * (getOrCreateStreamItem treats invalid entries as absent) and unmapped. It is shut down only
	 * after the lock is released.
	 */
	public void release(MediaCasterStreamItem mediaCasterStreamItem, boolean clearValidFlag)
	{
		boolean removed = false;

		lock.writeLock().lock();
		
		try
		{
			mediaCasterStreamItem.release();
			
			if (clearValidFlag)
			{
				if (mediaCasterStreamItem.getLockCount() == 0)
				{
					mediaCasterStreamItem.setValid(false);
					mediaCasterItems.remove(mediaCasterStreamItem.getMediaCasterId());
					removed = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(40 - 9, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (removed)
			mediaCasterStreamItem.shutdown(false);
	}
	
	/**
	 * Removes whatever entry is under the item's id without comparing unique ids as doWatchdog
	 * does, and does not shut the item down.
	 */
	public void remove(MediaCasterStreamItem mediaCasterStreamItem)
	{
		lock.writeLock().lock();
		
		try
		{
			mediaCasterItems.remove(mediaCasterStreamItem.getMediaCasterId());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(11 * 27, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Non-positive keys, including the -1 that getStreamSrcKey gives when there is no stream,
	 * return null without taking the lock.
	 */
	public String streamSrcToMediaCaster(long streamSrcKey)
	{
		if (streamSrcKey <= 0)
			return null;
		
		String mediaCasterId = null;
		
		lock.readLock().lock();
		
		
		try
		{
			mediaCasterId = streamSrcToMediaCasterMap.get(new Long(streamSrcKey));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(-33 - -34, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return mediaCasterId;
	}
	
	/**
	 * Non-positive keys are ignored; otherwise any earlier id for the key is overwritten.
	 */
	public void addStreamSrcToMediaCaster(long streamSrcKey, String mediaCasterId)
	{
		if (streamSrcKey <= 0)
			return;

		lock.writeLock().lock();
		
		try
		{
			streamSrcToMediaCasterMap.put(new Long(streamSrcKey), mediaCasterId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(11 * 35, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}		
	
	}
	
	/**
	 * Same key rule as the add method; clearing a key that is not present changes nothing.
	 */
	public void clearStreamSrcToMediaCaster(long streamSrcKey)
	{
		if (streamSrcKey <= 0)
			return;

		lock.writeLock().lock();
		
		try
		{
			streamSrcToMediaCasterMap.remove(new Long(streamSrcKey));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(84 - 52, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}		
	}
	
	/**
	 * Puts the parent stream's source number in the low bits and the client id shifted left by 32
	 * in the high bits, so keys of different clients stay apart while src fits in 32 bits. For
	 * example, src 5 for client 3 gives (3<<32) + 5 = 12884901893. Without a stream the key is -1,
	 * which the key methods treat as absent.
	 */
	private final long getStreamSrcKey(IMediaStreamPlay streamPlay)
	{
		long streamSrc = -1;
		if (streamPlay != null)
		{
			IMediaStream stream = streamPlay.getParent();
			if (stream != null)
			{
				streamSrc = stream.getSrc();
				IClient client = stream.getClient();
				if (client != null)
				{
					long clientId = client.getClientId();
					streamSrc += (clientId << 32);
				}
			}
		}
		return streamSrc;
	}
	
	/**
	 * Null on either side counts as different, so a player with no recorded id is always
	 * registered.
	 */
	private final boolean isSameMediaCaster(String mediaCasterId1, String mediaCasterId2)
	{
		if (mediaCasterId1 == null)
			return false;
		if (mediaCasterId2 == null)
			return false;
		
		return mediaCasterId1.equals(mediaCasterId2);		
	}
	
	/**
	 * Moves a player only when its recorded id differs from the id of its current stream. It
	 * unregisters the player from the previous item, registers it with the new one, then records
	 * the new id for its source key. A repeat call for the same stream does nothing. Each step
	 * takes the lock separately, so the sequence as a whole is not atomic.
	 */
	public void registerPlayer(IMediaStreamPlay streamPlay, MediaCasterItem mediaCaster)
	{
		long streamSrcKey = getStreamSrcKey(streamPlay);
		String prevMediaCasterId = streamSrcToMediaCaster(streamSrcKey);	
		String newMediaCasterId = buildStreamId(streamPlay, mediaCaster);
		String streamExtension = streamPlay.getParent().getExt();
		String liveStreamPacketizer = streamPlay.getParent().getLiveStreamPacketizer();
		String liveStreamRepeater = streamPlay.getParent().getLiveStreamRepeater();
		
		if (!isSameMediaCaster(prevMediaCasterId, newMediaCasterId))
		{
			MediaCasterStreamItem mediaCasterStreamItem = null;
			
			if (prevMediaCasterId != null)
			{
				// getOrCreateStreamItem is used even for the old id, so if that entry was already
				// removed, a fresh item is created only to unregister from.
				mediaCasterStreamItem = getOrCreateStreamItem(prevMediaCasterId, streamExtension, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
				if (mediaCasterStreamItem != null)
					mediaCasterStreamItem.unregisterPlayer(streamPlay);
			}
				
			mediaCasterStreamItem = getOrCreateStreamItem(newMediaCasterId, streamExtension, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
			if (mediaCasterStreamItem != null)
				mediaCasterStreamItem.registerPlayer(streamPlay);
			
			// associate the streamSrcKey with the mediaCasterId
			addStreamSrcToMediaCaster(streamSrcKey, newMediaCasterId);
		}		
	}
	
	/**
	 * Resolves the item from the stream's current id, not the recorded one, then clears the
	 * recorded id for the source key.
	 */
	public void unregisterPlayer(IMediaStreamPlay streamPlay, MediaCasterItem mediaCaster)
	{
		long streamSrcKey = getStreamSrcKey(streamPlay);
		MediaCasterStreamItem mediaCasterStreamItem = getOrCreateStreamItem(buildStreamId(streamPlay, mediaCaster), streamPlay.getParent().getExt(), mediaCaster, streamPlay.getParent().getLiveStreamPacketizer(), streamPlay.getParent().getLiveStreamRepeater());
		
		if (mediaCasterStreamItem != null)
			mediaCasterStreamItem.unregisterPlayer(streamPlay);
		
		clearStreamSrcToMediaCaster(streamSrcKey);
	}
	
}
