/*
 * Builds a live index by reading a media list and recording one item for each eligible video
 * rendition, keyed by bitrate string and also kept in list order. init runs the base init and
 * creates a disconnected media stream named after the request and bound to the session. It then
 * indexes the playlist when the extension's reader content type is 2. The name, bitrate and lookup
 * methods read the items built there. The chunk, playlist, ABST and file methods here do nothing
 * or return null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{	
	/**
	 * Maps each bitrate string to its item. A later rendition with the same bitrate replaces the
	 * earlier one here, while both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Renditions in media list order; the listing methods walk this list.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
	
	public HTTPStreamerSanJoseLiveIndex()
	{
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext,IHTTPStreamerSession httpStreamerSession, String absPath, String streamExt, String streamName, long numberPlayStart, long numberPlayDuration)
	{
		super.init(appContext, httpStreamerSession, absPath,streamExt,streamName,numberPlayStart, numberPlayDuration);

		MediaStreamMap streams = appInstance.getStreams();
		// The stream exists before indexPlaylist runs and is what getStream returns for this
		// index.
		this.stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);
		// content type 2: the stream name refers to a media list (playlist)
		if (appInstance.getMediaReaderContentType(streamExt) == 2)
			indexPlaylist();
	}
	
	/**
	 * Only the media list's first segment is used. A missing list, no first segment or an empty
	 * rendition list logs a warning and leaves the index empty. Any exception is logged together
	 * with the playlist name.
	 */
	public void indexPlaylist()
	{
		// Joins the application name, instance name, extension and stream name; the result is used
		// only in log messages.
		String playlistName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.getChars("",1043/241) + playlistName + FileChunk.toString(464/123, ""));
				return;
			}
			
			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.getChars("",63*57) + playlistName + FileChunk.toString(18+38, ""));
				return;
			}
			
			List<MediaListRendition> renditions = segment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.toString(411/80, "") + playlistName + FileChunk.toString(161/43, ""));
				return;
			}
			
			Iterator<MediaListRendition> iter = renditions.iterator();
			while(iter != null && iter.hasNext())
			{
				MediaListRendition rendition = iter.next();
				int type = rendition.getType();
				// only video renditions (type 9) that are not audio-only are indexed
				if (type != 9 || rendition.isWowzaAudioOnly())
					continue;
				
				String mediaName = rendition.getName();
				long bitrate = rendition.getBitrateTotal();
					
				HTTPStreamerSanJoseLiveIndexItem liveIndexItem = new HTTPStreamerSanJoseLiveIndexItem(this);
				liveIndexItem.setStreamName(mediaName);
				liveIndexItem.setBitrate(bitrate);
					
				
				// Both collections change inside one lock on the map, so each item added to order
				// is also put in items.
				synchronized(items)
				{
					// The key is the bitrate in decimal, so 800000 becomes "800000", the form that
					// bitrateStrToStreamName looks up.
					items.put(bitrate+"", liveIndexItem);
					order.add(liveIndexItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.getChars("",394/108)+playlistName+Base64.getChars("",28 - -25)+e.toString());
		}
	}
	
	/**
	 * Returns the names exactly as stored, in rendition order, without alias resolution.
	 */
	public List<String> getStreamNamesRaw()
	{
		ArrayList<String> list = new ArrayList<String>();
		Iterator<HTTPStreamerSanJoseLiveIndexItem> iter = order.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseLiveIndexItem item = iter.next();
			list.add(item.getStreamName());
		}	
		return list;
	}
	
	
	/**
	 * Each name goes through adjustStreamName, and names whose alias resolves to null are dropped,
	 * so this list can be shorter than getBitrates.
	 */
	public List<String> getStreamNames()
	{
		ArrayList<String> list = new ArrayList<String>();
		Iterator<HTTPStreamerSanJoseLiveIndexItem> iter = order.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseLiveIndexItem item = iter.next();
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName == null)
				continue;
			list.add(streamName);
		}	
		return list;
	}

	/**
	 * Keeps the same order as getStreamNamesRaw, so positions in the two lists match.
	 */
	public List<Long> getBitrates()
	{
		ArrayList<Long> list = new ArrayList<Long>();
		Iterator<HTTPStreamerSanJoseLiveIndexItem> iter = order.iterator();
		while(iter.hasNext())
		{
			HTTPStreamerSanJoseLiveIndexItem item = iter.next();
			list.add(new Long(item.getBitrate()));
		}	
		return list;
	}
	
	/**
	 * Needs the exact decimal string used as the key; an unknown bitrate or a null alias result
	 * gives null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String mediaName = null;
		HTTPStreamerSanJoseLiveIndexItem item = items.get(bitrateStr);
		if (item != null)
			mediaName = adjustStreamName(item.getStreamName());
		return mediaName;
	}
	
	/**
	 * A live index keeps no reader, so file indexing, opening and closing do nothing here.
	 */
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
	}
	
	public void close()
	{
	}

	public void open()
	{
	}
	
	/**
	 * Returns null for every chunk request, whatever the arguments.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int items, long chunkID)
	{
		return null;
	}

	public String getPlaylistStr()
	{
		return null;
	}

	public byte[] getABSTData(String PATH_INFO)
	{
		return null;
	}
}
