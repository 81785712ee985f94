/*
 * Rebuilds audio frames from the RTP packets of one audio track. RTCP goes through an SSRC check
 * to the shared RTCP handler. Each accepted RTP packet loses its padding, updates the sequence and
 * extended timestamp, and becomes one outgoing packet. That packet takes the RTP timestamp and
 * holds the payload minus the header, extensions and some trailing filler bytes. It is written
 * only when RTCP time sync is ready for its timestamp. `startup` registers the timecode provider
 * that `getAdjTimecode` serves.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider {
    private RTCPEventHandlerGeneric timecodeHandler = new RTCPEventHandlerGeneric();
    private RTPSequence sequence = new RTPSequence();
    private long timecode = -1;
    private RolloverLong timestamp = new RolloverLong(32);
	private RTPPacket currentPacket = null;
    private int fragmentCount = 0;
    /**
     * Clearing this after the first warning means the sample-rate warning is logged at most once
     * per instance.
     */
    private boolean sampleRateWarnPending = true;

    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem item) {
        super.init(rtpContext,item);
        if(debugLog)
            WMSLoggerFactory.getLogger(null).debug(Base64.getChars("",45 * 25));
    }

	public boolean canHandle(RTPTrack track) {

		if(track.isAudio())
		{
			String samplerType = track.getSampleType();
			// Only audio tracks whose sample type starts with the expected prefix, ignoring case,
			// are accepted; a null sample type is rejected.
			if(samplerType != null && samplerType.toLowerCase().startsWith(Base64.getChars("",19 - 29)))
			{
				return true;
			}
		}
		
		return false;
	}	

	public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] data, int offset, int size)
	{
		if(debugLog)
		{
			int NUMBYTES = Math.min(size,16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(71 - 62, "")+track.getTrackId()+""+size+FileChunk.toString(55 + 109, "")+DebugUtils.formatBytesShort(data, offset, NUMBYTES)+"");
		}

		if (!checkRTCPSSRC(remoteSocketAddress, track, data, offset, size))
        {
            return;
        }

		rtcpHandler.handleRTCPPacket(remoteSocketAddress, track, data, offset, size);
	}
	
	public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] data, int offset, int size)
	{
		if(debugLog)
		{
			int NUMBYTES = Math.min(size,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("",451 / 88)+track.getTrackId()+""+size+FileChunk.toString(205 / 59, "")+DebugUtils.formatBytesShort(data, offset, NUMBYTES)+"");
		}

		receiverReportHandler.handleRTPPacket(remoteSocketAddress, track, data, offset, size);
							
		if (!checkRTPSSRC(remoteSocketAddress, track, data, offset, size))
        {
            return;
        }
		
		// The returned size excludes RTP padding, and every offset and length below depends on it.
		size = removeRTPPadding(data, offset, size);
				
		// sequence
		this.sequence.handleRTPPacket(track, data, offset, size);

		long timestamp = BufferUtils.byteArrayToLong(data, offset+4, 4);

		this.timestamp.set(timestamp);
		
		int timescale = track.getTimescale();
		int channels = track.getChannelCount();
		
		setAudioCodecId(track, 11);
				
		try {
            // 12 is the fixed RTP header size; the result is the payload start relative to
            // `offset`.
            int payloadOffset = skipRTPExtensions(data, offset, size, 12);

            int extraOffset = 0;
			
			// `currentPacket` is cleared at the end of each successful call, so normally every RTP
			// packet starts a new outgoing packet.
			if (currentPacket==null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(11);
				// The frame type grows with the channel count: 1 channel gives 2 and 2 channels
				// give 3.
				int frameType = 2 + (channels-1);
				// A clock rate other than 16000 is still processed; it only triggers the one-time
				// warning.
				if (timescale!=16000 && sampleRateWarnPending)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.getChars("",88 - 81));
					sampleRateWarnPending = false;
				}
				
				currentPacket.setFrameType(frameType);
				currentPacket.setTimecode(this.timestamp.get());
			}

			// Count trailing 0xFF padding bytes, stopping after a 0x7F byte
			int trailingByteCount = 0;
			// At most the last two bytes are checked. Each 0xFF is counted, and a 0x7F is counted
			// and ends the scan. For a payload ending in 0x7F 0xFF, the last byte adds 1 and the
			// 0x7F before it adds 1, so 2 bytes are trimmed.
			for(int i=1;i<3 && (data[offset+size-i] == (byte) 0xFF || data[offset+size-i] == (byte)0x7F);i++)
			{
				trailingByteCount++;
				if (data[offset+size-i] == (byte)0x7F)
					break;
			}

			// The fragment covers only the payload, without the header, extensions or the counted
			// trailing bytes.
			PacketFragment packetFragment = new PacketFragment(data, offset+payloadOffset+extraOffset, size-(payloadOffset+extraOffset+trailingByteCount));
			currentPacket.addFragment(packetFragment);
			fragmentCount++;
		

            boolean timecodeReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
        	
        	// Without RTCP time sync the packet is discarded after a possible missing-RTCP
        	// warning; it is never queued for later.
        	if (!timecodeReady)
            {
        		if (!timecodeReady)
        		{
        			checkRTCPMissingWarning();
        		}       			
            }
        	else
        	{
				// The raw timestamp is mapped onto the synchronized timeline using the track's
				// clock rate.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(this.timestamp.get(), timescale);
				if (debugLog)
				{
					currentPacket.setDebugLog(true);
				}
				currentPacket.write(track, adjTimecode);
        	}

            // The reset happens whether or not the packet was written, so nothing is carried into
            // the next RTP packet.
            currentPacket = null;
            fragmentCount = 0;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(111 + 8, "")+ex.toString());
		}
	}

	public void startup(RTPTrack track) {
		
        timecodeHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(timecodeHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
        
	}
	
	public void shutdown(RTPTrack track) {
	}
	
	public long getAdjTimecode(RTPTrack track) {
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		}
		
		return -1;
	}
	
}
