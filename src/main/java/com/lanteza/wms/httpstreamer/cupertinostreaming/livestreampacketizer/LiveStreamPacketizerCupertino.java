/*
 * Turns a live media stream into a rolling window of numbered chunks and text playlists, with an
 * optional separate audio-only rendition. Incoming packets go to a CupertinoPacketHandler, which
 * calls back startChunk, addToChunk and endChunk through the chunk-writer interface. addToChunk
 * converts grouped packets with a CupertinoTSPacketizer, sortTS interleaves audio and video by
 * timecode, and encryptTS/encryptAudioTS hold back one holder so the last block of a chunk can be
 * encrypted as final before addToChunkTS/addToChunkAudioTS store it. Finished chunks go into
 * index-keyed maps that are trimmed and turned into playlists published under playlistLock, while
 * chunk starts, ends, stored blocks and codec changes also append sequenced items to a repeater
 * list; listLock guards the maps and that list, encryptionLock the key and encryptor state.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The class is its own chunk writer: chunkWriter starts as this instance, so unless setChunkWriter
 * replaces it before the packet handler is configured, the handler's callbacks land back in the
 * methods below.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	
	/**
	 * Stream mode picks the conversion used in addToChunk and the kind of header written in
	 * startChunk; the audio-only rendition uses only the AAC and MP3 modes.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	public static final String STREAMMODE_TS_FILEEXTENSION = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION = "";
	public static final String STREAMMODE_AAC_FILEEXTENSION = "";
	
	/**
	 * These constants are only defaults; init copies them into the instance fields below and then
	 * lets properties override them.
	 */
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT=10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = PLAYLISTCHUNKCOUNT;
	/**
	 * Durations are in milliseconds: chunk lengths are timecode differences and the playlists turn
	 * them into seconds with millisToSecondsDuration.
	 */
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	
	public static final int AUDIOGROUPCOUNT = 3;
	
	public static final int WAITFORCODECTIME = 8000;
	
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	private boolean forceH264BaselineProfile = false;
	private boolean audioOnly = false;

	/**
	 * A value of -1 means no forced profile; init logs the forced profile only when the value is
	 * zero or more, and the value is passed to the TS packetizer as is.
	 */
	private int forceAACProfile = -1;
	
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	
	private String encKeyBaseUrl = null;
	private boolean encryptionEnabled = false;
	private String repeaterKeyPassphrase = null;
	private boolean useDiscontinuityTag = true;
	private boolean debugChunkStats = false;
	private String titleStr = "";

    private boolean cacheableChunks = false;
	
	private boolean enableDataEvents = true;
	
	private boolean assumeStreamHasVideo = false;
	
	private boolean onChunkStartResetCounter = false;
	
	/**
	 * Guards videoChunks, audioChunks, repeaterItems and both bitrate calculators, and playlist
	 * rebuilding runs while it is held.
	 */
	private Object listLock = new Object();
	
	/**
	 * Keyed by chunk index in ascending order; the playlist builders look chunks up as first key
	 * plus offset, so they rely on the indexes in a map being consecutive.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Incremented at the start of startChunk before use, so the first chunk gets index 1.
	 */
	private int currentChunkIndex = 0;
    private int completedChunkCount = 0;
	
	/**
	 * Playlist and codec strings are replaced as whole values under playlistLock, so readers see
	 * either the old or the new text, never a half-built one.
	 */
	String playlistStr = Base64.getChars("", -9 - -39);
	String codecsStr = null;
	String resolutionStr = null;

    String playlistAudioStr = FileChunk.toString(211 / 52, "");
	String codecsAudioStr = null;
	
	private Object playlistLock = new Object();
	/**
	 * Set once the key has been recovered from repeater bytes in a repeater-only start; the flag
	 * is shared by startChunkTS and startChunkAudioTS, so whichever runs first does the one
	 * recovery.
	 */
	private boolean encKeyInitialized = false;
	
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	/**
	 * Incremented once for every item appended to repeaterItems, so the sequences in that list are
	 * consecutive; getRepeaterItems turns a sequence into a list position by subtraction and
	 * depends on this.
	 */
	private long repeaterSequence = 0;
	private List<CupertinoRepeaterHolder> repeaterItems = new ArrayList<CupertinoRepeaterHolder>();
	
	private int streamMode = -1;
	private int audioStreamMode = -1;
	/**
	 * Both stay -1 until the first startChunk; while either is -1, sortTS writes holders straight
	 * through without queueing or interleaving.
	 */
	private int chunkGroupId = -1;
	private int chunkVariant = -1;
	private LiveStreamPacketizerCupertinoChunk currentTSChunk = null;
	private LiveStreamPacketizerCupertinoChunk currentAudioChunk = null;
	
	/**
	 * Codec info of the previously finished chunk, compared in the end-chunk methods to flag a
	 * codec change; resetStream clears them so the next chunk is not flagged.
	 */
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private MediaCodecInfoAudio lastAudioCodecInfo = null;
	private MediaCodecInfoAudio lastAudioOnlyCodecInfo = null;
	
	private Object encryptionLock = new Object();
	private CupertinoEncInfo encInfo = null;
	private CupertinoEncryptor videoEncryptor = null;
	private CupertinoEncryptor audioEncryptor = null;

	/**
	 * Each holds the one holder kept back by encryptTS or encryptAudioTS until the next holder, or
	 * the end of the chunk, shows whether it is the final block.
	 */
	private CupertinoTSHolder pendingVideoHolder = null;
	private CupertinoTSHolder pendingAudioHolder = null;
	
	/**
	 * Audio and video holders wait here in arrival order until sortTS can merge them by timecode.
	 */
	private List<CupertinoTSHolder> audioHolderQueue = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoHolderQueue = new ArrayList<CupertinoTSHolder>();

	private BitrateCalculator videoBitrateCalculator = new BitrateCalculator();
	private BitrateCalculator audioBitrateCalculator = new BitrateCalculator();
	
	private ID3Frames id3HeaderFrames = new ID3Frames();
	private ID3Frames id3FooterFrames = new ID3Frames();

	private ID3Frames id3HeaderAudioFrames = new ID3Frames();
	private ID3Frames id3FooterAudioFrames = new ID3Frames();
	
	private ICupertinoChunkWriter chunkWriter = this;
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	
	/**
	 * -1 means no target duration has been computed yet; the playlist builders reset it to
	 * chunkDurationTarget when it is negative or too large, then raise it to the longest chunk in
	 * the window.
	 */
	private long maxVideoDuration = -1;
	private long maxAudioDuration = -1;
	private IHTTPStreamerApplicationContext httpStreamerContext = null;
	
	/**
	 * Replaced in init by a prefix plus eight random characters when the randomize property is
	 * set; the playlist builders substitute it into each chunk's line.
	 */
	private String randomStr = Base64.getChars("", 43 * 45);

	/**
	 * Resolves the chunk duration for a codec from the packetizer-wide properties and the codec's
	 * own packetizer definition; each getPropertyInt keeps the current value as its default, so a
	 * later lookup overrides an earlier one only when its key is present.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String videoCodec)
	{
		WMSProperties props = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties videoCodecProps = null;
		
		LiveStreamPacketizerItem packetizerDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(videoCodec);
		if(packetizerDef != null)
			videoCodecProps = packetizerDef.getProperties();
		
		// Starts from the 10000 ms default, which is returned unchanged when no property sets a
		// value.
		int chunkDuration = CHUNKDURATIONTARGET;
		
		if(videoCodecProps != null)
			chunkDuration = videoCodecProps.getPropertyInt(FileChunk.toString(7 * 5, ""), chunkDuration);

		// Application properties are read after the codec's first key, then the codec's second
		// key, then the application's second key, so a value in the last present key wins; with no
		// codec definition only the application keys apply.
		chunkDuration = props.getPropertyInt(Base64.getChars("", 47 - -14), chunkDuration);
		if(videoCodecProps != null)
			chunkDuration = videoCodecProps.getPropertyInt(Base64.getChars("", 24 - -25), chunkDuration);
		
		chunkDuration = props.getPropertyInt(Base64.getChars("", 105 + 28), chunkDuration);

		return chunkDuration;
	}
	
	@Override
	public void init(String streamName, String className, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, className, appInstance, packetizerItem);
		
		// Kept for the playlist builders, which read the version number from it when it is the
		// Cupertino streamer context.
		httpStreamerContext = appInstance.getHTTPStreamerApplicationContext(Base64.getChars("", 51 * 7), true);
		
		WMSProperties props = this.getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties httpStreamProps = appInstance.getHTTPStreamerProperties();

		// Each setting is read under two keys, and for some also from application or HTTP streamer
		// properties; every read uses the current value as default, so the last source that
		// defines the key wins.
		titleStr = props.getPropertyStr(FileChunk.toString(251 / 36, ""), titleStr);
		// The discontinuity flag is read twice from the packetizer properties and then twice from
		// the application properties, so an application setting overrides a packetizer one.
		useDiscontinuityTag =  props.getPropertyBoolean(FileChunk.toString(-6 - -9, ""), useDiscontinuityTag);
		useDiscontinuityTag =  props.getPropertyBoolean(Base64.getChars("", 57 - -60), useDiscontinuityTag);
		useDiscontinuityTag =  appProps.getPropertyBoolean(FileChunk.toString(626 / 156, ""), useDiscontinuityTag);
		useDiscontinuityTag =  appProps.getPropertyBoolean(Base64.getChars("", -1 - 15), useDiscontinuityTag);
		
		maxChunkCount = props.getPropertyInt(Base64.getChars("", -53 - 21), maxChunkCount);
		maxChunkCount = props.getPropertyInt(FileChunk.toString(661 / 202, ""), maxChunkCount);

		maxChunkLogCount = props.getPropertyInt(FileChunk.toString(316 / 72, ""), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(FileChunk.toString(126 + 67, ""), maxChunkLogCount);
		
		playlistChunkCount = props.getPropertyInt(Base64.getChars("", -60 + 69), playlistChunkCount);
		playlistChunkCount = props.getPropertyInt(FileChunk.toString(-26 - -58, ""), playlistChunkCount);

		repeaterChunkCount = props.getPropertyInt(Base64.getChars("", 81 + 75), repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt(Base64.getChars("", 1478 / 221), repeaterChunkCount);
		
		chunkDurationTarget = props.getPropertyInt(FileChunk.toString(55 * 63, ""), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(Base64.getChars("", -33 - -50), chunkDurationTarget);
		
		chunkDurationTolerance = props.getPropertyInt(Base64.getChars("", 383 / 66), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(Base64.getChars("", 3 - 7), chunkDurationTolerance);
		
		waitForCodecTime = props.getPropertyInt(FileChunk.toString(88 + 77, ""), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(FileChunk.toString(1015 / 180, ""), waitForCodecTime);

		maxSaveHolderSize = props.getPropertyInt(FileChunk.toString(342 / 61, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.getChars("", 31 * 37), maxSaveHolderSize);
		
		maxChunkKeyCount = props.getPropertyInt(FileChunk.toString(875 / 127, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.getChars("", 7 * 33), maxChunkKeyCount);

		chunkBreakOnPTS = props.getPropertyBoolean(Base64.getChars("", 11 * 13), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.getChars("", -44 - -60), chunkBreakOnPTS);

        assumeStreamHasVideo = props.getPropertyBoolean(Base64.getChars("", 19 - -24), assumeStreamHasVideo);

		packetSortTime = props.getPropertyInt(FileChunk.toString(-19 - 5, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.getChars("", 7 * 59), packetSortTime);
		
		forceH264BaselineProfile = props.getPropertyBoolean(FileChunk.toString(1315 / 192, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = props.getPropertyBoolean(Base64.getChars("", 63 * 57), forceH264BaselineProfile);
		// The HTTP streamer properties are read last here, so a baseline setting there overrides
		// the packetizer properties.
		forceH264BaselineProfile = httpStreamProps.getPropertyBoolean(Base64.getChars("", 1016 / 174), forceH264BaselineProfile);
		forceH264BaselineProfile = httpStreamProps.getPropertyBoolean(FileChunk.toString(747 / 140, ""), forceH264BaselineProfile);
		
		audioOnly = props.getPropertyBoolean(Base64.getChars("", 7 + 103), audioOnly);
		audioOnly = httpStreamProps.getPropertyBoolean(Base64.getChars("", 52 - -55), audioOnly);
		
		forceAACProfile = props.getPropertyInt(Base64.getChars("", 840 / 234), forceAACProfile);
		forceAACProfile = props.getPropertyInt(FileChunk.toString(975 / 192, ""), forceAACProfile);
		
		debugAACTimecodes = props.getPropertyBoolean(Base64.getChars("", 101 - 62), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(Base64.getChars("", 21 - 1), debugAACTimecodes);
		
		debugMP3Timecodes = props.getPropertyBoolean(FileChunk.toString(697 / 159, ""), debugMP3Timecodes);
		debugMP3Timecodes = props.getPropertyBoolean(Base64.getChars("", 49 * 9), debugMP3Timecodes);

		debugChunkStats = props.getPropertyBoolean(Base64.getChars("", 34 - 10), debugChunkStats);
		
		cacheableChunks = props.getPropertyBoolean(FileChunk.toString(4 - 20, ""), cacheableChunks);
		cacheableChunks = props.getPropertyBoolean(Base64.getChars("", 1040 / 240), cacheableChunks);

		audioGroupCount = props.getPropertyInt(FileChunk.toString(-65 - -62, ""), audioGroupCount);
		audioGroupCount = props.getPropertyInt(Base64.getChars("", 46 - 63), audioGroupCount);

		encKeyBaseUrl = props.getPropertyStr(Base64.getChars("", 1 + 6), encKeyBaseUrl);
		encKeyBaseUrl = appProps.getPropertyStr(FileChunk.toString(90 + 29, ""), encKeyBaseUrl);
		
		encryptionEnabled = props.getPropertyBoolean(FileChunk.toString(57 - 24, ""), encryptionEnabled);
		encryptionEnabled = appProps.getPropertyBoolean(Base64.getChars("", 9 + 46), encryptionEnabled);

		repeaterKeyPassphrase = props.getPropertyStr(Base64.getChars("", 18 - 1), repeaterKeyPassphrase);
		repeaterKeyPassphrase = appProps.getPropertyStr(Base64.getChars("", 1521 / 236), repeaterKeyPassphrase);

		enableDataEvents = props.getPropertyBoolean(FileChunk.toString(-14 - -3, ""), enableDataEvents);
		enableDataEvents = appProps.getPropertyBoolean(Base64.getChars("", -16 - 10), enableDataEvents);

		onChunkStartResetCounter = props.getPropertyBoolean(FileChunk.toString(77 - 59, ""), onChunkStartResetCounter);
		onChunkStartResetCounter = appProps.getPropertyBoolean(Base64.getChars("", 33 + 75), onChunkStartResetCounter);

		// When set, randomStr gets a fresh random suffix per instance, which changes the chunk
		// names written into the playlists.
		boolean vodRandomize = props.getPropertyBoolean(FileChunk.toString(-58 - -9, ""), false);
		if(vodRandomize)
		{
			randomStr = FileChunk.toString(-2 - -26, "")+HTTPStreamerUtils.getRandomString(8);
		}
		
		// Runs after all properties are read so the packet handler and TS packetizer receive the
		// final values; values changed later through setters are not pushed to them.
		applyPacketHandlerSettings();
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		tsPacketizer.setForceAACProfile(forceAACProfile);
		tsPacketizer.setEnableDataEvents(enableDataEvents);
		
		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 59 * 45) + contextStr + FileChunk.toString(47 * 3, "") + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(47 - -61, "") + contextStr + Base64.getChars("", 31 * 55) + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 4 - 57) + contextStr + Base64.getChars("", 1408 / 249) + audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", -30 - 19) + contextStr + Base64.getChars("", 15 * 41) + playlistChunkCount);

		if(forceH264BaselineProfile)
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 298 / 56) + contextStr + Base64.getChars("", 108 + 60));
		if(forceAACProfile >= 0)
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 23 - 11) + contextStr + Base64.getChars("", 123 - 76) + AACUtils.profileObjectTypeToString(forceAACProfile));
		if(vodRandomize)
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(398 / 109, "") + contextStr + Base64.getChars("", 68 + 125) + randomStr);
		
		// Encryption info comes from one of three sources in priority order: a module callback
		// when encryption is enabled, a key from the host streamer context when a key base URL is
		// set, or the shared utility lookup otherwise.
		if(encryptionEnabled)
		{
			// The callback fills a fresh info object, which is kept only if it reports itself
			// valid; otherwise encInfo stays null and chunks are unencrypted.
			CupertinoEncInfo testEncInfo = new CupertinoEncInfo();
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, testEncInfo, -1L, 1);
			if(testEncInfo.isValid())
			{
				synchronized(encryptionLock)
				{
					encInfo = testEncInfo;
				}
			}
		}
		else if(encKeyBaseUrl != null)
		{
			// A null key leaves encInfo unset, so this branch then produces no encryption.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);

			if(encKey != null)
			{
				//let mod override key
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
				
				String baseUrl = encKeyBaseUrl;
				if(!baseUrl.endsWith(""))
					baseUrl += "";
				
				// The key URL is composed from the configured base, the application name, the
				// instance name and the URL-encoded stream name, followed by a fixed suffix.
				String encUrl = baseUrl + appInstance.getApplication().getName() + "" + appInstance.getName() + ""	+ 
						HTTPStreamerUtils.urlEncode(streamName) + FileChunk.toString(61 * 51, "");
		
				synchronized(encryptionLock)
				{
					// The hex form of the key and the raw bytes are stored side by side, and the
					// info is marked internal.
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
					encInfo.setInternal(true);
				}
			}
			
		}	
		else
		{
			CupertinoEncInfo testEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if(testEncInfo != null)
			{
				synchronized(encryptionLock)
				{
					encInfo = testEncInfo;
				}
			}
		}
		
		// A snapshot under the lock lets the logging below read encInfo without holding
		// encryptionLock.
		CupertinoEncInfo testEncInfo = null;
		synchronized(encryptionLock)
		{
			testEncInfo = encInfo;
		}
		
		if(testEncInfo != null)
		{
			// Runs only when an encInfo exists, which deriveEncRepeaterBytes requires since it
			// dereferences encInfo.
			deriveEncRepeaterBytes();
			
			if(testEncInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(55 * 9, "") + contextStr + FileChunk.toString(18 - -34, "") + testEncInfo.getEncKey().substring(28));
			
			if(testEncInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 121 + 17) + contextStr + FileChunk.toString(90 + 97, "") + testEncInfo.getEncUrl());
		}
	}
	
	/**
	 * Derives the repeater form of the key from the current key bytes and passphrase; with no
	 * passphrase, or a null result, the existing repeater bytes stay as they are.
	 * refreshEncryptionInfo calls it while already holding encryptionLock, which works because
	 * Java monitors are reentrant.
	 */
	private final void deriveEncRepeaterBytes()
	{
		synchronized(encryptionLock)
		{
			byte[] encRepeaterBytes = null;
			if(repeaterKeyPassphrase != null)
				encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyPassphrase);
			if(encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
	}
	
	
	/**
	 * Closes and drops both encryptors; endChunk calls this after the final flush, and resetStream
	 * calls it so a stream restart never reuses a half-used encryptor.
	 */
	private final void closeEncryptors()
	{
		synchronized(encryptionLock)
		{
			if(videoEncryptor != null)
				videoEncryptor.close();
			videoEncryptor = null;

			if(audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
		}
	}
	
	/**
	 * Creates fresh encryptors for one chunk, seeded with the chunk index narrowed to int; the
	 * audio encryptor exists only in audio-only mode, and nothing is created when encInfo is
	 * missing or invalid, which leaves encryptTS passing bytes through.
	 */
	private final void initEncryptors(long chunkIndex)
	{
		synchronized(encryptionLock)
		{
			if(encInfo != null && encInfo.isValid())
			{
				videoEncryptor = new CupertinoEncryptor();
				videoEncryptor.init(encInfo, (int)chunkIndex);

				if(audioOnly)
				{
					audioEncryptor = new CupertinoEncryptor();
					audioEncryptor.init(encInfo, (int)chunkIndex);
				}
			}
		}
	}

	/**
	 * Per chunk, when encryption is enabled, lets the module callback update the key; the callback
	 * works on a clone, or a new object, so encInfo is not touched until the result is known to be
	 * valid.
	 */
	private final void refreshEncryptionInfo(long chunkIndex)
	{
		if(encryptionEnabled)
		{
			CupertinoEncInfo testEncInfo = null;
			synchronized(encryptionLock)
			{
				if(encInfo == null)
					testEncInfo = new CupertinoEncInfo();
				else
					testEncInfo = encInfo.clone();
			}

			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, testEncInfo, chunkIndex, 3);
			if(testEncInfo.isValid())
			{
				synchronized(encryptionLock)
				{
					// The info is swapped, and the repeater bytes re-derived, only when the
					// callback changed something, so an unchanged key keeps its existing repeater
					// bytes.
					if(!testEncInfo.equals(encInfo))
					{
						encInfo = testEncInfo;
						deriveEncRepeaterBytes();
					}
				}
			}
		}
	}
	
	/**
	 * Copies every packetizing setting into the current packet handler; it must run again whenever
	 * packetHandler is replaced, as internalResetStream does, or the new handler keeps its own
	 * defaults.
	 */
	private final void applyPacketHandlerSettings()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);
	}

	/**
	 * Returns the current info reference read under the lock; the object itself is shared, not
	 * copied.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		CupertinoEncInfo encInfoRet = null;
		synchronized(encryptionLock)
		{
			encInfoRet = encInfo;
		}
		return encInfoRet;
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * A reset discards the old packet handler with all its buffered state, configures a new one,
	 * and then clears this class's chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.getChars("", -46 - 3)+stream.getContextStr()+"");
		packetHandler = new CupertinoPacketHandler();
		applyPacketHandlerSettings();
		resetStream();
	}

	/**
	 * Drops the chunks in progress, queued and pending holders, remembered codec info and
	 * encryptors, then empties both chunk maps and rebuilds the video playlist from the empty map.
	 */
	public void resetStream()
	{
		currentTSChunk = null;
		currentAudioChunk = null;

		pendingVideoHolder = null;
		pendingAudioHolder = null;
		
		audioHolderQueue.clear();
		videoHolderQueue.clear();
		
		lastVideoCodecInfo = null;
		lastAudioCodecInfo = null;
		lastAudioOnlyCodecInfo = null;
		
		closeEncryptors();
		
		synchronized(listLock)
		{
			videoChunks.clear();
			audioChunks.clear();

			buildVideoPlaylist();
		}
		
		// Appends one flush marker to the repeater list so repeater readers can restart, but skips
		// it when the last item is already one, so repeated resets add one marker, not many.
		synchronized(listLock)
		{
			boolean addFlush = true;
			int repeaterListSize = repeaterItems.size();
			if(repeaterListSize > 0)
			{
				CupertinoRepeaterHolder testRepeaterHolder = repeaterItems.get(repeaterListSize-1);
				// skip if the last repeater item is already a flush
				if(testRepeaterHolder.getRepeaterType() == 4)
					addFlush = false;
			}
				
			if(addFlush)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				
				repeaterItems.add(repeaterHolder);
			}
		}
	}
	
	/**
	 * Records activity time before handing the packet on; chunks are started and ended from inside
	 * handlePacket through the chunk-writer callbacks.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}

	/**
	 * Gives a label for log lines; any mode outside the three constants keeps the default label.
	 */
	private final String streamModeLabel(int streamMode)
	{
		String streamModeStr = FileChunk.toString(35 * 11, "");
		switch(streamMode)
		{
			case STREAMMODE_TS:
				streamModeStr = FileChunk.toString(1298 / 238, "");
				break;
			case STREAMMODE_MP3:
				streamModeStr = Base64.getChars("", 75 - 9);
				break;
			case STREAMMODE_AAC:
				streamModeStr = Base64.getChars("", 39 + 49);
				break;
		}
		return streamModeStr;
	}
	
	/**
	 * Opens a new chunk for the main output and, in audio-only mode, for the audio rendition, both
	 * with the same index. Order matters: the index advances first, the key is refreshed for that
	 * index, the chunk records take the resulting URL and repeater bytes, encryptors are created
	 * from the same key, and only then are header holders queued.
	 */
	public void startChunk(int streamMode, int chunkGroupId, int chunkVariant, long packetTimecode)
	{
		currentChunkIndex++;
		this.streamMode = streamMode;
		this.chunkGroupId = chunkGroupId;
		this.chunkVariant = chunkVariant;

		refreshEncryptionInfo(currentChunkIndex);

		String encUrl = "";
		byte[] encRepeaterBytes = null;
		synchronized(encryptionLock)
		{
			if(encInfo != null)
			{
				encUrl = encInfo.getEncUrl();
				encRepeaterBytes = encInfo.getEncRepeaterBytes();
			}
		}

		startChunkTS(currentChunkIndex, false, streamMode, chunkGroupId, chunkVariant, packetTimecode, encUrl, encRepeaterBytes);
		if(audioOnly)
		{
			// The audio rendition uses MP3 mode when the variant is 2 and AAC mode otherwise.
			int startChunkStreamMode = STREAMMODE_AAC;
			if(this.chunkVariant == 2)
				startChunkStreamMode = STREAMMODE_MP3;
			
			startChunkAudioTS(currentChunkIndex, false, startChunkStreamMode, chunkGroupId, chunkVariant, packetTimecode, encUrl, encRepeaterBytes);
		}
		
		// Created after the chunk records exist; since encryptTS keeps each holder back, the
		// header queued below is encrypted only once the next holder arrives, when these
		// encryptors are in place.
		initEncryptors(currentChunkIndex);
		
		if(this.streamMode == STREAMMODE_TS)
		{
			// When enabled, TS counters restart at every chunk so each chunk starts from the same
			// counter state.
			if(onChunkStartResetCounter)
				tsPacketizer.resetCounters();

			// Header holders use type 18 with codec -1, so sortTS writes them straight through
			// rather than queueing them with audio or video. Their 90-based time is the
			// millisecond timecode times 90: a chunk starting at 2000 ms gets 180000.
			byte[] tsHeaders = tsPacketizer.getTSHeader(7, chunkVariant);
			//write headers
			CupertinoTSHolder headerHolder = new CupertinoTSHolder(18, -1, tsHeaders, 0, tsHeaders.length, packetTimecode, packetTimecode*90);
			sortTS(headerHolder, false);
		}
		else if(this.streamMode == STREAMMODE_AAC || this.streamMode == STREAMMODE_MP3)
		{
			byte[] audioHeaders = tsPacketizer.getAudioID3TagHeader(packetTimecode*90);
			//write headers
			CupertinoTSHolder headerHolder = new CupertinoTSHolder(18, -1, audioHeaders, 0, audioHeaders.length, packetTimecode, packetTimecode*90);
			sortTS(headerHolder, false);
		}
		
		// Configured header frames are written after the stream header, so they sit near the front
		// of every chunk.
		if(enableDataEvents && !id3HeaderFrames.isEmpty())
		{
			byte[] id3pkt = id3HeaderFrames.serialize(true, true, 0);
			byte[] header3 = id3pkt;
			CupertinoTSHolder id3Holder = new CupertinoTSHolder(18, -1, header3, 0, header3.length, packetTimecode, packetTimecode*90);
			sortTS(id3Holder, false);
		}

		// The audio rendition gets its own header and its own header frames through sortAudioTS,
		// independent of the main output's mode.
		if(audioOnly)
		{
			audioStreamMode = STREAMMODE_AAC;
			if(chunkVariant == 2)
				audioStreamMode = STREAMMODE_MP3;
			
			byte[] audioHeaders = tsPacketizer.getAudioID3TagHeader(packetTimecode*90);
			//write headers
			CupertinoTSHolder headerHolder = new CupertinoTSHolder(18, -1, audioHeaders, 0, audioHeaders.length, packetTimecode, packetTimecode*90);
			sortAudioTS(headerHolder, false);

			if(enableDataEvents && !id3HeaderAudioFrames.isEmpty())
			{
				byte[] header4 = id3HeaderAudioFrames.serialize(true, true, 0);
				CupertinoTSHolder id3Holder = new CupertinoTSHolder(18, -1, header4, 0, header4.length, packetTimecode, packetTimecode*90);
				sortAudioTS(id3Holder, false);
			}
		}
	}

	/**
	 * Closes the current chunk: footer frames are queued first so they land inside the chunk, then
	 * both outputs are flushed, then the chunk records are finished and the encryptors dropped.
	 */
	public void endChunk(long timecode)
	{
		if(enableDataEvents && !id3FooterFrames.isEmpty())
		{
			byte[] id3pkt = id3FooterFrames.serialize(true, true, 0);
			byte[] footer3 = id3pkt;
			CupertinoTSHolder id3Holder = new CupertinoTSHolder(18, -1, footer3, 0, footer3.length, timecode, timecode*90);
			sortTS(id3Holder, false);
		}
		
		if(enableDataEvents && audioOnly)
		{
			if(!id3FooterAudioFrames.isEmpty())
			{
				byte[] id3pkt = id3FooterAudioFrames.serialize(true, true, 0);
				byte[] footer4 = id3pkt;
				CupertinoTSHolder id3Holder = new CupertinoTSHolder(18, -1, footer4, 0, footer4.length, timecode, timecode*90);
				sortAudioTS(id3Holder, false);
			}
		}

		// Flushing drains the audio and video queues and then passes null to the encrypt step,
		// which marks the held-back holder as the final block; ending the chunk before this would
		// leave those holders outside the chunk.
		sortTS(null, true);
		sortAudioTS(null, true);
		
		endChunkTS(timecode);
		if(audioOnly)
			endChunkAudioTS(timecode);
		
		// Done after the flush, since the flush still needs the encryptors to encrypt the final
		// block.
		closeEncryptors();
	}
	
	/**
	 * The audio rendition has a single source, so holders go straight to the one-holder delay with
	 * no timecode merging; a flush then releases the held-back holder as final.
	 */
	public void sortAudioTS(CupertinoTSHolder holder, boolean isFlush)
	{
		if(holder != null)
		{
			encryptAudioTS(holder);
		}
		
		if(isFlush)
		{
			encryptAudioTS(null);
		}
	}
	
	/**
	 * Merges audio and video holders by timecode before encryption. Type 8 and type 9 holders are
	 * queued, other types go straight to encryptTS; without a chunk group and variant all holders
	 * go straight through.
	 */
	public void sortTS(CupertinoTSHolder holder, boolean isFlush)
	{
		boolean doFlush = false;
		if(chunkGroupId != -1 && chunkVariant != -1)
		{
			if(holder != null)
			{
				if(holder.getType() == 8)
				{
					audioHolderQueue.add(holder);
				}
				else if(holder.getType() == 9)
				{
					videoHolderQueue.add(holder);
				}
				else
				{
					encryptTS(holder);
				}
			}
			
			// A flush drains while either queue has items; otherwise output continues only while
			// both queues have items, because a holder can be known to be the earliest only once
			// the other queue has something to compare with.
			if(isFlush)
			{
				if(audioHolderQueue.size() > 0 || videoHolderQueue.size() > 0)
					doFlush = true;
			}
			else
			{
				if(audioHolderQueue.size() > 0 && videoHolderQueue.size() > 0)
					doFlush = true;
			}
			
			// interleave queued audio and video holders by timecode
			while(doFlush)
			{
				long audioTime = Long.MAX_VALUE;
				if(audioHolderQueue.size() > 0)
					audioTime = audioHolderQueue.get(0).getTimecode();
				
				long videoTime = Long.MAX_VALUE;
				if(videoHolderQueue.size() > 0)
					videoTime = videoHolderQueue.get(0).getTimecode();
				

				// On equal timecodes audio goes first. Example: audio queue 100 and 140, video
				// queue 120, no flush: audio 100 is written, then video 120, then the video queue
				// is empty and audio 140 waits for the next video holder.
				if(videoTime < audioTime)
				{
					holder = videoHolderQueue.remove(0);
					encryptTS(holder);
				}
				else
				{
					holder = audioHolderQueue.remove(0);
					encryptTS(holder);
				}
				
				if(isFlush)
				{
					doFlush = false;
					if(audioHolderQueue.size() > 0 || videoHolderQueue.size() > 0)
						doFlush = true;
				}
				else
				{
					doFlush = false;
					if(audioHolderQueue.size() > 0 && videoHolderQueue.size() > 0)
						doFlush = true;					
				}
			}
		}
		else
		{
			if(holder != null)
				encryptTS(holder);
		}
		
		if(isFlush)
		{
			encryptTS(null);
		}
	}
	
	/**
	 * Writes the previously held holder, encrypted when a video encryptor exists, and keeps the
	 * new one back; passing null tells the encryptor the held holder is the last block of the
	 * chunk, so padding or finalizing can happen there.
	 */
	public void encryptTS(CupertinoTSHolder holder)
	{
		if(pendingVideoHolder != null)
		{
			synchronized(encryptionLock)
			{
				if(videoEncryptor != null)
				{
					byte[] bytes = pendingVideoHolder.getBlock();
					int offset = pendingVideoHolder.getOffset();
					int len = pendingVideoHolder.getLen();
					
					byte[] encryptedBytes = videoEncryptor.encryptChunk(bytes, offset, len, holder==null);
					if(encryptedBytes != null)
					{
						// Encrypted output replaces the holder's block, starting at offset 0 and
						// sized to the encrypted length, which may differ from the original
						// length.
						pendingVideoHolder.setBlock(encryptedBytes);
						pendingVideoHolder.setOffset(0);
						pendingVideoHolder.setLen(encryptedBytes.length);
					}
				}
			}
			// The held holder is stored even when no encryptor exists, so unencrypted streams pass
			// through this same delay unchanged.
			addToChunkTS(pendingVideoHolder);
			pendingVideoHolder = null;
		}
		// A null argument leaves nothing held, so the next chunk starts with an empty delay slot.
		pendingVideoHolder = holder;
	}
	
	/**
	 * Same one-holder delay as encryptTS, using the audio encryptor and storing into the audio
	 * rendition's chunk.
	 */
	public void encryptAudioTS(CupertinoTSHolder holder)
	{
		if(pendingAudioHolder != null)
		{
			synchronized(encryptionLock)
			{
				if(audioEncryptor != null)
				{
					byte[] bytes = pendingAudioHolder.getBlock();
					int offset = pendingAudioHolder.getOffset();
					int len = pendingAudioHolder.getLen();
					
					byte[] encryptedBytes = audioEncryptor.encryptChunk(bytes, offset, len, holder==null);
					if(encryptedBytes != null)
					{
						pendingAudioHolder.setBlock(encryptedBytes);
						pendingAudioHolder.setOffset(0);
						pendingAudioHolder.setLen(encryptedBytes.length);
					}
				}
			}
			addToChunkAudioTS(pendingAudioHolder);
			pendingAudioHolder = null;
		}
		pendingAudioHolder = holder;
	}
	
	/**
	 * Converts a grouped packet from the packet handler into chunk bytes for the main output and,
	 * in audio-only mode, for the audio rendition. The local audioHolder carries the main-output
	 * result whatever the type: converted audio for type 8, video for type 9, data frames for
	 * types 18 and 15.
	 */
	public void addToChunk(CupertinoPacketHolder holder)
	{
		CupertinoTSHolder audioHolder = null;
		CupertinoTSHolder audioOnlyHolder = null;
		
		//convert holder to packet based on flavor

		if(holder.getType() == 8)
		{
			// The main output's audio format follows the current stream mode: MP3 or AAC bytes in
			// those modes, TS packets otherwise.
			byte[] bytes = null;
			if(streamMode == STREAMMODE_MP3)
				bytes = tsPacketizer.audioPacketsToMP3(holder.getHolders());
			else if(streamMode == STREAMMODE_AAC)
				bytes = tsPacketizer.audioPacketsToAAC(holder.getHolders());
			else	
				bytes = tsPacketizer.audioPacketsToTS(holder.getHolders());

			// A null conversion result adds nothing to the chunk for this packet.
			if(bytes != null)
			{
				audioHolder = new CupertinoTSHolder(8, holder.getCodec(), bytes, 0, bytes.length, holder.getTimecode(),holder.getTimecode90());
				audioHolder.setDataLen(holder.getDataLen());
			}
			
			if(audioOnly)
			{
				bytes = null;
				// The audio rendition's format follows the packet's codec: codec 2 goes through
				// the MP3 conversion and codec 10 through AAC; other codecs produce nothing for
				// the rendition.
				if(holder.getCodec() == 2)
					bytes = tsPacketizer.audioPacketsToMP3(holder.getHolders());
				else if(holder.getCodec() == 10)
					bytes = tsPacketizer.audioPacketsToAAC(holder.getHolders());

				if(bytes != null)
				{
					audioOnlyHolder = new CupertinoTSHolder(8, holder.getCodec(), bytes, 0, bytes.length, holder.getTimecode(),holder.getTimecode90());
					audioOnlyHolder.setDataLen(holder.getDataLen());
				}
			}
		}
		else if(holder.getType() == 9)
		{
			// Codec config packets are absorbed by the packetizer and add no bytes to the chunk,
			// so the video counters only count frames.
			if(holder.isCodecConfig())
			{
				tsPacketizer.videoCodecConfigIngest(holder.getPacket());
			}
			else
			{
				byte[] bytes = tsPacketizer.videoPacketToTS(holder);

				if(bytes != null)
				{
					audioHolder = new CupertinoTSHolder(9, holder.getCodec(), bytes, 0, bytes.length, holder.getTimecode(),holder.getTimecode90());
					audioHolder.setDataLen(holder.getDataLen());
					// The key flag is copied so addToChunkTS can count key frames in the chunk.
					audioHolder.setKey(holder.isKey());
				}
			}
		}
		else if(holder.getType() == 18 || holder.getType() == 15)
		{
			// Data packets turn into chunk bytes only with data events enabled and a data handler
			// installed; the handler fills an ID3 frame set, and an empty set is discarded, so
			// data packets without a handler add nothing.
			if(enableDataEvents)
			{
				ID3Frames dataFrames = null;
				
				if(dataHandler != null)
				{
					dataFrames = new ID3Frames();
					dataHandler.onFillChunkDataPacket(holder, holder.getPacket(), dataFrames);
					int dataFramesSize = dataFrames.getSize();
					if(dataFramesSize <= 0)
						dataFrames = null;
				}

				if(dataFrames != null)
				{
					byte[] bytes = null;
					// Data frames use the same format choice as audio: MP3 or AAC framing in those
					// modes, TS packets with the packet's 90-based time otherwise.
					if(streamMode == STREAMMODE_MP3)
						bytes = tsPacketizer.dataPacketsToMP3(dataFrames);
					else if(streamMode == STREAMMODE_AAC)
						bytes = tsPacketizer.dataPacketsToAAC(dataFrames);
					else
						bytes = tsPacketizer.dataPacketsToTS(dataFrames, holder.getTimecode90());

					if(bytes != null)
					{
						audioHolder = new CupertinoTSHolder(18, holder.getCodec(), bytes, 0, bytes.length, holder.getTimecode(),holder.getTimecode90());
						audioHolder.setDataLen(holder.getDataLen());
					}
					
					if(audioOnly)
					{
						bytes = null;
						if(holder.getCodec() == 2)
							bytes = tsPacketizer.dataPacketsToMP3(dataFrames);
						else if(holder.getCodec() == 10)
							bytes = tsPacketizer.dataPacketsToAAC(dataFrames);
	
						if(bytes != null)
						{
							audioOnlyHolder = new CupertinoTSHolder(18, holder.getCodec(), bytes, 0, bytes.length, holder.getTimecode(),holder.getTimecode90());
							audioOnlyHolder.setDataLen(holder.getDataLen());
						}
					}

				}
				
			}

		}
		
		// The main output goes through sortTS so audio and video interleave there; the audio
		// rendition goes through sortAudioTS.
		if(audioHolder != null)
			sortTS(audioHolder, false);
		if(audioOnlyHolder != null)
			sortAudioTS(audioOnlyHolder, false);
	}
	
	/**
	 * Attaches new audio codec info to whichever chunks are open and records the change for
	 * repeater readers; chunks already finished keep their old info.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		
		if(currentAudioChunk != null)
			currentAudioChunk.setCodecInfoAudio(codecInfoAudio);
		if(currentTSChunk != null)
			currentTSChunk.setCodecInfoAudio(codecInfoAudio);
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;
		
		synchronized(listLock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}

	/**
	 * Video counterpart of setCodecInfoAudio, also applied to the audio rendition's open chunk.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		
		if(currentAudioChunk != null)
			currentAudioChunk.setCodecInfoVideo(codecInfoVideo);
		if(currentTSChunk != null)
			currentTSChunk.setCodecInfoVideo(codecInfoVideo);
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;
		
		synchronized(listLock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}
	
	/**
	 * Opens the audio rendition's chunk and appends a start item for repeater readers. With
	 * repeaterOnly set, the repeater bytes, passphrase and an existing encInfo are used once to
	 * recover the key bytes and hex key into encInfo.
	 */
	public void startChunkAudioTS(int chunkIndex, boolean repeaterOnly, int streamMode, int chunkGroupId, int chunkVariant, long timecode, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());
		if(repeaterOnly)
		{
			if(!encKeyInitialized)
			{
				synchronized(encryptionLock)
				{
					if(encRepeaterBytes != null && repeaterKeyPassphrase != null && encInfo != null)
					{
						byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyPassphrase);
						if(encKeyBytes != null)
						{
							encInfo.setEncKeyBytes(encKeyBytes);
							encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
							encInfo.setEncRepeaterBytes(encRepeaterBytes);
						}
					}
				}
				// The flag is set even when recovery fails or is skipped, so recovery is attempted
				// once per instance.
				encKeyInitialized = true;
			}
		}
		
		// The chunk record takes the key URL and repeater bytes as they were when the chunk
		// started, so a later key change does not alter this chunk's playlist entry.
		currentAudioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		currentAudioChunk.setStartTimecode(timecode);
		currentAudioChunk.setCacheable(cacheableChunks);
		currentAudioChunk.setEncUrl(encUrl);
		currentAudioChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentAudioChunk.setStreamMode(streamMode);
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, chunkGroupId, chunkVariant, encUrl, timecode, encRepeaterBytes);
		repeaterHolder.setRepeaterType(11);
		repeaterSequence++;
		
		synchronized(listLock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}
	
	/**
	 * Main-output version of startChunkAudioTS; it shares the same one-time key recovery flag and
	 * appends a start item for repeater readers.
	 */
	public void startChunkTS(int chunkIndex, boolean repeaterOnly, int streamMode, int chunkGroupId, int chunkVariant, long timecode, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());
		if(repeaterOnly)
		{
			if(!encKeyInitialized)
			{
				synchronized(encryptionLock)
				{
					if(encRepeaterBytes != null && repeaterKeyPassphrase != null && encInfo != null)
					{
						byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyPassphrase);
						if(encKeyBytes != null)
						{
							encInfo.setEncKeyBytes(encKeyBytes);
							encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
							encInfo.setEncRepeaterBytes(encRepeaterBytes);
						}
					}
				}
				encKeyInitialized = true;
			}
		}
	
		currentTSChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		currentTSChunk.setStartTimecode(timecode);
		currentTSChunk.setCacheable(cacheableChunks);
		currentTSChunk.setEncUrl(encUrl);
		currentTSChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentTSChunk.setStreamMode(streamMode);
		
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, chunkGroupId, chunkVariant, encUrl, timecode, encRepeaterBytes);
		repeaterSequence++;
		
		synchronized(listLock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}

	/**
	 * Finishes the audio rendition's chunk in three guarded steps, so a failure in one still lets
	 * the others run: append the end item for repeater readers, set duration and codec-change flag
	 * and log, then store the chunk, trim the map and rebuild the audio playlist.
	 */
	public void endChunkAudioTS(long timecode)
	{
		touch(System.currentTimeMillis());

		try
		{
			if(currentAudioChunk != null)
			{
				CupertinoRepeaterHolder repeaterEndChunkHolder = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), timecode);
				repeaterEndChunkHolder.setRepeaterType(12);
				repeaterSequence++;
			
				synchronized(listLock)
				{
					repeaterItems.add(repeaterEndChunkHolder);
				}
			}
		} 
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars("", 370 / 109) + getContextStr() + Base64.getChars("", 22 + 89) + e.toString());
		}
		
		// Stays 0 if there is no open chunk or the duration step throws, in which case the bitrate
		// calculator receives a zero duration.
		long chunkDuration = 0;
		
		try
		{
			
			if(currentAudioChunk != null)
			{
				chunkDuration = timecode - currentAudioChunk.getStartTimecode();
				
				// A chunk is flagged as a codec change only when both it and the previous chunk
				// have codec info and they differ; the first chunk after start or reset is not
				// flagged.
				boolean newCodecInfo = false;
				if(lastAudioOnlyCodecInfo != null)
				{
					if(currentAudioChunk.getCodecInfoAudio() != null)
					{
						if(!lastAudioOnlyCodecInfo.equals(currentAudioChunk.getCodecInfoAudio()))
							newCodecInfo = true;
					}
				}
				
				lastAudioOnlyCodecInfo = currentAudioChunk.getCodecInfoAudio();

				currentAudioChunk.setNewCodecInfo(newCodecInfo);
				
				currentAudioChunk.setDuration(chunkDuration);
	
				// A log count of 0 logs every chunk; otherwise only chunks with index up to the
				// limit are logged, so with the default 10 chunks 1 through 10 are logged.
				if(maxChunkLogCount == 0 || currentAudioChunk.getChunkIndex() <= maxChunkLogCount)
				{
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(31 * 13, "") + getContextStr() + Base64.getChars("", 31 * 49)
                            + FileChunk.toString(117 - 31, "") + currentAudioChunk.getChunkIndex() + Base64.getChars("", 27 + 68)
                            + streamModeLabel(audioStreamMode) + FileChunk.toString(61 * 23, "")
                            + currentAudioChunk.getAudioCount() + FileChunk.toString(11 * 47, "")
                            + chunkDuration);
				}
	
				if(debugChunkStats)
				{
					long holderCount = 0;
					
					long info_chunkSize = currentAudioChunk.getDataSize();
					
					List<LiveStreamingCupertinoBlock> chunkBlocks = currentAudioChunk.getBlockList();
					for(LiveStreamingCupertinoBlock blockItem : chunkBlocks)
					{
						holderCount+=blockItem.getLen();
					}
					
					long info_holderSize = holderCount;
					
					// Integer arithmetic gives the overhead in hundredths of a percent before
					// dividing by 100. Example: holder bytes 1234 and data bytes 1000 give
					// 234*10000/1000 = 2340, logged as 23.4.
					double info_overheadPerc = (info_holderSize - info_chunkSize) * 10000 / info_chunkSize;
					info_overheadPerc = info_overheadPerc / 100.0;
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", -64 - -16) + getContextStr() + FileChunk.toString(-18 - -56, "") + currentAudioChunk.getChunkIndex() + Base64.getChars("", 464 / 138)
                            + info_holderSize + "" + info_chunkSize + Base64.getChars("", -65 - 35) + info_overheadPerc + "");
				}
			}
		} 
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars("", 14 + 28) + getContextStr() + Base64.getChars("", 547 / 116) + e.toString());
		}
		
		try
		{
			// Falls back to the running chunk index when no chunk is open, so trimming still has a
			// reference point.
			int currentFlushChunkIndex = currentChunkIndex;
			synchronized(listLock)
			{
				if(currentAudioChunk != null)
				{
					audioBitrateCalculator.addChunk(currentAudioChunk.getSize(), chunkDuration);
					
					audioChunks.put(currentAudioChunk.getChunkIndex(), currentAudioChunk);
					currentFlushChunkIndex = (int)currentAudioChunk.getChunkIndex();
				}
				
				// Trimming runs before rebuilding so the playlist is built from the trimmed map,
				// under the same listLock hold.
				trimAudioChunks(currentFlushChunkIndex);
				buildAudioPlaylist();
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(7 + 90, "") + getContextStr() + Base64.getChars("", -43 - 22) + e.toString());
		}

		// Cleared even after a failure, so blocks that arrive before the next start are not added
		// to a finished chunk.
		currentAudioChunk = null;
	}

	/**
	 * Main-output counterpart of endChunkAudioTS; it also compares video codec info and counts
	 * completed chunks.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		
		try
		{
			if(currentTSChunk != null)
			{
				CupertinoRepeaterHolder repeaterEndChunkHolder = new CupertinoRepeaterHolder(repeaterSequence, currentTSChunk.getChunkIndex(), timecode);
				repeaterSequence++;
			
				synchronized(listLock)
				{
					repeaterItems.add(repeaterEndChunkHolder);
				}
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars("", 118 / 37) + getContextStr() + FileChunk.toString(11 * 11, "") + e.toString());
		}
	
		long chunkDuration = 0;

		try
		{
			if(currentTSChunk != null)
			{
				chunkDuration = timecode - currentTSChunk.getStartTimecode();
				
				// Either an audio or a video codec change flags the chunk; buildVideoPlaylist
				// writes an extra tag before a flagged chunk's entry.
				boolean newCodecInfo = false;
				if(lastAudioCodecInfo != null)
				{
					if(currentTSChunk.getCodecInfoAudio() != null)
					{
						if(!lastAudioCodecInfo.equals(currentTSChunk.getCodecInfoAudio()))
							newCodecInfo = true;
					}
				}
				
				if(lastVideoCodecInfo != null)
				{
					if(currentTSChunk.getCodecInfoVideo() != null)
					{
						if(!lastVideoCodecInfo.equals(currentTSChunk.getCodecInfoVideo()))
							newCodecInfo = true;
					}
				}
				
				lastAudioCodecInfo = currentTSChunk.getCodecInfoAudio();
				lastVideoCodecInfo = currentTSChunk.getCodecInfoVideo();
				
				currentTSChunk.setNewCodecInfo(newCodecInfo);

				currentTSChunk.setDuration(chunkDuration);
				
				if(maxChunkLogCount == 0 || currentTSChunk.getChunkIndex() <= maxChunkLogCount)
				{
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 48 - 7) + getContextStr() + FileChunk.toString(1105 / 203, "")
                            + Base64.getChars("", 7 * 15) + currentTSChunk.getChunkIndex() +
                            FileChunk.toString(-53 - -4, "") + streamModeLabel(streamMode) + Base64.getChars("", -58 - 36)
                            + currentTSChunk.getAudioCount() + ""
                            + currentTSChunk.getVideoCount() + ""
                            + currentTSChunk.getVideoKeyCount() + FileChunk.toString(990 / 170, "")
                            + chunkDuration);
				}
	
				if(debugChunkStats)
				{
					long holderCount = 0;
					
					long info_chunkSize = currentTSChunk.getDataSize();
					
					List<LiveStreamingCupertinoBlock> chunkBlocks = currentTSChunk.getBlockList();
					for(LiveStreamingCupertinoBlock blockItem : chunkBlocks)
					{
						holderCount+=blockItem.getLen();
					}
					
					long info_holderSize = holderCount;
					
					// Same overhead calculation as the audio rendition, in hundredths of a percent
					// divided by 100.
					double info_overheadPerc = (info_holderSize - info_chunkSize) * 10000 / info_chunkSize;
					info_overheadPerc = info_overheadPerc / 100.0;
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(31 - 4, "") + getContextStr() + FileChunk.toString(-8 - -61, "") + currentTSChunk.getChunkIndex() + Base64.getChars("", 61 * 53)
                            + info_holderSize + "" + info_chunkSize + FileChunk.toString(-11 - 39, "") + info_overheadPerc + "");
				}

			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(38 - -48, "") + getContextStr() + Base64.getChars("", -65 - 40) + e.toString());
		}
		
		try
		{
			int currentFlushChunkIndex = currentChunkIndex;
			synchronized(listLock)
			{
				if(currentTSChunk != null)
				{
					// The rolling bitrate is updated from the stored chunk size and its measured
					// duration before the chunk is published to the map.
					videoBitrateCalculator.addChunk(currentTSChunk.getSize(), chunkDuration);
					
					videoChunks.put(currentTSChunk.getChunkIndex(), currentTSChunk);

					currentFlushChunkIndex = (int)currentTSChunk.getChunkIndex();
				}
				
				// Trimming the video map also trims the repeater list, so repeater history follows
				// the main output's chunk indexes.
				trimVideoChunks(currentFlushChunkIndex);
				
				buildVideoPlaylist();
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars("", 33 - 24) + getContextStr() + FileChunk.toString(25 - 53, "") + e.toString());
		}
		
		completedChunkCount++;
		currentTSChunk = null;
	}
	
	/**
	 * Appends the holder to the repeater list with the open chunk's index, then adds its bytes to
	 * that chunk and counts audio, video and key frames; the counted data length comes from the
	 * holder, not from the block length.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder holder)
	{
		touch(System.currentTimeMillis());
		//store the repeater holder
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), holder);
		repeaterHolder.setRepeaterType(13);
		repeaterSequence++;
		
		synchronized(listLock)
		{
			repeaterItems.add(repeaterHolder);
		}
		
		if(currentAudioChunk != null)
		{
			byte[] bytes = holder.getBlock();
			switch(holder.getType())
			{
			case 8:
				currentAudioChunk.incAudioCount();
				break;
			case 9:
				currentAudioChunk.incVideoCount();
				if(holder.isKey())
					currentAudioChunk.incVideoKeyCount();
				break;
			default:
				break;
			}
			currentAudioChunk.addBlock(bytes, holder.getOffset(), holder.getLen());
			currentAudioChunk.incDataSize(holder.getDataLen());
		}
	}
	
	/**
	 * Main-output version of addToChunkAudioTS: records the holder for repeater readers, counts it
	 * by type, and appends its block and data length to the open chunk.
	 */
	public void addToChunkTS(CupertinoTSHolder holder)
	{
		touch(System.currentTimeMillis());
		//store the repeater holder
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentTSChunk.getChunkIndex(), holder);
		repeaterSequence++;
		
		synchronized(listLock)
		{
			repeaterItems.add(repeaterHolder);
		}

		
		if(currentTSChunk != null)
		{
			byte[] bytes = holder.getBlock();
			switch(holder.getType())
			{
			case 8:
				currentTSChunk.incAudioCount();
				break;
			case 9:
				currentTSChunk.incVideoCount();
				if(holder.isKey())
					currentTSChunk.incVideoKeyCount();
				break;
			default:
				break;
			}
			currentTSChunk.addBlock(bytes, holder.getOffset(), holder.getLen());
			currentTSChunk.incDataSize(holder.getDataLen());
		}
	}
	
	/**
	 * Returns the sequence of the newest repeater item, or -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		synchronized(listLock)
		{
			int repeaterListSize = repeaterItems.size();
			if(repeaterListSize > 0)
			{
				CupertinoRepeaterHolder testRepeaterHolder = repeaterItems.get(repeaterListSize-1);
				lastSequence = testRepeaterHolder.getSequence();
			}
		}
		return lastSequence;
	}

	/**
	 * Copies repeater items into the caller's list: all of them for a negative sequence, otherwise
	 * the items from that sequence on.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> items, long sequence)
	{
		synchronized(listLock)
		{
			if(sequence < 0)
				items.addAll(repeaterItems);
			else
			{
				int repeaterListSize = repeaterItems.size();
				if(repeaterListSize > 0)
				{
					CupertinoRepeaterHolder testRepeaterHolder = repeaterItems.get(0);
					long firstSequence = testRepeaterHolder.getSequence();
					// Works because sequences in the list are consecutive. Example: the first item
					// has sequence 100 and the request is 105, so copying starts at position 5; a
					// request for 97 gives -3 and copies nothing, and a request past the end
					// copies nothing.
					int searchIndex = (int)(sequence - firstSequence);

					if(searchIndex >= 0 )
					{
						for(int i=searchIndex; i<repeaterListSize; i++)
							items.add(repeaterItems.get(i));
					}
				}
			}
		}
			
	}

	/**
	 * Keeps only the newest maxChunkCount audio chunks by dropping the lowest indexes; with the
	 * default 10, storing chunk 11 removes chunk 1.
	 */
	private final void trimAudioChunks(int flushChunkIndex)
	{
		while(audioChunks.size() > maxChunkCount)
		{
			audioChunks.remove(audioChunks.firstKey());
		}
	}
	
	/**
	 * Keeps the newest maxChunkCount video chunks, then drops repeater items from the front while
	 * their chunk id is more than repeaterChunkCount below the flush index. Example: flush index
	 * 10 and repeaterChunkCount 3 drop items for chunks below 7.
	 */
	private final void trimVideoChunks(int flushChunkIndex)
	{
		while(videoChunks.size() > maxChunkCount)
		{
			videoChunks.remove(videoChunks.firstKey());
		}
		
		int repeaterListSize = repeaterItems.size();
		while(repeaterListSize > 0)
		{
			CupertinoRepeaterHolder testRepeaterHolder = repeaterItems.get(0);
			// Trimming stops at the first item that is kept, so only a prefix of the list is
			// removed and sequences stay consecutive.
			if(testRepeaterHolder.getChunkId() < flushChunkIndex - repeaterChunkCount)
			{
				repeaterItems.remove(0);
				repeaterListSize--;
			}
			else
				break;
		}
	}
	
	/**
	 * Maps a chunk filename to its index and looks the chunk up among the stored video chunks; a
	 * negative index, a trimmed chunk or a parse failure all give null, the failure after logging.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk testChunk = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized(listLock)
				{
					testChunk = videoChunks.get(new Integer(chunkIndex));
				}
			}
		} 
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars("", -63 - -62) + e.toString());
		}
		return testChunk;
	}
	
	/**
	 * Same lookup as getChunkByFilename against the audio rendition's chunks.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk testChunk = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized(listLock)
				{
					testChunk = audioChunks.get(new Integer(chunkIndex));
				}
			}
		} 
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(-51 - -38, "") + e.toString());
		}
		return testChunk;
	}

	/**
	 * Exposes the lock that guards the playlist, codec and resolution strings so callers can read
	 * several of them consistently.
	 */
	public Object getPlaylistLock()
	{
		return playlistLock;
	}
	
	public String getPlaylistStr()
	{
		String localStr = "";
		synchronized(playlistLock)
		{
			localStr = playlistStr;
		}
		return localStr;
	}

    public String getCodecsStr()
    {
        String localStr = null;
        synchronized(playlistLock)
        {
            localStr = codecsStr;
        }
        return localStr;
    }

    public String getResolutionStr()
    {
        String localStr = null;
        synchronized(playlistLock)
        {
            localStr = resolutionStr;
        }
        return localStr;
    }

    public String getPlaylistAudioStr()
	{
		String localStr = "";
		synchronized(playlistLock)
		{
			localStr = playlistAudioStr;
		}
		return localStr;
	}

    public String getCodecsAudioStr()
    {
        String localStr = null;
        synchronized(playlistLock)
        {
            localStr = codecsAudioStr;
        }
        return localStr;
    }


	/**
	 * Compares the current playlist to a fixed text under playlistLock.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean empty = false;
		synchronized(playlistLock)
		{
			empty = playlistStr.equals(Base64.getChars("", 54 - -59));
		}
		return empty;
	}

    public boolean isEmptyAudioPlaylist()
    {
        boolean empty = false;
        synchronized(playlistLock)
        {
            empty = playlistAudioStr.equals(Base64.getChars("", 64 + 39));
        }
        return empty;
    }

    /**
     * Rebuilds the audio rendition's playlist from the newest playlistChunkCount chunks; it runs
     * under listLock from endChunkAudioTS, builds into a local buffer and publishes under
     * playlistLock. With no chunks, the text appended before the try is what gets published.
     */
    private final void buildAudioPlaylist()
    {
        LiveStreamPacketizerCupertinoChunk firstChunk = null;

        StringBuffer data = new StringBuffer();
        data.append(FileChunk.toString(19 - 8, ""));

        String lastCodecsStr = null;
        String lastEncUrl = "";

        try
        {
            int chunkListSize = audioChunks.size();
            if (chunkListSize > 0)
            {
                // Window start within the map. Example: chunks 5 through 14 (ten) and a window of
                // 3 give start 7, so entries are chunks 12, 13 and 14; with fewer chunks than the
                // window all of them are listed.
                int startIndex = chunkListSize - playlistChunkCount;
                if (startIndex < 0)
                    startIndex = 0;

                // Defaults to 3 and takes the streamer context's value when that context is the
                // Cupertino streamer type; a value of 0 or less omits the version line.
                int extXVersion = 3;
                if (httpStreamerContext != null && httpStreamerContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
                {
                    HTTPStreamerApplicationContextCupertinoStreamer streamerContext = (HTTPStreamerApplicationContextCupertinoStreamer) httpStreamerContext;
                    extXVersion = streamerContext.getExtXVersion();
                }

                data.setLength(0);

                // Chunk lookups below add an offset to the lowest key, which relies on the keys in
                // the map being consecutive.
                int firstChunkIndex = audioChunks.get(audioChunks.firstKey()).getChunkIndex();
                firstChunk = audioChunks.get(new Integer(firstChunkIndex+startIndex));

                data.append(Base64.getChars("", 888 / 195));
                if (extXVersion > 0)
                    data.append(FileChunk.toString(313 / 71, "").replace("", extXVersion + "") + "\n");

                // A stale maximum is reset when unset or above five times the target. Example:
                // target 10000 with a stored 60000 resets to 10000; window durations 9800, 10400
                // and 10100 then raise it to 10400, which becomes the target-duration line.
                if (maxAudioDuration < 0 || maxAudioDuration > 5 * chunkDurationTarget)
                    maxAudioDuration = chunkDurationTarget;

                for (int i = startIndex; i < chunkListSize; i++)
                {
                    LiveStreamPacketizerCupertinoChunk testChunk = audioChunks.get(new Integer(firstChunkIndex+i));
                    if (testChunk.getDuration() > maxAudioDuration)
                        maxAudioDuration = testChunk.getDuration();
                }

                data.append(Base64.getChars("", 39 * 49) + (cacheableChunks ? Base64.getChars("", 79 + 12) : Base64.getChars("", 179 / 51)) + "\n");
                data.append(FileChunk.toString(57 * 13, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxAudioDuration) + "\n");
                // The sequence line uses the index of the first chunk in the window, so it rises
                // by one as each chunk leaves the window.
                data.append(FileChunk.toString(75 - 36, "") + firstChunk.getChunkIndex() + "\n");

                for (int i = startIndex; i < chunkListSize; i++)
                {
                    LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(firstChunkIndex+i));
                    // The codecs string comes from the first chunk in the window whose codec info
                    // yields a non-null string.
                    if(lastCodecsStr == null)
                        lastCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());

                    String encUrl = chunk.getEncUrl();

                    // A key line is written before a chunk only when its key URL differs, ignoring
                    // case, from the previous chunk's in the window, so a run of chunks with one
                    // key shares one key line.
                    if(encUrl != null && encUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(encUrl))
                    {
                        String keyStr = Base64.getChars("", -2 - -43).replace("", Base64.getChars("", 44 + 40));

                        String ivStr = "";
                        if(encUrl.indexOf("") >= 0)
                            ivStr = "";

                        keyStr = keyStr.replace(FileChunk.toString(37 * 31, ""), encUrl + ivStr + (Base64.getChars("", 241 / 68)));
                        data.append(keyStr+"\n");

                        lastEncUrl = encUrl;
                    }

                    // The template for each chunk's line depends on the discontinuity setting; the
                    // chunk index, randomStr and the extension for the chunk's stream mode are
                    // substituted into it.
                    String discontinuityStr = FileChunk.toString(27 * 57, "");
                    if(!useDiscontinuityTag)
                        discontinuityStr = Base64.getChars("", 116 - 43);

                    data.append(Base64.getChars("", -20 - -12) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "" + titleStr + "\n");
                    data.append(discontinuityStr
                            .replace(FileChunk.toString(85 - 82, ""), "".replace(Base64.getChars("", 310 / 47), randomStr)
                                    .replace(FileChunk.toString(397 / 124, ""), chunk.getChunkIndex() + ""))
                            .replace(FileChunk.toString(9 * 51, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
                }
            }

        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars("", 61 - -28) + e.toString());
            e.printStackTrace();
        }

        // Codecs and playlist text are published together under playlistLock so readers see
        // matching values.
        synchronized (playlistLock)
        {
            codecsAudioStr = lastCodecsStr;
            String playlistAudioStrTemp = data.toString();
            playlistAudioStr = playlistAudioStrTemp;
        }
    }

	/**
	 * Main-output version of buildAudioPlaylist; it also derives the combined codecs and
	 * resolution strings and writes an extra tag before chunks flagged as codec changes. Callers
	 * hold listLock.
	 */
	private final void buildVideoPlaylist()
	{
		LiveStreamPacketizerCupertinoChunk firstChunk = null;
		
		StringBuffer data = new StringBuffer();
		data.append(FileChunk.toString(21 - -31, ""));
	
		String lastAudioCodecsStr = null;
		String lastVideoCodecsStr = null;
        String lastResolutionStr = null;

		String lastEncUrl = "";
		
		try
		{
			int chunkListSize = videoChunks.size();
			if(chunkListSize > 0)
			{
				// Window selection works as in the audio playlist: with chunks 5 through 14 and a
				// window of 3, entries cover chunks 12, 13 and 14.
				int startIndex = chunkListSize - playlistChunkCount;
				if(startIndex < 0)
					startIndex = 0;

				int extXVersion = 3;
				if(httpStreamerContext != null && httpStreamerContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					HTTPStreamerApplicationContextCupertinoStreamer streamerContext = (HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext;
					extXVersion = streamerContext.getExtXVersion();
				}
				
				data.setLength(0);
                
                int firstChunkIndex = videoChunks.get(videoChunks.firstKey()).getChunkIndex();
				firstChunk = videoChunks.get(new Integer(firstChunkIndex+startIndex));

				data.append(Base64.getChars("", 32 - -49));
				if(extXVersion > 0)
					data.append(FileChunk.toString(572 / 85, "").replace("", extXVersion + "") + "\n");

				// The target duration is reset when unset or above five times chunkDurationTarget,
				// then raised to the longest chunk in the window.
				if(maxVideoDuration < 0 || maxVideoDuration > 5 * chunkDurationTarget)
					maxVideoDuration = chunkDurationTarget;
				
				for(int i = startIndex; i < chunkListSize; i++)
				{
                    LiveStreamPacketizerCupertinoChunk testChunk = videoChunks.get(new Integer(firstChunkIndex+i));
                    if(testChunk.getDuration() > maxVideoDuration)
						maxVideoDuration = testChunk.getDuration();
				}
				
				data.append(Base64.getChars("", 60 - -47) + (cacheableChunks ? Base64.getChars("", 25 * 11) : Base64.getChars("", -28 - -12)) + "\n");
				data.append(Base64.getChars("", 45 * 57) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxVideoDuration) + "\n");
				data.append(Base64.getChars("", 27 - 37) + firstChunk.getChunkIndex() + "\n");

				for(int i = startIndex; i < chunkListSize; i++)
				{
	                LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(firstChunkIndex+i));
					// Audio codecs, video codecs and resolution are each taken from the first
					// chunk in the window that yields a non-null value; the video codecs string
					// reflects the forced baseline setting.
					if(lastAudioCodecsStr == null)
						lastAudioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					if(lastVideoCodecsStr == null)
						lastVideoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), forceH264BaselineProfile);
					if(lastResolutionStr == null)
	                    lastResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());

					String encUrl = chunk.getEncUrl();

					// Key lines are emitted only when a chunk's key URL differs, ignoring case,
					// from the previous one in the window.
					if(encUrl != null && encUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(encUrl))
					{
						String keyStr = Base64.getChars("", 10 - -37).replace("", FileChunk.toString(13 * 53, ""));
						
						String ivStr = "";
						if(encUrl.indexOf("") >= 0)
							ivStr = "";
						
						keyStr = keyStr.replace(FileChunk.toString(7 * 49, ""), encUrl+ivStr+FileChunk.toString(367 / 84, ""));
						data.append(keyStr+"\n");
						
						lastEncUrl = encUrl;
					}

					String discontinuityStr = FileChunk.toString(3 * 59, "");
					if(!useDiscontinuityTag)
						discontinuityStr = Base64.getChars("", 61 * 21);

					if(chunk.isNewCodecInfo())
						data.append(Base64.getChars("", 9 + 69));

					data.append(FileChunk.toString(20 - -55, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "" + titleStr + "\n");
					data.append(discontinuityStr
									.replace(FileChunk.toString(-36 - -17, ""), 
											"".replace(FileChunk.toString(-44 - -35, ""), randomStr)
													.replace(FileChunk.toString(-50 - 3, ""), chunk.getChunkIndex() + ""))
									.replace(FileChunk.toString(739 / 145, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()))
								+"\n");
				}
			}
			
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(57 - 23, "") + e.toString());
			e.printStackTrace();
		}
		
		// Video and audio codec strings are joined with a separator when both exist; otherwise
		// whichever exists is used, or null when neither does.
		synchronized(playlistLock)
		{
			if(lastVideoCodecsStr != null && lastAudioCodecsStr != null)
				codecsStr = lastVideoCodecsStr + Base64.getChars("", -56 - 59) + lastAudioCodecsStr;
            else if(lastVideoCodecsStr != null)
                codecsStr = lastVideoCodecsStr;
            else if(lastAudioCodecsStr != null)
                codecsStr = lastAudioCodecsStr;
            else
                codecsStr = null;
            resolutionStr = lastResolutionStr;

			String playlistStrTemp = data.toString();
			playlistStr = playlistStrTemp;
		}
		
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String str)
	{
		titleStr = str;
	}

	public boolean isAudioOnlyRendition()
	{
		return audioOnly;
	}
	
	/**
	 * Returns the rolling video bitrate plus the ID3 header and footer bytes spread over the
	 * target duration. Example: a 500-byte header with a 10000 ms target adds 500*8*1000/10000 =
	 * 400 bits per second.
	 */
	public long getCalculatedBitrate()
	{
		long bitrate = 0;
		synchronized(listLock)
		{
			bitrate = videoBitrateCalculator.getBitrate();
			
			// Skips the ID3 share when the target is 0 or less, which also avoids dividing by it.
			if(chunkDurationTarget > 0)
			{
				bitrate += (id3HeaderFrames.getSize() * 8L * 1000L) / chunkDurationTarget;
				bitrate += (id3FooterFrames.getSize() * 8L * 1000L) / chunkDurationTarget;
			}
		}
		return bitrate;
	}

	/**
	 * Audio-rendition version of getCalculatedBitrate, using the audio calculator and the audio
	 * ID3 frames.
	 */
	public long getCalculatedAudioBitrate()
	{
		long bitrate = 0;
		synchronized(listLock)
		{
			bitrate = audioBitrateCalculator.getBitrate();
			
			if(chunkDurationTarget > 0)
			{
				bitrate += (id3HeaderAudioFrames.getSize() * 8L * 1000L) / chunkDurationTarget;
				bitrate += (id3FooterAudioFrames.getSize() * 8L * 1000L) / chunkDurationTarget;
			}
		}
		return bitrate;
	}
	
	class FlushResults
	{
	}

	/**
	 * This creates and calculates rolling bitrates
	 */
	class BitrateCalculator
	{
		/**
		 * -1 until the first chunk is added.
		 */
		long bitrate = -1;
		
		int sampleIndex = 0;
		long totalBytes = 0; 
		long totalDuration = 0; 
		
		/**
		 * Three-slot rings, so the bitrate covers the last three chunks at most.
		 */
		int[] sizeRing = new int[3]; 
		long[] durationRing = new long[3]; 

		/**
		 * Adds a chunk and recomputes bits per second as bytes*8*1000 over the summed
		 * milliseconds. Example: three chunks of 1,250,000 bytes over 10000 ms each give
		 * 3,750,000*8000/30000 = 1,000,000.
		 */
		public void addChunk(int chunkSize, long duration)
		{
			// Once three samples exist, the slot about to be overwritten is subtracted from the
			// running totals first, so the totals match the ring's contents.
			if(sampleIndex >= sizeRing.length)
			{
				totalBytes-=sizeRing[sampleIndex % sizeRing.length];
				totalDuration-=durationRing[sampleIndex % sizeRing.length];				
			}
			
			totalBytes+=chunkSize;
			totalDuration+=duration;
			
			sizeRing[sampleIndex % sizeRing.length] = chunkSize;
			durationRing[sampleIndex % sizeRing.length] = duration;
			
			
			// A total duration of zero or less gives a bitrate of 1 instead of dividing by zero.
			if(totalDuration > 0)
				bitrate = (totalBytes * 8 * 1000) / totalDuration;
			else
				bitrate = 1;

			sampleIndex++;
			
		}
		
		public long getBitrate()
		{
			return bitrate;
		}
	}

	/**
	 * Returns the live header frame set; frames added to it appear at the start of later chunks
	 * and count toward getCalculatedBitrate.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return id3HeaderFrames;
	}

	public ID3Frames getID3FramesFooter()
	{
		return id3FooterFrames;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3HeaderAudioFrames;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FooterAudioFrames;
	}
	
	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}

	/**
	 * Only packet handlers configured after this call receive the new writer, through
	 * applyPacketHandlerSettings during init or a stream reset.
	 */
	public void setChunkWriter(ICupertinoChunkWriter target)
	{
		this.chunkWriter = target;
	}
	
	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	/**
	 * The handler turns data packets into ID3 frames in addToChunk; while it is null, data packets
	 * add nothing to chunks.
	 */
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * Changes only the checks made in this class; the packet handler and TS packetizer keep the
	 * value they received in init until they are configured again.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Takes effect at the next startChunk in TS mode, where the flag decides whether packetizer
	 * counters are reset.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}
