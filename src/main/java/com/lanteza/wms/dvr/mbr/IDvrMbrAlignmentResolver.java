/*
 * Contract for building and then refreshing a bitrate alignment: create and update steps,
 * per-store chunk spans, and the playlist map built from those spans.
 */
package com.lanteza.wms.dvr.mbr;

public interface IDvrMbrAlignmentResolver
{
	public void createAlignment();
	public void updateAlignment();
	public DvrChunkSpans[] getStoreSpans();
	public DvrChunkSpans[] getStoreSpansUpdate();
	public void createPlaylistMap(DvrChunkSpans[] allStoresSpans);
	public void updatePlaylistMap(DvrChunkSpans[] allStoresSpans);
	public boolean isLogToSystem();
}
