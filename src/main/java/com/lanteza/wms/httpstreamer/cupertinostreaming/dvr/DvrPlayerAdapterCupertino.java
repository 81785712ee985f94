/*
 * Turns recorded DVR manifest entries into HLS-style playlist text, and recorded DVR audio/video
 * chunks into packetized (and optionally encrypted) segment chunks. The playlist path runs from a
 * getAbsolutePlaylist or getMultibitrateAbsolutePlaylist overload, which converts the range to the
 * DVR timescale and fetches entries, into the list-based getAbsolutePlaylist, which writes header
 * lines and calls buildPlaylistEntries for per-segment key, duration and URL lines.
 * convertDvrChunks parses chunks into time-sorted packets and feeds them through addPacketHolder.
 * Output blocks pass through setPendingHolder into addHolderToChunk. The packetizer, encryptor and
 * one-holder pending slot are instance state shared by these segment-building methods, so a chunk
 * must be finished with the final setPendingHolder(done) call before the next one starts.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	/**
	 * Logger class, used for every warn, info and error call in this adapter.
	 */
	private static final Class<DvrPlayerAdapterCupertino> logClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Prefix passed as the first format argument to every log message; built once when the class
	 * loads.
	 */
	private static final Object logPrefix = Base64.getChars("", 648 / 126);
	
	/**
	 * One packetizer for the life of the adapter, so its counters carry over from chunk to chunk
	 * unless getChunkHeader resets them.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * Set per chunk by convertDvrChunks when the chunk has Cupertino encryption info; null means
	 * blocks are stored unencrypted.
	 */
	private CupertinoEncryptor encryptor = null;
	/**
	 * Holds the most recent output block back by one step, so the encryptor can be told which
	 * block is the last one of the chunk.
	 */
	private CupertinoTSHolder pendingTSHolder = null;

	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpStreamerContext)
	{
		// Debug logging is on if the base adapter says so; otherwise an application property
		// decides, with the base debug flag as its default.
		if (super.isDebug(httpStreamerContext))
			return true;

		WMSProperties props = httpStreamerContext.getProperties();
		boolean appDebug = props.getPropertyBoolean(Base64.getChars("", 41 * 49), super.debug);
		return appDebug;
	}	
	
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore dvrStream, boolean isMultiBitrate, DvrPlaylistRequest playlistRange, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		// A null store is logged and yields no playlist; the log line formats the null value
		// itself.
		if(dvrStream == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 45 * 15), logPrefix, dvrStream));
			return null;
		}

		if (isDebug(httpStreamerContext))
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 967 / 146), logPrefix, dvrStream.getContextStr(), playlistRange));
		
		// A null range means there is nothing to list, so no bytes are returned.
		if (playlistRange == null)
			return null;

		// Convert to DVR timescale
		playlistRange = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStream.getManifest().getTimeMap(), playlistRange);

		try
		{
			// Entries are fetched with the flag set to true here, while
			// getMultibitrateAbsolutePlaylist passes false.
			List<DvrManifestEntry> entries = getEntries(dvrStream, playlistRange, true);
			if (entries == null || entries.isEmpty())
				return null;

			return getAbsolutePlaylist(httpStreamerContext, dvrStream, isMultiBitrate, entries, playlistRange, mbrPlaylistAlignment);
		}
		catch (Exception e)
		{
			// Any failure while fetching or building is logged with the stream context and turned
			// into a null result, so callers only ever see bytes or null.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 17 * 5), logPrefix, dvrStream.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore dvrStream, boolean isMultiBitrate, DvrPlaylistRequest playlistRange, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		if (dvrStream == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(104 - 17, ""), logPrefix, dvrStream));
			return null;
		}

		if(isDebug(httpStreamerContext))
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(1038 / 151, ""), logPrefix, dvrStream.getContextStr(), playlistRange));

		// Convert to DVR timescale
		playlistRange = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStream.getManifest().getTimeMap(), playlistRange);

		try
		{
			// Multi-bitrate requests use the getEntries overload that takes a leading 8;
			// single-bitrate requests use the same call as the plain overload, but with the flag
			// set to false.
			if(isMultiBitrate)
			{
				List<DvrManifestEntry> entries = getEntries(8, dvrStream, playlistRange, false);
				if(entries == null || entries.isEmpty())
					return null;
				
				return getAbsolutePlaylist(httpStreamerContext, dvrStream, isMultiBitrate, entries, playlistRange, mbrPlaylistAlignment);				
			}
			else
			{
				List<DvrManifestEntry> entries = getEntries(dvrStream, playlistRange, false); 
				if (entries == null || entries.isEmpty())
					return null;
				
				return getAbsolutePlaylist(httpStreamerContext, dvrStream, isMultiBitrate, entries, playlistRange, mbrPlaylistAlignment);	
			}
		}
		catch (Exception e)
		{
			// As in the plain overload, exceptions are logged and reported as a null playlist.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 807 / 234), logPrefix, dvrStream.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}
	
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore dvrStream, boolean isMultiBitrate, List<DvrManifestEntry> entries, DvrPlaylistRequest range, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		try
		{
			DvrPlaylistAlignmentEntry mbrPlaylistAlignmentEntry = null;
			// Empty or missing entries cannot produce a playlist, so this warns and returns null
			// before any other work.
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 267 / 52), logPrefix));
				return null;
			}

			if (range == null)
				return null;
			
			// The request asks for a live playlist. When a store is given, the request is
			// downgraded to non-live if the stream is not live. The context flags below can then
			// override the result either way.
			boolean isLive = range.isLiveRequest();
			if (dvrStream != null)
			{
				// A live playlist is only possible while the stream itself is live
				isLive = isLive && dvrStream.isLive();
				// The alignment entry is looked up by stream name, so rendition playlists that
				// share an alignment object can shift their segments consistently.
				if (mbrPlaylistAlignment != null)
					mbrPlaylistAlignmentEntry = mbrPlaylistAlignment.get(dvrStream.getStreamName());
			}
			
			// Apply the forced live / non-live playlist overrides
			DvrPlayerAdapterContextCupertino dvrPlayerContext = getDvrAdapterContext(httpStreamerContext);
			// forceLivePlaylist is checked first, so it wins when both force flags are set.
			if (dvrPlayerContext.forceLivePlaylist)
				isLive = true;
			else if (dvrPlayerContext.forceNonLivePlaylist)
				isLive = false;

			// Shifted entries carry the start, stop and index actually written to the playlist,
			// after any multi-bitrate alignment has been applied.
			List<DvrMbrShiftedEntry> sEntries = dvrEntriesToShiftedEntries(httpStreamerContext, dvrStream, entries, range, mbrPlaylistAlignmentEntry);
			
			// If no shifted entries remain, control falls through to the null return at the end.
			if(!CollectionUtils.isEmpty(sEntries))
			{
				int firstIndex = 0;
				
				// The first shifted entry's index becomes the media-sequence value. For example,
				// entries starting at index 42 write 42; a null first entry writes 0.
				DvrMbrShiftedEntry firstSEntry = sEntries.get(0);
				if(firstSEntry != null)
					firstIndex = (int) firstSEntry.index;
				
				int maxDurationSeconds = getMaxDurationSeconds(sEntries);
				
				// A version of 3 is used unless the context is a Cupertino streamer context. In
				// that case its configured value is used, and any value of 0 or less leaves the
				// version line out.
				int extXVersion = 3; // default EXT-X version
				if(httpStreamerContext != null && httpStreamerContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getExtXVersion();
				}
				
				StringBuffer playlistBuffer = new StringBuffer();

				// Generate playlist manually
				playlistBuffer.append(Base64.getChars("", 54 - 31));
				if (extXVersion > 0)
					playlistBuffer.append(Base64.getChars("", 617 / 109).replace("", extXVersion+"")+"\n");
				playlistBuffer.append(FileChunk.toString(4 + 24, ""));
				// The longest segment duration is written in whole seconds; see
				// getMaxDurationSeconds for how it is rounded up.
				playlistBuffer.append(FileChunk.toString(46 - -35, "") + maxDurationSeconds + "\n");
				playlistBuffer.append(FileChunk.toString(56 - 14, "") + firstIndex + "\n");
				
				// Only non-live playlists get the closing line, so players keep reloading live
				// ones.
				if(!isLive)
					playlistBuffer.append(Base64.getChars("", 101 + 40));
				
				// Add media entries
				String entryToken = Base64.getChars("", 55 * 59);
				// Multi-bitrate playlists use a different URL token, which itself depends on the
				// audio codec in effect at the playlist start.
				if(isMultiBitrate)
				{
					String mbrEntryToken = Base64.getChars("", 1217 / 184);
					
					if(dvrStream != null)
					{
						// Detect the audio codec id for the playlist start time
						IDvrManifest manifest = dvrStream.getManifest();
						if(manifest != null)
						{   
							// The codec entry is taken at the range's playlist start, so a codec
							// change later in the window does not affect the token choice.
							DvrManifestCodecEntry groupManifestCodecEntry = manifest.getCodecEntryForTime(range.getPlaylistStart()); 
							if (groupManifestCodecEntry != null && groupManifestCodecEntry instanceof DvrManifestCodecEntry)
							{
								DvrManifestCodecEntry mce = (DvrManifestCodecEntry) groupManifestCodecEntry;
								int acodecId = mce.getAudioCodec().getCodecId();
								// Audio codec id 2 is the id that extractAudioInfoFromPacket
								// decodes as MP3; it switches the multi-bitrate token to a
								// separate value.
								if(acodecId == 2)
								{
									mbrEntryToken = Base64.getChars("", 107 + 39); 
								}
							}
						}
					}
					
					entryToken = buildPlaylistEntries(mbrEntryToken, httpStreamerContext, dvrStream, sEntries, mbrPlaylistAlignmentEntry);
				}
				else
				{
					entryToken = buildPlaylistEntries(entryToken, httpStreamerContext, dvrStream, sEntries, mbrPlaylistAlignmentEntry);
				}
				playlistBuffer.append(entryToken);

				if(isDebug(httpStreamerContext))
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(45 * 23, ""), logPrefix, dvrStream == null ? FileChunk.toString(26 + 17, "") : dvrStream.getContextStr(), playlistBuffer.toString()));

				// The text is encoded with the platform default charset.
				return playlistBuffer.toString().getBytes();
			}

		}
		catch (Exception e)
		{
			// A null store is replaced by a fixed string in the error message, so logging cannot
			// itself throw here.
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(537 / 140, ""), logPrefix, dvrStream == null ? FileChunk.toString(38 + 10, "") : dvrStream.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}

	private final int getMaxDurationSeconds(List<DvrMbrShiftedEntry> sEntries)
	{
		// 2 seconds is returned only for an empty list; the only caller passes a non-empty one.
		int calculatedTargetDuration = 2;
		if(!sEntries.isEmpty())
		{
			long maxLen = 0;
			for (DvrMbrShiftedEntry entry : sEntries)
			{
				// Durations are stop minus start in milliseconds, taken from the shifted entries
				// rather than the raw manifest entries.
				long len = entry.stop - entry.start;
				if(len > maxLen)
					maxLen = len;
			}
			
			// Adding 0.5 before rounding always rounds up, and whole seconds go up by one as well.
			// For example, 5400 ms gives 5.9, which rounds to 6; 6000 ms gives 6.5, which rounds
			// to 7.
			calculatedTargetDuration = (int) Math.round( (double)maxLen/1000.0 + 0.5);
		}
		return calculatedTargetDuration;
	}
	
	/** Packetizes a holder and passes the result on as the pending TS holder */
	private final void addPacketHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder holder, int mode)
	{
		CupertinoTSHolder tsHolder = null;
		// Type 8 holders are audio groups: the stream mode picks raw MP3 (mode 2), raw AAC (mode
		// 3), or transport-stream packets (any other mode) for the whole group.
		if(holder.getType() == 8)
		{
			byte[] block = null;
			if(mode == 2)
				block = tsPacketizer.audioPacketsToMP3(holder.getHolders());
			else if (mode == 3)
				block = tsPacketizer.audioPacketsToAAC(holder.getHolders());
			else
			{
				List<CupertinoPacketHolder> packetHolders = holder.getHolders();
				block = tsPacketizer.audioPacketsToTS(packetHolders);
			}
			
			if (block != null)
			{
				// The group's first timecodes become the block's timecodes, and its original
				// payload length is carried along for the chunk's data-size total.
				tsHolder = new CupertinoTSHolder(8, holder.getCodec(), block, 0, block.length, holder.getTimecode(),holder.getTimecode90());
				tsHolder.setDataLen(holder.getDataLen());
			}
			// Even a null holder is handed on, which flushes the previously pending block into the
			// chunk.
			setPendingHolder(chunk, tsHolder, false);
		}
		else if(holder.getType() == 9)
		{
			// Video codec-config packets only prime the packetizer and produce no block, so the
			// pending holder is not flushed for them.
			if (holder.isCodecConfig())
			{
				tsPacketizer.videoCodecConfigIngest(holder.getPacket());
			}
			else
			{
				byte[] block = tsPacketizer.videoPacketToTS(holder);
				if (block != null)
				{
					tsHolder = new CupertinoTSHolder(9, holder.getCodec(), block, 0, block.length, holder.getTimecode(),holder.getTimecode90());
					tsHolder.setDataLen(holder.getDataLen());
					// The key-frame flag is copied so addHolderToChunk can count key frames.
					tsHolder.setKey(holder.isKey());
				}
				setPendingHolder(chunk, tsHolder, false);
			}
		}
		else if(holder.getType() == 18)
		{
			// NOP
		}
	}

	private final String buildPlaylistEntries(String entryToken, IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> mbrEntries, DvrPlaylistAlignmentEntry mbrPlaylistAlignment)
	{
		StringBuffer returnBuffer = new StringBuffer();
		// Starts empty, so the first non-empty key URL always emits a key line.
		String lastEncUrl = "";
		int listsize = mbrEntries.size();
		// Read once per playlist because every segment URL uses the same media name.
		String mediaName = getMediaName(dvrStreamStore);
		
		int i = 0;
		DvrBaseEncryptionInfoDelegate encDelegate = getChunkEncryptionDelegate(dvrStreamStore);

		if (listsize > 0)
		{
			for (; i < listsize; i++)
			{
				DvrMbrShiftedEntry mbrSegEntry = mbrEntries.get(i);
				DvrManifestEntry entry = mbrSegEntry.entry;

				long chunkDuration = mbrSegEntry.stop - mbrSegEntry.start;
				
				// Verify encryption keying information
				String entryEncUrl = null;
				long delegateEntryIndex = entry.getIndex();
				// Keys are looked up only when an encryption delegate exists and the entry is a
				// chunk entry; other entries are listed without a key line.
				if (encDelegate != null)
				{
					if(entry instanceof DvrManifestChunkEntry)
					{
						IDvrEncryptionInfo encInfo = encDelegate.getEncryptionInfo(1, (int) delegateEntryIndex, entry, httpContext, dvrStreamStore);
						// Encryption info of any other type is logged and treated as absent,
						// because only CupertinoEncInfo carries a URL.
						if(encInfo != null && !(encInfo instanceof CupertinoEncInfo))
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 74 - 35), logPrefix, encInfo));
							encInfo = null;
						}
						
						if (encInfo != null)
							entryEncUrl = ((CupertinoEncInfo) encInfo).getEncUrl();	
					}
				}
				
				if (entryEncUrl != null && entryEncUrl.length() > 0)
				{
					// A key line is written only when the URL differs, ignoring case, from the
					// previous one, so consecutive segments with the same key share one line.
					if (!lastEncUrl.equalsIgnoreCase(entryEncUrl))
					{	
						String encUrlLine = FileChunk.toString(-64 - -34, "").replace("", FileChunk.toString(22 + 1, ""));
						String encUrlSuffix = "";
						if (entryEncUrl.indexOf("") >= 0)
						{
		                     encUrlSuffix = "";
						}
		                encUrlLine = encUrlLine.replace(Base64.getChars("", 132 / 31), entryEncUrl+encUrlSuffix+FileChunk.toString(-52 - -26, ""));
		                returnBuffer.append(encUrlLine + "\n");
						lastEncUrl = entryEncUrl;
					}
				}
				
				// Each segment's duration line comes from its shifted stop minus start, converted
				// from milliseconds by the packetizer utilities.
				returnBuffer.append(FileChunk.toString(37 - 23, "")+ LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunkDuration) + "" + "\n");

				// The segment URI is built from a template by filling in the media name, the
				// shifted entry index and the caller's token, so the index in the URI matches the
				// media sequence numbering.
				String addedModeName = Base64.getChars("", 47 * 15).replace("", mediaName).replace(Base64.getChars("", 46 - -38), "" + mbrSegEntry.index).replace(FileChunk.toString(-10 - -2, ""), entryToken);
				returnBuffer.append(String.format(FileChunk.toString(-40 - 50, ""), Base64.getChars("", 39 + 26), Base64.getChars("", 53 * 37)).replace(Base64.getChars("", 732 / 216), addedModeName));
				returnBuffer.append("\n");
			}

		}

		return returnBuffer.toString();
	}

	private final String getMediaName(IDvrStreamStore dvrStream)
	{
		// The fallback name applies only to a null store; any other store is cast to
		// DvrStreamStoreBase, so a store of another type throws.
		String mediaName = Base64.getChars("", 23 * 13);		
		if (dvrStream != null)
			mediaName = ((DvrStreamStoreBase) dvrStream).getCupertinoMediaName();
		return mediaName;
	}
	
	/**
	 * Orders packets by absolute timecode. It returns the sign of the long difference instead of
	 * casting it to int, so large gaps cannot overflow into the wrong order.
	 */
	private final class PacketTimeComparator implements Comparator<AMFPacket>
	{
	
		public int compare(AMFPacket packet1, AMFPacket packet2)
		{
			long diff = packet1.getAbsTimecode()-packet2.getAbsTimecode();
			if (diff < 0)
				return -1;
			if (diff > 0)
				return 1;
			
			return 0;
		}
		
	}

	
	@SuppressWarnings("unchecked")
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore dvrStream, int streamMode, DvrManifestEntry videoManifestEntry, DvrChunk dvrVideoChunk, DvrManifestEntry audioManifestEntry, DvrChunk dvrAudioChunk, long mbrShiftOffsetS)
	{
		try
		{	
			boolean debug = isDebug(httpStreamerContext);
			if(debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 115 - 40), logPrefix, dvrStream.getContextStr(), streamMode, videoManifestEntry, audioManifestEntry, mbrShiftOffsetS));

			// Video is used only in stream mode 1; other modes build audio-only chunks even when a
			// video chunk is passed.
			boolean videoMode = (streamMode == 1);
			boolean videoIsValid = videoMode && videoManifestEntry != null && dvrVideoChunk != null;
			boolean audioIsValid = audioManifestEntry != null && dvrAudioChunk != null;

			// At least one usable track is required; otherwise the call warns and returns null.
			if (!videoIsValid && !audioIsValid)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(121 + 111, ""), logPrefix, dvrStream.getContextStr(), audioManifestEntry, videoManifestEntry));
				return null;
			}	
			
			DvrPlayerAdapterContextCupertino pContext = getDvrAdapterContext(httpStreamerContext);
			
			// Audio packets are grouped this many at a time into one holder; a stream property can
			// override the default of 3.
			int packetsPerHolder = 3;
			if(dvrStream != null)
			{
				packetsPerHolder = dvrStream.getProperties().getPropertyInt(Base64.getChars("", -52 - 18), packetsPerHolder);
			}
	
			long startTimeMs = 0;
			long stopTimeMs = 0;
			int chunkIndex = 0;
			// Start, stop and index come from the video entry when video is used, and from the
			// audio entry otherwise.
			if(videoIsValid)
			{
				if(videoManifestEntry != null)
				{
					startTimeMs = videoManifestEntry.getStartTimecode();
					stopTimeMs = videoManifestEntry.getStopTimecode();
					chunkIndex = videoManifestEntry.getIndex();
				}
			}
			else
			{
				if (audioManifestEntry != null)
				{
					startTimeMs = audioManifestEntry.getStartTimecode();
					stopTimeMs = audioManifestEntry.getStopTimecode();
					chunkIndex = audioManifestEntry.getIndex();
				}
			}
			
			// Apply the shift offset
			startTimeMs += mbrShiftOffsetS;
	
			MediaCodecInfoAudio aCodecInfo = null;
			MediaCodecInfoVideo vCodecInfo = null;
	
			int acodecId = -1;
			int vcodecId = -1;
	
			int audioSamplesPerFrame = -1;
			int audioSampleRate = -1;	
			
			if (audioIsValid)
			{
				// Codec ids fall back to 10 for audio and 7 for video when the chunk has no media
				// info.
				acodecId = 10; 
				aCodecInfo = dvrAudioChunk.getMediaInfoAudio();
				if (aCodecInfo != null)
				{
					acodecId = aCodecInfo.getCodecId();
					audioSampleRate = aCodecInfo.getAudioSampleFrequency();
					audioSamplesPerFrame = aCodecInfo.getAudioSamplesPerFrame();
				}
			}
			
			if (videoIsValid)
			{
				vcodecId = 7; 
				vCodecInfo = dvrVideoChunk.getMediaInfoVideo();
				if (vCodecInfo != null)
					vcodecId = vCodecInfo.getCodecId();
			}
			
			long ts90 = startTimeMs * 90L;
			
			// Reset for every chunk, so encryption from the previous chunk never leaks into this
			// one.
			encryptor = null;
			String entryEncUrl = null;
			byte[] entryEncIv = null;
			
			DvrBaseEncryptionInfoDelegate encDelegate = getChunkEncryptionDelegate(dvrStream);
			if(encDelegate != null)
			{
				IDvrEncryptionInfo encInfo = null;
				
				// Try the video entry first, then the audio entry
				if(videoIsValid && videoManifestEntry instanceof DvrManifestChunkEntry)
					encInfo = encDelegate.getEncryptionInfo(1, chunkIndex, videoManifestEntry, httpStreamerContext, dvrStream);
				else if(audioIsValid && audioManifestEntry instanceof DvrManifestChunkEntry)
					encInfo = encDelegate.getEncryptionInfo(1, chunkIndex, audioManifestEntry, httpStreamerContext, dvrStream);


				// Only Cupertino encryption info is usable here; any other type is logged and
				// ignored, and the chunk is left unencrypted.
				if(encInfo != null && !(encInfo instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(35 - 20, ""), logPrefix, encInfo));
					encInfo = null;
				}

				if (encInfo != null && encInfo instanceof CupertinoEncInfo)
				{
					encryptor = new CupertinoEncryptor();
					// The encryptor is initialised with this chunk's index as well as the key
					// info.
					encryptor.init((CupertinoEncInfo) encInfo, chunkIndex);
					entryEncUrl = ((CupertinoEncInfo) encInfo).getEncUrl();
					entryEncIv = ((CupertinoEncInfo) encInfo).getEncRepeaterBytes();
				}
			}
			
			LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
			chunk.setStartTimecode(startTimeMs);
			// The chunk is marked not cacheable and gets its duration as the entry's stop minus
			// the shifted start.
			chunk.setCacheable(false);
			chunk.setEncUrl(entryEncUrl);
			chunk.setEncRepeaterBytes(entryEncIv);
			chunk.setStreamMode(streamMode);
			chunk.setDuration(stopTimeMs-startTimeMs);
			
			if (audioIsValid)
				chunk.setCodecInfoAudio(aCodecInfo);
			if (videoIsValid)
				chunk.setCodecInfoVideo(vCodecInfo);
	
			// The header depends on the mode: a transport-stream header in mode 1, an ID3 tag
			// header in modes 2 and 3, and no header otherwise.
			byte[] header = getChunkHeader(pContext, streamMode, vcodecId, acodecId, startTimeMs); 
					
	
			if (header != null)							
				setPendingHolder(chunk, new CupertinoTSHolder(18, -1, header, 0, header.length, startTimeMs,startTimeMs*90L), false);
						
			DvrChunkToAMFPacketParser chunkParser = new DvrChunkToAMFPacketParser();
			
			List<AMFPacket> vPackets = null;
			if(videoIsValid)
				vPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(dvrVideoChunk, mbrShiftOffsetS);
			
			long packetDTSDiff90 = 0;
			List<AMFPacket> aPackets = null; 
			if(audioIsValid)
			{
				aPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(dvrAudioChunk, mbrShiftOffsetS);
				
				UUIDDvrHeaderData headerData = chunkParser.extractHeaderInfo(dvrAudioChunk);
				if (headerData != null)
				{
					// Difference between the header's 90-per-millisecond start and the millisecond
					// start times 90. Offsets above 180 ticks (2 ms) are treated as bogus and
					// ignored.
					packetDTSDiff90 = headerData.packetStart90 - headerData.packetStart * 90L;
					if (Math.abs(packetDTSDiff90) > 180L)
					{
						packetDTSDiff90 = 0;
					}
				}
			}

			// Set the media info here
			if (audioIsValid && aPackets != null && (audioSampleRate == -1 || audioSamplesPerFrame == -1))
			{
				// When the chunk's media info lacks the sample rate or frame size, they are read
				// from the first audio packet instead.
				MediaCodecInfoAudio aTmpInfo = extractAudioInfoFromPacket(acodecId, aPackets.get(0));
				if (aTmpInfo != null)
				{
					audioSampleRate = aTmpInfo.getAudioSampleFrequency();
					audioSamplesPerFrame = aTmpInfo.getAudioSamplesPerFrame();
				}
			}
	
			List<AMFPacket> aDvrPackets = new ArrayList<AMFPacket>();
	
			if (aPackets != null && !aPackets.isEmpty())
			{
				// Drop the first MP3 packet
				if (acodecId == 2)
				{
					AMFPacket packet = aPackets.remove(0);
				}
				
				aDvrPackets.addAll(aPackets);
			}
			if (vPackets != null && !vPackets.isEmpty())
				aDvrPackets.addAll(vPackets);
			
			// Audio is added before video and Collections.sort is stable, so an audio packet and a
			// video packet with equal timecodes stay in audio-then-video order.
			Collections.sort(aDvrPackets, new PacketTimeComparator());
			
			int packetCount = 0;
			
			CupertinoPacketHolder mediaHolder = null;
			
			int audioSR = -1;
			long sampleCount = 0;
			
			for (AMFPacket aPacket : aDvrPackets)
			{
				int mediaType = aPacket.getType();
				
				CupertinoPacketHolder ph = packetToHolder(aPacket);
				// The packet's timecode is rewritten from its holder, which keeps the same value.
				aPacket.setAbsTimecode(ph.getTimecode());
				
				// Audio is grouped only when both the sample rate and frame size are known;
				// otherwise audio packets are dropped from the output.
				if (mediaType == 8 && audioSampleRate > 0 && audioSamplesPerFrame > 0)
				{
					long holderTS = ph.getTimecode();
					long holderTS90 = (long) (holderTS * 90) + packetDTSDiff90;

					
					// For codec ids 10 and 2, audio 90 kHz timestamps are derived from a running
					// sample count when the input stays within 1 ms of it. This gives jitter-free
					// timestamps.
					if (acodecId == 10 || acodecId == 2)
					{
						// Account for relative samples to time
						if (audioSR == -1 || (audioSR != -1 && audioSR != audioSampleRate))
						{
							// The first packet (or a rate change) seeds the count. For example,
							// 1000 ms at 44100 Hz gives 90000 × 44100 / 90000 = 44100 samples.
							audioSR = audioSampleRate;
							sampleCount = (long) Math.round(((holderTS * 90) + packetDTSDiff90) * audioSR / 90000.0);
						}
						else if (audioSR != -1 && audioSR == audioSampleRate)
						{
							long nextSampleCount = sampleCount + audioSamplesPerFrame;
							
							//Verify next TS from sampleCount
							int nextTsFromSC = (int)Math.round(1000.0*(double)(nextSampleCount)/(double)audioSR);
							int nextTsFromInputTS = (int)(holderTS);
							int diff = (int)Math.abs(nextTsFromSC-nextTsFromInputTS);
							if (diff <= 1)
							{
								// Don't adjust, calculate based on prevSampleCount + samplesPerFrame
								double tsRelative = (double) (nextSampleCount*90000L)/(double)audioSR;
								// If the packet says 1023 ms, the timestamp becomes round(45124 ×
								// 90000 / 44100) = 92090 instead of 1023 × 90 = 92070.
								holderTS90 = (long)Math.round(tsRelative);

								sampleCount = nextSampleCount;	
							}
							else
							{
								// Let it slide but recalculate based on new input TS
								sampleCount = (long) Math.round(((holderTS * 90) + packetDTSDiff90) * audioSR / 90000.0);
								// A gap or jump of more than 1 ms re-seeds the count from the
								// packet's own time.
								holderTS90 = (long) (holderTS * 90) + packetDTSDiff90;
							}
							
						}
					}
					
					ph.setTimecode90(holderTS90);
					
					// A new audio group takes its codec info and timecodes from its first packet.
					if(mediaHolder == null)
					{
						mediaHolder = new CupertinoPacketHolder();
						mediaHolder.setType(8);
						mediaHolder.setCodecInfo(aCodecInfo);
						mediaHolder.setTimecode(holderTS);
						mediaHolder.setTimecode90(holderTS90);
					}
					
					mediaHolder.addHolder(ph);
					
					// A full group is packetized at once; packetCount counts groups, not packets.
					if(mediaHolder.getHolders().size() == packetsPerHolder)
					{
						addPacketHolder(chunk, mediaHolder, streamMode);
						packetCount++;
						mediaHolder = null;
					}
				}
				else if (mediaType == 9)
				{
					// Video packets are packetized one by one, each carrying the chunk's video
					// codec info.
					ph.setCodecInfo(vCodecInfo);
					addPacketHolder(chunk, ph, streamMode);	
				}
			}
	
			// A partly filled final group is still emitted.
			if (mediaHolder != null)
			{
				addPacketHolder(chunk, mediaHolder, streamMode);	
				packetCount++;
			}
			chunk.setAudioCount(packetCount);		
		
			// The final call passes no new holder, which flushes the last pending block with the
			// encryptor's last-block flag set.
			setPendingHolder(chunk, null, true);
	
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(-8 + 65, ""), logPrefix, dvrStream == null ? FileChunk.toString(1276 / 231, "") : dvrStream.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));
	
			return chunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(21 * 39, ""), logPrefix, dvrStream == null ? Base64.getChars("", 63 * 29) : dvrStream.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int acodecId, AMFPacket aPacket)
	{
		MediaCodecInfoAudio aCodecInfo = null;
		// Only codec ids 10 (AAC) and 2 (MP3) are decoded; any other id returns null.
		if (acodecId == 10)
		{
			AACFrame frame = null;
			// The AAC config is decoded from offset 2 and needs at least 4 bytes. The bytes after
			// the first two are kept as the codec config.
			if(aPacket.getSize() >= 4)
				frame = AACUtils.decodeAACCodecConfig(aPacket.getData(), 2);
			
			if(frame != null)
			{
				byte[] codecConfigData = new byte[aPacket.getSize()-2];
				System.arraycopy(aPacket.getData(), 2, codecConfigData, 0, codecConfigData.length);
				aCodecInfo = new MediaCodecInfoAudio();
				aCodecInfo.setCodecId(10);
				aCodecInfo.setAudioObjectType(frame.getProfileObjectType());
				aCodecInfo.setAudioSamplesPerFrame(frame.getSampleCount());
				aCodecInfo.setAudioChannels(frame.getChannels());
				aCodecInfo.setAudioSampleFrequency(frame.getSampleRate());
				aCodecInfo.setCodecConfig(codecConfigData);
			}
		}
		else if (acodecId == 2)
		{				
			if (aPacket.getSize() >= 5)
			{
				byte mp3headerData[] = new byte[4];
				MP3HeaderData header = new MP3HeaderData();
				// Four header bytes are copied starting at offset 1, so the packet must hold at
				// least 5 bytes.
				System.arraycopy(aPacket.getData(), 1, mp3headerData, 0, 4);
				int syncwordnative = MP3BufferedDecoder.syncHeader((byte)0, mp3headerData, header);

				// A sync result of 0 means no MP3 header was found, and null is returned.
				if (syncwordnative != 0)
				{
					MP3BufferedDecoder.decodeHeader(syncwordnative, 0, header);
					
					int channels = 2;
					
					// Only mode 3 gives one channel; every other mode, including unknown ones,
					// keeps the default of 2.
					switch (header.h_mode)
					{
					case 0: 
						channels = 2;
						break;
					case 1: // Stream is Joint Stereo. 
						channels  = 2;
						break;
					case 2: // Dual Channel file
						channels  = 2;
						break;
					case 3: //Single Channel
						channels  = 1;
						break;
					default:
						break;
					}
					
					aCodecInfo = new MediaCodecInfoAudio();
					aCodecInfo.setCodecId(2);
					aCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
					aCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
					aCodecInfo.setAudioChannels(channels);
					aCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
				}


			}
				
		}
		return aCodecInfo;
	}

	public CupertinoPacketHolder packetToHolder(AMFPacket aPacket)
	{
		long timecode = aPacket.getAbsTimecode();
		// Both the audio and the video config checks run on every packet, so a config packet of
		// either type is flagged.
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(aPacket) || FLVUtils.isVideoCodecConfig(aPacket);
		
		int type = aPacket.getType();
		int codec = 0;
		// Codec ids are read only for type 8 and 9 packets; other types keep codec 0.
		if (type == 8)
			codec = FLVUtils.getAudioCodec(aPacket);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(aPacket);
		
		// The 90 kHz timecode starts as the millisecond timecode times 90; convertDvrChunks later
		// replaces it for audio.
		CupertinoPacketHolder ph = new CupertinoPacketHolder(aPacket, type, codec, isCodecConfig, timecode, timecode*90);
		if(type == 9)
			ph.setKey(FLVUtils.isVideoKeyFrame(aPacket));
		
		return ph;
	}

	private final byte[] getChunkHeader(DvrPlayerAdapterContextCupertino dvrPlayerContext, int streamMode, int vcodecId, int acodecId, long startTimeMs)
	{
		byte[] header = null;
		
		if (streamMode == 1)
		{
			// Counters are only reset when requested
			if (dvrPlayerContext.onChunkStartResetCounter)
			{
				tsPacketizer.resetCounters();	
			}
			header = tsPacketizer.getTSHeader(vcodecId, acodecId);
		}
		else if (streamMode == 3 || streamMode == 2)
			header = tsPacketizer.getAudioID3TagHeader(startTimeMs*90);
		
		return header;
	}
	
	private final void setPendingHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder holder, boolean done)
	{
		// The previously held block is encrypted and stored only when a new holder arrives, or
		// when the final flush arrives. lastBlock is true whenever the incoming holder is null.
		if(this.pendingTSHolder != null)
		{
			if(encryptor != null)
			{
				byte[] block = pendingTSHolder.getBlock();
				int offset = pendingTSHolder.getOffset();
				int len = pendingTSHolder.getLen();
				boolean lastBlock = (holder == null);
				
				// A null result from the encryptor leaves the block unchanged; otherwise the
				// holder is repointed at the new array from offset 0.
				byte[] newBlock = encryptor.encryptChunk(block, offset, len, lastBlock);
				if(newBlock != null)
				{
					pendingTSHolder.setBlock(newBlock);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(newBlock.length);
				}
			}
			addHolderToChunk(chunk, pendingTSHolder);
			pendingTSHolder = null;
		}
		
		this.pendingTSHolder = holder;
	}

	private final void addHolderToChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder tsHolder)
	{
		// With no chunk the block is silently dropped.
		if(chunk == null)
			return;
		
		byte[] block = tsHolder.getBlock();
		
		// Type 8 counts as audio and type 9 as video (plus key frames); other types, such as the
		// header, only add data.
		switch(tsHolder.getType())
		{
		case 8:
			chunk.incAudioCount();
			break;
		case 9:
			chunk.incVideoCount();
			if(tsHolder.isKey())
				chunk.incVideoKeyCount();
			break;
		default:
			break;
		}
		chunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
		// Data size grows by the holder's recorded payload length, not by the packetized block
		// length.
		chunk.incDataSize(tsHolder.getDataLen());
	}

	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext httpStreamerContext)
	{
		WMSProperties props = getDvrProperties(httpStreamerContext);
		// A new context is built from the DVR properties on every call, so property changes are
		// seen on the next request.
		return new DvrPlayerAdapterContextCupertino(props, httpStreamerContext);
	}
}
