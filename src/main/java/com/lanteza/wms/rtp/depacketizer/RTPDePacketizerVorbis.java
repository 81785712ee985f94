/*
 * Turns incoming RTP packets for one audio track into whole packets, by joining each packet's
 * payload into one buffer until a packet with the marker bit set ends it. handleRTPPacket checks
 * the source, strips padding and header extensions, and tracks sequence numbers and 32-bit
 * timestamps. A gap in the sequence, or more than 30 out-of-order packets in a row, makes it drop
 * the partial packet and wait for the next marker packet before it accepts data again. startup
 * registers this object as the timecode source for RTCP time sync, which getAdjTimecode serves
 * from the latest accepted RTP timestamp.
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

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;
	
	/**
	 * Keeps the running sequence number that longValue() reports; each packet passes through it
	 * before any ordering checks.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * The packet being built from fragments; null between frames, and cleared whenever the stream
	 * resynchronises so that a partial frame is never sent.
	 */
	private RTPPacket currentPacket = null;	
	private byte[] setupHeader = null;
	private byte[] commentHeader = null;
	private Object lock = new Object();		
	/**
	 * Timestamp of the most recently accepted packet, or -1 before the first one; getAdjTimecode
	 * converts it for RTCP time sync.
	 */
	private long keyTimecode = -1;
	/**
	 * Sequence value of the last accepted packet, or -1 until one is seen, which turns off the
	 * ordering check for the first packet.
	 */
	private long lastSequenceValue = -1;
	private boolean waitingForSync = false;
	private int packetCount = 0;
    private boolean pendingFlag = false;
    private int reservedCount = 0;
    private byte[] buffer = null;	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Extends the 32-bit RTP timestamp so that values keep rising after the field wraps.
	 */
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	private boolean discarding = false;
	private long previousTimecode = -1L;
	private long syncTimecode = -1;
	private RTPPacket pendingPacket = null;
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	public RTPDePacketizerVorbis()
	{
	}	
	
	public void init(RTPContext appContext, RTPDePacketizerItem dePacketizerItem)
	{		
		super.init(appContext, dePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(945,""));
	}	
	
    public boolean canHandle(RTPTrack track)
    {
    	if (track.isAudio())
    	{
        	String sampleType = track.getSampleType();
        	
        	// Matches an audio track whose sample type, ignoring case, begins with a fixed prefix;
        	// a null sample type is refused.
        	if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.toString(149,"")))
        		return true;
    	}
    	return false;
    }
    
	public void handleRTCPPacket(SocketAddress sender, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int lengthToLog = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(24,"")+track.getTrackId()+"" +length+Base64.getChars("",1431)+DebugUtils.formatBytesShort(data, offset, lengthToLog)+"");			
		}		
		
		// Packets whose SSRC does not match the track are dropped before the RTCP handler sees
		// them.
		if (!checkRTCPSSRC(sender, track, data, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(sender, track, data, offset, length);
	}
			
	private final void startPacket(long timecode)
	{
        // Creates a packet only when none is open, so a multi-packet frame keeps the timestamp of
        // its first fragment.
        if (currentPacket == null)
        {
        	currentPacket = new RTPPacket();
        	currentPacket.setType(8);
        	currentPacket.setCodec(9);
        	currentPacket.setTimecode(timecode);
        }		
	}
	
	public static String logTimeContext(RTPTrack track)
	{
		String rc = "";
		Date dateNow = new Date();
		FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.getChars("",1645),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		// Falls back to a fixed name when there is no track, so the log prefix can still be built.
		String streamName = track == null ? Base64.getChars("",46) : track.getStream().getStreamName();
		String dateStr = dateFormat.format(dateNow);
		rc = streamName+Base64.getChars("",92)+dateStr+Base64.getChars("",2679);		
		return rc;
	}
	
    public void handleRTPPacket(SocketAddress sender, RTPTrack track, byte[] data, int offset, int length)
    {
   		if (debugLog)
		{
			int lengthToLog = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-42,"")+track.getTrackId()+"" +length+Base64.getChars("",93)+DebugUtils.formatBytesShort(data, offset, lengthToLog)+"");			
		}		
    	
    	// The receiver report sees every packet, including ones the SSRC check rejects next.
    	receiverReportHandler.handleRTPPacket(sender, track, data, offset, length);
    	
		if (!checkRTPSSRC(sender, track, data, offset, length))
			return;

		length = removeRTPPadding(data, offset, length);
		
    	sequence.handleRTPPacket(track, data, offset, length);    	    
    	
		// Reads the 32-bit RTP timestamp at bytes 4 to 7 of the header.
		long currentTimecode = BufferUtils.byteArrayToLong(data, offset+4, 4);
		rtpTimestamp.set(currentTimecode);		
		
		setVideoCodecId(track, 8);
    	
    	try
        {
	    	int hdrSize = 12; 	    		    	
	    	
	    	// Starts from the fixed 12-byte header and moves past any extension to find where the
	    	// payload begins.
	    	hdrSize = skipRTPExtensions(data, offset, length, hdrSize);

	    	int ilgth = length;
	    	// The marker bit is the top bit of header byte 1 and marks the last packet of a frame.
	    	int rtpMarker = (data[offset+1] >> 7) & 1;
	    	boolean endOfFrame = rtpMarker==1?true:false;
	    	
	    	// While resyncing, every packet is thrown away; a marker packet only sets the
	    	// baseline, so data is accepted again from the packet after it.
	    	if(waitingForSync)
	    	{
	    		if(endOfFrame)
	    		{
	    			keyTimecode = rtpTimestamp.get();
	    			lastSequenceValue = sequence.longValue();
	    			waitingForSync = false;
	    		}
	    		
	    		packetCount++;
	    		currentPacket = null;
	    		
	    		if (debugLog)
	    			WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.getChars("",187)+packetCount);	    			    		
	    	}
	    	else
	    	{
	    		long sequenceValue = sequence.longValue();
				//allow only 30 out of order in a row after that wait for next key.
	    		if(lastSequenceValue!=-1 && (lastSequenceValue+1)!=sequenceValue)
	    		{
	    			boolean badSeq = false;
	    			
	    			outOfOrderCount++;
	    			
	    			if(outOfOrderCount>30)
	    			{
	    	    		badSeq = true;
	    	    		waitingForSync = true;
	    	    		packetCount = 0;
	    	    		
	    	    		if (debugLog)
	    	    			WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.getChars("",-4)+sequenceValue+Base64.getChars("",649)+lastSequenceValue+Base64.getChars("",1665)+outOfOrderCount);	    	    			    	    		
	    			}
	    			else if(sequenceValue>lastSequenceValue)
	    			{
	    	    		badSeq = true;
	    	    		waitingForSync = true;
	    	    		packetCount = 0;
	    	    		
	    	    		if (debugLog)
	    	    			WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.getChars("",4)+sequenceValue+FileChunk.toString(17,"")+lastSequenceValue+FileChunk.toString(5,"")+outOfOrderCount);	    	    			    	    		
	    			}
	    			else
	    			{
		    			if (debugLog)
		    				WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.getChars("",931)+sequenceValue+Base64.getChars("",-36)+lastSequenceValue+FileChunk.toString(39,"")+outOfOrderCount);
		    			// A late packet is dropped but keeps the baseline, so the expected next
		    			// value does not change.
		    			return;
	    			}
	    			
	    			if(badSeq)
	    			{
	    				currentPacket = null;
	    				// Resets the baseline to the current packet, so the next in-order packet
	    				// after the resync is checked against it.
	    				lastSequenceValue = sequence.longValue();
	    				return;
	    			}
	    		}
	    	
	    		keyTimecode = rtpTimestamp.get();
	    		lastSequenceValue = sequence.longValue();
	    		outOfOrderCount = 0;
	    			    		    				    		    		    		
				int currentOffset = hdrSize;								
				
	    		if(currentOffset<ilgth)
	    		{
	    			// first payload byte is skipped
	    			int vdtRawType = data[offset+currentOffset]; currentOffset++;
	    			
	    			if(currentOffset<ilgth)
	    			{		    	    					
		    			// Starts a packet only when there is payload after the skipped byte; a
		    			// packet with nothing more is accepted but adds nothing.
		    			startPacket(rtpTimestamp.get());
		    			int dataLength = ilgth-currentOffset;
		    			
		    			PacketFragment fragment = new PacketFragment(data,offset+currentOffset,dataLength);		    			
		    			currentPacket.addFragment(fragment);
		    			
		    			if (endOfFrame && currentPacket != null)
		    			{
		    				// Sends the frame on the marker packet and clears it, so the next
		    				// payload starts a new packet with its own timestamp.
		    				sendPacket(track, currentPacket, false);
							currentPacket = null;			    				
		    			}
	    			}
	    		}
	    	}
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.getChars("",29)+e.toString());
	    	e.printStackTrace();
	    }		
    }	    
    
	public void startup(RTPTrack track)
	{
		// When the track asks to wait for the first frame end, data is dropped until the first
		// marker packet.
		waitingForSync = track.isWaitForFirstEnd();
				
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);			
	}

	public void shutdown(RTPTrack track)
	{
		
	}    
	
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been accepted and RTCP sync for that timestamp is ready.
		if (keyTimecode != -1 && rtcpHandler.isTimeSyncReady(track, keyTimecode))
		{
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(keyTimecode, track.getTimescale());
			return adjTimecode;
		}
		return -1;		
	}	
}
