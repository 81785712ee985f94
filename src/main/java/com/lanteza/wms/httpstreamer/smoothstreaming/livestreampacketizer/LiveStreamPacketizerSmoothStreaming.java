/*
 * Packages a live stream into Smooth Streaming fragments and keeps an up-to-date manifest text for
 * audio, video and data tracks. Each packet goes from internalHandlePacket to a
 * SmoothStreamingPacketHandler, which calls back the start, add, end and header methods for each
 * track. Every callback records a repeater item, and the header call completes the pending
 * fragment, stores it in the track's fragment window and rebuilds the manifest. The manifest
 * pieces live in fields guarded by ismcXMLLock, and both repeater lists share reapeaterItemsLock
 * with one sequence counter. For any fragment, start must run before the add, end and header calls
 * with the same start timecode, because those calls look the pending fragment up by that timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-stream packetizer state: fragment windows, pending fragments keyed by start timecode,
 * repeater lists, manifest pieces and the optional PlayReady encryptors, all filled by the
 * callbacks below.
 */
public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Number of manifest timecode units per millisecond. A 24000 ms target becomes 240,000,000
	 * units, and getPlaylistDuration divides by the same 10000 to get milliseconds back.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;
	
	/**
	 * The numeric arguments match the type codes put on repeater holders below: 9 for video and 8
	 * for audio; 18 is the data window's code.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
    protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
	/**
	 * Fragments that have been started but not completed, keyed by start timecode. startFragment*
	 * adds entries, and setFragment*Header removes them once the fragment is complete.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
    /**
     * Ids for data fragments, handed out in addDataFragment and kept separate from the audio and
     * video counters.
     */
    protected long nextFragmentIdData = 0;

	/**
	 * Whole manifest text, replaced in one assignment under ismcXMLLock whenever updateISMCXML
	 * builds a manifest. Until then it holds the initial value set here.
	 */
	protected String xmlISMC  = Base64.getChars("", -66 - -14);
	/**
	 * The fields from here to xmlProtection hold the separate pieces of the last manifest built,
	 * so callers can read one section without parsing xmlISMC.
	 */
	protected String xmlSmoothStreamingMedia  = "";
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
    protected boolean xmlIsData = false;
    protected String xmlData = "";
    protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	/**
	 * Guards the manifest fields. It is also passed to dataTracks, so data-track changes and
	 * manifest publication use the same monitor.
	 */
	protected Object ismcXMLLock = new Object();

    /**
     * Exposes the manifest lock, so a caller can hold it while reading several manifest getters
     * and get pieces from a single build.
     */
    public Object getManifestLock()
    {
        return ismcXMLLock;
    }
	
	/**
	 * Gets its settings in init. internalResetStream swaps it for a fresh instance, which drops
	 * any per-stream state the old one held.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();
	/**
	 * Written into the manifest header by updateISMCXML and overridable through a property in
	 * init.
	 */
	protected int readAheadSize = 2;
	
	/**
	 * Major and minor version numbers written into the manifest header. In init a stream property
	 * sets them first, then an application-instance property overrides it.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	
	/*
	 * Target duration of the fragment window
	 */
	protected int smoothBufferTargetDuration = 50000;
	/*
	 * Minimum video fragment duration
	 */
	protected int smoothMinimumVideoFragmentDuration = 0;
	/*
	 * Minimum number of media fragments to save in the fragment window
	 */
	protected int smoothBufferMinFragmentCount = 4;
	/*
	 * Duration in milliseconds to include in the manifest. 
	 */
	protected int smoothManifestTargetDuration = 24000;
	/*
	 * Minimum fragments to include in the manifest. 
	 */
	protected int smoothManifestMinFragmentCount = 4;
	/*
	 * Target duration to keep in the repeater list. 
	 */
	protected int smoothRepeaterTargetDuration = 24000;
	/*
	 * Minimum fragments to include in the repeater list. 
	 */
	protected int smoothRepeaterMinFragmentCount = 4;
	/*
	 * Clear header size for H.264 AVC NALUs when PlayReady encryption is enabled
	 */
	protected int smoothPlayReadyH264ClearSize = 5;
	/*
	 * Target fragment duration for audio only streams
	 */
	protected int smoothFragmentTargetAudioDuration = 2000;
	/*
	 * Maximum fragment duration for audio only streams
	 */
	protected int smoothFragmentMaximumAudioDuration = 20000;
	/*
	 * Global sequential fragment id for audio
	 */
	protected long nextFragmentIdAudio = 0;
	/*
	 * Global sequential fragment id for video
	 */
	protected long nextFragmentIdVideo = 0;
	/*
	 * Number of fragments to log (0 logs all)
	 */
	protected int maxChunkLogCount = 10;   
    /*
     * Time used to sort out of order packets
     */
	protected int packetSortTime = 0;
	/*
	 * Align audio fragments with video fragments
	 */
	protected boolean alignAudioWithVideo = false;
	/*
	 * Repeaters
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts every repeater item added to either list. It is incremented under reapeaterItemsLock
	 * together with the list insert, so readers see a count that matches the lists.
	 */
	protected long repeaterSeq = 0;
	/**
	 * Both lists are created in the constructor with the shared lock. The second argument is the
	 * track type code, 8 for audio and 9 for video.
	 */
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	/*
	 * Data tracks
	 */
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	/*
	 * PlayReady encryption
	 */
	protected PlayReadyKeyInfo	playReadyKeyInfo = null;
	/**
	 * One encryptor per track, created or cleared together in setPlayReadKeyInfo under
	 * reapeaterItemsLock.
	 */
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	/**
	 * Stream label made of the application-instance context plus the stream name. It appears in
	 * log lines and is passed to each fragment window.
	 */
	protected String contextStr = "";
	/**
	 * HTTP streamer context fetched in init. When present, updateISMCXML uses it to replace one
	 * video FourCC with the context's H.264 codec id.
	 */
	protected IHTTPStreamerApplicationContext appContext = null;
	/**
	 * True when the last manifest build found any data fragments.
	 */
	protected boolean xmlIsLiveData = false;
	/**
	 * Read in init, from the stream properties first and then from the application-instance
	 * properties, which take precedence.
	 */
	protected boolean enableDataEvents = false;
    protected int dataEventFrequency = 2000;

	/*
	 * Handlers that can be set to support live data 
	 */
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
    /**
     * Supplies the data track description that appendDataTrackInfo writes into the manifest. While
     * it is null, no data track section is written.
     */
    private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
  
	/**
	 * Empty unless encryption is required. When required, init sets it to a fixed prefix plus 8
	 * random characters, and the text is spliced into the stream index and data track sections of
	 * the manifest.
	 */
	private String randomId = "";
	
	/**
	 * Giving both repeater lists the packetizer's own lock lets addAudioRepeaterItem and
	 * addVideoRepeaterItem update a list and repeaterSeq in one critical section.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}

	/**
	 * Sets up the packetizer from properties before any packet arrives. The base init runs first
	 * so getProperties returns this stream's properties.
	 */
	@Override
	public void init(String name, String options, IApplicationInstance appInstance, LiveStreamPacketizerItem streamPacketizerItem)
	{
		super.init(name, options, appInstance, streamPacketizerItem);
		appContext = appInstance.getHTTPStreamerApplicationContext(Base64.getChars("", -51 - -4), true);
		contextStr = appInstance.getContextStr() + "" + name;
		WMSProperties props = this.getProperties();
		WMSProperties appInstanceProperties = appInstance.getProperties();
		// Every property read passes the field's current value as the default, so when a key is
		// absent the value set in the field declaration is kept.
		readAheadSize = props.getPropertyInt(FileChunk.toString(1180 / 192, ""), readAheadSize);
        smoothBufferTargetDuration = props.getPropertyInt(Base64.getChars("", 1199 / 231), smoothBufferTargetDuration);
        smoothMinimumVideoFragmentDuration = props.getPropertyInt(Base64.getChars("", 45 * 17), smoothMinimumVideoFragmentDuration);
        smoothManifestTargetDuration = props.getPropertyInt(Base64.getChars("", 11 - -36), smoothManifestTargetDuration);
        smoothRepeaterTargetDuration = props.getPropertyInt(FileChunk.toString(-5 - 9, ""), smoothRepeaterTargetDuration);
        smoothBufferMinFragmentCount = props.getPropertyInt(Base64.getChars("", 1086 / 212), smoothBufferMinFragmentCount);
        smoothManifestMinFragmentCount = props.getPropertyInt(Base64.getChars("", 28 - -25), smoothManifestMinFragmentCount);
        smoothRepeaterMinFragmentCount = props.getPropertyInt(FileChunk.toString(24 - 45, ""), smoothRepeaterMinFragmentCount);
        smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.getChars("", 46 + 32), smoothPlayReadyH264ClearSize);
        smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.getChars("", 7 * 11), smoothFragmentTargetAudioDuration);
        smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.getChars("", 47 * 3), smoothFragmentMaximumAudioDuration);
        alignAudioWithVideo = props.getPropertyBoolean(Base64.getChars("", 33 * 41), alignAudioWithVideo);
        // Two keys are read in turn for the same field. The second one wins when both are set, and
        // the first one's value is the default for the second.
        maxChunkLogCount = props.getPropertyInt(FileChunk.toString(3 + 58, ""), maxChunkLogCount);
        maxChunkLogCount = props.getPropertyInt(FileChunk.toString(17 * 13, ""), maxChunkLogCount);
        packetSortTime = props.getPropertyInt(FileChunk.toString(17 - -54, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.getChars("", 34 + 25), packetSortTime);
		
		// Stream-level value first, then the application-instance value with the stream value as
		// its default. The application-instance setting therefore wins.
		enableDataEvents = props.getPropertyBoolean(Base64.getChars("", 45 * 37), enableDataEvents);
		enableDataEvents = appInstanceProperties.getPropertyBoolean(FileChunk.toString(95 - 90, ""), enableDataEvents);
		dataEventFrequency = props.getPropertyInt(FileChunk.toString(39 - -42, ""), dataEventFrequency);
		dataEventFrequency = appInstanceProperties.getPropertyInt(Base64.getChars("", 54 - -45), dataEventFrequency);

        // The windows get their settings only after all properties are read, so they receive the
        // final values. The data window gets the same limits as audio and video.
        videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);
		
		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);
		
        dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
        dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
        dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
        dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
        dataFragments.setContextStr(contextStr);
        
		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.getChars("", 62 - -2), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.getChars("", 1163 / 195), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appInstanceProperties.getPropertyInt(FileChunk.toString(57 * 29, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appInstanceProperties.getPropertyInt(Base64.getChars("", 400 / 112), smoothStreamingMediaMinorVersion);
		
		// Encryption is required if either level sets it to true, because the application-instance
		// read uses the stream value as its default.
		boolean requireEncryption = props.getPropertyBoolean(Base64.getChars("", 1150 / 181), false);
		requireEncryption = appInstanceProperties.getPropertyBoolean(Base64.getChars("", 115 + 109), requireEncryption);
		
		if (requireEncryption)
			randomId = FileChunk.toString(56 - 48, "") + HTTPStreamerUtils.getRandomString(8) + "";

		// if this stream is encrypted, look up its key info here
        PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, name);
        if (keyInfo == null)
        	keyInfo = new PlayReadyKeyInfo();
        		
        // Gives application modules a chance to fill in or change the key info before its
        // completeness is checked.
        appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, name, keyInfo);
        
		// Incomplete key info counts as no encryption, so setPlayReadKeyInfo is called only with
		// complete info.
		if (!keyInfo.isComplete()) 
			keyInfo = null;

		if (keyInfo != null)
			setPlayReadKeyInfo(keyInfo);
		
		// Runs last, after all settings and encryption state are in place, because the handler
		// receives this packetizer and works through it.
		packetHandler.init(this);
	}
	
	/**
	 * Replaces the key info and builds a fresh encryptor for each track under reapeaterItemsLock.
	 * Passing null clears both encryptors, which turns encryption off for later fragments.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		synchronized(reapeaterItemsLock)
		{
			this.playReadyKeyInfo = playReadyKeyInfo;
			if (playReadyKeyInfo != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(playReadyKeyInfo);
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(playReadyKeyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}

		// Logging happens outside the lock and only when key info was set, showing the algorithm
		// name and key id.
		if (playReadyKeyInfo != null)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(114 + 27, "") + contextStr + FileChunk.toString(59 * 31, "") + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+ Base64.getChars("", 267 / 79) + playReadyKeyInfo.getKeyIdAsString());
	}
	
	/**
	 * Read under the same lock as setPlayReadKeyInfo, so a caller never sees the key info from one
	 * call paired with encryptors from another.
	 */
	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		
		synchronized(reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Discards the packet handler and both audio and video windows. Each clear rebuilds the
	 * manifest and adds a clear repeater item. The fragment id counters are not reset, so ids keep
	 * rising across a reset.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.getChars("", 1367 / 226) + stream.getContextStr() + "");

		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);
		clearFragmentAudio();
		clearFragmentVideo();
	}

    /**
     * One clock reading is taken per packet: touch records it as the last activity time, and the
     * handler gets the same value.
     */
    public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
    {
		long currentTime = System.currentTimeMillis();
		touch(currentTime);
		packetHandler.handlePacket(currentTime, stream, amfPacket);
    }
    
	/**
	 * The repeater getters below delegate to the list for the given track. The list fills the
	 * holder list with items after startSeq.
	 */
	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> repeaterHolders, long startSeq)
	{
		repeaterListAudio.getRepeaterItems(repeaterHolders, startSeq);
	}
	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}
	/**
	 * Overall counter across both repeater lists, read under the shared lock.
	 */
	public long getRepeaterLastSeqence()
	{
		synchronized(reapeaterItemsLock)
		{
			return repeaterSeq;
		}
	}
	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> repeaterHolders, long startSeq)
	{
		repeaterListVideo.getRepeaterItems(repeaterHolders, startSeq);
	}
	
	/**
	 * Appends an audio repeater item and bumps repeaterSeq atomically. Only end-of-fragment items
	 * pass trimList=true, so the list is trimmed once per completed fragment, by minimum count,
	 * target duration and the earliest last start timecode of audio and video.
	 */
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder, boolean trimList)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repeaterHolder);
			repeaterSeq += 1;
			if (trimList)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
		}	
	}

	/**
	 * Video twin of addAudioRepeaterItem with the same locking and trimming rules.
	 */
	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder, boolean trimList)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repeaterHolder);
			repeaterSeq += 1;
			if (trimList)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
		}		
	}
	
	/**
	 * Turns a pending fragment into a stored one. Stop is start plus duration, so a start of
	 * 10,000,000 with a duration of 20,000,000 (2000 ms) stops at 30,000,000. The packet list
	 * holds the header data first, then each frame's fragments in arrival order. The window is
	 * then trimmed and the manifest rebuilt.
	 */
	private final void completeFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader header, long lastStartTimecode)
	{ 
    	SmoothStreamingFragment fragment = new SmoothStreamingFragment();

    	fragment.setStartTimecode(pendingFragment.startTime);
    	fragment.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);
    	fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
    	fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
    	fragment.setDuration(pendingFragment.duration);
    	
    	PacketFragmentList fragmentList = fragment.getFragmentList();
    	fragmentList.addPacketFragment(header.getHeaderData());
    	
		for (IMP4MediaPacket mediaFragment : pendingFragment.frames)
			fragmentList.addPacketFragments(mediaFragment.getFragmentList());

        // Stored under its start timecode, which is the key getFragmentBytes and the manifest's
        // time info work from.
        fragments.addFragment(fragment.getStartTimecode(), fragment);
        fragments.trim(lastStartTimecode);

        updateISMCXML();
	}
	
	/**
	 * Drops pending and stored audio, rebuilds the manifest and then records a clear item
	 * (repeater type 5). The clear item is added without trimming.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();
		
		// Clear audio repeaters
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(5);
		addAudioRepeaterItem(repeaterHolder, false);
	}
	
	/**
	 * Opens an audio fragment. Its id is taken before the counter moves, so ids start at 0. A
	 * second start with the same timecode replaces the earlier pending entry in the map. The
	 * repeater item has type 1.
	 */
	public void startFragmentAudio(long startTimecode)
	{
		// Add to pending fragment
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTimecode;
		pendingFragment.fragmentId = nextFragmentIdAudio;
		nextFragmentIdAudio++;
				
		pendingAudioFragments.put(new Long(startTimecode), pendingFragment);

		// Add repeater
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(pendingFragment.fragmentId);
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTimecode);
		addAudioRepeaterItem(repeaterHolder, false);
	}
	
	/**
	 * A null packet is ignored. A packet whose start timecode has no pending fragment is logged as
	 * a warning and dropped, and no repeater item is recorded for it.
	 */
	public void addFragmentAudioMediaPacket(long startTimecode, SmoothStreamingMediaPacket mp4MediaPacket)
	{
		if (mp4MediaPacket == null)
			return;

		// Add to pending fragment
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.frames.add(mp4MediaPacket);
			

			// Add repeater
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(2);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setMediaPacket(mp4MediaPacket);
			addAudioRepeaterItem(repeaterHolder, false);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.getChars("", 15 * 15) + getContextStr() + Base64.getChars("", 41 * 5) + startTimecode);
	}
	
	/**
	 * Earliest of the audio and video last start timecodes, counting only positive values. For
	 * example, audio 0 and video 5,000,000 gives 5,000,000, and both 0 gives -1.
	 */
	private final long getMinLastStartTimecode()
	{
		long stime1 = audioFragments.getLastStartTimecode();
		long stime2 = videoFragments.getLastStartTimecode();
		if (stime1 > 0 && stime2 > 0)
			return Math.min(stime1, stime2);
		
		if (stime1 > 0)
			return stime1;
		
		if (stime2 > 0)
			return stime2;
		
		return -1;
	}
	
	/**
	 * Completes an audio fragment. The entry is removed from the pending map first, so later
	 * packets with that timecode get the missing-fragment warning. The repeater item has type 3
	 * and carries the header and media info. When nothing is pending for the timecode, the call
	 * does nothing and logs nothing.
	 */
	public void setFragmentAudioHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mediaInfoAudio;
			completeFragment(audioFragments, pendingFragment, fragmentHeader, getMinLastStartTimecode());
			
			// Add repeater
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoAudio(mediaInfoAudio);
			addAudioRepeaterItem(repeaterHolder, false);

			// Logs each fragment when maxChunkLogCount is 0. Otherwise it logs only ids up to that
			// count; with the default 10, ids 0 through 10 are logged. Dividing the duration by
			// 10000 turns timecode units into milliseconds.
			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.getChars("", 25 * 25) + getContextStr() 
						+ FileChunk.toString(-32 - -46, "") + pendingFragment.fragmentId + Base64.getChars("", 51 * 57)
						+ pendingFragment.frames.size()
						+ FileChunk.toString(5 + 37, "") + (pendingFragment.duration / 10000));
			
		}
	}

	/**
	 * Determine the block duration by adding up the duration of each media fragment.
	 * @param pendingFragment
	 * @param endTimecode
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long endTimecode)
	{
		// Adds up the gaps between consecutive frame timecodes. A negative gap is replaced with
		// the last non-negative gap. Frames at 0, 400, 300 with end 700 give 400, then 400 in
		// place of -100, then 700-300=400, for a total of 1200. With no frames the result is 0.
		long totalDuration = 0;
		long lastDuration = 0;
		long lastTimecode = -1;
		long nextTimecode;
		long nextDuration = 0;
		for (IMP4MediaPacket mediaFragment : pendingFragment.frames)
		{
			nextTimecode = mediaFragment.getTimecode();
	
			if (lastTimecode >= 0)
			{
				nextDuration = nextTimecode-lastTimecode;
				if (nextDuration < 0)
					nextDuration = lastDuration;
				else
					lastDuration = nextDuration;
					
				totalDuration += nextDuration;
			}
			
			lastTimecode = nextTimecode;
		}
		
		// The last frame's share runs to endTimecode. If that is negative, the last good gap is
		// used instead.
		if (lastTimecode >= 0)
		{
			nextDuration = endTimecode-lastTimecode;
			if (nextDuration < 0)
				nextDuration = lastDuration;

			totalDuration += nextDuration;
		}
		
		return totalDuration;
	}
	
	/**
	 * Sets the pending fragment's duration as end minus start, for example
	 * 40,000,000-20,000,000=20,000,000. Only a negative result falls back to recalculateDuration.
	 * The repeater item has type 4 and is the one item that trims the audio repeater list.
	 */
	public void endFragmentAudio(long startTimecode, long endTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.duration = endTimecode - startTimecode;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, endTimecode);
				
			// Add repeater
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setEndTime(endTimecode);
			addAudioRepeaterItem(repeaterHolder, true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.toString(19 * 57, "") + getContextStr() + Base64.getChars("", 61 - 32) + startTimecode);
	}

	/**
	 * Video counterpart of clearFragmentAudio, with repeater type 5 on the video list.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();
		
		// Clear video repeaters
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(5);
		addVideoRepeaterItem(repeaterHolder, false);
	}
	
	/**
	 * Opens a video fragment under the same keying and id rules as startFragmentAudio, and records
	 * repeater type 1.
	 */
	public void startFragmentVideo(long startTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTimecode;
		pendingFragment.fragmentId = nextFragmentIdVideo;
		nextFragmentIdVideo++;

		pendingVideoFragments.put(new Long(startTimecode), pendingFragment);

		// Add repeater
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(pendingFragment.fragmentId);
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTimecode);
		addVideoRepeaterItem(repeaterHolder, false);

	}
	
	/**
	 * Same rules as addFragmentAudioMediaPacket, applied to the video pending map and repeater
	 * list with type 2.
	 */
	public void addFragmentVideoMediaPacket(long startTimecode, SmoothStreamingMediaPacket mp4MediaPacket)
	{
		if (mp4MediaPacket == null)
			return;
		
		// Add to pending fragment
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.frames.add(mp4MediaPacket);
			

			// Add repeater
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(2);	
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setMediaPacket(mp4MediaPacket);
			addVideoRepeaterItem(repeaterHolder, false);

		}
		else {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(
				FileChunk.toString(49 - 1, "") + getContextStr() + FileChunk.toString(49 * 3, "")  + startTimecode);
		}
	}
	
	/**
	 * Completes a video fragment the same way as setFragmentAudioHeader: remove, complete, record
	 * a type 3 repeater item, then log under the same count rule.
	 */
	public void setFragmentVideoHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfoVideo;
			completeFragment(videoFragments, pendingFragment, fragmentHeader, getMinLastStartTimecode());
			
			// Add repeater
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoVideo(mediaInfoVideo);
			addVideoRepeaterItem(repeaterHolder, false);
						
			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.getChars("", 7 - 44) + getContextStr() 
						+ FileChunk.toString(120 + 74, "") + pendingFragment.fragmentId + FileChunk.toString(264 / 38, "") 
						+ pendingFragment.frames.size() + FileChunk.toString(5 + 95, "") + (pendingFragment.duration / 10000));			
		}
	}
	
	/**
	 * Sets the video fragment's duration as in endFragmentAudio and records the type 4 item that
	 * trims the video repeater list.
	 */
	public void endFragmentVideo(long startTimecode, long endTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.duration = endTimecode - startTimecode;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, endTimecode);
			
			// Add repeater
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTimecode);
			repeaterHolder.setEndTime(endTimecode);
			addVideoRepeaterItem(repeaterHolder, true);
			
		}
		else {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(
					Base64.getChars("", 8 - -41) + getContextStr() + FileChunk.toString(2 + 68, "")  + startTimecode);
		}
	}
	
	/**
	 * Rebuilds the manifest from the current fragment windows. Every section is built into locals
	 * first and then published in one block under ismcXMLLock, so readers never see a half-built
	 * manifest. When all three windows are empty, nothing is rebuilt and the previous manifest
	 * stays in place.
	 */
	public void updateISMCXML()
	{
		try
		{
			// Clear the data to start a new manifest
			String tmpXMLStreamIndexVideo = "";
			String tmpXMLQualityLevelVideo = "";
			StringBuffer tmpXMLSamplesVideo =  new StringBuffer("");
			String tmpXMLStreamIndexAudio = "";
			String tmpXMLQualityLevelAudio = "";
			StringBuffer tmpXMLSamplesAudio =  new StringBuffer("");
			StringBuffer tmpXMLSamplesLiveData =  new StringBuffer("");
			StringBuffer tmpXMLProtection =  new StringBuffer("");
			
			// Read the number of fragments available
			int videoFragmentCount = videoFragments.size();
			int audioFragmentCount = audioFragments.size();
			int dataFragmentCount = dataFragments.size();
			if (videoFragmentCount > 0 || audioFragmentCount > 0 || dataFragmentCount > 0)
			{
				// Read the start and stop timecode for audio and video
				long[] audioTimecodes = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long[] videoTimecodes = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				
				/*
				 * To keep the audio and video in sync, we determine the duration of the selected fragments
				 * Then we try to align the fragments by time to find common frames for audio and video
				 */
				// Target manifest duration
				long durationTimecode = (smoothManifestTargetDuration * MILLISTOSILVERLIGHT);
				
				// If either audio or video contain more time than the duration, then I don't need to leave room
				if (audioTimecodes != null)
					durationTimecode = Math.max(durationTimecode, audioTimecodes[2]);
				if (videoTimecodes != null)
					durationTimecode = Math.max(durationTimecode, videoTimecodes[2]);
				
				// Need to reduce to match the available duration in audio and video
				long selectAudioStart = -1;
				long selectAudioStop = -1;
				
				// Test to see if we have audio and video
				if (audioTimecodes != null && videoTimecodes != null)
				{
					// Find the greatest of the start and lesser of stop to find the common timecodes
					long commonTimecounds = Math.max(audioTimecodes[0], videoTimecodes[0]);
					long lesserTimecounds = Math.min(audioTimecodes[1], videoTimecodes[1]);
					long timeDifference = lesserTimecounds-commonTimecounds;
					
					// If the common time covers the target duration
					if (timeDifference >= durationTimecode)
					{
						// Stop is at the end
						selectAudioStop = lesserTimecounds;
						selectAudioStart = selectAudioStop-durationTimecode;
						
						// Special case catch if this becomes negative
						if (selectAudioStart < 0)
						{
							selectAudioStart = 0;
							selectAudioStop = selectAudioStart+durationTimecode;
						}
					}
					else if (timeDifference > 0)
					{
						// We don't have enough audio and video in common to meet target duration
						// Start with start time (since that starts the first audio and video together)
						selectAudioStart = commonTimecounds;
						selectAudioStop = selectAudioStart+durationTimecode;
						
						// If this stopTimecode passes the end of the longer of audio or video
						if (selectAudioStop > Math.max(audioTimecodes[1], videoTimecodes[1]))
						{
							// Start at the end then
							selectAudioStop = Math.max(audioTimecodes[1], videoTimecodes[1]);
							selectAudioStart = selectAudioStop-durationTimecode;
							
							// Special case catch if this becomes negative
							if (selectAudioStart < 0)
							{
								selectAudioStart = 0;
								selectAudioStop = selectAudioStart+durationTimecode;
							}
						}
					}
					else
					{
						// No in common time so use the last time for either audio or video
						selectAudioStop = Math.max(audioTimecodes[1], videoTimecodes[1]);
						selectAudioStart = selectAudioStop-durationTimecode;

						// Special case catch if this becomes negative
						if (selectAudioStart < 0)
						{
							selectAudioStart = 0;
							selectAudioStop = selectAudioStart+durationTimecode;
						}
					}
				}
				else if (audioTimecodes != null)
				{
					selectAudioStop = audioTimecodes[1];
					selectAudioStart = selectAudioStop-durationTimecode;
	
					// Special case catch if this becomes negative
					if (selectAudioStart < 0)
					{
						selectAudioStart = 0;
						selectAudioStop = selectAudioStart+durationTimecode;
					}
				}
				else if (videoTimecodes != null)
				{
					selectAudioStop = videoTimecodes[1];
					selectAudioStart = selectAudioStop-durationTimecode;
					
					// Special case catch if this becomes negative
					if (selectAudioStart < 0)
					{
						selectAudioStart = 0;
						selectAudioStop = selectAudioStart+durationTimecode;
					}
				}
				
				// Start building XML chunk
				String tmpXMLSmoothStreamingMedia = 
						FileChunk.toString(43 + 19, "") + smoothStreamingMediaMajorVersion + Base64.getChars("", 55 - 20) + smoothStreamingMediaMinorVersion 
						+ Base64.getChars("", 835 / 190) + readAheadSize + FileChunk.toString(14 + 40, "");
				tmpXMLSmoothStreamingMedia += "\n";
				
				if (audioFragmentCount > 0)
				{
					// Holding the window's lock keeps the media info and time info in this section
					// consistent with each other while fragments are being added.
					synchronized(audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
						tmpXMLStreamIndexAudio = 
								FileChunk.toString(10 - 44, "") + randomId + FileChunk.toString(25 + 84, "") + FileChunk.toString(15 * 25, "") + Base64.getChars("", 110 + 38)
								+ FileChunk.toString(-34 - 30, "") + Base64.getChars("", 708 / 151);
						tmpXMLStreamIndexAudio += "\n";
						
						String audioWaveFormatEx = "";
						// The wave format attribute is written only when the media info has those
						// bytes, encoded as hex.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							audioWaveFormatEx = Base64.getChars("", 788 / 142) + BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()) + "";
						
						String audioFourCC = mediaInfoAudio.getAudioFourCC();
						tmpXMLQualityLevelAudio = 	Base64.getChars("", 9 + 53) + audioFourCC + Base64.getChars("", 1569 / 251) + mediaInfoAudio.getAudioSamplingRate() + FileChunk.toString(37 - 40, "")
								+ mediaInfoAudio.getAudioChannels() + FileChunk.toString(-32 - 3, "") + mediaInfoAudio.getAudioBitsPerSample() + FileChunk.toString(209 / 57, "")
								+ mediaInfoAudio.getAudioPacketSize() + FileChunk.toString(35 * 41, "") + mediaInfoAudio.getAudioTag() + ""
								+ audioWaveFormatEx + FileChunk.toString(41 * 19, "");
						tmpXMLQualityLevelAudio += "\n";
						
						// Each entry is used as a start and stop timecode inside the selected
						// window. Only the last entry gets an explicit duration (stop minus
						// start); earlier entries carry just their start.
						List<long[]> audioChunks = audioFragments.getTimeInfo(selectAudioStart, selectAudioStop, smoothManifestMinFragmentCount);
						int chunkCount = 0;
						for (long[] chunkTime : audioChunks)
						{
							chunkCount++;
							String duration = "";
							if (chunkCount == audioChunks.size())
								duration = Base64.getChars("", 711 / 132) + (chunkTime[1]-chunkTime[0]) + "";
							tmpXMLSamplesAudio.append(FileChunk.toString(13 - -62, "") + chunkTime[0] + "" + duration + FileChunk.toString(1 + 119, ""));
							tmpXMLSamplesAudio.append("\n");
						}
					}
				}
				
				if (videoFragmentCount > 0)
				{
					synchronized(videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
						tmpXMLStreamIndexVideo = 
								FileChunk.toString(342 / 72, "") + mediaInfoVideo.getVideoWidth() + Base64.getChars("", 478 / 81) 
								+ mediaInfoVideo.getVideoHeight() + Base64.getChars("", 33 * 13) 
								+ mediaInfoVideo.getDisplayWidth() + FileChunk.toString(-51 - -14, "") 
								+ mediaInfoVideo.getDisplayHeight() + Base64.getChars("", 267 / 39) 
								+ randomId + Base64.getChars("", 53 * 57) + Base64.getChars("", 33 * 59) 
								+ FileChunk.toString(113 - 20, "") + Base64.getChars("", -61 - -1) + FileChunk.toString(312 / 96, "");
						tmpXMLStreamIndexVideo += "\n";
		
						String videoCodecPrivateData = "";
						if (mediaInfoVideo.getVideoCodecPrivateData() != null)
							videoCodecPrivateData = Base64.getChars("", 1 + 11) + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";
						

						String videoFourCC = mediaInfoVideo.getVideoFourCC();
						// When an application context exists and the FourCC equals one fixed
						// value, that value is replaced by the context's configured H.264 codec
						// id.
						if (appContext != null)
						{
							if (FileChunk.toString(-60 - 31, "").equals(videoFourCC))
								videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
						}
						
						tmpXMLQualityLevelVideo = 	FileChunk.toString(-120 + 127, "") + videoFourCC + Base64.getChars("", -40 - 2) + mediaInfoVideo.getVideoWidth() + FileChunk.toString(654 / 213, "")
								+ mediaInfoVideo.getVideoHeight() + "" 
								+ videoCodecPrivateData + FileChunk.toString(40 + 60, "");
						tmpXMLQualityLevelVideo += "\n";
						
						List<long[]> videoChunks = videoFragments.getTimeInfo(selectAudioStart, selectAudioStop, smoothManifestMinFragmentCount);
						int chunkCount = 0;
						for (long[] chunkTime : videoChunks)
						{
							chunkCount++;
							String duration = "";
							if (chunkCount == videoChunks.size())
								duration = Base64.getChars("", 29 - 17) + (chunkTime[1]-chunkTime[0]) + "";
							tmpXMLSamplesVideo.append(Base64.getChars("", 62 + 61) + chunkTime[0] + "" + duration + Base64.getChars("", 1577 / 253));
							tmpXMLSamplesVideo.append("\n");
						}
					}
				}
				// Data tracks are written only when data fragments exist, using the same window as
				// audio and video.
				if (dataFragmentCount > 0) {
					
					// Output the data tracks
					appendDataTrackInfo(tmpXMLSamplesLiveData, selectAudioStart, selectAudioStop, this.dataTrackHandler);
				}
				
				// The protection header bytes are base64-encoded. When the header is null, the
				// section is still written, with an empty key string.
				if (playReadyKeyInfo != null)
				{
					String b64Key = "";
					
					byte[] keyHeader = playReadyKeyInfo.getProtectionHeaderBytes();
					if (keyHeader != null)
						b64Key = Base64.encodeBytes(keyHeader, 8);
					
					tmpXMLProtection.append(Base64.getChars("", -27 + 32));
					tmpXMLProtection.append(FileChunk.toString(-66 - 1, "") + b64Key + FileChunk.toString(36 - 32, ""));
					tmpXMLProtection.append("\n");
					tmpXMLProtection.append(Base64.getChars("", 254 / 69));
				}
				
				// Build the manifest
				StringBuffer sbXML = new StringBuffer();
				synchronized(ismcXMLLock)
				{
					sbXML.append(Base64.getChars("", 6 + 30));
					sbXML.append(tmpXMLSmoothStreamingMedia);
					xmlSmoothStreamingMedia = tmpXMLSmoothStreamingMedia.toString();
	
					// Each presence flag is set from the counts read at the start, so it matches
					// the sections appended here.
					xmlIsAudio = (audioFragmentCount > 0);
					if (xmlIsAudio)
					{
						sbXML.append(tmpXMLStreamIndexAudio);
						sbXML.append(tmpXMLQualityLevelAudio);
						sbXML.append(tmpXMLSamplesAudio);
						sbXML.append(Base64.getChars("", 370 / 54));
					}
					
					xmlIsVideo = (videoFragmentCount > 0);
					if (xmlIsVideo)
					{
						// A fixed substring is removed from the video stream index text in the
						// whole manifest, while the stored xmlStreamIndexVideo below keeps it.
						sbXML.append(tmpXMLStreamIndexVideo.toString().replace(Base64.getChars("", 769 / 135), ""));
						sbXML.append(tmpXMLQualityLevelVideo);
						sbXML.append(tmpXMLSamplesVideo);
						sbXML.append(FileChunk.toString(400 / 104, ""));			
					}
					// Stored even when the track is absent, so an absent track's pieces become
					// empty strings.
					xmlStreamIndexVideo = tmpXMLStreamIndexVideo.toString();
					xmlQualityLevelVideo = tmpXMLQualityLevelVideo.toString();
					xmlSamplesVideo = tmpXMLSamplesVideo.toString();
					xmlStreamIndexAudio = tmpXMLStreamIndexAudio.toString();
					xmlQualityLevelAudio = tmpXMLQualityLevelAudio.toString();
					xmlSamplesAudio = tmpXMLSamplesAudio.toString();
					
					xmlIsLiveData = (dataFragmentCount > 0);
					if (xmlIsLiveData)
					{
						sbXML.append(tmpXMLSamplesLiveData);
					}
					
					// The protection flag follows whether any protection text was built, which
					// happens only when key info is set.
					xmlIsProtection = (tmpXMLProtection.length() > 0);
					if (xmlIsProtection)
					{
						sbXML.append(tmpXMLProtection);
					}
					xmlProtection = tmpXMLProtection.toString();
					
		
					
					sbXML.append(FileChunk.toString(1563 / 240, ""));
					xmlISMC = sbXML.toString();
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is logged and the method returns without rethrowing.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.getChars("", 39 * 31) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 until the video window has media info. The read happens under the window's lock.
	 */
	public int getVideoBitrate()
	{
		synchronized(videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo videoInfo = videoFragments.getMediaInfoVideo();
			if (videoInfo != null)
				return videoInfo.getVideoBitrate();
		}
		return 0;
	}
	
	/**
	 * Returns 0 until the audio window has media info. The read happens under the window's lock.
	 */
	public int getAudioBitrate()
	{
		synchronized(audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio audioInfo = audioFragments.getMediaInfoAudio();
			if (audioInfo != null)
				return audioInfo.getAudioBitrate();
		}
		return 0;
	}
	
	/**
	 * Bytes of the stored audio fragment for the timecode. enableNearestKeyframe is passed through
	 * to the window's lookup.
	 */
	public PacketFragmentList getAudioPacket(long timecode, boolean enableNearestKeyframe)
	{
		return audioFragments.getFragmentBytes(timecode, enableNearestKeyframe);
	}
	
	/**
	 * Delegates with 0 adjacent fragments.
	 */
	public PacketFragmentList getVideoPacket(long timecode, boolean enableNearestKeyframe)
	{
		return getVideoPacket(timecode, enableNearestKeyframe, 0);
	}
	
	/**
	 * Passes adjacentFragments through to the video window's lookup.
	 */
	public PacketFragmentList getVideoPacket(long timecode, boolean enableNearestKeyframe, int adjacentFragments)
	{
		return videoFragments.getFragmentBytes(timecode, enableNearestKeyframe, adjacentFragments);
	}

	/**
	 * The getters below each return one piece from the last published manifest, read under
	 * ismcXMLLock.
	 */
	public String getXMLSmoothStreamingMedia()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}
	
	public boolean isXMLIsVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}
	
	public String getXMLQualityLevelVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}
	
	public String getXMLSamplesVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	
	public boolean isXMLIsAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}
	
	
	/**
	 * Returns the xmlIsData flag as set in its field; updateISMCXML records data presence in
	 * xmlIsLiveData.
	 */
	public boolean isXMLIsData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsData;
		}
	}
	
	
	public boolean isXMLIsProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}
	
	public String getXMLStreamIndexAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}
	
	public String getXMLSamplesAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlData;
		}
	}
	
	public String getXMLProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlProtection;
		} 
	}
	
	/**
	 * Full manifest from the last successful build, or the initial value if none has been built
	 * yet.
	 */
	public String getXMLISMC()
	{
		synchronized(ismcXMLLock)
		{
			return xmlISMC;
		}
	}
	
	/**
	 * Longer of the video and audio window durations, in milliseconds. For example, 300,000,000
	 * units gives 30000.
	 */
	public long getPlaylistDuration()
	{
		return Math.max(videoFragments.getDuration(),audioFragments.getDuration())/10000;
	}
	
	/**
	 * A time of 0 always passes. Otherwise the check passes once the playlist holds at least that
	 * many milliseconds.
	 */
	public boolean testPlaylistDuration(long time)
	{
		long duration = getPlaylistDuration();
		if (time == 0 || duration >= time)
			return true;
		
		return false;
	}
	
  	public SmoothStreamingDataTracks getDataTracks()
  	{
  	    return dataTracks;
  	}
	
	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}
	
	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
	
	/**
	 * Handler used by updateISMCXML through appendDataTrackInfo.
	 */
	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler(){
		return this.dataTrackHandler;
	}
	
	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler){
		this.dataTrackHandler = dataTrackHandler;
	}

    /**
     * Clears the data window and rebuilds the manifest. Unlike audio and video, no repeater item
     * is recorded.
     */
    public void clearFragmentData()
    {
        dataFragments.clear();
        updateISMCXML();
    }
    
    /**
     * Data fragments skip the pending map and repeaters. They are completed at once with the given
     * start and duration, and no media packets are added, so the stored fragment is built from the
     * header data and trims the data window.
     */
    public void addDataFragment(long startTimecode, long duration, SmoothStreamingFragmentHeader fragmentHeader)
    {
        SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
        pendingFragment.startTime = startTimecode;
        pendingFragment.duration = duration;
        pendingFragment.fragmentId = nextFragmentIdData;
        nextFragmentIdData++;
            
        completeFragment(dataFragments, pendingFragment, fragmentHeader, getMinLastStartTimecode());
    }
    
    
    /**
     * Appends a data track section only when a handler, a track and a non-empty quality level list
     * are all present. Otherwise it appends nothing. An exception is printed, and any text already
     * appended stays in the buffer.
     */
    private final void appendDataTrackInfo(StringBuffer xml, long selectedDataStart, long selectedDataStop, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
    	try
		{
			String tag = "";
	    	if (dataTrackHandler != null) {
	    		SmoothStreamingDataTrack dataTrack = dataTrackHandler.getTrackInfo();
	    		if (dataTrack != null) {
	    			List<SmoothStreamingDataTrackQualityLevel> qualityLevels = dataTrack.getQualityLevels() ;
	    			if (!CollectionUtils.isEmpty(qualityLevels)) {
	    				
	    				// An empty type falls back to a fixed default. Name, subtype and language
	    				// each become formatted attribute text, or nothing when empty.
	    				String type = dataTrack.getType();
	    				if (StringUtils.isEmpty(type)) {
	    					type = Base64.getChars("", -38 - -34);
	    				}
	    				
	    				String nameAttr = dataTrack.getName();
	    				if (StringUtils.isEmpty(nameAttr)) {
	    					nameAttr = "";
	    				} else {
	    					nameAttr = String.format(FileChunk.toString(1016 / 208, ""), nameAttr);
	    				}
	    				
	    				String subTypeAttr = dataTrack.getSubType();
	    				if (StringUtils.isEmpty(subTypeAttr)) {
	    					subTypeAttr = "";
	    				} else {
	    					subTypeAttr = String.format(Base64.getChars("", 831 / 152), subTypeAttr);
	    				}
	    				
	    				
	    				String languageAttr = dataTrack.getLanguage();
	    				if (StringUtils.isEmpty(languageAttr)) {
	    					languageAttr = "";
	    				} else {
	    					languageAttr = String.format(Base64.getChars("", 1098 / 173), languageAttr);
	    				}
	    				
	    				int qualityLevelCount = qualityLevels.size();
	    				
	    				// The header takes the type, the optional attributes and the number of
	    				// quality levels.
	    				tag = String.format(Base64.getChars("", 1618 / 240), type, subTypeAttr, nameAttr, languageAttr, qualityLevelCount);
	    				xml.append(tag);
	    				xml.append("\n");
	    				
	    				tag = String.format(Base64.getChars("", 106 + 68) + randomId + Base64.getChars("", 61 * 45), FileChunk.toString(31 * 27, ""), FileChunk.toString(43 * 19, ""));
	    				xml.append(tag);
	    				xml.append("\n");
	    				
	    				// Quality levels are numbered from 0 in list order. An empty bitrate falls
	    				// back to a fixed default, and a FourCC attribute is written only when one
	    				// is set.
	    				int qualityIndex = 0;
	    				for (SmoothStreamingDataTrackQualityLevel qualityLevel : qualityLevels) {
	    					String fourCc = qualityLevel.getFourCC();
	    					String fourCcAttr = "";
	    					if (StringUtils.isEmpty(fourCc)) {
	    						fourCcAttr = "";
	    					} else {
	    						fourCcAttr = String.format(Base64.getChars("", 100 + 19), fourCc);
	    					}
	    					
	    					String bitrate = qualityLevel.getBitrate();
	    					if (StringUtils.isEmpty(bitrate)) {
	    						bitrate = FileChunk.toString(1045 / 198, "");
	    					}
	    					
	    					tag = String.format(FileChunk.toString(492 / 161, ""), qualityIndex, bitrate, fourCcAttr);
	    					xml.append(tag);
	    					xml.append("\n");
	    					qualityIndex++;
	    				} // for qualityLevel
	    				
	    		        // Output the chunk entries
	    		        List<long[]> chunkList = dataFragments.getTimeInfo(selectedDataStart, selectedDataStop, smoothManifestMinFragmentCount);
	    		        int chunkCount = 0;
	    		        for (long[] chunkTime : chunkList)
	    		        {
	    		            chunkCount++;
	    		            String duration = "";
	    		            if (chunkCount == chunkList.size())
	    		                duration = FileChunk.toString(40 - 13, "") + (chunkTime[1]-chunkTime[0]) + "";
	    		            xml.append(Base64.getChars("", 87 + 22) + chunkTime[0] + "" + duration + FileChunk.toString(24 + 102, ""));
	    		            xml.append("\n");
	    		        } 
	    				
	    				xml.append(Base64.getChars("", 808 / 129));
	    			} // if !isEmpty(qualityLevels)
	    		} // if dataTrack != null
	    	} // if dataTrackHandler != null
		} // try
		catch (Exception e)
		{
			e.printStackTrace();
		}	
	}
	
    /**
     * Returns the buffer of the first fragment in the list only. completeFragment puts the header
     * data first, so this is that header's buffer. Returns null when no fragment matches or the
     * list is empty.
     */
    public byte[] getDataPacket(long timecode, boolean enableNearestKeyframe)
    {
        if (dataFragments == null)
            return null;
        
        PacketFragmentList fragmentList = dataFragments.getFragmentBytes(timecode, enableNearestKeyframe);
        if (fragmentList == null)
            return null;
        
        List<IPacketFragment> fragments = fragmentList.getFragments();
        if (CollectionUtils.isEmpty(fragments))
            return null;

        for (IPacketFragment fragment : fragments)
        {
            return fragment.getBuffer();
        }
        
        return null;
    }
    
}
