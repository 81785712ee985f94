/*
 * Packetizes AAC frames one per RTP packet. Each payload is the frame prefixed by its length,
 * written as a run of 255-valued bytes plus a final remainder byte. Each block is sent at once, so
 * nothing is left pending and flushPackets has nothing to do. Timestamps advance by one frame's
 * sample count while they stay within 1 ms of the packet time. getDescribeInfo builds the
 * description from settings read from the source stream's RTP audio track, or else from a 6-byte
 * config built bit by bit from the AAC codec config.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{

	/**
	 * RTP clock rate; frames are dropped until a codec config or getDescribeInfo makes it
	 * positive.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per frame and the step between timestamps; getDescribeInfo doubles it when the
	 * track's timescale exceeds the decoded rate.
	 */
	protected int sampleCount = 1024;

	/**
	 * Rate and timestamp of the previous frame, used to keep the timestamps one frame apart.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	public RTPPacketizerMPEG4LATM()
	{
		super();
		
		// aac rtp packets are dynamic packets
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket audioPacket, long absTimeCode)
	{
		int bytesWritten = 0;
		byte[] b;

		// send messages that may be needed for the stream
		bytesWritten += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, audioPacket, absTimeCode);

		try
		{
			// A packet shorter than 4 bytes produces no RTP output, although the RTCP step above
			// has already run.
			if (audioPacket.getSize() >= 4)
			{
				int firstByte = audioPacket.getFirstByte();
				int secondByte = audioPacket.getSecondByte();
				int audioCodec = FLVUtils.getAudioCodec(firstByte);

				// ignore the codec config packet (codec 10 is AAC, second byte 1 is AAC data)
				if ((audioCodec != 10) || secondByte == 1)
				{

					// Sample rate, channels and frame length come lazily from the stream's codec
					// config packet, read past its 2-byte header.
					if (this.timescale < 0)
					{
						AMFPacket codecConfigPacket = stream.getAudioCodecConfigPacket(absTimeCode);
						if (codecConfigPacket != null && codecConfigPacket.getSize() >= 4)
						{
							AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfigPacket.getData(), 2);
							if (frame != null)
							{
								this.timescale = frame.getSampleRate();
								this.channels = frame.getChannels();
								this.sampleCount = frame.getSampleCount();
							}
						}
					}

					if (this.timescale > 0)
					{
						long timecode = Math.round(absTimeCode * this.timescale / 1000.0);

						// For example, at 48000 Hz with a previous timestamp of 48000, the
						// prediction 49024 is 1021.33 ms, which rounds to 1021. A packet time of
						// 1020-1022 ms keeps it; otherwise the reference is rebuilt and the
						// millisecond-based value is used.
						if (lastAACSampleRate != -1 && lastAACSampleRate == this.timescale)
						{
							long normalizedTimecode = lastAACTimecode + this.sampleCount;
							long aacTimecodeMS = Math.round((double) normalizedTimecode * 1000.0 / (double) lastAACSampleRate);

							int diff = (int) Math.abs(aacTimecodeMS - absTimeCode);
							if (diff <= 1)
							{
								lastAACTimecode = normalizedTimecode;
								timecode = normalizedTimecode;
							}
							else
							{
								// reset to the correct timecode
								lastAACTimecode = Math.round(absTimeCode * lastAACSampleRate / 1000.0);
							}
						}
						else
						{
							lastAACSampleRate = this.timescale;
							lastAACTimecode = Math.round(absTimeCode * lastAACSampleRate / 1000.0);
						}

						b = audioPacket.getData();
						int configHeaderLength = 2;
						int payloadLen = audioPacket.getSize() - configHeaderLength;

						// One 255 byte is written per full 255 bytes, then the remainder; for
						// example, 600 bytes give 255, 255, 90. payloadLen / 255 + 1 slots is
						// exactly enough in every case.
						byte[] pktLenArr = new byte[payloadLen / 255 + 1];
						int pktLenArrLen = 0;
						int leftOver = payloadLen;

						while (leftOver > 255)
						{
							pktLenArr[pktLenArrLen++] = (byte) 255;
							leftOver -= 255;
						}
						// A remainder of exactly 255 is followed by a 0 byte so the run has an
						// end; 255 bytes encode as 255, 0.
						if (leftOver == 255)
						{
							pktLenArr[pktLenArrLen++] = (byte) 255;
							pktLenArr[pktLenArrLen++] = (byte) 0;
						}
						else
						{
							pktLenArr[pktLenArrLen++] = (byte) leftOver;
						}

						int curMediaPos = 0;
						// The block holds 12 bytes of header room, then the length prefix, then
						// the frame.
						int curBlockSize = 12 + pktLenArrLen + payloadLen;
						byte[] blockData = new byte[curBlockSize];
						curMediaPos = 12;
						addPendingBlock(new RTPPacketizerBase.PendingBlock(blockData, curBlockSize, timecode));
						System.arraycopy(pktLenArr, 0, blockData, curMediaPos, pktLenArrLen);
						curMediaPos += pktLenArrLen;
						System.arraycopy(b, configHeaderLength, blockData, curMediaPos, payloadLen);

						// Each frame is sent as its own batch, so every packet carries the marker
						// bit.
						bytesWritten += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
					}

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.toString(57 - -2, "") + e.toString());
			e.printStackTrace();
		}

		return bytesWritten;
	}

	/**
	 * Nothing is buffered between calls, so this always returns 0.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		int bytesWritten = 0;
		return bytesWritten;
	}

	/**
	 * Builds two text parts: one with the payload type, clock rate and channel count, and one with
	 * optional parameters. Each optional parameter is added only when it is non-negative or
	 * non-null. The track's own clock and channel count override values decoded from the config.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioPacket, AMFPacket configPacket, int bandwidth, int clockRate)
	{
		StringBuffer sb = new StringBuffer();
		StringBuffer fmtpStr;
		byte[] configBytes;

		channels = 0;
		this.timescale = clockRate;

		try
		{
			long timecode = audioPacket == null ? 0 : audioPacket.getAbsTimecode();
			// These are the defaults when no matching source track exists. When a track matches,
			// any setting it lacks becomes -1 and is left out of the text. A value that fails to
			// parse keeps its default.
			int bitrate = 0;
			String configStr = null;
			int randomAccessIndication = -1;
			int streamStateIndication = 15;
			int cpresent = 2;
			int trackChannels = -1;
			int trackTimescale = -1;

			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						String audioTrackCodec = audioTrack.getTrackInfo(FileChunk.toString(86 + 27, ""));
						// Track settings are read only when the track's codec info matches;
						// otherwise the defaults stand.
						if (audioTrackCodec != null && audioTrackCodec.equalsIgnoreCase(FileChunk.toString(21 - 8, "")))
						{

							String audioTrackBitrate = audioTrack.getTrackInfo(FileChunk.toString(-63 - -50, ""));
							if (audioTrackBitrate != null)
							{
								try
								{
									bitrate = Integer.parseInt(audioTrackBitrate);
								}
								catch (Exception e)
								{
								}
							}
							else
								bitrate = -1;
							String atConfigStr = audioTrack.getTrackInfo(FileChunk.toString(-11 - 62, ""));
							if (atConfigStr != null)
							{
								configStr = atConfigStr;
							}
							String atRandomAccessIndication = audioTrack.getTrackInfo(FileChunk.toString(26 - 32, ""));
							if (atRandomAccessIndication != null)
							{
								try
								{
									randomAccessIndication = Integer.parseInt(atRandomAccessIndication);
								}
								catch (Exception e)
								{
								}
							}
							else
								randomAccessIndication = -1;
							String atStreamStateIndication = audioTrack.getTrackInfo(FileChunk.toString(51 - -13, ""));
							if (atStreamStateIndication != null)
							{
								try
								{
									streamStateIndication = Integer.parseInt(atStreamStateIndication);
								}
								catch (Exception e)
								{
								}
							}
							else
								streamStateIndication = -1;
							String atCpresent = audioTrack.getTrackInfo(Base64.getChars("", 25 * 27));
							if (atCpresent != null)
							{
								try
								{
									cpresent = Integer.parseInt(atCpresent);
								}
								catch (Exception e)
								{
								}
							}
							else
								cpresent = -1;
							trackTimescale = audioTrack.getTimescale();
							trackChannels = audioTrack.getChannelCount();
						}
					}
				}
			}

			// configPacket
			int objectType = 2;
			// Fallback settings in the AAC standard's encoding (object type 2 is AAC LC, rate
			// index 4 is 44100 Hz, channel config 2 is stereo), replaced by the decoded config
			// when one is present.
			int frequencyIndex = 4;
			int channelConfiguration = 2;
			int timeSizeLength = 0;
			int ffValue = 0xFF;
			// The raw config is used only for decoding; the encoded config comes from the track
			// string or from the bits built below.
			configBytes = new byte[1];

			if (configPacket != null && configPacket.getSize() >= 4)
			{
				configBytes = new byte[configPacket.getSize() - 2];
				System.arraycopy(configPacket.getData(), 2, configBytes, 0, configBytes.length);
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configBytes, 0);
				if (aacFrame != null)
				{
					if (this.timescale <= 0)
						this.timescale = aacFrame.getSampleRate();
					this.channels = aacFrame.getChannels();
					objectType = aacFrame.getProfileObjectType();
					frequencyIndex = aacFrame.getRateIndex();
					channelConfiguration = aacFrame.getChannelIndex();
				}
			}

			if (configStr == null)
			{
				// build a default 6 byte config from the AAC settings
				configBytes = new byte[6];
				// The field widths total 48 bits, exactly 6 bytes. That is 15 bits before the
				// 5-bit object type, 4-bit rate index and 4-bit channel config, then 3+1+1+1+8+6 =
				// 20 bits.
				BitWriter bw = new BitWriter(configBytes);
				bw.putInt(1, 0);
				bw.putInt(1, 1);
				bw.putInt(6, 0);
				bw.putInt(4, 0);
				bw.putInt(3, 0);
				bw.putInt(5, objectType);
				bw.putInt(4, frequencyIndex);
				bw.putInt(4, channelConfiguration);
				bw.putInt(3, timeSizeLength);
				bw.putInt(1, 0);
				bw.putInt(1, 0);
				bw.putInt(1, 0);
				bw.putInt(8, ffValue);
				bw.putInt(6, 0);
				configStr = BufferUtils.encodeHexString(configBytes);
			}

			// the track's own timescale and channel count take precedence
			if (trackTimescale > 0)
			{
				// For example, a decoded 48000 against a 96000 track clock turns 1024 into 2048;
				// the doubling repeats on each call where this holds.
				if (trackTimescale > this.timescale)
					sampleCount <<= 1;
				this.timescale = trackTimescale;
				this.channels = trackChannels;
			}

			sb.append(Base64.getChars("", 44 - -50) + sdpTypeId + Base64.getChars("", 51 * 5) + this.timescale + "" + channels + Base64.getChars("", 456 / 132));

			fmtpStr = new StringBuffer("");

			if (streamStateIndication >= 0)
				fmtpStr.append(Base64.getChars("", 19 - 30) + streamStateIndication);

			if (cpresent >= 0)
				fmtpStr.append(FileChunk.toString(22 - 42, "") + cpresent);

			if (bitrate >= 0)
				fmtpStr.append(Base64.getChars("", 1048 / 181) + bitrate);

			// The config hex is written in upper case whichever source it came from.
			if (configStr != null)
				fmtpStr.append(FileChunk.toString(1 - 49, "") + configStr.toUpperCase());

			if (randomAccessIndication >= 0)
				fmtpStr.append(Base64.getChars("", 36 + 85) + randomAccessIndication);

			// Removes the leading character left by the first appended parameter.
			if (fmtpStr.length() > 0)
				fmtpStr.deleteCharAt(0);

			sb.append(FileChunk.toString(-77 + 123, "") + sdpTypeId + " " + fmtpStr.toString() + Base64.getChars("", 44 + 88));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.toString(9 * 63, "") + e.toString());
		}

		// After an exception, the text built so far is still returned with the current timescale
		// and channels.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sb.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(this.channels);
		describeInfo.setSDPTypeId(this.sdpTypeId);

		return describeInfo;
	}

}
