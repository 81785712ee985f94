/*
 * Playback engine bound to a parent stream and to the stream map given to init. Name changes come
 * in three forms, set, switch and stop, each taking the new name, old name, extension, query, play
 * start, play length and reset value. Output goes through play with an output stream, AMF objects
 * and a counts array, or through the no-argument play, which returns a boolean. Pause, seek,
 * reset, interruptPlay, close and shutdown steer it from outside.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	public void initLiveStreamRepeating(String streamName, String packetizerName);
	public void setName(String streamName, String oldStreamName, String streamExt, String queryStr, double playStart, double playLen, int playReset);
	public void switchName(String streamName, String oldStreamName, String streamExt, String queryStr, double playStart, double playLen, int playReset);
	public void stopName(String streamName, String oldStreamName, String streamExt, String queryStr, double playStart, double playLen, int playReset);
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counts);
	public boolean play();
	public void pause(int type, long location);
	public void pauseRaw(int type, long location);
	public void seek(int seekType);
	public void reset(boolean shutdown);
	public void resetNoLookup();
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public void setBufferTime(int bufferTime);
	public void updateLoggingValues();
	public double length();
	public long size();
	public void close();
	public void shutdown();
}
