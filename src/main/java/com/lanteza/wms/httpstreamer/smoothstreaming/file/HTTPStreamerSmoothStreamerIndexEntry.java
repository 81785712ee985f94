/*
 * An index entry describes one audio or video rendition of a Smooth Streaming source: its stream
 * name and extension, bitrates, play window and fragment maps. open builds a disconnected media
 * stream, obtains a Smooth Streaming media reader for the extension and hands this entry to it.
 * After that, getAudioFragment and getVideoFragment delegate to that reader, and close releases
 * it. isOpen reports whether a reader is held; when no suitable reader is found, the entry stays
 * closed and both media flags are cleared.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;

	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	protected int entryType = 9;
	
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
		
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;
	
	/**
	 * baseReader is whatever the factory returned. mediaReader is the same object seen through the
	 * Smooth Streaming interface and is set only when that cast applies; isOpen tests mediaReader
	 * alone.
	 */
	protected IMediaReader baseReader = null;
	protected IMediaStream stream = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	protected int index = 0;
	
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	
	/**
	 * Index builders copy the play window in through the setters; a duration of -1 is the default
	 * when none is set.
	 */
	protected long playStart = 0L;
	protected long playDuration = -1L;

	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}
	
	/**
	 * Only the stream name and extension are compared, not bitrate or media type, so an audio
	 * entry and a video entry over one source match. The result is false whenever this entry's
	 * name or extension is null.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if (streamName == null)
			return false;
		if (streamExt == null)
			return false;
		return streamName.equals(entry.streamName) && streamExt.equals(entry.streamExt);
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public IMediaReaderSmoothStreamer getMediaReader()
	{
		return mediaReader;
	}

	public void setMediaReader(IMediaReaderSmoothStreamer mediaReader)
	{
		this.mediaReader = mediaReader;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}

	/**
	 * Both reader references are cleared even when the reader's own close throws, because that
	 * exception is ignored; afterward isOpen returns false. The outer handler logs under the base
	 * index class's logger.
	 */
	public void close()
	{
		try
		{
			if (baseReader != null)
			{
				try
				{
					baseReader.close();
				}
				catch (Exception e)
				{

				}
			}

			baseReader = null;
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(FileChunk.toString(71 + 24, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isOpen()
	{
		return mediaReader != null;
	}
	
	/**
	 * The reader receives its media flags, version numbers and HTTP session before init. It is
	 * then opened on the storage path and finally given this entry through indexEntry. Any
	 * exception is logged and swallowed, so callers rely on isOpen to see the outcome.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int    mediaMajorVersion, int    mediaMinorVersion)
	{
		try
		{
			String streamName = this.getStreamName();
			String streamExt = this.getStreamExt();

			MediaStreamMap streams = appInstance.getStreams();
			
			// The new stream carries the name, extension and HTTP session. It is initialized
			// against the application's stream map with empty properties.
			stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
			stream.setHTTPStreamerSession(httpSession);
			
			// The factory chooses the reader from the stream extension plus a fixed suffix.
			String readerExt = this.streamExt + FileChunk.toString(-39 - 35, "");			

			baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), readerExt);

			// A reader that does not implement the Smooth Streaming interface is not used, and
			// mediaReader keeps its previous value.
			if (baseReader != null && baseReader instanceof IMediaReaderSmoothStreamer)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				mediaReader = (IMediaReaderSmoothStreamer)baseReader;
				mediaReader.setSmoothVideo(this.isVideo());
				mediaReader.setSmoothAudio(this.isAudio());
				mediaReader.setSmoothStreamingMediaMajorVersion(mediaMajorVersion);
				mediaReader.setSmoothStreamingMediaMinorVersion(mediaMinorVersion);
				mediaReader.setHttpStreamerSession(httpSession);
				mediaReader.init(appInstance, stream, readerExt, streamStoragePath, streamName);
				mediaReader.open(streamStoragePath, streamName);
				mediaReader.indexEntry(this);
			}
			// Without a reader, the entry is marked as neither video nor audio.
			if (mediaReader == null)
			{
				this.setVideo(false);
				this.setAudio(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.getChars("", 1045 / 174) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a new list holding only the first input fragment, re-wrapped over the same buffer
	 * and offset with its length cut by 8 bytes; any other fragments are dropped. An empty input,
	 * or a first fragment of 8 bytes or fewer, gives an empty list. Example: a first fragment of
	 * length 100 at offset 20 becomes a 92-byte view that still starts at offset 20.
	 */
	private final PacketFragmentList stripFragmentHeader(PacketFragmentList pList)
	{
		PacketFragmentList pListStripped = new PacketFragmentList();

		List<IPacketFragment> fraglist = pList.getFragments();
		if (fraglist.size()>0)
		{
			IPacketFragment oLastFrag = fraglist.get(0);
	
			if(oLastFrag.getLen()> 8)
				pListStripped.addPacketFragment(new PacketFragment(oLastFrag.getBuffer(), oLastFrag.getOffset(), oLastFrag.getLen()-8));
		}
	
		return pListStripped;
	}

	/**
	 * Returns null when the entry is not open. Otherwise it returns the reader's audio fragment
	 * for this entry at the timecode, passed through stripFragmentHeader when stripHeader is true.
	 */
	public PacketFragmentList getAudioFragment(long timecode, boolean stripHeader)
	{
		PacketFragmentList pList = null;
		if (mediaReader != null)
		{
			pList = mediaReader.getAudioFragment(this, timecode);
			if(stripHeader)
				pList = this.stripFragmentHeader(pList);
		}
		return pList;
	}
	
	/**
	 * Works like getAudioFragment, but asks the reader for the video fragment.
	 */
	public PacketFragmentList getVideoFragment(long timecode, boolean stripHeader)
	{
		PacketFragmentList pList = null;
		if (mediaReader != null)
		{
			pList = mediaReader.getVideoFragment(this, timecode);
			if(stripHeader)
				pList = this.stripFragmentHeader(pList);
		}
		return pList;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so getPlaylistBitrate returns either null or a non-empty
	 * value.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if(playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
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
