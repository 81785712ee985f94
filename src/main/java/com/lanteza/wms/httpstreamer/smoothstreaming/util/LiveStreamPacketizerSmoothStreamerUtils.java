/*
 * Builds the in-memory live playlist for a Smooth Streaming request from the application's media
 * list, and loads PlayReady key info for a content id. parseLivePlaylist checks that there is a
 * media list, a first segment and at least one rendition, then makes two passes over the
 * renditions. The first pass sets the playlist's audio stream name and bitrate from type 8
 * renditions. The second adds one entry per type 9 rendition, keyed by its total bitrate. The
 * string constants are manifest XML fragments and template placeholders.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils
{	
	public static final String PROTECTIONHEADER_SYSTEMID = "";	
	
	public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
		+ "<SmoothStreamingMedia></SmoothStreamingMedia>";

	public final static String CRLF_STR = "\n";
	
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";
	public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";

	public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	public static final String STREAMINDEXEND = "</StreamIndex>\n";
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";

	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";
	
    /**
     * Looks for a key file named from contentID plus a fixed suffix in the instance's stream key
     * directory; returns null if the file is absent, cannot be parsed, or yields key info that is
     * not complete.
     */
    public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String contentID)
    {
    	PlayReadyKeyInfo keyInfo = null;
    	String keyStoreDir = appInstance.getStreamKeyPath();
    	File streamKeyFile = new File(keyStoreDir + "/" + contentID + FileChunk.toString(-53 - -64, ""));
    	if (streamKeyFile.exists())
    		keyInfo = PlayReadyUtils.parseKeyFile(streamKeyFile, Base64.getChars("", 80 + 56));
    	if (keyInfo != null && !keyInfo.isComplete())
    		keyInfo = null;
    	return keyInfo;
    }

	/**
	 * Returns null when there is no list, no first segment, no renditions, or no rendition alias
	 * resolves; any exception is logged and whatever playlist was built up to that point is
	 * returned.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext httpStreamOriginCtx, String fileNameMedia, String fileExtension, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist livePlaylist = null;

		IApplicationInstance appInstance = httpStreamOriginCtx.getAppInstance();
		// Used only to identify the stream in log messages, in the form
		// app/instance/extension:name.
		String appInstPath = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + fileExtension + ":" + fileNameMedia;

		try
		{
			MediaList list = MediaListUtils.parseMediaList(appInstance, fileNameMedia, fileExtension, httpSession);
			if (list == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.getChars("", 17 * 9) + appInstPath + FileChunk.toString(61 - 3, ""));
				return null;
			}
			MediaListSegment mediaListSegment = list.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.toString(19 * 27, "") + appInstPath + FileChunk.toString(57 * 35, ""));
				return null;
			}
			List<MediaListRendition> renditions = mediaListSegment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.getChars("", 615 / 136) + appInstPath + FileChunk.toString(-64 - -18, ""));
				return null;
			}

			// Every resolvable audio rendition overwrites the audio name and bitrate, so the last
			// one wins, while the playlist-wide bitrate fields come only from the first.
			for (MediaListRendition rendition : renditions)
			{
				// audio renditions
				if (rendition.getType() == 8 && !rendition.isWowzaAudioOnly())
				{
					String extSep = Base64.getChars("", 80 + 123);
					String alias = rendition.getName();
					String bitrate = rendition.getBitrateTotal() + "";
					// Requires the concrete ApplicationInstance; any other implementation throws
					// here, the outer catch stops the parse, and the renditions after it are lost.
					// A rendition whose alias does not resolve is skipped.
					String resolvedValue = ((ApplicationInstance) appInstance).internalResolvePlayAlias(alias);
					if (resolvedValue != null)
					{
						String[] streamInfo = ModuleUtils.decodeStreamExtension(resolvedValue, extSep);
						String streamName = streamInfo[0];
						String streamExt = streamInfo[1];
						String queryStr = "";
						boolean isAbsoluteMode = streamName.indexOf(Base64.getChars("", 24 + 58)) >= 0 ? true : false;
						int queryIdx = streamName.indexOf("?");
						// The query is split off unless absolute mode is detected; "myStream?x=1"
						// becomes the name "myStream" with the query "x=1".
						if (!isAbsoluteMode && queryIdx >= 0)
						{
							queryStr = streamName.substring(queryIdx + 1);
							streamName = streamName.substring(0, queryIdx);
						}
						// The playlist is created by whichever rendition first resolves, in either
						// pass, and its global bitrate and type fields are taken from that
						// rendition.
						boolean isNewPlaylist = false;
						if (livePlaylist == null)
						{
							livePlaylist = new SmoothStreamingLivePlaylist();
							isNewPlaylist = true;
						}
						livePlaylist.setAudioStreamName(streamName);
						livePlaylist.setAudioBitrate(bitrate);
						// update global entry bitrate 
						if (isNewPlaylist)
						{
							livePlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
							livePlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
							livePlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
							livePlaylist.setEntryType(rendition.getType());
						}
					}
				}
			}

			for (MediaListRendition rendition : renditions)
			{
				// video renditions
				if (rendition.getType() != 9)
					continue;
			
				String extSep = Base64.getChars("", 41 * 19);
				String alias = rendition.getName();
				String bitrate = rendition.getBitrateTotal() + "";
				// Stays 0 if the total bitrate text does not parse as an int.
				int bitrateNum = 0;
				try
				{
					bitrateNum = Integer.parseInt(bitrate);
				}
				catch(Exception e)
				{}
				String videoResolutions = "";
				String resolvedValue = ((ApplicationInstance) appInstance).internalResolvePlayAlias(alias);
				if (resolvedValue != null)
				{
					String[] streamInfo = ModuleUtils.decodeStreamExtension(resolvedValue, extSep);
					String streamName = streamInfo[0];
					String streamExt = streamInfo[1];
					String queryStr = "";
					
					boolean isAbsoluteMode = streamName.indexOf(Base64.getChars("?)(", 205 / 38)) >= 0 ? true : false;
					int queryIdx = streamName.indexOf("?");
					if (!isAbsoluteMode && queryIdx >= 0)
					{
						queryStr = streamName.substring(queryIdx + 1);
						streamName = streamName.substring(0, queryIdx);
					}

					boolean isNewPlaylist = false;
					if (livePlaylist == null)
					{
						livePlaylist = new SmoothStreamingLivePlaylist();
						isNewPlaylist = true;
					}

					// Bitrate is the map key, so a second video rendition with the same total
					// bitrate, e.g. two at 800000, is skipped with a warning and only the first is
					// kept.
					if (livePlaylist.contains(bitrate))
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.getChars("", 59 - -39) + appInstPath + FileChunk.toString(115 + 88, "") + bitrate);
						continue;
					}

					SmoothStreamingLivePlaylistEntry livePlaylistEntry = new SmoothStreamingLivePlaylistEntry();
					livePlaylistEntry.setBitrate(bitrate);
					livePlaylistEntry.setPlaylistBitrate(bitrate);
					livePlaylistEntry.setStreamName(streamName);
					livePlaylistEntry.setStreamExt(streamExt);
					livePlaylistEntry.setBitrateNum(bitrateNum);
					livePlaylistEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
					livePlaylistEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
					livePlaylistEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
					livePlaylistEntry.setEntryType(rendition.getType());

					// update global entry bitrate 
					if (isNewPlaylist)
					{
						livePlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
						livePlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
						livePlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
						livePlaylist.setEntryType(rendition.getType());
					}

					livePlaylist.put(bitrate, livePlaylistEntry);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.getChars("", -48 - -41) + appInstPath + FileChunk.toString(108 - 103, "") + e.toString());
		}
		return livePlaylist;
	}

}
