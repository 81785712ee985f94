/*
 * Builds a seekable segment index for an MP3 file and fills the media chunks for HTTP segmented
 * delivery, using the frame reader inherited from the base MP3 reader. indexFile runs first: it
 * loads tuning properties once, records duration, mime type and bitrate on the item, and cuts the
 * playable range into fixed-length time segments. fillChunk is then called per segment to seek if
 * needed and copy whole MP3 frames into the chunk. Both methods hold the inherited lock because
 * they share the reader position (currentSample, bitstream) across calls.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	/**
	 * Loaded from properties with a default of 500.
	 */
	private int readAheadMs = 500;
	/**
	 * Segment length in milliseconds. It sets each index entry's length and the seek threshold in
	 * fillChunk.
	 */
	private int indexChunkDuration = 10000;
	/**
	 * Stays true only until the first loadStreamerProperties call. It is cleared even when no
	 * application context exists, so the defaults then stay for the reader's lifetime.
	 */
	private boolean propertiesPending = true;
	
	private final void loadStreamerProperties(HTTPStreamerSanJoseIndexItem itemIn)
	{
		if(propertiesPending)
		{	
			IHTTPStreamerApplicationContext ctx = itemIn.getIndex().getApplicationContext();
			if(ctx != null)
			{
				WMSProperties wmsProperties = ctx.getProperties();
				WMSProperties appProperties = ctx.getAppInstance().getHTTPStreamerProperties();

				// The server-level property overrides the default, then the application's streamer
				// property overrides that. Each lookup passes the current value as its fallback.
				readAheadMs = wmsProperties.getPropertyInt(FileChunk.toString(47 * 49, ""), readAheadMs);
				readAheadMs = appProperties.getPropertyInt(Base64.getChars("", 9 - -20), readAheadMs);
				
				indexChunkDuration = wmsProperties.getPropertyInt(Base64.getChars("", 798 / 162), indexChunkDuration);
				indexChunkDuration = appProperties.getPropertyInt(FileChunk.toString(49 * 45, ""), indexChunkDuration);
			}
			
			propertiesPending = false;
		}
	}
	 
	public void indexFile(HTTPStreamerSanJoseIndexItem itemIn)
    {
		loadStreamerProperties(itemIn);
		
		synchronized (lock)
		{
			try
			{
				String metaStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = FileChunk.toString(1579 / 242, "");
				if (metaStr != null)
					itemIn.setMetaData(metaStr);
				
				itemIn.setDuration(duration);
				itemIn.setMimeType(mimeType);
				
				// Bytes times 8 over milliseconds times 1000 gives bits per second. For example,
				// 1,000,000 bytes over 100,000 ms gives 80,000.
				if(streamSize > 0 && duration > 0)
					itemIn.setCalculatedBitrate((int) (streamSize * 8 * 1000 / duration));
	
				long playStart = itemIn.getPlayStart();
				long playDuration = itemIn.getPlayDuration();
	
				// A non-positive playStart starts the index at zero.
				long currentTime = 0;
				if(playStart > 0)
					currentTime = playStart;
	
				int chunkIndex = 0;
				long maxTime = duration;
				// A non-positive playDuration indexes to the end of the file.
				if(playDuration > 0)
					maxTime = Math.min(duration, playStart + playDuration);
				
				// Emits full-length segments and one shorter last segment. With duration 25000 and
				// chunk 10000 the segments are 0-10000, 10000-20000 and 20000-25000. With
				// playStart 5000 and playDuration 12000, maxTime is 17000, giving 5000-15000 and
				// 15000-17000.
				while(true)
				{
					long currentChunkDuration = indexChunkDuration;
					
					if(currentTime + currentChunkDuration > maxTime)
						currentChunkDuration = maxTime - currentTime;
					
					if(currentChunkDuration <= 0)
						break;
					
					HTTPStreamerSanJoseIndexItemH264 sanjoseItem = new HTTPStreamerSanJoseIndexItemH264();
					chunkIndex++;
					sanjoseItem.setIndex(chunkIndex);
					sanjoseItem.setStartTimecode(currentTime);
					sanjoseItem.setStopTimecode(currentTime + currentChunkDuration);
					// Audio-only entries carry no video sample range, so both sample bounds are
					// -1.
					sanjoseItem.setStartVideoSample(-1);
					sanjoseItem.setLastVideoSample(-1);
					itemIn.addIndexItem(sanjoseItem);
					currentTime += currentChunkDuration;
					
					if(currentTime >= maxTime)
						break;
				}
	
				IHTTPStreamerSession httpStreamerSession = itemIn.getIndex().getHttpStreamerSession();
				if(httpStreamerSession != null)
				{
					// Length and duration in seconds are published to the session under the stream
					// name.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(itemIn.getStreamName(), length, duration / 1000.0);
					httpStreamerSession.putFileInfo(itemIn.getStreamName(),fileInfo);
				}
			}
			catch (Exception e)
			{
				// Errors are logged and not rethrown, so the item may keep a partial index.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.toString(-32 - -10, "")  + e.toString());
			}
		}
    }	
	
	public void fillChunk(HTTPStreamerSanJoseIndexItem itemIn, IHTTPStreamerSanJoseIndexItem indexItemIn, LiveStreamPacketizerSanJoseChunk chunk)
	{
       	synchronized (lock)
    	{
			try
    		{
    			long startTimecode = indexItemIn.getStartTimecode();
    			long stopTimecode = indexItemIn.getStopTimecode();
    			chunk.setStartTimecode(startTimecode);
    			chunk.setDuration(stopTimecode - startTimecode);
    			chunk.setStreamMode(2);

    			// If the reader is within half a segment after the chunk start, reading continues
    			// from there without a seek. With start 20000 and chunk 10000, 23000 reads on,
    			// while 26000 or 19000 seeks.
    			long currentTime = sample2TC(currentSample);
    			if(currentTime < startTimecode || currentTime >=  startTimecode + indexChunkDuration/2)
    			{
    				PlaylistSeekResult seekResult = seek(startTimecode, 3);
    				if(seekResult != null)
    				{
                		setStreamPosition(seekResult.getStreamPos());
        				currentTime = sample2TC(currentSample);
    				}
    			}
    			
    			// Each frame is written as one block. It holds one byte from packetHeader, then
    			// the frame's sync header, then the frame bytes, wrapped in an RTMP header and
    			// footer stamped with the frame's timecode.
    			while((header = bitstream.readFrame()) != null)
    			{
    			    // A non-positive frame size ends the chunk. The error is logged only once per
    			    // reader.
    			    if(bitstream.framesize <= 0)
    			    {
    			    	if(!bitrateErrorSent)
    			    	{
        					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars("", 39 * 39)+bitstream.framesize+Base64.getChars("", 41 * 57));
        					bitrateErrorSent = true;
    			    	}
    			    	break;
    			    }
    			    
    			    int totalSize = bitstream.framesize + 5;
    			    if(totalSize > 0)
    			    {
    			    	byte[] buf = new byte[1+syncHeader.length+bitstream.framesize];
    			    	int pos = 0;
    			    	header.getSyncHeader(syncHeader);
    		
    			    	buf[pos++] = packetHeader[0];
    			    	
    			    	System.arraycopy(syncHeader, 0, buf, pos, syncHeader.length);
    			        pos += syncHeader.length;
    			        
    				    System.arraycopy(bitstream.frame_bytes, 0, buf, pos, bitstream.framesize);
    				    pos += bitstream.framesize;
    				    
    				    chunk.addRTMPHeader(8, buf.length, currentTime);
    				    chunk.addBlock(buf, 0, buf.length);
    				    chunk.addRTMPFooter(buf.length);
    			    }
    			    bitstream.closeFrame();
    			    
       	            // Time comes from the sample count, so it advances one frame's worth of
       	            // samples per block.
       	            currentSample += samplesPerFrame;
       				currentTime = sample2TC(currentSample);
       				
    	    		// The loop stops after the first frame whose end time reaches the stop
    	    		// timecode. Frames are never split, so a chunk can run slightly past its
    	    		// nominal end.
    	    		if(currentTime >= stopTimecode)
    	    			break;
    			}
    		}
    		catch(Exception e)
    		{
    	        // The chunk keeps whatever frames were added before the failure.
    	        WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.getChars("", 88 - 63)  + e.toString());
    	        e.printStackTrace();
    		}
		}
	}
	
}
