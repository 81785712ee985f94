/*
 * Server module through which clients inspect and control an application instance's media caster
 * items by name. It reports lock and player counts and the list of names, and supports reset,
 * shutdown, acquire and release. Acquisitions made through it are counted per name in holders,
 * guarded by synchronizing on that map, so that onAppStop can release every outstanding one. Names
 * are read from parameter index 3, and replies go back through sendResult.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	/**
	 * Tracks this module's acquisitions for one name; lockCount is the number of acquires on
	 * streamItem still to be released.
	 */
	class MediaCasterHolder
	{
		int lockCount = 0;
		String name = null;
		String streamType = null;
		MediaCasterStreamItem streamItem = null;
		
		public MediaCasterHolder(String name, String streamType, MediaCasterStreamItem streamItem)
		{
			super();
			this.name = name;
			this.streamType = streamType;
			this.streamItem = streamItem;
		}
	}
	
	Map<String,MediaCasterHolder> holders = new HashMap<String,MediaCasterHolder>();

	public ModuleMediaCaster()
	{
		super();
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.toString(5 * 5, "")+appInstance.getApplication().getName()+""+appInstance.getName());
	}
	
	/**
	 * Releases each holder's item once per outstanding count, then drops all holders, so counts
	 * taken through acquireMediaCaster do not outlive the application.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.getChars("", 42 - 61)+appInstance.getApplication().getName()+""+appInstance.getName());
		synchronized (holders) 
		{
			for(MediaCasterHolder holder : holders.values())
			{	
				while (holder.lockCount > 0)
				{
					getLogger().info(FileChunk.toString(35 * 43, "")+holder.name);
					holder.streamItem.release();
					holder.lockCount--;
				}
			}
			
			holders.clear();
		}
		
	}
	
	/**
	 * Sends 0 when no item exists under the name, so an absent item looks the same as an unlocked
	 * one.
	 */
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int lockCount = 0;
		String mediaCasterName = params.getString(3);
		
		MediaCasterStreamItem mediaCasterStreamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
		if (mediaCasterStreamItem != null)
			lockCount = mediaCasterStreamItem.getLockCount();
		else
			getLogger().info(FileChunk.toString(106 + 92, "")+mediaCasterName);
		
		sendResult(client, params, lockCount);
	}
	
	/**
	 * Same fallback as getLockCount: an unknown name yields 0.
	 */
	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int playerCount = 0;
		String mediaCasterName = params.getString(3);
		
		MediaCasterStreamItem mediaCasterStreamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
		if (mediaCasterStreamItem != null)
			playerCount = mediaCasterStreamItem.getPlayerCount();
		else
			getLogger().info(FileChunk.toString(25 * 5, "")+mediaCasterName);
		
		sendResult(client, params, playerCount);
	}
	
	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray mediaCasterNameList = new AMFDataArray();
		List<String> names = client.getAppInstance().getMediaCasterStreams().getMediaCasterNames();
		for(String name : names)
			mediaCasterNameList.add(new AMFDataItem(name));
		
		sendResult(client, params, mediaCasterNameList);
	}

	/**
	 * No result is sent back, whether or not the item exists.
	 */
	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(3);
		MediaCasterStreamItem mediaCasterStreamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
		if (mediaCasterStreamItem != null)
			mediaCasterStreamItem.reset();
		else
			getLogger().info(Base64.getChars("", 45 - 58)+mediaCasterName);
		
	}

	/**
	 * Shuts the item down directly; it is not removed from the map here, and no result is sent.
	 */
	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(3);
		MediaCasterStreamItem mediaCasterStreamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterName);
		if (mediaCasterStreamItem != null)
			mediaCasterStreamItem.shutdown(false);
		else
			getLogger().info(Base64.getChars("", 51 - 41)+mediaCasterName);
	}

	/**
	 * An optional stream type is read from index 4. The first acquire for a name goes through the
	 * map's configuration-based acquire and starts a holder at count 1, while later calls acquire
	 * the held item directly. Holders are keyed by name alone, so a later call with a different
	 * stream type reuses the first item.
	 */
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(3);
		String streamType = null;
		if (4 < params.size())
			streamType = params.getString(4);
		
		synchronized (holders) 
		{
			MediaCasterHolder holder = holders.get(mediaCasterName);
			
			if (holder == null)
			{
				IApplicationInstance applicationInstance = client.getAppInstance();
				if (streamType == null)
					streamType = applicationInstance.getStreamType();
				// This call already takes one acquire on the item, which matches the holder's
				// first count.
				MediaCasterStreamItem mediaCasterStreamItem = applicationInstance.getMediaCasterStreams().acquire(mediaCasterName,streamType);
				if (mediaCasterStreamItem != null)
				{
					holder = new MediaCasterHolder(mediaCasterName, streamType, mediaCasterStreamItem);
					holder.lockCount++;
					holders.put(mediaCasterName, holder);
				}
				else
					getLogger().error(Base64.getChars("", 312 / 103)+mediaCasterName+FileChunk.toString(7 - -39, "")+streamType+FileChunk.toString(57 * 49, ""));				
			}
			else
			{
				holder.streamItem.acquire();
				holder.lockCount++;
			}
			
			if (holder != null)
			{
				getLogger().info(FileChunk.toString(27 * 41, "")+mediaCasterName+Base64.getChars("", 42 + 1)+streamType+Base64.getChars("", 92 + 48));
			}
		}
	}

	/**
	 * Each call releases one acquire. At count 0 the holder is dropped, so the next
	 * acquireMediaCaster for that name starts again through the map. An unknown name is only
	 * logged.
	 */
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(3);
		
		synchronized (holders) 
		{
			MediaCasterHolder holder = holders.get(mediaCasterName);
			if (holder != null)
			{
				holder.streamItem.release();
				holder.lockCount--;
				if (holder.lockCount == 0)
					holders.remove(mediaCasterName);
				getLogger().info(FileChunk.toString(11 * 37, "")+mediaCasterName+FileChunk.toString(-53 - 19, ""));
			}
			else
				getLogger().error(FileChunk.toString(51 - -1, "")+mediaCasterName+Base64.getChars("", 125 + 93));				
		}
	}
}
