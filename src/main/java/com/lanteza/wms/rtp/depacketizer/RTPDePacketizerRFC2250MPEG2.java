/*
 * Reassembles MPEG-2 video frames from RTP packets carrying the RFC 2250 video-specific header and
 * writes them with RTCP-synchronised timecodes. A frame is the run of packets sharing one RTP
 * timestamp. When a packet with a new timestamp arrives, handleRTPPacket closes the buffered
 * frame, publishes the codec configuration the first time it can be extracted, formats and writes
 * the frame, then opens a new one. Each packet's payload header supplies the picture coding type
 * that sets the frame type, and the bytes after that header are appended as a fragment while time
 * sync is ready. When dumping is enabled, each written frame is also appended to a file that init
 * clears.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private boolean waitForFirstEnd = false;
	private long lastTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * True until the first timestamp change, so the frame open at that point is discarded and
	 * output begins with a frame built from its first received packet.
	 */
	private boolean awaitingFrameStart = true;
	/**
	 * The configuration is extracted once and kept, and codecConfigPending ensures it is published
	 * to the track only once.
	 */
	private byte[] codecConfig = null;
	private boolean codecConfigPending = true;
	private String dumpFilePath = Base64.getChars("",810/175);
	private boolean dumpEnabled = false;

	@Override
	public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
	{
		super.init(context, depacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("",13*13));
		
		// With dumping on, any previous dump file is removed at init so each run starts a fresh
		// file; failures are ignored.
		if (this.dumpEnabled)
		{
			try
			{
				File file = new File(this.dumpFilePath);
				if (file.exists())
					file.delete();
			}
			catch(Exception e)
			{
			}
		}
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.toString(53 - -54,"")))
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
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(51 - -20,"")+rtpTrack.getTrackId()+""+packetLen+FileChunk.toString(49*21,"")+DebugUtils.formatBytesShort(bA, len, dlen)+"");
		}
		
		if (!checkRTCPSSRC(addr, rtpTrack, bA, len, packetLen))
			return;

		rtcpHandler.handleRTCPPacket(addr, rtpTrack, bA, len, packetLen);
	}

	
	/**
	 * Reuses the frame in progress; a new frame gets default frame type 2, which handleRTPPacket
	 * overwrites from the picture coding type.
	 */
	private final RTPPacket createPacket(long timecode)
	{
		if (this.packet == null)
		{
			this.packet = new RTPPacket();
			this.packet.setType(9);
			this.packet.setCodec(11);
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
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("",13*29)+rtpTrack.getTrackId()+""+packetLen+Base64.getChars("",93+125)+DebugUtils.formatBytesShort(bA, len, dlen)+"");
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
		setVideoCodecId(rtpTrack, 11);

		long packetTimecode = this.timestamp.get();

		// A timestamp change ends the buffered frame, so each frame is written only when the next
		// frame's first packet arrives.
		if (this.packet != null && this.packet.getTimecode() != packetTimecode)
		{
			if (!this.awaitingFrameStart)
			{
				long syncTimecode = rtcpHandler.convertTimeSyncTimecode(this.packet.getTimecode(),trackTimeScale);

				// The configuration comes from the first closed frame that yields it; frames
				// closed before then are not written, because the write needs a non-null
				// configuration.
				if (this.codecConfig == null)
				{
					this.codecConfig = MPEG2Utils.extractCodecBytes(this.packet);
					if (this.codecConfig != null)
					{
						MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(this.codecConfig, 0, this.codecConfig.length);
						if (info != null)
						{
							WMSLoggerFactory.getLogger(null).info(Base64.getChars("",112+81)+info.toString());
						}
					}
				}

				// The configuration is set on the track, the metadata flag is reset, and a
				// configuration record is written at the frame's sync timecode ahead of the frame
				// itself.
				if (this.codecConfig != null && this.codecConfigPending)
				{
					rtpTrack.setCodecConfig(this.codecConfig);
					rtpTrack.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(rtpTrack, 11, syncTimecode, this.codecConfig);
					this.codecConfigPending = false;
				}
				
				// The frame is written only if formatPacket reports it adjusted; otherwise it is
				// dropped.
				boolean adjusted = MPEG2Utils.formatPacket(this.packet, this.codecConfig);
				
				if (this.codecConfig != null && adjusted)
				{
					this.packet.write(rtpTrack, syncTimecode);
					
					if (dumpEnabled)
					{
						try
						{
							File file = new File(this.dumpFilePath);
							RandomAccessFile raf = new RandomAccessFile(file,Base64.getChars("",481/136));
							// Seeks to the end so each frame's fragments are appended in order
							// after the earlier frames.
							raf.seek(raf.length());
							for (IPacketFragment frag : this.packet.getFragments())
							{
								raf.write(frag.getBuffer(), frag.getOffset(), frag.getLen());
							}
							raf.close();
						}
						catch(Exception e)
						{
						}
					}
				}
			}
			
			// Cleared after every timestamp change, even when the closed frame was dropped, so the
			// arriving packet opens a new frame.
			this.awaitingFrameStart = false;
			this.packet = null;
		}
		
		if (this.packet == null)
			this.packet = createPacket(packetTimecode);

		try
		{
			PacketFragment fragment = null;
			
			int xlen = skipRTPExtensions(bA, len, packetLen, 12);

			int toff = 0;
			// In byte 0 of the video-specific header, bit 2 signals that a header extension
			// follows.
			boolean extensionPresent = (bA[len + xlen + toff] >> 2 & 0x01) == 1;
			toff++;
			// Each bounds check returns once the next byte would lie at or past packetLen; e.g.
			// with xlen 12 and packetLen 14 it returns when toff reaches 2, leaving the new frame
			// empty.
			if (xlen + ++toff >= packetLen)
			{
				return;
			}
			boolean ptsFound = (bA[len + xlen + toff] >> 7 & 0x01) == 1;
			boolean dtsFound = (bA[len + xlen + toff] >> 6 & 0x01) == 1;
			boolean eScrFound = (bA[len + xlen + toff] >> 5 & 0x01) == 1;
			boolean eEsrFound = (bA[len + xlen + toff] >> 4 & 0x01) == 1;
			boolean eDsmTrickModeFound = (bA[len + xlen + toff] >> 3 & 0x01) == 1;
			// The low three bits of byte 2 give the picture coding type used for frameType below.
			int pictureCodingType = bA[len + xlen + toff] & 0x07;
			if (xlen + ++toff >= packetLen)
			{
				return;
			}
			boolean hasComponentStartPos = (bA[len + xlen + toff] >> 7 & 0x01) == 1;
			int temporalReference = bA[len + xlen + toff] >> 4 & 0x07;
			boolean fullPelBackwardVector = (bA[len + xlen + toff] >> 3 & 0x01) == 1;
			int backwardFCode = bA[len + xlen + toff] & 0x07;
			if (xlen + ++toff >= packetLen)
			{
				return;
			}

			// toff is now 4, just past the 4-byte video-specific header.
			if (extensionPresent)
			{
				boolean pictureIdPresent = (bA[len + xlen + (toff+0)] >> 6 & 0x01) == 1;
				// Bit 6 of extension bytes 0 and 3 decides which further extension data is
				// skipped.
				boolean vectorAndChunkPresent = (bA[len + xlen + (toff+3)] >> 6 & 0x01) == 1;
				toff += 4;

				if (xlen + toff >= packetLen)
				{
					return;
				}
				
				if (vectorAndChunkPresent)
				{
					toff += 4;
					if (xlen + toff >= packetLen)
					{
						return;
					}
				}
				
				if (pictureIdPresent)
				{
					// The skip length is counted in 4-byte units; e.g. a byte value of 3 skips 12
					// bytes.
					int cTime = (bA[len + xlen + toff] & 0xff) << 2;
					toff += cTime;
					if (xlen + toff >= packetLen)
					{
						return;
					}
				}
			}

			if (this.packet != null)
			{
				// keyframe for I pictures, disposable frame for B and D pictures
				int frameType = 2;
				if (pictureCodingType == 0x01)
					frameType = 1;
				else if (pictureCodingType == 0x03 || pictureCodingType == 0x04)
					frameType = 3;
				// Set for every packet, so the frame's last packet decides the type that is
				// written.
				this.packet.setFrameType(frameType);

				boolean timeSyncRdy = rtcpHandler.isTimeSyncReady(rtpTrack, this.packet.getTimecode());
								
				// Before time sync, payload is not added but the frame stays open.
				if (!timeSyncRdy)
				{
					if (!timeSyncRdy)
					{
						checkRTCPMissingWarning();
					}
				}				
				else
				{
					// Payload length after the RTP header, extensions and video header; a packet
					// with nothing left adds no fragment.
					int plen = packetLen-(xlen + toff); 
					if (plen > 0)
					{
						fragment = new PacketFragment(bA, len + xlen + toff, plen);
						this.packet.addFragment(fragment);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars("",-24 - -9)+e.toString());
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
