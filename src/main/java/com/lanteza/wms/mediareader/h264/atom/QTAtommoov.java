/*
 * Holds the file's tracks as an ordered list and as a separate id map, plus an optional udta atom
 * and PlayReady media info. Tracks are grouped by the minf type string each one reports. The count
 * methods count the matches in a group. The track and language lookups pick the n-th match, then
 * drop it when its sample table reports an invalid format for that group.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	/**
	 * Type strings that classify tracks: a track counts as audio, video or data when its minf type
	 * equals any entry of the matching array.
	 */
	public static final String[] MINFTYPES_AUDIO = { Base64.getChars("", 58 + 116) };
	public static final String[] MINFTYPES_VIDEO = { Base64.getChars("-15:", 111 + 12) };
	public static final String[] MINFTYPES_DATA = { Base64.getChars("", 10 + 47), FileChunk.toString(44 + 49, ":37$") };

	/**
	 * Tracks in insertion order, addressed by position. trackById is a separate map filled only
	 * through putTrack, so the two can hold different tracks.
	 */
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	Map<Integer, QTAtomtrak> trackById = new HashMap<Integer, QTAtomtrak>();
	QTAtomudta udtaAtom = null;
	
	PlayReadyMediaInfo playReadyInfo = null;
	
	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov(QTAtom copy)
	{
		super(copy.type, copy.offset, copy.size, copy.headerSize);
	}
	
	public void putTrack(int id, QTAtomtrak track)
	{
		trackById.put(new Integer(id), track);
	}
	
	public QTAtomtrak getTrackById(int id)
	{
		return trackById.get(new Integer(id));
	}
	
	public void addTrak(QTAtomtrak trak)
	{
		tracks.add(trak);
	}

	/**
	 * Removes by list position through List.remove(int), not by the id used in trackById, and
	 * returns the removed track. The map keeps its entry.
	 */
	public QTAtomtrak removeTrak(int trackID)
	{
		return tracks.remove(trackID);
	}

	/**
	 * Position lookup that returns null for a position at or past the end of the list.
	 */
	public QTAtomtrak getTrak(int trackID)
	{
		if(trackID < tracks.size())
		{
			return tracks.get(trackID);
		}
		
		return null;
	}

	public int getTrakCount()
	{
		return tracks.size();
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}
	
	/**
	 * Returns the match at zero-based trackPos among non-null tracks whose minf type is in
	 * minfTypes. With fewer matches it returns the last match, and null when there is none.
	 * Example: for tracks video, audio, audio, MINFTYPES_AUDIO gives the second track for position
	 * 0, the third for 1, and also the third for 5.
	 */
	public QTAtomtrak getTrackByMinf(String[] minfTypes, int trackPos)
	{
		Set<String> minfTypeSet = new HashSet<String>();
		for(int i=0;i<minfTypes.length;i++)
			minfTypeSet.add(minfTypes[i]);

		QTAtomtrak track = null;
		int pos = 0;
		for(QTAtomtrak iTrack: tracks)
		{
			if(iTrack == null)
				continue;
			if(minfTypeSet.contains(iTrack.getMinfType()))
			{
				track = iTrack;
				if(trackPos == pos)
					break;
				pos++;
			}
		}
		return track;
	}
	
	/**
	 * Counts non-null tracks whose minf type is in minfTypes. Unlike the track lookups below, it
	 * does not check sample-table format validity.
	 */
	public int getTrackCountByMinf(String[] minfTypes)
	{
		Set<String> minfTypeSet = new HashSet<String>();
		for(int i=0;i<minfTypes.length;i++)
			minfTypeSet.add(minfTypes[i]);

		int trackCount = 0;
		for(QTAtomtrak iTrack: tracks)
		{
			if(iTrack == null)
				continue;
			if(minfTypeSet.contains(iTrack.getMinfType()))
			{
				trackCount++;
			}
		}
		return trackCount;
	}

	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}
	
	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}
	
	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}
	
	/**
	 * Returns an empty string when no audio track is found at that position or its sample table
	 * reports an invalid audio format; otherwise returns the track's language string.
	 */
	public String getAudioTrackLanguage(int trackPos)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, trackPos);
		try
		{
			QTAtomstbl stblAtom = null;
			if(track!=null)
				stblAtom = track.getMdiaAtom().getMinfAtom().getStblAtom();
			if(!stblAtom.isValidAudioFormat())
				track=null;
		}catch(Exception e) {}
		return track==null?"":track.getLanguageStr();
	}
	
	public String getDataTrackLanguage(int trackPos)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA, trackPos);
		try
		{
			QTAtomstbl stblAtom = null;
			if(track!=null)
				stblAtom = track.getMdiaAtom().getMinfAtom().getStblAtom();
			if(!stblAtom.isValidDataFormat())
				track=null;
		}catch(Exception e) {}
		return track==null?"":track.getLanguageStr();
	}
	
	/**
	 * If the selected track's stbl reports an invalid format, the result is null. An exception
	 * anywhere in the mdia, minf, stbl chain leaves track as it was, so a track missing a child
	 * atom is still returned, while a null track stays null. The audio and data lookups below
	 * follow the same pattern.
	 */
	public QTAtomtrak getVideoTrack(int trackPos)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_VIDEO, trackPos);
		try
		{
			QTAtomstbl stblAtom = null;
			if(track!=null)
				stblAtom = track.getMdiaAtom().getMinfAtom().getStblAtom();
			if(!stblAtom.isValidVideoFormat())
				track=null;
		}catch(Exception e) {}
		return track;
	}
	
	public QTAtomtrak getAudioTrack(int trackPos)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, trackPos);
		try
		{
			QTAtomstbl stblAtom = null;
			if(track!=null)
				stblAtom = track.getMdiaAtom().getMinfAtom().getStblAtom();
			if(!stblAtom.isValidAudioFormat())
				track=null;
		}catch(Exception e) {}
		return track;
	}
	
	public QTAtomtrak getDataTrack(int trackPos)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA, trackPos);
		try
		{
			QTAtomstbl stblAtom = null;
			if(track!=null)
				stblAtom = track.getMdiaAtom().getMinfAtom().getStblAtom();
			if(!stblAtom.isValidDataFormat())
				track=null;
		}catch(Exception e) {}
		return track;
	}

	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo)
	{
		this.playReadyInfo = playReadyInfo;
	}

}
