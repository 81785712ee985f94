/*
 * Describes one rendition of a media segment: name, type code, bitrates, codec ids, an audio-only
 * flag, frame size and a play window in milliseconds. Most accessors synchronize on a lock object
 * that MediaListSegment.addRendition replaces with the segment's own lock. That lets a whole list,
 * segment and rendition tree share one monitor. getBitrateTotal derives an effective bitrate from
 * the three bitrate fields, and toSMILString builds the rendition's markup only from attributes
 * whose values are set.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaListRendition
{
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;
	protected String name = FileChunk.toString(45 * 7, "");
	protected int type = 9;
	/**
	 * Bitrates start at -1; the getters and toSMILString treat any value at or below 0 as not set.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;								// video codec
	protected String audioCodecId = null;								// audio codec
	protected boolean wowzaAudioOnly = false;
	protected int width = 0;
	protected int height = 0;
	protected long playStart = 0;
	/**
	 * -1 means no duration; toSMILString writes a duration only when it is above 0.
	 */
	protected long playDuration = -1;

	public MediaListRendition()
	{
		super();
	}


	/**
	 * Writes every field unconditionally, so a null codec id appears as the text null. The
	 * properties pairs follow the same pattern as MediaList.toString.
	 */
	public String toString()
	{
		StringBuffer strBuff = new StringBuffer();
		strBuff.append(FileChunk.toString(1094 / 202, ""));
    	
		strBuff.append(FileChunk.toString(-49 - 5, "")+name+Base64.getChars("", 212 / 34));

    	strBuff.append(Base64.getChars("", -62 - -39)+getTypeAsString()+FileChunk.toString(13 * 15, ""));
    	
    	strBuff.append(Base64.getChars("", 445 / 108)+bitrateTotal+"");
    	strBuff.append(FileChunk.toString(1091 / 162, "")+bitrateAudio+"");
    	strBuff.append(FileChunk.toString(-33 - 55, "")+bitrateVideo+"");

    	strBuff.append(Base64.getChars("", 31 * 35)+videoCodecId+"");
    	strBuff.append(FileChunk.toString(-65 - -61, "")+audioCodecId+"");
    	
    	strBuff.append(Base64.getChars("", 30 + 34)+wowzaAudioOnly+"");

    	strBuff.append(FileChunk.toString(5 + 83, "")+width+"");
    	strBuff.append(FileChunk.toString(5 * 45, "")+height+"");

    	strBuff.append(Base64.getChars("", 46 - -42)+playStart+"");
    	strBuff.append(Base64.getChars("", 58 + 46)+playDuration+"");

		if (properties != null)
		{
			strBuff.append(Base64.getChars("", 88 + 13));
	    	for (String key:(Set<String>)properties.keySet())
			{
	    		Object value = properties.get(key);
	    		strBuff.append(key+FileChunk.toString(39 * 33, "")+((value == null)?FileChunk.toString(61 * 27, ""):""+value.toString()+"")+"");
	    	}
	    	strBuff.append(FileChunk.toString(57 + 48, ""));
		}

		strBuff.append("");
		return strBuff.toString();
	}

	/**
	 * Builds one element. The tag text is fixed unless type is 8, and the same tag is appended
	 * again at the end. Each attribute part is included only when set: a positive start or
	 * duration is converted from milliseconds to seconds (1500 becomes 1.5), the bitrate comes
	 * from getBitrateTotal, and the size is written only when width and height are both positive.
	 * Audio and video bitrates, codec ids and the audio-only flag then add their own fixed
	 * fragments when present.
	 */
	public String toSMILString()
	{
		StringBuffer strBuff = new StringBuffer();
		
		String tag = Base64.getChars("", 177 / 37);
		// audio type
		if (type == 8)
			tag = FileChunk.toString(655 / 191, "");
		
		String namePart = "";
		if (name != null)
			namePart = Base64.getChars("", 45 * 21)+name+"";
		
		String startPart = "";
		if (playStart > 0)
			startPart = Base64.getChars("", -53 - -25)+(playStart/1000.0)+"";
		
		String durPart = "";
		if (playDuration > 0)
			durPart = Base64.getChars("", 1 + 23)+(playDuration/1000.0)+"";
		
		String bitratePart = "";
		if (getBitrateTotal() > 0)
			bitratePart = FileChunk.toString(869 / 226, "")+getBitrateTotal()+"";
		
		String sizePart = "";
		if (width > 0 && height > 0)
			sizePart = FileChunk.toString(586 / 166, "")+width+Base64.getChars("", 45 * 11)+height+"";
		
		strBuff.append(Base64.getChars("", 55 - -47));
		strBuff.append(tag);
		strBuff.append(namePart);
		strBuff.append(startPart);
		strBuff.append(durPart);
		strBuff.append(bitratePart);
		strBuff.append(sizePart);
		
		strBuff.append(Base64.getChars("", 115 - 92));
		
    	if (getBitrateAudio() > 0)
    		strBuff.append(Base64.getChars("", 37 * 55)+getBitrateAudio()+FileChunk.toString(14 + 117, ""));

    	if (getBitrateVideo() > 0)
    		strBuff.append(Base64.getChars("", 63 * 37)+getBitrateVideo()+Base64.getChars("", 41 * 21));

    	if (videoCodecId != null)
    		strBuff.append(FileChunk.toString(50 + 97, "")+videoCodecId+FileChunk.toString(9 * 37, ""));

    	if (audioCodecId != null)
    		strBuff.append(FileChunk.toString(94 - 35, "")+audioCodecId+Base64.getChars("", 620 / 202));
    	
    	if (wowzaAudioOnly)
    		strBuff.append(Base64.getChars("", 112 + 87));

		strBuff.append(Base64.getChars("", 21 * 5));
		strBuff.append(tag);
		strBuff.append(Base64.getChars("", 60 + 99));
		return strBuff.toString();
	}

 	/**
 	 * Types other than 9, 8 and 18 keep the fixed default text.
 	 */
 	public String getTypeAsString()
	{
		String typeStr = FileChunk.toString(53 * 11, "");
		switch(type)
		{
			case 9:
				typeStr = FileChunk.toString(57 * 53, "");
				break;
			case 8:
				typeStr = Base64.getChars("", 51 - -15);
				break;
			case 18:
				typeStr = FileChunk.toString(35 * 41, "");
				break;
		}
		return typeStr;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Called by MediaListSegment.addRendition; later synchronized calls then lock on the segment's
	 * monitor instead of this object's own.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}
	
	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
 
	public WMSProperties getProperties(boolean createIfNull)
	{
		synchronized(lock)
		{
			if (createIfNull && this.properties == null)
				this.properties = new WMSProperties();
			return properties;
		}
	}
	
	/**
	 * When audio-only, returns the audio bitrate if positive, else the total if positive, else 0:
	 * audio 64000 with total 500000 gives 64000. Otherwise an explicit positive total wins.
	 * Without one it returns audio plus video when both are positive, else whichever one is
	 * positive, else 0. For example, total -1, audio 128000 and video 800000 give 928000.
	 */
	public int getBitrateTotal()
	{
		synchronized(lock)
		{
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				else
				{
					if (bitrateTotal > 0)
					{
						return bitrateTotal;
					}
				}
				return 0;
			}
			else
			{
				if (bitrateTotal > 0)
					return bitrateTotal;
				else
				{
					if (bitrateAudio > 0 && bitrateVideo > 0)
						return bitrateAudio+bitrateVideo;
					else if (bitrateAudio > 0)
						return bitrateAudio;
					else if (bitrateVideo > 0)
						return bitrateVideo;
				}
				return 0;
			}
		}
	}

	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized(lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}
	
	public String getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}
	
	public void setVideoCodecId(String videoCodecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	/**
	 * Joins the video id followed by the audio id when both are set, returns whichever single one
	 * is set, and returns null when neither is.
	 */
	public String getCodecId()
	{
		synchronized(lock)
		{
			if (audioCodecId != null && videoCodecId != null)
				return videoCodecId+""+audioCodecId;
			else if (audioCodecId != null)
				return audioCodecId;
			else if (videoCodecId != null)
				return videoCodecId;
			else
				return null;
		}
	}

	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}
	
	public void setAudioCodecId(String audioCodecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	
	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}
	
	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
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
	
	public int getType()
	{
		synchronized(lock)
		{
			return type;
		} 
	}

	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}

	public int getWidth()
	{
		synchronized(lock)
		{
			return width;
		} 
	}

	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized(lock)
		{
			return height;
		} 
	}

	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}

	public void setSize(int width, int height)
	{
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Reads both values under one lock so the pair is consistent, and returns a fresh array the
	 * caller may modify.
	 */
	public int[] getSize()
	{
		int[] size = new int[2];
		synchronized(lock)
		{
			size[0] = width;
			size[1] = height;
		}
		return size;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}
