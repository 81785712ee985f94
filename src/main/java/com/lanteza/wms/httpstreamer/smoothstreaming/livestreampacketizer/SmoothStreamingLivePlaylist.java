/*
 * Entries are keyed by bitrate label. bitrates keeps the labels in insertion order, and each
 * entry's index matches its label's position there. Everything touching those two collections is
 * synchronized. The audio name, audio bitrate and entry bitrate and type fields are plain
 * unsynchronized properties.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The video renditions (by bitrate label, in order) and the audio rendition of a live multi-bitrate playlist.
 */
public class SmoothStreamingLivePlaylist
{
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new HashMap<String, SmoothStreamingLivePlaylistEntry>();
	private List<String> bitrates = new ArrayList<String>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public SmoothStreamingLivePlaylist()
	{
	}

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// Replacing a label keeps its original position: put 800 then 400 gives indices 0 and 1,
		// and putting 800 again leaves it at 0.
		if (!entries.containsKey(bitrate))
			bitrates.add(bitrate);
		entries.put(bitrate, entry);
		entry.setIndex(bitrates.indexOf(bitrate));
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		// An out-of-range index gives null rather than throwing.
		if (index < 0 || index >= bitrates.size())
			return null;
		return entries.get(bitrates.get(index));
	}

	public synchronized List<String> getBitrates()
	{
		// Returns a copy, so callers can iterate while other threads put.
		return new ArrayList<String>(bitrates);
	}

	public synchronized List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		// Every label in bitrates has an entry, so the lookup is never null.
		for (String bitrate : bitrates)
			names.add(entries.get(bitrate).getStreamName());
		return names;
	}

	/**
	 * Relabels the entries: old bitrate label to new bitrate label.
	 */
	public synchronized void remapBitrates(Map<String, String> bitrateMap)
	{
		// Unmapped labels keep their own name. If two labels map to the same new one, the first in
		// order wins and later ones are dropped. For example, [800, 400, 300] with 800 and 400
		// both mapped to 1000 gives [1000, 300] with indices 0 and 1.
		Map<String, SmoothStreamingLivePlaylistEntry> newEntries = new HashMap<String, SmoothStreamingLivePlaylistEntry>();
		List<String> newBitrates = new ArrayList<String>();
		for (String bitrate : bitrates)
		{
			String newBitrate = bitrateMap.get(bitrate);
			if (newBitrate == null)
				newBitrate = bitrate;
			if (newEntries.containsKey(newBitrate))
				continue;
			SmoothStreamingLivePlaylistEntry entry = entries.get(bitrate);
			// The entry objects themselves are relabelled and renumbered, not copied.
			entry.setBitrate(newBitrate);
			entry.setIndex(newBitrates.size());
			newEntries.put(newBitrate, entry);
			newBitrates.add(newBitrate);
		}
		// Both collections are swapped together while the monitor is held, so readers never see
		// them out of step.
		entries = newEntries;
		bitrates = newBitrates;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
