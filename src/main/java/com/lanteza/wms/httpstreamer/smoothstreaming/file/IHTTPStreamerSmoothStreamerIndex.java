/*
 * Declares the operations a Smooth Streaming index offers. These cover setup from an HTTP session,
 * application context, stream name, extension and play window, then indexing, opening and closing.
 * They also include listing the source stream names, producing title and playlist text, returning
 * fragments selected by type and time, and exposing the PlayReady key info, audio and video
 * encryptors and the index's video start timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext httpStreamerApplicationContext, String streamName, String streamExt, long playStart, long playDuration);

	public void indexFile();
	public void close();
	public void open();
	
	public List<String> getStreamNames();

    public String getTitleStr();
    public void setTitleStr(String value);
    
	public String getPlaylistStr();
	
	public PacketFragmentList getFragment(int type, int timehundredns, long durationhundredns, boolean stripHeader);
	
	public IHTTPStreamerSession getHttpStreamerSession(); 

	public String getStreamName();
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
	public PlayReadyEncryptor getPlayReadyEncryptorAudio();
	public PlayReadyEncryptor getPlayReadyEncryptorVideo();
	

	public long getIndexVideoStartTimecode();
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode);

	
}
