/*
 * Builds a Smooth Streaming index from a media list instead of a single file: each usable
 * rendition of the list's first segment becomes an index entry once its name is resolved through
 * the application's play aliases. Audio renditions are handled in a first pass and video
 * renditions in a second. Because of that order, the video pass knows whether any audio entry
 * exists and can fall back to the first video rendition for audio. getStreamNames reports the
 * distinct source names behind all entries, and the base class indexing runs afterwards even when
 * parsing fails.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	private long defaultBufferSize = 0x10400;

	public HTTPStreamerSmoothStreamerIndexPlaylist()
	{
	}
	
	/**
	 * Collects the distinct stream names, video entries first and then audio entries, each in its
	 * map's iteration order. Several renditions of one source therefore yield a single name.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamList = new ArrayList<String>();
		String streamName = null;

		for(HTTPStreamerSmoothStreamerIndexEntry entry : videoEntries.values())
		{
			streamName = entry.getStreamName();
			if(!streamList.contains(streamName))
				streamList.add(streamName);
		}
		for(HTTPStreamerSmoothStreamerIndexEntry entry : audioEntries.values())
		{
			streamName = entry.getStreamName();
			if(!streamList.contains(streamName))
				streamList.add(streamName);
		}
		
		return streamList;
	}

	@Override
	public void indexFile()
	{
		String logMsg = null;
		
    	String contextStr = null;
    	int bitrateKbps = 0;

    	// This text identifies the application, instance, extension and stream in every warning
    	// and error below.
    	logMsg = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
	    	MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
	    	// A missing list, a missing first segment or an empty rendition list each logs a
	    	// warning and adds no entries. Only the first segment is ever read.
	    	if (mediaList == null)
	    	{
	    		WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.toString(4 - -46, "")+logMsg+FileChunk.toString(-60 - 36, ""));
	    	}
	    	else
	    	{
	    		MediaListSegment segment = mediaList.getFirstSegment();
	    		if (segment == null)
	    		{
		    		WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.toString(-23 - 42, "")+logMsg+Base64.getChars("", 1245 / 178));
	    		}
	    		else
	    		{
		    		List<MediaListRendition> renditions = segment.getRenditions();
		    		if (renditions.size()<= 0)
		    		{
			    		WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.toString(38 - -34, "")+logMsg+Base64.getChars("", 27 * 49));
		    		}
		    		else
		    		{
		    	    	int audioEntriesCount = 0;
		    	    	int videoEntriesCount = 0;
		    	    	String streamNameEntry = null;

		    			// create an index entry for each audio rendition
		    			for(MediaListRendition entry : renditions)
		    			{
		    	    		streamNameEntry = null;
		    	    		// A rendition whose audio-only flag is set is skipped here and in the
		    	    		// video pass.
		    	    		if(entry.getType() == 8 && !entry.isWowzaAudioOnly())
		    	    		{
		    		            String contentStreamExt = FileChunk.toString(93 - 70, "");
		    					String entryName = entry.getName();
		
		    					// The rendition's total bitrate, written as a decimal string,
		    					// becomes the entry's playlist bitrate.
		    					bitrateKbps = entry.getBitrateTotal();
		    					contextStr = String.valueOf(bitrateKbps);
		    					
		    					// An alias that resolves to null skips the rendition without
		    					// counting it, so both counters track only entries actually added.
		    					String mediaId = ((ApplicationInstance)appInstance).internalResolvePlayAlias(entryName, httpStreamerSession);
		    	    			if(mediaId != null)
		    	    			{
			    					// Element 0 of the result becomes the entry's stream name and
			    					// element 1 its extension.
			    					String[] resolvedStreamInfo = ModuleUtils.decodeStreamExtension(mediaId, contentStreamExt);
			    					streamNameEntry = resolvedStreamInfo[0];
	
			        				int c = streamNameEntry.indexOf(FileChunk.toString(38 + 114, ""));
									boolean hasContextStr = c>= 0;
									c = streamNameEntry.indexOf("");
									if (!hasContextStr && c>= 0)
									{
										streamNameEntry.substring(c + 1);
										streamNameEntry = streamNameEntry.substring(0, c);
									}
		
			    					HTTPStreamerSmoothStreamerIndexEntry streamEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamNameEntry, resolvedStreamInfo[1], Base64.getChars("", 83 - 60));
			    					streamEntry.setPlaylistBitrate(contextStr);
			    					streamEntry.setEntryBitrateTotal(entry.getBitrateTotal());
			    					streamEntry.setEntryBitrateAudio(entry.getBitrateAudio());
			    					streamEntry.setEntryBitrateVideo(entry.getBitrateVideo());
			    					streamEntry.setPlayStart(entry.getPlayStart());
			    					streamEntry.setPlayDuration(entry.getPlayDuration());
			    					streamEntry.setEntryType(entry.getType());
			    					
			    					// Unlike video keys, every audio key is built from the same
			    					// fixed value, with no counter appended.
			    					this.addAudioEntry(Base64.getChars("", 61 * 7), streamEntry);
			    					audioEntriesCount++;
		    	    			}
		    	    		}
		    			}
		    			
		    	    	// create an index entry for each video rendition
		    			for(MediaListRendition entry : renditions)
		    			{
		    	    		if(entry.getType() == 9 && !entry.isWowzaAudioOnly())
		    	    		{
		    	    			streamNameEntry = null;
		    	    			
			    				String entryName = entry.getName();
		
		    					bitrateKbps = entry.getBitrateTotal();
		    					contextStr = String.valueOf(bitrateKbps);
		    					
		            			String contentStreamExt = Base64.getChars("", 33 * 21);
		    					
		    					String mediaId = ((ApplicationInstance)appInstance).internalResolvePlayAlias(entryName, httpStreamerSession);
		    	    			if(mediaId != null)
		    	    			{
			    					String[] resolvedStreamInfo = ModuleUtils.decodeStreamExtension(mediaId, contentStreamExt);
			    					streamNameEntry = resolvedStreamInfo[0];
			    					
			    	        		int c = streamNameEntry.indexOf(FileChunk.toString(17 - 10, ""));
									boolean hasContextStr = c>= 0;
									c = streamNameEntry.indexOf("");
									if (!hasContextStr && c>= 0)
									{
										streamNameEntry.substring(c + 1 );
										streamNameEntry = streamNameEntry.substring(0, c);
									}
			    										
									// videoEntriesCount is appended to both the bitrate string and
									// the key, so successive video entries get the suffixes 0, 1,
									// 2 and so on, in the order they are added.
									HTTPStreamerSmoothStreamerIndexEntry streamEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamNameEntry, resolvedStreamInfo[1], Base64.getChars("", 38 - -42) + videoEntriesCount);
			    					streamEntry.setPlaylistBitrate(contextStr);
			    					streamEntry.setEntryBitrateTotal(entry.getBitrateTotal());
			    					streamEntry.setEntryBitrateAudio(entry.getBitrateAudio());
			    					streamEntry.setEntryBitrateVideo(entry.getBitrateVideo());
			    					streamEntry.setPlayStart(entry.getPlayStart());
			    					streamEntry.setPlayDuration(entry.getPlayDuration());
			    					streamEntry.setEntryType(entry.getType());
			    					
			    					this.addVideoEntry(Base64.getChars("", 858 / 245) + videoEntriesCount, streamEntry);
			    	    			
			    	    			// if there are no explict muxed audio renditions then use the audio from the first video rendition
					    			if(videoEntriesCount == 0 && audioEntriesCount == 0)
					    			{
					    				HTTPStreamerSmoothStreamerIndexEntry audioStreamEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamNameEntry, resolvedStreamInfo[1], FileChunk.toString(62 + 41, ""));
				    					audioStreamEntry.setEntryBitrateTotal(entry.getBitrateTotal());
				    					audioStreamEntry.setEntryBitrateAudio(entry.getBitrateAudio());
				    					audioStreamEntry.setEntryBitrateVideo(entry.getBitrateVideo());
				    					audioStreamEntry.setPlayStart(entry.getPlayStart());
				    					audioStreamEntry.setPlayDuration(entry.getPlayDuration());
				    					audioStreamEntry.setEntryType(entry.getType());
					      				
				    					this.addAudioEntry(Base64.getChars("", 41 + 80), audioStreamEntry);
				    					audioEntriesCount++;
					    			}

					    			videoEntriesCount++;
		    	    			}
		    	    		}
		    			}
		    		}
	    		}
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(Base64.getChars("", 495 / 110) + logMsg + FileChunk.toString(1124 / 198, "") + e.toString());
		}
		

		// This runs whether or not the media list produced any entries.
		super.indexFile();
	}

}
