/*
 * Converts between codec descriptions and WebM (EBML) track bytes. getWebMHeader writes an EBML
 * header, an open Segment with its Info, and a Tracks element holding at most one audio and one
 * video TrackEntry. Its AMFPacket overload first parses codec info out of the packets. The
 * webmTrackTo*CodecConfig methods parse track data with WebMReaderParser, using a local listener
 * that copies callback values into a new codec info. The *CodecConfigToWebMTrack methods write a
 * single TrackEntry back out. Every pushGroupStart must be closed by popGroupStart with the item
 * it returned, innermost first.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{

    /**
     * Either packet may be null; its codec info then stays null and the matching track is left out
     * of the header.
     */
    public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioPacket, int audioTrackId, AMFPacket videoPacket, int videoTrackId)
    {
		MediaCodecInfoAudio audioInfo = null;
		MediaCodecInfoVideo videoInfo = null;
		if (audioPacket != null)
			audioInfo = webmTrackToAudioCodecConfig(audioPacket);
		 if (videoPacket != null)    
			videoInfo = webmTrackToVideoCodecConfig(videoPacket);
    	return getWebMHeader(stream, audioInfo, audioTrackId, videoInfo, videoTrackId);
    }
    
    public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioInfo, int audioTrackId, MediaCodecInfoVideo videoInfo, int videoTrackId)
    {
        byte[] webmHeaderData = null;

        WebMWriterOutputStream outputStream = null;

        // The stream's publish codec IDs, not the info objects, decide which tracks are written.
        // Audio needs ID 9 with positive channels and sample rate; video needs ID 8 with positive
        // width and height.
        int audioCodecId = stream.getPublishAudioCodecId();
        int videoCodecId = stream.getPublishVideoCodecId();

        int frameWidth = 0;
        int frameHeight = 0;
        double framerate = 0;

        int audioChannels = 0;
        int audioSamplerate = 0;
        // Fixed at 16 and never taken from audioInfo, so the bits-per-sample test below always
        // passes.
        int audioBitsPerSample = 16;
        
        byte[] audioSpecificConfig = null;
        

        if (audioInfo != null)
        {
	        audioChannels = audioInfo.getAudioChannels();
	        audioSamplerate = audioInfo.getAudioSampleFrequency();
	        audioSpecificConfig = audioInfo.getCodecConfig();
        }
        if (videoInfo != null)
        {
	        frameWidth = videoInfo.getDisplayWidth();
	        frameHeight = videoInfo.getDisplayHeight();
	        framerate = videoInfo.getFrameRate();        
        }

        try
        {
            outputStream = new WebMWriterOutputStream(8*1024);

            // The EBML header group holds the document type string and two version fields, both 2.
            WebMWriterGroupItem webmHeaderItem = WebMWriterUtils.pushGroupStart(outputStream, 440786851L);

            WebMWriterUtils.writeString(outputStream, 17026L, Base64.getChars("",60 - -9));
            WebMWriterUtils.writeUnsignedInt(outputStream, 17031L, 2);
            WebMWriterUtils.writeUnsignedInt(outputStream, 17029L, 2);

            WebMWriterUtils.popGroupStart(outputStream, webmHeaderItem);

            // The Segment size is the all-ones 56-bit value, which EBML reads as unknown size.
            // This keeps the segment open so that data of any length can follow the header.
            WebMWriterUtils.writeGroupStart(outputStream, 408125543L, 0xFFFFFFFFFFFFFFl);

            WebMWriterGroupItem segmentInfoItem = WebMWriterUtils.pushGroupStart(outputStream, 357149030L);

            // Segment Info holds a 16-byte generated UID, a timecode scale of 1000000 ns (one unit
            // is one millisecond), two app strings, the current time from Date, and a fixed large
            // duration rather than a measured one.
            WebMWriterUtils.writeBytes(outputStream, 29604L, WebMWriterUtils.generateUUID(16));
            WebMWriterUtils.writeUnsignedInt(outputStream, 2807729L, 1000000);
            WebMWriterUtils.writeString(outputStream, 19840L, Base64.getChars("",458/78));
            WebMWriterUtils.writeString(outputStream, 22337L, Base64.getChars("",320/76));
            WebMWriterUtils.writeUnsignedLong(outputStream, 17505L, new Date().getTime());
            WebMWriterUtils.writeDouble(outputStream, 17545L, 100000000000l);

            WebMWriterUtils.popGroupStart(outputStream, segmentInfoItem);

            WebMWriterGroupItem trackItem = WebMWriterUtils.pushGroupStart(outputStream, 374648427L);


            // Track type 2 marks this TrackEntry as audio.
            if (audioCodecId == 9 && audioChannels > 0 && audioSamplerate > 0 && audioBitsPerSample > 0)
            {
                WebMWriterGroupItem trackEntryItem = WebMWriterUtils.pushGroupStart(outputStream, 174L);

                WebMWriterUtils.writeUnsignedInt(outputStream, 215L, audioTrackId);
                WebMWriterUtils.writeUnsignedInt(outputStream, 131L, 2);

                WebMWriterUtils.writeBytes(outputStream, 29637L, WebMWriterUtils.generateUUID());

                WebMWriterGroupItem trackAudioItem = WebMWriterUtils.pushGroupStart(outputStream, 225L);
                WebMWriterUtils.writeUnsignedInt(outputStream, 159L, audioChannels);
                // The sample rate is written as a floating-point element even though the source
                // value is an int.
                WebMWriterUtils.writeDouble(outputStream, 181L, audioSamplerate);
                WebMWriterUtils.popGroupStart(outputStream, trackAudioItem);

                WebMWriterUtils.writeString(outputStream, 134L, FileChunk.toString(981/154, ""));

                // CodecPrivate is written only when the audio info carries codec config bytes.
                if (audioSpecificConfig != null)
                    WebMWriterUtils.writeBytes(outputStream, 25506L, audioSpecificConfig);

                WebMWriterUtils.writeString(outputStream, 21358L, FileChunk.toString(-7 - -10, ""));

                WebMWriterUtils.popGroupStart(outputStream, trackEntryItem);
            }

            if (videoCodecId == 8  && frameWidth > 0 && frameHeight > 0)
            {
                WebMWriterGroupItem trackEntryItem = WebMWriterUtils.pushGroupStart(outputStream, 174L);

                WebMWriterUtils.writeUnsignedInt(outputStream, 215L, videoTrackId);
                WebMWriterUtils.writeUnsignedInt(outputStream, 131L, 1);

                WebMWriterUtils.writeBytes(outputStream, 29637L, WebMWriterUtils.generateUUID());

                // DefaultDuration is in nanoseconds: at 25 fps, 1000000000000 / (25*1000) =
                // 40000000 ns per frame. It is left out when the frame rate is zero.
                if (framerate > 0)
                {
                    long vp8DefaultDuration = 1000000000000l / (long) (framerate * 1000);
                    WebMWriterUtils.writeUnsignedLong(outputStream, 2352003L, vp8DefaultDuration);
                }

                WebMWriterGroupItem trackVideoItem = WebMWriterUtils.pushGroupStart(outputStream, 224L);
                WebMWriterUtils.writeUnsignedInt(outputStream, 176L, frameWidth);
                WebMWriterUtils.writeUnsignedInt(outputStream, 186L, frameHeight);

                // Display size is set equal to pixel size, so no scaling is signalled.
                WebMWriterUtils.writeUnsignedInt(outputStream, 21680L, frameWidth);
                WebMWriterUtils.writeUnsignedInt(outputStream, 21690L, frameHeight);
                WebMWriterUtils.popGroupStart(outputStream, trackVideoItem);

                WebMWriterUtils.writeString(outputStream, 134L, FileChunk.toString(3*19, ""));
                WebMWriterUtils.writeString(outputStream, 21358L, FileChunk.toString(79-50, ""));

                WebMWriterUtils.popGroupStart(outputStream, trackEntryItem);
           
            }

            WebMWriterUtils.popGroupStart(outputStream, trackItem);

            // Reached only when every write succeeded. On an exception the stream context is
            // logged and null is returned.
            webmHeaderData = outputStream.getBuffer(true);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.getChars("",-10-1) + stream.getContextStr() +"");
        }

        return webmHeaderData;
    }
    
    public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket trackPacket)
    {
    	MediaCodecInfoVideo videoInfo = null;
		byte[] trackPacketData = trackPacket.getData();
		// The first 5 bytes of the packet data are skipped before parsing. Packets of 5 bytes or
		// fewer yield null instead of a codec info.
		int startLen = 5;
		if (trackPacketData.length > startLen)
			videoInfo = webmTrackToVideoCodecConfig(trackPacketData, startLen, trackPacketData.length-startLen);
		return videoInfo;
	}
    
    public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket packet)
    {
    	MediaCodecInfoAudio audioInfo = null;
		byte[] packetData = packet.getData();
		// Same as the video path, but with 2 leading bytes skipped.
		int startLen = 2;
		if (packetData.length > startLen)
			audioInfo = webmTrackToAudioCodecConfig(packetData, startLen, packetData.length-startLen);
		return audioInfo;
	}
    
    public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] packetData, int offset, int length)
    {
    	// Codec ID 8 is set before parsing, so the result is never null and carries this ID even
    	// when parsing throws or finds no track.
    	final MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
    	videoInfo.setCodecId(8);
		try
		{
	        // The reader is bounded to offset through offset+length, and length is also handed to
	        // parseTracks as the amount to parse.
	        WebMRandomAccessReaderBuffer webmBuffer = new WebMRandomAccessReaderBuffer(packetData, offset, offset+length);	
	        WebMReaderContext context = new WebMReaderContext();
		    // Local listener that overrides only the callbacks it needs and writes into the same
		    // videoInfo object that is returned.
		    class WebMVideoTrackListener extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoVideo videoCodec = null;
		
				public WebMVideoTrackListener(MediaCodecInfoVideo videoCodec)
				{
					this.videoCodec = videoCodec;
				}
		
				@Override
				public void onTrackVideo(long trackNumber, long trackType, long frameWidth, long frameHeight, long[] emptyParams, double framerate, boolean hasTrackVideoFourCC) 
				{
	                // Coded size and display size are both taken from the same frame size.
	                videoCodec.setVideoWidth((int)frameWidth);
	                videoCodec.setVideoHeight((int)frameHeight);
	                videoCodec.setDisplayWidth((int)frameWidth);
	                videoCodec.setDisplayHeight((int)frameHeight);
	                if (framerate > 0)
	                	videoCodec.setFrameRate(framerate);
				}
				@Override
				public void onTrack(long trackNumber, long trackType, byte[] trackData, long defaultDuration, String codecId, String codecName, byte[] codecPrivateData) 
				{
					// Derives a frame rate from DefaultDuration only if none is set yet. The long
					// division runs first: 40000000 ns gives 1000000000000/40000000 = 25000, then
					// 25.0 fps. A positive rate from a later onTrackVideo still replaces it.
					if (videoCodec.getFrameRate() <= 0 && defaultDuration > 0)
					{
						double framerate = 1000000000000l / defaultDuration / 1000.0;
						videoCodec.setFrameRate(framerate);
					}
				}
			}		
		
		    // The listener must be set before parseTracks, because its callbacks fill videoInfo
		    // during that call.
		    context.setParserListener(new WebMVideoTrackListener(videoInfo));
			WebMReaderParser.parseTracks(webmBuffer, context, length);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.getChars("",1245/249)+e.toString());
		}
		
		return videoInfo;
    }
    
    public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] packetData, int offset, int length)
    {
		final MediaCodecInfoAudio audioInfo = new MediaCodecInfoAudio();
		audioInfo.setCodecId(9);

		try
		{
	        WebMRandomAccessReaderBuffer webmBuffer = new WebMRandomAccessReaderBuffer(packetData, offset, offset+length);	
	        WebMReaderContext context = new WebMReaderContext();
		    class WebMAudioTrackListener extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoAudio audioCodec = null;
		
				public WebMAudioTrackListener(MediaCodecInfoAudio audioCodec)
				{
					this.audioCodec = audioCodec;
				}
		
				@Override
				public void onTrack(long trackNumber, long trackType, byte[] trackData, long defaultDuration, String codecId, String codecName, byte[] codecPrivateData) 
				{
					// These bytes become the codec config, which the writers in this class emit
					// back as CodecPrivate.
					if (codecPrivateData != null)
						audioCodec.setCodecConfig(codecPrivateData);
				}
		
				@Override
				public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth) 
				{
					// Non-positive values leave the zero defaults in place, and the int cast
					// truncates any fractional sampling rate.
					if (samplingFrequency > 0)
						audioCodec.setAudioSampleFrequency((int)samplingFrequency);
					if (channels > 0)
						audioCodec.setAudioChannels((int)channels);
				}
			}		
		
		    context.setParserListener(new WebMAudioTrackListener(audioInfo));
			WebMReaderParser.parseTracks(webmBuffer, context, length);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.getChars("",5-3)+e.toString());
		}
		
		return audioInfo;
    }
    	
    public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoInfo, int trackNumber, int startPos)
    {
        int frameWidth = videoInfo.getDisplayWidth();
        int frameHeight = videoInfo.getDisplayHeight();
        double framerate = videoInfo.getFrameRate();
        
        // When startPos is positive, writing starts at that position instead of 0.
        WebMWriterOutputStream trackPacket = new WebMWriterOutputStream(200);
        if (startPos > 0)
    		trackPacket.setPosition(startPos);

    	try
        {
    		WebMWriterGroupItem trackEntryItem = WebMWriterUtils.pushGroupStart(trackPacket, 174L);

            WebMWriterUtils.writeUnsignedInt(trackPacket, 215L, trackNumber);
            WebMWriterUtils.writeUnsignedInt(trackPacket, 131L, 1);

            WebMWriterUtils.writeBytes(trackPacket, 29637L, WebMWriterUtils.generateUUID());

            if (framerate > 0)
            {
                // The same nanosecond per-frame duration as in getWebMHeader, for example 40000000
                // at 25 fps.
                long vp8DefaultDuration = 1000000000000l / (long) (framerate * 1000);
                WebMWriterUtils.writeUnsignedLong(trackPacket, 2352003L, (int)vp8DefaultDuration);
            }

            WebMWriterGroupItem trackVideoItem = WebMWriterUtils.pushGroupStart(trackPacket, 224L);
            WebMWriterUtils.writeUnsignedInt(trackPacket, 176L, frameWidth);
            WebMWriterUtils.writeUnsignedInt(trackPacket, 186L, frameHeight);

            WebMWriterUtils.writeUnsignedInt(trackPacket, 21680L, frameWidth);
            WebMWriterUtils.writeUnsignedInt(trackPacket, 21690L, frameHeight);
            
            // Unlike getWebMHeader, this writer also stores the frame rate itself inside the Video
            // group.
            if (framerate > 0)
            	WebMWriterUtils.writeDouble(trackPacket, 2327523L, framerate);
            
            WebMWriterUtils.popGroupStart(trackPacket, trackVideoItem);
            
            WebMWriterUtils.writeString(trackPacket, 134L, FileChunk.toString(98-71, ""));
            WebMWriterUtils.writeString(trackPacket, 21358L, Base64.getChars("",14+118));

            WebMWriterUtils.popGroupStart(trackPacket, trackEntryItem);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.getChars("",590/116)+e.toString());
        }
    	
    	// Returned even after an exception, so the result can hold a partly written entry.
    	return trackPacket.getBuffer(true);
    }
    
    public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioInfo, int trackNumber, int startPos)
    {
    	int channels = audioInfo.getAudioChannels();
    	int sampleRate = audioInfo.getAudioSampleFrequency();

    	// Always 16, regardless of the audio info. Unlike getWebMHeader, it is written inside the
    	// Audio group.
    	int bitDepth = 16;

    	byte[] codecPrivate = audioInfo.getCodecConfig();

        // Starts at 200 bytes and grows by the codec private size, so the whole entry fits the
        // initial buffer.
        int len = 200;
        if (codecPrivate != null)
        	len += codecPrivate.length;
        WebMWriterOutputStream trackPacket = new WebMWriterOutputStream(len);
        if (startPos > 0)
    		trackPacket.setPosition(startPos);

    	try
        {
            WebMWriterGroupItem trackEntryItem = WebMWriterUtils.pushGroupStart(trackPacket, 174L);

            WebMWriterUtils.writeUnsignedInt(trackPacket, 215L, trackNumber);
            WebMWriterUtils.writeUnsignedInt(trackPacket, 131L, 2);
            WebMWriterUtils.writeBytes(trackPacket, 29637L, WebMWriterUtils.generateUUID());

            WebMWriterGroupItem trackAudioItem = WebMWriterUtils.pushGroupStart(trackPacket, 225L);
            WebMWriterUtils.writeUnsignedInt(trackPacket, 159L, channels);
            WebMWriterUtils.writeDouble(trackPacket, 181L, sampleRate);
            
            WebMWriterUtils.writeUnsignedInt(trackPacket, 25188L, bitDepth);
            
            WebMWriterUtils.popGroupStart(trackPacket, trackAudioItem);
            
            WebMWriterUtils.writeString(trackPacket, 134L, FileChunk.toString(57*49, ""));

            if (codecPrivate != null)
            	WebMWriterUtils.writeBytes(trackPacket, 25506L, codecPrivate);

            WebMWriterUtils.writeString(trackPacket, 21358L, Base64.getChars("",755/171));
            
            WebMWriterUtils.popGroupStart(trackPacket, trackEntryItem);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.toString(657/142, "")+e.toString());
        }
    	
    	return trackPacket.getBuffer(true);
    }
}
