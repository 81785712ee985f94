/*
 * Turns incoming H.264 RTP packets into video packets where each NAL unit carries a 4-byte
 * big-endian length prefix. handleRTPPacket drops packets from an unexpected SSRC, strips padding,
 * and records the sequence number and the 32-bit RTP timestamp. When the timestamp changes and the
 * sequence has moved forward, the pending packet is closed and passed to sendPacket. Payloads are
 * either appended whole, when convertStartCodes is set, or split by NAL unit type: single units,
 * STAP-A aggregates and FU-A fragments, whose length is written back later by flushFragmentHeader.
 * A sequence gap discards data until a new timestamp begins, and sendPacket holds back one packet
 * so that a later, lower timecode can correct it.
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

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * NAL unit type values for the packetization modes of RFC 3984; the code compares them against
	 * the low five bits of the first payload byte.
	 */
	static final int STAP_A = 24;
	static final int STAP_B = 25;
	static final int MTAP16 = 26;
	static final int MTAP24 = 27;
	static final int FU_A = 28;
	static final int FU_B = 29;	
	/**
	 * An FU-A payload starts with two bytes, the FU indicator and the FU header, and both are
	 * stripped from the copied data.
	 */
	private static final int FUA_HEADER_LEN = 2;

    private RTPSequence sequence = new RTPSequence();
    private RTPPacket pendingPacket = null;
    @SuppressWarnings("unused")
	private byte[] pendingBytes = null;
    @SuppressWarnings("unused")
	private byte[] savedBytes = null;
    @SuppressWarnings("unused")
    private Object lock = new Object();
    /**
     * RTP timestamp of the last accepted packet, used by getAdjTimecode; it stays -1 until a
     * packet is accepted.
     */
    private long syncTimecode = -1;
    /**
     * Extended sequence number of the last accepted or resynced packet; -1 turns off the gap check
     * for the first packet.
     */
    private long lastSequence = -1;
    /**
     * While true, packets are dropped until the first packet of a new timestamp arrives.
     */
    private boolean waitForFirstEnd = false;
    private int skippedCount = 0;
    @SuppressWarnings("unused")
	private boolean pendingFlag = false;
    /**
     * Running length of the FU-A NAL unit being assembled, counting its rebuilt header byte.
     */
    private int fragmentSize = 0;
    /**
     * Five-byte buffer that is already in the pending packet: byte 4 holds the rebuilt NAL header,
     * and bytes 0 to 3 receive fragmentSize at flush time.
     */
    private byte[] fragmentHeader = null;
    private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
    private RolloverLong rtpTimestamp = new RolloverLong(32);
    /**
     * Latches to true once the track reports codec config, so later calls skip the track query.
     */
    private boolean codecConfigFound = false;
    
    /**
     * Timecode of the last packet handed to the superclass, used to damp timecodes that jump
     * backwards.
     */
    private long previousTimecode = -1;
    /**
     * RTP timestamp of the frame under assembly; a different value starts a new frame.
     */
    private long lastTimestamp = -1;
    /**
     * Packet held back by sendPacket until the next packet arrives.
     */
    private RTPPacket lastPacket = null;
    /**
     * Count of consecutive out-of-order packets; it is reset whenever a packet is accepted.
     */
    private int gapCount = 0;
    
    private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
    
    /**
     * When true, payloads are copied unparsed, and sendPacket rewrites start codes into lengths.
     */
    private boolean convertStartCodes = false;
    
    @Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem entry)
	{
		super.init(rtpContext, entry);
    	
    	// Reads a boolean property, with the field's current value of false as the default.
    	convertStartCodes = properties.getPropertyBoolean(Base64.getChars("", 44 + 21), convertStartCodes);
    	
    	if (debugLog)
    		WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 31 * 63));
    }

    public boolean canHandle(RTPTrack track)
    {
    	return track.isVideo();
    }
    
    public void handleRTCPPacket(SocketAddress originAddress, RTPTrack track, final byte[] buffer, final int rtpOffset, final int rtpSize)
    {
    	if (debugLog)
    	{
	    	int maxBytes = Math.min(rtpSize, 16);
	    	WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 1082 / 161) + track.getTrackId() + "" + rtpSize + FileChunk.toString(51 * 47, "") + DebugUtils.formatBytesShort(buffer, rtpOffset, maxBytes) + "");
    	}
    	
    	// RTCP from an unexpected SSRC never reaches the RTCP handler.
    	if(!checkRTCPSSRC(originAddress, track, buffer, rtpOffset, rtpSize))
    		return;
    	
    	rtcpHandler.handleRTCPPacket(originAddress, track, buffer, rtpOffset, rtpSize);
    }
    
    @Override
    protected boolean isCodecConfig(RTPTrack track)
    {
    	if(!codecConfigFound)
    	{
    		codecConfigFound = track.isCodecConfig();
    	}
    	return codecConfigFound;
    }
    
    @Override
    protected byte[] getCodecConfig(RTPTrack track)
    {
    	return track.getCodecConfig();
    }
    
	// write the accumulated size into the pending AVCC length header and reset it
	private final void flushFragmentHeader()
	{
		// Writes the length big-endian, so a fragmentSize of 1400 becomes 00 00 05 78. When no
		// FU-A is open, the method only resets the state.
		if (fragmentHeader != null)
		{
			fragmentHeader[0] = (byte) ((fragmentSize >> 24) & 0xFF);
			fragmentHeader[1] = (byte) ((fragmentSize >> 16) & 0xFF);
			fragmentHeader[2] = (byte) ((fragmentSize >> 8) & 0xFF);
			fragmentHeader[3] = (byte) (fragmentSize & 0xFF);
		}

		// Clearing the buffer keeps the next flush from overwriting a header that is already
		// closed.
		fragmentHeader = null;
		fragmentSize = 0;
	}

	// start a new packet
	private final void createPacket(long timecode)
	{
		// Every NAL unit of one timestamp goes into the same packet, which stamps the fixed type,
		// codec and frame-type values and the frame's timecode once.
		if (pendingPacket == null)
		{
			int frameType = 1;
			pendingPacket = new RTPPacket();
			pendingPacket.setType(9);
			pendingPacket.setCodec(7);
			pendingPacket.setFrameType(frameType);
			pendingPacket.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a log prefix from the stream name, or from a fixed label when track is null, followed
	 * by the current time in the default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String ts = "";
		
		Date d = new Date();
		FastDateFormat hhmmss = FastDateFormat.getInstance(Base64.getChars("", -35 - 47), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		ts = ((track==null) ? Base64.getChars("", 37 * 25) : track.getStream().getStreamName()) + Base64.getChars("", 59 * 55) +  hhmmss.format(d) + Base64.getChars("", 113 + 44) ;
	
		return ts;
	}

	public void handleRTPPacket(SocketAddress originAddress, RTPTrack track, final byte[] buffer, final int rtpOffset, final int rtpSize)
    {
    	if (debugLog)
    	{
	    	int maxBytes = Math.min(rtpSize, 16);
	    	WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(96 + 121, "") + track.getTrackId() + "" + rtpSize + Base64.getChars("", 41 - 2) + DebugUtils.formatBytesShort(buffer, rtpOffset, maxBytes) + "");
    	}

		// The receiver report handler sees every packet, including those rejected by the SSRC
		// check.
		receiverReportHandler.handleRTPPacket(originAddress, track, buffer, rtpOffset, rtpSize);
    	
    	if(!checkRTPSSRC(originAddress, track, buffer, rtpOffset, rtpSize))
    		return;
    	
    	// From here on packetSize excludes trailing RTP padding.
    	int packetSize = removeRTPPadding(buffer, rtpOffset, rtpSize);
    	
		sequence.handleRTPPacket(track, buffer, rtpOffset, packetSize);
		// The RTP timestamp sits in bytes 4 to 7 of the fixed header.
		long newRtpTimestamp = BufferUtils.byteArrayToLong(buffer, rtpOffset + 4, 4);
		rtpTimestamp .set(newRtpTimestamp);

		setVideoCodecId(track, 7);
		
		try
		{
			@SuppressWarnings("unused")
			boolean markerBit = ((buffer[rtpOffset + 1] >> 7) & 0x01) == 1;
			
			// a new timecode sends the pending packet
    		boolean newstuff = false;
    		
    		// The frame is closed only when the timestamp differs and the sequence has advanced,
    		// so a late packet from an older frame does not close the current one. newstuff
    		// becomes true only if an earlier timestamp existed.
    		if (rtpTimestamp.get() != lastTimestamp && sequence.longValue() > lastSequence)
    		{    
    			if (pendingPacket != null)
    			{
    				flushFragmentHeader();
    				sendPacket(track, pendingPacket, false);
    			}
    			pendingPacket = null;
    			
    			if (lastTimestamp >= 0)
    				newstuff = true;
    			lastTimestamp = rtpTimestamp.get();
    		}
			
			// 12 is the fixed RTP header size, and nalOffset is relative to rtpOffset.
			int nalOffset = skipRTPExtensions(buffer, rtpOffset, packetSize, 12);
			
			// work on the initial frame after a sequence problem
			if (waitForFirstEnd)
			{
				// Resuming is allowed only on the first packet of a new timestamp. lastSequence is
				// then set to one below the current value so that the gap check below passes.
				if (!newstuff)	// not first in TS
				{
					skippedCount++;
					pendingPacket = null;
					if (debugLog) WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.getChars("", 183 / 34) + skippedCount);
					return;
				}
				syncTimecode = rtpTimestamp.get();
				lastSequence = sequence.longValue() - 1;
				waitForFirstEnd = false;
			}

	    	long hostSequenceNumber = sequence.longValue();

			// Take lastSequence 100 as an example. Packet 103 triggers a resync and discards the
			// frame. Packet 99 is dropped and only raises gapCount, until more than 30 such drops
			// force a resync.
			if (lastSequence != -1 && (lastSequence + 1) != hostSequenceNumber)
			{
				// we just lost data
				gapCount++;
				if (gapCount > 30)
				{
					waitForFirstEnd = true;
					skippedCount = 0;
					if(debugLog) WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.toString(68 + 25, "")   + hostSequenceNumber + FileChunk.toString(21 + 124, "") + lastSequence + FileChunk.toString(358 / 109, "") + gapCount);
				}
				else if (hostSequenceNumber > lastSequence)	// only if new
				{
					waitForFirstEnd = true;
					skippedCount = 0;
					if(debugLog) WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.toString(546 / 97, "")   + hostSequenceNumber + Base64.getChars("", -15 - -24) + lastSequence + FileChunk.toString(-59 - 55, "") + gapCount);
				}
				else
				{
					if(debugLog) WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.getChars("", 40 + 1) + hostSequenceNumber + Base64.getChars("", 45 - -11) + lastSequence + Base64.getChars("", 35 - -58) + gapCount);
					return;
				}
				// Both resync branches throw away the partial frame and record the current
				// sequence, so the next in-order packet is not seen as another gap.
				if (waitForFirstEnd)
				{
					pendingPacket = null;
					lastSequence = sequence.longValue();
					return;
				}
			}

			syncTimecode = rtpTimestamp.get();
			lastSequence = sequence.longValue();
			gapCount=0;
			
			// more data than just the RTP header
			if (nalOffset < packetSize)
			{
				// ready to use the entire payload
				if (convertStartCodes)
				{
		    		// In raw mode the whole payload is appended unchanged, and lengths are
		    		// produced when the packet is sent.
		    		createPacket(rtpTimestamp.get());
		    		PacketFragment fragment = new PacketFragment(buffer, rtpOffset + nalOffset, packetSize - nalOffset);
					pendingPacket.addFragment(fragment);
				}
				else
				{
					// need to deal with nal headers
					// process as many as there are
					int nalUnitType = buffer[rtpOffset + nalOffset + 0] & 0x1F;	// pull type from payload
					
					// Type 30 is treated as a 12-byte prefix, and the type is read again from the
					// byte that follows it.
					if (nalUnitType == 30)
					{
						nalOffset=nalOffset+12;
						nalUnitType = buffer[rtpOffset + nalOffset + 0] & 0x1F;
					}
					
					// Each single NAL unit gets its own 4-byte length, so 500 bytes become 00 00
					// 01 F4. The flush first closes any open FU-A so that its length lands in its
					// own header.
					if (nalUnitType >= 0 && nalUnitType <= 23)
					{	
						// single NAL unit
						int partialSize = packetSize - nalOffset;

	    				if(debugLog) WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 23 * 21) + rtpTimestamp.get() + Base64.getChars("", 110 - 109) + partialSize);
	    					
						if (partialSize > 0)
						{
				    		createPacket(rtpTimestamp.get());
							// terminate anything that might have been going on before
							flushFragmentHeader();
								
							// build a proper header before the data itself
							byte[] bs = new byte[4];
							bs[0] = (byte) ((partialSize >> 24) & 0xFF);
							bs[1] = (byte) ((partialSize >> 16) & 0xFF);
							bs[2] = (byte) ((partialSize >> 8) & 0xFF);
							bs[3] = (byte) (partialSize & 0xFF);
							PacketFragment startfragment = new PacketFragment(bs, 0, bs.length);
							pendingPacket.addFragment(startfragment);
							PacketFragment fragment = new PacketFragment(buffer, rtpOffset + nalOffset, packetSize - nalOffset);
							pendingPacket.addFragment(fragment);							
						}
					}
					else if (nalUnitType == STAP_A)
					{
						// STAP-A can have multiple packets inside a single NAL unit
						if(debugLog) WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-2 - 30, "") + rtpTimestamp.get());
						// availableBytes excludes the one-byte STAP-A header, presentByte points
						// at the first 2-byte size field, and packetCount is the offset into the
						// aggregate.
						int availableBytes = (packetSize - nalOffset) - 1;
						int presentByte = rtpOffset + nalOffset + 1;
						
						int packetCount = 0;
						do 
						{
							// The loop stops if fewer than two bytes remain for a size field.
							if ((availableBytes - packetCount) < 2)
								break;

							int partialSize = BufferUtils.byteArrayToInt(buffer, presentByte + packetCount, 2);
							if (partialSize == 0)
								break;
							packetCount+=2;
							// With availableBytes 30 and unit sizes 10 and 16, the offsets go 0 to
							// 2 to 12 to 14 to 30, and the loop then ends. A unit that does not
							// fit is not added.
							if (partialSize > 0 && partialSize <= (availableBytes - packetCount))
							{
								int nalUnitSubType = buffer[presentByte + packetCount] & 0x1F;
								
								if(debugLog) WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 52 - -54) + rtpTimestamp.get() + Base64.getChars("", 14 + 56) + partialSize);
								
								// only single NAL unit types, except type 14
								if (nalUnitSubType >= 1 && nalUnitSubType <= 23 && nalUnitSubType != 14)
								{
						    		createPacket(rtpTimestamp.get());
						    		
									// terminate anything that might have been going on before
									flushFragmentHeader();									
										
									// build a proper header before the data itself
									byte[] bs = new byte[4];
									bs[0] = (byte) ((partialSize >> 24) & 0xFF);
									bs[1] = (byte) ((partialSize >> 16) & 0xFF);
									bs[2] = (byte) ((partialSize >> 8) & 0xFF);
									bs[3] = (byte) (partialSize & 0xFF);
									PacketFragment startfragment = new PacketFragment(bs, 0, bs.length);
									pendingPacket.addFragment(startfragment);
		
									PacketFragment newchunk = new PacketFragment(buffer, (presentByte + packetCount), partialSize);
									pendingPacket.addFragment(newchunk);
								}
							}
							
							packetCount += partialSize;
						}
						while (packetCount < availableBytes);
							
					}
					else if (nalUnitType == FU_A)
						{
						// At least the FU header byte must follow the FU indicator.
						if ((nalOffset + 1) < packetSize)
						{
							// The start bit is the top bit of the FU header.
							boolean startBit = ((buffer[rtpOffset + nalOffset + 1] >> 7) & 0x01) == 1;
			    			if(debugLog) WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", -4 - -22) + rtpTimestamp.get() + Base64.getChars("", 34 + 36) + startBit);
			    			
			    			createPacket(rtpTimestamp.get());
						
							// at the beginngin of a fragmented set
		    				if (startBit)
		    				{
			    				// clear out previous fragment header storage
		    					flushFragmentHeader();
		    					
		    					// pull the remaining nal bits for type data
								int potentialHeader = (buffer[rtpOffset + nalOffset + 0] & 0xFF);
								// The rebuilt NAL header takes the F and NRI bits (mask 0xE0) from
								// the FU indicator and the type from the FU header, so 0x7C with
								// 0x85 gives 0x65.
								int fragmentType = (buffer[rtpOffset + nalOffset + 1] & 0xFF) & 0x1F;
								
								//	get nal reference bits
								potentialHeader = potentialHeader & 0xE0;
								
								//	build fragment type
								int fragmentNalHeader = potentialHeader | fragmentType;
								
		    					// allocate space for the new header storage
		    					fragmentHeader = new byte[4 + 1];
		    					
		    					// save initial size of the packet fragment
		    					fragmentSize = packetSize - nalOffset - FUA_HEADER_LEN + 1;
		    		
		    					// store the fragment header
		    					fragmentHeader[4] = (byte) (fragmentNalHeader & 0xFF);
		    					
		    					// This header fragment goes in first, and its length bytes are
		    					// filled in by flushFragmentHeader when the next NAL unit or
		    					// timestamp closes it. The initial size is the payload minus 2
		    					// plus 1, so 1400 gives 1399.
		    					PacketFragment newchunk = new PacketFragment(fragmentHeader, 0, fragmentHeader.length);
								pendingPacket.addFragment(newchunk);
		    				}
		    				else
		    					// middle of a fragment, just add the size
		    					fragmentSize += packetSize - nalOffset - FUA_HEADER_LEN;
		    				
		    				// add the nal + data
		    				PacketFragment nextchunk = new PacketFragment(buffer, rtpOffset + nalOffset + FUA_HEADER_LEN, packetSize - nalOffset - FUA_HEADER_LEN);
		    				pendingPacket.addFragment(nextchunk);
						}
					}
					else if (nalUnitType == STAP_B)
					{
						// For STAP-B, MTAP16, MTAP24 and FU-B only a throttled warning is logged,
						// and the payload is dropped.
						if (logThrottle.doLog()) WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.getChars("", 59 - -41));
					}
					else if (nalUnitType == MTAP16)
					{
						if (logThrottle.doLog()) WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.getChars("", 552 / 111));
					}
					else if (nalUnitType == MTAP24)
					{
						if (logThrottle.doLog()) WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.toString(908 / 236, ""));
					}
					else if (nalUnitType == FU_B)
					{
						if (logThrottle.doLog()) WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.getChars("", 85 + 21));
					}
				}
			}
		}
		catch(Exception e)
		{
			// An exception ends processing of this packet, and the sequence and frame state stay
			// as they were at that point.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.toString(450 / 87, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Must run before packets arrive, so that this object serves as the RTCP listener's timecode
	 * provider.
	 */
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

	/**
	 * Returns -1 until a packet has been accepted and RTCP time sync is ready for its timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode == -1)
			return -1;
		if (rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		return -1;
	}
	
	/**
	 * Delays by one packet: each call sends the previously held packet and holds the new one. If
	 * the new timecode is lower, say held 9000, next 6000 and previous 3000, the held packet is
	 * sent with (3000+6000)/2 = 4500. Its offset becomes the converted 9000 minus the converted
	 * 4500, which keeps its presentation time.
	 */
	@Override
	protected void sendPacket(RTPTrack track, RTPPacket nextPacket, boolean lastPacket )
	{
		if (convertStartCodes)
		{
			nextPacket.h264StartCodesToLengths();
		}
	
		RTPPacket sendPacket = null;
		
		if (this.lastPacket !=null)
		{
			sendPacket = this.lastPacket;
			
			long sendTimecode = sendPacket.getTimecode();
			long nextTimecode = nextPacket.getTimecode();
			
			//Check if the timestamp is flopping and correct before sending.
			if (nextTimecode<sendTimecode)
			{
				long oldTimecodeAdj = sendTimecode;
				long newTimecodeAdj = nextTimecode;
				if (previousTimecode != -1)
				{
					newTimecodeAdj = (previousTimecode+nextTimecode)/2;//Try to dampen effect of badly behaved encoder flip flopping around.
				}
				
				int timescale = track.getTimescale();
				long newTimecodeCook = rtcpHandler.convertTimeSyncTimecode(newTimecodeAdj, timescale);
				long oldTimecodeCook = rtcpHandler.convertTimeSyncTimecode(oldTimecodeAdj, timescale);

				sendPacket.setTimecode(newTimecodeAdj);
				sendPacket.setTimeoffset(oldTimecodeCook-newTimecodeCook);
			}
		
			this.lastPacket = nextPacket;
		}
		else
		{
			this.lastPacket = nextPacket;
			//Save off packet until we get another.
			//When we get another preferably with most out of sequence 
			//timecode we can use its new timecode to send packet with
			//instead of one we may never get again, which means lost frame.
		}
		
		// The first call sends nothing because there is no held packet yet.
		if (sendPacket!=null)
		{
			previousTimecode =sendPacket.getTimecode();
			super.sendPacket(track, sendPacket, lastPacket);
		}
	}
		
}
