package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	private long trackId = -1;		// an integer that uniquely identifies the track after its creation time. Track IDs are never re-used and cannot be zero.
	private long creationTime = 0L;		// creation time - in seconds since midnight, Jan. 1, 1904.
	private long modificationTime = 0;	// modification time - in seconds since midnight, Jan. 1, 1904.
	private long duration = 0;			// duration - of this track (in the movie's time coordinate system). 
	private int layer = 0;			// specifies the front-to-back ordering of video tracks; tracks with lower numbers are closer to the viewer. 0 is the normal value, and -1 would be in front of track 0, and so on.
	private int alternateGroup = 0; 	// an integer that specifies a group or collection of tracks. If this field is 0 there is no information on possible relations to other tracks. If this field is not 0, it should be the same for tracks that contain alternate data for one another and different for tracks belonging to different such groups. Only one track within an alternate group should be played or streamed at any one time, and must be distinguishable from other tracks in the group via attributes such as bitrate, codec, language, packet size etc. A group may have only one member.
	private int volume = 0;			// how loud the track is: 1.0 is full volume.
	private long trackWidth = 0;		// track's visual presentation width
	private long trackHeight = 0;		// track's visual presentation height in 16.16 fixed point values

	private int flags = 0;
	
	private Date creationTimeDate = new Date();
	private Date modificationTimeDate = new Date();
	
	public QTAtomtkhd(String name, long offset, long length, long flags)
    {
        super(name, offset, length, flags);
    }

	public QTAtomtkhd(QTAtom atom)
    {
        super(atom.type, atom.offset, atom.size, atom.headerSize);
    }
	
	public String toString()
    {
         return Base64.getChars("", 107 - 49)+ type + Base64.getChars("", 27 + 89)+ offset + Base64.getChars("", -63 - 25)+ size + Base64.getChars("", 9 * 15)+ trackId + Base64.getChars("", 85 - 49)+ duration + 
        		Base64.getChars("", 837 / 140) +creationTimeDate+ FileChunk.toString(49 + 124,"") +modificationTimeDate+ FileChunk.toString(455 / 104,"") + trackWidth + Base64.getChars("", 105 - 47) +trackHeight+ "";
    }

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}
	
	public Date getCreationTimeDate()
	{
		return creationTimeDate;
	}

	//Jan 1 1904
	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		creationTimeDate = new Date((creationTime-2082844800L)*1000L);
	}
	
	public long getModificationTime()
	{
		return modificationTime;
	}
	
	public Date getModificationTimeDate()
	{
		return modificationTimeDate;
	}


	//Jan 1 1904
	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		modificationTimeDate = new Date((modificationTime-2082844800L)*1000L);
	}

	public long getDuration()
	{
		return duration;
	}

	//In movie time scale
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}
	
	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	public boolean isTrackEnabled()
	{
		return (flags & 0x000001) == (0x000001);
	}
	
	public boolean isTrackInMovie()
	{
		return (flags & 0x000002) == (0x000002);
	}
	
	public boolean isTrackInPreview()
	{
		return (flags & 0x000004) == (0x000004);
	}

	public boolean isTrackInPoster()
	{
		return (flags & 0x000008) == (0x000008);
	}

}
