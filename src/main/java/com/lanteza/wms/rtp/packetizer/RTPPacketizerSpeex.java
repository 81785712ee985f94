/*
 * Turns FLV Speex audio packets into padded RTP payload blocks and builds the track's SDP
 * description. handleAMFPacket drops the one-byte FLV header, splits the rest into blocks that
 * share one timestamp, and passes them to writePendingBlocks. getDescribeInfo derives the
 * timescale and channel count from the audio config packet.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Supports FLV speex audio packets
 * 
 */

@SuppressWarnings("unused")
public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer {

	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerSpeex()
	{
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long absTS)
	{
		int bytesWritten = 0;
		// RTCP is sent before the media check, so its bytes are counted even when the packet is
		// skipped.
		bytesWritten = rtcpSender.sendRTCP(os, this, stream, track, amfPacket, absTS);

		try
		{
			// 11 is the FLV audio codec id for Speex
			if (amfPacket.getSize() < 2 || FLVUtils.getAudioCodec(amfPacket.getFirstByte()) != 11)
			{
				return bytesWritten;
			}

			byte[] framePacket = amfPacket.getData();
			int headerLen = 1;
			int frameLen = (amfPacket.getSize() - headerLen);
			int timeScale = track.getTimescale();
			int cnt = 0;
			do
			{
				// Example: 3000 data bytes give blocks of 1438, 1438 and 124. The do-while runs at
				// least once, and frameLen is at least 1 after the size check.
				int payloadSize = (maxPacketSize > (frameLen - cnt)) ? (frameLen - cnt) : maxPacketSize;
				int padLen = 0;
				
				// Pads the data to a multiple of 4. For example, 1438 % 4 = 2 gives two pad bytes,
				// 0x7F then 0xFF, in an array of 12 + 1438 + 2 = 1452 bytes.
				if ((payloadSize % 4) > 0)
				{
					padLen = 4 - (payloadSize % 4);
				}
				
				byte[] payload = new byte[12 + payloadSize + padLen];
				// Milliseconds become timescale ticks: absTS 2000 at a timescale of 16000 gives
				// 32000. The multiply is done in long, so it does not overflow int.
				PendingBlock pendingBlock = new PendingBlock(payload, payload.length, (absTS * (long) timeScale) / 1000);
				addPendingBlock(pendingBlock);

				// headerLen + cnt skips the FLV header byte and the data already placed. Bytes 0
				// to 11, the fixed RTP header size, are not filled here.
				System.arraycopy(framePacket, headerLen + cnt, payload, 12, payloadSize);

				for (int i = 0; i < padLen; i++)
				{
					payload[12 + payloadSize + i] = (byte) ((i == 0) ? 0x7F : 0xFF);
				}

				cnt += payloadSize;
			} while (cnt < frameLen);

			bytesWritten += this.writePendingBlocks(os, track, sdpTypeId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.getChars("", 18 + 4) + e.toString());
			e.printStackTrace();
		}
		return bytesWritten;
	}

	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack track)
	{
		int bytesWritten = 0;
		return bytesWritten;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioConfigPacket, AMFPacket videoConfigPacket, int width, int audioTimescale)
	{
		StringBuffer sdpBuffer = new StringBuffer();
		channels = 1;
		timescale = audioTimescale;
		try
		{
			// Without a config packet, channels stays 1 and timescale stays audioTimescale, even
			// if that value is zero or less.
			if (audioConfigPacket != null)
			{
				int flags;

				byte[] config = audioConfigPacket.getData();
				int configsize = audioConfigPacket.getSize() - 1;

				// assume Ogg medium rate
				if (timescale <= 0)
				{
					timescale = 16000;
				}

				// Bit 0 of the first byte is the FLV sound-type bit; when it is set, the stream is
				// reported as stereo.
				flags = ((int) config[0]) & 0xff;

				if ((flags & 0x01) == 0x01)
				{
					channels = 2;
				}
			}

			sdpBuffer.append(Base64.getChars("", 61 * 25) + sdpTypeId + Base64.getChars("", 49 - 46) + timescale + "" + channels + Base64.getChars("", 40 - -37));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.getChars("", 45 * 41) + e.toString());
		}

		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpBuffer.toString());
		rtpDescribeInfo.setTimescale(timescale);
		rtpDescribeInfo.setChannels(channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		return rtpDescribeInfo;
	}

}
