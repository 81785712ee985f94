/*
 * Builds video packets for a screen-capture codec from RTP payloads and writes them to the track
 * once a frame is complete. Each payload starts with a 2-byte header; its first byte carries a
 * break-point flag, a time-sync flag, a 2-bit value used as the frame type, and a 2-bit system
 * code that selects between two codec ids. After the first packet or any sequence gap, data is
 * dropped until a packet with the break-point flag arrives. Fragments collect in pendingPacket
 * until one carries the time-sync flag. The frame is then written with an RTCP-adjusted timestamp,
 * or discarded while RTCP sync is not ready.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private long syncTimecode = -1;
	
	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	
	@SuppressWarnings("unused")
	private boolean waitForFirstEnd = false;
	
	private RTPPacket pendingPacket = null;
	private long lastSequence = -1;
	/**
	 * Starts true so that nothing is assembled before the first break-point packet.
	 */
	private boolean waitingForStart = true;
	
    @Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem entry)
    {
		super.init(rtpContext, entry);

    	if (debugLog)
    		WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 51 * 49));
	}
    
    public boolean canHandle(RTPTrack track)
    {
    	if (!track.isVideo())
    		return false;
    	
    	String sampleType = track.getSampleType();
    	// Only video tracks whose sample type starts with a fixed prefix, compared
    	// case-insensitively, are accepted.
    	if (sampleType == null || !sampleType.toLowerCase().startsWith(Base64.getChars("", 37 * 9)))
    		return false;
    	return true;
    }

    public void handleRTCPPacket(SocketAddress originAddress, RTPTrack track, final byte[] buffer, final int rtpOffset, final int rtpSize)
    {
    	if (debugLog)
    	{
	    	int maxBytes = Math.min(rtpSize, 16);
	    	WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 7 + 3) + track.getTrackId() + "" + rtpSize + FileChunk.toString(52 - 19, "") + DebugUtils.formatBytesShort(buffer, rtpOffset, maxBytes) + "");
    	}
    	
    	if(!checkRTCPSSRC(originAddress, track, buffer, rtpOffset, rtpSize))
    		return;
    	
    	rtcpHandler.handleRTCPPacket(originAddress, track, buffer, rtpOffset, rtpSize);
    }
    
	private final void clearPacket()
	{
		pendingPacket = null;
	}

	/**
	 * Creates the packet only once per frame, so the timecode and frame type come from its first
	 * fragment; system code 0 maps to codec 3 and any other value to codec 6.
	 */
	private final RTPPacket ensurePacket(long timecode, int systemCode, int frameType)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(9);
			pendingPacket.setCodec(systemCode == 0?3:6);
			pendingPacket.setFrameType(frameType);
			pendingPacket.setTimecode(timecode);
		}
		
		return pendingPacket;
	}

    public void handleRTPPacket(SocketAddress originAddress, RTPTrack track, final byte[] buffer, final int rtpOffset, final int rtpSize)
    {
    	if (debugLog)
    	{
	    	int maxBytes = Math.min(rtpSize, 16);
	    	WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", -58 - -15) + track.getTrackId() + "" + rtpSize + Base64.getChars("", 27 * 13) + DebugUtils.formatBytesShort(buffer, rtpOffset, maxBytes) + "");
    	}

    	receiverReportHandler.handleRTPPacket(originAddress, track, buffer, rtpOffset, rtpSize);
    	
    	if(!checkRTPSSRC(originAddress, track, buffer, rtpOffset, rtpSize))
    		return;
    	
    	int packetSize = removeRTPPadding(buffer, rtpOffset, rtpSize);

		sequence.handleRTPPacket(track, buffer, rtpOffset, packetSize);

		long newRtpTimestamp = BufferUtils.byteArrayToLong(buffer, rtpOffset + 4, 4);
		rtpTimestamp .set(newRtpTimestamp);
			    	
    	int timescale = track.getTimescale();

    	try
    	{	   	
			int nalOffset = skipRTPExtensions(buffer, rtpOffset, packetSize, 12);
			
        	int offset = 0;
        	// For a first header byte of 0x62, the break point and time sync are both set,
        	// (0x62>>3)&3 = 0, and (0x62>>1)&3 = 1, so codec 6 is chosen.
        	boolean fBreakPoint = (buffer[rtpOffset + nalOffset + offset]&0x40) == 0x40;
        	boolean timeSyncFlag = (buffer[rtpOffset + nalOffset + offset]&0x20) == 0x20;
        	int nReserved = (buffer[rtpOffset + nalOffset + offset] >> 3) &0x03;
        	int nSystemCode = (buffer[rtpOffset + nalOffset + offset] >> 1) &0x03;
        	// The second header byte is skipped without being read.
        	offset += 2;
        	
        	setVideoCodecId(track, nSystemCode==0?3:6);
        	
        	// The first packet, or any sequence number that is not exactly one past the last,
        	// forces a wait for a break point.
        	if (lastSequence==-1 || (lastSequence + 1) != sequence.longValue())
        	{
        		waitingForStart = true;
        	}

        	if (waitingForStart)
        	{
        		//Skip. 
        		//if eof/fBreakPoint then we can start again.
        		if (fBreakPoint)
        		{
        			waitingForStart = false;
        		}
        	}
        	
        	if (waitingForStart)
        	{
        		// Dropping a packet also discards any partly built frame.
        		clearPacket();        			
        	}
        	else
        	{
	        	RTPPacket packet = ensurePacket(rtpTimestamp.get(), nSystemCode, nReserved);
	        	
	        	PacketFragment fragment = new PacketFragment(buffer, rtpOffset + nalOffset + offset, packetSize - (nalOffset + offset));
	        	packet.addFragment(fragment);
	        	
	        	// The time-sync flag marks the final fragment of a frame.
	        	if (packet!=null && timeSyncFlag)
	        	{
	
	        		boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
	        		
	        		// Without RTCP sync the whole frame is lost and a missing-RTCP warning is
	        		// checked.
	        		if (!timeSyncReady)
					{
	        			clearPacket();
	        			
	        			if (!timeSyncReady)
	        				checkRTCPMissingWarning();
					}
	        		else
	        		{
	        			long adjRtpTimestamp = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timescale);
	
		    		   	if (debugLog)
		    		   		packet.setDebugLog(true);
		    		   	
		    		   	// Writes the frame at the converted timestamp of this final packet, not
		    		   	// the timecode stored at creation.
		    		   	packet.write(track, adjRtpTimestamp);
		    		   	// reset the current pending packet
		    		   	clearPacket();
	        		}
	        	}
	        }

			// Recorded even for dropped packets, so that a run without gaps can resume on the next
			// break point.
			lastSequence = sequence.longValue();
		}
		catch(Exception e)
		{
			// After an exception lastSequence is not updated, so the next packet is treated as a
			// gap and waits for a break point.
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(41 * 21, "")+e.toString());
		}
	}

    public void startup(RTPTrack track)
    {
    	waitForFirstEnd = track.isWaitForFirstEnd();
    	rtcpListener.setTimecodeProvider(this);
    	rtcpHandler.addEventListener(rtcpListener);
    	
    	setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);    	
    }
    
	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode == -1)
			return -1;
		if (rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
			
		return -1;
	}
}
