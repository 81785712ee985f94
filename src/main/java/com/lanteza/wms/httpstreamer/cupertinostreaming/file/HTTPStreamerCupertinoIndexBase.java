/*
 * Base class for an index of chunk items that can be rendered as a text playlist and served chunk
 * by chunk. Items are appended through addIndexItem, getPlaylistStr turns them into playlist text,
 * and getChunk maps a chunk file name back to an item and hands it to the subclass's fillChunk.
 * The seven-argument init must run first, because it stores the application context, instance and
 * session that the other methods read. The no-argument init() then loads the chunk duration target
 * once. Codec info objects held here feed the codec and resolution descriptor strings.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * Ordered index entries; the item at position i is the chunk numbered i+1, both in getChunk
	 * and in the playlist.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	protected CupertinoEncInfo encInfo = null;

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Used as milliseconds. getPlaylistStr divides it by 1000 to get the starting target duration,
	 * so the default 10000 gives 10.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * Stays true until init() has read chunkDurationTarget, and is cleared afterwards so the
	 * properties are read only once.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	protected int streamMode = 1;
	protected int audioBitrate = -1;
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected double duration = 0.0;
	protected WMSProperties properties = new WMSProperties();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	/**
	 * appContext must be non-null because getAppInstance is called on it at once. Each
	 * relative-playlist flag is read four times, alternating context and application properties
	 * with the previous result as the default, so the last set that defines a key wins.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String playAlias, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.codecInfoVideo.setCodecId(7);
		this.codecInfoAudio.setCodecId(10);
		
    	WMSProperties appCtxProps = appContext.getProperties();
    	WMSProperties appProps = appInstance.getProperties();
    	
    	relativePlaylistItems = appCtxProps.getPropertyBoolean(FileChunk.toString(53-(-20), ""),relativePlaylistItems);
    	relativePlaylistItems = appProps.getPropertyBoolean(FileChunk.toString(914/183, ""),relativePlaylistItems);
    	relativePlaylistItems = appCtxProps.getPropertyBoolean(Base64.getChars("", 59*31),relativePlaylistItems);
    	relativePlaylistItems = appProps.getPropertyBoolean(Base64.getChars("", 1192/196),relativePlaylistItems);

    	relativePlaylistPlaylists = appCtxProps.getPropertyBoolean(Base64.getChars("", 180/50),relativePlaylistPlaylists);
    	relativePlaylistPlaylists = appProps.getPropertyBoolean(FileChunk.toString(193/56, ""),relativePlaylistPlaylists);
    	relativePlaylistPlaylists = appCtxProps.getPropertyBoolean(Base64.getChars("", -45-35),relativePlaylistPlaylists);
    	relativePlaylistPlaylists = appProps.getPropertyBoolean(FileChunk.toString(63*21, ""),relativePlaylistPlaylists);

	}

	public String getStreamNameByBitrate(long bitrate)
	{
		return streamName;
	}

	/**
	 * Resolves the requested name through the application's play-alias lookup and returns null
	 * when no alias comes back. The cast requires appInstance to be an ApplicationInstance.
	 */
	protected String adjustStreamName(String streamName)
	{
		String extension = FileChunk.toString(186/41,"");

		String realStreamName = null;
		String alias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName,httpStreamerSession);
		if (alias != null)
		{
			String streamAndExt[] = ModuleUtils.decodeStreamExtension(alias,extension);
			realStreamName = streamAndExt[0];
			String ext = streamAndExt[1];
			boolean hasPlusSlash = realStreamName.indexOf(FileChunk.toString(112+(59+60),"")) >= 0;

			int questPos = realStreamName.indexOf("");
			if (!hasPlusSlash && questPos >= 0)
			{
				String keyValues = realStreamName.substring(questPos+1);
				realStreamName = realStreamName.substring(0, questPos);
			}
		}

		return realStreamName;
	}
	
	public void close()
	{
	}
	
	public void open()
	{
	}
	
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	/**
	 * Returns the name exactly as requested; getStreamNames below resolves it first.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> names = new ArrayList<String>();
		names.add(streamName);
		return names;
	}
	
	/**
	 * The result is empty, not null, when the alias does not resolve.
	 */
	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		String actualStreamName = adjustStreamName(streamName);
		if (actualStreamName != null)
			names.add(actualStreamName);
		
		return names;
	}
	
	/**
	 * Reports one combined figure; with both bitrates still at their default -1 the single entry
	 * is -2.
	 */
	public List<Long> getStreamBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		bitrates.add((long)(videoBitrate+audioBitrate));
		return bitrates;
	}
	
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFileName, boolean audioOnly)
	{
		LiveStreamPacketizerCupertinoChunk cupertinoChunk = null;
		
		// Chunk numbers are 1-based. Number 1 reads items[0], and a number of 0 or below or past
		// the end of items leaves the result null.
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFileName);
		if (chunkIndex > 0)
		{
			IHTTPStreamerCupertinoIndexItem item = null;
			if ((chunkIndex-1) < items.size())
				item = items.get(chunkIndex-1);
			
			if (item != null)
			{
				cupertinoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				
				fillChunk(item, cupertinoChunk, audioOnly);
			}
		}
		
		return cupertinoChunk;
	}

    /**
     * Lazy one-time load: context properties and HTTP streamer properties are read alternately,
     * each with the previous value as the default, so the later set that defines a key wins.
     */
    public void init()
    {
    	if (init)
    	{
	    	WMSProperties props1 = this.appContext.getProperties();
	    	WMSProperties props2 = appContext.getAppInstance().getHTTPStreamerProperties();
			chunkDurationTarget = props1.getPropertyInt(FileChunk.toString(25*11, ""),chunkDurationTarget);
			chunkDurationTarget = props2.getPropertyInt(Base64.getChars("", 21-4),chunkDurationTarget);
			chunkDurationTarget = props1.getPropertyInt(Base64.getChars("", 81+5),chunkDurationTarget);
			chunkDurationTarget = props2.getPropertyInt(Base64.getChars("", -52-28),chunkDurationTarget);
			
    		init = false;
    	}
    }
    
    /**
     * Makes two passes over items. The first pass only finds the largest rounded chunk duration
     * for the target-duration header; the second writes key lines and one entry per item.
     */
    public String getPlaylistStr(boolean audioOnly)
    {
    	init();

        StringBuffer m3uIndex = new StringBuffer();
        
    	String strDuration = Math.round(chunkDurationTarget/1000) + "";
		
		int extXVersion = 3;
		
		// Uses version 3 unless the context is the streamer context, which supplies its own; a
		// version of 0 or below leaves the version line out.
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		
		m3uIndex.append(FileChunk.toString(105+73, ""));			
		if (extXVersion > 0)
			m3uIndex.append(Base64.getChars("", -6-(-37)).replace("", extXVersion + "") + "\n");
		
		// 10 is kept only when strDuration fails to parse.
		long targetDuration = 10;
		try
		{
			targetDuration = Long.parseLong(strDuration);
		}
		catch (Exception e) {/* do nothing */}
		
		long mediaSequenceStartTime = 0;
		long mediaSequenceStopTime = 0;
		
		int itemIdx = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> itItem = items.iterator();
		// The running timeline starts at the first item's start timecode; with an empty list it
		// stays 0 and the loop body never runs.
		if (items.size() > 0)
		{
			IHTTPStreamerCupertinoIndexItem item = items.get(itemIdx);
			mediaSequenceStartTime = item.getStartTimecode();
		}
		while(itItem.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = itItem.next();
			mediaSequenceStopTime = item.getStopTimecode();
			// Durations are rounded seconds measured from a running start that advances by the
			// rounded value, so rounding does not pile up. Items stopping at 4600 and 9000 from a
			// start of 0 give round(4.6)=5, then start 5000 and round(4.0)=4.
			int chunkDuration = (int)Math.round((mediaSequenceStopTime-mediaSequenceStartTime)/1000.0);
			// A zero or negative span counts as 1 second, so every entry moves the timeline
			// forward.
			if (chunkDuration <= 0)
				chunkDuration = 1;
			// The header value grows to the longest chunk but never falls below the configured
			// target.
			if (chunkDuration > targetDuration)
				targetDuration = chunkDuration;
			mediaSequenceStartTime += chunkDuration * 1000;
		}
		
		m3uIndex.append(FileChunk.toString(55*35, "")+targetDuration+""+"\n");
		m3uIndex.append(Base64.getChars("", 202/32));

		String encURL = "";
		
		String ext = Base64.getChars("", -13-(-16));	
		
		// The second pass restarts the timeline exactly as the first pass did, so each entry's
		// duration matches the one used for the header.
		long mediaSequenceCount = 0;
		mediaSequenceStartTime = 0;
		mediaSequenceStopTime = 0;
		itItem = items.iterator();
		if (items.size() > 0)
		{
			IHTTPStreamerCupertinoIndexItem item = items.get(itemIdx);
			mediaSequenceStartTime = item.getStartTimecode();
		}
		while(itItem.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = itItem.next();
			
			CupertinoEncInfo encInfo = item.getEncInfo();
			if (encInfo != null)
			{
				String encUrl = encInfo.getEncUrl();
				if (encUrl == null)
					encUrl = "";
				
				// A key line is written only when an item's non-empty encryption URL differs from
				// the last one written. A run of items sharing one URL therefore gets a single
				// line, and items without enc info write none.
				if (encUrl.length() > 0 && !encURL.equals(encUrl))
				{
					encURL = encUrl;
					String decryptStr = FileChunk.toString(47*45, "").replace("", FileChunk.toString(9*59, ""));
					String iv = "";
					if (encURL.indexOf("") >= 0)
						iv = "";
					decryptStr = decryptStr.replace(Base64.getChars("", 920/187), encUrl+iv+FileChunk.toString(56-41, ""));
					
					m3uIndex.append(decryptStr+"\n");
				}
			}
			
			mediaSequenceStopTime = item.getStopTimecode();
			int chunkDuration = (int)Math.round((mediaSequenceStopTime-mediaSequenceStartTime)/1000.0);
			if (chunkDuration <= 0)
				chunkDuration = 1;
			mediaSequenceStartTime += chunkDuration * 1000;
			// The count is 1 for the first item and is placed into the entry's file name, matching
			// the 1-based number getChunk expects.
			mediaSequenceCount++;
			
    		// relativePlaylistItems picks which of two name templates the entry uses.
    		String fileName = relativePlaylistItems?Base64.getChars("", 122-17):Base64.getChars("", 21*13);
    		
    		// An audio-only request overrides the stream mode: 2 when audioCodec is 2, otherwise
    		// 3. The mode then chooses the file extension placed in the name.
    		int streamMode = this.streamMode;
    		if (audioOnly)
    			if (this.audioCodec == 2)
    				streamMode = 2;
    			else
    				streamMode = 3;
			
			fileName = fileName.replace(Base64.getChars("", 47+7), ""
				.replace(FileChunk.toString(3-(-20), ""), ext)
				.replace(FileChunk.toString(89-82, ""), mediaSequenceCount+""));
			fileName = fileName.replace(Base64.getChars("", 5-(-8)), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode));
			
    		// Each entry is a line holding the rounded chunk duration followed by titleStr, then
    		// the file name on its own line.
    		m3uIndex.append(Base64.getChars("", 31+105)+chunkDuration+""+titleStr+"\n");
    		m3uIndex.append(fileName+"\n");
		}

		m3uIndex.append(Base64.getChars("", 70-34));
    	
    	return m3uIndex.toString();
    }
    
    /**
     * Returns the new item's 0-based position; its chunk number in getChunk is that position plus
     * 1.
     */
    public int addIndexItem(IHTTPStreamerCupertinoIndexItem item)
    {
    	items.add(item);
    	return (items.size()-1);
    }
    
    public int getIndexCount()
    {
    	return items.size();
    }
	
	/**
	 * Returns null for an index at or past the end of items.
	 */
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		return null;
	}
    
	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/**
	 * Depends on the index-level encInfo field, which is separate from the per-item enc info that
	 * getPlaylistStr reads.
	 */
	public boolean isDoEncryption()
	{
		return encInfo != null;
	}
	
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}
	
	public String getEncURL()
	{
		String retStr = null;
		if (encInfo != null)
			retStr = encInfo.getEncUrl();

		return retStr;
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public int getStreamMode()
	{
		return streamMode;
	}
	
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}
	
	/**
	 * The base implementation supplies no ID3 data; this method and the ID3 frame getters below
	 * return 0 or null unless a subclass overrides them.
	 */
	public int getID3Bitrate(boolean audioOnly)
	{
		return 0;
	}
	
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	
	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}
	
    public ID3Frames getID3FramesHeader()
    {
    	return null;
    }
    
    public ID3Frames getID3FramesFooter()
    {
    	return null;
    }
    
    public ID3Frames getID3FramesHeaderAudio()
    {
    	return null;
    }
    
    public ID3Frames getID3FramesFooterAudio()
    {
    	return null;
    }
    
    public MediaCodecInfoVideo getCodecInfoVideo()
    {
    	return codecInfoVideo;
    }
    
    public MediaCodecInfoAudio getCodecInfoAudio()
    {
    	return codecInfoAudio;
    }
    
    /**
     * Joins the video and audio descriptors when both exist; otherwise it returns whichever one
     * exists, or null when neither does.
     */
    public String getCodecsStr()
    {
    	String codecsStrRet = null;
    	String audioStr = buildAudioCodecStr(codecInfoAudio);
    	String videoStr = buildVideoCodecStr(codecInfoVideo);
    	if (videoStr != null && audioStr != null)
    		codecsStrRet = videoStr + Base64.getChars("",89+52) + audioStr;
    	else if (videoStr != null)
    		codecsStrRet = videoStr;
    	else if (audioStr != null)
    		codecsStrRet = audioStr;
    	return codecsStrRet;
    }
    
    public String getCodecsAudioStr()
    {
    	return buildAudioCodecStr(codecInfoAudio);
    }
    
    public String getResolutionStr()
    {
    	return buildResolutionStr(codecInfoVideo);
    }

    /**
     * Codec id 2 always yields a descriptor with the audio object type appended. Id 10 yields one
     * only when that type is positive, and any other id yields null.
     */
    private final String buildAudioCodecStr(MediaCodecInfoAudio codecInfoAudio)
    {
    	String retStr = null;
    	
    	if (codecInfoAudio != null)
    	{
        	switch(codecInfoAudio.getCodecId())
        	{
        		case 2:
        			retStr = FileChunk.toString(57*19,"") + codecInfoAudio.getAudioObjectType();
        			break;
            	case 10:
            		if (codecInfoAudio.getAudioObjectType() > 0)
            			retStr = Base64.getChars("", -4-20) + codecInfoAudio.getAudioObjectType();
            		break;
        	}
    	}
    	
    	return retStr;
    }

    /**
     * Only codec id 7 with a positive level and profile yields a descriptor, built from the
     * profile followed by the level; anything else returns null.
     */
    private final String buildVideoCodecStr(MediaCodecInfoVideo codecInfoVideo)
    {
    	String audioCodecStr = null;
    	if (codecInfoVideo != null)
    	{
        	switch(codecInfoVideo.getCodecId())
        	{
            	case 7:
    				int videoLevel = codecInfoVideo.getVideoLevel();
    				int videoProfile = codecInfoVideo.getVideoProfile();
    				
    				if (videoLevel > 0 && videoProfile > 0)
    				{
    					audioCodecStr = Base64.getChars("", 366/67) + videoProfile + "" + videoLevel;
    				}

    			default:
            		break;
        	}
    	}
    	
    	return audioCodecStr;
    }

    /**
     * Returns null unless both display dimensions are positive. For example, 1280 and 720 give the
     * width followed by the height.
     */
    private final String buildResolutionStr(MediaCodecInfoVideo codecInfoVideo)
    {
    	String res = null;
    	if (codecInfoVideo != null)
    	{
    		int videoWidth = codecInfoVideo.getDisplayWidth();
    		int videoHeight = codecInfoVideo.getDisplayHeight();
    				
    		if (videoWidth > 0 && videoHeight > 0)
    			res = videoWidth + "" + videoHeight;
    	}
    	
    	return res;
    }

    /**
     * Subclass hook that fills the chunk getChunk has just created; it is called only after an
     * item exists for that chunk number.
     */
    public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk cupertinoChunk, boolean audioOnly);

	public double getDuration()
	{
		return duration;
	}

	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	/**
	 * A property set owned by this index, separate from the context and application properties
	 * that init reads.
	 */
	public WMSProperties getProperties()
	{
		return properties;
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
