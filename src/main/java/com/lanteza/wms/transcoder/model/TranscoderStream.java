/*
 * Models one transcoded stream as a single source plus a map of named destinations, each with its
 * own audio, video and data settings. A name-groups helper is initialised by init and shut down by
 * shutdown. Most access to the destination map synchronizes on the map itself. The list and name
 * accessors return copies, so callers can iterate without holding that lock. The count methods
 * walk the same map to tally destinations that pass audio or video straight through and those that
 * re-encode it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	/**
	 * Each name is wrapped in ${...}, so STREAMNAME_PLACEHOLDER is the text ${SourceStreamName};
	 * the other two follow the same pattern.
	 */
	public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";

	/**
	 * These are codec values rather than real codecs. TranscoderStreamDestination compares the
	 * codec with -1 for pass-through and -2 for disable, and encoderToFourcc has a case for each.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;
	
	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;

	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;

	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	/**
	 * Shares the value 1 with DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC, so the two cannot be
	 * told apart once stored.
	 */
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = 1;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;

	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	/**
	 * Fit modes run from 1 to 6; TranscoderStreamDestinationVideo starts with FITHEIGHT (3).
	 */
	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

	/**
	 * Each FourCC packs its four ASCII letters with the first letter in the lowest byte. For
	 * example, 0x32315659 read from the low end is 0x59 'Y', 0x56 'V', 0x31 '1', 0x32 '2'.
	 */
	public static final int FOURCC_YV12 = 0x32315659;
	public static final int FOURCC_I420 = 0x30323449;
	public static final int FOURCC_NV12 = 0x3231564E;
	public static final int FOURCC_ARGB = 0x42475241;
	public static final int FOURCC_BGRA = 0x41524742;
	public static final int FOURCC_VUYA = 0x41595556;

	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * Keyed by destination name and guarded by synchronizing on the map itself, since HashMap is
	 * not thread-safe.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();

	public void init(LiveStreamTranscoder transcoder, TranscoderStream stream)
	{
		nameGroups.init(transcoder, stream);
	}
	
	public boolean isEmpty()
	{
		// True when no destination has been added, or all have been removed; the source alone does
		// not count.
		return destinations.size() <= 0 ? true : false;
	}

	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{

	}
	
	public void shutdown(LiveStreamTranscoder transcoder)
	{
		nameGroups.shutdown(transcoder);
	}

	/**
	 * Destinations with no audio part count toward neither this tally nor
	 * getCountOfTrueAudioEncodes. For example, three destinations (one pass-through, one
	 * re-encoding, one without audio) give 1 and 1.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationAudio audio = dest.getAudio();
				if(audio == null || !audio.isPassThrough())
					continue;
				count++;
			}
		}
		return count;
	}
	
	public int getCountOfTrueAudioEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationAudio audio = dest.getAudio();
				if(audio == null || audio.isPassThrough())
					continue;
				count++;
			}
		}
		return count;
	}

	/**
	 * Applies the same split as the audio counts to each destination's video part.
	 */
	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationVideo video = dest.getVideo();
				if(video == null || !video.isPassThrough())
					continue;
				count++;
			}
		}
		return count;
	}

	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationVideo video = dest.getVideo();
				if(video == null || video.isPassThrough())
					continue;
				count++;
			}
		}
		return count;
	}

	public TranscoderStreamSource getSource()
	{
		return source;
	}

	public void putDestination(String idx,TranscoderStreamDestination dst)
	{
		synchronized(destinations)
		{
			// A second put with the same name silently replaces the earlier destination.
			destinations.put(idx, dst);
		}
	}
	
	public TranscoderStreamDestination getDestination(String idx)
	{
		synchronized(destinations)
		{
			return destinations.get(idx);
		}
	}
	
	public TranscoderStreamDestination removeDestination(String idx)
	{
		synchronized(destinations)
		{
			// Returns the removed destination, or null if the name was not present.
			return destinations.remove(idx);
		}
	}
	
	public Set<String> getDestinationNames()
	{
		// Copied under the lock to give the caller a stable snapshot; adding to or removing from
		// the returned set does not touch the stream.
		Set<String> newNames = new HashSet<String>();
		synchronized(destinations)
		{
			newNames.addAll(destinations.keySet());
		}
		return newNames;
	}
	
	public List<TranscoderStreamDestination> getDestinations()
	{
		// The snapshot follows HashMap order, not insertion order. The destination objects
		// themselves are shared, not copied.
		List<TranscoderStreamDestination> newDestinations = new ArrayList<TranscoderStreamDestination>();
		synchronized(destinations)
		{
			newDestinations.addAll(destinations.values());
		}
		return newDestinations;
	}

	public String toString()
	{	
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.toString(37 * 57, ""));
		sb.append(FileChunk.toString(25 * 43, "")+source.toString()+FileChunk.toString(8 + 34, "(',"));
		sb.append(FileChunk.toString(1092 / 193, ""));
		int idx = 0;
		// Iterates a snapshot, so destinations added while this runs are not shown.
		for(TranscoderStreamDestination dst : getDestinations())
		{
			// The separator goes only between entries, never before the first.
			if(idx > 0)
				sb.append(Base64.getChars("", 60 - -11));
			sb.append(dst.toString());
			idx++;
		}
		sb.append("}");
		return sb.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}


}
