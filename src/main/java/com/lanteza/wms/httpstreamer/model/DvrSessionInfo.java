/*
 * Keeps per-session DVR state for one application instance and DVR manager id: a map from stream
 * name to version name, the playlist request, an alignment id and the first chunk index. Only the
 * version map is guarded, by locking on the map itself; the other fields are read and set without
 * any lock.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	private IApplicationInstance appInstance = null;
	private String dvrManagerId = null;
	private Map<String, String> streamVersionMap = new HashMap<String, String>();
	private DvrPlaylistRequest playlistRequest = null;
	private String playlistAlignmentId = null;
	/**
	 * Stays -1 until setFirstChunkIndex is called.
	 */
	private long firstChunkIndex = -1;

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this(appInstance, dvrManagerId, null, null, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamVersionMap, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		// Entries are copied into this object's own map, so later changes to the caller's map are
		// not seen here; null leaves the map empty.
		if (streamVersionMap != null)
			this.streamVersionMap.putAll(streamVersionMap);
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}

	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}

	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}

	public boolean hasStreamVersion(String streamName)
	{
		synchronized (streamVersionMap)
		{
			return streamVersionMap.containsKey(streamName);
		}
	}

	public void putStreamVersionMapping(String streamName, String versionName)
	{
		synchronized (streamVersionMap)
		{
			streamVersionMap.put(streamName, versionName);
		}
	}

	/**
	 * Falls back to streamName only when the lookup gives null and defaultToStreamName is true.
	 * For example, with cam1 mapped to cam1_v2, a lookup of cam2 returns cam2 when the flag is
	 * true and null when it is false.
	 */
	public String getStreamVersionName(String streamName, boolean defaultToStreamName)
	{
		String versionName = null;
		synchronized (streamVersionMap)
		{
			versionName = streamVersionMap.get(streamName);
		}
		if (versionName == null && defaultToStreamName)
			versionName = streamName;
		return versionName;
	}
}
