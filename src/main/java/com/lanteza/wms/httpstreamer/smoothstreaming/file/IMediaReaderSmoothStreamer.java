/*
 * Declares the contract for a media reader that serves Smooth Streaming: it is indexed through an
 * index entry, then asked for audio or video fragment lists at a given fragment time, with the
 * Smooth media major and minor version numbers, the audio and video enable flags and the owning
 * HTTP streamer session held as settable state.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderSmoothStreamer extends IMediaReader
{
	public final static String MEDIAREADER_POSTFIX = "smooth";
		
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);
	
	public int getSmoothStreamingMediaMajorVersion();
	public void setSmoothStreamingMediaMajorVersion(int version);

	public int getSmoothStreamingMediaMinorVersion();
	public void setSmoothStreamingMediaMinorVersion(int version);

	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry,long fragmentTimeMS);
	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry,long fragmentTimeMS);
	
	public boolean isSmoothVideo();
	public void setSmoothVideo(boolean enable);

	public boolean isSmoothAudio();
	public void setSmoothAudio(boolean enable);
	
	public IHTTPStreamerSession getHttpStreamerSession();
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
