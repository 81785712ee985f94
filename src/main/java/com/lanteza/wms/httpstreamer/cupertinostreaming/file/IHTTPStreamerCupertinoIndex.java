/*
 * Contract for an indexed VOD source that serves Cupertino playlists and chunks.
 * HTTPStreamerSessionCupertino.createIndex drives it in a fixed order: the seven-argument init,
 * open, the no-argument init, then indexFile. It closes the index when any of that fails.
 * Afterwards the index yields a playlist string, chunks by file name, and codec, bitrate and ID3
 * details.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	/**
	 * createIndex passes the request's stream name as playAlias and the resolved name as
	 * streamName here, and calls this before open.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String playAlias, String streamExt, String streamName, long playStart, long playDuration);

	public String getStreamNameByBitrate(long bitrate);

	/**
	 * createIndex treats an index with no items after this call as unreadable, unless it is a
	 * playlist index.
	 */
	public void indexFile(IHTTPStreamerSession httpSession);

	/**
	 * Called when createIndex fails, after doesFileExist's check, and for every cached index when
	 * the session shuts down.
	 */
	public void close();

	public void open();

	public IHTTPStreamerApplicationContext getApplicationContext();

	public List<String> getStreamNamesRaw();

	public List<String> getStreamNames();

	public List<Long> getStreamBitrates();

	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFileName, boolean audioOnly);

	/**
	 * This is the second init step; createIndex calls it after open and before indexFile.
	 */
	public void init();

	public String getPlaylistStr(boolean audioOnly);

	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item);

	public int getIndexCount();

	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index);

	public String getTitleStr();

	public void setTitleStr(String titleStr);

	public boolean isDoEncryption();

	public CupertinoEncInfo getEncInfo();

	public String getEncURL();

	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();

	public int getStreamMode();

	public void setStreamMode(int streamMode);

	public int getAudioBitrate();

	public int getID3Bitrate(boolean audioOnly);

	public void setAudioBitrate(int audioBitrate);

	public int getVideoBitrate();

	public void setVideoBitrate(int videoBitrate);

	public int getAudioCodec();

	public void setAudioCodec(int audioCodec);

	public ID3Frames getID3FramesHeader();

	public ID3Frames getID3FramesFooter();

	public ID3Frames getID3FramesHeaderAudio();

	public ID3Frames getID3FramesFooterAudio();

	public MediaCodecInfoVideo getCodecInfoVideo();

	public MediaCodecInfoAudio getCodecInfoAudio();

	public String getCodecsStr();

	public String getCodecsAudioStr();

	public String getResolutionStr();

	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk cupertinoChunk, boolean audioOnly);

	public double getDuration();

	public void setDuration(double duration);

	public WMSProperties getProperties();

	public long getPlayStart();

	public void setPlayStart(long playStart);

	public long getPlayDuration();

	public void setPlayDuration(long playDuration);
}

