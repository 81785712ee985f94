/*
 * Contract between DVR storage and a playback protocol. It picks the stream version to serve,
 * builds a DvrPlaylistRequest from request parameters, and checks whether a playlist is ready. It
 * also computes a bitrate for a packet type from a start time and gives a session's
 * IDvrMbrPlaylistAlignment. Most methods come in forms for one store and for a list of stores.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager dvrStreamManager, String streamName);
	public boolean isPlaylistReady(IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest);
	public boolean isPlaylistReady(List<IDvrStreamStore> streamStores, DvrPlaylistRequest playlistRequest);
	public int calcBitrate(IDvrStreamStore streamStore, int packetType, long startTime);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, Map<String, String> requestParamMap);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> streamStores, Map<String, String> requestParamMap);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
}
