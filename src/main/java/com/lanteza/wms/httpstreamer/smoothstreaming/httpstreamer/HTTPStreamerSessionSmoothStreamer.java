/*
 * Represents one Smooth Streaming HTTP client session. It caches one opened index per cache key,
 * building either a playlist-backed or a file-backed index on the first request, and closes them
 * all when the session shuts down. Shutdown also writes a disconnect log entry for validated
 * sessions, with the protocol label set by updateLoggingValues. The live playlist reference is
 * only stored here for other code to get and set.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase
{
	/**
	 * Cache of ready indexes. An entry is added only after init, open and indexFile have all
	 * succeeded, so any key present here maps to a fully indexed object.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexCache = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;
	
	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		this.connectionHolder.setConnectionType(3);
		this.setSessionProtocol(0);
		this.setSessionTimeout(50000);
	}

	/**
	 * Copies and clears the map under its lock, then closes the indexes outside the lock so that
	 * slow close calls do not hold the map's monitor. Afterwards, a getIndex call for the same key
	 * builds a fresh index.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSmoothStreamerIndex> indexLocal = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		
		synchronized(indexCache)
		{
			indexLocal.addAll(indexCache.values());
			indexCache.clear();
		}
		
		for(IHTTPStreamerSmoothStreamerIndex index : indexLocal)
			index.close();
	}
	
	@Override
	public void shutdown()
	{
		closeIndexes();

		super.shutdown();
		
		if (isValidated())
        {
        	
			// The global logging values are set just for this one disconnect entry and cleared
			// right after it.
			updateLoggingValues();
			
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, FileChunk.toString(11 - 33, ""), "disconnect", 200, getSessionId());
            
			clearLoggingValues();
        }
        
	}
	
	public boolean containsIndex(String cacheKey)
	{
		return indexCache.containsKey(cacheKey);
	}
	
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession streamerSession,IHTTPStreamerApplicationContext appContext, String mediaReaderName,String cacheKey,long startTime,long endTime)
	{
		IApplicationInstance appInstance = appContext.getAppInstance();
		boolean okay = false;

		// A cache hit returns the existing index without reinitialising it, so startTime and
		// endTime are ignored for keys that are already present.
		IHTTPStreamerSmoothStreamerIndex indexFile = indexCache.get(cacheKey);
		if (indexFile == null)
		{
			try
			{
				int mediaReaderContentType = appInstance.getMediaReaderContentType(mediaReaderName);
				// content type 2 is a playlist
				if (mediaReaderContentType == 2)
					indexFile = new HTTPStreamerSmoothStreamerIndexPlaylist();
				else
					indexFile = new HTTPStreamerSmoothStreamerIndexFile();

				indexFile.init(streamerSession,appContext,mediaReaderName, cacheKey,startTime,endTime);
				
				indexFile.open();
				indexFile.indexFile();
				
				indexCache.put(cacheKey,indexFile);
				okay = true;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.getChars("", -36 - 62) + e.toString());
				e.printStackTrace();
			}

			// On failure the partly built index is closed, any error from close is ignored, and
			// null is returned. Nothing is cached, so the next call with the same key tries again
			// from the start.
			if(!okay)
			{
				try
				{
					if(indexFile!=null)
						indexFile.close();
				}
				catch(Exception e) {}
				
				indexFile = null;
			}
		}

		return indexFile;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 35 * 13), "http (smooth)");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveFragment(SmoothStreamerFragmentId fragmentId,PacketFragmentList fragments)
	{
		
	}

	public void logVODFragment(SmoothStreamerFragmentId fragmentId,PacketFragmentList fragments)
	{
		
	}

	public SmoothStreamingLivePlaylist getLivePlaylist() {
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist) {
		this.livePlaylist = livePlaylist;
	}
}
