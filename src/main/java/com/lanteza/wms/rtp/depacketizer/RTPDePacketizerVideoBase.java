/*
 * Shared output path for video depacketizers. `sendPacket` checks that RTCP time sync is ready for
 * a finished frame. For H.264 (codec 7) it also makes sure a codec configuration exists, building
 * it from parameter sets found in the frame when needed. It then writes the frame at the
 * synchronized timecode. The two hooks `isCodecConfig` and `getCodecConfig` let subclasses report
 * an existing configuration and supply its bytes. Those bytes are written once, before the first
 * H.264 frame.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

abstract public class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{	
	/**
	 * Cleared after the first frame written, so the configuration bytes are written at most once.
	 */
	protected boolean isFirstPacket = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item) 
	{
		super.init(rtpContext, item);
	}
	
	/**
	 * The base hooks report no configuration and return no bytes, so H.264 must obtain its
	 * configuration from the frame's parameter sets.
	 */
	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}
	
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}
	
	protected void sendPacket(RTPTrack track, RTPPacket currentPacket, boolean forceWrite)
	{
		try {
			int timescale = track.getTimescale();
			
	    	boolean hasCodecConfig = isCodecConfig(track);
	    	boolean timecodeReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			
			// When a frame carries SPS and PPS data, a configuration is built from it and stored
			// on the track, which lets the frame itself be written.
			if (currentPacket.getCodec()==7 && !hasCodecConfig)
			{
				RTPPacketCodecConfigInfo h264CodecConfigInfo = currentPacket.getH264CodecConfigInfo(track);
				if (h264CodecConfigInfo!=null)
				{
					byte[] profileLevelIdBytes = track.getProfileLevelIdBytes();
					track.setCodecConfig(RTPUtils.formatH264CodecConfig(h264CodecConfigInfo.sps, h264CodecConfigInfo.ppss, profileLevelIdBytes));
					hasCodecConfig = true;
				}
			}

			if (!timecodeReady)
            {
        		checkRTCPMissingWarning();       			
            }
			
        	// Hold H.264 video until the codec configuration is known
        	if (!timecodeReady || 
        		(currentPacket.getCodec()==7 && !hasCodecConfig))
        	{
        		// A held-back frame is discarded, not queued, and the caller clears its reference
        		// either way.
        		return;
        	}		        	        	
 
        	// The RTP timestamp of the frame's first fragment is mapped onto the synchronized
        	// timeline with the track's clock rate.
        	long timecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timescale);
				
			// The configuration bytes share the frame's timecode and are written before it, so a
			// reader sees the configuration first.
			if (isFirstPacket)
			{
				if (currentPacket.getCodec()==7)
				{
			        byte[] configBytes = getCodecConfig(track);
			        
			        if (debugLog)
			        {
			        	WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.getChars("",-8 - -19)+(configBytes == null ? Base64.getChars("",36 + 108) : DebugUtils.formatBytes(configBytes)));
			        }
			        
			        if (configBytes != null)
			        {
			        	RTPUtils.writeCodecConfig(track, timecode, configBytes);
			        }
				}

				// This is cleared whatever the codec and whether or not configuration bytes were
				// available.
				isFirstPacket = false;
			}
			
        	if (debugLog)
    		{
    			currentPacket.setDebugLog(true);
    		}
        	
			currentPacket.write(track, timecode, forceWrite);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.toString(49 * 5, "")+e.toString());
            e.printStackTrace();
		}
		
	}
}
