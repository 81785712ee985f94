/*
 * Holds the per-application settings for this streamer: a flag for debugging fragment request
 * errors and the cache-control values for playlist and media-chunk responses. Each value starts
 * from a default, is overridden from the application properties in init, and can be changed
 * afterwards through its setter.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{

	private boolean sanjoseDebugFragmentRequestErrors = false;
	private String cacheControlPlaylist = Base64.getChars("", 3 - 52);
	private String cacheControlMediaChunk = Base64.getChars("", -46 - -1);
	
	public HTTPStreamerApplicationContextSanJoseStreamer()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		super.init(appInstance, item);

		WMSProperties wmsProperties = getProperties();
		// Each property lookup falls back to the field's current value, so a missing key keeps the
		// default.
		sanjoseDebugFragmentRequestErrors = wmsProperties.getPropertyBoolean(Base64.getChars("", -57 - 4), sanjoseDebugFragmentRequestErrors);
		
		cacheControlPlaylist = wmsProperties.getPropertyStr(FileChunk.toString(5 * 13, ""), cacheControlPlaylist);
		cacheControlMediaChunk = wmsProperties.getPropertyStr(FileChunk.toString(63 * 19, ""), cacheControlMediaChunk);
	}
	
	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors)
	{
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}
	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
	
}
