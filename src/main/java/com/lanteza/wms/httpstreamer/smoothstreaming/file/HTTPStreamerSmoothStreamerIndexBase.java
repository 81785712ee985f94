/*
 * Holds the video and audio index entries for one stream and builds a text playlist string from
 * their media info and fragment timecodes. The expected order is init, then the add*Entry calls,
 * then indexFile, after which getPlaylistStr and getFragment read the maps that indexFile rebuilt.
 * indexFile opens each entry and drops any that do not report media. It then re-keys the survivors
 * by measured or configured bitrate and numbers them. DRM state comes from init: an incomplete key
 * leaves both encryptors null, and the playlist then carries a protection section only if an entry
 * supplies its own media info.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex {

	public static final String SINGLEBITRATE = "";
	/**
	 * Concatenated after audio bitrate numbers to form the audio map keys during normalization.
	 */
	public static final String AUDIOBITRATE = "";
	/**
	 * Concatenated after video bitrate numbers to form the video map keys during normalization.
	 */
	public static final String VIDEOBITRATE = "";

	protected String titleStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;

	/**
	 * Video entries keyed by bitrate string. The keys given to addVideoEntry are replaced by
	 * normalized keys once indexFile runs.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();

	/**
	 * Audio entries keyed by bitrate string. After indexFile this holds at most the primary audio
	 * entry.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();

	/**
	 * Records the keys in the order addVideoEntry was called. HashMap iteration order is
	 * arbitrary, so indexFile uses this list to pick the first surviving video as primary.
	 */
	protected List<String> videoOrder = new ArrayList<String>();

	/**
	 * Key of the primary video and audio entries. These entries supply the track-level header,
	 * fragment list and duration in getPlaylistStr.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;

	protected String contextStr = "";

	/**
	 * Defaults that init may override from application and instance properties. A major version of
	 * 2 or more selects the newer playlist line layouts.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	protected IHTTPStreamerSession httpStreamerSession = null;

	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	protected long playStart = 0;
	/**
	 * Requested play window. A duration of -1 means no limit was given.
	 */
	protected long playDuration = -1;

	protected long indexVideoStartTimecode = -1;
	
	/**
	 * Serializes getFragment calls so only one thread at a time reads fragments from the entries.
	 */
	protected Object fragLock = new Object();
	
	/**
	 * Builds a new one-element list on each call, so callers may modify it freely.
	 */
	public List<String> getStreamNames() {
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}

	/**
	 * Stores the session, stream and play window, then resolves media versions and DRM keys.
	 * Nothing is indexed here.
	 */
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamingType, String streamName, long playStart, long playDuration) {
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamingType;
		this.streamName = streamName;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;

		// Application-context values are read first and become the defaults for the instance
		// lookups below. An instance-level property therefore wins when both are set.
		WMSProperties props = appContext.getProperties();
		WMSProperties instanceMD = appInstance.getProperties();

		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.getChars(SINGLEBITRATE,27*19), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(FileChunk.toString(17*53, SINGLEBITRATE), smoothStreamingMediaMinorVersion);

		smoothStreamingMediaMajorVersion = instanceMD.getPropertyInt(FileChunk.toString(5*49, SINGLEBITRATE), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = instanceMD.getPropertyInt(Base64.getChars(SINGLEBITRATE,-66-4), smoothStreamingMediaMinorVersion);

		contextStr = appInstance.getApplication().getName() + SINGLEBITRATE + appInstance.getName() + SINGLEBITRATE + streamName;

		// This local shadows the field, which is set only through setPlayReadyKeyInfo at the end.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);

		// An empty key info lets the module hook below fill it in even when the stream has no
		// stored encryption info.
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer) httpSession, playReadyKeyInfo);

		// A key the hook left incomplete is discarded, so no encryptors are created and encryption
		// stays off.
		if (playReadyKeyInfo.isComplete() == false)
			playReadyKeyInfo = null;

		this.setPlayReadyKeyInfo(playReadyKeyInfo);

	}

	/**
	 * A non-null key creates two separate encryptors initialized from the same key, one for audio
	 * and one for video. A null key leaves both encryptors as they were.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo) {
		this.playReadyKeyInfo = playReadyKeyInfo;
		if (this.playReadyKeyInfo != null) {
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(this.playReadyKeyInfo);
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(this.playReadyKeyInfo);

			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(45, SINGLEBITRATE) + contextStr + FileChunk.toString(-30, SINGLEBITRATE) + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + FileChunk.toString(7 * 21, SINGLEBITRATE) + playReadyKeyInfo.getKeyIdAsString());
		}
	}

	/**
	 * The first video added becomes primary. A repeated bitrate replaces the map entry but is
	 * appended to videoOrder again.
	 */
	protected void addVideoEntry(String bitrate, HTTPStreamerSmoothStreamerIndexEntry indexEntry) {
		videoEntries.put(bitrate, indexEntry);
		indexEntry.setStreamerIndex(this);
		indexEntry.setVideo(true);

		videoOrder.add(bitrate);

		if (primaryVideo == null)
			primaryVideo = bitrate;
	}

	/**
	 * The first audio added becomes primary. Later audio entries stay in the map only until
	 * indexFile keeps the primary alone.
	 */
	protected void addAudioEntry(String bitrate, HTTPStreamerSmoothStreamerIndexEntry indexEntry) {
		audioEntries.put(bitrate, indexEntry);
		indexEntry.setStreamerIndex(this);
		indexEntry.setAudio(true);

		if (primaryAudio == null)
			primaryAudio = bitrate;
	}

	/**
	 * With no entries at all the maps are left untouched and no indexes are assigned.
	 */
	public void indexFile() {

		int audioCnt = audioEntries.size();
		int videoCnt = videoEntries.size();

		if (audioCnt == 0 && videoCnt == 0)
			return;
		
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		
		// The primary audio entry is captured before any changes so it can be opened and re-keyed
		// after the video pass.
		if (primaryAudio != null)
			audioEntry = audioEntries.get(primaryAudio);
		

		// index all video
		List<String> delVideoKeys = new ArrayList<String>();
		// Each video entry is opened through indexEntry. Entries that no longer report video are
		// collected first and removed after the loop, which avoids changing the map while
		// iterating its key set.
		Iterator<String> itrVideo = videoEntries.keySet().iterator();
		while (itrVideo.hasNext()) {
			String vbitrateKey = itrVideo.next();
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(vbitrateKey);
			indexEntry(videoEntry);
			if (!videoEntry.isVideo())
				delVideoKeys.add(vbitrateKey);
		}

		// Removed entries are closed here. primaryVideo then becomes the earliest key in add order
		// that is still present.
		if (delVideoKeys.size() > 0) {
			for (String vbitrateKey : delVideoKeys) {
				videoEntries.remove(vbitrateKey).close();
			}
			primaryVideo = null;
			for (String vbitrateKey : videoOrder) {
				if (videoEntries.containsKey(vbitrateKey)) {
					primaryVideo = vbitrateKey;
					break;
				}
			}
		}

		// now that we have all the bitrates - check to see if we can normalize
		// the keys to the bitrate in a playlist.smil if possible
		boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isSmoothStreamingUseSMILBitrates();

		// Only the primary audio entry is opened and carried into the new map, so every other
		// audio entry is dropped from audioEntries. If it fails to report audio or has a
		// non-positive bitrate, the map ends up empty and primaryAudio null.
		if (audioEntry != null) {
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> normalizedAudioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();

			primaryAudio = null;
			indexEntry(audioEntry);
			if (audioEntry.isAudio()) {
				int audioBitrate = audioEntry.getMediaInfoAudio().getAudioBitrate();
				if (audioBitrate > 0) {
					// The key defaults to the measured bitrate. With SMIL bitrates enabled, a
					// configured alternative wins, trying the entry bitrate first and then the
					// playlist bitrate. Example: measured 128000, entry bitrate 96000, SMIL on:
					// the key is built from 96000.
					String abitrateKey = audioBitrate + AUDIOBITRATE;
					String altbitrateKey = null;
					if (audioEntry.getEntryBitrateAudio() > 0)
						altbitrateKey = (audioEntry.getEntryBitrateAudio() + AUDIOBITRATE);
					else if (audioEntry.getPlaylistBitrate() != null)
						altbitrateKey = audioEntry.getPlaylistBitrate();

					if (useSMILBitrates && altbitrateKey != null)
						abitrateKey = altbitrateKey;

					normalizedAudioEntries.put(abitrateKey, audioEntry);
					if (primaryAudio == null)
						primaryAudio = abitrateKey;
				}
			}
			audioEntries = normalizedAudioEntries;
		}

		// Walking videoOrder makes the primary the first added entry with a positive measured
		// bitrate. An entry whose bitrate is 0 or less is dropped. Two entries that normalize to
		// the same key leave only the later one.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> normalizedVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		primaryVideo = null;

		itrVideo = videoOrder.iterator();
		while (itrVideo.hasNext()) {
			String bitrate = itrVideo.next();
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(bitrate);
			if (videoEntry != null) {
				int vbitrate = videoEntry.getMediaInfoVideo().getVideoBitrate();
				if (vbitrate > 0) {
					String vbitrateKey = vbitrate + VIDEOBITRATE;
					String altbitrateKey = null;
					if (videoEntry.getEntryBitrateVideo() > 0)
						altbitrateKey = videoEntry.getEntryBitrateVideo() + VIDEOBITRATE;
					else if (videoEntry.getPlaylistBitrate() != null)
						altbitrateKey = videoEntry.getPlaylistBitrate();

					if (useSMILBitrates && altbitrateKey != null)
						vbitrateKey = altbitrateKey;

					normalizedVideoEntries.put(vbitrateKey, videoEntry);
					if (primaryVideo == null)
						primaryVideo = vbitrateKey;
				}
			}
		}

		videoEntries = normalizedVideoEntries;

		// Indexes are assigned only after both maps hold their final keys.
		setEntryIndexes();
	}

	/**
	 * Numbers video and audio entries from 0 in each map's current key-set order. getPlaylistStr
	 * walks the video key set in that same order, so its counter matches these indexes as long as
	 * the map is not changed in between.
	 */
	private final void setEntryIndexes() {
		List<Integer> intValues = null;
		
		int videoCnt = 0;
		Iterator<String> itrVideo = videoEntries.keySet().iterator();
		while (itrVideo.hasNext()) {
			String key = itrVideo.next();
			HTTPStreamerSmoothStreamerIndexEntry videoIndex = videoEntries.get(key);
			videoIndex.setIndex(videoCnt);
			videoCnt += 1;
		}
		
		int audioCnt = 0;
		Iterator<String> itrAudio = audioEntries.keySet().iterator();
		while (itrAudio.hasNext()) {
			String key = itrAudio.next();
			HTTPStreamerSmoothStreamerIndexEntry audioIndex = audioEntries.get(key);
			audioIndex.setIndex(audioCnt);
			audioCnt += 1;
		}
	}

	/**
	 * Opens the entry with the session, instance and negotiated media versions. indexFile ignores
	 * the returned open state and checks the entry's video or audio flag instead.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry) {
		indexEntry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return indexEntry.isOpen();
	}

	/**
	 * Collecting into a set means an entry reachable under several keys or from both maps appears
	 * once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries() {
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		entries.addAll(videoEntries.values());
		entries.addAll(audioEntries.values());
		return entries;
	}

	/**
	 * Each close is wrapped so one failing entry does not stop the rest from closing. The clear
	 * empties only the local set; both maps keep their references.
	 */
	public void close() {
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();
		Iterator<HTTPStreamerSmoothStreamerIndexEntry> itr = entries.iterator();
		while (itr.hasNext()) {
			try {
				itr.next().close();
			} catch (Exception e) {

			}
		}
		entries.clear();
	}

	public void open() {

	}

	/**
	 * Builds the playlist from the primary entries' media info and fragments. The output is a
	 * header with the overall duration, then an audio section, a video section and an optional
	 * protection section.
	 */
	public String getPlaylistStr() {
		StringBuffer playlistStr = new StringBuffer();
		playlistStr.append(FileChunk.toString(486/124, SINGLEBITRATE));
		
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;

		SmoothStreamingMediaInfoVideo minfoVideo = null;
		SmoothStreamingMediaInfoAudio minfoAudio = null;

		PlayReadyMediaInfo playReadyMediaInfo = null;

		long duration = 0;
		long vduration = 0;
		long aduration = 0;

		// When the entry has a play window, its duration is measured from its fragments instead of
		// the full track. The span runs from the first fragment's timecode to the last fragment's
		// end timecode, or to the track duration if that end is negative. Example: first at 20000,
		// last ending at 80000: the duration is 60000.
		if (videoEntries.size() > 0) {
			videoEntry = videoEntries.get(primaryVideo);
			if (videoEntry.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo = videoEntry.getPlayReadyMediaInfo();
			minfoVideo = videoEntry.getMediaInfoVideo();

			vduration = minfoVideo.getVideoTrackDuration();

			if (videoEntry.getPlayStart() > 0 || videoEntry.getPlayDuration() > 0) {
				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
				if (videoFrags.size() > 0) {
					SmoothStreamerIndexBaseFrag mfi = videoFrags.get(videoFrags.firstKey());
					SmoothStreamerIndexBaseFrag elf = videoFrags.get(videoFrags.lastKey());
					vduration = (elf.endTimecode < 0 ? vduration : elf.endTimecode) - mfi.timecode;
				}
			}

			if (vduration > duration)
				duration = vduration;
		}
		// The overall duration is the larger of the video and audio durations. An audio entry's
		// DRM media info overrides the video one.
		if (audioEntries.size() > 0) {
			audioEntry = audioEntries.get(primaryAudio);
			if (audioEntry.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo = audioEntry.getPlayReadyMediaInfo();
			minfoAudio = audioEntry.getMediaInfoAudio();

			aduration = minfoAudio.getAudioTrackDuration();

			if (audioEntry.getPlayStart() > 0 || audioEntry.getPlayDuration() > 0) {
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
				if (audioFrags.size() > 0) {
					SmoothStreamerIndexBaseFrag mfi = audioFrags.get(audioFrags.firstKey());
					SmoothStreamerIndexBaseFrag elf = audioFrags.get(audioFrags.lastKey());

					aduration = (elf.endTimecode < 0 ? aduration : elf.endTimecode) - mfi.timecode;
				}
			}

			if (aduration > duration)
				duration = aduration;
		}

		playlistStr.append(Base64.getChars(SINGLEBITRATE,-9 - -28) + smoothStreamingMediaMajorVersion + FileChunk.toString(186/58, SINGLEBITRATE) + smoothStreamingMediaMinorVersion + Base64.getChars(SINGLEBITRATE,459/149) + duration + Base64.getChars(SINGLEBITRATE,19-4) + "\n");

		// The parameter string joins start and duration with a separator only when the string
		// already has content. A different fixed text is used when neither value is positive.
		if (audioEntry != null) {
			String playParamsStr = SINGLEBITRATE;
			long playStart = audioEntry.getPlayStart();
			long playDuration = audioEntry.getPlayDuration();
			if (playStart > 0) {
				if (playParamsStr.length() > 0)
					playParamsStr += Base64.getChars(SINGLEBITRATE,110+26);
				playParamsStr += Base64.getChars(SINGLEBITRATE,20+11) + playStart;
			}
			if (playDuration > 0) {
				if (playParamsStr.length() > 0)
					playParamsStr += FileChunk.toString(241, SINGLEBITRATE);
				playParamsStr += Base64.getChars(SINGLEBITRATE,63*39) + playDuration;
			}
			if (playParamsStr.length() > 0)
				playParamsStr = FileChunk.toString(6-41, SINGLEBITRATE) + playParamsStr;
			else
				playParamsStr = Base64.getChars(SINGLEBITRATE,57*61);

			// Version 2 and later include the fragment count and number of audio entries in the
			// track header. Older versions use a shorter fixed layout.
			if (smoothStreamingMediaMajorVersion >= 2) {
				playlistStr.append(Base64.getChars(SINGLEBITRATE,33+21) + audioEntry.getAudioFrags().size() + FileChunk.toString(49*45, SINGLEBITRATE) + audioEntries.size() + Base64.getChars(SINGLEBITRATE,31+88+21) + FileChunk.toString(-24 - -1, SINGLEBITRATE) + Base64.getChars(SINGLEBITRATE, -63-16) + playParamsStr
						+ Base64.getChars(SINGLEBITRATE,61*53) + "\n");
			} else {
				playlistStr.append(FileChunk.toString(33 + 23, SINGLEBITRATE) + audioEntry.getAudioFrags().size() + FileChunk.toString(-37 + 57, SINGLEBITRATE) + Base64.getChars(SINGLEBITRATE, 107 - 8) + FileChunk.toString(41 * 3, SINGLEBITRATE) + playParamsStr + FileChunk.toString(238, SINGLEBITRATE) + "\n");
			}

			// Writes one line per audio entry. After indexFile this is normally just the primary.
			Iterator<String> itrStr = audioEntries.keySet().iterator();
			while (itrStr.hasNext()) {
				String streamName = itrStr.next();

				SmoothStreamingMediaInfoAudio mediaInfoAudio = audioEntries.get(streamName).getMediaInfoAudio();

				String privateData = SINGLEBITRATE;

				// The audio format bytes are written as hex. The attribute name depends on the
				// major version.
				if (mediaInfoAudio.getAudioWaveFormatEx() != null) {
					String privateDataName = smoothStreamingMediaMajorVersion >= 2 ? FileChunk.toString(44 - 11, SINGLEBITRATE) : FileChunk.toString(34 - 5, SINGLEBITRATE);
					privateData = " " + privateDataName + FileChunk.toString(-42 - -29, SINGLEBITRATE) + BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()) + SINGLEBITRATE;
				}

				if (smoothStreamingMediaMajorVersion >= 2) {
					String fourCC = mediaInfoAudio.getAudioFourCC();
					playlistStr.append(Base64.getChars(SINGLEBITRATE,124-31) + streamName + Base64.getChars(SINGLEBITRATE,995/236) + fourCC + FileChunk.toString(-42-52, SINGLEBITRATE) + mediaInfoAudio.getAudioSamplingRate() + Base64.getChars(SINGLEBITRATE,25*51) + mediaInfoAudio.getAudioChannels() + Base64.getChars(SINGLEBITRATE,1191/234) + mediaInfoAudio.getAudioBitsPerSample() + FileChunk.toString(904/172, SINGLEBITRATE) + mediaInfoAudio.getAudioPacketSize() + FileChunk.toString(43-42, SINGLEBITRATE) + mediaInfoAudio.getAudioTag() + SINGLEBITRATE
							+ privateData + FileChunk.toString(43 - 12, SINGLEBITRATE) + "\n");
				} else {
					playlistStr.append(Base64.getChars(SINGLEBITRATE, 33 + 27) + streamName + SINGLEBITRATE + privateData + Base64.getChars(SINGLEBITRATE, 5 * 15) + "\n");
				}
			}

			// one entry per fragment of the primary audio entry, the last one carries the remaining duration
			SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
			// Writes one duration line per fragment. Each fragment after the first emits the gap
			// from the previous timecode, and the last also emits its own remaining length.
			// Example: timecodes 0, 20000, 40000 with an end of 55000 give 20000, 20000, then
			// 15000.
			if (audioFrags.size() > 0) {
				long lasttime = -1;
				Iterator<Long> itrFragment = audioFrags.keySet().iterator();
				while (itrFragment.hasNext()) {
					Long fragTimecode = itrFragment.next();

					SmoothStreamerIndexBaseFrag frag = audioFrags.get(fragTimecode);

					if (fragTimecode.equals(audioFrags.firstKey())) {
						lasttime = frag.timecode;
					} else {
						long d = frag.timecode - lasttime;
						lasttime = frag.timecode;
						playlistStr.append(FileChunk.toString(764/226, SINGLEBITRATE) + d + FileChunk.toString(664/115, SINGLEBITRATE) + "\n");
					}

					if (fragTimecode.equals(audioFrags.lastKey())) {
						// An end timecode of 0 or less falls back to the track duration. A
						// negative result is clamped to 0.
						long dur;
						if (frag.endTimecode > 0)
							dur = frag.endTimecode - lasttime;
						else
							dur = minfoAudio.getAudioTrackDuration() - lasttime;

						if (dur < 0)
							dur = 0;

						playlistStr.append(Base64.getChars(SINGLEBITRATE, -45 - -8) + dur + FileChunk.toString(22 - -5, SINGLEBITRATE) + "\n");
					}
				}
			}

			playlistStr.append(Base64.getChars(SINGLEBITRATE, 636/191));
		}

		if (videoEntry != null) {
			// Keeps the size of the entry with the largest pixel area. On a tie the first one
			// found is kept. Example: 1280x720 (921600) beats 640x480 (307200). Its display size
			// is taken from the same entry.
			int maxVideoPixels = 0;
			int maxVideoWidth = 0;
			int maxVideoHeight = 0;

			int maxDisplayWidth = 0;
			int maxDisplayHeight = 0;

			// find the largest video size across all video entries
			Iterator<String> itrVideo = videoEntries.keySet().iterator();
			while (itrVideo.hasNext()) {
				String streamName = itrVideo.next();
				SmoothStreamingMediaInfoVideo mediaInfoVideo = videoEntries.get(streamName).getMediaInfoVideo();
				int videoPixels = mediaInfoVideo.getVideoWidth() * mediaInfoVideo.getVideoHeight();
				if (videoPixels > maxVideoPixels) {
					maxVideoPixels = videoPixels;
					maxVideoWidth = mediaInfoVideo.getVideoWidth();
					maxVideoHeight = mediaInfoVideo.getVideoHeight();
					maxDisplayWidth = mediaInfoVideo.getDisplayWidth();
					maxDisplayHeight = mediaInfoVideo.getDisplayHeight();
				}
			}

			String playParamsStr = SINGLEBITRATE;
			long playStart = videoEntry.getPlayStart();
			long playDuration = videoEntry.getPlayDuration();
			if (playStart > 0) {
				if (playParamsStr.length() > 0)
					playParamsStr += FileChunk.toString(1012/148, SINGLEBITRATE);
				playParamsStr += FileChunk.toString(765/208, SINGLEBITRATE) + playStart;
			}
			if (playDuration > 0) {
				if (playParamsStr.length() > 0)
					playParamsStr += FileChunk.toString(39*49, SINGLEBITRATE);
				playParamsStr += Base64.getChars(SINGLEBITRATE,-38-3) + playDuration;
			}
			if (playParamsStr.length() > 0)
				playParamsStr = Base64.getChars(SINGLEBITRATE,857/249) + playParamsStr;
			else
				playParamsStr = FileChunk.toString(81, SINGLEBITRATE);

			// The version 1 layout takes its fourCC from the primary video's media info instead of
			// listing a maximum size.
			if (smoothStreamingMediaMajorVersion >= 2) {
				playlistStr.append(Base64.getChars(SINGLEBITRATE,589/160) + videoEntry.getVideoFrags().size() + Base64.getChars(SINGLEBITRATE, -41-54) + videoEntries.size() + FileChunk.toString(15*25, SINGLEBITRATE) + maxVideoWidth + Base64.getChars(SINGLEBITRATE, 162) + maxVideoHeight + Base64.getChars(SINGLEBITRATE, 26 - -31) + maxDisplayWidth + FileChunk.toString(189, SINGLEBITRATE) + maxDisplayHeight
						+ Base64.getChars(SINGLEBITRATE,838/132) + Base64.getChars(SINGLEBITRATE, -56 - -51) + FileChunk.toString(78, SINGLEBITRATE) + playParamsStr + Base64.getChars(SINGLEBITRATE,1416/213) + "\n");
			} else {
				playlistStr.append(FileChunk.toString(-46 - -26, SINGLEBITRATE) + minfoVideo.getVideoFourCC() + FileChunk.toString(1767 / 253, SINGLEBITRATE) + videoEntry.getVideoFrags().size() + FileChunk.toString(77 + 94, SINGLEBITRATE)
						+ Base64.getChars(SINGLEBITRATE, 25 * 53) + Base64.getChars(SINGLEBITRATE, 57 * 9) + playParamsStr + FileChunk.toString(33 - -17, SINGLEBITRATE) + "\n");
			}

			// The running counter follows the same key-set order that setEntryIndexes used.
			int i = 0;
			itrVideo = videoEntries.keySet().iterator();
			while (itrVideo.hasNext()) {
				String streamName = itrVideo.next();

				SmoothStreamingMediaInfoVideo mediaInfoVideo = videoEntries.get(streamName).getMediaInfoVideo();
				String privateData = SINGLEBITRATE;

				if (mediaInfoVideo.getVideoCodecPrivateData() != null) {
					privateData = FileChunk.toString(-44 - -42, SINGLEBITRATE) + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + SINGLEBITRATE;
				}

				String fourCC = mediaInfoVideo.getVideoFourCC();
				// A fourCC equal to this fixed value is replaced by the context's configured H264
				// codec id before it is written.
				if (appContext != null && FileChunk.toString(-14 - 4, SINGLEBITRATE).equals(fourCC))
					fourCC = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getH264CodecId();
				if (smoothStreamingMediaMajorVersion >= 2) {
					playlistStr.append(FileChunk.toString(19 * 37, SINGLEBITRATE) + i + Base64.getChars(SINGLEBITRATE, 414 / 80) + streamName + FileChunk.toString(37 * 23, SINGLEBITRATE)
							+ fourCC + Base64.getChars(SINGLEBITRATE, 1140 / 192) + mediaInfoVideo.getVideoWidth() + Base64.getChars(SINGLEBITRATE, 94 + 70) + mediaInfoVideo.getVideoHeight() + SINGLEBITRATE + privateData + FileChunk.toString(76 - 40, SINGLEBITRATE) + "\n");
				} else {
					playlistStr.append(FileChunk.toString(-64 - 23, SINGLEBITRATE) + streamName + Base64.getChars(SINGLEBITRATE, -48 - -16) + fourCC + Base64.getChars(SINGLEBITRATE, 1236 / 243) + mediaInfoVideo.getVideoWidth() + Base64.getChars(SINGLEBITRATE, 96 + 41) + mediaInfoVideo.getVideoHeight() + SINGLEBITRATE + privateData + Base64.getChars(SINGLEBITRATE, -7 + 84) + "\n");
				}

				i++;
			}

			// one entry per fragment of the primary video entry, the last one carries the remaining duration
			SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
			// Uses the same fragment-duration scheme as the audio list above, falling back to the
			// video track duration for the last fragment.
			if (videoFrags.size() > 0) {
				long lasttime = -1;
				Iterator<Long> itrFragment = videoFrags.keySet().iterator();
				while (itrFragment.hasNext()) {
					Long fragTimecode = itrFragment.next();

					SmoothStreamerIndexBaseFrag frag = videoFrags.get(fragTimecode);

					if (fragTimecode.equals(videoFrags.firstKey())) {
						lasttime = frag.timecode;
					} else {
						long d = frag.timecode - lasttime;
						lasttime = frag.timecode;
						playlistStr.append(Base64.getChars(SINGLEBITRATE, 27 * 17) + d + FileChunk.toString(17 * 5, SINGLEBITRATE) + "\n");
					}

					if (fragTimecode.equals(videoFrags.lastKey())) {
						long dur;
						if (frag.endTimecode > 0)
							dur = frag.endTimecode - lasttime;
						else
							dur = minfoVideo.getVideoTrackDuration() - lasttime;

						if (dur < 0)
							dur = 0;

						playlistStr.append(FileChunk.toString(-14 - 53, SINGLEBITRATE) + dur + Base64.getChars(SINGLEBITRATE, 125 + 7) + "\n");
					}
				}
			}

			playlistStr.append(FileChunk.toString(-42 - 11, SINGLEBITRATE));
		}

		// DRM
		if (playReadyMediaInfo != null) {
			String providerId = SINGLEBITRATE;
			String providerIdStr = playReadyMediaInfo.getSystemIdAsString();
			if (providerIdStr != null)
				providerId = Base64.getChars(SINGLEBITRATE,35*51) + providerIdStr + SINGLEBITRATE;

			String extraData = SINGLEBITRATE;
			byte[] extraDataBytes = playReadyMediaInfo.getExtraData();
			if (extraDataBytes != null)
				extraData = Base64.encodeBytes(extraDataBytes, 8);

			playlistStr.append(Base64.getChars(SINGLEBITRATE,52 - -52));
			playlistStr.append(Base64.getChars(SINGLEBITRATE,-29 - -63) + providerId + SINGLEBITRATE + extraData + Base64.getChars(SINGLEBITRATE,34 - -42) + "\n");
			playlistStr.append(Base64.getChars(SINGLEBITRATE,1016/185));

		} else if (playReadyKeyInfo != null) {
			String extraData = SINGLEBITRATE;
			byte[] extraDataBytes = playReadyKeyInfo.getProtectionHeaderBytes();
			if (extraDataBytes != null)
				extraData = Base64.encodeBytes(extraDataBytes, 8);

			playlistStr.append(FileChunk.toString(52, SINGLEBITRATE));
			playlistStr.append(FileChunk.toString(336/89, SINGLEBITRATE) + extraData + Base64.getChars(SINGLEBITRATE,1188/221) + "\n");
			playlistStr.append(Base64.getChars(SINGLEBITRATE,23+39));
		}

		playlistStr.append(Base64.getChars(SINGLEBITRATE,-48-13));

		return playlistStr.toString();
	}

	public String getTitleStr() {
		return titleStr;
	}

	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}

	/**
	 * Maps the stream number to a string key and returns the matching entry's fragment. It returns
	 * null for an unknown type or a missing entry.
	 */
	public PacketFragmentList getFragment(int type, int streamNumber, long fragTime, boolean replicated) {
		PacketFragmentList frag = null;
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		synchronized(fragLock) {
			// 8 = audio, 9 = video
			if (type == 8) {
				indexEntry = audioEntries.get(streamNumber+"");
				if (indexEntry != null)
					frag = indexEntry.getAudioFragment(fragTime, replicated);
			} else if (type == 9) {
				indexEntry = videoEntries.get(streamNumber+"");
				if (indexEntry != null)
					frag = indexEntry.getVideoFragment(fragTime, replicated);
			}
		}
		return frag;
	}

	public IHTTPStreamerSession getHttpStreamerSession() {
		return httpStreamerSession;
	}

	public String getStreamName() {
		return streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo() {
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio() {
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo() {
		return playReadyEncryptorVideo;
	}

	/**
	 * Stays -1 until a setter call stores a start timecode.
	 */
	public long getIndexVideoStartTimecode() {
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode) {
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}
}
