/*
 * Builds Smooth Streaming client manifests and media fragments from DVR-recorded streams.
 * getAbsolutePlaylist (one store) and getMultibitratePlaylist (one store per bitrate) collect
 * manifest entries and shift them onto a common timeline through dvrEntriesToShiftedEntries. They
 * then append, in order, a header, an audio section, a video section, an optional PlayReady
 * protection header and a closing line, with millisecond times scaled to a 10,000,000-per-second
 * time scale. getDvrSmoothStreamingFragmentsByIndex and getDvrSmoothStreamingFragmentsByTime fetch
 * one stored chunk, optionally PlayReady-encrypt its samples, and rewrite its atom tree before
 * returning it as a single packet fragment. Each request builds its own settings object through
 * createSmoothContext.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase {
	private static final Class<DvrPlayerAdapterSmoothStreaming> logClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Passed as the first argument to every log format string in this class, so all messages from
	 * this adapter share one leading tag.
	 */
	private static final Object contextPrefix = Base64.getChars("", 12 + 18);

	// clear size passed to PlayReady H.264 sample encryption
	protected int dvrSmoothPlayReadyH264ClearSize = 5;

	/**
	 * Tolerance handed to getDvrChunkNearTime for both the direct time lookup and the fallback
	 * lookup at time 0.
	 */
	private long nearTimeTolerance = 50L;

	/**
	 * Debug logging is on if the base class reports it, or if the adapter-specific boolean
	 * property is set; that property defaults to the base class's debug flag.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext adaptiveStreamingApplicationContext) {
		if (super.isDebug(adaptiveStreamingApplicationContext))
			return true;
		return adaptiveStreamingApplicationContext.getProperties().getPropertyBoolean(Base64.getChars("", 1167 / 245), super.debug);
	}

	/**
	 * Returns the single-stream manifest as bytes. Returns null if the store is null, has no
	 * video, yields no video entries or no shifted entries, or if any exception is thrown (that
	 * case is logged first).
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext adaptiveStreamingApplicationContext,
			IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest) {
		if (streamStore == null)
			return null;

		boolean isDebug = isDebug(adaptiveStreamingApplicationContext);

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(27 * 51, ""), contextPrefix, playlistRequest, streamStore.getContextStr()));

		DvrPlayerAdapterContextSmooth smoothContext = createSmoothContext(adaptiveStreamingApplicationContext);

		try {

			// Without a request, the manifest starts at time 0 and is treated as live.
			boolean isLive = true;
			long playlistStart = 0;

			if (playlistRequest != null) {
				// The request is first converted into the store's DVR time scale. If conversion
				// yields null, the start stays 0, but the live flag is still read from the
				// original request.
				DvrPlaylistRequest converted = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore, playlistRequest);
				if (converted != null)
					playlistStart = converted.getPlaylistStart();
				isLive = playlistRequest.isLiveRequest();
			}

			// A request counts as live only while the store itself is still live, so a finished
			// recording always gets the non-live header.
			isLive = isLive && streamStore.isLive();

			// This minimum chunk count is written to the live header minus one. It also sets the
			// read-ahead count used by the fragment methods.
			int minimumChunks = streamStore.getDvrManager().getMinimumAvailableChunks();

			StringBuffer response = new StringBuffer();
			response.append(FileChunk.toString(99 - 67, "")).append("\n");

			boolean hasVideo = streamStore.hasVideo();
			// Audio-only stores are refused here: the manifest is built around the video section,
			// so they get null and a warning.
			if (!hasVideo) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(81 - 58, ""), contextPrefix, streamStore));
				return null;
			}

			// Media type 9 selects video entries and 8 selects audio, matching the encryptVideo
			// and encryptAudio branches further down.
			List videoEntries = getEntries(9, streamStore, playlistRequest, true);
			if (videoEntries != null && !videoEntries.isEmpty()) {

				DvrManifestCodecEntry videoCodecEntryBase = streamStore.getManifest().getCodecEntryForTime(playlistStart);

				DvrManifestCodecEntry videoCodecEntry = null;
				if (videoCodecEntryBase != null && videoCodecEntryBase instanceof DvrManifestCodecEntry)
					videoCodecEntry = (DvrManifestCodecEntry) videoCodecEntryBase;

				// No alignment entry is passed, so the shifted entries keep this store's own
				// timeline. The chunk lines built from them are unaligned, carrying only a start
				// time and no index.
				List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(adaptiveStreamingApplicationContext, streamStore, videoEntries, playlistRequest,
						null);

				if (CollectionUtils.isEmpty(shiftedEntries))
					return null;

				// Durations are in milliseconds here, because the window in seconds is multiplied
				// by 1000 before the comparison. Multiplying both values by 10000 converts them to
				// the 10,000,000 time scale. Example: 45000 ms recorded with a 30 s window gives
				// 30000 ms, which becomes 300,000,000 ticks.
				long duration = calculateDuration(shiftedEntries);

				long maxDuration = determineDvrWindowDuration(streamStore.getDvrStorageWindowSeconds(), duration);

				duration *= 10000L;
				maxDuration *= 10000L;

				long timeScale = 10000000L;

				// Live manifests get a header with the cache and live-window flags, plus the
				// look-ahead count and the window length. Recorded manifests get the seek and
				// pause flags, plus the full duration.
				if (isLive) {
					String canCache = (smoothContext.useCachedIndex ? FileChunk.toString(40 - -17, "") : Base64.getChars("", 80 + 115));
					String canSeek = (smoothContext.useLiveWindow ? Base64.getChars("", 51 * 57) : FileChunk.toString(55 - 8, ""));

					response.append(String.format(Base64.getChars("", -65 - -12), smoothContext.startOffsetChunks, smoothContext.chunkSizeMultiplier, timeScale, canCache, canSeek));
					// Example: a minimum of 3 available chunks is written as 2, together with the
					// window duration in ticks.
					response.append(String.format(Base64.getChars("", 18 - -37), minimumChunks - 1, maxDuration));
				} else {
					String canSeek = (smoothContext.useSeekable ? FileChunk.toString(29 * 21, "") : Base64.getChars("", 37 * 7));
					String canPause = (smoothContext.allowPause ? Base64.getChars("", 21 * 43) : Base64.getChars("", 570 / 85));

					response.append(String.format(FileChunk.toString(51 * 57, ""), smoothContext.startOffsetChunks, smoothContext.chunkSizeMultiplier, timeScale, canSeek, canPause));
					// When rewind is disabled, the duration is written as 0 rather than as the
					// real recorded length.
					response.append(String.format(Base64.getChars("", 459 / 96), (smoothContext.allowRewind ? duration : 0L)));
				}

				response.append("\n");

				int videoBitrate = calcBitrate(videoEntries);

				// If calcBitrate cannot compute a bitrate (zero or less), fixed defaults are used:
				// 400000 here for video, and 12500 for audio below.
				if (videoBitrate <= 0)
					videoBitrate = 400000;

				// Builds the complete video section: the stream-index line, one quality level at
				// index 0, and every chunk line.
				String videoStreamIndex = buildVideoStreamIndex(streamStore, smoothContext, shiftedEntries, videoCodecEntry, videoBitrate, null);
				response.append(videoStreamIndex);

				boolean hasAudio = streamStore.hasAudio();
				if (hasAudio) {
					List audioEntries = getEntries(8, streamStore, playlistRequest, true);
					// shiftedEntries now holds the audio entries. The protection header below is
					// therefore taken from the first audio entry when audio exists, and from the
					// first video entry otherwise.
					shiftedEntries = dvrEntriesToShiftedEntries(adaptiveStreamingApplicationContext, streamStore, audioEntries, playlistRequest, null);

					int audioBitrate = calcBitrate(audioEntries);

					if (audioBitrate <= 0)
						audioBitrate = 12500;

					String audioStreamIndex = buildStreamIndex(streamStore, smoothContext, shiftedEntries, videoCodecEntry, audioBitrate, null);
					response.append(audioStreamIndex);
				}

				String protectionHeader = buildProtectionHeader(adaptiveStreamingApplicationContext, streamStore, shiftedEntries);
				if (!StringUtils.isEmpty(protectionHeader))
					response.append(protectionHeader);

				response.append(FileChunk.toString(61 - 9, ""));

				if (isDebug)
					WMSLoggerFactory.getLogger(logClass).info(
							String.format(FileChunk.toString(543 / 127, ""), contextPrefix, streamStore.getContextStr(), response.toString()));

				// String.getBytes() with no argument uses the platform default charset.
				return response.toString().getBytes();
			}

		} catch (Exception e) {
			// Any failure, including a missing codec entry reached during formatting, is logged
			// and ends in the null return below.
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(21 - -33, ""), contextPrefix, streamStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns an empty string unless an encryption delegate exists, the list has entries, and the
	 * info found in encryption slot 2 for the first entry is PlayReady key info. Any other info
	 * type is logged and ignored. If the key info has no protection header bytes, the custom-data
	 * field is written empty.
	 */
	private final String buildProtectionHeader(IHTTPStreamerApplicationContext context, IDvrStreamStore streamStore, List<DvrMbrShiftedEntry> shiftedEntries) {
		StringBuffer protectionHeader = new StringBuffer();

		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(streamStore);
		if (encryptionDelegate != null && !shiftedEntries.isEmpty()) {
			DvrManifestEntry entry = shiftedEntries.get(0).entry;

			// the encryption info is taken from the first entry
			IDvrEncryptionInfo encryption = encryptionDelegate.getEncryptionInfo(2, entry.getIndex(), entry, context, streamStore);
			if (encryption != null && !(encryption instanceof PlayReadyKeyInfo)) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 15 * 3), contextPrefix, encryption));
				encryption = null;
			}

			if (encryption != null) {
				PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo) encryption;

				if (keyInfo != null) {
					String customData = "";
					byte[] bytes = keyInfo.getProtectionHeaderBytes();
					if (bytes != null)
						customData = Base64.encodeBytes(bytes, 8);

					protectionHeader.append(Base64.getChars("", 11 - 55));
					protectionHeader.append(FileChunk.toString(95 + 40, "") + customData + Base64.getChars("", 29 * 5) + "\n");
					protectionHeader.append(FileChunk.toString(1046 / 192, ""));
				}
			}
		}

		return protectionHeader.toString();
	}

	/**
	 * Returns 0 when no window is configured (zero or negative). Otherwise returns the smaller of
	 * the recorded duration and the window in milliseconds. Example: a 60 s window with 45000 ms
	 * recorded gives 45000; a 20 s window gives 20000.
	 */
	protected long determineDvrWindowDuration(int configuredDvrWindow, long totalDuration) {
		long dvrWindow = 0;
		if (configuredDvrWindow > 0) {
			dvrWindow = Math.min(totalDuration, configuredDvrWindow * 1000);
		}
		return dvrWindow;
	}

	/**
	 * Builds the multi-bitrate manifest from every bitrate listed in the live playlist. It returns
	 * an empty string on any exception, including a bitrate label that does not parse as an
	 * integer.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext adaptiveStreamingApplicationContext,
			Map<String, String> request, IApplicationInstance applicationInstance, DvrSessionInfo sessionInfo,
			String playlistKey, boolean normalMode, SmoothStreamingLivePlaylist lp, DvrPlaylistRequest playlistRequest,
			IDvrMbrPlaylistAlignment playlistAlignment) {
		try {
			StringBuffer response = new StringBuffer();

			boolean isDebug = isDebug(adaptiveStreamingApplicationContext);

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 533 / 133),
						contextPrefix, playlistRequest, applicationInstance.getName(), sessionInfo, playlistKey));

			String managerId = sessionInfo.getDvrManagerId();

			int minimumChunks = -1;
			DvrPlayerAdapterContextSmooth smoothContext = createSmoothContext(adaptiveStreamingApplicationContext);
			long maxDuration = 0;
			long duration = 0;

			// 12500 is the fallback audio bitrate if no named stream is found, and if normal mode
			// cannot compute a bitrate from the audio entries.
			int maxBitrate = 12500;
			String maxBitrateLabel = null;
			String defaultLabel = null;

			String defaultAudioName = lp.getAudioStreamName();
			List<String> entryBitratesDesc = lp.getBitrates();
			// The first label whose stream has a name becomes the fallback default, along with its
			// bitrate. A stream whose name equals the playlist's audio stream name overrides that
			// default.
			for (String entryBitrateLabel : entryBitratesDesc) {
				int entryBitrate = Integer.parseInt(entryBitrateLabel);
				String streamName = lp.get(entryBitrateLabel).getStreamName();
				if (streamName == null)
					continue;

				// the first named stream is the default
				if (maxBitrateLabel == null) {
					maxBitrateLabel = streamName;
					maxBitrate = entryBitrate;
				}

				// prefer the configured audio stream
				if (streamName.equals(defaultAudioName)) {
					defaultLabel = streamName;
				}
			}

			if (defaultLabel == null)
				defaultLabel = maxBitrateLabel;

			IDvrStreamStore defaultStreamStore = null;

			// The default store supplies the audio section. If its manager or store cannot be
			// found, only a warning is logged, and the first store with audio found in the next
			// loop takes its place.
			IDvrStreamManager defaultStreamManager = DvrStreamManagerUtils.getStreamManager(applicationInstance, managerId, defaultLabel, true);
			if (defaultStreamManager == null)
				WMSLoggerFactory.getLogger(logClass).warn(
						String.format(Base64.getChars("", 541 / 120), contextPrefix, (applicationInstance == null) ? "" : applicationInstance.getContextStr(), defaultLabel));
			else {
				String versionStr = this.determineStreamVersion(defaultStreamManager, defaultLabel);
				defaultStreamStore = defaultStreamManager.getStreamStore(versionStr);
				if (defaultStreamStore == null)
					WMSLoggerFactory.getLogger(logClass).warn(
							String.format(Base64.getChars("", 22 - 40), contextPrefix, (applicationInstance == null) ? "" : applicationInstance.getContextStr(), defaultLabel, versionStr));
			}

			// Maps bitrate labels to resolved stores. Labels whose manager or store is missing are
			// left out here and skipped again in the video loop.
			Map<String, IDvrStreamStore> streamStores = new HashMap<String, IDvrStreamStore>();

			List<String> entryBitrates = lp.getBitrates();

			// -1 marks that no first chunk index has been recorded yet for this session.
			long firstEntryIndex = -1L;

			boolean isAllLive = true;

			for (String entryBitrateLabel : entryBitrates) {

				SmoothStreamingLivePlaylistEntry lpe = lp.get(entryBitrateLabel);
				IDvrStreamStore streamStore = null;

				String streamName = lpe.getStreamName();
				IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(applicationInstance, managerId, streamName, true);
				if (streamManager == null) {
					WMSLoggerFactory.getLogger(logClass).warn(
							String.format(FileChunk.toString(-16 - 62, ""), contextPrefix, (applicationInstance == null) ? "" : applicationInstance.getContextStr(), streamName));
					continue;
				}

				String versionStr = determineStreamVersion(streamManager, streamName);
				streamStore = streamManager.getStreamStore(versionStr);
				if (streamStore == null) {
					WMSLoggerFactory.getLogger(logClass).warn(
							String.format(Base64.getChars("", 577 / 189), contextPrefix, (applicationInstance == null) ? "" : applicationInstance.getContextStr(), streamName, versionStr));
					continue;
				}

				streamStores.put(entryBitrateLabel, streamStore);

				if (!streamStore.isLive())
					isAllLive = false;

				// first store with audio as a fallback default
				if (defaultStreamStore == null) {
					if (streamStore.hasAudio())
						defaultStreamStore = streamStore;
				}
			}

			isAllLive = isAllLive && ((playlistRequest == null) ? true : playlistRequest.isLiveRequest());

			long timeScale = 10000000L;

			String audioSection = "";
			if (defaultStreamStore != null) {
				if (defaultStreamStore.hasAudio()) {

					IDvrManifest manifest = defaultStreamStore.getManifest();

					// Each store has its own time map, so the request is converted separately for
					// the audio store and for every video store.
					DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);

					DvrManifestCodecEntry manifestCodecEntryBase = manifest.getCodecEntryForTime(convertedRequest.getPlaylistStart());
					DvrManifestCodecEntry audioCodecEntry = null;
					if (manifestCodecEntryBase != null && manifestCodecEntryBase instanceof DvrManifestCodecEntry)
						audioCodecEntry = (DvrManifestCodecEntry) manifestCodecEntryBase;

					// The minimum chunk count comes from the first store that supplies it: the
					// audio store if there is one, otherwise the first video store reached.
					if (minimumChunks == -1) {
						minimumChunks = defaultStreamStore.getDvrManager().getMinimumAvailableChunks();
					}

					List audioEntries = getEntries(8, defaultStreamStore, convertedRequest, false);

					if (audioEntries != null && !audioEntries.isEmpty()) {

						// Outside normal mode, the audio bitrate comes from the live playlist:
						// first its numeric audio entry bitrate if positive, then its audio
						// bitrate string. If neither is set, the value stays at the first stream's
						// bitrate.
						if (!normalMode) {
							int entryBitrateAudio = lp.getEntryBitrateAudio();
							if (entryBitrateAudio > 0)
								maxBitrate = lp.getEntryBitrateAudio();
							else
							if (lp.getAudioBitrate() != null)
								maxBitrate = Integer.parseInt(lp.getAudioBitrate());
						}

						// An alignment entry for the store's stream name switches the section to
						// aligned chunk lines that carry chunk indexes.
						DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
						if (playlistAlignment != null)
							playlistAlignmentEntry = playlistAlignment.get(defaultStreamStore.getStreamName());

						List<DvrMbrShiftedEntry> alignedAudioEntries = dvrEntriesToShiftedEntries(adaptiveStreamingApplicationContext, defaultStreamStore, audioEntries,
								playlistRequest, playlistAlignmentEntry);

						int audioBitrate = maxBitrate;

						// In normal mode the bitrate measured from the entries wins. It falls back
						// to the playlist-derived value only when the measured value is zero or
						// less.
						if (normalMode) {
							audioBitrate = calcBitrate(audioEntries);
							if (audioBitrate <= 0)
								audioBitrate = maxBitrate;
						}

						audioSection = buildStreamIndex(defaultStreamStore, smoothContext, alignedAudioEntries,
								audioCodecEntry, audioBitrate, playlistAlignmentEntry);
					} else
						WMSLoggerFactory.getLogger(logClass).warn(
								String.format(Base64.getChars("", 3 + 34),
										contextPrefix, defaultStreamStore.getContextStr()));
				}
			}

			// Video output is accumulated across the loop. The header, protection header, duration
			// and chunk lines are filled once; quality levels are added per stream.
			String protectionHeader = "";
			String videoSection = "";
			String chunkLines = "";
			StringBuffer videoSections = new StringBuffer();
			boolean videoSectionHeaderDone = false;

			// vindex counts only streams that produced video entries, so quality-level indexes
			// stay contiguous from 0 even when stores are skipped.
			int vindex = 0;
			for (String entryBitrateLabel : entryBitrates) {

				int entryBitrate = Integer.parseInt(entryBitrateLabel);

				IDvrStreamStore streamStore = streamStores.get(entryBitrateLabel);

				if (streamStore == null) {
					WMSLoggerFactory.getLogger(logClass).warn(
							String.format(Base64.getChars("", 17 * 47), contextPrefix, (applicationInstance == null) ? "" : applicationInstance.getContextStr(), entryBitrateLabel));
					continue;
				}

				if (minimumChunks == -1) {
					minimumChunks = streamStore.getDvrManager().getMinimumAvailableChunks();
				}

				IDvrManifest manifest = streamStore.getManifest();

				DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);

				List videoEntries = getEntries(9, streamStore, convertedRequest, false);

				DvrManifestCodecEntry videoCodecEntryBase = manifest.getCodecEntryForTime(convertedRequest.getPlaylistStart());
				DvrManifestCodecEntry videoCodecEntry = null;
				if (videoCodecEntryBase != null && videoCodecEntryBase instanceof DvrManifestCodecEntry)
					videoCodecEntry = (DvrManifestCodecEntry) videoCodecEntryBase;

				if (videoEntries.size() > 0) {

					DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
					if (playlistAlignment != null)
						playlistAlignmentEntry = playlistAlignment.get(streamStore.getStreamName());

					List<DvrMbrShiftedEntry> alignedVideoEntries = dvrEntriesToShiftedEntries(adaptiveStreamingApplicationContext, streamStore, videoEntries, playlistRequest, playlistAlignmentEntry);

					// remember the index of the first chunk in the session
					if (firstEntryIndex == -1) {
						if (!CollectionUtils.isEmpty(alignedVideoEntries)) {
							firstEntryIndex = firstEntryIndex(alignedVideoEntries);
							sessionInfo.setFirstChunkIndex(firstEntryIndex);
						}
					}

					// The first stream with entries alone supplies the stream header, protection
					// header, duration, window and chunk lines. Every quality level in the
					// manifest therefore shares that stream's chunk timeline.
					if (!videoSectionHeaderDone) {
						videoSectionHeaderDone = true;

						protectionHeader = buildProtectionHeader(adaptiveStreamingApplicationContext, streamStore, alignedVideoEntries);

						boolean isAligned = playlistAlignmentEntry != null;

						// The number of resolved stores, including any without entries, is passed
						// as the count argument of the video header.
						videoSection = buildVideoStreamHeader(streamStore, streamStores.size(), alignedVideoEntries,
								videoCodecEntry, isAligned);

						videoSections.append(videoSection);
						videoSections.append("\n");

						duration = calculateDuration(alignedVideoEntries);

						maxDuration = determineDvrWindowDuration(streamStore.getDvrStorageWindowSeconds(), duration);

						chunkLines = buildChunkLines(smoothContext, alignedVideoEntries, isAligned);
					}

					// Each stream with entries adds one quality level, using its own codec entry
					// and the bitrate parsed from its label.
					videoSection = buildVideoQualityLevel(smoothContext, vindex, alignedVideoEntries, videoCodecEntry, entryBitrate);

					videoSections.append(videoSection);
					videoSections.append("\n");

					++vindex;
				}
			}

			// The shared chunk lines follow all quality levels, and the section is then closed.
			videoSections.append(chunkLines);
			videoSections.append(FileChunk.toString(18 - 35, ""));
			videoSections.append("\n");

			// The same millisecond-to-tick scaling as in getAbsolutePlaylist. If no stream had
			// entries, both values stay 0.
			duration *= 10000L;
			maxDuration *= 10000L;

			if (isAllLive) {
				String canCache = (smoothContext.useCachedIndex ? FileChunk.toString(19 * 33, "") : Base64.getChars("", 75 + 100));
				String canSeek = (smoothContext.useLiveWindow ? Base64.getChars("", 5 * 35) : FileChunk.toString(110 - 108, ""));

				response.append(String.format(FileChunk.toString(-7 - 21, ""), smoothContext.startOffsetChunks, smoothContext.chunkSizeMultiplier, timeScale, canCache, canSeek));
				response.append(String.format(FileChunk.toString(17 - -47, ""), minimumChunks - 1,
						maxDuration));
			} else {
				String canSeek = (smoothContext.useSeekable ? Base64.getChars("", 43 * 25) : FileChunk.toString(57 * 37, ""));
				String canPause = (smoothContext.allowPause ? FileChunk.toString(531 / 165, "") : Base64.getChars("", 5 * 47));

				response.append(String.format(Base64.getChars("", 39 * 57), smoothContext.startOffsetChunks, smoothContext.chunkSizeMultiplier, timeScale, canSeek, canPause));
				response.append(String.format(Base64.getChars("", 63 * 51), (smoothContext.allowRewind ? duration : 0L)));
			}

			response.append("\n");
			// Final order: header, audio section (possibly empty), video section, protection
			// header when present, closing line.
			response.append(audioSection);
			response.append(videoSections);

			if (!StringUtils.isEmpty(protectionHeader))
				response.append(protectionHeader);

			response.append(FileChunk.toString(551 / 94, ""));

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(7 * 63, ""), contextPrefix, response.toString()));

			return response.toString();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(43 * 13, ""), contextPrefix,
					playlistKey), e);
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Builds the audio stream section: an index line carrying the chunk count and a store-specific
	 * suffix, one quality level at index 0, and the chunk lines. Returns an empty string for an
	 * empty entry list.
	 */
	private final String buildStreamIndex(IDvrStreamStore streamStore, DvrPlayerAdapterContextSmooth smoothContext,
			List<DvrMbrShiftedEntry> entries, DvrManifestCodecEntry codecInfoEntry, int entryBitrate,
			DvrPlaylistAlignmentEntry playlistAlignmentEntry) {

		StringBuffer response = new StringBuffer();

		boolean isAligned = false;
		int nameEntryCount = entries.size();

		String code = getStoreRandomString(streamStore);

		if (nameEntryCount > 0) {
			int chunkCount = nameEntryCount;
			String audioPrefix = "";
			String audioSuffix = "";

			isAligned = playlistAlignmentEntry != null;

			// The suffix embeds the store's random string. Aligned and unaligned sections use
			// different surrounding text.
			if (isAligned)
				audioSuffix = Base64.getChars("", 57 * 33) + code + FileChunk.toString(22 - 33, "");
			else
				audioSuffix = FileChunk.toString(14 + 95, "") + code + FileChunk.toString(-45 - 44, "");

			response.append(String.format(Base64.getChars("", 1222 / 204), chunkCount, 1,
					audioSuffix)).append("\n");

			String audioStreamQuality = buildAudioQualityLevel(smoothContext, 0, entries, codecInfoEntry, entryBitrate);
			response.append(audioStreamQuality);
			response.append("\n");

			String chunkLines = buildChunkLines(smoothContext, entries, isAligned);
			response.append(chunkLines);

			response.append(FileChunk.toString(736 / 174, "")).append("\n");
		}

		return response.toString();
	}

	/**
	 * The caller checks that the list is non-empty before calling.
	 */
	private final long firstEntryIndex(List<DvrMbrShiftedEntry> videoEntries) {
		return videoEntries.get(0).index;
	}

	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth smoothContext, int index, List<DvrMbrShiftedEntry> entries, DvrManifestCodecEntry dvrCodec, int entryBitrate) {
		StringBuffer audioQualityLevel = new StringBuffer("");

		MediaCodecInfoAudio audioCodecInfo = dvrCodec.getAudioCodec();

		int audioCodecId = audioCodecInfo.getCodecId();

		int audioSampleRate = audioCodecInfo.getAudioSampleFrequency();

		byte[] codecConfig = audioCodecInfo.getCodecConfig();
		String audioCodecConfig = BufferUtils.encodeHexString(codecConfig);

		String streamType = FileChunk.toString(-48 - -24, "");
		String audiotag = Base64.getChars("", 22 + 16);

		if (audioCodecId == 10) {
			streamType = FileChunk.toString(77 + 8, "");
			audiotag = FileChunk.toString(44 - -23, "");
		} else if (audioCodecId == 2) {
			streamType = FileChunk.toString(48 + 2, "");
			audiotag = FileChunk.toString(17 * 35, "");
		}

		int audioChannels = audioCodecInfo.getAudioChannels();

		audioQualityLevel
				.append(String
						.format(FileChunk.toString(7 + 22, ""), index, entryBitrate, streamType,
								audioSampleRate, audioChannels, audiotag, audioCodecConfig));
		audioQualityLevel.append(Base64.getChars("", 25 * 35));

		return audioQualityLevel.toString();
	}

	/**
	 * The same layout as the audio section, but for video. Display width and height are each
	 * passed twice to the format, and the single quality level is built at index 0.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore streamStore,
			DvrPlayerAdapterContextSmooth smoothContext, List<DvrMbrShiftedEntry> entries,
			DvrManifestCodecEntry dvrCodec, int entryBitrate, DvrPlaylistAlignmentEntry playlistAlignmentEntry) {
		StringBuffer response = new StringBuffer();

		int nameEntryCount = entries.size();

		String code = getStoreRandomString(streamStore);

		if (nameEntryCount > 0) {

			MediaCodecInfoVideo videoCodec = dvrCodec.getVideoCodec();

			int videoHeight = videoCodec.getDisplayHeight();
			int videoWidth = videoCodec.getDisplayWidth();

			String videoPrefix = "";
			String videoSuffix = "";
			boolean isAligned = playlistAlignmentEntry != null;
			if (isAligned)
				videoSuffix = Base64.getChars("", 593 / 185) + code + Base64.getChars("", 33 * 3);
			else
				videoSuffix = FileChunk.toString(32 - -19, "") + code + Base64.getChars("", 557 / 135);

			response.append(String.format(Base64.getChars("", 37 * 61), entries.size(), 1,
					videoWidth, videoHeight, videoWidth, videoHeight, videoSuffix)).append("\n");

			String videoStreamQuality = buildVideoQualityLevel(smoothContext, 0, entries, dvrCodec, entryBitrate);
			response.append(videoStreamQuality);
			response.append("\n");

			String chunkLines = buildChunkLines(smoothContext, entries, isAligned);
			response.append(chunkLines);

			response.append(FileChunk.toString(519 / 168, "")).append("\n");
		}
		return response.toString();
	}

	/**
	 * Produces only the stream-index line of the multi-bitrate video section. It returns an empty
	 * string for an empty list; the caller appends the quality levels and chunk lines itself.
	 */
	private final String buildVideoStreamHeader(IDvrStreamStore streamStore, int manifestLabelIdx,
			List<DvrMbrShiftedEntry> entries, DvrManifestCodecEntry dvrCodec, boolean isAligned) {
		String videoHeader = "";

		int nameEntryCount = entries.size();

		String code = getStoreRandomString(streamStore);

		if (nameEntryCount > 0) {

			MediaCodecInfoVideo videoCodec = dvrCodec.getVideoCodec();

			int videoHeight = videoCodec.getDisplayHeight();
			int videoWidth = videoCodec.getDisplayWidth();

			int chunkCount = nameEntryCount;
			String videoPrefix = "";
			String videoSuffix = "";

			if (isAligned)
				videoSuffix = FileChunk.toString(82 - 54, "") + code + Base64.getChars("", -52 - 31);
			else
				videoSuffix = Base64.getChars("", 32 - -38) + code + FileChunk.toString(27 - 55, "");

			videoHeader = String.format(FileChunk.toString(28 - 23, ""), chunkCount, manifestLabelIdx,
					videoWidth, videoHeight, videoWidth, videoHeight, videoSuffix);
		}
		return videoHeader;
	}

	/**
	 * Formats one video quality level. Codec private data is derived by splitting the AVCC codec
	 * config into its parts; if splitting returns null, that field is written empty. The codec id
	 * string comes from the smooth context.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth smoothContext,
			int index, List<DvrMbrShiftedEntry> entries, DvrManifestCodecEntry dvrCodec, int entryBitrate) {
		StringBuffer videoQualityLevel = new StringBuffer("");

		if (CollectionUtils.isEmpty(entries))
			return "";

		if (entries.size() > 0) {
			MediaCodecInfoVideo videoCodec = dvrCodec.getVideoCodec();

			int videoHeight = videoCodec.getDisplayHeight();
			int videoWidth = videoCodec.getDisplayWidth();

			byte[] codecConfig = videoCodec.getCodecConfig();
			String codecPrivateData = "";

			H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);

			if (parts != null) {
				byte[] smoothPrivateData = H264Utils.configPartsToSmoothPrivateData(parts);

				codecPrivateData = FileChunk.toString(941 / 240, "") + BufferUtils.encodeHexString(smoothPrivateData);
			}

			String h264CodecId = smoothContext.h264CodecId;

			videoQualityLevel.append(String.format(FileChunk.toString(-55 - -22, ""), index, entryBitrate,
					h264CodecId, videoWidth, videoHeight, codecPrivateData));
			videoQualityLevel.append(Base64.getChars("", 31 * 17));

		}

		return videoQualityLevel.toString();
	}

	/**
	 * Writes one line per entry, with the start time scaled by 10000. Only the last line carries a
	 * duration, unless forceAudioOnly is set, in which case every line does. Example: entries
	 * starting at 0, 2000 and 4000 ms, with the last ending at 6000, give starts of 0, 20,000,000
	 * and 40,000,000, and a duration of 20,000,000 on the last line only.
	 */
	private final String buildChunkLines(DvrPlayerAdapterContextSmooth smoothContext, List<DvrMbrShiftedEntry> entries, boolean isAligned) {
		StringBuffer response = new StringBuffer();

		for (int i = 0; i < entries.size(); i++) {
			DvrMbrShiftedEntry entry = entries.get(i);

			String durationToken = "";

			// the duration is written for the last chunk, or for every chunk when enabled
			if (smoothContext.forceAudioOnly || i + 1 == entries.size()) {
				long entryDuration = entry.stop - entry.start;
				durationToken = String.format(FileChunk.toString(471 / 134, ""), entryDuration * 10000L);
			}

			String chunkAlignToken = "";
			long startTime = entry.start * 10000L;

			String chunkLine = "";
			// Aligned lines also carry the entry's index, so that index-based fragment requests
			// can be mapped back through the alignment.
			if (isAligned)
				chunkLine = chunkAlignToken + String.format(Base64.getChars("", 436 / 107), entry.index, startTime, durationToken);
			else
				chunkLine = String.format(Base64.getChars("", 59 - 16), startTime, durationToken);

			response.append(chunkLine).append("\n");
		}

		return response.toString();
	}

	/**
	 * A new context is built on every call from the current DVR properties, so property changes
	 * take effect on the next request.
	 */
	private final DvrPlayerAdapterContextSmooth createSmoothContext(IHTTPStreamerApplicationContext adaptiveStreamingApplicationContext) {
		WMSProperties connectionProps = getDvrProperties(adaptiveStreamingApplicationContext);
		DvrPlayerAdapterContextSmooth smoothContext = new DvrPlayerAdapterContextSmooth(connectionProps,
				adaptiveStreamingApplicationContext);

		return smoothContext;
	}

	/**
	 * Serves one fragment by aligned chunk index. The alignment maps the requested index to the
	 * store that actually holds the chunk, its index there, and a time delta. Returns null if the
	 * store is null, the index has no aligned entry, or that entry has no store. playlistAlignment
	 * itself must not be null.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext adaptiveStreamingApplicationContext,
			IDvrStreamStore streamStore, int mediaType, long blockRequest,
			IDvrMbrPlaylistAlignment playlistAlignment) {

		if (streamStore == null)
			return null;

		boolean isDebug = isDebug(adaptiveStreamingApplicationContext);

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(Base64.getChars("", 37 * 47), contextPrefix, streamStore.getContextStr(),
							mediaType, blockRequest, playlistAlignment));

		PacketFragmentList packetFragments = null;
		List<byte[]> rawPackets = null;

		DvrMbrAlignedEntry chunkEntry = playlistAlignment.getAlignedEntryByIndex(streamStore, blockRequest);
		if (chunkEntry == null) {
			WMSLoggerFactory.getLogger(logClass)
					.warn(String.format(Base64.getChars("", 873 / 230),
							contextPrefix, blockRequest, streamStore.getStreamName()));
			return packetFragments;
		}

		if (chunkEntry.actualStore == null) {
			WMSLoggerFactory.getLogger(logClass)
					.warn(String.format(FileChunk.toString(501 / 117, ""),
							contextPrefix, blockRequest, streamStore.getStreamName(), chunkEntry.actualStore));
			return packetFragments;
		}

		int readAheadChunks = getReadAheadChunkCount(streamStore);

		// The actual store's index is narrowed to int for both the chunk lookup and the manifest
		// lookup.
		DvrChunk dvrChunk = chunkEntry.actualStore.getDvrChunkByIndex(mediaType, (int) chunkEntry.actualStoreIndex);

		DvrManifestEntry dvrManifestEntryBase = chunkEntry.actualStore.getManifest().getRecordedEntryByIndex(mediaType, (int) chunkEntry.actualStoreIndex);

		long timeDelta = chunkEntry.delta;

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(FileChunk.toString(53 * 55, ""),
							contextPrefix, streamStore.getContextStr(), dvrManifestEntryBase, dvrChunk));

		if (dvrChunk != null && dvrManifestEntryBase != null) {

			// Chunks whose header version is below 3 still hold codec config packets, so those
			// packets are stripped before the chunk is served.
			if (getChunkHeader(dvrChunk).version < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

			DvrEncryptionInfoHolder infoHolder = null;
			if (dvrManifestEntryBase instanceof DvrManifestChunkEntry)
				infoHolder = ((DvrManifestChunkEntry)dvrManifestEntryBase).getEncryptions();

			PlayReadyEncryptor playReadyEncryptor = null;
			// Encryption happens only when the manifest entry holds PlayReady key info in
			// encryption slot 2. Otherwise the chunk passes through unencrypted.
			if (infoHolder != null && !infoHolder.isEmpty()) {
				IDvrEncryptionInfo drmEncryptionInfo = infoHolder.getEncryption(2);
				if (drmEncryptionInfo != null && drmEncryptionInfo instanceof PlayReadyKeyInfo) {
					playReadyEncryptor = new PlayReadyEncryptor();
					playReadyEncryptor.init((PlayReadyKeyInfo) drmEncryptionInfo);
				}
			}

			if (playReadyEncryptor != null) {

				PlayReadySampleData playReadySampleData = new PlayReadySampleData();
				packetFragments = new PacketFragmentList();

				// Every raw packet is encrypted in order. Each result's fragments are appended to
				// the list that becomes the new media data, and its sample data is recorded. flush
				// must run before the PlayReady atom is built from that sample data.
				rawPackets = (List<byte[]>) (List) DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
				for (byte[] rawBytes : rawPackets) {
					int packetLength = rawBytes.length;
					PlayReadyEncryptionResult result = null;

					// A media type other than 8 or 9 yields no result, so that packet adds nothing
					// to the fragments.
					if (mediaType == 8)
						result = PlayReadyUtils.encryptAudio(playReadyEncryptor, rawBytes, 0, packetLength);
					else if (mediaType == 9)
						result = PlayReadyUtils.encryptVideo(playReadyEncryptor, rawBytes, 0, packetLength, dvrSmoothPlayReadyH264ClearSize);

					if (result != null) {
						packetFragments.addPacketFragments(result.getFragments());
						playReadySampleData.add(result);
					}
				}

				playReadySampleData.flush();

				dvrChunk = encryptChunk(dvrChunk, playReadyEncryptor.getKeyInfo(), playReadySampleData, packetFragments);
			}

			// Read-ahead timing covers the next indexes after the request. Example: with 2
			// read-ahead chunks, request 10 looks up 11 and 12. A missing alignment is logged and
			// skipped; a missing store or manifest entry is skipped silently.
			if (dvrChunk != null && readAheadChunks > 0) {
				List<DvrStartDuration> readAheadStartDurations = new ArrayList<DvrStartDuration>();
				for (int i=1; i<=readAheadChunks; i++) {
					long nextIndex = blockRequest+i;
					DvrMbrAlignedEntry aligned = playlistAlignment.getAlignedEntryByIndex(streamStore, nextIndex);
					if (aligned == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(49 + 14, ""),
								contextPrefix, streamStore.getContextStr(), nextIndex));
						continue;
					}

					if (aligned.actualStore == null)
						continue;

					DvrManifestChunkEntry dvrManifestChunkEntry = (DvrManifestChunkEntry)aligned.actualStore.getRecordedEntryByIndex(mediaType, (int)aligned.actualStoreIndex);
					if (dvrManifestChunkEntry == null)
						continue;

					long startTime = dvrManifestChunkEntry.getStartTimecode();
					long stopTime = dvrManifestChunkEntry.getStopTimecode();

					// The start is moved onto the aligned timeline by that entry's delta; the
					// duration is taken unshifted from the recorded entry.
					readAheadStartDurations.add(new DvrStartDuration(startTime + aligned.delta, stopTime-startTime));
				}

				// Only this branch removes the internal header and codec atoms, stamps the
				// requested index and applies the time delta. With a read-ahead count of zero, the
				// chunk goes out as stored or as encrypted.
				dvrChunk = rewriteChunkForRange(mediaType, streamStore.isLive(), (int)blockRequest, dvrChunk, timeDelta, readAheadStartDurations);
			}

			byte[] bytes = dvrChunk.getBytes();

			// Whatever fragment list encryption produced is replaced here by one fragment holding
			// the whole serialized chunk.
			packetFragments = new PacketFragmentList();
			PacketFragment fragment = new PacketFragment(bytes);
			packetFragments.addPacketFragment(fragment);
		}

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(FileChunk.toString(57 * 13, ""),
							contextPrefix, streamStore.getContextStr(), (packetFragments == null) ? -1 : packetFragments.size(), dvrChunk));

		return packetFragments;
	}

	/**
	 * Serves one fragment by start time. The lookup allows a tolerance, and a request for time 1
	 * that finds nothing is retried at time 0. Encryption follows the same rules as the
	 * index-based method, but no time delta is applied and no chunk index is stamped.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext adaptiveStreamingApplicationContext,
			IDvrStreamStore streamStore, int trackType, long blockRequest) {

		if (streamStore == null)
			return null;

		boolean isDebug = isDebug(adaptiveStreamingApplicationContext);

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 39 * 37), contextPrefix, streamStore.getContextStr(), trackType, blockRequest));

		PacketFragmentList packetFragments = null;
		List<byte[]> rawPackets = null;
		DvrChunk dvrChunk = null;

		if (streamStore != null) {

			int readAheadChunks = getReadAheadChunkCount(streamStore);

			// The chunk is found with the near-time tolerance, but the manifest entry is looked up
			// by exact time key. Encryption and stripping need both to be found.
			dvrChunk = streamStore.getDvrChunkNearTime(trackType, blockRequest, nearTimeTolerance);
			DvrManifestEntry manifestEntry = streamStore.getManifest().getRecordedEntryByTimeKey(trackType, blockRequest);

			if (dvrChunk == null && blockRequest == 1) {
				dvrChunk = streamStore.getDvrChunkNearTime(trackType, 0L, nearTimeTolerance);
				manifestEntry = streamStore.getManifest().getRecordedEntryByTimeKey(trackType, 0L);
			}

			if (dvrChunk != null && manifestEntry != null) {

				if (getChunkHeader(dvrChunk).version < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

				DvrEncryptionInfoHolder infoHolder = null;
				if (manifestEntry instanceof DvrManifestChunkEntry)
					infoHolder = ((DvrManifestChunkEntry)manifestEntry).getEncryptions();

				PlayReadyEncryptor playReadyEncryptor = null;
				if (infoHolder != null && !infoHolder.isEmpty()) {
					IDvrEncryptionInfo drmEncryptionInfo = infoHolder.getEncryption(2);
					if (drmEncryptionInfo != null && drmEncryptionInfo instanceof PlayReadyKeyInfo) {
						playReadyEncryptor = new PlayReadyEncryptor();
						playReadyEncryptor.init((PlayReadyKeyInfo) drmEncryptionInfo);
					}
				}

				if (playReadyEncryptor != null) {

					PlayReadySampleData playReadySampleData = new PlayReadySampleData();
					packetFragments = new PacketFragmentList();

					rawPackets = (List<byte[]>) (List) DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
					for (byte[] rawBytes : rawPackets) {

						int packetLength = rawBytes.length;
						PlayReadyEncryptionResult result = null;

						if (trackType == 8)
							result = PlayReadyUtils.encryptAudio(playReadyEncryptor, rawBytes, 0, packetLength);
						else if (trackType == 9)
							result = PlayReadyUtils.encryptVideo(playReadyEncryptor, rawBytes, 0, packetLength, dvrSmoothPlayReadyH264ClearSize);

						if (result != null) {
							packetFragments.addPacketFragments(result.getFragments());
							playReadySampleData.add(result);
						}

					}

					playReadySampleData.flush();

					dvrChunk = encryptChunk(dvrChunk, playReadyEncryptor.getKeyInfo(), playReadySampleData, packetFragments);
				}
			}

			// The read-ahead rewrite runs whenever a chunk was found, even if its manifest entry
			// was not.
			if (dvrChunk != null && readAheadChunks > 0) {
				// One extra entry is requested, and the first returned entry is dropped, leaving
				// at most readAheadChunks following entries. If only one entry comes back, the
				// chunk is not rewritten.
				List readAheadEntries = streamStore.getRecordedEntriesWithLimit(trackType, blockRequest, readAheadChunks+1);
				if (readAheadEntries.size() > 1)
				{
					readAheadEntries = readAheadEntries.subList(1, readAheadEntries.size());

					List<DvrStartDuration> readAheadStartDurations = new ArrayList<DvrStartDuration>();
					for (DvrManifestEntry readAheadEntry : (List<DvrManifestEntry>) readAheadEntries)
					{
						long startTime = readAheadEntry.getStartTimecode();
						long stopTime = readAheadEntry.getStopTimecode();

						// The times stay as recorded; unlike the index path, no alignment delta is
						// added.
						readAheadStartDurations.add(new DvrStartDuration(startTime, stopTime - startTime));
					}

					dvrChunk = rewriteChunkReadAhead(trackType, streamStore.isLive(), dvrChunk, readAheadStartDurations);
				}
			}

			if (dvrChunk != null) {
				byte[] bytes = dvrChunk.getBytes();

				packetFragments = new PacketFragmentList();
				PacketFragment fragment = new PacketFragment(bytes);
				packetFragments.addPacketFragment(fragment);
			}
		}

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 124 - 25), contextPrefix, streamStore.getContextStr(), (packetFragments == null) ? -1 : packetFragments.size(), dvrChunk));

		return packetFragments;
	}

	/**
	 * Start time and duration in milliseconds for one read-ahead entry. The outer class reads the
	 * fields directly and scales them by 10000 when writing the atom.
	 */
	public class DvrStartDuration {
		private long startTime;
		private long duration;

		public DvrStartDuration(long startTime, long duration) {
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString() {
			return String.format(FileChunk.toString(23 - -60, ""), this.startTime, this.duration);
		}
	}

	/**
	 * Returns a rewritten copy of a chunk for index-based serving; edits go to a new DvrChunk
	 * filled by deepCopy, and the input chunk is only read. It removes the header-info and
	 * codec-info atoms, writes the requested index into the info atom, shifts the fragment time by
	 * timeStart, and refreshes or drops the read-ahead atom.
	 */
	private final DvrChunk rewriteChunkForRange(int trackType, boolean isLiveStream, int blockRequest, DvrChunk dvrChunk, long timeStart, List<DvrStartDuration> readAheadStartDurations) {
		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(dvrChunk);

		byte[] bytes = newDvrChunk.getBytes();

		AtomBytesToTree toTree = new AtomBytesToTree();
		IAtom fileAtom = toTree.bytesToAtoms(bytes);

		IAtom dvrAtom = fileAtom.getAtom(FileChunk.toString(92 - 49, ""));

		// Both atoms are matched by type and GUID, so other atoms of the same type are kept.
		dvrAtom.removeAtom(Base64.getChars("", 779 / 243), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		dvrAtom.removeAtom(FileChunk.toString(68 + 51, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom infoAtom = dvrAtom.getAtom(Base64.getChars("", 780 / 160));
		if (infoAtom != null) {
			byte[] infoData = infoAtom.getData();

			// The request index overwrites bytes 4 to 7 of the info atom's data as a 4-byte
			// integer. Example: block 12 is written there as 0x0000000C.
			BufferUtils.intToByteArray(blockRequest, infoData, 4, 4);

			infoAtom.setData(infoData);
		}

		IAtom moofAtom = dvrAtom.getAtom(FileChunk.toString(13 * 37, ""));
		// A zero delta leaves the time untouched. Otherwise, the 8-byte value at offset 20 of the
		// GUID-matched atom is advanced by delta × 10000; a 1500 ms delta adds 15,000,000.
		if (timeStart != 0) {
			IAtom durationAtom = moofAtom.getAtom(Base64.getChars("", -27 - 33), MP4FragmentWriter.DURATION_GUID_BYTES);
			if (durationAtom != null) {
				byte[] durationData = durationAtom.getData();

				long previousTime = BufferUtils.byteArrayToLong(durationData, 20, 8);

				previousTime += 10000L * timeStart;

				BufferUtils.longToByteArray(previousTime, durationData, 20, 8);

				durationAtom.setData(durationData);
			}
		}

		// Live chunks keep their read-ahead atom with freshly built timing, and nothing is added
		// if the atom is absent. Non-live chunks lose it, since no later chunks are pending.
		if (isLiveStream) {
			IAtom readAheadAtom = moofAtom.getAtom(Base64.getChars("", 7 * 25), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadAtom != null) {
				byte[] readAheadData = buildReadAheadAtomBytes(readAheadStartDurations);
				readAheadAtom.setData(readAheadData);
			}
		} else // remove the read-ahead atom when not live
		{
			moofAtom.removeAtom(FileChunk.toString(589 / 171, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		AtomTreeToBytes componentsToBytes = new AtomTreeToBytes();
		bytes = componentsToBytes.toBytes(fileAtom);
		newDvrChunk.setBytes(bytes);

		return newDvrChunk;
	}

	/**
	 * The time-based counterpart of rewriteChunkForRange: it removes the same two atoms and
	 * handles read-ahead the same way, but writes no index and shifts no time.
	 */
	private final DvrChunk rewriteChunkReadAhead(int trackType, boolean isLiveStream, DvrChunk dvrChunk, List<DvrStartDuration> readAheadStartDurations) {
		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(dvrChunk);

		byte[] bytes = newDvrChunk.getBytes();

		if (bytes.length == 0) // an empty chunk is returned as is
			return newDvrChunk;

		AtomBytesToTree toTree = new AtomBytesToTree();
		IAtom fileAtom = toTree.bytesToAtoms(bytes);

		IAtom dvrAtom = fileAtom.getAtom(FileChunk.toString(116 + 84, ""));

		dvrAtom.removeAtom(FileChunk.toString(-11 - 45, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		dvrAtom.removeAtom(FileChunk.toString(23 + 91, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom moofAtom = dvrAtom.getAtom(Base64.getChars("", 77 - 40));
		if (isLiveStream) {
			IAtom readAheadAtom = moofAtom.getAtom(Base64.getChars("", 484 / 159), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadAtom != null) {
				byte[] readAheadData = buildReadAheadAtomBytes(readAheadStartDurations);
				readAheadAtom.setData(readAheadData);
			}
		} else // remove the read-ahead atom when not live
		{
			moofAtom.removeAtom(Base64.getChars("", 55 * 9), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		AtomTreeToBytes componentsToBytes = new AtomTreeToBytes();
		bytes = componentsToBytes.toBytes(fileAtom);
		newDvrChunk.setBytes(bytes);

		return newDvrChunk;
	}

	/**
	 * Builds a copy of the chunk whose top-level media data is replaced by the concatenated
	 * encrypted fragments, with the PlayReady atom appended inside the DVR atom's fragment atom.
	 * The tree is serialized back into the copy only when that atom is built; otherwise the copy
	 * keeps its original bytes.
	 */
	private final DvrChunk encryptChunk(DvrChunk dvrChunk, PlayReadyKeyInfo drmKeyInfo, PlayReadySampleData playReadySampleData, PacketFragmentList encryptedFragments) {
		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(dvrChunk);

		byte[] bytes = newDvrChunk.getBytes();

		AtomBytesToTree toTree = new AtomBytesToTree();
		IAtom fileAtom = toTree.bytesToAtoms(bytes);

		IAtom dvrAtom = fileAtom.getAtom(Base64.getChars("", -40 - 38));

		IAtom moofAtom = dvrAtom.getAtom(FileChunk.toString(52 - 13, ""));

		IAtom mdatAtom = fileAtom.getAtom(FileChunk.toString(17 * 41, ""));
		mdatAtom.setData(encryptedFragments.toByteArray());

		IAtom playReadyAtom = buildPlayReadyAtom(playReadySampleData);

		if (playReadyAtom != null) {
			moofAtom.addAtom(playReadyAtom);

			AtomTreeToBytes componentsToBytes = new AtomTreeToBytes();
			bytes = componentsToBytes.toBytes(fileAtom);
			newDvrChunk.setBytes(bytes);
		}

		return newDvrChunk;
	}

	/**
	 * Builds the read-ahead payload: the buffer holds an 8-byte header, 16 + 5 further fixed bytes
	 * and 16 bytes per entry. Example: 2 entries need 8 + 16 + 5 + 32 = 61 bytes, and 53 are
	 * returned.
	 */
	private final byte[] buildReadAheadAtomBytes(List<DvrStartDuration> readAheadStartDurations) {

		int readAheadSize = readAheadStartDurations.size();

		byte[] bytes = new byte[8 + 16 + 5 + (readAheadSize << 4)];

		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.readAheadStartTimes = new long[readAheadSize];
		media.readAheadDurations = new long[readAheadSize];

		for (int i = 0; i < readAheadSize; i++) {
			DvrStartDuration readAheadInfo = readAheadStartDurations.get(i);
			media.readAheadStartTimes[i] = 10000L * readAheadInfo.startTime;
			media.readAheadDurations[i] = 10000L * readAheadInfo.duration;
		}

		MP4FragmentWriter.writeAtomUUIDReadAhead(bytes, 0, ctx, media);

		// drop the 8-byte atom header
		byte[] subbytes = new byte[bytes.length - 8];
		// Only the payload is returned, because it is handed to setData on an already existing
		// read-ahead atom.
		System.arraycopy(bytes, 8, subbytes, 0, subbytes.length);

		return subbytes;
	}

	/**
	 * Writes the PlayReady track atom into a buffer sized by getPlayReadySize, then parses those
	 * bytes back into an atom so it can be added to an atom tree.
	 */
	private final IAtom buildPlayReadyAtom(PlayReadySampleData playReadySampleData) {
		int bufferLength = MP4FragmentWriter.getPlayReadySize(playReadySampleData);
		byte[] bytes = new byte[bufferLength];

		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.playReadySampleData = playReadySampleData;

		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(bytes, 0, ctx, media);

		AtomBytesToTree toTree = new AtomBytesToTree();
		IAtom currentAtom = toTree.bytesToAtom(bytes);

		return currentAtom;
	}

	/**
	 * Example: a minimum of 3 available chunks gives 2 read-ahead entries; a minimum of 1 gives 0,
	 * which turns read-ahead rewriting off.
	 */
	private final int getReadAheadChunkCount(IDvrStreamStore streamStore) {
		return streamStore.getDvrManager().getMinimumAvailableChunks() - 1;
	}

	/**
	 * Returns an empty string for a null store. A non-null store must be a DvrStreamStoreBase,
	 * because the cast is not checked first.
	 */
	private final String getStoreRandomString(IDvrStreamStore streamStore) {
		String code = "";
		if (streamStore != null) {
			DvrStreamStoreBase streamStoreBase = (DvrStreamStoreBase)streamStore;
			code = streamStoreBase.getSmoothRandomString();
		}
		return code;
	}

}
