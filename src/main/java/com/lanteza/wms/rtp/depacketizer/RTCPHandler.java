/*
 * Parses incoming RTCP compound packets for one RTP track and keeps the mapping between RTP
 * timestamps and milliseconds used to align audio and video. It can also answer each datagram with
 * a receiver report. handleRTCPPacket walks every RTCP packet in the buffer: sender reports set
 * the sync anchor, and SDES chunks become name/value maps passed to registered IRTCPEventNotify
 * listeners. Depacketizers call isTimeSyncReady before convertTimeSyncTimecode, because the
 * conversion relies on the anchor fields having been set. The methods that touch the sync state
 * are synchronized on this handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler {
		
	public static final int RTCPPACKETTYPE_SR	= 200;
	/*
	 * Sender Report (SR)
	 */
	
	public static final int RTCPPACKETTYPE_SDES	= 202;
	/* 
	 * Source Description (SDES)
	 */
	
	private long syncTimestamp = -1;
	/**
	 * Paired with syncTimestamp, this is the RTP timestamp that matches that millisecond value.
	 * syncTimestamp stays -1 until an anchor is set.
	 */
	private long syncTimecode = -1;
	
	/**
	 * syncTimecode converted to milliseconds. The value -1 means not yet computed, and
	 * convertTimeSyncTimecode fills it on its first call after each anchor change.
	 */
	private long syncOffset = -1;
	
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	
	/**
	 * Time of the first isTimeSyncReady call that found no anchor, used to measure how long the
	 * handler has waited for a sender report.
	 */
	private long syncWaitStart = -1;
	/**
	 * Smallest media timecode passed to isTimeSyncReady so far; it is the base handed to the
	 * RTP-timecode fallback.
	 */
	private long minTimecode = -1;
	private long lastTimecode = -1;
	private long lastRtcpTime = -1;
	
	private RTPTrack rtpTrack = null;
	
	/**
	 * Holds the RTP timestamp from the most recent sender report, and its get() value becomes
	 * syncTimecode.
	 */
	private RolloverLong rtcpTimestamp = new RolloverLong(32);

	class RTCPTests
	{
		long first = 0;
		long second = 0;
		public RTCPTests(long first, long second) {
			this.first = first;
			this.second = second;
		}
	}
	
	/**
	 * Lets only the first receiver report be logged at info level.
	 */
	private boolean firstResponse = true;
	
	/**
	 * Set on the first RTCP packet: true unless the track's RTP port is multicast, then
	 * overridable by a depacketizer property. noReceiverReport, also read from properties, leaves
	 * out the report block but the 8-byte header is still sent.
	 */
	private boolean sendRTCPRR = false;
	private boolean noReceiverReport = false;
	private IRTPDePacketizer dePacketizer = null;
	
	public RTCPHandler(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
		// Random local SSRC for outgoing reports; only 4 bytes of it are written into each packet.
		this.ssrc = new Random(System.currentTimeMillis()).nextLong();
	}
	
	private boolean warnZeroRate = true;
	
	private long ssrc = 0;
	
	/**
	 * Builds a receiver report (packet type 201) with this handler's SSRC and at most one report
	 * block, filled in by the depacketizer's receiver report handler. It sends the report through
	 * the track's RTCP port to the address the RTCP packet came from. senderTimestamp is the
	 * middle 32 bits of the sender report's NTP time, or -1 when the datagram had none.
	 */
	private final void sendRTCPResponse(SocketAddress address, RTPTrack rtpTrack, byte[] buffer, int offset, int length, long senderTimestamp)
	{
		try
		{
			// Receiver Report (PT=201) carrying our SSRC; one report block is appended when available
			
			long senderSSRC = 0;
			// The sender's SSRC sits in bytes 4 to 7 of the incoming packet and is used only in
			// the first-response log line.
			if (length >= 8)
				senderSSRC = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
						
			RTPPort rtpPort = rtpTrack.getRTCPPort();
			
			// 32 bytes hold the 8-byte header plus exactly one 24-byte report block.
			int packetLength = 32;
			
			byte rrPacket[] = new byte[packetLength];

			// Default header with no report block: version 2, count 0, type 201, length 1 (two
			// 32-bit words, 8 bytes).
			rrPacket[0] = (byte) 0x80;
			rrPacket[1] = (byte) 0xc9;
			rrPacket[2] = (byte) 0x0;
			rrPacket[3] = (byte) 0x1;
			
			BufferUtils.longToByteArray(ssrc, rrPacket, 4, 4);
		
			int pos = 8;
			int rc = 0;
			if (!noReceiverReport && dePacketizer != null)
			{
				RTPReceiverReportHandler rtpReceiverReportHandler = dePacketizer.getReceiverReportHandler();
				if (rtpReceiverReportHandler != null)
				{
					if (rtpReceiverReportHandler.fillInRTCP(rrPacket, pos, senderTimestamp))
						rc++;
				}
			}
			
			// With rc = 1, length32 is 7, meaning eight words or 32 bytes, and pos advances from 8
			// to 32 so the whole buffer is sent.
			if (rc > 0)
			{
				rrPacket[0] = (byte) (0x80 | (rc & 0x1f));				
				rrPacket[1] = (byte) 0xc9;
				// length in 32-bit words minus one
				int length32 = (1 + rc * 6);
				rrPacket[2] = (byte) ((length32 >>> 8) & 0xff); 
				rrPacket[3] = (byte) (length32 & 0xff);
				pos += (rc * 24);
			}
			else
			{
				rrPacket[0] = (byte) (0x80 | (rc & 0x1f));				
				rrPacket[1] = (byte) 0xc9;
				rrPacket[2] = (byte) 0x0; 
				rrPacket[3] = (byte) 0x1;
			}
									
			if (firstResponse)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(FileChunk.toString(43 * 55, "") + senderSSRC + "" + (rtpPort == null ? 0 : rtpPort.getInPort()) + "" + address + "");
				firstResponse = false;
			}
						
			// pos bytes are sent: 8 without a report block, 32 with one. Nothing is sent if the
			// track has no RTCP port.
			if (rtpPort != null)
				rtpPort.sendResponse(rrPacket, 0, pos, address);
						
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(Base64.getChars("", 12 + 62) + e.toString());	
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles one datagram that may hold several RTCP packets back to back, and the first call
	 * binds this handler to the track and reads the receiver-report settings. A parsing failure is
	 * logged and ends parsing, but a receiver report is still sent afterwards if enabled and the
	 * address is known.
	 */
	public synchronized void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		long senderTimestamp = -1;
		if (this.rtpTrack == null)
		{
			this.rtpTrack = rtpTrack;
			sendRTCPRR = true;
			RTPPort rtpPort = rtpTrack.getRTPPort();
			if (rtpPort != null)
				if (rtpPort.isMulticast())
					sendRTCPRR = false;
			
			if (dePacketizer != null)
			{
				WMSProperties props = dePacketizer.getProperties();
				sendRTCPRR = props.getPropertyBoolean(Base64.getChars("", -25 - -36), sendRTCPRR);
				noReceiverReport = props.getPropertyBoolean(FileChunk.toString(83 + 123, ""), noReceiverReport);
			}
		}
		
		try
		{				
			rtpTrack.getRTPStream().touch();			
			int pos = 0;
			do
			{
				// Fewer than 4 remaining bytes cannot hold a common header, so trailing bytes are
				// ignored.
				if (length - pos < 4)
					break;
								
				// RTCP common header: V/P/RC, packet type, length in 32-bit words minus one
				int RC = buffer[offset + pos + 0] & 0x1f;
				int packetType = (int) buffer[offset + pos + 1] & 0xff;
				// Header bytes 2 and 3 give the length in 32-bit words minus one. For 0x0006,
				// payloadLength is 7 and packetLength is 28 bytes. packetLength is never below 4,
				// so the outer loop always advances.
				int payloadLength = (((int) buffer[offset + pos + 2] & 0xff) << 8) + ((int) buffer[offset + pos + 3] & 0xff) + 1;
				int packetLength = payloadLength << 2; 
															
				synchronized(rtpTrack.getRTPStream())
				{				
					// 20 bytes cover the header, the SSRC, the 8-byte NTP timestamp and the 4-byte
					// RTP timestamp.
					if (packetType == RTCPPACKETTYPE_SR && length - pos >= 20)
					{
						// A leading zero byte keeps BigInteger from reading the 64-bit NTP value
						// as negative.
						byte[] bNTPTS = new byte[1 + 8];
						bNTPTS[0] = 0;
						System.arraycopy(buffer, offset + pos + 8, bNTPTS, 1, 8);
						
						// Bytes 10 to 13 of the sender report are the middle 32 bits of the NTP
						// timestamp, later handed to the receiver report.
						senderTimestamp = BufferUtils.byteArrayToLong(buffer, offset + pos + 8 + 2, 4);
												
						BigInteger fractionSeconds = new BigInteger(bNTPTS);
						// NTP time is seconds with a 32-bit fraction, so dividing by 2^32 and
						// multiplying by 1000 gives milliseconds. For example, 5 seconds with
						// fraction 0x80000000 becomes 5500.
						long ntpts = Math.round(new BigDecimal(fractionSeconds).divide(new BigDecimal(1L<<32)).doubleValue() * 1000.0);
						
						long rdpts = BufferUtils.byteArrayToLong(buffer, offset + pos + 16, 4);
						rtcpTimestamp.set(rdpts);
						
						// 1: sync by RTCP sender reports
						if (rtpTrack.getRTPStream().getAVSyncMethod() == 1)
							setTimeSyncValues(rtpTrack, ntpts, rtcpTimestamp.get());

						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.getChars("", 614 / 100) + rtpTrack.getTrackId() + Base64.getChars("", 61 - 49) + ntpts + FileChunk.toString(552 / 87, "") + rtcpTimestamp.get());
					}
					else if (packetType == RTCPPACKETTYPE_SDES)
					{						
						int chunks = buffer[offset + pos + 0] & 0x1f;
						int chunkPos = 0;
						// Parsing stops at whichever comes first: the packet's declared length or
						// the end of the bytes actually received.
						int sdesEnd = Math.min(packetLength, length - pos);
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.getChars("", 1107 / 162) + chunks);
						chunkPos += 4;
						for(int c=0;c<chunks;c++)
						{
							// Each chunk needs room for at least its 4-byte SSRC inside the
							// packet.
							if (chunkPos + 4 > sdesEnd)
								break;
							long ssrc = BufferUtils.byteArrayToLong(buffer, offset + pos + chunkPos, 4);
							chunkPos += 4;
							
							Map<String, String> sdesMap = new HashMap<String, String>();							
							HashMap<Integer, Integer> tc = new HashMap<Integer,Integer>();

							/*
							0                   1                   2                   3
							0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
							+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
							|                           SSRC/CSRC_1                         |
							+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
							|                           SDES items                          |
							|                              ...                              |
							+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+
							|                           SSRC/CSRC_2                         |
							+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
							|                          SDES items                           |
							|                              ...                              |
							+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+
							 */
							
							do
							{
								// Each SDES item is a type byte, a length byte and that many bytes
								// of text.
								if (chunkPos >= sdesEnd)
									break;
								int type = BufferUtils.byteArrayToInt(buffer, offset + pos + chunkPos, 1);
									chunkPos += 1;
									// A zero type ends the item list, and the next chunk begins on
									// a 4-byte boundary. For example, chunkPos 13 moves to 16 (13
									// % 4 = 1, plus 3).
									if (type == 0)
									{
										if (chunkPos % 4 != 0)
											chunkPos += 4-((chunkPos) % 4);
										break;
									}
									
									if (chunkPos >= sdesEnd)
										break;
								String itemType = getSdesItemName(type, tc);
									String typeData = "";
									int typeDataLength = BufferUtils.byteArrayToInt(buffer, offset + pos + chunkPos, 1);
									chunkPos += 1;
									// An item whose declared length runs past the end ends the
									// chunk without being stored.
									if (typeDataLength > sdesEnd - chunkPos)
										break;
									if (typeDataLength > 0)
									{
										typeData = BufferUtils.byteArrayToString(buffer, offset + pos + chunkPos, typeDataLength);
										chunkPos += typeDataLength;
									}
									WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.toString(47 * 61, "") + itemType + "" + typeData);
									// getSdesItemName adds a suffix for repeated types, so a
									// repeat does not overwrite the first value.
									sdesMap.put(itemType, typeData);
							} while(chunkPos < sdesEnd);
							
							// Listeners are called once per chunk, even for a chunk with no items,
							// while the RTP stream's monitor is still held.
							notifyEventSDES(rtpTrack, ssrc, sdesMap);
						}					
					}							
				}
				
				pos += packetLength;
			} while(pos < length);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.getChars("", 796 / 136) + e.toString());	
			e.printStackTrace();
		}
		
		// senderTimestamp keeps the value from the last sender report in this datagram, or -1 if
		// there was none.
		if (isSendRTCPRR() && address != null)
		{
			sendRTCPResponse(address, rtpTrack, buffer, offset, length, senderTimestamp);
		}
	}

	/**
	 * Maps an SDES item type to its key name: types 1 to 8 each have a fixed name, and any other
	 * type gets a prefix plus its number. tc counts occurrences per type within one chunk. The
	 * first occurrence keeps the plain name, the second gets suffix 1 and the third suffix 2.
	 */
	private final String getSdesItemName(int type, Map<Integer, Integer> tc)
	{
		Base64.getChars("", -34 - -19);
		String itemType;
		switch (type) {
		case 1:
			itemType = FileChunk.toString(126 + 109, ""); 
			break;
		case 2:
			itemType = Base64.getChars("", 186 / 62);
			break;
		case 3:
			itemType = FileChunk.toString(16 + 48, "");
			break;
		case 4:
			itemType = FileChunk.toString(15 * 21, "");
			break;
		case 5:
			itemType = Base64.getChars("", 534 / 89);
			break;
		case 6:
			itemType = FileChunk.toString(-32 - -62, "");
			break;
		case 7:
			itemType = Base64.getChars("", 68 - 5);
			break;
		case 8:
			itemType = Base64.getChars("", 25 * 19);
			break;
		default:
			itemType = FileChunk.toString(-18 - 57, "") + type;
			break;
		}
		
		// repeated item types get a running index appended
		Integer typeInt = new Integer(type);
		Integer x = tc.get(typeInt);
		if (x != null)
		{
			itemType += "" + (x+1) + "";
			tc.put(typeInt, x + 1);
		}
		else
			tc.put(typeInt, 0);
		
		return itemType;
	}
	
	/**
	 * Anchors the given media timecode to the current system time. syncOffset is reset so
	 * convertTimeSyncTimecode recomputes it.
	 */
	public synchronized void setTimeSyncValuesNow(long avTimecode)
	{
		syncTimestamp = System.currentTimeMillis();
		syncTimecode = avTimecode;
		syncOffset = -1;
	}
	
	/**
	 * Zeroes the anchor whatever avTimecode is, so convertTimeSyncTimecode then returns just
	 * avTimecode * 1000 / timescale.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long avTimecode)
	{
		syncTimestamp = 0;
		syncTimecode = 0;
		syncOffset = 0;
	}
	
	/**
	 * Stores a sender report's NTP milliseconds (low 33 bits) and RTP timestamp as the anchor.
	 * After the first report, later ones replace it only when the stream asks to resync on every
	 * sender report.
	 */
	public synchronized void setTimeSyncValues(RTPTrack rtpTrack, long ntpts, long rdpts)
	{
		if (syncTimestamp == -1 || rtpTrack.getRTPStream().isResyncAudioVideoOnSR())
		{		
			syncTimestamp = ntpts & 0x1ffffffffL;
			syncTimecode = rdpts;
			syncOffset = -1;
		}
	}
	
	/**
	 * Reports whether convertTimeSyncTimecode can be used. For non-SR sync methods it sets an
	 * anchor on first use (method 2 from the system clock, method 3 from minTimecode) and always
	 * returns true. Otherwise it waits for a sender report: the first unready call only starts the
	 * timer. Once more than maxRTCPWaitTime ms have passed, the stream is switched to method 3 and
	 * the handler becomes ready.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack rtpTrack, long avTimecode)
	{
		if (minTimecode == -1 || avTimecode < minTimecode)
			minTimecode = avTimecode;
		
		if (rtpTrack.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMethod = rtpTrack.getRTPStream().getAVSyncMethod();
			if (syncTimestamp == -1)
			{
				// 2: sync by wall clock, 3: sync by RTP timecode
				if (avSyncMethod == 2)
					setTimeSyncValuesNow(avTimecode);
				else if (avSyncMethod == 3)
					setTimeSyncValuesRTPTimecode(minTimecode);
			}
			
			return true;
		}
		
		boolean isReady = syncTimestamp != -1;
		
		if (!isReady)
		{
			if (syncWaitStart == -1) 
				syncWaitStart = System.currentTimeMillis();
			else
			{
				int maxRTCPWaitTime = rtpTrack.getRTPStream().getMaxRTCPWaitTime();
				if (maxRTCPWaitTime > 0 && System.currentTimeMillis() - syncWaitStart > maxRTCPWaitTime)
				{
					WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.toString(31 * 57, ""));

					rtpTrack.getRTPStream().setAVSyncMethod(3);
					setTimeSyncValuesRTPTimecode(minTimecode);
					isReady = true;				
				}
			}
		}
		
		return isReady;
	}
	
	/**
	 * Converts an RTP timestamp to milliseconds on the anchor's clock. For example, syncTimestamp
	 * 10000, syncTimecode 90000 and timescale 90000 give syncOffset 1000, so avTimecode 180000
	 * gives 10000 + 2000 - 1000 = 11000. A timescale of zero or less is treated as 1000 and warned
	 * about once.
	 */
	public synchronized long convertTimeSyncTimecode(long avTimecode, long timescale)
	{	
		if (timescale <= 0)
		{
			if (warnZeroRate)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.toString(401 / 113, "") + timescale);
				warnZeroRate = false;
			}
			timescale = 1000;
		}
		
		if (syncOffset == -1)
			syncOffset = Math.round((double) syncTimecode * (double) 1000 / (double) timescale);
		
		long t = syncTimestamp + ((avTimecode * 1000)/timescale) - syncOffset;
		return t;
	}
	
	public void addEventListener(IRTCPEventNotify eventListener)
	{
		synchronized(eventListeners)
		{
			eventListeners.add(eventListener);			
		}
	}
	
	public void removeEventListener(IRTCPEventNotify eventListener)
	{
		synchronized(eventListeners)
		{
			eventListeners.remove(eventListener);			
		}
	}
	
	/**
	 * Listeners are copied under the list lock and called outside it, so a listener may add or
	 * remove listeners during its callback.
	 */
	public void notifyEventSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> sdesData)
	{
		ArrayList<IRTCPEventNotify> tmpListeners = null;
		synchronized(eventListeners)
		{
			tmpListeners = new ArrayList<IRTCPEventNotify>(eventListeners);
		}
		
		for(IRTCPEventNotify eventListener:tmpListeners)
			eventListener.onSDES(rtpTrack, ssrc, sdesData);
	}

	public boolean isSendRTCPRR() {
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR) {
		this.sendRTCPRR = sendRTCPRR;
	}
}
