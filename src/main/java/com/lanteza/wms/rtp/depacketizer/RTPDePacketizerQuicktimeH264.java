/*
 * Rebuilds video frames from RTP packets. Each payload holds a 4-byte header, then optional
 * payload-description and extra-info blocks, then media bytes. handleRTPPacket checks the SSRC,
 * strips padding and tracks sequence and timestamp. Until codec config is known, it gathers
 * description blocks across packets and passes them to parsePayloadDescription, which walks the
 * records and stores the matching child box through setCodecConfig. Media bytes are collected as
 * fragments into one RTPPacket per frame, which is sent on the end bit; sequence gaps flush
 * partial frames and may make the reader wait for a frame end again.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Fed with every packet that passes the SSRC check; its longValue is the sequence number
	 * compared with lastSequence and pendingSequence.
	 */
	private RTPSequence sequence = new RTPSequence();

	/**
	 * Frame under construction; null between frames and while waiting for a frame end.
	 */
	private RTPPacket packet = null;
	/**
	 * Description bytes gathered across packets before parsing; pendingSequence is the sequence of
	 * the last packet appended, or -1 when nothing is pending.
	 */
	private byte[] pendingData = null;
	private long pendingSequence = -1;
	private Object codecConfigLock = new Object();
	/**
	 * Timestamp of the last accepted packet, -1 until one is accepted; read by getAdjTimecode.
	 */
	private long keyframeTimecode = -1;
	private long lastSequence = -1;
	/**
	 * While true, packets are dropped until one carries the end bit; startup replaces this initial
	 * value with the track's setting.
	 */
	private boolean waitForFirstEnd = true;
	/**
	 * Counts packets dropped while waiting, for debug output only; reset on each resync.
	 */
	private int frameCount = 0;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Once true, description blocks are skipped instead of buffered.
	 */
	private boolean codecConfigReceived = false;

	public RTPDePacketizerQuicktimeH264()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		super.init(rtpContext, packetizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 47 * 3));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			// Accepts only video tracks whose lower-cased sample type begins with a fixed prefix;
			// a null sample type is refused.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.getChars("", -41 - 10)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int debugLengthMax = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", -64 - 11) + track.getTrackId() + "" + length + FileChunk.toString(117 + 17, "") + DebugUtils.formatBytesShort(data, offset, debugLengthMax) + "");
		}

		// RTCP packets that fail the SSRC check are dropped before they reach the shared RTCP
		// handler.
		if (!checkRTCPSSRC(remoteAddress, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, track, data, offset, length);
	}

	public void setCodecConfig(RTPTrack track, byte[] data, int dataOffset, int dataLength)
	{
		// Copies exactly dataLength bytes into a new array, so the track never holds the caller's
		// buffer; the lock keeps the copy, the store and the flag together.
		synchronized (codecConfigLock)
		{
			byte[] codecConfig = new byte[dataLength];
			System.arraycopy(data, dataOffset, codecConfig, 0, dataLength);
			track.setCodecConfig(codecConfig);
			codecConfigReceived = true;
		}
	}

	protected boolean isCodecConfig(RTPTrack track)
	{
		// Only a true answer is cached; after a false one the track is asked again on the next
		// call.
		if (!codecConfigReceived)
		{
			codecConfigReceived = track.isCodecConfig();
		}
		return codecConfigReceived;
	}

	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	public static String logTimeContext(RTPTrack track)
	{
		String strTime = "";
		Date now = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(FileChunk.toString(53 - -14, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		strTime = fdf.format(now);
		// Builds a label for debug lines from the stream name, or fixed text when track is null,
		// followed by the current time in the system default zone and locale.
		return ((track == null) ? FileChunk.toString(44 + 13, "") : track.getStream().getStreamName()) + Base64.getChars("", 73 - 50) + strTime + FileChunk.toString(43 * 17, "");
	}

	public void parsePayloadDescription(RTPTrack track, byte[] data)
	{
		String boxType = "";
		if (data.length >= 4)
			boxType = BufferUtils.byteArrayToString(data, 0, 4);

		// Parsing continues only when the first 4 bytes match the expected box type.
		if (!boxType.equals(Base64.getChars("", 245 / 81)))
			return;

		// Records start after an 8-byte lead-in; each one has a 2-byte length that excludes its
		// own 4-byte header, then a 2-byte type.
		int offset = 8;
		while (offset < data.length)
		{
			int payloadLength = BufferUtils.byteArrayToInt(data, offset, 2);
			String recordType = BufferUtils.byteArrayToString(data, offset + 2, 2);

			int dataLengthOffset = -1;
			int configLength = -1;

			try
			{
				if (recordType.equals(Base64.getChars("", 69 + 82)))
				{
					// A matching record holds a 4-byte description size, then a 4-byte description
					// type.
					int recordOffset = offset + 4;
					configLength = BufferUtils.byteArrayToInt(data, recordOffset, 4);
					String configType = BufferUtils.byteArrayToString(data, recordOffset + 4, 4);
					if (configType.equals(FileChunk.toString(821 / 164, "")))
					{
						int decoderConfigRecordOffset = recordOffset + 8;
						// sizes of the fixed fields ahead of the length-prefixed name
						dataLengthOffset = 8 + 4 + 4 + 4 + 4 + 2 + 2 + 4 + 4 + 4 + 2;

						// The fixed fields sum to 42 bytes and end at a 1-byte length that
						// prefixes a name; the name and a further 30 bytes are skipped to reach
						// the child boxes.
						int offsetData = decoderConfigRecordOffset + dataLengthOffset;
						int hdrPrefixSize = 1;
						int hdrDataLength = BufferUtils.byteArrayToInt(data, offsetData, hdrPrefixSize);

						String mediaType = BufferUtils.byteArrayToString(data, offsetData + hdrPrefixSize, hdrDataLength);
						offsetData += hdrPrefixSize + hdrDataLength;
						offsetData += 30;

						// walk the child boxes until the end of the record
						while (true)
						{
							// Each child box starts with a 4-byte size that includes its 8-byte
							// header; a size of 0, a size below 8 or a size past the buffer end
							// stops the walk.
							int lengthMAC = BufferUtils.byteArrayToInt(data, offsetData, 4);
							if (lengthMAC == 0)
								break;
							if (lengthMAC < 8 || lengthMAC > data.length - offsetData)
								break;

							String macType = BufferUtils.byteArrayToString(data, offsetData + 4, 4);
							if (macType.equals(Base64.getChars("", 53 * 61)))
							{
								// The matching box body becomes the track's codec config; for
								// example, a 40-byte box gives 32 bytes starting at offsetData +
								// 8.
								setCodecConfig(track, data, offsetData + 8, lengthMAC - 8);
							}
							offsetData += lengthMAC;
							if (offsetData >= (recordOffset + configLength))
								break;
						}
					}
				}
			}
			catch (Exception e)
			{
				// A malformed record is logged and the loop moves on to the next record.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.toString(62 - -46, "") + e.toString());
				e.printStackTrace();
			}
			// Example: a record length of 20 at offset 8 moves to 32; the loop ends when fewer
			// than 5 bytes remain, as with data.length 100 and offset 96.
			offset += payloadLength + 4;
			if ((offset + 4) >= data.length)
				break;
		}
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int debugLengthMax = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 915 / 148) + track.getTrackId() + "" + length + Base64.getChars("", -23 + 77) + DebugUtils.formatBytesShort(data, offset, debugLengthMax) + "");
		}

		// This call comes before the SSRC check, so that handler sees packets dropped here as
		// well.
		receiverReportHandler.handleRTPPacket(remoteAddress, track, data, offset, length);

		if (!checkRTPSSRC(remoteAddress, track, data, offset, length))
			return;

		int len = removeRTPPadding(data, offset, length);
		sequence.handleRTPPacket(track, data, offset, len);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long rtpTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(rtpTimecode);

		setVideoCodecId(track, 7);

		try
		{
			// The top bit of header byte 1, the RTP marker bit, is taken here as the end of a
			// frame.
			int paddingFlag = ((data[offset + 1] >> 7) & 0x01);
			boolean isLastFrame = (paddingFlag == 1);

			// offsetExt points past the 12-byte fixed header and any extension; the flags come
			// from the first three payload bytes.
			int offsetExt = skipRTPExtensions(data, offset, len, 12);
			// fixed 4 byte payload header
			int indexOffset = 4;

			int nri = (data[offset + offsetExt + 0] >> 2) & 0x03;
			int syncFlag = ((data[offset + offsetExt + 0] >> 1) & 0x01);
			int payloadDescFlag = (data[offset + offsetExt + 0] & 0x01);
			int extraInfoFlag = ((data[offset + offsetExt + 1] >> 7) & 0x01);
			int lum3 = ((data[offset + offsetExt + 2] >> 7) & 0x01);

			int AHStuffSize = 0;
			if (payloadDescFlag == 1)
			{
				int FU_C = ((data[offset + offsetExt + indexOffset + 0] >> 7) & 0x01);
				int AU = ((data[offset + offsetExt + indexOffset + 0] >> 6) & 0x01);
				int endOfRawBytes = ((data[offset + offsetExt + indexOffset + 0] >> 5) & 0x01);
				int startPayload = ((data[offset + offsetExt + indexOffset + 0] >> 4) & 0x01);
				int descLength = (data[offset + offsetExt + indexOffset + 2] << 8) + (data[offset + offsetExt + indexOffset + 3] & 0xff);
				// block length is padded to a multiple of 4
				int descPadding = 4 - descLength % 4;
				if (descPadding == 4)
					descPadding = 0;
				// Example: descLength 30 gives padding 2 and a 32-byte block; descLength 32 gives
				// padding 4, which is reset to 0.
				int paddedDescLength = descLength + descPadding;

				// If a block is shorter than its own 4-byte header or runs past the packet end,
				// any partial description is dropped and the whole packet is discarded.
				if (paddedDescLength < 4 || paddedDescLength > len - (offsetExt + indexOffset))
				{
					pendingData = null;
					pendingSequence = -1;
					return;
				}

				if (!isCodecConfig(track))
				{
					if (endOfRawBytes == 1)
					{
						// Bit 5 starts a fresh buffer from the block body and replaces any earlier
						// partial one.
						pendingData = new byte[paddedDescLength - 4];
						System.arraycopy(data, offset + offsetExt + indexOffset + 4, pendingData, 0, pendingData.length);
						pendingSequence = sequence.longValue();
					}
					else if (pendingData != null && pendingSequence != -1 && sequence.longValue() == pendingSequence + 1)
					{
						// Reached only when this packet directly follows the last one appended;
						// after a gap the block is not added.
						byte[] joinedData = new byte[pendingData.length + paddedDescLength - 4];
						System.arraycopy(pendingData, 0, joinedData, 0, pendingData.length);
						System.arraycopy(data, offset + offsetExt + indexOffset + 4, joinedData, pendingData.length, paddedDescLength - 4);
						pendingData = joinedData;
						pendingSequence = sequence.longValue();
					}

					// Bit 4 closes the description: the gathered bytes are parsed and the pending
					// state is cleared, even when nothing was gathered.
					if (startPayload == 1)
					{
						if (pendingData != null)
						{
							parsePayloadDescription(track, pendingData);
							pendingData = null;
						}
						pendingSequence = -1;
					}
				}
				// The block is counted in the media offset whether or not it was buffered.
				AHStuffSize += paddedDescLength;
			}

			// An extra-info block follows the description and is sized and padded the same way,
			// but it is only skipped.
			if (extraInfoFlag == 1)
			{
				int extraLength = (data[offset + offsetExt + indexOffset + AHStuffSize + 2] << 8) + (data[offset + offsetExt + indexOffset + AHStuffSize + 3] & 0xff);
				int extraPadding = 4 - extraLength % 4;
				if (extraPadding == 4)
					extraPadding = 0;
				AHStuffSize += extraLength + extraPadding;
			}

			// Every packet is dropped until one carries the end bit. That packet is dropped too,
			// but it sets lastSequence and keyframeTimecode so the next packet opens a frame.
			if (waitForFirstEnd)
			{
				if (isLastFrame)
				{
					keyframeTimecode = timestamp.get();
					lastSequence = sequence.longValue();
					waitForFirstEnd = false;
				}
				this.frameCount++;
				packet = null;

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.getChars("", 118 + 101) + this.frameCount);
			}
			else
			{
				// check for bad sequence
				long seq = sequence.longValue();
				if (lastSequence != -1 && (lastSequence + 1) != seq)
				{
					int isBadData = 0;
					// Duplicate or older packets are dropped without touching lastSequence or the
					// open frame.
					if (seq <= lastSequence)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.toString(44 + 125, "") + seq + FileChunk.toString(36 - 46, "") + lastSequence);
						return;
					}
					else if ((lastSequence + 2) == seq)
					{
						// Exactly one packet was lost, for example lastSequence 100 and seq 102.
						// Waiting resumes only when no timecode is known, no frame is open, or
						// this packet has the previous packet's timestamp.
						isBadData = 1;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.getChars("", -25 - 31) + seq + FileChunk.toString(-42 - 51, "") + lastSequence);
						if (keyframeTimecode == -1 || (packet == null || keyframeTimecode == timestamp.get()))
						{
							waitForFirstEnd = true;
							this.frameCount = 0;
						}
					}
					else
					{
						// A gap of two or more packets always resyncs.
						isBadData = 1;
						waitForFirstEnd = true;
						this.frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.toString(-22 - 44, "") + seq + FileChunk.toString(61 * 25, "") + lastSequence);
					}

					if (isBadData == 1)
					{
						// The partial frame is sent with the unfinished flag set instead of being
						// dropped.
						if (packet != null)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.getChars("", 968 / 152));
							// send unfinished data
							sendPacket(track, packet, true);
						}
						packet = null;
					}

					// After a resync this packet is dropped as well; in the single-loss case
					// without a resync, processing continues with it.
					if (waitForFirstEnd)
					{
						packet = null;
						return;
					}
				}

				keyframeTimecode = timestamp.get();
				lastSequence = sequence.longValue();

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 58 + 118) + (len - (offsetExt + indexOffset + AHStuffSize)) +
							FileChunk.toString(84 + 103, "") + timestamp + Base64.getChars("", 55 - -41) + isLastFrame + Base64.getChars("", 447 / 71) + sequence.longValue());
				}

				// A packet that holds only headers adds no fragment, but it can still end the
				// frame.
				if (offsetExt + indexOffset + AHStuffSize < len)
				{
					if (packet == null)
					{
						// The first packet of a frame sets its type, 1 when the sync bit is set
						// and 2 otherwise, and its timestamp becomes the frame timecode.
						int frameType = syncFlag != 0 ? 1 : 2;
						packet = new RTPPacket();
						packet.setType(9);
						packet.setCodec(7);
						packet.setFrameType(frameType);
						packet.setTimecode(timestamp.get());
					}

					PacketFragment fragment = new PacketFragment(data, offset + offsetExt + indexOffset + AHStuffSize, len - (offsetExt + indexOffset + AHStuffSize));
					packet.addFragment(fragment);
				}

				// The end bit sends the frame and clears it, so the next packet starts a new
				// frame.
				if (isLastFrame && packet != null)
				{
					sendPacket(track, packet, false);
					packet = null;
				}

			}
		}
		catch (Exception e)
		{
			// A packet too short to index is logged and ignored; state already changed above stays
			// changed.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.toString(1340 / 234, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// The track decides whether to wait for a frame end, and this object becomes the timecode
		// provider for the RTCP event handler.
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
		// Returns -1 until a timestamp is known and RTCP time sync covers it; after that, returns
		// the converted value in the track's timescale.
		if (keyframeTimecode != -1 && rtcpHandler.isTimeSyncReady(track, keyframeTimecode))
		{
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(keyframeTimecode, track.getTimescale());
			return adjTimecode;
		}

		return -1;
	}
}
