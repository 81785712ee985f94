/*
 * Gathers video RTP payloads into one RTPPacket per RTP timestamp and writes each frame when a
 * packet with a new timestamp arrives. handleRTPPacket checks the SSRC, strips padding, reads the
 * timestamp and closes the open frame on a timestamp change, converting its timecode through the
 * RTCP handler. The first frame closed is discarded rather than written. Each payload header gives
 * flags and a header length that is skipped; the remaining bytes are added as a fragment, but only
 * once RTCP time sync covers the frame timecode. startup registers this object as timecode
 * provider with the RTCP event handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private byte[] pendingData = null;
	private BitWriter bitWriter = null;
	private long firstSequence = -1;
	private int frameIndex = 0;
	private int gobNumber = 0;
	private H263Frame frame = null;
	private byte[] frameHeader = null;
	private byte[] pictureHeader = null;
	private Object lock = new Object();
	private long keyframeTimecode = -1;
	private long lastTimecode = -1;
	private boolean waitForFirstEnd = false;
	private int packetCount = 0;
	private boolean syncPending = false;
	private int dataOffset = 0;
	private byte[] savedData = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean codecConfigReceived = false;
	private long lastRtpTimecode = -1;
	private RTPPacket pendingPacket = null;
	/**
	 * The first frame closed is dropped rather than written.
	 */
	private boolean firstPacket = true;
	/**
	 * Two-byte fragment, zero-filled when init creates it, added ahead of the payload when the P
	 * bit is set.
	 */
	private byte paddingBytes[] = null;

	public RTPDePacketizerRFC2190H263()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		super.init(rtpContext, packetizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(55 + 123, ""));
		paddingBytes = new byte[2];
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.toString(-33 - 3, "")))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int debugLengthMax = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(396 / 100, "") + track.getTrackId() + "" + length + FileChunk.toString(47 - -4, "") + DebugUtils.formatBytesShort(data, offset, debugLengthMax) + "");
		}

		if (!checkRTCPSSRC(remoteAddress, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, track, data, offset, length);
	}

	/**
	 * Every frame is created with frame type 2, using the current RTP timestamp as its timecode.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(9);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
		return packet;
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int debugLengthMax = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(296 / 49, "") + track.getTrackId() + "" + length + FileChunk.toString(322 / 60, "") + DebugUtils.formatBytesShort(data, offset, debugLengthMax) + "");
		}

		receiverReportHandler.handleRTPPacket(remoteAddress, track, data, offset, length);

		if (!checkRTPSSRC(remoteAddress, track, data, offset, length))
			return;

		int len = removeRTPPadding(data, offset, length);
		sequence.handleRTPPacket(track, data, offset, len);

		long rtpTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(rtpTimecode);
		int timescale = track.getTimescale();

		setVideoCodecId(track, 9);

		long cts = timestamp.get();

		// A new timestamp ends the current frame; the last frame stays open until another
		// timestamp arrives.
		if (packet != null && packet.getTimecode() != cts)
		{
			if (!firstPacket)
			{
				// The frame's RTP timecode is converted through RTCP time sync into the track's
				// timescale before writing.
				long ttcts = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
				packet.write(track, ttcts);
			}
			firstPacket = false;
			packet = null;
		}

		if (packet == null)
		{
			packet = getOrCreatePacket(cts);
		}

		try
		{

			int offsetExt = skipRTPExtensions(data, offset, len, 12);
			int indexOffset = 0;

			// Bit 1 of byte 0 is F and bit 2 is P. Bit 0 of byte 0 and the top five bits of byte 1
			// form a 6-bit length: bit 0 set and byte 1 at 0x28 give 32 + 5 = 37. The low three
			// bits of byte 1 are read as sbit.
			int F = ((data[offset + offsetExt + indexOffset] >> 1) & 0x01);
			int P = ((data[offset + offsetExt + indexOffset] >> 2) & 0x01);
			int pictureHeaderLength = (data[offset + offsetExt + indexOffset++] & 0x01) << 5;
			pictureHeaderLength += ((data[offset + offsetExt + indexOffset] >> 3) & 0x1F);
			int sbit = (data[offset + offsetExt + indexOffset++] & 0x07);

			// When F is set, the header grows to 3 bytes.
			if (F == 1)
			{
				indexOffset++;
			}

			if (packet != null)
			{

				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				// Without time sync no payload is added for this packet, and a missing-RTCP
				// warning check runs.
				if (!isTimeSyncReady)
				{
					if (!isTimeSyncReady)
					{
						checkRTCPMissingWarning();
					}
				}
				else
				{
					// Skips pictureHeaderLength bytes past the payload header.
					if (pictureHeaderLength > 0)
						indexOffset = indexOffset + pictureHeaderLength;
					
					if(P==1)
					{
						PacketFragment fragment = new PacketFragment(paddingBytes);
						packet.addFragment(fragment);
					}
					
					int payloadLength = (len - (offsetExt + indexOffset));
					
					// A zero payload length still adds an empty fragment; a negative length adds
					// nothing.
					if (payloadLength >= 0)
					{
						PacketFragment fragment = new PacketFragment(data, offset + offsetExt + indexOffset, payloadLength); 
						packet.addFragment(fragment);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged without a stack trace; fragments added before the failure stay in
			// the frame.
			WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 37 * 19) + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 unless keyframeTimecode holds a value that RTCP time sync covers.
		if (keyframeTimecode != -1 && rtcpHandler.isTimeSyncReady(track, keyframeTimecode))
		{
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(keyframeTimecode, track.getTimescale());
			return adjTimecode;
		}

		return -1;
	}
}
