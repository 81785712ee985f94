/*
 * Contract for a sanjose stream index. It is initialised with the application context, session,
 * path, extension, stream name and a play window given as start and duration. It then indexes a
 * playlist or a single file. After that it serves the playlist text, per-bitrate bootstrap data
 * and chunks looked up by bitrate and chunk id. bitrateStrToStreamName maps a bitrate label back
 * to its stream; open and close bracket its use.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String absPath, String streamExt, String streamName, long playStart, long playDuration);

	public void init();

	public void indexPlaylist();

	public void indexFile(IHTTPStreamerSession httpStreamerSession);

	public void open();

	public void close();

	public List<String> getStreamNamesRaw();

	public List<String> getStreamNames();

	public List<Long> getBitrates();

	public String bitrateStrToStreamName(String bitrateStr);

	public String getPlaylistStr();

	public byte[] getABSTData(String bitrateStr);

	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long chunkId);

	public IHTTPStreamerApplicationContext getApplicationContext();

	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();

	public long getPlayStart();

	public void setPlayStart(long playStart);

	public long getPlayDuration();

	public void setPlayDuration(long playDuration);
}
