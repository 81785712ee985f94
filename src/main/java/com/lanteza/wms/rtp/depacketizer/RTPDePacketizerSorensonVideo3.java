/*
 * Turns the RTP and RTCP packets of one video track into stream state. RTCP packets pass an SSRC
 * check and then go to the shared `rtcpHandler`. RTP packets feed receiver statistics, pass the
 * same kind of check and lose their padding, then update the sequence tracker and the extended
 * timestamp. Each RTP packet is also dumped to standard output before the first bits of its
 * payload are read. `startup` must run before timecodes can be adjusted, because it registers this
 * object as the timecode provider with the RTCP handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {
	private RTPSequence sequence = new RTPSequence();
	/**
	 * A value of -1 means no timecode is known, and `getAdjTimecode` then returns -1.
	 */
	private long timecode = -1;
	private RTCPEventHandlerGeneric timecodeHandler = new RTCPEventHandlerGeneric();
	/**
	 * Sized for the 32-bit RTP timestamp field, which is read from every packet.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item) {
		super.init(rtpContext,item);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("",-43 - 13));
	}

	public boolean canHandle(RTPTrack track) {

		if(track.isVideo())
		{
			String samplerType = track.getSampleType();
			// The prefix match ignores case, and a null sample type means the track is not
			// handled.
			if(samplerType != null && samplerType.toLowerCase().startsWith(Base64.getChars("",48 - -24)))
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
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(7 + 118, "")+track.getTrackId()+""+size+FileChunk.toString(-55 - 56, "")+DebugUtils.formatBytesShort(data, offset, NUMBYTES)+"");					
		}

		// RTCP packets that fail the SSRC check are dropped before the RTCP handler sees them.
		if (!checkRTCPSSRC(remoteSocketAddress, track, data, offset, size))
        {
            return;
        }

		rtcpHandler.handleRTCPPacket(remoteSocketAddress, track, data, offset, size);
	}
	
	public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] data, int offset, int size)
	{
		if(debugLog)
		{
			int NUMBYTES = Math.min(size,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("",-31 - 7)+track.getTrackId()+""+size+Base64.getChars("",94 + 2)+DebugUtils.formatBytesShort(data, offset, NUMBYTES)+"");					
		}

		// This runs before the SSRC check, so receiver statistics count every packet, including
		// ones the check rejects.
		receiverReportHandler.handleRTPPacket(remoteSocketAddress, track, data, offset, size);
							
		if (!checkRTPSSRC(remoteSocketAddress, track, data, offset, size))
        {
            return;
        }
		
		// Later steps use the reduced size, so padding bytes are never read as payload.
		size = removeRTPPadding(data, offset, size);
						
		sequence.handleRTPPacket(track, data, offset, size);

		// Bytes 4 to 7 of the RTP header hold the media timestamp.
		long timestamp = BufferUtils.byteArrayToLong(data, offset+4, 4);

		this.timestamp.set(timestamp);
		
		track.getTimescale();
		
		setVideoCodecId(track, 2);

		try {
			System.out.println(DebugUtils.formatBytes(data, offset, Math.min(size,128)));

			System.out.println(Base64.getChars("",55 + 48)+this.timestamp.get()+FileChunk.toString(100 + 63, "")+size+Base64.getChars("",90 + 33)+sequence.longValue());
		
			int idx = 0;
			int offsetUnits = 12;
			
			// 12 is the fixed RTP header length in bytes; the returned index is relative to
			// `offset` and points past any header extension.
			idx = skipRTPExtensions(data, offset, size, offsetUnits);

			int extraOffset = 0;
			
			BitReader br = new BitReader(data, size+offset);

			// The shift turns bytes into bits; for example, offset 0 with a 12-byte header skips
			// 96 bits to reach the first payload bit.
			br.skip((offset+idx+extraOffset) << 3);

			br.skip(1);
			int splitScreenIndicator = br.getInt(1);
			int pictureType = br.getInt(1);
			int deblockingFlag = br.getInt(1);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars("",1278 / 240)+ex.toString());
		}
	}

	public void startup(RTPTrack track) {
		waitForFirstEnd = track.isWaitForFirstEnd();
		timecodeHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track) {
	}
	
	public long getAdjTimecode(RTPTrack track) {
		// An adjusted value is returned only once a timecode is set and RTCP time sync covers it;
		// otherwise the result is -1.
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		}
		
		return -1;
	}
	
}
