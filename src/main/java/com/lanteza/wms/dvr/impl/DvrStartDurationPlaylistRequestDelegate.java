/*
 * Builds a DVR playlist request from query-string start and duration values, bounded by the range
 * of a default request taken from one or more stream stores. Property lookups choose which query
 * parameters to read and whether to log, and each call overwrites the shared logRequests field. A
 * requested start is kept only if it lies inside the default range. The end is then derived from
 * the chosen start plus the duration, under the same bound check. Numbers that fail to parse are
 * ignored, leaving the default values.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> loggerClass = DvrStartDurationPlaylistRequestDelegate.class;
	
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	
	private boolean logRequests = false;
	
	public DvrStartDurationPlaylistRequestDelegate()
	{
	}
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpCtx,IDvrStreamStore dvrStreamStore,Map<String, String> qsMap)
	{
		// Both overloads ask the base class for a default request in DVR time scale and then apply
		// the query string through buildPlaylistRequest.
		return buildPlaylistRequest(httpCtx, qsMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore));
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpCtx,List<IDvrStreamStore> dvrStreamStores,Map<String, String> qsMap)
	{
		return buildPlaylistRequest(httpCtx, qsMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStores));
	}
	
	private final DvrPlaylistRequest buildPlaylistRequest(IHTTPStreamerApplicationContext httpCtx,Map<String, String> qsMap,DvrPlaylistRequest defaultRequest)
	{
		DvrPlaylistRequest out = new DvrPlaylistRequest();
		// Without a default request, the returned object keeps the values set by the
		// DvrPlaylistRequest constructor.
		if (defaultRequest != null)
		{
			// start from the default playlist range
			out.setPlaylistEnd(defaultRequest.getPlaylistEnd());
			out.setPlaylistStart(defaultRequest.getPlaylistStart());
		}

		WMSProperties dvrProps = getDvrProperties(httpCtx);
		String startTimeParameter = dvrProps.getPropertyStr(Base64.getChars("", 15 * 7), DVR_QUERYSTR_PLAYLIST_START);
		String durationParameter = dvrProps.getPropertyStr(FileChunk.toString(-60 - 45, ""), DVR_QUERYSTR_PLAYLIST_DURATION);
		// The property value replaces the field on each call, with the previous value as the
		// fallback.
		logRequests = dvrProps.getPropertyBoolean(Base64.getChars("", -54 - 41), logRequests);
		String startTimeStr = qsMap.get(startTimeParameter);
		String durationStr = qsMap.get(durationParameter);
		
		if(logRequests)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 62 + 20),FileChunk.toString(48 - 19, ""),startTimeParameter,startTimeStr,durationParameter,durationStr));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.toString(37 * 17, ""),Base64.getChars("", 102 + 52),defaultRequest));									
		}
		
		if(defaultRequest == null)
		{
			if(logRequests)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 51 - 35),FileChunk.toString(447 / 72, "")));									
						
			return out;
		}
		
		// Example: with default start 1000 and a specified end of 5000, a start of 500 or 6000 is
		// rejected with a warning, while 2000 is accepted. If the default has no specified end,
		// only the lower bound applies.
		if (startTimeStr != null)
		{
			try
			{
				// A parse failure is swallowed by the catch below, leaving the default start in
				// place.
				long start = Long.parseLong(startTimeStr);
				if(start < defaultRequest.getPlaylistStart())
				{
					if(logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(19 * 35, ""),Base64.getChars("", 29 * 15),start,defaultRequest.getPlaylistStart()));									
				}
				else if(defaultRequest.hasSpecifiedEnd() && start > defaultRequest.getPlaylistEnd())
				{
					if(logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(1365 / 243, ""),Base64.getChars("", 767 / 141),start,defaultRequest.getPlaylistEnd()));									
				}
				else
				{
					out.setPlaylistStart(start);
				}
			}
			catch (Exception e)
			{
			}
		}
		if (durationStr != null)
		{
			try
			{
				long duration = Long.parseLong(durationStr);
				// The end builds on the start already chosen above. Continuing the example, start
				// 2000 with duration 4000 gives end 6000, which exceeds 5000 and is rejected, so
				// the end stays 5000. A duration of 2000 gives end 4000, which is accepted.
				long end = out.getPlaylistStart() + duration;
				if(end < defaultRequest.getPlaylistStart())
				{
					if(logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 349 / 75),Base64.getChars("", 7 * 7),end,defaultRequest.getPlaylistStart()));		
				}
				else if(defaultRequest.hasSpecifiedEnd() && end > defaultRequest.getPlaylistEnd())
				{
					if(logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 75 - 31),FileChunk.toString(291 / 95, ""),end,defaultRequest.getPlaylistEnd()));									
				}
				else
				{
					out.setPlaylistEnd(end);
				}
			}
			catch (Exception e)
			{
			}
		}
		
		if(logRequests)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.toString(4 - 34, ""),Base64.getChars("", 41 * 43),out));									
		
		return out;
	}
	
}
