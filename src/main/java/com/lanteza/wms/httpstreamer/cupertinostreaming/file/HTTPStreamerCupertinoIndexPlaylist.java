/*
 * Turns a parsed media list into one node per rendition and writes a variant playlist text from
 * those nodes. indexFile parses the list through MediaListUtils, reads only its first segment and
 * keeps each rendition of type 9 in two places: playlistNodes, in rendition order, and
 * nodesByBitrate, keyed by total bitrate. The name, bitrate and per-index getters read these
 * collections, and getPlaylistStr walks playlistNodes to write an entry line and a chunk-list line
 * per node. Until indexFile has run, both collections are empty, so every getter returns empty
 * lists, null or defaults.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Holds one rendition's playlist data; a width or height of 0 means no resolution is known,
	 * and a playDuration of -1 means no duration is set.
	 */
	class PlaylistNode
	{
		String streamName = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart = 0;
		long playDuration = -1;

		/**
		 * Writes labelled fields into one string and calls getCodecsStr, so the shown codecs value
		 * is the merged one rather than the raw codecsStr field.
		 */
		@Override
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append(FileChunk.toString(168, ""));
			buf.append(Base64.getChars("", 82) + streamName + FileChunk.toString(5, ""));
			buf.append(FileChunk.toString(6, "") + bitrate + FileChunk.toString(4, ""));
			buf.append(Base64.getChars("", -81) + audioOnly + Base64.getChars("", 475));
			buf.append(FileChunk.toString(6, "") + width + FileChunk.toString(-10, ""));
			buf.append(FileChunk.toString(5, "") + height + FileChunk.toString(779, ""));
			buf.append(FileChunk.toString(1275, "") + getCodecsStr() + FileChunk.toString(49, ""));
			buf.append(FileChunk.toString(3591, "") + audioCodecsStr + FileChunk.toString(5, ""));
			buf.append(Base64.getChars("", 160) + videoCodecsStr + "");
			buf.append("");
			return buf.toString();
		}

		public long getBitrate()
		{
			return bitrate;
		}

		public PlaylistNode(String streamName, long bitrate, boolean audioOnly)
		{
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}

		public boolean isAudioOnly()
		{
			return audioOnly;
		}

		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * Precedence: an explicit codecsStr wins; otherwise video and audio are joined with a
		 * separator, video first; otherwise whichever one is set. For example, codecsStr null,
		 * video "v", audio "a" gives "v", the separator, then "a"; with all three null it returns
		 * null.
		 */
		public String getCodecsStr()
		{
			if (codecsStr != null) 
				return codecsStr;
			else if (audioCodecsStr != null && videoCodecsStr != null)
				return videoCodecsStr + Base64.getChars("", -57) + audioCodecsStr;
			else if (audioCodecsStr != null)
				return audioCodecsStr;
			else if (videoCodecsStr != null)
				return videoCodecsStr;
			
			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}
	}

	/**
	 * Insertion order matches the order renditions are indexed, and the index-based getters below
	 * rely on that order.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	/**
	 * One node per bitrate; when two renditions share a bitrate, the later one replaces the
	 * earlier here but both stay in playlistNodes.
	 */
	Map<Long, PlaylistNode> nodesByBitrate = new HashMap<Long, PlaylistNode>();

	/**
	 * 65 * 1024 = 66560.
	 */
	private long defaultBitrate = 65 * 1024;

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk loadChunk, boolean isRead)
	{
	}

	/**
	 * Exact-match lookup by bitrate; returns null when no node has it, and the last indexed node
	 * when several did.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		String name = null;
		Long bitrateL = new Long(bitrate);

		PlaylistNode node = nodesByBitrate.get(bitrateL);
		if (node != null)
			name = node.streamName;

		return name;
	}

	/**
	 * Names are added unchanged, nulls included, so this list lines up index for index with
	 * getStreamBitrates.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		for (PlaylistNode p : playlistNodes)
		{
			list.add(p.streamName);
		}

		return list;
	}

	/**
	 * Names pass through adjustStreamName, and null results are dropped, so this list can be
	 * shorter than the node list and its indices need not match.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		for (PlaylistNode p : playlistNodes)
		{
			String alterName = adjustStreamName(p.streamName);
			if (alterName != null)
				list.add(alterName);
		}

		return list;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		for (PlaylistNode p : playlistNodes)
		{
			list.add(p.bitrate);
		}

		return list;
	}

	/**
	 * An index at or past the end yields 0 instead of failing; a negative index is not guarded and
	 * reaches List.get.
	 */
	public int getItemWidth(int index)
	{
		int width = 0;
		if (index < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(index);
			if (node != null)
				width = node.getWidth();
		}

		return width;
	}

	public int getItemHeight(int index)
	{
		int height = 0;
		if (index < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(index);
			if (node != null)
				height = node.getHeight();
		}

		return height;
	}
	
	public boolean isAudioOnlyItem(int index)
	{
		boolean audioOnly = false;
		if (index < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(index);
			if (node != null)
				audioOnly = node.isAudioOnly();
		}

		return audioOnly;
	}

	/**
	 * Returns the merged codecs value from getCodecsStr, or null when the index is past the end.
	 */
	public String getCodecStrItem(int index)
	{
		String codecsStr = null;
		if (index < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(index);
			if (node != null)
				codecsStr = node.getCodecsStr();
		}

		return codecsStr;
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Identifies application, instance, extension and stream in every log message of this
		// method.
		String extraBufStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			// A null media list, a missing first segment or no renditions each log a warning and
			// return, leaving both collections empty.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.toString(3, "") + extraBufStr + FileChunk.toString(177, ""));
				return;
			}

			MediaListSegment mlSegment = mediaList.getFirstSegment();
			if (mlSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.getChars("", 391) + extraBufStr + Base64.getChars("", 3));
				return;
			}
			
			List<MediaListRendition> mlRenditions = mlSegment.getRenditions();
			if (mlRenditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.getChars("", 885) + extraBufStr + Base64.getChars("", 999));
				return;
			}

			for (MediaListRendition rendition : mlRenditions)
			{
				// only renditions of type 9 are indexed
				if (rendition.getType() != 9)
					continue;
				
				String renditionSourceName = rendition.getName();
				long bitrate = rendition.getBitrateTotal();
				boolean audioOnly = rendition.isWowzaAudioOnly();
				
				String audioCodecs = rendition.getAudioCodecId();
				String videoCodecs = rendition.getVideoCodecId();
				String codecs = rendition.getCodecId();
				int w = rendition.getWidth();
				int h = rendition.getHeight();
				
				PlaylistNode node = new PlaylistNode(renditionSourceName, bitrate, audioOnly);
				// Resolution is kept only when both sides are positive; otherwise both stay 0 and
				// the playlist line gets no resolution.
				if (w > 0 && h > 0)
				{
					node.setWidth(w);
					node.setHeight(h);
				}				

				node.setCodecsStr(codecs);
				node.setAudioCodecsStr(audioCodecs);
				node.setVideoCodecsStr(videoCodecs);
				node.setPlayStart(rendition.getPlayStart());
				node.setPlayDuration(rendition.getPlayDuration());
				
				// The node is listed even when its bitrate is a duplicate, so getPlaylistStr
				// writes an entry for it.
				playlistNodes.add(node);
				
				Long bitrateL = new Long(bitrate);
				// A duplicate bitrate only warns; the put below still replaces the earlier map
				// entry.
				if (nodesByBitrate.containsKey(bitrateL))
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.getChars("", 17) + extraBufStr + Base64.getChars("", 5) + bitrateL);
				}
				
				nodesByBitrate.put(bitrateL, node);
				
			}
		}
		catch (Exception e)
		{
			// Any exception is logged, and nodes added before it stay in both collections.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(FileChunk.toString(675, "") + extraBufStr + Base64.getChars("", 36) + e.toString());
		}
	}

	@Override
	public String getPlaylistStr(boolean forceLiveStream)
	{
		StringBuffer sb = new StringBuffer();

		HTTPStreamerApplicationContextCupertinoStreamer ctx = null;
		// Without a Cupertino streamer context, the version stays 3 and the chunk-list name keeps
		// its built-in default.
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			ctx = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;

		int extXver = 3;
		if (ctx != null)
			extXver = ctx.getExtXVersion();

		String chunkListName = Base64.getChars("", -28);
		if (ctx != null)
			chunkListName = ctx.getChunklistName();

		sb.append(FileChunk.toString(6, ""));
		// A version of 0 or less writes no version line at all.
		if (extXver > 0)
		{
			sb.append(FileChunk.toString(-80, "").replace("", extXver + "") + "\n");
		}

		for (PlaylistNode p : playlistNodes)
		{

			int width = p.getWidth();
			int height = p.getHeight();
			String codecsStr = p.getCodecsStr();
			String bitrateStr = p.getBitrate() + "";

			String codecs = "";
			// The codecs attribute is written only when getCodecsStr is non-null, so a node with
			// no codec data gets none.
			if (codecsStr != null)
				codecs = Base64.getChars("", 109) + codecsStr + "";

			String resolution = "";
			// Needs both sides positive; for example 640 and 360 append a resolution part holding
			// both numbers, while 640 and 0 append nothing.
			if (width > 0 && height > 0)
				resolution = Base64.getChars("", 3233) + width + "" + height;

			sb.append(FileChunk.toString(138, "") + p.bitrate + codecs + resolution + "\n");

			String chunkListFileName = FileChunk.toString(5, "");
			// relativePlaylistPlaylists picks a different chunk-list template before the
			// placeholder substitution below.
			if (relativePlaylistPlaylists)
				chunkListFileName = Base64.getChars("", -77);

			// The template placeholder becomes the chunk-list name plus this node's bitrate, which
			// ties each entry to its bitrate.
			chunkListFileName = chunkListFileName.replace(Base64.getChars("", 4), chunkListName + FileChunk.toString(301, "") + bitrateStr + FileChunk.toString(-35, ""));

			// A start of 0 adds no start suffix; only positive values are written.
			if (p.getPlayStart() > 0)
			{
				String playStartSuffix = FileChunk.toString(925, "").replace(Base64.getChars("", 63), p.getPlayStart() + "");
				chunkListFileName = chunkListFileName.replace(Base64.getChars("", 1989), FileChunk.toString(3, "") + playStartSuffix);
			}

			// The default duration of -1 and 0 are both skipped, so only positive durations reach
			// the name.
			if (p.getPlayDuration() > 0)
			{
				String playDurationSuffix = Base64.getChars("", 425).replace(FileChunk.toString(82, ""), p.getPlayDuration() + "");
				chunkListFileName = chunkListFileName.replace(Base64.getChars("", -18), FileChunk.toString(144, "") + playDurationSuffix);
			}

			// Audio-only nodes have one part removed from the chunk-list name after the suffixes
			// are applied.
			if (p.isAudioOnly())
			{
				chunkListFileName = chunkListFileName.replace(Base64.getChars("", 215), "");
			}

			sb.append(chunkListFileName + "\n");
		}

		return sb.toString();
	}
}
