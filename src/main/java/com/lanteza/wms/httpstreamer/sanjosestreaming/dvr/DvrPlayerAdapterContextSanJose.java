/*
 * Holds the settings for a DVR player adapter: five string fields and two integer fields, each
 * starting from a default and replaced by the matching entry in the adapter's properties when one
 * is given.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	// properties

	String manifestNamespace = FileChunk.toString(88+110, "");
	String mimeType = FileChunk.toString(1112/197, "");
	String liveStreamType = FileChunk.toString(1046/151, "");
	String recordedStreamType = FileChunk.toString(57-32, "");
	String deliveryType = FileChunk.toString(798/128, "");
	
	/**
	 * Defaults to 1000 and stays so unless the properties hold an integer entry for it.
	 */
	int timeScale = 1000;
	int fragmentMergeThreshold = 50;
	
	public DvrPlayerAdapterContextSanJose(WMSProperties adapterProps, IHTTPStreamerApplicationContext playerAppCtx)
	{	 
		// A null or empty property set leaves every field at its default; otherwise each getter is
		// passed the current value and returns it when its key is absent.
		if (adapterProps != null && !adapterProps.isEmpty())
		{
			recordedStreamType = adapterProps.getPropertyStr(Base64.getChars("", -2), recordedStreamType);
			manifestNamespace = adapterProps.getPropertyStr(FileChunk.toString(393/77, ""), manifestNamespace);
			mimeType = adapterProps.getPropertyStr(FileChunk.toString(625/118, ""), mimeType);
			liveStreamType = adapterProps.getPropertyStr(Base64.getChars("", 56+63), liveStreamType);
			deliveryType = adapterProps.getPropertyStr(Base64.getChars("", 108+115), deliveryType);
			fragmentMergeThreshold = adapterProps.getPropertyInt(Base64.getChars("", 54+6), fragmentMergeThreshold);
			timeScale = adapterProps.getPropertyInt(Base64.getChars("", 51*61), timeScale); 
		}
	}

}
