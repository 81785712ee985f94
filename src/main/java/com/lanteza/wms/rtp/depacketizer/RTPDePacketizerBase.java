/*
 * Shared groundwork for RTP depacketizers. Subclasses pass each incoming RTP or RTCP packet
 * through checkRTPSSRC or checkRTCPSSRC to filter it by source host and SSRC, then call
 * removeRTPPadding and skipRTPExtensions to find the payload before parsing it. Properties must be
 * supplied through setProperties before init, because init reads the RTCP warning interval from
 * them. Each instance creates its own rtcpHandler and receiverReportHandler, which subclasses use
 * to time-sync the stream and to report on it. The codec-id setters push a codec id to the track
 * only once.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";
	
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;

	/**
	 * SSRC taken from the first checked packet, whether RTP or RTCP. A value of -1 means none has
	 * been seen yet, and once it is set, later packets of both kinds must match it.
	 */
	private long ssrc = -1;
	private boolean mismatchWarned = false;
	private boolean rtcpMismatchWarned = false;
	protected boolean debugLog = false;

	private boolean firstRtpCheck = true;
	private boolean checkRtpSsrc = true;
	private String rtpRemoteHost = null;

	private boolean firstRtcpCheck = true;
	private boolean checkRtcpSsrc = true;
	private String rtcpRemoteHost = null;

	/**
	 * Interval in milliseconds between missing-RTCP warnings. init may override it from the
	 * properties, and a value of zero or less turns the warning off.
	 */
	protected int rtcpMissingWarningTime = 6000;
	protected long lastRTCPCheckTime = -1;
	
	protected WMSProperties properties = new WMSProperties();

    protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;

	/**
	 * receiver report handler for incoming RTP packets
	 */
    protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();

	/**
	 * Strips trailing padding when the RTP padding bit (0x20 of the first byte) is set. The last
	 * byte holds the pad count, so len 172 ending in 4 returns 168, and a count larger than len
	 * clamps the result to 0.
	 */
	protected int removeRTPPadding(byte data[],int off,int len)
	{
		if (len > 0 && (((data[off+0] >> 5) & 0x1) == 1))
		{
			int paddingLength = (int)(data[off+(len-1)] & 0xff);
			len -= paddingLength;
			if (len < 0)
				len = 0;
		}

		return len;
	}

	/**
	 * Pushes the codec id to the track only on the first call; later calls are ignored, even when
	 * they pass a different id.
	 */
	protected void setVideoCodecId(RTPTrack rtpTrack,int videoCodecId)
	{
		if (!setVideoCodecId)
		{
			rtpTrack.setPublishVideoCodecId(videoCodecId);
			setVideoCodecId = true;
		}
	}

	protected void setAudioCodecId(RTPTrack rtpTrack,int audioCodecId)
	{
		if (!setAudioCodecId)
		{
			rtpTrack.setPublishAudioCodecId(audioCodecId);
			setAudioCodecId = true;
		}
	}

	/**
	 * Merges into the existing properties instead of replacing them, so keys already present
	 * survive unless the incoming map overwrites them.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Must run after setProperties, because the warning interval is read here from the merged
	 * properties and falls back to the current value, 6000 ms by default.
	 */
	public void init(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		
		rtcpMissingWarningTime = properties.getPropertyInt(Base64.getChars("", 46 + 44), rtcpMissingWarningTime);
		initDebugLog();
	}
	
	protected void initDebugLog()
	{
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}
	
	/**
	 * The first call only starts the clock. After that, any call made more than
	 * rtcpMissingWarningTime ms after the last mark logs a warning and restarts the clock, so with
	 * 6000 a stream lacking RTCP warns roughly every six seconds while packets keep arriving.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
			lastRTCPCheckTime = System.currentTimeMillis();
		else if (rtcpMissingWarningTime > 0 && System.currentTimeMillis() - lastRTCPCheckTime > rtcpMissingWarningTime)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.getChars("", 19 * 19));
			lastRTCPCheckTime = System.currentTimeMillis();
		}
	}

	/**
	 * Returns false when host checking is on and the packet comes from a different host than the
	 * first one seen, or when SSRC checking is on and the packet carries a different SSRC than the
	 * stored one. Both kinds of mismatch share mismatchWarned, so together they produce a single
	 * warning.
	 */
	public boolean checkRTPSSRC(SocketAddress socketAddress,RTPTrack rtpTrack,byte data[],int offset,int size)
	{
		boolean pass = true;
		// Stream settings and the remote host are captured only on the first packet, so later
		// changes to the stream are not picked up.
		if (firstRtpCheck)
		{
			checkRtpSsrc = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr())
			{
				if (socketAddress != null && socketAddress instanceof InetSocketAddress)
					rtpRemoteHost = ((InetSocketAddress)socketAddress).getAddress().getHostAddress();
			}
			firstRtpCheck = false;
		}

		if (rtpRemoteHost != null && socketAddress != null && socketAddress instanceof InetSocketAddress)
		{
			if (!((InetSocketAddress)socketAddress).getAddress().getHostAddress().equals(rtpRemoteHost))
				pass = false;

			if (!pass && !mismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.getChars("", -35 - 55)+((InetSocketAddress)socketAddress).getAddress().getHostAddress()+""+rtpRemoteHost); 
				mismatchWarned = true;
			}
		}

		boolean ssrcPass = true;
		if (checkRtpSsrc)
		{
			ssrcPass = false;
			// The RTP SSRC sits at bytes 8 to 11 of the fixed header.
			long newSsrc = BufferUtils.byteArrayToLong(data, offset+8, 4);
			if (ssrc == -1)
			{
				ssrc = newSsrc;
				ssrcPass = true;
			}
			else if (newSsrc == ssrc)
				ssrcPass = true;

			if (!ssrcPass && !mismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.getChars("", 1335 / 248)+Long.toHexString(ssrc)+""+Long.toHexString(newSsrc)); 
				mismatchWarned = true;
			}
		}

		return pass && ssrcPass;
	}

	/**
	 * Applies the same filtering as checkRTPSSRC, but to RTCP. It keeps its own host and
	 * first-check state while sharing the ssrc field, and its SSRC warning uses a separate
	 * once-only flag.
	 */
	public boolean checkRTCPSSRC(SocketAddress socketAddress,RTPTrack rtpTrack,byte data[],int offset,int size)
	{
		boolean pass = true;
		if (firstRtcpCheck)
		{
			checkRtcpSsrc = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr())
			{
				if (socketAddress != null && socketAddress instanceof InetSocketAddress)
					rtcpRemoteHost = ((InetSocketAddress)socketAddress).getAddress().getHostAddress();
			}
			firstRtcpCheck = false;
		}

		if (rtcpRemoteHost != null && socketAddress != null && socketAddress instanceof InetSocketAddress)
		{
			if (!((InetSocketAddress)socketAddress).getAddress().getHostAddress().equals(rtcpRemoteHost))
				pass = false;

			if (!pass && !mismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.getChars("", 1154 / 201)+((InetSocketAddress)socketAddress).getAddress().getHostAddress()+""+rtcpRemoteHost); 
				mismatchWarned = true;
			}
		}

		boolean ssrcPass = true;
		if (checkRtcpSsrc)
		{
			ssrcPass = false;
			// In an RTCP packet the sender SSRC follows the 4-byte common header, at bytes 4 to 7.
			long newSsrc = BufferUtils.byteArrayToLong(data, offset+4, 4);
			if (ssrc == -1)
			{
				ssrc = newSsrc;
				ssrcPass = true;
			}
			else if (newSsrc == ssrc)
				ssrcPass = true;

			if (!ssrcPass && !rtcpMismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.toString(1166 / 173, "")+Long.toHexString(ssrc)+""+Long.toHexString(newSsrc)); 
				rtcpMismatchWarned = true;
			}
		}

		return pass && ssrcPass;
	}
	
	/**
	 * Acts only when the track's stream belongs to an application instance. A handler class named
	 * in the properties is created by reflection, given the timecode provider and added as an RTCP
	 * listener. If loading or casting fails, the error is logged and the handler is skipped.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider,RTCPHandler rtcpHandler,RTPTrack track)
	{
		if (track.getStream().getAppInstance() != null)
		{
			String rtcpEventHandlerName = properties.getPropertyStr(FileChunk.toString(454 / 73, ""));
			if (rtcpEventHandlerName != null)
			{
				try
				{
					@SuppressWarnings({ "rawtypes" })
					Class cls = Class.forName(rtcpEventHandlerName);
					if (cls != null)
					{
						IRTCPEventNotify rtcpEventHandler = (IRTCPEventNotify)cls.newInstance();
						if (rtcpEventHandler != null)
						{
							rtcpEventHandler.setTimecodeProvider(timecodeProvider);
							rtcpHandler.addEventListener(rtcpEventHandler);
						}
						else
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(FileChunk.toString(21 * 11, "")+rtcpEventHandlerName);
					}
					else
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(FileChunk.toString(-18 - 42, "")+rtcpEventHandlerName);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(FileChunk.toString(33 * 9, "")+ex.toString());
				}
			}

		}
	}

	/**
	 * Returns the payload offset. This is hdrLen unless the extension bit (0x10 of the first byte)
	 * is set; in that case the 16-bit word count at hdrLen+2, plus the 4-byte extension header, is
	 * skipped, so hdrLen 12 with a count of 2 gives 24. A result at or beyond len falls back to
	 * hdrLen.
	 */
	public int skipRTPExtensions(byte data[],int off,int len,int hdrLen)
	{
		int extIndex = hdrLen;

		if (((data[off+0] >> 4) & 0x1) == 1)
		{
			int extHdrSize = (((int)(data[off+extIndex+2] & 0xff)) << 8) + ((int)(data[off+extIndex+3] & 0xff));
			extIndex += ((extHdrSize +1)<<2);

			if (extIndex >= len)
				extIndex = hdrLen;
		}

		return extIndex;
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return receiverReportHandler;
	}
}
