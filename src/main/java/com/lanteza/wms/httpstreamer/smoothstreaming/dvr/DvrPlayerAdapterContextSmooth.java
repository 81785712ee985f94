/*
 * Holds the Smooth Streaming DVR player settings, each starting from a built-in default that a
 * property set passed to the constructor can replace. The H.264 codec id is first taken from the
 * application context when that context is a Smooth Streaming one, and a property can then
 * override it again.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth {
	int startOffsetChunks = 2;
	int chunkSizeMultiplier = 1;
	boolean useCachedIndex = true;
	boolean useLiveWindow = true;		
	boolean useSeekable = true;
	boolean allowPause = true;
	boolean allowRewind = true;
	boolean forceAudioOnly = false;
	
	String h264CodecId = Base64.getChars("", 5 + 72);

	public DvrPlayerAdapterContextSmooth(WMSProperties prop, IHTTPStreamerApplicationContext httpStreamerApplicationContext)
	{
        // This runs before the property check, so the context's codec id is kept even when no
        // properties are supplied.
        if(httpStreamerApplicationContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
        	h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerApplicationContext).getH264CodecId();
        
		// With null or empty properties, every other field keeps its default value.
		if(prop == null || prop.isEmpty())
			return;

		// Each lookup passes the field's current value as its fallback, so an absent key leaves
		// that setting unchanged.
		useCachedIndex = prop.getPropertyBoolean(FileChunk.toString(44 - 27, ""), useCachedIndex);
		useLiveWindow  = prop.getPropertyBoolean(Base64.getChars("", 1 + 118), useLiveWindow);
		useSeekable = prop.getPropertyBoolean(Base64.getChars("", 851 / 135), useSeekable);
		allowPause = prop.getPropertyBoolean(FileChunk.toString(1270 / 238, ""), allowPause);
		allowRewind = prop.getPropertyBoolean(Base64.getChars("", -66 - -19), allowRewind);
		startOffsetChunks = prop.getPropertyInt(Base64.getChars("", 524 / 162), startOffsetChunks);
		chunkSizeMultiplier = prop.getPropertyInt(Base64.getChars("", -60 - 12), chunkSizeMultiplier);
		forceAudioOnly = prop.getPropertyBoolean(Base64.getChars("", 16 - -57),forceAudioOnly);
		
		h264CodecId = prop.getPropertyStr(Base64.getChars("", 1014 / 225), h264CodecId); 
	}

}
