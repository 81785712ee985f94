/*
 * Base for audio depacketizers. sendPacket converts a finished packet's RTP timecode to stream
 * milliseconds through the shared RTCP handler and writes it to the track, and it logs failures
 * rather than throwing.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase {

	public RTPDePacketizerAudioBase() {
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem) {
		super.init(rtpContext, depacketizerItem);
	}

	/**
	 * The conversion uses whatever anchor the RTCP handler holds at call time, and the send flag
	 * is passed to packet.write unchanged.
	 */
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean send)
	{
		try
		{	
			int timescale = rtpTrack.getTimescale();
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
			if (debugLog)
				packet.setDebugLog(true);
			packet.write(rtpTrack, adjTimecode, send);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.getChars("", 111 + 11) + e.toString());
			e.printStackTrace();
		}
	}

}
