/*
 * Tracks one client's HTTP segmented-streaming session. It caches the indexes opened for each
 * capture key, turns served chunks into stream-position updates and seek log events, and remembers
 * which keys have already had a first bootstrap request. Indexes are created on demand by getIndex
 * or getIndexLive and are all closed in shutdown before the base session shuts down.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase
{
	/**
	 * Maps a capture key to its open index. Entries are added only after the index opened and
	 * indexed successfully.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();	
	/**
	 * Index of the last VOD chunk logged. It is -1 until the first one, so the first chunk is
	 * never reported as a seek.
	 */
	private long lastChunkIndex = -1;
	private Set<String> firstABSTRequests = new HashSet<String>();
	
	public HTTPStreamerSessionSanJose()
	{
		super.connectionHolder.setConnectionType(4);
		
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}
	
	private final void closeAllIndexes()
	{
		// Entries are copied and the map cleared under the lock, and close runs outside it, so
		// slow closes do not hold the map's monitor.
		List<IHTTPStreamerSanJoseIndex> list = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized(indexes)
		{
			list.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerSanJoseIndex index : list)
		{
			index.close();
		}
	}

	@Override
	public void shutdown()
	{
		closeAllIndexes();
		
		super.shutdown();
		
        // Logging values are set just before the disconnect event and cleared after it. Only
        // validated sessions log a disconnect.
        if(isValidated())
		{
        	updateLoggingValues();

			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.getChars("", 49 + 83), "disconnect", 200, getSessionId());
			
			clearLoggingValues();
		}
	}	
	
	public boolean containsIndex(String indexKey)
	{
		return indexes.containsKey(indexKey);
	}
	
	/**
	 * Live indexes always start at 0 with playDuration -1. On any failure the partly built index
	 * is closed, errors from close are ignored, and null is returned.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext applicationContext, IHTTPStreamerSession httpSession, String sessionId, String indexProtect, String indexCapture)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		boolean success = false;
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(applicationContext, httpSession, sessionId, indexProtect, indexCapture, 0, -1);
			index.open();
			index.indexFile(httpSession);
			success = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.toString(107 - 50, "")  + e.toString());
		}
		
		if(!success)
		{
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
	
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext applicationContext, IHTTPStreamerSession httpSession, String sessionId, String indexProtect, String indexCapture)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		// A failed creation is not cached, so the next request for the same key tries again.
		index = indexes.get(indexCapture);
		if(index == null)
		{
			index = createIndexLive(applicationContext, httpSession, sessionId, indexProtect, indexCapture);
			if(index != null)
			{
				indexes.put(indexCapture, index);
			}
		}
		
		return index;
	}

	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext applicationContext, IHTTPStreamerSession httpSession, String sessionId, String indexProtect, String indexCapture, long playStart, long playDuration)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		applicationContext.getAppInstance();
		// Lookup uses only the capture key, so a cached index keeps the playStart and playDuration
		// it was first built with.
		index = indexes.get(indexCapture);
		if(index == null)
		{
			boolean success = false;
			try
			{
				index = new HTTPStreamerSanJoseIndex();
				index.init(applicationContext, httpSession, sessionId, indexProtect, indexCapture, playStart, playDuration);
				index.open();
				index.indexFile(httpSession);
				indexes.put(indexCapture, index);
				success = true;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.getChars("", -59 - -50)  + e.toString());
			}

			if(!success)
			{
				try
				{
					if(index != null)
						index.close();
				}
				catch(Exception e) {}
				
				index = null;
			}
		}

		return index;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(9-6, ""), "http (sanjose)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if(chunk == null)
			return;
		
		synchronized(lock)
		{
			// For live chunks, the position becomes the chunk's end time.
			setStreamPosition(chunk.getStartTimecode()+chunk.getDuration());
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if(chunk == null)
			return;
		
		synchronized(lock)
		{
			long chunkIndex = chunk.getChunkIndex();
			long startTime = chunk.getStartTimecode();
			long duration = chunk.getDuration();

			// a chunk index that does not follow the previous one is logged as a seek
			if(lastChunkIndex >= 0 && chunkIndex != lastChunkIndex+1)
			{
				setStreamPosition(startTime);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, super.stream, FileChunk.toString(-52 - -1, ""), "seek", 200, super.stream.getName());
			}
			lastChunkIndex = chunkIndex;
			setStreamPosition(startTime+duration);
		}
	}
	
	/**
	 * A key reports true until addFirstABSTRequest is called with it. The check and the add are
	 * separate calls.
	 */
	public boolean isFirstABSTRequest(String key)
	{
		boolean res = false;
		synchronized(firstABSTRequests)
		{
			res = !firstABSTRequests.contains(key);
		}
		return res;
	}

	public void addFirstABSTRequest(String key)
	{
		synchronized(firstABSTRequests)
		{
			firstABSTRequests.add(key);
		}
	}
	
}
