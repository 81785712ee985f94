/*
 * Carries settings and counters through the parse of one file: the client it serves, whether audio
 * and video tracks are parsed, the index buffer size, and the reader that sample tables use when
 * they are not held in memory, with a count of the tables using it. getAndIncTrackIndex numbers
 * tracks in the order the parse asks for them.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

// state shared by the parse of one MP4 file
public class QTParseContext
{
	/**
	 * -1 until a client is set.
	 */
	private int clientId = -1;
	private int indexBufferSize = 0;
	private IRandomAccessReader indexFilePtr = null;
	private int indexRefCount = 0;
	private int trackIndex = 0;
	/**
	 * Both default to true, so a fresh context parses every audio and video track.
	 */
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;

	public QTParseContext()
	{
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	// the reader the sample tables read from when they are too big to hold in memory
	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	// how many sample tables still read from the index reader: while above 0 it must stay open
	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	/**
	 * Returns the value before the increment, so the first call gives 0 and the next gives 1.
	 */
	public int getAndIncTrackIndex()
	{
		return trackIndex++;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}
}
