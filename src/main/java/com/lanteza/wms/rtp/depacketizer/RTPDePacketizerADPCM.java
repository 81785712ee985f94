/*
 * Depacketizes an RTP audio track, chosen by a sample-type prefix, into ADPCM audio packets. Each
 * RTP payload after the 12-byte header and any extensions becomes one audio packet stamped with
 * its RTP timestamp. That timestamp is converted through the shared RTCP handler once time sync is
 * ready, and packets that arrive before then are not written. RTCP packets pass an SSRC check
 * before reaching the RTCP handler, and startup registers an SDES event handler with it.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider{
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	private RTPSequence sequenceTracker = new RTPSequence();
	
	/**
	 * RTP timestamp of the last accepted packet, -1 until one arrives; getAdjTimecode converts it.
	 */
	private long lastTimecode = -1;
	
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
					
	public RTPDePacketizerADPCM()
	{
	}
	
	private boolean active = true;
	
	@Override
	public void init(RTPContext context, RTPDePacketizerItem item) {
		super.init(context, item);
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(43 * 9, ""));
		}		
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack) {
		
		if (!rtpTrack.isAudio())
			return false;
		
		String sampleType = rtpTrack.getSampleType();
		if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.toString(61-60, ""))) 
			return true;
		
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buffer, int offset, int length) {
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 31 * 59) + rtpTrack.getTrackId() + "" + length + Base64.getChars("", 1354 / 212) + DebugUtils.formatBytesShort(buffer, offset, debugLen) + "");
		}	
		
		if (!checkRTCPSSRC(address, rtpTrack, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(address, rtpTrack, buffer, offset, length);
	}
	
	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buffer, int offset, int length) {
		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 17 * 7) + rtpTrack.getTrackId() + "" + length + Base64.getChars("", 568 / 106) + DebugUtils.formatBytesShort(buffer, offset, debugLen) + "");
		}	
		
		// The receiver report statistics see every RTP packet, before the SSRC check can reject
		// it.
		receiverReportHandler.handleRTPPacket(address, rtpTrack, buffer, offset, length);
		
		if (!checkRTPSSRC(address, rtpTrack, buffer, offset, length))
			return;
		
		length = removeRTPPadding(buffer, offset, length);
		
		sequenceTracker.handleRTPPacket(rtpTrack, buffer, offset, length);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long rdpts = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		rtpTimestamp.set(rdpts);
		lastTimecode = rtpTimestamp.get();
				
		int timescale = rtpTrack.getTimescale();
		int numChannels = rtpTrack.getChannelCount();
		
		// 1: ADPCM
		setAudioCodecId(rtpTrack, 1);

		try
		{
			int pos = 12;
			pos = skipRTPExtensions(buffer, offset, length, pos);
			
			int isHeaderMarkerSet = 0;

			// currentPacket is reset to null after each packet is handled, so a new audio packet
			// is built for every RTP packet.
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				// audio packet, ADPCM codec
				currentPacket.setType(8);
				currentPacket.setCodec(1);
				// Frame type starts at 0x2 for mono or 0x3 for stereo, and the timescale adds rate
				// bits. 44100 adds 0xc (mono 0xe), 16000 adds 0x8, 11025 adds 0x4, and 8000 adds
				// nothing.
				int frameType = 0x2 + (numChannels - 1);
				if (timescale > 22050)
					frameType = (byte) (frameType | 0xc); 
				else if (timescale > 11025)
					frameType = (byte) (frameType | 0x8);
				else if (timescale > 8000)
					frameType = (byte) (frameType | 0x4);

				System.out.println(FileChunk.toString(104 - 7, "") + timescale + "" + numChannels + "" +Integer.toHexString(frameType & 0xff));
				currentPacket.setFrameType(frameType);
				currentPacket.setTimecode(rtpTimestamp.get());
			}

			// isHeaderMarkerSet is 0, so the fragment is the whole payload after the header and
			// extensions.
			PacketFragment packetFragment = new PacketFragment(buffer, offset+pos+isHeaderMarkerSet, length-(pos+isHeaderMarkerSet));
			currentPacket.addFragment(packetFragment);
			fragmentCount++;
			// Readiness is checked on every packet, and this call may also start the RTCP wait
			// timer or set a fallback anchor.
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());

			// Until sync is ready the packet is not written, and it is discarded when
			// currentPacket is cleared below.
			if (!isTimeSyncReady)
			{
				if (!isTimeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{				
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(),timescale);

				if (debugLog)
					currentPacket.setDebugLog(true);

				currentPacket.write(rtpTrack, adjTimecode);
			}

			currentPacket = null;
			fragmentCount = 0;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(61 * 35, "") + e.toString());
		}
	}	

	/**
	 * Registers the SDES event handler with the RTCP handler, so SDES items reach the stream as
	 * data events.
	 */
	@Override
	public void startup(RTPTrack rtpTrack)  {
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	@Override
	public void shutdown(RTPTrack rtpTrack) {
	}
	
	/**
	 * Returns the last RTP timestamp in stream milliseconds, or -1 before any packet has arrived
	 * or while sync is not ready.
	 */
	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		return -1;
	}

}
