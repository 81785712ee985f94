/*
 * Reassembles MPEG-4 video frames from RTP packets and writes them with RTCP-synchronised
 * timecodes. A frame is the run of packets sharing one RTP timestamp. A new timestamp closes the
 * buffered frame, which is written once the codec configuration has been obtained and published
 * once and MPEG4Utils.formatPacket accepts the frame. The whole payload after the RTP header and
 * extensions becomes a single fragment, added only while time sync is ready. startup registers
 * this object as the timecode provider behind getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private boolean waitForFirstEnd = false;
	private long lastTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * True until the first timestamp change, so the frame open at that point, which may lack its
	 * start, is dropped.
	 */
	private boolean awaitingFrameStart = true;
	private byte[] codecConfig = null;
	private boolean codecConfigPending = true;

	@Override
	public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
	{
		super.init(context, depacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("",61 - -13));
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.getChars("",37*49)))
			{
				return true;
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] bA, int len, int packetLen)
	{
		if (debugLog)
		{
			int dlen = Math.min(packetLen,16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-7-38,"")+rtpTrack.getTrackId()+""+packetLen+Base64.getChars("",1352/243)+DebugUtils.formatBytesShort(bA, len, dlen)+"");
		}
		
		if (!checkRTCPSSRC(addr, rtpTrack, bA, len, packetLen))
			return;

		rtcpHandler.handleRTCPPacket(addr, rtpTrack, bA, len, packetLen);
	}
	
	/**
	 * Reuses the frame in progress; a new frame gets frame type 2 and the timecode of its first
	 * packet.
	 */
	private final RTPPacket createPacket(long timecode)
	{
		if (this.packet == null)
		{
			this.packet = new RTPPacket();
			this.packet.setType(9);
			this.packet.setCodec(10);
			this.packet.setFrameType(2);
			this.packet.setTimecode(timecode);
		}
		
		return this.packet;
	}

	public void handleRTPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] bA, int len, int packetLen)
	{
		if (debugLog)
		{
			int dlen = Math.min(packetLen,16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(11*31,"")+rtpTrack.getTrackId()+""+packetLen+FileChunk.toString(475/93,"")+DebugUtils.formatBytesShort(bA, len, dlen)+"");
		}
		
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
		setVideoCodecId(rtpTrack, 10);

		long packetTimecode = this.timestamp.get();
		
		// A frame ends only on a timestamp change, so the latest frame stays buffered until a
		// packet with another timestamp arrives.
		if (this.packet != null && this.packet.getTimecode() != packetTimecode)
		{
			if (!this.awaitingFrameStart)
			{
				// Converts the closed frame's timecode, not the arriving packet's, to the
				// synchronised timeline.
				long syncTimecode = rtcpHandler.convertTimeSyncTimecode(this.packet.getTimecode(),trackTimeScale);

				if (this.codecConfig == null)
				{
					// The track's configuration bytes take precedence, and the frame is searched
					// only when the track has none.
					if (this.codecConfig == null)
					{
						this.codecConfig = rtpTrack.getConfigBytes();
					}
					if (this.codecConfig == null)
					{
						this.codecConfig = MPEG4Utils.extractCodecBytes(this.packet);
					}
					if (this.codecConfig != null)
					{
						MPEG4CodecConfigInfo info = MPEG4Utils.decodeConfigBytes(this.codecConfig, 0, this.codecConfig.length);
						if (info != null)
						{
							WMSLoggerFactory.getLogger(null).info(Base64.getChars("",19*17)+info.toString());
						}
					}
				}

				// Publishes the configuration once: it is set on the track, the metadata flag is
				// reset, and a configuration record is written at the sync timecode ahead of the
				// frame.
				if (this.codecConfig != null && this.codecConfigPending)
				{
					rtpTrack.setCodecConfig(this.codecConfig);
					rtpTrack.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(rtpTrack, 10, syncTimecode, this.codecConfig);
					this.codecConfigPending = false;
				}
				
				// The frame is written only with a configuration present and formatPacket
				// reporting it adjusted; otherwise it is dropped without retry.
				boolean adjusted = MPEG4Utils.formatPacket(this.packet, this.codecConfig);
				
				if (this.codecConfig != null && adjusted)
				{
					this.packet.write(rtpTrack, syncTimecode);
				}
			}
			
			// Reset even when the closed frame was dropped, so the arriving packet starts the next
			// frame.
			this.awaitingFrameStart = false;
			this.packet = null;
		}
		
		if (this.packet == null)
			this.packet = createPacket(packetTimecode);

		try
		{
			PacketFragment pf = null;
			
			int xlen = skipRTPExtensions(bA, len, packetLen, 12);

			// This format has no payload header here, so the payload begins right after the RTP
			// header and extensions.
			int toff = 0;
			
			// process the packet

			if (this.packet != null)
			{
				boolean timeSyncRdy = rtcpHandler.isTimeSyncReady(rtpTrack, this.packet.getTimecode());
								
				// Payload arriving before time sync is lost, while the frame stays open.
				if (!timeSyncRdy)
				{
					if (!timeSyncRdy)
					{
						checkRTCPMissingWarning();
					}
				}				
				else
				{
					// With xlen 12 and packetLen 1400, the fragment holds 1388 bytes; a packet
					// with no payload adds nothing.
					int plen = packetLen-(xlen + toff); 
					if (plen > 0)
					{
						pf = new PacketFragment(bA, len + xlen + toff, plen);
						this.packet.addFragment(pf);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(442/137,"")+e.toString());
		}
		
	}

	public void startup(RTPTrack rtpTrack)
	{
		this.waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		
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
