/*
 * Reassembles MP3 audio frames carried as RFC 2250 MPEG audio over RTP and passes each complete
 * frame on with a timecode synchronised through RTCP. handleRTPPacket reads the RTP timestamp and
 * skips the fixed header, extensions and the 4-byte MPA header. It then either starts a frame from
 * a packet whose offset field is zero or appends a continuation to the frame in progress. That
 * frame lives in the packet field with its expected byte length in frameSize, and it is written
 * once enough bytes have arrived and RTCP time sync is ready. startup registers this object as the
 * timecode provider whose getAdjTimecode reports the last timestamp on the synchronised timeline.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Last unwrapped RTP timestamp seen, or -1 before the first packet; getAdjTimecode returns -1
	 * while it is unset.
	 */
	private long lastTimecode = -1;
	/**
	 * Built with width 32, matching the RTP timestamp field read from bytes 4-7 of each packet
	 * header.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * packet is the frame being assembled and lastSequence is the previous packet's sequence
	 * number, used to detect gaps; awaitingFrameStart stays true until a frame-start packet
	 * arrives, and frameSize of -1 means no frame length is known, so nothing is written.
	 */
	private RTPPacket packet = null;
	private long lastSequence = -1;
	private boolean awaitingFrameStart = true;
	private int frameSize = -1;
	
	@Override
	public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
	{
		super.init(context, depacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(71+84,""));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.toString(5*49,"")))
			{
				// 14 is the static RTP/AVP payload type for MPEG audio, so a matching sample type
				// on any other payload type is refused.
				if (rtpTrack.getRTPMapType() == 14)
				{
					return true;
				}
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] bA, int len, int packetLen)
	{
		if (debugLog)
		{
			int dlen = Math.min(packetLen,16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(62 - -43,"")+rtpTrack.getTrackId()+""+packetLen+FileChunk.toString(-63-4,"")+DebugUtils.formatBytesShort(bA, len, dlen)+"");
		}
		
		// RTCP from an unexpected SSRC is dropped before it can reach the shared rtcpHandler.
		if (!checkRTCPSSRC(addr, rtpTrack, bA, len, packetLen))
			return;

		rtcpHandler.handleRTCPPacket(addr, rtpTrack, bA, len, packetLen);
	}
	
	/**
	 * Returns the frame in progress and creates one only when none exists, so the timecode
	 * argument only takes effect for a new frame.
	 */
	private final RTPPacket createPacket(long timecode)
	{
		if (this.packet == null)
		{
			this.packet = new RTPPacket();
			this.packet.setType(8);
			this.packet.setCodec(2);
			this.packet.setFrameType(15);
			this.packet.setTimecode(timecode);
		}
		
		return this.packet;
	}
	
	public void handleRTPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] bA, int len, int packetLen)
	{
		if (debugLog)
		{
			int dlen = Math.min(packetLen,16);
			WMSLoggerFactory.getLogger(null).info(Base64.getChars("",48-16)+rtpTrack.getTrackId()+""+packetLen+FileChunk.toString(751/177,"")+DebugUtils.formatBytesShort(bA, len, dlen)+"");
		}
		
		// Receiver-report statistics are fed before the SSRC check, so they count every arriving
		// packet.
		receiverReportHandler.handleRTPPacket(addr, rtpTrack, bA, len, packetLen);
		
		if (!checkRTPSSRC(addr, rtpTrack, bA, len, packetLen))
			return;

		// from here on packetLen excludes the RTP padding
		packetLen = removeRTPPadding(bA, len, packetLen);
		sequence.handleRTPPacket(rtpTrack, bA,  len, packetLen);
		
		long nrtpTimestamp = BufferUtils.byteArrayToLong(bA, len + 4, 4);
		this.timestamp.set(nrtpTimestamp);
		this.lastTimecode = this.timestamp.get();

		int trackTimeScale = rtpTrack.getTimescale();
		setAudioCodecId(rtpTrack, 2);
		
		try
		{
			PacketFragment pf = null;
			
			int xlen = skipRTPExtensions(bA, len, packetLen, 12);
			
			int toff = 0;
			toff += 2;
			// Reads bytes 2-3 of the MPA header: zero marks a packet that starts a frame, and any
			// other value marks a continuation.
			int audioHeaderLength = BufferUtils.byteArrayToInt(bA, len+xlen+toff, 2);	// only used to detect a frame start
			toff += 2;	// allow for RFC2250 MPA header size of 4

			RTPPacket packet = null;
			if (audioHeaderLength > 0)
			{
				// A continuation is appended only when its sequence number directly follows the
				// previous one; e.g. 41 after 39 sets awaitingFrameStart, and later continuations
				// are ignored until the next frame start.
				if (!awaitingFrameStart)
				{
					// check if we missed packets
					if (sequence.longValue() != this.lastSequence+1)
					{
						awaitingFrameStart = true;
					}
					else
					{
						packet = createPacket(this.timestamp.get());
						pf = new PacketFragment(bA, len+xlen+toff, packetLen-(xlen+toff));
						packet.addFragment(pf);
					}
				}
			}
			else
			{
				awaitingFrameStart = false;
				
				// A frame start discards any partly assembled frame before the new header is
				// decoded.
				this.frameSize = -1;
				this.packet = null;
				
				byte b1 = 0;
				// allocate space for the mp3 frame header 
				byte mp3Header[] = new byte[4];
				// copy first 4 bytes of mp3 frame to header
				System.arraycopy(bA, len+xlen+toff, mp3Header, 0, mp3Header.length);
				// decode mp3 frame header
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				int xret = MP3BufferedDecoder.syncHeader(b1, mp3Header, mp3HeaderData);
				// When syncHeader returns 0, frameSize stays -1, so continuations that follow are
				// collected but never written, and the next frame start clears them.
				if (xret != 0)
				{
					MP3BufferedDecoder.decodeHeader(xret, 0, mp3HeaderData);
					// The expected length is calculateFrameSize's result plus 4. If that gives
					// 417, a 300-byte first fragment holds the frame, and a 117-byte continuation
					// brings it to 417 and triggers the write.
					this.frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData)+4;
					packet = createPacket(this.timestamp.get());
					pf = new PacketFragment(bA, len+xlen+toff, packetLen-(xlen+toff));
					packet.addFragment(pf);
				}
			}
			
			if (packet != null && this.frameSize != -1)
			{
				boolean timeSyncRdy = rtcpHandler.isTimeSyncReady(rtpTrack, this.packet.getTimecode());
				
				// Without RTCP time sync the frame is dropped rather than written, and the
				// missing-RTCP warning check runs.
				if (!timeSyncRdy)
				{
					this.packet = null;
					this.frameSize = -1;
					if (!timeSyncRdy)
					{
						checkRTCPMissingWarning();
					}
				}				
				else if (packet.getSize() >= this.frameSize)
				{
					long packetTimecode = rtcpHandler.convertTimeSyncTimecode(this.timestamp.get(),trackTimeScale);
					if (debugLog)
						this.packet.setDebugLog(true);
					this.packet.write(rtpTrack, packetTimecode);
					this.packet = null;
					this.frameSize = -1;
				}
			}
			// Updated after every packet that reaches this point, including dropped ones, so gap
			// detection compares consecutive arrivals.
			this.lastSequence = sequence.longValue();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars("",27+10)+e.toString());
		}

	}


	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a packet has been seen and time sync is ready for its timecode.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode,rtpTrack.getTimescale());
		}
		return -1;
	}
	
}
