/*
 * Session state for one Cupertino HTTP client. It caches indexes of VOD files by resolved name in
 * a map guarded by synchronizing on the map itself, creating each one through createIndex on its
 * first request. It closes them all on shutdown, and it tracks the stream position from the chunks
 * it logs, under the inherited lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{
	/**
	 * Keyed by resolvedName. Only indexes that opened and indexed successfully are stored, so a
	 * name that failed is tried again on the next request.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * Index of the last VOD chunk logged; -1 means none yet, so the first chunk is never taken as
	 * a seek.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super.connectionHolder.setConnectionType(2);

		setSessionProtocol(IHTTPStreamerSession.SESSIONPROTOCOL_CUPERTINOSTREAMING);
		setSessionTimeout(20000);
	}

	private final void closeAllIndexes()
	{
		// The entries are copied and the map cleared under the lock, but close runs outside it, so
		// slow closes don't hold up getIndex or containsIndex.
		List<IHTTPStreamerCupertinoIndex> list = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(indexes)
		{
			list.addAll(indexes.values());
			indexes.clear();
		}

		for(IHTTPStreamerCupertinoIndex index : list)
		{
			index.close();
		}
	}

	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown. The disconnect line is logged only for
		// validated sessions, with the logging values refreshed first and cleared afterwards.
		closeAllIndexes();

		super.shutdown();

		if(isValidated())
		{
			updateLoggingValues();

			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, "", "disconnect", 200, getSessionId());

			clearLoggingValues();
		}
	}

	public boolean containsIndex(String indexKey)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(indexKey);
		}
	}

	/**
	 * Opens and indexes the VOD file (or SMIL playlist) a request names; null when it can't be read.
	 */
	public static IHTTPStreamerCupertinoIndex createIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName, long playStart, long playDuration)
	{
		IHTTPStreamerCupertinoIndex index = null;
		boolean success = false;
		try
		{
			IApplicationInstance appInstance = appContext.getAppInstance();
			// content type 2 is a playlist
			if (appInstance.getMediaReaderContentType(streamExt) == 2)
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();

			// The four steps run in this order; an exception skips the rest and leaves success
			// false.
			index.init(appContext, httpSession, streamName, streamExt, resolvedName, playStart, playDuration);
			index.open();
			index.init();
			index.indexFile(httpSession);
			// A playlist index is kept even with no items, while a file index needs at least one.
			success = index.getIndexCount() > 0 || index instanceof HTTPStreamerCupertinoIndexPlaylist;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn(e.toString());
		}

		if(!success)
		{
			// Errors from close are ignored, so the failure path still returns null.
			try
			{
				if(index != null)
					index.close();
			}
			catch(Exception e) {}

			index = null;
		}

		return index;
	}

	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName, long playStart, long playDuration)
	{
		IHTTPStreamerCupertinoIndex index = null;
		synchronized(indexes)
		{
			// The lookup and the put are each locked, but creation runs between them without the
			// lock. A null result is not cached.
			index = indexes.get(resolvedName);
		}
		if(index == null)
		{
			index = createIndex(appContext, httpSession, streamName, streamExt, resolvedName, playStart, playDuration);
			if(index != null)
			{
				synchronized(indexes)
				{
					indexes.put(resolvedName, index);
				}
			}
		}
		return index;
	}

	public static boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String streamName, String streamExt, String resolvedName, IHTTPStreamerSession httpSession)
	{
		// Builds a full index with zero start and duration just to test whether the source can be
		// read, then closes it; the index never enters any cache.
		IHTTPStreamerCupertinoIndex index = createIndex(appContext, httpSession, streamName, streamExt, resolvedName, 0, 0);
		if (index == null)
			return false;
		index.close();
		return true;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if(chunk == null)
			return;

		synchronized(lock)
		{
			// A live chunk sets the position to its end: start timecode plus duration.
			setStreamPosition(chunk.getStartTimecode()+chunk.getDuration());
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if(chunk == null)
			return;

		synchronized(lock)
		{
			long chunkIndex = chunk.getChunkIndex();
			long startTime = chunk.getStartTimecode();
			long duration = chunk.getDuration();

			// a chunk index that does not follow the previous one is a seek
			if(lastChunkIndex >= 0 && chunkIndex != lastChunkIndex+1)
				setStreamPosition(startTime);
			lastChunkIndex = chunkIndex;
			setStreamPosition(startTime+duration);
		}
	}
}
