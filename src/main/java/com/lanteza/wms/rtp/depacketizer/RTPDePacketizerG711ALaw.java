/*
 * Converts audio RTP packets into RTPPacket objects and writes them to the track once RTCP time
 * sync is ready. rtcpHandler maps the rollover-extended RTP timestamp to stream time. canHandle
 * chooses codecId from the track's sample type. startup registers the RTCP listeners, which also
 * lets getAdjTimecode report the latest synced time. handleRTCPPacket forwards only filtered RTCP
 * packets to rtcpHandler.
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer,IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1;
	/**
	 * Extends the 32-bit RTP timestamp across wraparound so that timecodes keep increasing.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean enabled = true;
	private int codecId = 0; 

	@Override
	public void init(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext,rtpDePacketizerItem);
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 53 * 31));
		}
	}

	/**
	 * Sets codecId as a side effect, to 7 or 8 depending on the sample type prefix. Non-audio
	 * tracks and a null sample type return false and leave codecId unchanged.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String packetdef = rtpTrack.getSampleType();
			if (packetdef != null)
			{
				packetdef = packetdef.toLowerCase();
				if (packetdef.startsWith(Base64.getChars("", 109 - 84)))
				{
					codecId = 7;
					return true;
				}
				else if (packetdef.startsWith(FileChunk.toString(37 + 48, "")))
				{
					codecId = 8;
					return true;
				}
				return false;
			}
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress socketAddress,RTPTrack rtpTrack,byte data[],int off,int len)
	{
		if (debugLog)
		{

			int dumpLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(414 / 84, "")+rtpTrack.getTrackId()+""+len+FileChunk.toString(54 + 70, "")+DebugUtils.formatBytesShort(data,off,dumpLen)+"");
		}

		if (!checkRTCPSSRC(socketAddress,rtpTrack,data,off,len))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress,rtpTrack,data,off,len);
	}

	public void handleRTPPacket(SocketAddress socketAddress,RTPTrack rtpTrack,byte data[],int off,int len)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", -36 - 54)+rtpTrack.getTrackId()+""+len+Base64.getChars("", 60 + 54)+DebugUtils.formatBytesShort(data,off,dumpLen)+""); 
		}
		
		// The receiver statistics see every packet, including those the source checks below
		// reject.
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, data, off, len);

		if (!checkRTPSSRC(socketAddress,rtpTrack,data,off,len))
			return;

		len = removeRTPPadding(data,off,len);

		sequence.handleRTPPacket(rtpTrack, data, off, len);

		long timecode = BufferUtils.byteArrayToLong(data, off+4, 4);
		
		rolloverTimestamp.set(timecode);
		lastTimecode = rolloverTimestamp.get();
		int timeScale = rtpTrack.getTimescale();

		int channelCount = rtpTrack.getChannelCount();
		if (channelCount <= 0)
			channelCount = 1;

		setAudioCodecId(rtpTrack,codecId);

		try
		{
			int hdrLen = 12;
			// offset of the payload, past the RTP header and any header extension
			int extOffset = skipRTPExtensions(data,off,len,hdrLen);

			if (codecId <= 0)
			{
				String packetdef = rtpTrack.getSampleType();
				if (packetdef != null)
				{
					packetdef = packetdef.toLowerCase();
					if (packetdef.startsWith(FileChunk.toString(1420 / 204, "")))
					{
						codecId = 7;
					}
					else if (packetdef.startsWith(Base64.getChars("", 430 / 119)))
					{
						codecId = 8;
					}
				}
			}

			// currentPacket is cleared at the end of each successful pass, so each RTP packet
			// normally yields its own RTPPacket holding one fragment.
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(codecId);
				// Mono at 8000 Hz gives frame type 2, and stereo at 16000 Hz gives 3 OR 0x08,
				// which is 11. Rates above 22050 Hz add 0x0c instead.
				int frameType = 2 + (channelCount-1);
				if (timeScale > 22050)
					frameType = (byte)(frameType | 0x0c);
				else if (timeScale > 11025)
					frameType = (byte)(frameType | 0x08);
				else if (timeScale > 8000)
					frameType = (byte)(frameType | 0x04);
				currentPacket.setFrameType(frameType);
				currentPacket.setTimecode(rolloverTimestamp.get());
			}
			
			PacketFragment fragment = new PacketFragment(data, off + extOffset, len-extOffset);
			currentPacket.addFragment(fragment);

			fragmentCount++;

			long newTimecode = currentPacket.getTimecode();
			
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, newTimecode);
			// Until RTCP time sync is ready, the packet is discarded and the missing-RTCP warning
			// timer is checked instead.
			if (!timeSyncReady)
			{
				checkRTCPMissingWarning();
			}
			else
			{
	            newTimecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimestamp.get(), timeScale);
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(rtpTrack,newTimecode);
			}
	
			currentPacket = null;
			fragmentCount = 0;
		}
		catch (Exception e)
		{
			// Processing errors are logged only at debug level, and the packet in progress is not
			// written.
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-61 - -44, "")+e.toString());
		}
	}

	/**
	 * Registers this object as the timecode provider for the generic RTCP handler and for any
	 * application handler named in the properties.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 until a packet has been seen and time sync is ready for it; after that, it
	 * returns the last timestamp converted through the RTCP mapping.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack,lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		
		return -1;
	}
}
