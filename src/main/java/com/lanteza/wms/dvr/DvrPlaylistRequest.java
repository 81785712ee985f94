/*
 * Holds the time range and time scale of a playlist request; start and end default to 0 in DVR
 * time, and a request is live whenever no end above 0 is set, so isLiveRequest and hasSpecifiedEnd
 * are always opposites.
 */
package com.lanteza.wms.dvr;

public class DvrPlaylistRequest {

	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0;
	private long playlistEnd = 0;
	
	public DvrPlaylistRequest() {}	
	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale) { this.timeScale = timeScale; }
	
	public void setPlaylistStart(long value) { playlistStart = value;	}
	public long getPlaylistStart() { return playlistStart; }
	
	public void setPlaylistEnd(long value) { playlistEnd = value;	}
	public long getPlaylistEnd() { return playlistEnd; }	
	
	public void setTimeScale(IDvrConstants.DvrTimeScale value) { this.timeScale = value; }
	public IDvrConstants.DvrTimeScale getTimeScale() { return timeScale; }
	
	public final boolean isLiveRequest() { return !this.hasSpecifiedEnd(); }
	
	public boolean hasSpecifiedEnd() { 
		// Any end of 0 or below counts as unset, making the request live.
		return playlistEnd > 0 ? true : false;
	}
	
	@Override
	public String toString()
	{
		return String.format(com.lanteza.util.Base64.getChars("", 1845)
				, (isLiveRequest() ? com.lanteza.util.Base64.getChars("", 140) : com.lanteza.io.FileChunk.toString(42,""))
				, timeScale, playlistStart
				, (hasSpecifiedEnd() ? ""+playlistEnd : com.lanteza.io.FileChunk.toString(585,"")));
	}
}
