/*
 * Cuts a live media stream into numbered chunks, keeps a bounded window of finished chunks, and
 * publishes playlist text and bootstrap box bytes that describe that window. Packets enter through
 * internalHandlePacket and go to a SanJosePacketHandler, which calls back into startChunk,
 * addToChunk and endChunk through the chunk-writer interface. Blocks pass through sortTS, which
 * orders audio and video by timecode, then through encryptTS, which holds one block back, and then
 * into addToChunkTS. Every event is also stored as a numbered repeater holder, so a reader can
 * replay from a sequence number. The chunk map, the repeater list and the published outputs are
 * guarded by lock; the state of the chunk being built is not.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{	
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	/**
	 * Upper bound on finished chunks kept in chunkMap; trimChunksAndRepeaters drops the lowest
	 * indices beyond it.
	 */
	private int maxChunkCount = 10;
	/**
	 * isPlaylistReady reports true only once chunkMap holds at least this many chunks.
	 */
	private int minPlaylistChunks = 1;
	/**
	 * Chunks with an index above this are not logged when they end; 0 logs every chunk.
	 */
	private int maxLoggedChunkIndex = 10;
	/**
	 * Number of recent chunks listed in the fragment run table of the bootstrap box; the full
	 * variant lists one more.
	 */
	private int abstChunkWindow = 4;
	/**
	 * Repeater holders whose chunk id is more than this many chunks behind the newest finished
	 * chunk are trimmed.
	 */
	private int repeaterWindow = 4;
	/**
	 * Passed to the packet handler with the tolerance below; timecodes use the 1000-per-second
	 * timescale written into the bootstrap box, so 10000 is ten seconds.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugEnabled = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	private String encryptionKeyPrefix = null;
	private String repeaterKey = null;
	private boolean encryptionEnabled = true;
	private boolean debugOverheadStats = false;

	private String title = null;
	private boolean cacheable = false;

	/**
	 * Guards chunkMap, repeaterHolders, the playlist strings and the bootstrap data; exposed
	 * through getLock so other packetizers' maps can be read under it.
	 */
	private Object lock = new Object();
	/**
	 * Finished chunks keyed by chunk index; indices are consecutive because they come from
	 * chunkCounter and trimming only removes the lowest key.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented before each chunk starts, so the first chunk has index 1.
	 */
	private int chunkCounter = 0;
	private String playlistStr = "";
	private String playlistFragmentStr = "";
	/**
	 * Latest bootstrap boxes; each rebuild replaces these objects instead of changing them, so
	 * arrays already handed out keep their content.
	 */
	private ABSTData abstFullData = new ABSTData();
	private ABSTData abstStartData = new ABSTData();
	private boolean useFullAbst = true;
	/**
	 * Mirrors abstSequence after each rebuild; stays -1 until the first chunk is stored.
	 */
	private int abstBootstrapVersion = -1;
	
	private SanJoseEncInfo encInfo = null;
	private boolean encKeyAssigned = false;

	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	/**
	 * Next sequence number for a repeater holder; every holder that is added takes one value, so
	 * sequences in repeaterHolders are contiguous.
	 */
	private long repeaterSequence = 0;
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();

	private int currentChunkId = -1;
	/**
	 * Both -1 means sortTS passes blocks straight through without audio/video interleaving.
	 */
	private int currentStartParamOne = -1;
	private int currentStartParamTwo = -1;
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * One-block delay buffer used by encryptTS, so the last block of a chunk can be encrypted with
	 * the final flag set.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	private SanJoseEncryptor encryptor = null;
	private List<SanJoseTSHolder> audioHolders = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoHolders = new ArrayList<SanJoseTSHolder>();
	private String playlistName = null;
	private int abstSequence = 0;
	
	/**
	 * High-water mark of repeaterHolders size, reported by getDebugRepeaterItemsSize.
	 */
	private int maxRepeaterSize = 0;
	/**
	 * Bits per second estimated once from the first stored chunk; 0 until then.
	 */
	private int estimatedBitrate = 0;
	/**
	 * Empty unless the stream-prefix property is enabled in init.
	 */
	private String sessionId = "";
	
	@Override
	public void init(String playlistName, String title, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerArgs)
	{
		// The base init must run first because getProperties reads the settings it stores.
		super.init(playlistName, title, appInstance, packetizerArgs);
		
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		this.playlistName = playlistName;
		
		// Property keys are read in pairs with the current value as default, so the second key in
		// each pair overrides the first, and application properties override packetizer properties
		// where both are read.
		this.title = props.getPropertyStr(Base64.getChars("", 15 * 57), this.title);
		// With no title configured, the playlist name doubles as the title, which also becomes the
		// movie identifier in the bootstrap box.
		if (this.title == null)
			this.title = playlistName;
		
		this.encryptionEnabled = props.getPropertyBoolean(Base64.getChars("", 11 * 19), this.encryptionEnabled);
		this.encryptionEnabled = props.getPropertyBoolean(FileChunk.toString(-15 - -62, ""), this.encryptionEnabled);
		this.encryptionEnabled = appProps.getPropertyBoolean(Base64.getChars("", 25 * 63), this.encryptionEnabled);
		this.encryptionEnabled = appProps.getPropertyBoolean(FileChunk.toString(217 / 49, ""), this.encryptionEnabled);
		
		this.useFullAbst = appProps.getPropertyBoolean(FileChunk.toString(725 / 231, ""), this.useFullAbst);
		
		this.maxChunkCount = props.getPropertyInt(Base64.getChars("", 61 * 59), this.maxChunkCount);
		this.maxChunkCount = props.getPropertyInt(Base64.getChars("", 21 - 26), this.maxChunkCount);
		
		this.minPlaylistChunks = props.getPropertyInt(FileChunk.toString(241 / 71, ""), this.minPlaylistChunks);
		this.minPlaylistChunks = props.getPropertyInt(Base64.getChars("", 1089 / 161), this.minPlaylistChunks);

		this.maxLoggedChunkIndex = props.getPropertyInt(FileChunk.toString(-21 - -10, ""), this.maxLoggedChunkIndex);
		this.maxLoggedChunkIndex = props.getPropertyInt(FileChunk.toString(52 - 16, ""), this.maxLoggedChunkIndex);

		this.abstChunkWindow = props.getPropertyInt(FileChunk.toString(109 + 42, ""), this.abstChunkWindow);
		this.abstChunkWindow = props.getPropertyInt(Base64.getChars("", 18 - -18), this.abstChunkWindow);
		
		this.repeaterWindow = props.getPropertyInt(Base64.getChars("", 545 / 91), this.repeaterWindow);
		this.repeaterWindow = props.getPropertyInt(FileChunk.toString(24 - 35, ""), this.repeaterWindow);
		
		this.chunkDurationTarget = props.getPropertyInt(FileChunk.toString(49 * 3, ""), this.chunkDurationTarget);
		this.chunkDurationTarget = props.getPropertyInt(Base64.getChars("", 1196 / 189), this.chunkDurationTarget);

		this.chunkDurationTolerance = props.getPropertyInt(Base64.getChars("", -32 - 21), this.chunkDurationTolerance);
		this.chunkDurationTolerance = props.getPropertyInt(FileChunk.toString(58 - 41, ""), this.chunkDurationTolerance);

		this.waitForCodecTime = props.getPropertyInt(Base64.getChars("", 59 - 27), this.waitForCodecTime);
		this.waitForCodecTime = props.getPropertyInt(Base64.getChars("", 23 - 41), this.waitForCodecTime);

		this.maxSaveHolderSize = props.getPropertyInt(Base64.getChars("", 148 / 41), this.maxSaveHolderSize);
		this.maxSaveHolderSize = props.getPropertyInt(FileChunk.toString(121 + 47, ""), this.maxSaveHolderSize);

		this.maxChunkKeyCount = props.getPropertyInt(FileChunk.toString(25 * 57, ""), this.maxChunkKeyCount);
		this.maxChunkKeyCount = props.getPropertyInt(Base64.getChars("", 14 - 3), this.maxChunkKeyCount);	
		
		this.chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.toString(663 / 206, ""), this.chunkBreakOnPTS);
		this.chunkBreakOnPTS = props.getPropertyBoolean(Base64.getChars("", -47 - -23), this.chunkBreakOnPTS);

		this.packetSortTime = props.getPropertyInt(Base64.getChars("", 1642 / 249), this.packetSortTime);
		this.packetSortTime = props.getPropertyInt(FileChunk.toString(838 / 186, ""), this.packetSortTime);

		this.debugEnabled = props.getPropertyBoolean(FileChunk.toString(78 + 3, ""), this.debugEnabled);
		this.debugEnabled = props.getPropertyBoolean(FileChunk.toString(-19 - -44, ""), this.debugEnabled);

		this.debugAACTimecodes = props.getPropertyBoolean(Base64.getChars("", 109 / 32), this.debugAACTimecodes);
		this.debugAACTimecodes = props.getPropertyBoolean(Base64.getChars("", 228 / 74), this.debugAACTimecodes);

		this.debugOverheadStats = props.getPropertyBoolean(FileChunk.toString(238 / 59, ""), this.debugOverheadStats);

		this.cacheable = props.getPropertyBoolean(Base64.getChars("", 313 / 58), this.cacheable);
		this.cacheable = props.getPropertyBoolean(Base64.getChars("", 358 / 97), this.cacheable);
		
		this.encryptionKeyPrefix = props.getPropertyStr(Base64.getChars("", 62 - 19), this.encryptionKeyPrefix);
		this.encryptionKeyPrefix = appProps.getPropertyStr(Base64.getChars("", 48 + 82), this.encryptionKeyPrefix);

		repeaterKey = props.getPropertyStr(FileChunk.toString(-31 - 45, ""), repeaterKey);
		repeaterKey = appProps.getPropertyStr(FileChunk.toString(857 / 209, ""), repeaterKey);

		boolean enableSmilFileNameStreamPrefix = false;
		enableSmilFileNameStreamPrefix = props.getPropertyBoolean(FileChunk.toString(57 - -3, ""), enableSmilFileNameStreamPrefix);
		enableSmilFileNameStreamPrefix = appProps.getPropertyBoolean(Base64.getChars("", 34 - -8), enableSmilFileNameStreamPrefix);
		// Builds a fixed prefix followed by 8 random characters from HTTPStreamerUtils.
		if (enableSmilFileNameStreamPrefix)
			sessionId = FileChunk.toString(60 + 27, "") + HTTPStreamerUtils.getRandomString(8);
		
		// Must follow all property reads so the handler gets the final values.
		applyPacketHandlerSettings();
		
		String streamStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.getChars("", 54 + 77) + streamStr + FileChunk.toString(531 / 127, "") + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.getChars("", 34 + 58) + streamStr + Base64.getChars("", 731 / 150) + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.toString(39 + 43, "") + streamStr + FileChunk.toString(300 / 45, "") + abstChunkWindow);
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.toString(-32 - -56, "") + streamStr + Base64.getChars("", 33 * 3));
		
		// With a key prefix configured, the key comes from the vhost HTTP streamer context, module
		// functions are notified, and the key URL is built from the prefix, application name,
		// instance name and playlist name; if getEncKey returns null, encInfo stays null and
		// nothing is encrypted. Without a prefix, the key info comes from
		// LiveStreamPacketizerSanJoseUtils.
		if (encryptionKeyPrefix != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, playlistName);
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, playlistName, encKey);
				
				String encUrl = encryptionKeyPrefix;
				if (!encUrl.endsWith(""))
					encUrl += "";
				encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + playlistName + FileChunk.toString(-39 - -57, "");
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
				encInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, playlistName);
		}
		
		if (encInfo != null)
		{
			// When a repeater key is configured, the encryption key is transformed into repeater
			// key bytes, which startChunk then carries in every chunk-start repeater holder.
			byte[] repeaterKeyBytes = null;
			if (repeaterKey != null)
				repeaterKeyBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);

			if (repeaterKeyBytes != null)
				encInfo.setEncRepeaterBytes(repeaterKeyBytes);
			
			// Only the characters of the hex key from position 28 on are logged; a 16-byte key
			// gives 32 hex characters, so 4 are shown.
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.getChars("", 31 * 29) + streamStr + FileChunk.toString(7 * 57, "") + encInfo.getEncKey().substring(28));
			
			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.toString(104 - 49, "") + streamStr + Base64.getChars("", 39 + 5) + encInfo.getEncUrl());
		}
	}

	/**
	 * Must be called again each time packetHandler is replaced; it also registers this object as
	 * the handler's chunk writer.
	 */
	private final void applyPacketHandlerSettings()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}
	
	public byte[] getEncryptionKeyBytes()
	{
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}

	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}
		
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * Replaces the handler instead of resetting it, which discards anything the old handler had
	 * buffered, then clears this packetizer's own chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.getChars("", 61 * 3) + stream.getContextStr() + "");
		packetHandler = new SanJosePacketHandler();
		applyPacketHandlerSettings();
		resetStream();
	}
	
	/**
	 * Clears the chunk in progress, the queues and the encryptor, then empties chunkMap.
	 * updateABSTData does nothing on an empty map, so the previous playlist strings and bootstrap
	 * bytes stay published until a new chunk ends.
	 */
	public void resetStream()
	{
		currentChunk = null;
		pendingTSHolder = null;
		audioHolders.clear();
		videoHolders.clear();
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
		
		synchronized(lock)
		{
			chunkMap.clear();
			updateABSTData();
		}

		// A holder built from the sequence alone marks the reset for repeater readers; consecutive
		// markers of the same type collapse into one, and no sequence number is used when the
		// marker is skipped.
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence);
		synchronized(lock)
		{
			boolean add = true;
			int size = repeaterHolders.size();
			if (size > 0)
			{
				// skip when the last repeater item is already of this type
				if (repeaterHolders.get(size-1).getRepeaterType() == holder.getRepeaterType())
					add = false;
			}
			
			if (add)
			{
				repeaterSequence++;
				repeaterHolders.add(holder);
			}
		}
	}
	
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// touch records activity time before the handler may produce chunk callbacks.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}

	public void setMetaData(SanJosePacketHolder holder)
	{
		// A packet that converts to no block is dropped.
		byte[] tsBlock = SanJoseUtilities.holderToRTMPBlock(holder);
		if (tsBlock != null)
			setMetaData(new SanJoseTSHolder(holder.getType(), holder.getCodec(), tsBlock, 0, tsBlock.length, holder.getTimecode()));
	}
	
	public void setMetaData(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());
		
		// Metadata is attached to the chunk in progress, which is where getMetaDataChunk later
		// reads it for the playlist.
		if (currentChunk != null)
			currentChunk.setMetaDataHolder(holder);

		// Recorded as repeater type 7 with chunk id 0; the codec setters below use types 6 for
		// audio and 5 for video.
		SanJoseRepeaterHolder repHolder = new SanJoseRepeaterHolder(repeaterSequence, 0, holder);
		repHolder.setRepeaterType(7);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repHolder);
		}
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfo)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(mediaCodecInfo);
		
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence);
		holder.setRepeaterType(6);
		holder.setCodecInfoAudio(mediaCodecInfo);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(holder);
		}
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfo)
	{
		touch(System.currentTimeMillis());
		
		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(mediaCodecInfo);

		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence);
		holder.setRepeaterType(5);
		holder.setCodecInfoVideo(mediaCodecInfo);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(holder);
		}
	}
	
	/**
	 * Prints to standard output without taking lock, showing each run of same-typed holders once.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(Base64.getChars("", 78 + 52));
		int lastRepeaterType = -1;
		for(SanJoseRepeaterHolder holder : repeaterHolders)
		{
			if (holder.getRepeaterType() == lastRepeaterType)
				continue;
			
			lastRepeaterType = holder.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastRepeaterType));
		}
	}
	
	/**
	 * Called by the packet handler; the chunk's repeater holder carries the encryption URL and
	 * repeater key bytes, if any, so a repeater can rebuild the same chunk.
	 */
	public void startChunk(int streamMode, int paramOne, int paramTwo, long timecode)
	{
		chunkCounter++;
		currentChunkId = streamMode;
		currentStartParamOne = paramOne;
		currentStartParamTwo = paramTwo;
		
		String encUrl = "";
		byte[] encRepeaterKey = null;
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encRepeaterKey = encInfo.getEncRepeaterBytes();
		}
		startChunkTS(chunkCounter, false, streamMode, paramOne, paramTwo, timecode, encUrl, encRepeaterKey);
		
		// An 8-byte block with a 4-byte size placeholder at offset 0 and a 4-byte tag at offset 4.
		// Type 18 bypasses the audio/video queues, and the pending slot is empty at chunk start,
		// so this block becomes the first block of the chunk, which endChunk then patches.
		byte[] abstBlock = new byte[8];
		System.arraycopy(Base64.getChars("", -64 - 2).getBytes(), 0, abstBlock, 4, 4);
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(18, -1, abstBlock, 0, abstBlock.length, timecode);
		sortTS(tsHolder, false);
	}
	
	public void endChunk(long timecode)
	{
		// Flushing drains both queues and pushes the pending block with the final-encryption flag
		// before the size is patched.
		sortTS(null, true);
		
		if (currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			// Writes the final chunk size into the first 4 bytes of the leading block added by
			// startChunk.
			BufferUtils.longToByteArray(currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}
		
		endChunkTS(timecode);
		// Each chunk gets a fresh encryptor, so it is closed and dropped here.
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
	}

	/**
	 * Audio (type 8) and video (type 9) blocks are queued and released in timecode order; other
	 * types go out at once. Without flushAll, blocks are released only while both queues are
	 * non-empty, and ties go to audio. Example: audio [100, 200] and video [150] release audio
	 * 100, then video 150, then stop with audio 200 held until more video arrives. With flushAll,
	 * both queues are drained completely.
	 */
	public void sortTS(SanJoseTSHolder tsHolder, boolean flushAll)
	{
		if (currentStartParamOne == -1 || currentStartParamTwo == -1)
		{
			if (tsHolder != null)
				encryptTS(tsHolder);
		}
		else
		{
			if (tsHolder != null)
			{
				switch(tsHolder.getType())
				{
					case 8:
						audioHolders.add(tsHolder);
						break;
	
					case 9:
						videoHolders.add(tsHolder);
						break;
						
					default:
						encryptTS(tsHolder);
						break;
				}
			}
			
			boolean loop = false;
			if (flushAll)
			{
				if (audioHolders.size() > 0 || videoHolders.size() > 0)
					loop = true;
			}
			else
			{
				if (audioHolders.size() > 0 && videoHolders.size() > 0)
					loop = true;				
			}
				
			while(loop)
			{
				long audioTime = Long.MAX_VALUE;
				long videoTime = Long.MAX_VALUE;
				
				if (audioHolders.size() > 0)
				{
					SanJoseTSHolder holder = audioHolders.get(0);
					audioTime = holder.getTimecode();
				}

				if (videoHolders.size() > 0)
				{
					SanJoseTSHolder holder = videoHolders.get(0);
					videoTime = holder.getTimecode();
				}
				
				if (videoTime < audioTime)
				{
					encryptTS(videoHolders.remove(0));
				}
				else
				{
					encryptTS(audioHolders.remove(0));
				}
				
				if (flushAll)
				{
					if ((audioHolders.size() <= 0 && videoHolders.size() <= 0))
						break;
				}
				else
				{
					if (!(audioHolders.size() > 0 && videoHolders.size() > 0))
						break;
				}
			}		
		}
		
		// Passing null pushes out the last pending block and tells the encryptor this is the end
		// of the chunk.
		if (flushAll)
			encryptTS(null);
	}
	
	/**
	 * Adds the previously pending block and keeps the new one pending; the one-block delay lets
	 * the encryptor learn that a block is the last one, which is when tsHolder is null. Encrypted
	 * output replaces the block, with offset reset to 0.
	 */
	public void encryptTS(SanJoseTSHolder tsHolder)
	{
		if (pendingTSHolder != null)
		{
			if(encryptor != null)
			{
				byte[] encryptBytes = pendingTSHolder.getBlock();
				int encryptOffset = pendingTSHolder.getOffset();
				int encryptLen = pendingTSHolder.getLen();
				
				byte[] encryptedBytes = encryptor.encryptChunk(encryptBytes, encryptOffset, encryptLen, tsHolder==null);
				if (encryptedBytes != null)
				{
					pendingTSHolder.setBlock(encryptedBytes);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(encryptedBytes.length);
				}
			}
			
			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}
		
		pendingTSHolder = tsHolder;
	}
	
	/**
	 * Audio and video codec-config packets are skipped here because codec data reaches chunks
	 * through setCodecInfoAudio and setCodecInfoVideo. Video blocks also carry the key-frame flag,
	 * which addToChunkTS counts. Packets that convert to no block are dropped.
	 */
	public void addToChunk(SanJosePacketHolder holder)
	{
		byte[] block = null;
		
		if (holder.getType() == 8)
		{
			if (!holder.isCodecConfig())
			{
				block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					sortTS(tsHolder, false);
				}
			}
		}
		else if (holder.getType() == 9)
		{
			if (!holder.isCodecConfig())
			{
				block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					if (holder.getType() == 9)
						tsHolder.setKey(holder.isKey());
					sortTS(tsHolder, false);
				}
			}
		}
		else
		{
			block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block != null)
			{
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
				tsHolder.setDataLen(holder.getDataLen());
				sortTS(tsHolder, false);
			}
		}
	}

	public void startChunkTS(int chunkIndex, boolean alwaysIncludeKey, int streamMode, int paramOne, int paramTwo, long timecode, String encUrl, byte[] encRepeaterKey)
	{
		touch(System.currentTimeMillis());
		
		// Runs at most once: encKeyAssigned is set even when no key can be derived, so later
		// chunks never retry. When both repeater key values are present, the encryption key is
		// rebuilt from the repeater bytes and replaces the key in encInfo.
		if (alwaysIncludeKey && !encKeyAssigned)
		{
			if (encRepeaterKey != null && repeaterKey != null)
			{
				if (encInfo != null)
				{
					byte[] keyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterKey, repeaterKey);
					if (keyBytes != null)
					{
						encInfo.setEncKeyBytes(keyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(keyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterKey);
					}
				}
			}
			encKeyAssigned = true;
		}
		
		// The new chunk starts empty; blocks arrive through addToChunkTS and it becomes visible to
		// readers only when endChunkTS puts it in chunkMap.
		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(cacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterKey);
		currentChunk.setStreamMode(streamMode);

		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, streamMode, paramOne, paramTwo, encUrl, timecode, encRepeaterKey);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(holder);
		}
	}
	
	public void endChunkTS(long endTimecode)
	{
		touch(System.currentTimeMillis());
		
		// Each of the three steps below has its own catch, so a failure in the repeater or logging
		// step does not stop the chunk from being stored.
		if (currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), endTimecode);
				repeaterSequence++;
				synchronized(lock)
				{
					repeaterHolders.add(holder);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(250 / 74, "") + getContextStr() + Base64.getChars("", 127 + 87) + e.toString());
			}
		}
		
		if (currentChunk != null)
		{
			try
			{
				// Duration is end minus start timecode; for example, a start of 20000 and an end
				// of 30000 give 10000.
				long chunkDuration = endTimecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(chunkDuration);
				if (maxLoggedChunkIndex == 0 || currentChunk.getChunkIndex() <= maxLoggedChunkIndex)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.toString(177 / 45, "") + getContextStr() + Base64.getChars("", 30 + 59) + currentChunk.getChunkIndex() + Base64.getChars("", 1 - -56) + currentChunk.getAudioCount() + "" + currentChunk.getVideoCount() + "" + currentChunk.getVideoKeyCount() + FileChunk.toString(17 + 52, "") + chunkDuration);
				}
				
				if (debugOverheadStats)
				{
					long chunkDataSize = 0;
					long chunkSize = currentChunk.getDataSize();
					
					for(LiveStreamingSanJoseBlock block : currentChunk.getBlockList())
						chunkDataSize += block.getLen();
					
					// Percent overhead of block bytes over payload bytes, kept to two decimals
					// through integer math. For example, 10500 block bytes over 10000 payload
					// bytes gives 500 * 10000 / 10000 = 500, then 5.0. A zero payload size throws,
					// and the catch below skips only these statistics.
					double overheadPercent = (chunkDataSize - chunkSize) * 10000 / chunkSize;
					overheadPercent = overheadPercent / 100D;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.toString(7 * 59, "") + getContextStr() + FileChunk.toString(7 * 57, "") + currentChunk.getChunkIndex() + FileChunk.toString(9 + 117, "") + chunkDataSize + "" + chunkSize + Base64.getChars("", 21 * 41) + overheadPercent + "");					
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(92 + 45, "") + getContextStr() + Base64.getChars("", 462 / 70) + e.toString());
			}
		}
		
		try
		{
			// Falls back to the chunk counter when there is no chunk in progress, so trimming
			// still uses the newest index.
			int lastChunkIndex = chunkCounter;
			
			synchronized(lock)
			{
				if (currentChunk != null)
				{
					chunkMap.put(currentChunk.getChunkIndex(), currentChunk);
					lastChunkIndex = currentChunk.getChunkIndex();
				}
				
				// Storing, trimming and rebuilding happen under one lock hold, so readers never
				// see a chunk map that does not match the published playlist and bootstrap data.
				trimChunksAndRepeaters(lastChunkIndex);
				updateABSTData();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars("", 13 - 9) + getContextStr() + Base64.getChars("", 23 + 112) + e.toString());
		}
		
		// Clearing currentChunk makes later metadata and codec setters skip chunk updates until
		// the next startChunkTS.
		currentChunk = null;
	}

	public void addToChunkTS(SanJoseTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		
		// Every block is recorded for repeaters before it is added to the chunk.
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tsHolder);
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(holder);
		}

		if (currentChunk != null)
		{
			byte[] block = tsHolder.getBlock();
			
			switch(tsHolder.getType())
			{
				case 8:	
					currentChunk.incAudioCount();
					break;
					
				case 9:
					currentChunk.incVideoCount();
					if (tsHolder.isKey())
						currentChunk.incVideoKeyCount();
					break;
					
				default:
					break;
			}
			
			// The block length counts toward the chunk size, while incDataSize adds the payload
			// length, which is the figure behind the bitrate estimate and the overhead statistics.
			currentChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			currentChunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
	/**
	 * Returns the sequence of the newest repeater holder, or -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long nextSeq = -1;
		synchronized(lock)
		{
			int size = repeaterHolders.size();
			if (size > 0)
				nextSeq = repeaterHolders.get(size-1).getSequence();
		}
		
		return nextSeq; 
	}
	
	/**
	 * Appends holders from startSequence onward to the caller's list; a negative start copies them
	 * all. The position comes from the difference to the first sequence, which works because
	 * sequences in the list are contiguous. Example: first sequence 120 and start 125 give
	 * position 5. A start older than the first retained holder gives a negative position and adds
	 * nothing; a start past the end adds nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> list, long startSequence)
	{
		synchronized(lock)
		{
			if (startSequence < 0)
			{
				list.addAll(repeaterHolders);
			}
			else
			{
				int size = repeaterHolders.size();
				if (size > 0)
				{
					int startIdx = (int)(startSequence - repeaterHolders.get(0).getSequence());
					if (startIdx >= 0)
					{
						for(int i=startIdx; i<size; i++)
							list.add(repeaterHolders.get(i));
					}
				}
			}
		}
	}
	
	/**
	 * Caller must hold lock. Removes the oldest chunks until at most maxChunkCount remain, then
	 * removes holders from the front while their chunk id is below lastChunkIndex minus
	 * repeaterWindow; with last index 20 and window 4, ids below 16 go. The scan stops at the
	 * first holder it keeps.
	 */
	private final void trimChunksAndRepeaters(int lastChunkIndex)
	{
		// trim the chunks
		while(chunkMap.size() > maxChunkCount)
			chunkMap.remove(chunkMap.firstKey());
		
		// trim repeaters
		int size = repeaterHolders.size();
		while(size > 0)
		{
			SanJoseRepeaterHolder holder = repeaterHolders.get(0);
			if (holder.getChunkId() < (lastChunkIndex - repeaterWindow))
			{
				repeaterHolders.remove(0);
				size = repeaterHolders.size();
			}
			else
				break;
		}
		
		if (repeaterHolders.size() > maxRepeaterSize)
			maxRepeaterSize = repeaterHolders.size();
		
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			// A negative index from the parser, or any exception, gives null.
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				Integer chunkObj = new Integer(chunkIndex);
				synchronized(lock)
				{
					chunk = chunkMap.get(chunkObj);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(63 * 63, "") + e.toString());
		}
		
		return chunk;
	}
	
	/**
	 * Returns the lowest and highest stored chunk indices; on an empty map firstKey throws, which
	 * is logged, and {0, 0} is returned.
	 */
	public long[] getChunkRange()
	{
		long[] chunkRange = new long[2];
		
		try
		{
			synchronized(lock)
			{
				chunkRange[0] = chunkMap.firstKey();
				chunkRange[1] = chunkMap.lastKey();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars("", 104 - 91) + e.toString());
		}
		
		return chunkRange;
	}

	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			if (chunkIndex >= 0)
			{
				// The index is narrowed to int to match the map keys.
				Integer chunkObj = new Integer((int)chunkIndex);
				synchronized(lock)
				{
					chunk = chunkMap.get(chunkObj);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(-19 - 36, "") + e.toString());
		}
		
		return chunk;
	}
	
	public boolean isPlaylistReady()
	{
		synchronized(lock)
		{
			return chunkMap.size() >= minPlaylistChunks;
		}
	}
	
	/**
	 * Returns the text built by the latest updatePlaylistStrings run; it is an empty string until
	 * the first chunk is stored.
	 */
	public String getPlaylistStr()
	{
		synchronized(lock)
		{
			return playlistStr;
		}
	}

	public String getPlaylistFragmentStr()
	{
		synchronized(lock)
		{
			return playlistFragmentStr;
		}
	}

	public byte[] getABSTFullData()
	{
		synchronized(lock)
		{
			return abstFullData.bytes;
		}
	}

	public byte[] getABSTStartData()
	{
		synchronized(lock)
		{
			// When useFullAbst is set, start requests get the full box, which lists one more
			// chunk.
			return useFullAbst ? abstFullData.bytes : abstStartData.bytes;
		}
	}
	
	public int getABSTBoostrapVersion()
	{
		synchronized(lock)
		{
			return abstBootstrapVersion;
		}
	}
	
	/**
	 * Lets getMultibitratePlaylistF4M read another packetizer's chunk map under that packetizer's
	 * own lock.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public String getTitleStr()
	{
		return title;
	}

	public void setTitleStr(String title)
	{
		this.title = title;
	}
	
	/**
	 * Caller must hold lock. Nothing is rebuilt while the map is empty. The bitrate is estimated
	 * once from the oldest chunk as bytes * 8 * 1000 / duration; for example, 1,250,000 bytes over
	 * 10000 gives 1,000,000 bits per second. The bootstrap version then advances, and both box
	 * variants are rebuilt with the same sequence.
	 */
	private final void updateABSTData()
	{
		try
		{
			if (chunkMap.size() > 0)
			{
				if (estimatedBitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
					long size = firstChunk.getDataSize();
					long duration = firstChunk.getDuration();
					if (size > 0 && duration > 0)
						estimatedBitrate = (int)((size * 8 * 1000) / duration);
				}
				
				updatePlaylistStrings();
				abstSequence++;
				abstBootstrapVersion = abstSequence;
				abstFullData = buildABSTData(true, abstSequence);
				abstStartData = buildABSTData(false, abstSequence);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(-52 - -22, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns its argument unchanged; the playlist builders pass names and version strings through
	 * it.
	 */
	public static String xmlCleanStr(String s)
	{
		return s;
	}
	
	/**
	 * Builds a multi-bitrate playlist from several packetizers. The first pass takes the largest
	 * display width found in each packetizer's newest chunk, together with that stream's height,
	 * skipping streams with no video codec info. The second pass appends each stream's fragment
	 * text in sortedKeys order with placeholders filled in. Any exception is logged, and the text
	 * built up to that point is returned.
	 */
	public static String getMultibitratePlaylistF4M(String versionStr, IHTTPStreamerSanJoseIndex streamingFileIndex, List<String> sortedKeys, Map<String, LiveStreamPacketizerSanJose> streamPacketizers)
	{
		StringBuffer sb = new StringBuffer();
		
		try
		{
			int width = 0;
			int height = 0;
			
			List<Long> streamBitrates = streamingFileIndex.getBitrates();
			
			for(String streamFilename : streamPacketizers.keySet())
			{
				LiveStreamPacketizerSanJose packetizer = streamPacketizers.get(streamFilename);

				LiveStreamPacketizerSanJoseChunk chunk = null;		
				MediaCodecInfoVideo mediaCodecInfo = null;
				// Reads another packetizer's map directly, so its own lock is taken.
				synchronized(packetizer.getLock())
				{
					chunk = packetizer.chunkMap.get(packetizer.chunkMap.lastKey());
					if (chunk != null)
					{
						mediaCodecInfo = chunk.getCodecInfoVideo();
					}
					else
						continue;					
				}
				
				if (mediaCodecInfo == null)
					continue;

				int w = 0;
				int h = 0;
				
				w = mediaCodecInfo.getDisplayWidth();
				h = mediaCodecInfo.getDisplayHeight();

				if (w > width)
				{
					width = w;
					height = h;
				}
			}
			
			sb.append(FileChunk.toString(34 - 4, ""));	
			sb.append(Base64.getChars("", 39 * 35));

			if (versionStr != null)
				sb.append(FileChunk.toString(6 + 93, "")).append(xmlCleanStr(versionStr)).append(Base64.getChars("", 43 * 37)).append("\n");

			if (width > 0 && height > 0)
			{
				sb.append(FileChunk.toString(-13 - 23, "")).append(width).append(FileChunk.toString(28 - 3, "")).append("\n");
				sb.append(Base64.getChars("", 12 - 62)).append(height).append(FileChunk.toString(-50 - -53, "")).append("\n");
			}
			
			sb.append(Base64.getChars("", 45 * 33));
			sb.append(FileChunk.toString(1504 / 217, ""));
			sb.append(Base64.getChars("", -28 - 18));

			int idx = 0;
			for(String streamFilename : sortedKeys)
			{
				LiveStreamPacketizerSanJose packetizer = streamPacketizers.get(streamFilename);
				
				// Bitrates are matched to streams by position in sortedKeys, so the index list
				// must have at least as many entries as there are keys.
				long bitrateLong = streamBitrates.get(idx);
				// The profile value is the bitrate divided by 1024 with a minimum of 1; for
				// example, 800000 gives 781, and 500 gives 0, raised to 1.
				long profile = bitrateLong / 1024;
				if (profile <= 0)
					profile = 1;

				String bitrateStr = bitrateLong + "";
				String profileStr = profile + "";
				
				sb.append(packetizer.getPlaylistFragmentStr()
						.replace(Base64.getChars("", 97 + 100), bitrateStr)
						.replace(Base64.getChars("", -40 - 2), profileStr)
						.replace(Base64.getChars("", 11 * 27), bitrateStr));
				idx++;
			}
			
			sb.append(FileChunk.toString(125 - 44, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(534 / 88, "") + e.toString());
			e.printStackTrace();
		}
			
		return sb.toString();
	}
	
	/**
	 * Rebuilds both playlist strings into local buffers and publishes them together under lock at
	 * the end, so readers see either the old pair or the new pair. If an exception stops the
	 * build, whatever was appended so far is still published.
	 */
	private final void updatePlaylistStrings()
	{
		byte[] metaDataBlock = null;
		int metaDataOffset = 0;
		int metaDataLen = 0;
		StringBuffer playlistStrBuffer = new StringBuffer();
		StringBuffer playlistFragmentStrBuffer = new StringBuffer();
		
		try
		{
			LiveStreamPacketizerSanJoseChunk lastChunk = null;

			int width = 0;
			int height = 0;

			// getMetaDataChunk takes lock again while the caller already holds it, which Java
			// monitors allow.
			SanJoseTSHolder metaDataHolder = getMetaDataChunk();
			if (metaDataHolder != null)
			{
				metaDataBlock = metaDataHolder.getBlock();
				// Skips the first 11 bytes and the last 4 bytes of the metadata block; for
				// example, a 115-byte block leaves 100 bytes to encode.
				metaDataOffset = metaDataHolder.getOffset() + 11;
				metaDataLen = metaDataHolder.getLen() - 15;

				int metaDataStart = 0;
				if (metaDataBlock[metaDataOffset + metaDataStart] == 0)
					metaDataStart++;
			}
			
			// Width and height come from the video codec info of the newest stored chunk.
			lastChunk = chunkMap.get(chunkMap.lastKey());
			MediaCodecInfoVideo mediaCodecInfo = null;
			
			if (lastChunk != null)
				mediaCodecInfo = lastChunk.getCodecInfoVideo();
			
			if (mediaCodecInfo != null)
			{
				width = mediaCodecInfo.getDisplayWidth();
				height = mediaCodecInfo.getDisplayHeight();
			}
								
			String metaDataId = null;
			if (metaDataBlock != null)
				metaDataId = Base64.encodeBytes(metaDataBlock, metaDataOffset, metaDataLen, 8);
			
			String defaultGOPID = Base64.getChars("", 13 - 22);
			
			playlistStrBuffer.append(FileChunk.toString(119 - 54, ""));
			playlistStrBuffer.append(Base64.getChars("", 121 - 96));

			if (playlistName != null)
				playlistStrBuffer.append(FileChunk.toString(-29 - 59, "")).append(xmlCleanStr(playlistName)).append(Base64.getChars("", 775 / 171)).append("\n");

			if (width > 0 && height > 0)
			{
				playlistStrBuffer.append(FileChunk.toString(76 - 67, "")).append(width).append(Base64.getChars("", 50 - -16)).append("\n");
				playlistStrBuffer.append(Base64.getChars("", 773 / 159)).append(height).append(FileChunk.toString(583 / 175, "")).append("\n");
			}

			playlistStrBuffer.append(FileChunk.toString(54 - 47, ""));
			playlistStrBuffer.append(FileChunk.toString(758 / 168, ""));
			playlistStrBuffer.append(Base64.getChars("", 1 - 21));
			
			// Falls back to 125000 until an estimate exists; the kilobit figure below uses
			// estimatedBitrate / 1024 and appears only once an estimate exists.
			int bitrate = 125000;
			if (estimatedBitrate > 0)
				bitrate = estimatedBitrate;
			
			String resolution = "";
			if (width > 0 && height > 0)
				resolution = FileChunk.toString(40 - -14, "") + width + Base64.getChars("", 53 * 61) + height + FileChunk.toString(55 * 53, "");

			String bitrateBitrateStr = "";
			if (estimatedBitrate > 0)
				bitrateBitrateStr = Base64.getChars("", 611 / 137) + (estimatedBitrate / 1024) + Base64.getChars("", 29 * 35);

			playlistStrBuffer.append(Base64.getChars("", -28 - 25) + resolution + bitrateBitrateStr + Base64.getChars("", 1229 / 215)
					+ FileChunk.toString(39 * 41, "").replace("", sessionId).replace(Base64.getChars("", 19 * 15), bitrate + "")
					+ FileChunk.toString(9 - 51, "") + "\n");
			
			if (metaDataId != null)
				playlistStrBuffer.append(FileChunk.toString(51 * 37, "") + metaDataId + FileChunk.toString(5 - 2, "") + "\n");
			
			playlistStrBuffer.append(Base64.getChars("", 9 * 63));
			playlistStrBuffer.append(Base64.getChars("", 125 - 108) + defaultGOPID + FileChunk.toString(869 / 254, "")
					+ Base64.getChars("", 1138 / 176).replace("", bitrate + "") + FileChunk.toString(-27 - -64, "") + "\n");
			playlistStrBuffer.append(Base64.getChars("", 7 * 39));
			
			// The fragment string carries placeholders that getMultibitratePlaylistF4M replaces
			// with each stream's bitrate and profile values.
			playlistFragmentStrBuffer.append(Base64.getChars("", 785 / 186) + defaultGOPID + FileChunk.toString(5 * 7, "")
					+ Base64.getChars("", 111 + 91).replace("", "") + Base64.getChars("", 62 - 58) + "\n");
			
			StringBuilder fragmentBuilder = new StringBuilder()
					.append(FileChunk.toString(5 * 61, "")).append(resolution)
					.append(FileChunk.toString(-34 - 61, "")).append(FileChunk.toString(15 * 55, ""))
					.append(Base64.getChars("", 51 * 47));
			String fragmentPart = Base64.getChars("", 569 / 90).replace("", sessionId);
			String fragmentToken = Base64.getChars("", 52 + 79);
			playlistFragmentStrBuffer.append(fragmentBuilder.append(fragmentPart.replace(fragmentToken, fragmentToken)).append(Base64.getChars("", 122 + 30)).append("\n").toString());

			if (metaDataId != null)
				playlistFragmentStrBuffer.append(FileChunk.toString(99 + 96, "") + metaDataId + Base64.getChars("", -3 - 36) + "\n");
												
			playlistFragmentStrBuffer.append(Base64.getChars("", 9 - -46));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars("", 5 - 35) + e.toString());
			e.printStackTrace();
		}

		synchronized(lock)
		{
			playlistStr = playlistStrBuffer.toString();
			playlistFragmentStr = playlistFragmentStrBuffer.toString();
		}
	}

	/**
	 * Serializes a bootstrap box for the current chunk window. It returns null on an empty map;
	 * otherwise it returns the bytes plus the first and last chunk indices listed. The full
	 * variant lists up to abstChunkWindow + 1 chunks and the start variant up to abstChunkWindow.
	 */
	private final ABSTData buildABSTData(boolean allChunks, int sequence)
	{
		ABSTData abstData = null;
		
		SanJoseRandomAccessBuffer box = null;
		int boxSize = 0;

		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
		
		try
		{
			int chunkCount = chunkMap.size();
			if (chunkCount > 0)
			{
				int qualityChunkRunTableCount = 1;
				String movieIdentifier = title;
				String qualitySegmentURLModifiers = Base64.getChars("", 26 - 3);
				String drm = "";
				String metadata = "";
				String segmentQualityModifier = "";
				String fragmentQualityModifier = "";
				
				// Position of the first listed chunk within the map. With 10 chunks and a window
				// of 4, the full variant starts at position 5 and lists 5 chunks, while the start
				// variant starts at position 6 and lists 4.
				int firstExpChunk = allChunks ? chunkCount - (abstChunkWindow + 1) : chunkCount - abstChunkWindow;
				if (firstExpChunk < 0)
					firstExpChunk = 0;
				
				LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
				// Despite its name, this is the count of listed chunks, which becomes the fragment
				// run table entry count.
				int lastExpChunk = chunkCount - firstExpChunk;
				// Positions map to chunk indices as the lowest key plus the position, which relies
				// on the stored indices being consecutive.
				int firstChunkIndex2 = firstChunk.getChunkIndex();
				int fragmentRunTableEntries = lastExpChunk;
				
				// estimated size of the bootstrap box
				boxSize += 8;
				boxSize += 4;
				boxSize += 4;
				boxSize += 1;
				boxSize += 4;
				boxSize += 8;
				boxSize += 8;
				boxSize += SanJoseUtilities.getABSTStringLength(movieIdentifier);
				boxSize += 1;
				boxSize += 1;
				boxSize += 1;
				boxSize += SanJoseUtilities.getABSTStringLength(qualitySegmentURLModifiers);
				boxSize += SanJoseUtilities.getABSTStringLength(drm);
				boxSize += SanJoseUtilities.getABSTStringLength(metadata);
				boxSize += 1;
				boxSize += 8;
				boxSize += 4;
				boxSize += 1;
				boxSize += SanJoseUtilities.getABSTStringLength(segmentQualityModifier);
				boxSize += 4;
				boxSize += (qualityChunkRunTableCount<<3);
				boxSize += 1;
				boxSize += 8;
				boxSize += 4;
				boxSize += 4;
				boxSize += 1;
				boxSize += SanJoseUtilities.getABSTStringLength(fragmentQualityModifier);
				boxSize += 4;
				boxSize += (fragmentRunTableEntries << 4);
				
				box = new SanJoseRandomAccessBuffer(boxSize);
				byte[] scratch = new byte[4];
				byte[] scratchLong = new byte[8];
				
				// A 4-byte size placeholder is written first and patched at the end by
				// writeAtomSize; the nested boxes below follow the same pattern.
				long bootstrapBoxSizePos = box.getFilePointer();
				box.write(scratch);
				box.write(Base64.getChars("", -43 - 51).getBytes());
				
				BufferUtils.longToByteArray(1, scratch, 0, 1);
				box.write(scratch, 0, 1);
				
				BufferUtils.longToByteArray(0, scratch, 0, 3);
				box.write(scratch, 0, 3);
				
				// The rebuild sequence is written as the box version, so each rebuild produces a
				// distinct value.
				BufferUtils.intToByteArray(sequence, scratch, 0, 4);
				box.write(scratch);
				
				int profile = 0;
				int live = 1;
				int update = 1;
				// Packs profile into the top two bits, the live flag as 0x20 and the update flag
				// as 0x01; with profile 0 this gives 0x21.
				BufferUtils.intToByteArray((profile<<6) + (live==0 ? 0 : 0x20) + (update==0 ? 0 : 0x01), scratch, 0, 1);
				box.write(scratch, 0, 1);
									
				// Timescale of 1000 units per second, which matches the timecodes.
				BufferUtils.longToByteArray(1000, scratchLong, 0, 4);
				box.write(scratchLong, 0, 4);

				// Current time is the start timecode of the first listed chunk, or 5000 if that
				// chunk is missing.
				long currentTime = 5000;
				LiveStreamPacketizerSanJoseChunk chunkBase = chunkMap.get(new Integer(firstChunkIndex2 + firstExpChunk));
				if (chunkBase != null)
					currentTime = chunkBase.getStartTimecode();
				BufferUtils.longToByteArray(currentTime, scratchLong, 0, 8);
				box.write(scratchLong);
				
				BufferUtils.longToByteArray(0, scratchLong, 0, 8);
				box.write(scratchLong);
				
				box.write(movieIdentifier.getBytes());
				box.write(0);
								
				box.write(1);
				
				box.write(0);
				box.write(1);
				
				box.write(qualitySegmentURLModifiers.getBytes());
				box.write(0);
				
				box.write(drm.getBytes());
				box.write(0);
				
				box.write(metadata.getBytes());
				box.write(0);
				
				box.write(1);
				
				{						
					long qualityBoxSizePos = box.getFilePointer();
					box.write(scratch);
					box.write(Base64.getChars("", 33 * 35).getBytes());					
					
					BufferUtils.longToByteArray(1, scratch, 0, 1);
					box.write(scratch, 0, 1);
					
					BufferUtils.longToByteArray((update == 0 ? 0 : 1), scratch, 0, 3);
					box.write(scratch, 0, 3);
											
					box.write(1);
						
					box.write(segmentQualityModifier.getBytes());
					box.write(0);
									
					BufferUtils.longToByteArray(qualityChunkRunTableCount, scratch, 0, 4);
					box.write(scratch);

					// A single quality run entry starting at 1, followed by -1 written as 4 bytes,
					// which is 0xFFFFFFFF.
					int qualityFirstChunk = 1;
					for(int i=0; i < qualityChunkRunTableCount; i++)
					{
						BufferUtils.longToByteArray(qualityFirstChunk, scratch, 0, 4);
						box.write(scratch);							
						
						BufferUtils.longToByteArray(-1L, scratch, 0, 4);
						box.write(scratch);
						
						qualityFirstChunk++;
					}
					
					box.writeAtomSize(qualityBoxSizePos);
				}
				
				box.write(1);					
				
				{
					long runTableBoxPos = box.getFilePointer();
					box.write(scratch);
					box.write(Base64.getChars("", 53 * 25).getBytes());
				
					BufferUtils.longToByteArray(1, scratch, 0, 1);
					box.write(scratch, 0, 1);
					
					BufferUtils.longToByteArray((update == 0 ? 0 : 1), scratch, 0, 3);
					box.write(scratch, 0, 3);

					BufferUtils.longToByteArray(1000, scratch, 0, 4);
					box.write(scratch);
					
					box.write(1);
					
					box.write(fragmentQualityModifier.getBytes());
					box.write(0);
					
					BufferUtils.longToByteArray(fragmentRunTableEntries, scratch, 0, 4);
					box.write(scratch);
					
					// One entry per listed chunk, giving its index, start timecode and duration in
					// the 1000-per-second timescale; the index range covered is recorded for
					// ABSTData.
					for(int i=firstExpChunk; i < chunkCount; i++)
					{
						int firstChunkIdx = firstChunkIndex2 + i;
						if (firstChunkIndex < 0)
							firstChunkIndex = firstChunkIdx;
						
						lastChunkIndex = firstChunkIdx;
						
						LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(new Integer(firstChunkIndex2 + i));									
						long duration = chunk.getDuration();
						long time = chunk.getStartTimecode();
						
						BufferUtils.longToByteArray(firstChunkIdx, scratch, 0, 4);
						box.write(scratch);
						
						BufferUtils.longToByteArray(time, scratchLong, 0, 8);
						box.write(scratchLong);
						
						BufferUtils.longToByteArray(duration, scratch, 0, 4);
						box.write(scratch);

						time += duration;
						
						firstChunkIdx++;
					}
					
					box.writeAtomSize(runTableBoxPos);
				}
				
				box.writeAtomSize(bootstrapBoxSizePos);

				box.close();					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(324 / 71, "") + e.toString());
			e.printStackTrace();
		}

		// Set only when a box was started; it stays null on an empty map.
		if (box != null)
		{
			abstData = new ABSTData();
			abstData.bytes = box.toArray();
			abstData.firstChunkIndex = firstChunkIndex;
			abstData.lastChunkIndex = lastChunkIndex;
		}
		
		return abstData;
	}

	/**
	 * Reads the metadata holder of the lowest-index, oldest retained chunk and returns null if
	 * there is none.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder metaDataChunk = null;
		
		synchronized(lock)
		{
			if (chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk lastChunk = chunkMap.get(chunkMap.firstKey());
				if (lastChunk != null)
				{
					SanJoseTSHolder metaDataHolder = lastChunk.getMetaDataHolder();
					if (metaDataHolder != null)
					{
						metaDataChunk = metaDataHolder;
					}
				}
			}
		}
		
		return metaDataChunk;
	}
	
	/**
	 * Gives the video profile from the oldest retained chunk, or 0 when no chunk or no video codec
	 * info exists.
	 */
	public int getProfileIDC()
	{
		int profileIDC = 0;
		
		synchronized(lock)
		{
			if (chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk lastChunk = chunkMap.get(chunkMap.firstKey());
				if (lastChunk != null)
				{
					MediaCodecInfoVideo videoInfo = lastChunk.getCodecInfoVideo();
					if (videoInfo != null)
						profileIDC = videoInfo.getVideoProfile();
				}
			}
		}
		
		return profileIDC;
	}

	public int getDebugRepeaterItemsSize()
	{
		return maxRepeaterSize;
	}
	
	/**
	 * Bootstrap box bytes plus the first and last chunk indices listed in its fragment run table,
	 * with -1 when none are listed.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}
	
	class FlushResults
	{
	}
}
