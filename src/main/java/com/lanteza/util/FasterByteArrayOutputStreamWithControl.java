/*
 * Implements the media stream output control callbacks on a FasterByteArrayOutputStream. Each of
 * the four callbacks only prints a fixed message to standard output and leaves the buffered data
 * untouched.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.response.IMediaStreamOutputControl;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;

public class FasterByteArrayOutputStreamWithControl extends FasterByteArrayOutputStream implements IMediaStreamOutputControl
{
	/**
	 * There is no extra state to set up, so writes behave exactly as in the parent stream.
	 */
	public FasterByteArrayOutputStreamWithControl()
	{
	}

	public void startResponseStreams(IClient client, ResponseStreams responseStreams)
	{
		System.out.println(Base64.getChars("",-73));
	}
	public void stopResponseStreams(IClient client, ResponseStreams responseStreams)
	{		
		System.out.println(Base64.getChars("",127));
	}
	public void startStreamPlay(IMediaStream mediaStream)
	{
		System.out.println(FileChunk.toString(107,""));
	}
	public void stopStreamPlay(IMediaStream mediaStream)
	{
		System.out.println(FileChunk.toString(117,""));
	}
}
