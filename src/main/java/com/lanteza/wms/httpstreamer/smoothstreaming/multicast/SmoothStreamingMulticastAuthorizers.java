/*
 * Shares one multicast authorizer per group address among many callers by reference counting. Each
 * acquire hands out a new numeric id mapped to the address's entry, creating and starting the
 * authorizer only for the first caller. Each release drops one id, and when an entry has no ids
 * left, its address is unmapped and its authorizer is shut down. Both maps are changed only under
 * lock, while init and shutdown run after the lock is released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;
	
	private long nextId = 1;
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByAddress = new HashMap<String, AuthorizerEntry>();
	
	private Object lock = new Object();
	
	/**
	 * Lazily creates the single shared registry under staticLock, so concurrent first callers get
	 * the same object.
	 */
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(SmoothStreamingMulticastAuthorizers.staticLock)
		{
			if (instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			return instance;
		}
	}
		
	/**
	 * Returns null for an id that was never issued or has already been released.
	 */
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long groupId)
	{
		Long longGroupId = new Long(groupId);
		SmoothStreamingMulticastAuthorizer authorizer = null;
		synchronized(lock)
		{
			AuthorizerEntry authorizerEntry = entriesById.get(longGroupId);
			if (authorizerEntry != null)
				authorizer = authorizerEntry.authorizer;
		}
		
		return authorizer;
	}
	
	/**
	 * Returns false for an unknown or already released id; the authorizer shutdown happens outside
	 * lock.
	 */
	public boolean releaseAuthorizer(long groupId)
	{
		AuthorizerEntry authorizerEntry = null;
		boolean success = false;
		boolean shutdown = false;
		Long longGroupId = new Long(groupId);
		synchronized(lock)
		{
			authorizerEntry = entriesById.remove(longGroupId);
			if (authorizerEntry != null)
			{
				success = true;
				authorizerEntry.ids.remove(longGroupId);
				// Removing the address once its last id is gone makes the next acquire for that
				// address build a new authorizer.
				if (authorizerEntry.ids.size() <= 0)
				{
					shutdown = true;
					entriesByAddress.remove(authorizerEntry.address);
				}
			}
		}
		
		if (shutdown)
		{
			try
			{				
				authorizerEntry.authorizer.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(FileChunk.toString(863 / 173, "")+e.toString());
			}
		}
		
		return success;
	}
	
	public long acquireAuthorizer(String groupAddress)
	{
		return acquireAuthorizer(groupAddress, 0);
	}
	
	public long acquireAuthorizer(String groupAddress, int receiveBufferSize)
	{
		AuthorizerEntry authorizerEntry = null;
		long groupId = -1;
		boolean create = false;
		synchronized(lock)
		{
			// An existing entry for the same address string is reused.
			authorizerEntry = entriesByAddress.get(groupAddress);
			if (authorizerEntry == null)
			{
				create = true;
				authorizerEntry = new AuthorizerEntry();
				authorizerEntry.address = groupAddress;
				authorizerEntry.authorizer = new SmoothStreamingMulticastAuthorizer(groupAddress);
				entriesByAddress.put(groupAddress, authorizerEntry);
			}

			// Ids start at 1, rise by one and are never reused; acquiring "A" twice and then "B"
			// yields 1 and 2 on one authorizer and 3 on another.
			groupId = nextId;
			Long longGroupId = new Long(nextId);
			authorizerEntry.ids.add(longGroupId);
			entriesById.put(longGroupId, authorizerEntry);
			nextId++;
		}
		
		if (create)
		{
			try
			{
				// Only the caller that created the entry starts it; the id is returned even if
				// init could not open the socket.
				authorizerEntry.authorizer.init();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(FileChunk.toString(114 - 10, "")+e.toString());
			}
		}
		
		return groupId;
	}

	/**
	 * ids holds every outstanding id that maps to this entry, and its size is the reference count.
	 */
	class AuthorizerEntry
	{
		Set<Long> ids = new HashSet<Long>();
		String address = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
}
