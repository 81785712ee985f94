/*
 * Holds an ordered list of MediaListSegment objects plus an optional name and WMSProperties bag,
 * at the top of a list, segment and rendition tree that toString and toSMILString walk downward in
 * list order. Adding a segment gives it this list's lock object and a back-reference, so segment
 * methods synchronize on the same monitor. Renditions take the segment's lock at the moment they
 * are added, so add the segment here before adding renditions if they are to share this lock too.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaList
{
	protected String name = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * Shared monitor for every mutating method here, and handed to each added segment.
	 */
	protected Object lock = new Object();
	
	public MediaList()
	{
	}

	/**
	 * Appends fixed text around the name; only when a properties bag exists does it add each key
	 * with its value, or a separate fixed fragment for a null value; then it appends each
	 * segment's own toString output in order.
	 */
	public String toString()
	{
		StringBuffer strBuff = new StringBuffer();
		strBuff.append(Base64.getChars("", 55 * 45));
		strBuff.append(Base64.getChars("", 61 * 27)+name+FileChunk.toString(105 / 34, ""));

		if (properties != null)
		{
			strBuff.append(Base64.getChars("", 53 * 29));
	    	for (String key:(Set<String>)properties.keySet())
			{
	    		Object value = properties.get(key);
	    		strBuff.append(key+FileChunk.toString(251 / 72, "")+((value == null)?FileChunk.toString(365 / 65, ""):""+value.toString()+"")+"");
	    	}
	    	strBuff.append(FileChunk.toString(41 * 47, ""));
		}
    	strBuff.append(FileChunk.toString(-19 + 64, ""));

    	for(MediaListSegment ms: segments)
    	{
    		strBuff.append(ms.toString()+"");
    	}
    	
    	strBuff.append("");
		
		strBuff.append("");
		return strBuff.toString();
	}

	public String toSMILString()
	{
		StringBuffer strBuff = new StringBuffer();
		
		strBuff.append(Base64.getChars("", -3 - -60));
    	for(MediaListSegment mls: segments)
    	{
       		strBuff.append(mls.toSMILString());
    	}
		strBuff.append(FileChunk.toString(61 - 8, ""));
		
		return strBuff.toString();
	}
	
	/**
	 * Empties the segments and drops the properties bag but keeps the name.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			segments.clear();
			properties = null;
		}
	}

	/**
	 * Returns a new list copied under the lock, so callers can iterate it while other threads add
	 * or remove segments; the segment objects themselves are shared.
	 */
	public List<MediaListSegment> getSegment()
	{
		List<MediaListSegment> segmentList = new ArrayList<MediaListSegment>();
		synchronized(lock)
		{
			segmentList.addAll(segments);
		}
		return segmentList;
	}

	public void addSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			segments.add(mediaListSegment);
			mediaListSegment.setLock(lock);
			mediaListSegment.setMediaList(this);
		}
	}

	/**
	 * An index at or beyond the size appends: index 7 on a 3-segment list lands at position 3. A
	 * negative index reaches ArrayList.add and throws IndexOutOfBoundsException.
	 */
	public void addSegment(int indx, MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			if (indx < segments.size())
				segments.add(indx, mediaListSegment);
			else
				segments.add(mediaListSegment);
			mediaListSegment.setLock(lock);
			mediaListSegment.setMediaList(this);
		}
	}

	/**
	 * Removes by equals; the removed segment keeps this list's lock and back-reference.
	 */
	public void removeSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			segments.remove(mediaListSegment);
		}
	}

	/**
	 * Returns null for an index at or beyond the size instead of throwing.
	 */
	public MediaListSegment removeSegment(int indx)
	{
		MediaListSegment mediaListSegment = null; 
		synchronized(lock)
		{
			if (segments.size() > indx)
				mediaListSegment = segments.remove(indx);
		}
		return mediaListSegment;
	}

	
	public void clearSegments()
	{
		synchronized(lock)
		{
			segments.clear();
		}
	}

	public MediaListSegment getFirstSegment()
	{
		MediaListSegment mediaListSegment = null; 
		synchronized(lock)
		{
			if (segments.size() > 0)
				mediaListSegment = segments.get(0);
		}
		return mediaListSegment;
	}

	public MediaListSegment getSegment(int indx)
	{
		MediaListSegment mediaListSegment = null; 
		synchronized(lock)
		{
			if (segments.size() > indx)
				mediaListSegment = segments.get(indx);
		}
		return mediaListSegment;
	}

	public Object getLock()
	{
		return lock;
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	/**
	 * With createIfNull true, creates an empty bag once, so later calls return that same instance;
	 * with false it may return null.
	 */
	public WMSProperties getProperties(boolean createIfNull)
	{
		synchronized(lock)
		{
			if (createIfNull && properties == null)
				properties = new WMSProperties();

			return properties;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
}
