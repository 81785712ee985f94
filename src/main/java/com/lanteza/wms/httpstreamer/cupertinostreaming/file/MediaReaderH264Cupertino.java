/*
 * Builds a segment index for a QuickTime-atom (moov/trak) file that holds H.264 video and audio,
 * and later fills each segment's chunk with packets read from that file. indexFile reads the audio
 * and video track atoms for bitrates, codec info and duration. It then cuts the timeline into
 * index items at video keyframes, or into fixed-length items when there are no keyframes.
 * fillChunk takes one such item, positions the shared cursor at its start, reads samples from the
 * file into packets with FLV-style header bytes, and hands the list to a chunker built on first
 * use. Both public methods hold the inherited lock, and only indexFile loads properties, so it
 * should run before the first fillChunk if the chunker is to get the configured settings.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Adds indexing and chunk filling on top of the base H.264 reader's cursor, container and file
 * stream.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264 implements IMediaReaderCupertino
{
	/**
	 * Durations in milliseconds, compared with keyframe times from videoTimecodeToTimeMillis. A
	 * segment closes once it spans segmentTargetDuration minus segmentMinDuration, which is 9500
	 * ms with the defaults.
	 */
	private int segmentMinDuration = 500;
	private int segmentTargetDuration = 10000;
	/**
	 * Largest distance in ms between the requested play start and the first keyframe at or after
	 * it for that keyframe to begin the first segment.
	 */
	private int keyFrameTolerance = 500;
	/**
	 * Passed to the chunker only when the chunker is first created.
	 */
	private int audioGroupCount = 3;
	/**
	 * Built by getChunker on first use and kept for the life of the reader.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	
	/**
	 * Cleared after the first loadProperties call, even when there is no application context, so
	 * settings are read at most once.
	 */
	private boolean propertiesPending = true;
	/**
	 * Starts true and is cleared after the first AVCC configuration record is decoded in
	 * fillChunk, so that decode happens only once per reader.
	 */
	private boolean avccConfigSent = true;
	/**
	 * True until the first audio config, or the first MP3 sample, has been handled; it gates the
	 * one-time AAC config decode.
	 */
	private boolean aacConfigPending = true;
	private boolean forceH264BaselineProfile = false;
	private boolean debugVideoSync = false;
	/**
	 * Sample rate and samples per frame from the first decoded AAC config; -1 means unknown, which
	 * keeps the AAC timestamp smoothing off.
	 */
	private int aacSampleRate = -1;
	private int aacSamplesPerFrame = -1;
	private boolean debugAudioSync = false;
	/**
	 * Filled from the first MP3 audio sample whose header syncs; while mp3SampleRate is below
	 * zero, header parsing is retried on later samples.
	 */
	private int mp3SampleRate = -1;
	private int mp3SamplesPerFrame = -1;
	private int mp3AudioObjectType = -1;
	/**
	 * Scratch buffer and decoder state for MP3 header parsing, allocated the first time they are
	 * needed and reused afterwards.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	
	/**
	 * Sample-count clocks used to smooth audio timestamps. A rate of -1 means that clock has not
	 * started, and each base counts samples at the audio sample rate.
	 */
	private long aacTimingRate = -1;
	private long aacTimingBase = -1;
	private long mp3TimingRate = -1;
	private long mp3TimingBase = -1;
	
	/**
	 * Defaults handed to the chunker; loadProperties overwrites them when the context is a
	 * Cupertino streamer context.
	 */
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	
	/**
	 * Selects cursor type 0 before the base class opens the media.
	 */
	@Override
	public void open(String mediaName, String extension)
    {
        setCursorType(0);
    	super.open(mediaName, extension);
    }
	
    /**
     * Reads the segmenting and debug settings once. Each setting is looked up in the stream
     * context properties and then in the application instance's HTTP streamer properties, under
     * one or two keys per source. Every lookup takes the current value as its default, so the last
     * lookup that finds its key wins, and the field keeps its default if none do.
     */
    private final void loadProperties(IHTTPStreamerCupertinoIndex index)
    {
    	if (propertiesPending)
    	{
    		IHTTPStreamerApplicationContext streamContext = index.getApplicationContext();
    		if (streamContext != null)
    		{
    			// The data-event and counter-reset flags are read only from this context type;
    			// other contexts leave the field defaults in place.
    			if (streamContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
    			{
    				enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)streamContext).isEnableDataEvents();
    				onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)streamContext).isOnChunkStartResetCounter();
    			}
    			
        		WMSProperties props = streamContext.getProperties();
        		WMSProperties applicationProps = streamContext.getAppInstance().getHTTPStreamerProperties();
            
	    		segmentMinDuration = props.getPropertyInt(Base64.getChars("", 63 + 81), segmentMinDuration);
	    		segmentMinDuration = applicationProps.getPropertyInt(Base64.getChars("", 40 - -15), segmentMinDuration);
	    		segmentMinDuration = props.getPropertyInt(FileChunk.toString(274 / 65, ""), segmentMinDuration);
	    		segmentMinDuration = applicationProps.getPropertyInt(FileChunk.toString(63 * 21, ""), segmentMinDuration);
	    		
	    		keyFrameTolerance = props.getPropertyInt(FileChunk.toString(59 * 23, ""), keyFrameTolerance);
	    		keyFrameTolerance = applicationProps.getPropertyInt(FileChunk.toString(9 * 29, ""), keyFrameTolerance);
	    		
	    		segmentTargetDuration = props.getPropertyInt(FileChunk.toString(-51 - 62, ""), segmentTargetDuration);
	    		segmentTargetDuration = applicationProps.getPropertyInt(FileChunk.toString(914 / 183, ""), segmentTargetDuration);
	    		segmentTargetDuration = props.getPropertyInt(Base64.getChars("", 9 * 37), segmentTargetDuration);
	    		segmentTargetDuration = applicationProps.getPropertyInt(Base64.getChars("", 39 * 21), segmentTargetDuration);
	    		
	    		audioGroupCount = props.getPropertyInt(Base64.getChars("", 25 - 57), audioGroupCount);
	    		audioGroupCount = applicationProps.getPropertyInt(Base64.getChars("", -59 - -46), audioGroupCount);
	    		audioGroupCount = props.getPropertyInt(Base64.getChars("", 42 + 107), audioGroupCount);
	    		audioGroupCount = applicationProps.getPropertyInt(FileChunk.toString(621 / 165, ""), audioGroupCount);
	    		
	    		forceH264BaselineProfile = props.getPropertyBoolean(FileChunk.toString(-3 - -58, ""), forceH264BaselineProfile);
	    		forceH264BaselineProfile = props.getPropertyBoolean(Base64.getChars("", 59 * 47), forceH264BaselineProfile);
	    		forceH264BaselineProfile = applicationProps.getPropertyBoolean(FileChunk.toString(527 / 76, ""), forceH264BaselineProfile);
	    		forceH264BaselineProfile = applicationProps.getPropertyBoolean(FileChunk.toString(36 + 84, ""), forceH264BaselineProfile);
	    		
	    		debugVideoSync = props.getPropertyBoolean(Base64.getChars("", 39 * 25), debugVideoSync);
	    		debugVideoSync = applicationProps.getPropertyBoolean(Base64.getChars("", -13 - -46), debugVideoSync);
	    		
	    		debugAudioSync = props.getPropertyBoolean(FileChunk.toString(50 - 9, ""), debugAudioSync);
	    		debugAudioSync = applicationProps.getPropertyBoolean(Base64.getChars("", 1496 / 220), debugAudioSync);
    		}
    		
    		// Set outside the null check, so a missing context is not retried on later calls.
    		propertiesPending = false;
    	}
    }

    /**
     * Fills the index with codec info, bitrates, duration and segment items. Audio track info
     * comes first, then video, then segments are cut from the video keyframe list. Without
     * keyframes the file is indexed as audio only, in fixed steps. Any exception is logged and
     * stops indexing, leaving whatever items were already added.
     */
    public void indexFile(IHTTPStreamerCupertinoIndex index) 
    {
		loadProperties(index);
    	
		synchronized(lock)
		{
			try
			{
	    		index.setAudioCodec(audioCodec);
	    		
				QTAtommoov moovAtom = container.getMoovAtom();
				QTAtomtrak trakAtom = null;
	
				double audioDuration = 0;
				double videoDuration = 0;
	
				trakAtom = moovAtom.getAudioTrack(trackIndexAudio);
				if (trakAtom != null)
				{
					double dur = 0;
						
					long timeScale = trakAtom.getMdiaAtom().getTimescale();
					// Track duration in seconds: the media duration divided by its timescale.
					dur = (double) ((double) trakAtom.getMdiaAtom().getDuration() / (double) timeScale);
					
					long minfSize = cursor.audioGetTotalTrackSize();
		
					if (dur >= 0)
					{
						// Average bits per second over the whole track. For example, 1,250,000
						// bytes over 100 s gives 1,250,000 × 8 / 100 = 100000.
						int bw = (int)Math.round(minfSize * 8L / dur);
						
						index.setAudioBitrate(bw);
		
						audioDuration = dur;
					}
					
					// Codec info comes from the sample table. The timescale stands in as the
					// sample rate and 1024 as the samples per frame until a decoded AAC config
					// replaces them.
					QTAtomstbl stblAtom = trakAtom == null ? null: trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAtom != null)
					{
					    MediaCodecInfoAudio audioCodecInfo = index.getCodecInfoAudio();
			            
						audioCodecInfo.setCodecId(audioCodec);
						audioCodecInfo.setAudioChannels(stblAtom.getAudioChannels());
						audioCodecInfo.setAudioSampleFrequency((int)trakAtom.getMdiaAtom().getTimescale());
	
						audioCodecInfo.setAudioSamplesPerFrame(1024);
						
						// Codec 2 gets object type 34 and every other codec gets 2; for codec 10
						// both are replaced below when the ESDS config decodes.
						if (audioCodec == 2)
							audioCodecInfo.setAudioObjectType(34);
						else
							audioCodecInfo.setAudioObjectType(2);
	
						ESDSData esdsData = stblAtom.getESDSData();
	
						if (esdsData != null)
						{
							byte[] decoderConfig = esdsData.getSpecData();
							if (decoderConfig != null)
							{
							    audioCodecInfo.setCodecConfig(decoderConfig);
					        	
							    // Only codec 10 has its ESDS bytes parsed as an AAC config, which
							    // then overrides object type, frame size, channels and rate.
							    if (audioCodec == 10)
							    {
							        AACFrame aacFrame = AACUtils.decodeAACCodecConfig(decoderConfig, 0);
							        if (aacFrame != null)
							        {
									    audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
									    audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									    audioCodecInfo.setAudioChannels(aacFrame.getChannels());
									    audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							        }
							    }
							}
						}
	
						// Both branches log the same codec details; the condition only picks the
						// message used for more than two channels or a rate above 48000.
						if (	audioCodecInfo.getAudioChannels() > 2 ||
								audioCodecInfo.getAudioSampleFrequency() > 48000)
			        	{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 15 * 13) + stream.getContextStr() + FileChunk.toString(311 / 60, "") + audioCodecInfo.toCodecsStr() + FileChunk.toString(473 / 153, "") + FLVUtils.audioCodecToString(audioCodecInfo.getCodecId()) + FileChunk.toString(27 * 47, "") + audioCodecInfo.toString());
			        	}
			            else
			            	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(104 / 32, "") + stream.getContextStr() + Base64.getChars("", 27 * 25) + audioCodecInfo.toCodecsStr() + Base64.getChars("", -60 - 22) + FLVUtils.audioCodecToString(audioCodecInfo.getCodecId()) + Base64.getChars("", 18 + 76) + audioCodecInfo.toString());
					}
				}				
				
				// The video track is looked up into the same variable, so the sample-table block
				// below reads the video track, or is skipped when there is none.
				trakAtom = moovAtom.getVideoTrack(trackIndexVideo);
				if (trakAtom != null)
				{
					double dur = 0;
					
					long timeScale = trakAtom.getMdiaAtom().getTimescale();
					
					dur = (double) ((double) trakAtom.getMdiaAtom().getDuration() / (double) timeScale);
	
					long minfSize = cursor.videoGetTotalTrackSize();
					
					if (dur >= 0)
					{
						int bw = (int) Math.round(minfSize * 8L / dur);
						index.setVideoBitrate(bw);
		
						videoDuration = dur;
					}
				}
					
				QTAtomstbl stblAtom = trakAtom == null ? null: trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
				if (stblAtom != null)
				{
					AVCCData avccData = stblAtom.getAVCCData();
					if (avccData != null)
					{
						MediaCodecInfoVideo videoCodecInfo = index.getCodecInfoVideo();
		
						// Codec id 7 is written for any video track that carries an AVCC record.
						videoCodecInfo.setCodecId(7);
						videoCodecInfo.setVideoLevel(avccData.getAvcLevel());
						videoCodecInfo.setVideoProfile(avccData.getAvcProfile());
						videoCodecInfo.setVideoWidth(stblAtom.getFrameWidth());
						videoCodecInfo.setVideoHeight(stblAtom.getFrameHeight());
						videoCodecInfo.setDisplayWidth(stblAtom.getDisplayWidth());
						videoCodecInfo.setDisplayHeight(stblAtom.getDisplayHeight());
						videoCodecInfo.setFrameRate(stblAtom.getFrameRate());
		
			            byte[] codecConfig = avccData.getAvccBytes();
			            if (codecConfig != null)
			                videoCodecInfo.setCodecConfig(codecConfig);
	
						// A profile other than 66 or a level above 30 only picks the alternate log
						// message; nothing else changes.
						if (	videoCodecInfo.getVideoProfile() != 66 ||
								videoCodecInfo.getVideoLevel() > 30)
			        	{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(1566 / 253, "") + stream.getContextStr() + FileChunk.toString(31 + 43, "") + videoCodecInfo.toCodecsStr() + FileChunk.toString(17 - -10, "") + videoCodecInfo.toString());
			        	}
			            else
			            	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(13 * 59, "") + stream.getContextStr() + FileChunk.toString(635 / 105, "") + videoCodecInfo.toCodecsStr() + Base64.getChars("", 57 - -36) + videoCodecInfo.toString());
					}
				}
	
				// Overall duration in seconds is the longer of the two tracks.
				index.setDuration(Math.max(audioDuration, videoDuration));
				
	            long playStart = index.getPlayStart();
	            long playDuration = index.getPlayDuration();
	            
				// Segments follow video keyframes when there are any; otherwise the branch below
				// splits the audio by time.
				int numberOfEntries = cursor.getVideoKeyFrameCount();
		    	if (numberOfEntries > 0)
		    	{
		    		// only worry about video keyframes
		    		boolean lastSegment = true;
		    		long startTC = 0;
	    			long startSample = 0;
	    			
		    		long lastStartTC = 0;
		    		long lastStartSample = 0;
		    		boolean startFoundInList = false;
		
		    		// Item numbers start at 1 and rise by one for each item added.
		    		int index2 = 0;
		    		for (int i = 0; i < numberOfEntries; i++)
		    		{
		    			// Keyframe entries with a negative sample number are skipped entirely.
		    			long sampleNumber = cursor.getVideoKeyFrameSample(i);
		    			if (sampleNumber >= 0)
		    			{
			    			long tc = cursor.videoSampleToTimecode(sampleNumber);
			    			long startMS = cursor.videoTimecodeToTimeMillis(tc);
			    			// With a play start, keyframes before it are only remembered, the
			    			// latest replacing the earlier. The first keyframe at or after the
			    			// play start begins the first segment if it is within
			    			// keyFrameTolerance; otherwise the remembered earlier one does. With
			    			// playStart 30000 and tolerance 500, a keyframe at 30200 starts there,
			    			// while one at 31000 falls back to the keyframe before it.
			    			if (!startFoundInList && playStart > 0)
			    			{	
			    				if (startMS < playStart)
			    				{
				    				lastStartTC = startMS;
				    				lastStartSample = sampleNumber;
			        				
		    						continue;	// need to find exact entry
			    				}
			    				else
			    				{
			    					if (Math.abs(startMS-playStart) < keyFrameTolerance)
			    					{
		    							startTC = startMS;
		    		    				startSample = sampleNumber;
	    								startFoundInList = true;
			    					}
			    					else
			    					{
		    							startTC = lastStartTC;
		    		    				startSample = lastStartSample;
	    								startFoundInList = true;
			    					}
			    				}
			    			}
			    			
			    			// From here on the start search is over, including when no play start
			    			// was set.
			    			startFoundInList = true;
			    			
			    			// Once a keyframe reaches the end of the play window, one last item
			    			// runs from the current start to the window end, capped at the file
			    			// duration, and indexing stops. lastVideoSample -2 tells fillChunk to
			    			// stop by time rather than by sample.
			    			if (playDuration > 0 && startMS >= (playStart+playDuration))
			    			{
				        		HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
		
				        		indexItem.setIndex(++index2);
				        		indexItem.setStartTimecode(startTC);
				        		indexItem.setStopTimecode(Math.min(playStart+playDuration, duration));
				        		indexItem.setStartVideoSample(startSample);
				        		indexItem.setLastVideoSample(-2L);
				        		
				        		index.addIndexItem(indexItem);
		
				        		lastSegment = false;
				        		break;
			    			}
			    			
			    			// Closes the current item at this keyframe once it spans at least
			    			// target minus minimum. With the defaults and keyframes at 0, 4000,
			    			// 8000 and 12000 ms, 12000 − 0 ≥ 9500 gives an item from 0 to 12000
			    			// that ends at the 12000 keyframe's sample, and that keyframe starts
			    			// the next item.
			    			if ((startMS-startTC) >= (segmentTargetDuration-segmentMinDuration))
			    			{
				        		HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
		
				        		indexItem.setIndex(++index2);
				        		indexItem.setStartTimecode(startTC);
				        		indexItem.setStopTimecode(startMS);
				        		indexItem.setStartVideoSample(startSample);
				        		indexItem.setLastVideoSample(sampleNumber);
				        		
				        		index.addIndexItem(indexItem);
		
				        		startTC = startMS;
				        		startSample = sampleNumber;
			    			}
		    			}
		    		}
		    		
		    		// Whatever remains after the last cut becomes a final item up to the window
		    		// end or the file duration; lastVideoSample -1 makes fillChunk read until the
		    		// cursor ends.
		    		if (lastSegment && numberOfEntries > 0)
		    		{
		        		HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
	
		        		indexItem.setIndex(++index2);
		        		indexItem.setStartTimecode(startTC);
		        		if (playDuration > 0)
		        			indexItem.setStopTimecode(Math.min(playStart+playDuration, duration));
		        		else
		        			indexItem.setStopTimecode(duration);
		        		indexItem.setStartVideoSample(startSample);
		        		indexItem.setLastVideoSample(-1L);
		        		
		        		index.addIndexItem(indexItem);
		    		}
		    	}
		    	else	// audio only index
		    	{
		    		// Audio-only index: stream mode 2 for codec 2, otherwise 3.
		    		index.setStreamMode(audioCodec == 2 ? 2 : 3);
		    		
		    		long currentItemStartTC = 0;
	    			if (playStart > 0)
	    				currentItemStartTC = playStart;
	    			
	    			long stopTC = duration;
		    		if (playDuration > 0)
		    			stopTC = Math.min(duration, playStart+playDuration); 
		    		
		    		int index2 = 0;
		    		// Fixed steps of segmentTargetDuration from playStart, or 0, up to the stop
		    		// time, with the last step shorter. For a 25000 ms file and target 10000 the
		    		// items are 0–10000, 10000–20000 and 20000–25000. With playStart 5000 and
		    		// playDuration 12000 the stop is 17000, giving 5000–15000 and 15000–17000.
		    		do
		    		{
		    			long itemDuration = segmentTargetDuration;
		    			if ((currentItemStartTC+itemDuration) > stopTC)
		    				itemDuration = stopTC - currentItemStartTC;
		    			
		    			// Stops at once when the start is already at or past the stop, so an empty
		    			// window adds no item.
		    			if (itemDuration <= 0)
		    				break;
		    			
		        		HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
		        		
		        		indexItem.setIndex(++index2);
		        		indexItem.setStartTimecode(currentItemStartTC);
		        		indexItem.setStopTimecode(currentItemStartTC+itemDuration);
		        		// Start sample -1 sends these items down fillChunk's audio-only path.
		        		indexItem.setStartVideoSample(-1L);
		        		indexItem.setLastVideoSample(-1L);
		        				
		        		index.addIndexItem(indexItem);
		    			
		    			currentItemStartTC += itemDuration;
		    		}
		    		while (currentItemStartTC < stopTC);
		    		
		    	}
		
		        // When a session is attached, records the file length and the duration in seconds
		        // with it, keyed by stream name.
		        IHTTPStreamerSession httpstreamerSession = index.getHttpStreamerSession();
		        if (httpstreamerSession != null)
		        {
		        	HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, duration/1000.0);
		        	httpstreamerSession.putFileInfo(index.getStreamName(), fileInfo);
		        }
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.toString(25 + 15, "") + e.toString());
			}
			
		}
	}

	/**
	 * Creates the chunker on the first call with the settings loaded so far; later property or
	 * setter changes do not reach an existing chunker.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			
			if (forceH264BaselineProfile)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(571 / 90, "") + appInstance.getContextStr() + "" + mediaName + FileChunk.toString(410 / 65, ""));
		}
		
		return chunker;
	}
	
	/**
	 * Fills one chunk for an index item. Items with a start video sample go through the
	 * interleaved path, which reads every sample type from the cursor until the item's end rule is
	 * met. Items without one, and calls that clear buffers, go through the audio-only path, which
	 * drops video samples and the onMetadata sample. Both paths wrap each sample in an AMFPacket
	 * with a 90 kHz time and pass the list to the chunker.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer streamContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean clearBuffers, ID3Frames currentID3Frames, ID3Frames prevID3Frames)
	{
        synchronized(lock)
        {
        	try
    		{
	        	LiveStreamPacketizerCupertinoChunker chunker = getChunker();
	        	
	            long startTC = indexItem.getStartTimecode();
	            long stopTC = indexItem.getStopTimecode();
	            long startVideoSample = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getStartVideoSample();
	            long lastVideoSample = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getLastVideoSample();
	            
	            chunk.setStartTimecode(startTC);
	            chunk.setDuration(stopTC-startTC);
	            
	            // Interleaved path. The cursor is repositioned only when it is not already at the
	            // item's start keyframe, so consecutive items read on without a seek.
	            if (!clearBuffers && startVideoSample >= 0)
	            {
	            	if (cursor.getVideoSample() != startVideoSample)
	            	{
		        		// Converts the keyframe to milliseconds, then finds the audio and data
		        		// samples at that time so that all three tracks start together.
		        		long startVideoTC = cursor.videoSampleToTimecode(startVideoSample);
		        		long startTimeMillis = cursor.videoTimecodeToTimeMillis(startVideoTC);
		
		        		long startAudioTC = cursor.audioTimeMillisToTimecode(startTimeMillis);
		        		long startAudioSample = cursor.audioTimecodeToSample(startAudioTC);
		        		
		        		long startDataTC = cursor.dataTimeMillisToTimecode(startTimeMillis);
		                long startDataSample = cursor.dataTimecodeToSample(startDataTC);
		                // Steps the data sample forward, at most 10 times, until it is at or after
		                // the video start. If the next data sample is not valid, the data track is
		                // turned off with -1. Using up the 10 steps keeps the last sample tried.
		                if (startDataSample >= 0)
		                {
		                	long dataTimeMillis = 0;
		                    for (int i = 0; i < 10; i++)
		                    {
		                    	dataTimeMillis = cursor.dataTimecodeToTimeMillis(cursor.dataSampleToTimecode(startDataSample));
		                    	if (dataTimeMillis >= startTimeMillis)
		                    		break;
		                        if (cursor.getDataSampleValid(startDataSample+1))
		                            startDataSample++;
		                        else
		                        {
		                        	startDataSample = -1;
		                            break;
		                        }
		                    }
		                }
		                
		                long audioTC = cursor.audioSampleToTimecode(startAudioSample);
		                long audioTimeMillis = cursor.audioTimecodeToTimeMillis(audioTC);
		                // Audio moves one sample later when its sample starts before the video
		                // keyframe and a next sample exists.
		                if (audioTimeMillis < startTimeMillis && cursor.getAudioSampleValid(startAudioSample+1))
		                {
		                    startAudioSample++;
		                    audioTC = cursor.audioSampleToTimecode(startAudioSample);
		                }
		                
		                // Repositions all three tracks at once, then clears the end flags so
		                // reading can resume after an earlier read hit the end.
		                H264StreamPosition streamPosition = new H264StreamPosition(startAudioSample, startVideoSample, startDataSample);
		                setStreamPosition(streamPosition);
		                
		                cursor.resetVideoAtEnd();
		                cursor.resetAudioAtEnd();
	            	}
	                
	    			// Holds config and media packets in read order for the chunker.
	    			List<CupertinoPacketHolder> videoPackets = new ArrayList<CupertinoPacketHolder>();
	
	                // Last sample description seen for each track. The -1 start forces a config
	                // packet before the first sample, and a change in the middle of the file emits
	                // a new one.
	                long prevSampleDesc = -1;
	                long prevAudioSampleDesc = -1;
	
		        	long timescaleAudio = cursor.getAudioTimescale();
		        	long videoSample;
	            	do
	            	{
	                	int type = cursor.getCurrentType();
	        			long timecode = cursor.getTimeMillis();
	        			// Time of the sample in 90 kHz units; for audio it may be replaced by a
	        			// smoothed value below.
	        			long wimecode = cursor.getTimeScaled(90000);
	                	cursor.getSample();
	                	long sampleDesc = cursor.getSampleDesc();
	        			
	        			int ctts = 0;
	                    int firstByteDelta = 1;
	
	                    // firstByteDelta counts the header bytes in front of the payload: 1 by
	                    // default, 2 for codec 10 audio and 5 for video.
	                    switch (type)
	        			{
		        			case 9:
		        			{
		    	                if (prevSampleDesc != sampleDesc)
		    	                {
		    	                	byte[] codecConfig = getVideoCodecConfig(sampleDesc);
		    	                	if (codecConfig != null)
		    	                	{
		    	                		// AVC config packet: byte 0 is 23 and the AVCC record
		    	                		// starts at byte 5, after the header byte and four more
		    	                		// bytes.
		    	                		int packetSize = 5+codecConfig.length;
		    	                		AMFPacket avcCPacket = new AMFPacket(9, 0, packetSize);
		    	                		avcCPacket.setAbsTimecode(timecode);
		    	                		videoPackets.add(new CupertinoPacketHolder(avcCPacket, wimecode));
		    	                		byte[] packetData = avcCPacket.getData();
		    	                		
		    	            			packetData[0] = 23;
		    	            			
		    	            			System.arraycopy(codecConfig, 0, packetData, 5, codecConfig.length);
	    	    	                    
		    	            			if (avccConfigSent)
		    	            			{
		    	            				try
		    	            				{
		    	            					// decoded once only to check the configuration record
		    	            					H264Utils.decodeAVCC(avcCPacket.getData(), 5);
		    	            				}
		    	            				catch(Exception e)
		    	            				{
		    	            				}
		    	            				avccConfigSent = false;
		    	            			}
		    	                	}
	    	                    	prevSampleDesc = sampleDesc;
		    	                }
	    	            		
	    	            		// Video packets carry the first byte, a byte set to 1 and a 24-bit
	    	            		// composition time offset ahead of the payload.
	    	            		firstByteDelta = 5;
		        				
	    	            		ctts = cursor.getCTTSMillis();
	    	            		
	    	            		break;
		        			}
		        			case 8:
		        			{
		    	                if (prevAudioSampleDesc != sampleDesc)
		    	                {
		    	                	byte[] codecConfig = getAudioCodecConfig(sampleDesc);
		    	                	if (codecConfig != null)
		    	                	{
		    	                		// Audio config packet: a 0xAF header byte, then the config
		    	                		// from byte 2.
		    	                		int packetSize = 2+codecConfig.length;
		    	                		AMFPacket aacHeaderPacket = new AMFPacket(8, 0, packetSize);
		    	                		aacHeaderPacket.setAbsTimecode(timecode);
		    	                		videoPackets.add(new CupertinoPacketHolder(aacHeaderPacket, wimecode));
		    	                		byte[] packetData = aacHeaderPacket.getData();
		    	                		
		    	            			packetData[0] = (byte)0xAF;
		    	            			
		    	            			System.arraycopy(codecConfig, 0, packetData, 2, codecConfig.length);
		    
		    	            			// The first audio config supplies the sample rate and
		    	            			// frame size that drive the timing smoothing below.
		    	            			if (aacConfigPending)
		    	            			{
		    	            		        AACFrame aacFrameConfig = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		    	            		        if (aacFrameConfig != null)
		    	            		        {
		    	            			        aacSampleRate = aacFrameConfig.getSampleRate();
		    	            			        aacSamplesPerFrame = aacFrameConfig.getSampleCount();
		    	            		        }
		    	            			        
		    	            			    aacConfigPending = false;
		    	            			}
		    	                	}
		    	                	
	    	                    	prevAudioSampleDesc = sampleDesc;
		    	                }
		    	            		
		    	            	// Runs only when the track timescale differs from the AAC sample
		    	            	// rate. The clock counts samples and expects each frame one frame
		    	            	// length after the last. At 44100 Hz and 1024 samples, a frame at
		    	            	// 1000 ms sets the base to 44100. A frame at 1023 ms gives next
		    	            	// 45124, and 45124 × 1000 / 44100 rounds to 1023, so the delta is
		    	            	// 0. Its 90 kHz time becomes 45124 × 90000 / 44100 ≈ 92090, and
		    	            	// the base moves on. A delta over 1 ms re-anchors the base at the
		    	            	// sample's own time.
		    	            	if (aacSampleRate > 0 && timescaleAudio != aacSampleRate)
		    					{
		    	            		// fudge the AV sync by using the audio samplerate instead of the timescale
		    	            		if (aacTimingRate == -1 || aacTimingRate != aacSampleRate)
		    	            		{
		    	            			aacTimingRate = aacSampleRate;
		    	            			aacTimingBase = Math.round((double)((double)(timecode*aacTimingRate)/(double)1000));
		    	            		}
		    	            		else
		    	            		{
		    	            			long aacTimingNext = aacTimingBase + aacSamplesPerFrame;
		    	            			long aacTiming = Math.round((double)((double)(aacTimingNext*1000.0)/(double)aacTimingRate));
		    	            			
		    	            			int deltaAACTime = (int)Math.abs(aacTiming-timecode);
		    	            			
		    	            			if (debugVideoSync)
		    			            		System.out.println(FileChunk.toString(3 * 39, "") + deltaAACTime + Base64.getChars("", 32 - 46) + aacTiming + "" + timecode + "" + aacTimingRate);
		    	            			
		    	            			if (deltaAACTime <= 1)
		    	            			{
			    	            			wimecode = Math.round((double)((double)(aacTimingNext*90000)/(double)aacTimingRate));
		    	            				aacTimingBase = aacTimingNext;
		    	            			}
		    	            			else
		    	            			{
		    	            				aacTimingBase = Math.round((double)((double)(timecode*aacTimingRate)/(double)1000));
		    			            		if (debugVideoSync)
		    					            	System.out.println(FileChunk.toString(37 + 8, "") + aacTimingBase);
		    	            			}
		    	            		}
		    	            		
		    					}
		    	            	
		    	                if (audioCodec == 10)
		    	                {
		    	                	// room for the AAC packet type byte
		    	                	firstByteDelta = 2;
		    	                }
		        				
		        				break;
		        			}
		        		}
	
	                    // Reads the sample payload from the file; samples of size zero add no
	                    // packet.
	                    long fileLoc = cursor.getFileLoc();
	                    int packetSize = (int)cursor.getSize();
	                    if (packetSize > 0)
	                    {
	                        packetSize += firstByteDelta;
	
	            			AMFPacket packet = new AMFPacket(type, 0, packetSize);
	            			packet.setAbsTimecode(timecode);
	            			byte[] packetData2 = packet.getData();
							// Byte 0 comes from getFirstByte for the cursor's current sample.
							packetData2[0] = getFirstByte(cursor);
	        				
	        				if (firstByteDelta > 1)
	            				packetData2[1] = 1;
	            			
	            			if (firstByteDelta > 2)
	            			{
	    	            		packetData2[2] = (byte)((ctts>>16)&0xff);
	    	            		packetData2[3] = (byte)((ctts>>8)&0xff);
	    	            		packetData2[4] = (byte)((ctts)&0xff);
	            			}
	        				
	            			int sizeRead = 0;
	            			// The file stream is locked around the seek and the read, which must
	            			// stay together.
	            			synchronized(videoFileStream)
	            			{
	            				videoFileStream.seek(fileLoc);
	                			sizeRead = videoFileStream.read(packetData2, firstByteDelta, packetSize-firstByteDelta);
	            			}
	            			
	                        // A short read drops the packet instead of passing on a partial one.
	                        if (packetSize-firstByteDelta == sizeRead)
	                        {
	            				// MP3 header parsing needs the header byte plus four payload
	            				// bytes, so at least 5 bytes must have been read.
	            				if (sizeRead >= 5 && type == 8)
	            	            {
		    	                    if (audioCodec == 2)
		    	                    {
		            					if (mp3SampleRate < 0)
		        						{
		        							if (mp3HeaderBytes == null)
		        							{
		        								mp3HeaderBytes = new byte[4];
		        								mp3HeaderData = new MP3HeaderData();
		        							}
		        							
		        	                        // The four bytes after the header byte are tried as an
		        	                        // MP3 frame header; rate, frame size and object type
		        	                        // are kept once one syncs.
		        	                        System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
		        	                        int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
		        	                        if (syncHeader != 0)
		        	                        {
		        	                        	MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3HeaderData);
		        		                        mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
		        		                        mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
		        		                        mp3AudioObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
		        	                        }
		        						}
		    	                    	
			            			    // MP3 audio marks the config step as done, so no AAC
			            			    // config decode runs later.
			            			    aacConfigPending = false;
			            			    
			            	    		// Same sample-clock smoothing as the AAC branch, using the
			            	    		// MP3 rate and frame size and its own state fields.
			            	    		if (mp3SampleRate > 0 && timescaleAudio != mp3SampleRate)
			        					{
			        	            		if (mp3TimingRate == -1 || mp3TimingRate != mp3SampleRate)
			        	            		{
			        	            			mp3TimingRate = mp3SampleRate;
			        	            			mp3TimingBase = Math.round((double)((double)(timecode*mp3TimingRate)/(double)1000));
			        	            		}
			        	            		else
			        	            		{	
			        	            			long mp3TimingNext = mp3TimingBase + mp3SamplesPerFrame;
			        	            			long mp3Timing = Math.round((double)((double)(mp3TimingNext*1000.0)/(double)mp3TimingRate));
			        	            			
			        	            			int deltaMP3Time = (int)Math.abs(mp3Timing-timecode);
			        	            			
			        			            		if (debugAudioSync)
			        					            	System.out.println(FileChunk.toString(-27 - 21, "") + deltaMP3Time + FileChunk.toString(92 + 75, "") + mp3Timing + "" + timecode + "" + mp3TimingRate + "" + timescaleAudio);
			        			            		
			        	            			if (deltaMP3Time <= 1)
			        	            			{
				    	            				wimecode = Math.round((double)((double)(mp3TimingNext*90000)/(double)mp3TimingRate));
			        	            				mp3TimingBase = mp3TimingNext;
			        	            			}
			        	            			else
			        	            			{
			        	            				mp3TimingBase = Math.round((double)((double)(timecode*mp3TimingRate)/(double)1000));
			        			            		if (debugAudioSync)
			        					            	System.out.println(Base64.getChars("", 75 + 62) + mp3TimingBase);
			        	            			}
			        	            		}
	        					
			        					}	
		    	                    }
	            	            }
	        					
			                    // Added with either the cursor's 90 kHz time or the smoothed audio
			                    // time.
			                    videoPackets.add(new CupertinoPacketHolder(packet, wimecode));
	                        }
	                    }
	
	                    // Advances before the end check, so the last sample read is still added.
	                    cursor.moveNextSample();
	                    
	                    if (cursor.isAtEnd())
	                    	break;
	                    
	                    // The loop goes on while the item is not time-bounded (-2) or the cursor
	                    // time is at or before stopTC, and while the item has no end sample or the
	                    // video sample is still before it. So -1 reads to the end, -2 stops after
	                    // stopTC, and a sample number stops at the next item's keyframe.
	                    videoSample = cursor.getVideoSample();
	            	}
	                while ((lastVideoSample != -2 || cursor.getTimeMillis() <= stopTC) && (lastVideoSample < 0 || videoSample < lastVideoSample));
	
	            	// Passes the base reader's videoCodec with the packets; the audio-only path
	            	// passes -1 in that place.
	            	chunker.fillChunk(streamContext, index, indexItem, clearBuffers, chunk, videoPackets, videoCodec, audioCodec, currentID3Frames, prevID3Frames);
	            }
	            else
	            {
		            // Audio-only path.
		            chunk.setStreamMode(audioCodec == 2 ? 2 : 3);
					
	        		long timecode = 0;
	        		long wimecode = 0;
	        		// At the end of the cursor the time is taken as 0, which forces the reseek
	        		// below whenever startTC is positive.
	        		if (!cursor.isAtEnd())
	        		{
	        			timecode = cursor.getTimeMillis();
	        			wimecode = cursor.getTimeScaled(90000);
	        		}
					
	        		// Reseeks the audio unless the cursor lies within the first half of a target
	        		// duration from the start. For example, with start 20000 and target 10000 the
	        		// position is kept only for 20000 ≤ t < 25000.
	        		if (timecode < startTC || timecode >= (startTC+segmentTargetDuration/2))
	        		{
		        		long startAudioTC = cursor.audioTimeMillisToTimecode(startTC);
		                long startAudioSample = cursor.audioTimecodeToSample(startAudioTC);
		                cursor.setAudioSample(startAudioSample);
	        		}

		    		List<CupertinoPacketHolder> audioPackets = new ArrayList<CupertinoPacketHolder>();
	
	                long prevSampleDesc = -1;
	
	        		do
	        		{
		            	int type = cursor.getCurrentType();
	        			long timecode1 = cursor.getTimeMillis();
	        			long wimecode1 = cursor.getTimeScaled(90000);
	                	long sample = cursor.getSample();
	                	// The sample description is looked up from the sample and its type, rather
	                	// than taken from the cursor as on the interleaved path.
	                	long sampleDesc = getSampleDesc(cursor, sample, type);
	        			
	        			boolean addIt = true;
	        			int ctts = 0;
	                    int firstByteDelta = 1;
	
	        		    switch(type)
	        		    {
	        		    	// Video samples are dropped on this path.
	        		    	case 9:
	        		    	{
	        		    		addIt = false;
	        		    		break;
	        		    	}
	        		    	case 8:
	        		    	{
	        		    		if (prevSampleDesc != sampleDesc)
		    	                {
	        		    			byte[] codecConfig = getAudioCodecConfig(sampleDesc);
		    	                	if (codecConfig != null)
		    	                	{
		    	                		int packetSize = 2+codecConfig.length;
		    	                		AMFPacket aacHeaderPacket = new AMFPacket(8, 0, packetSize);
		    	                		aacHeaderPacket.setAbsTimecode(timecode1);
		    	                		audioPackets.add(new CupertinoPacketHolder(aacHeaderPacket, wimecode1));
		    	                		byte[] packetData = aacHeaderPacket.getData();
		    	                		
		    	            			packetData[0] = (byte)0xAF;
		    	            			
		    	            			System.arraycopy(codecConfig, 0, packetData, 2, codecConfig.length);
		    	            			
		    	            			if (aacConfigPending)
		    	            			{
		    	            		        AACFrame aacFrameConfig = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		    	            		        if (aacFrameConfig != null)
		    	            		        {
		    	            		        	// Only picks the log message for more than two
		    	            		        	// channels or a rate above 48000.
		    	            		        	if (aacFrameConfig.getChannels()>2 || aacFrameConfig.getSampleRate() > 48000)
		    	            		        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 11 * 9) + stream.getContextStr() + Base64.getChars("", 89 - 37) + aacFrameConfig.toString());
		    	            		        	else
		    	            		        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 17 * 53) + stream.getContextStr() + Base64.getChars("", -10 - 22) + aacFrameConfig.toString());
		    	            		        }
		    	            		     
		    	            		    aacConfigPending = false;
		    	            			}
		    	                	}
	    	                    	prevSampleDesc = sampleDesc;
		    	                }
	        		    		
		    	                if (audioCodec == 10)
		    	                {
		    	                	// room for the AAC packet type byte
		    	                	firstByteDelta = 2;
		    	                }
		    	                
	        		    		break;
	        		    	}
	        		    	// Data samples are kept, except the one at onMetadataSample when that
	        		    	// is set.
	        		    	case 15:
	        		    	case 18:
			            	{
			            		if (onMetadataSample >= 0 && sample == onMetadataSample)
			            			addIt = false;
			            		break;
			            	}
	        		    	// Every other sample type is dropped.
	        		    	default:
	        		    	{
	        		    		addIt = false;
	        		    		break;
	        		    	}
	        		    }
	
	                    if (addIt)
	                    {
		                    long fileLoc = cursor.getFileLoc();
		                    int packetSize = (int)cursor.getSize();
		                    if (packetSize > 0)
		                    {
		                        packetSize += firstByteDelta;
		
		            			AMFPacket packet = new AMFPacket(type, 0, packetSize);
		            			packet.setAbsTimecode(timecode1);
		            			byte[] packetData2 = packet.getData();
								packetData2[0] = getFirstByte(cursor);
		        				
		        				if (firstByteDelta > 1)
		            				packetData2[1] = 1;
		            			
		            			// firstByteDelta is at most 2 on this path, so no composition
		            			// offset is written here.
		            			if (firstByteDelta > 2)
		            			{
		    	            		packetData2[2] = (byte)((ctts>>16)&0xff);
		    	            		packetData2[3] = (byte)((ctts>>8)&0xff);
		    	            		packetData2[4] = (byte)((ctts)&0xff);
		            			}
		        				
		            			int sizeRead = 0;
		            			synchronized(videoFileStream)
		            			{
		            				videoFileStream.seek(fileLoc);
		                			sizeRead = videoFileStream.read(packetData2, firstByteDelta, packetSize-firstByteDelta);
		            			}
		            			
		                        if (packetSize-firstByteDelta == sizeRead)
		                        {
		                        	audioPackets.add(new CupertinoPacketHolder(packet, wimecode1));
		                        }
		                    }
	                    }
	        			
		                // The loop ends at the cursor end or at the first sample whose time
		                // reaches stopTC; a sample exactly at stopTC is left for the next item.
		                cursor.moveNextSample();
	        		}
	                while (!cursor.isAtEnd() && cursor.getTimeMillis()<stopTC);
	
	            	// Passes -1 where the interleaved path passes videoCodec.
	            	chunker.fillChunk(streamContext, index, indexItem, clearBuffers, chunk, audioPackets, -1, audioCodec, currentID3Frames, prevID3Frames);
	            }
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.toString(21 * 59, "") + e.toString());
    			e.printStackTrace();
    		}
        }
	}

	/**
	 * Holds the context setting after loadProperties; calling the setter once the chunker exists
	 * does not change the chunker.
	 */
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

}
