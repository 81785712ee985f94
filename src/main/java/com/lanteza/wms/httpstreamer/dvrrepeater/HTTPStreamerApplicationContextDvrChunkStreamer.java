/*
 * Holds two settings for the DVR chunk streamer application context, a debug switch for fragment
 * request errors and a cache-control value. Both start from built-in defaults. init calls the base
 * init and then reads each setting from getProperties, passing the current value as the fallback.
 * Until init runs, the getters return the defaults.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean dvrChunkDebugFragmentRequestErrors = false;
	private String cacheControl = FileChunk.toString(138, "");
	
	public HTTPStreamerApplicationContextDvrChunkStreamer()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		super.init(appInstance, item);
		dvrChunkDebugFragmentRequestErrors = getProperties().getPropertyBoolean(Base64.getChars("", -1), dvrChunkDebugFragmentRequestErrors);
		cacheControl = getProperties().getPropertyStr(Base64.getChars("", 5), cacheControl);
	}
	
	public String getCacheControl()
	{
		return cacheControl;
	}

	/**
	 * Setters change the values after init and do not re-read the properties.
	 */
	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}
	
	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}
	
	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}
}
