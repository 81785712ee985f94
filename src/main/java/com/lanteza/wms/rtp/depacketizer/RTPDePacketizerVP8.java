/*
 * Rebuilds video frames from the RTP packets of one video track. A frame is built from consecutive
 * packets and ends at a packet with the RTP marker bit set. RTP packets pass receiver statistics,
 * an SSRC check and padding removal, then a sequence-continuity check. A gap discards the partial
 * frame and puts the depacketizer into a waiting state, which ends only at the next marker packet.
 * A complete frame goes to `sendPacket` in the video base class, which holds frames back until
 * RTCP time sync is ready. `startup` sets the initial waiting state from the track and registers
 * the timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider 
{
	/**
	 * Of these flags, only `FLAGS_ISKEY` is tested in this class.
	 */
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;
	
    private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;

	private byte[] configBytes = null;
	private byte[] extraBytes = null;
	
	private Object lock = new Object();	
	/**
	 * Holds the timestamp of the last accepted packet, or -1 before any is accepted;
	 * `getAdjTimecode` reports it.
	 */
	private long keyTimecode = -1;
	/**
	 * The value -1 means no packet has been accepted yet, which skips the continuity check for the
	 * first packet.
	 */
	private long lastSequence = -1;
	/**
	 * While this is true, every packet is discarded; the next packet with the marker bit set ends
	 * the wait, so the first frame kept starts cleanly.
	 */
	private boolean waitingForKeyframe = false;
	private int frameCount = 0;
	private boolean partitionFlag = false;
	private int counter = 0;
	private byte tmp[] = null;
	private RTCPEventHandlerGeneric timecodeHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean enabled = false;
	private long timecode = -1;
	private long timecodeAdj = -1;
	private RTPPacket packet = null;
	/**
	 * Counts out-of-sequence packets since the last in-order one; only an in-order packet resets
	 * it.
	 */
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle throttle = new WMSLoggingThrottle();	
	
    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem item) {
        super.init(rtpContext, item);
        if(debugLog)
            WMSLoggerFactory.getLogger(null).debug(Base64.getChars("",57 * 37));
    }
    
	public boolean canHandle(RTPTrack track) {

		if(track.isVideo())
		{
			String sampleType = track.getSampleType();
			if(sampleType != null && sampleType.toLowerCase().startsWith(Base64.getChars("",13 - 17)))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("",362 / 98)+track.getTrackId()+""+size+Base64.getChars("",33 - 1)+DebugUtils.formatBytesShort(data, offset, NUMBYTES)+"");					
		}

		if (!checkRTCPSSRC(remoteSocketAddress, track, data, offset, size))
        {
            return;
        }

		rtcpHandler.handleRTCPPacket(remoteSocketAddress, track, data, offset, size);
	}

	/**
	 * A packet is created only when none is open, so the frame keeps the timestamp of its first
	 * fragment. It starts as frame type 2 and becomes 1 only if its last packet is flagged as a
	 * key frame.
	 */
	private final void ensurePacket(long timecode)
	{
		if (this.currentPacket==null)
		{
			this.currentPacket = new RTPPacket();
			this.currentPacket.setType(9);
			this.currentPacket.setCodec(8);
			this.currentPacket.setFrameType(2);
			this.currentPacket.setTimecode(timecode);
		}		
	}
	
	/**
	 * Builds a log prefix from the stream name, or fixed text when the track is null, plus the
	 * current time in the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String prefix = "";
		
		Date d = new Date();              
		FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.toString(11 * 27, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		return prefix + (track == null ? Base64.getChars("",107 - 2) : track.getStream().getStreamName()) + Base64.getChars("",49 * 43) + dateFormat.format(d) + Base64.getChars("",32 - 18);   
	}
	
	public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] data, int offset, int size)
	{			
		if(debugLog)
		{
			int NUMBYTES = Math.min(size,16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-50 - -21, "")+track.getTrackId()+""+size+Base64.getChars("",21 - -4)+DebugUtils.formatBytesShort(data, offset, NUMBYTES)+"");					
		}

		
		receiverReportHandler.handleRTPPacket(remoteSocketAddress, track, data, offset, size);
							
		if (!checkRTPSSRC(remoteSocketAddress, track, data, offset, size))
        {
            return;
        }
		
		size = removeRTPPadding(data, offset, size);
				
		// sequence
		this.sequence.handleRTPPacket(track, data, offset, size);

		long timestamp = BufferUtils.byteArrayToLong(data, offset+4, 4);
		this.timestamp.set(timestamp);
		
		setVideoCodecId(track, 8);
		
		try {
            int payloadOffset = skipRTPExtensions(data, offset, size, 12);            
			// Bit 7 of the second RTP header byte is the marker bit. Masking with 1 after the
			// shift gives 0 or 1, even though the byte is signed.
			boolean IsMarker = (((data[offset + 1] >> 7) & 1) == 1);
				    		
            // Only the sequence number and timestamp of the marker packet are kept, so continuity
            // checking resumes from the end of the skipped frame.
            if (waitingForKeyframe)
    		{
    			if (IsMarker)
    			{
    	    		this.keyTimecode = this.timestamp.get();
    	    		this.lastSequence = this.sequence.longValue();
    				waitingForKeyframe = false;
    			}
    			
    			frameCount++;
    			
    			
    			this.currentPacket = null;
    			
    			if (debugLog)
    			{
    				WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.toString(667 / 111, "")+frameCount);   
    			}
    			
    		}
            else
    		{
        		boolean dropFrame = false;
        		
        		long sequenceNumber = this.sequence.longValue();

        		
        		// Example: with last sequence 100, packet 101 passes. Packet 103 is a forward gap
        		// that drops the frame. Packet 99 is a late packet that is ignored.
        		if (this.lastSequence != -1 && this.lastSequence + 1 != sequenceNumber)
        		{
        			outOfOrderCount++;
        			// Once more than 30 out-of-sequence packets have arrived without an in-order
        			// one, even late packets force a resync.
        			if (outOfOrderCount>30)
        			{
        				dropFrame = true;
        				waitingForKeyframe = true;
            			frameCount = 0;
        				
        				if (debugLog)
        				{
        					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.toString(829 / 157, "")+sequenceNumber+FileChunk.toString(22 - 26, "")+this.lastSequence+Base64.getChars("",39 * 55)+outOfOrderCount);            					
        				}        				
        			}
        			else if (sequenceNumber <= this.lastSequence)
        			{
        				if (debugLog)
        				{
        					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.getChars("",99 - 39)+sequenceNumber+FileChunk.toString(-63 - -37, "")+this.lastSequence+Base64.getChars("",86 - 26)+outOfOrderCount);            					
        				}
        				return;
        			}
        			else
        			{
        				// A forward gap means at least one packet is missing, so the open frame
        				// cannot be completed.
        				dropFrame = true;
        				waitingForKeyframe = true;
        				frameCount = 0;
        				
        				if (debugLog)
        				{
        					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.getChars("",49 + 49)+sequenceNumber+FileChunk.toString(119 + 83, "")+this.lastSequence+Base64.getChars("",391 / 121)+outOfOrderCount);            					
        				}        				        				
        			}
        			
        			// Recording the current sequence here makes later continuity checks measure
        			// from this packet.
        			if (dropFrame)
        			{
        				this.currentPacket = null;   
        				this.lastSequence = this.sequence.longValue();
        				
        				return;
        			}
        		}
    			   			    			    			
				// `keyTimecode` follows every accepted packet, not only key frames.
				this.keyTimecode = this.timestamp.get();
        		this.lastSequence = this.sequence.longValue();
        		outOfOrderCount = 0;
        	
                if (payloadOffset < size)
		        {
                 	// The first payload byte is taken as a flags byte and skipped, so the fragment
                 	// below starts after it.
                 	int vp8TemporalScalabilityFlags = data[offset+payloadOffset++];

                 	// Bit 0 of the flags byte marks a key frame.
                 	boolean isKeyFrame = (vp8TemporalScalabilityFlags & FLAGS_ISKEY) == 1;
                 	                	
        			// A packet whose payload is only the flags byte adds no fragment, and in that
        			// case its marker bit does not close the frame.
        			if (payloadOffset<size)
        			{
        				ensurePacket(this.timestamp.get());
        				
        				PacketFragment packet = new PacketFragment(data, offset+payloadOffset, size-(payloadOffset));
                    	currentPacket.addFragment(packet);
                    	
                        // The marker bit closes the frame. Only the last packet's key flag sets
                        // frame type 1, and the packet is cleared even when it is only held back.
                        if(IsMarker)
                        {		                        	
                        	if (currentPacket!=null)
                        	{
                        		if (isKeyFrame)
                        		{
                        			currentPacket.setFrameType(1);
                        		}

                        		sendPacket(track, currentPacket, false);
                        	}
    				        currentPacket = null;
                        }
                     }
             	}
            }
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.getChars("",105 - 66)+ex.toString());
            ex.printStackTrace();
		}
	}

	public void startup(RTPTrack track) {
		// When the track asks to wait for the first end of a frame, output starts only after the
		// first marker packet.
		waitingForKeyframe = track.isWaitForFirstEnd();
		timecodeHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track) {
	}
	
	/**
	 * Returns -1 until a packet has been accepted and RTCP time sync covers its timestamp.
	 */
	public long getAdjTimecode(RTPTrack track) {
		if (keyTimecode != -1 && rtcpHandler.isTimeSyncReady(track, keyTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(keyTimecode, track.getTimescale());
		}
		
		return -1;
	}

}
