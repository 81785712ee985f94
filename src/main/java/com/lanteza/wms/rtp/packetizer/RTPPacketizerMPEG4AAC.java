/*
 * Packs AAC frames from FLV audio packets into RTP payloads. Each payload starts with a 16-bit
 * header-length field followed by one 16-bit entry per frame, each entry being a length shifted
 * left by 3. Small frames are held as pending fragments and merged until maxAudioGroupSize frames
 * or maxPacketSize bytes would be exceeded. A frame too large for one packet is split across
 * several packets instead. A flush turns the pending fragments into one pending block through
 * writePendingFragments and sends it with writePendingBlocks. The last group stays queued until a
 * later frame or flushPackets forces it out.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Byte budget for a payload without the 12-byte RTP header; both the grouping branch and the
	 * splitting branch compare against it.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * Frames waiting to be grouped; pendingCount and pendingSize hold the number of entries and
	 * their total bytes.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Upper limit on frames per grouped packet; it can be overridden once from the stream
	 * properties when the first packet arrives.
	 */
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * Timestamp of the first frame in the current group, or -1 while the group is empty; the whole
	 * group is sent with it.
	 */
	protected long pendingTimecode = -1;
	/**
	 * AAC sample rate used as the RTP clock; frames are dropped while it is not positive.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per frame, 1024 until the codec config supplies a value; it is the step between
	 * consecutive normalized timestamps.
	 */
	protected int sampleCount = 1024;
	@SuppressWarnings("unused")
	protected long lastTimecode = -1;

	/**
	 * Rate and timestamp of the previous frame, used to keep the timestamps exactly one frame
	 * apart.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean inited = false;

	public RTPPacketizerMPEG4AAC()
	{
		super();
		
		// aac rtp packets are dynamic packets
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket audioPacket, long absTimeCode)
	{
		int bytesWritten = 0;
		byte[] b;
		
		// The property lookup runs only on the first call, so later property changes are not seen,
		// but setMaxAudioGroupSize still applies.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					maxAudioGroupSize = props.getPropertyInt(Base64.getChars("", 16 + 6), maxAudioGroupSize);
			}
			inited = true;
		}
		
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

				// ignore the codec config packet
				if (!FLVUtils.isAudioCodecConfig(audioPacket))
				{

					// The clock is looked up lazily from the stream's codec config packet.
					// getDescribeInfo can set it first, in which case this lookup is skipped.
					if (this.timescale < 0)
					{
						AMFPacket codecConfigPacket = stream.getAudioCodecConfigPacket(absTimeCode);
						if (codecConfigPacket != null && codecConfigPacket.getSize() >= 4)
						{
							// Offset 2 skips the two FLV audio header bytes that precede the codec
							// config.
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
						// Milliseconds converted to sample units; for example, 1000 ms at 44100 Hz
						// gives 44100.
						long timecode = Math.round(absTimeCode * this.timescale / 1000.0);

						// With an unchanged rate, the previous timestamp plus one frame predicts
						// this one. For example, 44100 + 1024 = 45124, which is 1023.22 ms and
						// rounds to 1023, so a packet time of 1022-1024 ms accepts the prediction.
						if (lastAACSampleRate != -1 && lastAACSampleRate == this.timescale)
						{
							long normalizedTimecode = lastAACTimecode + this.sampleCount;
							long aacTimecodeMS = Math.round((double) normalizedTimecode * 1000.0 / (double) lastAACSampleRate);

							int diff = (int) Math.abs(aacTimecodeMS - absTimeCode);
							// Within 1 ms, the prediction becomes both the new reference and this
							// frame's timestamp. Otherwise the reference is rebuilt from the
							// packet time, and the millisecond-based value is used.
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
							// On the first frame or after a rate change, the reference starts from
							// the packet time.
							lastAACSampleRate = this.timescale;
							lastAACTimecode = Math.round(absTimeCode * lastAACSampleRate / 1000.0);
						}

						b = audioPacket.getData();
						// The raw AAC frame starts after the 2-byte FLV audio header.
						int configHeaderLength = 2;
						int payloadLen = audioPacket.getSize() - configHeaderLength;
						// The size goes into a 2-byte field after the shift, which holds frames up
						// to 8191 bytes.
						int payloadSizeBits = payloadLen << 3;

						// A frame that exceeds the budget together with its 4-byte header section
						// is split. Any open group is sent first, so packets leave in arrival
						// order.
						if (payloadLen + 4 > maxPacketSize)
						{
							writePendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
							bytesWritten += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;

							// Each fragment repeats the 4-byte header section, which leaves
							// maxPacketSize minus 4 bytes for frame data.
							int maxFragmentDataSize = maxPacketSize - 2 - 2;
							// find number of fragments that create even size blocks
							int numberFragments = payloadLen / maxFragmentDataSize + (payloadLen % maxFragmentDataSize > 0 ? 1 : 0);
							// find the size of the fragments
							int fragmentDataSize = payloadLen / numberFragments + (payloadLen % numberFragments > 0 ? 1 : 0);
							// Fragments are sized evenly by ceiling division. With a limit of 1356
							// bytes, a 3000-byte frame becomes 3 fragments of 1000 bytes; a
							// 3001-byte frame becomes 1001, 1001 and 999.
							int offset = 0;
							int fragmentCount = 0;
							do
							{
								int curFragmentSize = fragmentDataSize;
								// Only the last fragment can be shorter.
								if (offset + curFragmentSize > payloadLen)
									curFragmentSize = payloadLen - offset;

								int curBlockSize = 12 + 4 + curFragmentSize;
								byte[] blockData = new byte[curBlockSize];

								// Every fragment of the frame shares this timestamp, which is
								// computed by truncating division rather than taken from the
								// normalized timecode.
								long curFragmentTimecode = absTimeCode * this.timescale / 1000;
								addPendingBlock(new RTPPacketizerBase.PendingBlock(blockData, curBlockSize, curFragmentTimecode));

								// Header length 16 bits (one entry), followed by the whole frame's
								// size rather than this fragment's.
								BufferUtils.intToByteArray(16, blockData, 12, 2);
								BufferUtils.intToByteArray(payloadSizeBits, blockData, 12 + 2, 2);
								System.arraycopy(b, configHeaderLength + offset, blockData, 12 + 4, curFragmentSize);

								fragmentCount++;
								offset += curFragmentSize;
							}
							while (offset < payloadLen);

							// The fragments go out as one batch, so only the last one carries the
							// marker bit.
							bytesWritten += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
						}
						else
						{
							// Payload size if this frame joins the group: 2 bytes, plus 2 per
							// entry, plus all frame bytes. For example, 3 pending 300-byte frames
							// and a 400-byte frame give 2 + 8 + 1300 = 1310.
							int newSize = 2 + 2 * (pendingCount + 1) + (pendingSize + payloadLen);

							// A full or overflowing group is sent first, and the new frame then
							// starts the next group.
							if (pendingCount >= maxAudioGroupSize || newSize > maxPacketSize)
							{
								writePendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
								bytesWritten += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
								pendingCount = 0;
								pendingSize = 0;
								pendingTimecode = -1;
							}

							pendingFragments.add(new PacketFragment(b, configHeaderLength, payloadLen));
							pendingCount++;
							pendingSize += payloadLen;
							// The group takes the timestamp of its first frame.
							if (pendingTimecode < 0)
								pendingTimecode = timecode;
						}
					}

				}
			}
		}
		catch (Exception e)
		{
			// After logging, processing of this packet stops, but bytes already written are still
			// returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.toString(1642 / 252, "") + e.toString());
			e.printStackTrace();
		}

		return bytesWritten;
	}

	/**
	 * Builds one pending block from the pending fragments: header room, the length field, one
	 * entry per fragment, then the frame bytes in the same order. count and size size the buffer,
	 * so they must match the list. An empty list queues nothing.
	 */
	final private void writePendingFragments(OutputStream outputStream, int count, int size, long timecode)
	{
		int lengthFieldSize = 2 * count;
		int curMediaPos = 0;
		int curHeaderPos = 0;
		int i;

		int pendingFragmentsLen = pendingFragments.size();
		if (pendingFragmentsLen > 0)
		{
			PacketFragment fragment = null;
			int curBlockSize = RTPPacketizerMPEG4AAC.RTPHEADERSIZE + 2 + lengthFieldSize + size;
			byte[] blockData = new byte[curBlockSize];
			addPendingBlock(new RTPPacketizerBase.PendingBlock(blockData, curBlockSize, timecode));
			curMediaPos = 12;

			BufferUtils.intToByteArray(lengthFieldSize << 3, blockData, curMediaPos + curHeaderPos, 2);
			curHeaderPos += 2;

			for (i = 0; i < pendingFragmentsLen; i++)
			{
				fragment = pendingFragments.get(i);
				BufferUtils.intToByteArray(fragment.getLen() << 3, blockData, curMediaPos + curHeaderPos, 2);
				curHeaderPos += 2;
			}
			for (i = 0; i < pendingFragmentsLen; i++)
			{
				fragment = pendingFragments.get(i);
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), blockData, curMediaPos + curHeaderPos, fragment.getLen());
				curHeaderPos += fragment.getLen();
			}

			pendingFragments.clear();
		}
	}

	/**
	 * Sends a partially filled group; returns 0 when nothing is pending.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		int bytesWritten = 0;

		if (pendingCount > 0)
		{
			writePendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
			bytesWritten += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}

		return bytesWritten;
	}

	/**
	 * Builds the description text and resets channels and timescale. A positive clockRate wins;
	 * otherwise the decoded sample rate is used, and that rate then becomes the clock for
	 * handleAMFPacket. The config bytes after the 2-byte header are hex-encoded, and without a
	 * usable config packet a single zero byte is encoded. After an exception, the text built so
	 * far is still returned.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioPacket, AMFPacket configPacket, int bandwidth, int clockRate)
	{
		StringBuffer sb = new StringBuffer();
		byte[] configBytes;

		channels = 0;
		this.timescale = clockRate;

		try
		{
			long timecode = audioPacket == null ? 0 : audioPacket.getAbsTimecode();

			// configPacket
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
					channels = aacFrame.getChannels();
				}
			}

			sb.append(Base64.getChars("", 200 / 33) + sdpTypeId + Base64.getChars("", 13 * 7) + this.timescale + "" + channels + FileChunk.toString(35 - 26, ""));
			sb.append(FileChunk.toString(74 - 18, "") + sdpTypeId + Base64.getChars("", 45 * 13) + BufferUtils.encodeHexString(configBytes) + FileChunk.toString(14 - -54, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.getChars("", 61 * 19) + e.toString());
		}

		RTPDescribeInfo bandwidthInfo = new RTPDescribeInfo();
		bandwidthInfo.setSDPStr(sb.toString());
		bandwidthInfo.setTimescale(this.timescale);
		bandwidthInfo.setChannels(channels);
		bandwidthInfo.setSDPTypeId(sdpTypeId);

		return bandwidthInfo;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}

}
