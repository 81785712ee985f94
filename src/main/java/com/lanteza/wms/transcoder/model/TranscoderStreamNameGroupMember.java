/*
 * Describes one stream of a name group: its name, whether its audio and video are in use, and the
 * media-list rendition the group publishes for it. getAudioCodec and geVideoCodec resolve the
 * codec number the destination carries, taking the source's codec when the destination's is -1.
 * checkRediness fills the rendition's name, bitrates, codec id strings and size from destination
 * settings, the source or the running encoder, records each gap in a shared readiness object, and
 * marks the member all-ready once nothing is missing so later calls return at once.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
    protected Object lock = new Object();
	protected String name = "";

	protected MediaListRendition mediaListRendition = new MediaListRendition();
	/**
	 * Both start on; only the group's validateMembers turns them off, and it reads and writes them
	 * directly.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	/**
	 * Set once checkRediness finds nothing missing; nothing shown resets it, so the rendition is
	 * no longer refreshed after that.
	 */
	protected boolean isAllReady = false;

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * Yields -1 when audio is off, when the stream or session destination is not found, or when
	 * the destination has no audio settings; otherwise the destination's codec. For example, a
	 * destination codec of -1 with a source codec of 10 yields 10.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
    	int audioCodec = -1;
    	
    	if(isAudio)
    	{
	        TranscoderStreamDestination streamDestination = transcodingStream.getDestination(name);
	        TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
	        TranscoderSessionDestination streamSessionDestination = transcoderSession.getSessionDestination(name);

	        if(streamDestination != null && streamSessionDestination != null)
	        {
	    		TranscoderStreamDestinationAudio streamDestinationAudio = streamDestination.getAudio();
	    		if(streamDestinationAudio != null)
	    		{
	    			audioCodec = streamDestinationAudio.getCodec();
	    			// -1: the destination keeps the source codec
	    	        if(audioCodec == -1)
	    	        {
	    	        	audioCodec = transcoderSession.getSourceAudioCodec();
	    	        }
	    		}
	        }
    	}
    	
    	return audioCodec;
	}

	/**
	 * Resolves the video codec the same way as getAudioCodec, using the destination's video
	 * settings and the source video codec.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
    	int videoCodec = -1;
    	if(isVideo)
    	{
	        TranscoderStreamDestination streamDestination = transcodingStream.getDestination(name);
	        TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
	        TranscoderSessionDestination streamSessionDestination = transcoderSession.getSessionDestination(name);

	        if(streamDestination != null && streamSessionDestination != null)
	        {
	    		TranscoderStreamDestinationVideo streamDestinationVideo = streamDestination.getVideo();
	    		if(streamDestinationVideo != null)
	    		{
	    			videoCodec = streamDestinationVideo.getCodec();
	    			// -1: the destination keeps the source codec
	    	        if(videoCodec == -1)
	    	        {
	    	        	videoCodec = transcoderSession.getSourceVideoCodec();
	    	        }
	    		}
	        }
    	}
    	return videoCodec;
	}

	public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
    	synchronized(lock)
    	{
    		if(isAllReady)
    			return;
    	}
    	
        TranscoderStreamDestination streamDestination = transcodingStream.getDestination(name);
        TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
        TranscoderSessionDestination streamSessionDestination = transcoderSession.getSessionDestination(name);

        // If either destination is not found yet, nothing is filled and no gap is flagged, but
        // isAllReady stays false so a later call tries again.
        if(streamDestination != null && streamSessionDestination != null)
        {
			// The rendition name joins the destination stream extension and name with nothing
			// between them.
			String renditionName = streamSessionDestination.getDstStreamExt()+""+streamSessionDestination.getDstStreamName();
			mediaListRendition.setName(renditionName);

			boolean bitrateMissing = false;
			boolean videoCodecIdMissing = false;
			boolean audioCodecIdMissing = false;
			boolean sizeMissing = false;
			
			// A disabled destination fills nothing and flags no gap, so its member is marked
			// all-ready.
			if(streamDestination.isEnable())
			{
				// audio
				if(isAudio)
				{
		    		TranscoderStreamDestinationAudio streamDestinationAudio = streamDestination.getAudio();
		    		if(streamDestinationAudio != null)
		    		{
		    			int audioCodec = streamDestinationAudio.getCodec();
		    			// -1 passes the source through: the bitrate comes from the source if
		    			// known, and the codec id comes from the session's audio codec info for
		    			// source codecs 10 and 2, or is built from the codec number alone for any
		    			// other source codec; a source codec of -1 is a gap.
		    			if(audioCodec == -1)
		    			{
		    				if(transcoderSession.isSourceAudioBitrateAvailable())
		    				{
		    					mediaListRendition.setBitrateAudio((int)transcoderSession.getSourceAudioBitrate());
		    				}
			    			else
			    			{
			    				bitrateMissing = true;
			    			}
		    				
		    				int sourceAudioCodec = transcoderSession.getSourceAudioCodec();
		    				if(sourceAudioCodec != -1)
		    				{
		    					if(sourceAudioCodec == 10)
		    					{
		    						MediaCodecInfoAudio mediaCodecInfoAudio = transcoderSession.getSessionAudio().getCodecInfo();
		    						if(mediaCodecInfoAudio != null)
		    						{
		    							mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
		    						}
		    						else
		    						{
		    							audioCodecIdMissing = true;
		    						}
		    					}
		    					else if(sourceAudioCodec == 2)
		    					{
		    						MediaCodecInfoAudio mediaCodecInfoAudio = transcoderSession.getSessionAudio().getCodecInfo();
		    						if(mediaCodecInfoAudio != null)
		    						{
		    							mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
		    						}
		    						else
		    						{
		    							audioCodecIdMissing = true;
		    						}
		    					}
		    					else
		    					{
		    						MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
		    						mediaCodecInfoAudio.setCodecId(sourceAudioCodec);
		    						mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
		    					}
		    				}
			    			else
			    			{
			    				audioCodecIdMissing = true;
			    			}
		    			}
		    			else if(audioCodec == 10 || audioCodec == 9)
		    			{
			    			int bitrate = streamDestinationAudio.getBitrate();
			    			// A bitrate of 0 or below counts as unknown.
			    			if(bitrate > 0)
			    			{
			    				mediaListRendition.setBitrateAudio(bitrate);
			    			}
			    			else
			    			{
			    				bitrateMissing = true;
			    			}
		    				
		    				// codec id comes from the running encoder for this destination
		    				TranscoderSessionAudioEncode sessionAudioEncode = transcoderSession.getSessionAudio().getEncode(name);
		    				MediaCodecInfoAudio mediaCodecInfoAudio = null;
		    				if(sessionAudioEncode != null)
		    				{
		    					mediaCodecInfoAudio = sessionAudioEncode.getCodecInfo();
		    				}
		    				if(mediaCodecInfoAudio != null)
			    			{
		    					mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
			    			}
		    				else
			    			{
		    					audioCodecIdMissing = true;
			    			}
		    			}
		    			else
		    			{
		    				int bitrate = streamDestinationAudio.getBitrate();
			    			if(bitrate > 0)
			    			{
			    				mediaListRendition.setBitrateAudio(bitrate);
			    			}
			    			else
			    			{
			    				bitrateMissing = true;
			    			}
		    				
		    				MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
		    				mediaCodecInfoAudio.setCodecId(audioCodec);
		    				mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
		    			}
		    		}
				}
				
				// video
				if(isVideo)
				{
		    		TranscoderStreamDestinationVideo streamDestinationVideo = streamDestination.getVideo();
		    		// Without video settings the bitrate, codec id and size are all flagged
		    		// missing.
		    		if(streamDestinationVideo == null)
		    		{
		    			bitrateMissing = true;
		    			videoCodecIdMissing = true;
		    			sizeMissing = true;
		    		}
		    		else
		    		{
		    			int videoCodec = streamDestinationVideo.getCodec();
		    			// As for audio, -1 passes the source through; only source codec 7 reads
		    			// codec info from the session, which also supplies the display size, while
		    			// other source codecs get a codec id built from the number and no size.
		    			if(videoCodec == -1)
		    			{
		    				if(transcoderSession.isSourceVideoBitrateAvailable())
		    				{
		    					mediaListRendition.setBitrateVideo((int)transcoderSession.getSourceVideoBitrate());
		    				}
			    			else
			    			{
			    				bitrateMissing = true;
			    			}
		    				
		    				int sourceVideoCodec = transcoderSession.getSourceVideoCodec();
		    				if(sourceVideoCodec != -1)
		    				{
		    					if(sourceVideoCodec == 7)
		    					{
		    						MediaCodecInfoVideo mediaCodecInfoVideo = transcoderSession.getSessionVideo().getCodecInfo();
		    						if(mediaCodecInfoVideo != null)
		    						{
		    							mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
					    				mediaListRendition.setSize(mediaCodecInfoVideo.getDisplayWidth(), mediaCodecInfoVideo.getDisplayHeight());
		    						}
		    						else
		    						{
		    							videoCodecIdMissing = true;
		    							sizeMissing = true;
		    						}
		    					}
		    					else
		    					{
		    						MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
		    						mediaCodecInfoVideo.setCodecId(sourceVideoCodec);
		    						mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
		    					}
		    				}
			    			else
			    			{
			    				videoCodecIdMissing = true;
				    			sizeMissing = true;
			    			}
		    			}
		    			else if(videoCodec == 7 || videoCodec == 8)
		    			{
		    				int bitrateVideo = streamDestinationVideo.getBitrate();
			    			if(bitrateVideo > 0)
			    			{
			    				mediaListRendition.setBitrateVideo(bitrateVideo);
			    			}
			    			else
			    			{
			    				bitrateMissing = true;
			    			}
		    				
		    				// codec id and size come from the running encoder for this destination
		    				TranscoderSessionVideoEncode sessionVideoEncode = transcoderSession.getSessionVideo().getEncode(name);
		    				MediaCodecInfoVideo mediaCodecInfoVideo = null;
		    				if(sessionVideoEncode != null)
		    				{
		    					mediaCodecInfoVideo = sessionVideoEncode.getCodecInfo();
		    				}
		    				if(mediaCodecInfoVideo != null)
			    			{
		    					mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
			    				mediaListRendition.setSize(mediaCodecInfoVideo.getDisplayWidth(), mediaCodecInfoVideo.getDisplayHeight());
			    			}
		    				else
			    			{
		    					videoCodecIdMissing = true;
				    			sizeMissing = true;
			    			}
		    			}
		    			else
		    			{
		    				// Other codecs get the configured bitrate and a codec id from the
		    				// number; no size is set and none is flagged missing.
		    				int bitrateVideo = streamDestinationVideo.getBitrate();
			    			if(bitrateVideo > 0)
			    			{
			    				mediaListRendition.setBitrateVideo(bitrateVideo);
			    			}
			    			else
			    			{
			    				bitrateMissing = true;
			    			}
		    				
		    				MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
		    				mediaCodecInfoVideo.setCodecId(videoCodec);
		    				mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
		    			}
		    		}
				}
			}
			
			// Flags are only ever raised on the shared object, never cleared, so one member's gap
			// marks the whole pass not ready.
			if(bitrateMissing)
				rediness.bitrateMissing = true;
			if(videoCodecIdMissing)
				rediness.videoCodecIdMissing = true;
			if(audioCodecIdMissing)
				rediness.audioCodecIdMissing = true;
			if(sizeMissing)
				rediness.sizeMissing = true;

			
			// Example: audio passes through with a known source bitrate, but the video encoder has
			// no codec info yet, so videoCodecIdMissing and sizeMissing stay true and isAllReady
			// is not set.
			if(!bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing)
			{
				synchronized(lock)
		    	{
					isAllReady = true;
		    	}
			}
        }

    }

	/**
	 * Returns the name with every occurrence of a fixed token replaced by replaceStr.
	 */
	public String getName(String replaceStr)
	{
		String tmpName = getName();
		if(tmpName == null)
			tmpName = Base64.getChars("",495/126)+name;
		return tmpName.replace(FileChunk.toString(59 * 21, ""), replaceStr);
	}

	public String getName()
	{
    	synchronized(lock)
    	{
    		return name;
    	}
	}

	public void setName(String newName)
	{
    	synchronized(lock)
    	{
    		name = newName;
    	}
	}

	/**
	 * Returns the field itself, which checkRediness updates in place.
	 */
	public MediaListRendition getMediaListRendition()
	{
    	synchronized(lock)
    	{
    		return mediaListRendition;
    	}
	}
}
