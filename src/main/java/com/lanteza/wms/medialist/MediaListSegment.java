/*
 * Groups the renditions of one media segment under a shared lock and an optional WMSProperties
 * bag, with a back-reference to the owning MediaList. Adding a rendition hands it this segment's
 * lock and sets its back-pointer. Once MediaList.addSegment replaces this segment's lock, both use
 * the list's monitor. toString and toSMILString concatenate each rendition's output in list order
 * between fixed fragments.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaListSegment
{
	/**
	 * Replaced by MediaList.addSegment. Renditions added before that keep whichever lock object
	 * this field held when they were added.
	 */
	protected Object lock = new Object();
	protected MediaList mediaList = null;
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	protected WMSProperties properties = null;
	
	public MediaListSegment()
	{
		super();
	}

	/**
	 * Fixed header, then each properties key and value (null values get their own fixed fragment)
	 * only when a bag exists, then each rendition's toString in order.
	 */
	public String toString()
	{
		StringBuffer strBuff = new StringBuffer();
		strBuff.append(FileChunk.toString(49 * 49, ""));

		if (properties != null)
		{
			strBuff.append(FileChunk.toString(9 * 35, ""));
	    	for (String key:(Set<String>)properties.keySet())
			{
	    		Object value = properties.get(key);
	    		strBuff.append(key+Base64.getChars("", 249 / 73)+((value == null)?Base64.getChars("", 532 / 159):""+value.toString()+"")+"");
	    	}
	    	strBuff.append(Base64.getChars("", 712 / 174));

		}
    	strBuff.append(FileChunk.toString(43 - -63, ""));

    	for(MediaListRendition mlr: renditions)
    	{
       		strBuff.append(mlr.toString()+"");
    	}
    	
    	strBuff.append("");

		strBuff.append("");
		return strBuff.toString();
	}
	
	/**
	 * Wraps the concatenated SMIL of every rendition, in list order, between two fixed fragments.
	 */
	public String toSMILString()
	{
		StringBuffer strBuff = new StringBuffer();
		
		strBuff.append(FileChunk.toString(37 + 49, ""));
    	for(MediaListRendition mlr: renditions)
    	{
       		strBuff.append(mlr.toSMILString());
    	}
		strBuff.append(Base64.getChars("", 17 * 37));
		
		return strBuff.toString();
	}

	/**
	 * Copies the list under the lock so callers can iterate while others mutate it; the rendition
	 * objects are shared, not copied.
	 */
	public List<MediaListRendition> getRenditions()
	{
		List<MediaListRendition> renditionList = new ArrayList<MediaListRendition>();
		synchronized(lock)
		{
			renditionList.addAll(renditions);
		}
		return renditionList;
	}
	
	public void addRendition(MediaListRendition mediaListRendition)
	{
		synchronized(lock)
		{
			renditions.add(mediaListRendition);
			mediaListRendition.setLock(lock);
			mediaListRendition.setMediaListSegment(this);
		}
	}
	
	/**
	 * An index at or beyond the size appends, e.g. index 5 with 2 renditions adds at position 2. A
	 * negative index throws IndexOutOfBoundsException from ArrayList.add.
	 */
	public void addRendition(int indx, MediaListRendition mediaListRendition)
	{
		synchronized(lock)
		{
			if (indx < renditions.size())
				renditions.add(indx, mediaListRendition);
			else
				renditions.add(mediaListRendition);
			mediaListRendition.setLock(lock);
			mediaListRendition.setMediaListSegment(this);
		}
	}
	
	/**
	 * Removes by equals and leaves the rendition's lock and segment reference unchanged.
	 */
	public void removeRendition(MediaListRendition mediaListRendition)
	{
		synchronized(lock)
		{
			renditions.remove(mediaListRendition);
		}
	}
	
	/**
	 * Returns null rather than throwing when the index is at or beyond the size.
	 */
	public MediaListRendition removeRendition(int indx)
	{
		MediaListRendition mediaListRendition = null;
		synchronized(lock)
		{
			if (renditions.size() > indx)
				mediaListRendition = renditions.remove(indx);
		}
		return mediaListRendition;
	}

	/**
	 * Empties the rendition list and leaves properties and the MediaList reference as they are.
	 */
	public void clearSegments()
	{
		synchronized(lock)
		{
			renditions.clear();
		}
	}
	
	public MediaListRendition getFirstRendition()
	{
		MediaListRendition mediaListRendition = null;
		synchronized(lock)
		{
			if (renditions.size() > 0)
				mediaListRendition = renditions.get(0);
		}
		return mediaListRendition;
	}

	public MediaListRendition getRendition(int indx)
	{
		MediaListRendition mediaListRendition = null;
		synchronized(lock)
		{
			if (renditions.size() > indx)
				mediaListRendition = renditions.get(indx);
		}
		return mediaListRendition;
	}

	public Object getLock()
	{
		return lock;
	}
	
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public MediaList getMediaList()
	{
		synchronized(lock)
		{
			return mediaList;
		}
	}
	
	public void setMediaList(MediaList mediaList)
	{
		synchronized(lock)
		{
			this.mediaList = mediaList;
		}
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
 
	/**
	 * With createIfNull true, creates the bag once and returns the same instance afterwards;
	 * otherwise it may return null.
	 */
	public WMSProperties getProperties(boolean createIfNull)
	{
		synchronized(lock)
		{
			if (createIfNull && this.properties == null)
				this.properties = new WMSProperties();
			return properties;
		}
	}

}
