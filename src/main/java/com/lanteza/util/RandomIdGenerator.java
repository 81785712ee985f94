/*
 * Hands out random positive int IDs below idBound that are unique among the IDs in use. When
 * recycleTimeout is positive, a released ID is also held back from random picks for that many
 * milliseconds. usedIds holds live IDs, and releaseId puts freed IDs into recycledIds and the
 * release-ordered recycleQueue. doIdle purges expired entries from both. init creates the Random,
 * so it must run before getNextId.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{
	public static final long TIMEOUT = 10 * 60 * (long)60000; //10h
	private long recycleTimeout = TIMEOUT;
	private int idBound = Integer.MAX_VALUE;
	private Set<Integer> usedIds = new HashSet<Integer>();
	private Map<Integer, IdHolder> recycledIds = new HashMap<Integer, IdHolder>();
	private List<IdHolder> recycleQueue = new ArrayList<IdHolder>();
	private Random random = null;

	public RandomIdGenerator()
	{
		super();
	}

	public RandomIdGenerator(int idBound)
	{
		super();
		this.idBound = idBound;
	}

	public void init(WMSProperties props)
	{
		random = new Random(System.currentTimeMillis());
		// The property overrides the default, and zero or a negative value turns the hold-back of
		// released IDs off.
		recycleTimeout = props.getPropertyLong(Base64.getChars("", 43 * 47), recycleTimeout);
		if (recycleTimeout <= 0)
		{
			WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(Base64.getChars("", 53 * 39));
		}
	}
	
	/**
	 * Claims a given ID and returns it, or returns -1 if it is already live. It does not honour
	 * the hold-back; it pulls the ID out of recycledIds and recycleQueue instead.
	 */
	public int tryToGetId(int id)
	{
		Integer idInt = new Integer(id);
		synchronized (this)
		{
			if (!usedIds.contains(idInt))
			{
				usedIds.add(idInt);
				if (recycleTimeout > 0)
				{
					IdHolder idHolder = recycledIds.remove(idInt);
					if (idHolder != null)
						recycleQueue.remove(idHolder);
				}
			}
			else
				id = -1;
		}
		return id;
	}

	public int getNextId()
	{
		int id = -1;
		
		while(true)
		{
			// nextInt yields 0 to idBound-1 and 0 is rejected, so IDs fall in 1 to idBound-1.
			// Drawing repeats until an ID is neither live nor held back.
			id = random.nextInt(idBound);
			if (id <= 0)
				continue;
			
			Integer idInt = new Integer(id);
			
			if (recycleTimeout > 0)
			{
				synchronized (this)
				{
					if (usedIds.contains(idInt) || recycledIds.containsKey(idInt))
						continue;
					else
					{
						usedIds.add(idInt);
						break;
					}
				}
			}
			else
			{
				synchronized (this)
				{
					if (usedIds.contains(idInt))
						continue;
					else
					{
						usedIds.add(idInt);
						break;
					}
				}
			}
		}
		
		return id;
	}

	/**
	 * The ID goes into the hold-back before it leaves usedIds. Between the two locks it is in
	 * both, so getNextId cannot hand it out in that gap.
	 */
	public void releaseId(int id)
	{
		Integer idInt = new Integer(id);
		
		if (recycleTimeout > 0)
		{
			IdHolder idHolder = new IdHolder();
			idHolder.id = idInt;
			idHolder.releaseTime = System.currentTimeMillis();
			
			synchronized (this)
			{
				recycledIds.put(idInt, idHolder);
				recycleQueue.add(idHolder);
			}
		}
		
		synchronized (this)
		{
			usedIds.remove(idInt);
		}
	}

	public int getRecycleSize()
	{
		synchronized (this)
		{
			return recycledIds.size();
		}
	}
	
	public int getRecycleDelaySize()
	{
		synchronized (this)
		{
			return recycleQueue.size();
		}
	}	

	public void doIdle()
	{
		if (recycleTimeout > 0)
		{
			List<IdHolder> idHolders = new ArrayList<IdHolder>();
	
			synchronized (this)
			{
				idHolders.addAll(recycleQueue);
			}
			
			long currentTime = System.currentTimeMillis();
	
			for (IdHolder idHolder : idHolders)
			{
				// recycleQueue is in release order, so the first entry that has not expired ends
				// the scan. With a 600000 ms timeout, an ID released at time 1000 expires once the
				// time passes 601000.
				if (idHolder.releaseTime + recycleTimeout < currentTime)
				{
					synchronized (this)
					{
						recycledIds.remove(idHolder.id);
						recycleQueue.remove(idHolder);
					}
				}
				else
					break;
			}
		}
	}

	/**
	 * equals is not overridden, so recycleQueue.remove matches the exact holder object.
	 */
	class IdHolder
	{
		long releaseTime = -1;
		Integer id = null;
	}

	public long getRandomIdGeneratorTimeout()
	{
		return recycleTimeout;
	}

	public void setRandomIdGeneratorTimeout(long recycleTimeout)
	{
		this.recycleTimeout = recycleTimeout;
	}
}
