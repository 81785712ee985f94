/*
 * Turns FLV-style AMF audio and video packets into 188-byte MPEG-2 transport stream packets and
 * sends them on a transport track, grouped into blocks that can be prefixed with an RTP header.
 * handleAMFPacket is the entry point: on its first call it reads tuning options from the stream
 * properties, then emits PAT/PMT on a wall-clock interval, and either buffers AAC/MP3 frames in
 * waitingAAC until a group count is reached or turns one H.264 frame into one or more PES packets.
 * prepareBlock hands out the next free 188-byte slot through the shared block, pcount and pptr
 * fields, and sends a full block before starting a new one. Timestamps are in 90 kHz units
 * (milliseconds × 90), and computePcrTimecode derives the PCR from the latest audio and video
 * timecodes. extractStreamInfo sets the codec fields that the PMT stream types and the audio-only
 * PCR choice depend on; until it runs they stay -1.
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
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Minimum wall-clock gap in milliseconds between PAT/PMT pairs, compared against
	 * System.currentTimeMillis, not media time.
	 */
	public static final int PATINTERVAL = 1000;

	public static final int PCRINTERVAL = 36;

	public static final int TS_PACKETLEN = 188;
	/**
	 * Size of the fixed RTP header reserved at the start of each block when isRTPWrapped is set.
	 */
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	/**
	 * Default number of TS packets per block: 7 × 188 = 1316 bytes, or 1328 with the RTP header.
	 */
	public static final int TS_PACKETPERBLOCK = 7;
	public static final int TS_AUDIOGROUPCOUNT = 3;

	/**
	 * Looked up lazily from the RTP stream; no audio or video is packetized until it is found.
	 */
	protected RTPTrack transportTrack = null;
	/**
	 * Wall-clock time of the last PAT/PMT; -1 forces a pair on the first packet.
	 */
	protected long lastPAT = -1;
	protected int patInterval = PATINTERVAL;

	/**
	 * Current outgoing buffer; null means the next prepareBlock allocates a fresh one.
	 */
	protected byte[] block = null;
	/**
	 * Number of TS packets used in block, including the one being filled.
	 */
	protected int pcount = 0;
	/**
	 * Offset of the TS packet being filled; it equals the header size plus (pcount - 1) × 188.
	 */
	protected int pptr = 0;

	/**
	 * Default PIDs; writePatPmt advertises these same values, so the PMT and the packet headers
	 * always agree.
	 */
	protected int videoPID = 256;
	protected byte videoStreamID = (byte)0xE0;
	protected int videoCodec = -1;

	protected int audioPID = 257;
	protected int dataPID = 258;
	protected byte audioStreamID = (byte)0xC0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;

	/**
	 * Continuity counters; -1 makes the first packet use 1, and only the low 4 bits reach the
	 * header, so the value wraps 15 → 0.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	/**
	 * Shared by the PAT and the PMT and raised once per pair.
	 */
	protected long patCCounter = 0;

	/**
	 * Decoded from the AAC config packet; raw AAC frames are dropped until it is set, because
	 * their frame header is built from it.
	 */
	protected AACFrame aacFrame = null;
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	/**
	 * Last media timecodes in milliseconds; they feed computePcrTimecode.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;

	/**
	 * Sets the discontinuity indicator in the first PCR-bearing audio packet; it is cleared after
	 * the first audio TS packet.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;
	/**
	 * Holds audio frames as fragments until mpegtsAudioGroupCount frames can go out as one PES
	 * packet.
	 */
	protected WaitingAAC waitingAAC = new WaitingAAC();

	protected boolean inited = false;
	/**
	 * Milliseconds that the PCR is held behind the media timecode.
	 */
	protected int pcrBufferTime = 750;
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	/**
	 * Audio frames per PES packet; for example, with 3, every third frame triggers a PES.
	 */
	protected int mpegtsAudioGroupCount = 3;
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;

	/**
	 * Together with lastAACTimecode this tracks the AAC clock; lastAACTimecode holds a running
	 * sample count, not milliseconds.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;

	/**
	 * Values of 0 or more replace the stream types that writePatPmt derives from the codecs.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	
	protected int nalUnitLen = 4;

	/**
	 * Audio frames waiting to be sent; firstTimestamp becomes the PES timestamp of the group.
	 * clear leaves the timestamp fields as they are, but they are overwritten because
	 * firstTimecode is -1 again on the next frame.
	 */
	class WaitingAAC
	{
		long firstTimecode = -1;
		long firstTimestamp = -1;
		long lastTimecode = -1;
		long lastTimestamp = -1;
		int frameCount = 0;
		int totalLength = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();

		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			frameCount = 0;
			totalLength = 0;
			fragments.clear();
		}
	}

	public RTPPacketizerMPEGTS()
	{
		// RTP payload type for MPEG-2 transport streams
		sdpTypeId = 33;
	}

	/**
	 * Moves to the next free TS slot. When there is no block, or all mpegtsPacketsPerBlock slots
	 * are used, it first sends the full block without a marker, then allocates a new one. With RTP
	 * wrapping pptr goes 12, 200, 388 and so on; callers must write exactly one 188-byte packet at
	 * pptr after each call.
	 */
	private final void prepareBlock(OutputStream out, RTPTrack track, long timecode)
	{
		if (block == null || pcount >= mpegtsPacketsPerBlock)
		{
			if (block != null)
				sendBlock(out, track, false, timecode);
			block = new byte[(isRTPWrapped ? TS_RTPHEADER : 0) + (mpegtsPacketsPerBlock * TS_PACKETLEN)];
			pcount = 1;
			pptr = isRTPWrapped ? TS_RTPHEADER : 0;
		}
		else
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
	}

	/**
	 * Sends whatever packets the block holds, even a partial block, and drops it, so the next
	 * prepareBlock starts at slot one.
	 */
	private final void flushBlock(OutputStream out, RTPTrack track, boolean isMarker, long timecode)
	{
		if (block != null)
			sendBlock(out, track, isMarker, timecode);
		block = null;
	}

	/**
	 * Writes the RTP header with the current sequence and then raises it. Only the used slots are
	 * sent: with pcount 3 and RTP wrapping the size is 12 + 3 × 188 = 576.
	 */
	private final void sendBlock(OutputStream out, RTPTrack track, boolean isMarker, long timecode)
	{
		if (block != null)
		{
			if (isRTPWrapped)
			{
				long ssrc = track.getSSRC();
				fillHeader(block, false, sequence, timecode, ssrc, sdpTypeId);
				sequence++;
			}
			int size = (isRTPWrapped ? TS_RTPHEADER : 0) + pcount * TS_PACKETLEN;
			track.sendRTPMessage(out, block, 0, size);
		}
	}

	/**
	 * Fills two consecutive TS slots, first the PAT and then the PMT, both with the same
	 * patCCounter value.
	 */
	private final int writePatPmt(OutputStream out, IMediaStream inStream, RTPTrack inTrack, long timecode)
	{
		int bytesWritten = 0;

		prepareBlock(out, this.transportTrack, timecode);
		bytesWritten += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);

		bytesWritten += TS_PACKETLEN;

		// These locals shadow the fields; a configured field value of 0 or more takes precedence
		// over the codec mapping.
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);

		if (this.audioStreamType >= 0)
			audioStreamType = this.audioStreamType;

		if (this.videoStreamType >= 0)
			videoStreamType = this.videoStreamType;

		prepareBlock(out, this.transportTrack, timecode);
		bytesWritten += TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, videoStreamType, audioStreamType);
		bytesWritten += TS_PACKETLEN;
		patCCounter++;

		return bytesWritten;
	}

	/**
	 * Picks the earlier of the latest audio and video timecodes, or whichever one exists, or 0.
	 * The candidate is not allowed below the stored value, and pcrBufferTime is subtracted only if
	 * it fits. Example: audio 5000, video 4980, buffer 750 gives 4980 − 750 = 4230, which is
	 * stored and returned. A candidate of 500 stays 500.
	 */
	private final long computePcrTimecode()
	{
		long PCRTimecode = -1;
		if (lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
		{
			PCRTimecode = Math.min(lastAudioTimecode, lastVideoTimecode);
		}
		else if (lastAudioTimecode >= 0)
		{
			PCRTimecode = lastAudioTimecode;
		}
		else if (lastVideoTimecode >= 0)
		{
			PCRTimecode = lastVideoTimecode;
		}

		if (lastPCRTimecode != -1 && PCRTimecode < lastPCRTimecode)
			PCRTimecode = lastPCRTimecode;

		if (PCRTimecode < 0)
			PCRTimecode = 0;

		if (PCRTimecode >= pcrBufferTime)
			PCRTimecode -= pcrBufferTime;

		lastPCRTimecode = PCRTimecode;

		return PCRTimecode;
	}

	/**
	 * Returns the TS bytes produced for this packet. The timecode is in milliseconds and timestamp
	 * is the 90 kHz form: 2000 ms becomes 180000.
	 */
	public int handleAMFPacket(OutputStream out, IMediaStream inStream, RTPTrack inTrack, AMFPacket inPacket, long timecode)
	{
		int bytesWritten = 0;
		long timestamp = timecode * 90;
		long blockTimestamp = timestamp;

		// One-time setup. It falls back to the track's RTP stream when no stream is given, and
		// reads each option with its current field value passed as the default.
		if (!inited)
		{
			if (inStream == null)
				inStream = inTrack.getRTPStream().getStream();

			if (inStream != null)
			{
				WMSProperties streamProps = inStream.getProperties();
				if (streamProps != null)
				{
					pcrBufferTime = streamProps.getPropertyInt(FileChunk.toString(29 * 53, ""), pcrBufferTime);
					pcrBufferTime = streamProps.getPropertyInt(Base64.getChars("", 74 + 116), pcrBufferTime);
					mpegtsPacketsPerBlock = streamProps.getPropertyInt(FileChunk.toString(-9 - 23, ""), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = streamProps.getPropertyInt(FileChunk.toString(823 / 216, ""), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = streamProps.getPropertyBoolean(Base64.getChars("", -38 - 24), mpegtsFlushEveryPacket);
					debugAACTimecodes = streamProps.getPropertyBoolean(Base64.getChars("", 55 * 19), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = streamProps.getPropertyBoolean(FileChunk.toString(26 - -1, ""), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = streamProps.getPropertyBoolean(Base64.getChars("", 902 / 141), moreAccurateTimecodes);

					videoPID = streamProps.getPropertyInt(FileChunk.toString(30 + 25, ""), videoPID);
					// Only the low 8 bits of the configured value are kept as the PES stream_id.
					videoStreamID = (byte)(streamProps.getPropertyInt(Base64.getChars("", -42 - -30), videoStreamID) & 0xFF);
					videoStreamType = streamProps.getPropertyInt(FileChunk.toString(121 - 81, ""), videoStreamType);

					audioPID = streamProps.getPropertyInt(FileChunk.toString(-31 + 40, ""), audioPID);
					audioStreamID = (byte)(streamProps.getPropertyInt(Base64.getChars("", 35 * 29), audioStreamID) & 0xFF);
					audioStreamType = streamProps.getPropertyInt(FileChunk.toString(29 * 39, ""), audioStreamType);

					patInterval = streamProps.getPropertyInt(Base64.getChars("", 100 + 106), patInterval);
					if (this.mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(Base64.getChars("", 23 * 5) + this.mpegtsFlushEveryPacket);
				}
			}

			inited = true;
		}

		// write PAT/PMT
		long curTime = System.currentTimeMillis();
		// The interval check uses wall-clock time, so PAT/PMT spacing does not depend on media
		// timestamps.
		if (lastPAT == -1 || (curTime - lastPAT) > patInterval)
		{
			lastPAT = curTime;
			bytesWritten += writePatPmt(out, inStream, inTrack, timestamp);
		}
		
		// Resolved by name on each call until it succeeds.
		if (this.transportTrack == null)
			this.transportTrack = inTrack.getRTPStream().getTrack(FileChunk.toString(807 / 186, ""));
		
		packetBlock:
		if (this.transportTrack != null)
		{
			inTrack.getRTPStream();
			// Every path reads the first two bytes, so shorter packets are skipped.
			if (inPacket.getSize() < 2)
				break packetBlock;
			
			// FLV tag types: 0x08 is audio and 0x09 is video.
			int eType = inPacket.getType();
			int firstByte = inPacket.getFirstByte();
			int secondByte = inPacket.getSecondByte();

			// audio
			if (eType == 0x08)
			{
				byte[] fromPacketData = inPacket.getData();
				int fromPacketSize = inPacket.getSize();
				int fromAudioCodec = FLVUtils.getAudioCodec(firstByte);

				// 10: AAC
				if (fromAudioCodec == 10 && secondByte != 0x01)
				{
					if (secondByte == 0x00) // AACCodecConfig
					{
						aacFrame = AACUtils.decodeAACCodecConfig(fromPacketData, 2);
					}
					break packetBlock;
				}
				else if (fromAudioCodec == 10 && aacFrame == null)
				{
					break packetBlock;
				}
				else if (fromAudioCodec == 10)
				{
					// Predicts this frame's time from the running sample count. Example at 44100
					// Hz with 1024-sample frames and a count of 44100: the count becomes 45124,
					// giving 1023 ms. An incoming 1023 or 1024 is within 1 ms, so timestamp
					// becomes round(45124 × 90000 / 44100) = 92090 instead of 92070; otherwise the
					// count is resynced from the timecode.
					if (moreAccurateTimecodes)
					{
						if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
						{
							long cumulativeSampleCount = lastAACTimecode + aacFrame.getSampleCount();
							long minTimecode = Math.round(cumulativeSampleCount * 1000.0 / lastAACSampleRate);
							int minOffsetTime = (int)Math.abs(minTimecode - timecode);

							if (debugAACTimecodes)
								System.out.println(FileChunk.toString(51 - 38, "") + minOffsetTime
										+ FileChunk.toString(81 - 78, "") + minTimecode + "" + timecode + "" + lastAACSampleRate);

							if (minOffsetTime <= 1)
							{
								timestamp = Math.round((double)(cumulativeSampleCount * 90000) / lastAACSampleRate);
								lastAACTimecode = cumulativeSampleCount;
							}
							else
							{
								lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
								if (debugAACTimecodes)
								{
									System.out.println(FileChunk.toString(38 + 27, "") + minOffsetTime + Base64.getChars("", -60 - 36) + lastAACTimecode);
								}
							}
						}
						else
						{
							// First AAC frame, or a change of sample rate, restarts the count from
							// the timecode.
							lastAACSampleRate = aacFrame.getSampleRate();
							lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
						}
					}

					// The size covers the 7-byte header plus the payload after the 2 FLV bytes; a
					// 300-byte packet gives 298 + 7 = 305.
					aacFrame.setSize(fromPacketSize - 2 + 7);
					byte[] dtsBuf = new byte[7];
					AACUtils.frameToDTSBuffer(aacFrame, dtsBuf, 0);

					waitingAAC.fragments.add(new PacketFragment(dtsBuf, 0, dtsBuf.length));
					waitingAAC.totalLength += dtsBuf.length;

					waitingAAC.fragments.add(new PacketFragment(fromPacketData, 2, fromPacketSize - 2));
					waitingAAC.totalLength += (fromPacketSize - 2);
					waitingAAC.frameCount++;

					// The first frame of the group sets the PES timestamp for the whole group.
					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = timecode;
						waitingAAC.firstTimestamp = timestamp;
					}

					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastTimestamp = timestamp;
				}
				// 2: MP3
				else if (fromAudioCodec == 2)
				{
					waitingAAC.fragments.add(new PacketFragment(fromPacketData, 1, fromPacketSize - 1));
					waitingAAC.totalLength += (fromPacketSize - 1);
					waitingAAC.frameCount++;

					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = timecode;
						waitingAAC.firstTimestamp = timestamp;
					}

					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastTimestamp = timestamp;
				}
				else
					break packetBlock;

				// Emits one PES packet holding all buffered frames. Its timestamp is the first
				// frame's, and that first frame's timecode becomes the audio input to the PCR.
				if (waitingAAC.frameCount >= mpegtsAudioGroupCount)
				{
					lastAudioTimecode = waitingAAC.firstTimecode;
					
					int streamId = this.audioStreamID;
					int streamPid = this.audioPID;

					int totalLen = waitingAAC.totalLength;
					long dts = waitingAAC.firstTimestamp;
					long pts = dts; // assume PTS==DTS for audio
					int sendLen = 0;

					PacketFragment curFrag = waitingAAC.fragments.remove(0);
					int curOffset = 0;
					int curFragOffset = curFrag.getOffset();
					int curFragOffsetMax = curFrag.getLen();
					byte[] curFragBuf = curFrag.getBuffer();

					boolean isFirstAudioRTPPacket = true;

					boolean writePCR = false;
					long PCRTimecode = dts;

					// Audio carries the PCR only when no video codec is known; otherwise the video
					// packets carry it.
					if (videoCodec == -1)
					{
						PCRTimecode = computePcrTimecode();
						writePCR = true;
					}

					// Each pass fills one TS packet, until all totalLen bytes are sent.
					while (true)
					{
						int hdrOffset = 0;

						blockTimestamp = dts;
						prepareBlock(out, transportTrack, blockTimestamp);
						bytesWritten += TS_PACKETLEN;

						// sync byte (8)
						block[pptr + hdrOffset] = (byte)TS_SYNCBYTE;
						hdrOffset++;
						// transport error indicator (1)
						// payload unit start indicator (1)
						// transport priority (1)
						// PID (13), upper 5 bits
						block[pptr + hdrOffset] = (byte)((isFirstAudioRTPPacket ? 0x40 : 0x00) + ((streamPid & 0x1f00) >> 8));
						hdrOffset++;
						// PID, lower 8 bits
						block[pptr + hdrOffset] = (byte)(streamPid & 0x00ff);
						hdrOffset++;
						// scrambling control (2) "00"
						// adaptation field control (2) "01"
						// continuity counter (4)
						if (audioCCounter == -1)
							audioCCounter = 1;
						else
							audioCCounter++;

						// 0x10 means payload only; the adaptation-field paths below OR in 0x20 at
						// pptr + 3 when they add one.
						block[pptr + hdrOffset] = (byte)(0x10 + (audioCCounter & 0x0F));
						hdrOffset++;

						int headerLen = 0;

						// The PES header is 6 bytes of start code, id and length, 3 flag bytes,
						// and a 5-byte PTS, so 14 bytes for audio.
						if (isFirstAudioRTPPacket)
							headerLen = 6 + 3 + (pts == dts ? 5 : 10);
						else
							headerLen = 0;

						// First-packet room is 188 − 4 − 14 = 170 bytes, capped by the bytes still
						// unsent.
						int maxPayloadLen = TS_PACKETLEN - hdrOffset - headerLen;
						if (maxPayloadLen > (totalLen - sendLen))
							maxPayloadLen = totalLen - sendLen;
						
						// add pcr in video-less stream
						if (writePCR)
						{
							// adaptation field present
							block[pptr + 3] |= 0x20;

							// 6 byte PCR field + 2 bytes for length and
							// flag fields
							int pcrFieldLen = 6 + 2;
							// With the 8-byte PCR field, a 100-byte group gives payload 100 and
							// stuffing 188 − (4 + 100 + 14 + 8) = 62, so the length byte is 7 + 62
							// = 69 and the packet totals exactly 188.
							maxPayloadLen = TS_PACKETLEN - hdrOffset - headerLen - pcrFieldLen;
							if (maxPayloadLen > (totalLen - sendLen))
								maxPayloadLen = totalLen - sendLen;
							int stuffingLen = TS_PACKETLEN - (hdrOffset + maxPayloadLen + headerLen + pcrFieldLen);
							if (stuffingLen < 0)
								stuffingLen = 0;
							// adaptation field length
							block[pptr + hdrOffset] = (byte)(((pcrFieldLen - 1) + stuffingLen) & 0xFF);
							hdrOffset++;

							// PCR flag, discontinuity indicator on the
							// first audio packet
							byte transportPrivFlags = (byte)0x10;
							if (isFirstAudioPacket)
								transportPrivFlags |= 0x80;
							block[pptr + hdrOffset] = transportPrivFlags;
							hdrOffset++;

							// only 33 bits are used in PCR, the rest are
							// reserved and set to '1'
							byte[] pcrtb = BufferUtils.longToByteArray(PCRTimecode * 90 << 7);

							// write 33 bits from MSB
							int bit1_7 = ((int)(pcrtb[7]) & 0x80) + 0x7e;
							block[pptr + hdrOffset + 4] = (byte)bit1_7;
							block[pptr + hdrOffset + 3] = (byte)((pcrtb[6]) & 0xff);
							block[pptr + hdrOffset + 2] = (byte)((pcrtb[5]) & 0xff);
							block[pptr + hdrOffset + 1] = (byte)((pcrtb[4]) & 0xff);
							block[pptr + hdrOffset + 0] = (byte)((pcrtb[3]) & 0xff);
							// The sixth PCR byte is not written; it keeps what the block already
							// held.
							hdrOffset += 6;

							if (stuffingLen > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + hdrOffset, stuffingLen);
								hdrOffset += stuffingLen;
							}

							// Recomputed from the real header size now that the adaptation field
							// is written.
							maxPayloadLen = TS_PACKETLEN - hdrOffset - headerLen;
							if (maxPayloadLen > (totalLen - sendLen))
								maxPayloadLen = totalLen - sendLen;

							writePCR = false;
						}
						else
						{
							// fill in stuffing if we don't have enough data for
							// a full packet
							if ((hdrOffset + maxPayloadLen + headerLen) < TS_PACKETLEN)
							{
								int fillLen = TS_PACKETLEN - (hdrOffset + maxPayloadLen + headerLen);
								block[pptr + 3] |= 0x20;
								if (fillLen > 1)
								{
									fillLen--;

									int adaptationLen = fillLen;
									block[pptr + hdrOffset] = (byte)(adaptationLen & 0xFF);
									hdrOffset++;

									block[pptr + hdrOffset] = 0;
									hdrOffset++;
									fillLen--;

									if (fillLen > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + hdrOffset, fillLen);
									}
									hdrOffset += fillLen;
								}
								else
								{
									block[pptr + hdrOffset] = (byte)0x00;
									hdrOffset++;
								}
							}
						}

						if (isFirstAudioRTPPacket)
						{
							// packet-start-code (24)
							block[pptr + hdrOffset] = 0;
							hdrOffset++;
							block[pptr + hdrOffset] = 0;
							hdrOffset++;
							block[pptr + hdrOffset] = 1;
							hdrOffset++;

							// stream_id (8)
							block[pptr + hdrOffset] = (byte)(streamId);
							hdrOffset++;

							// PES Packet Len
							// optional PES header should be at least 5 bytes
							// long
							int pesHeaderLen = 3 + (pts == dts ? 5 : 10);
							// The length counts everything after the length field: 3 flag bytes, 5
							// PTS bytes and the data, so 900 data bytes give 908. Zero means
							// unbounded.
							int pesPacketLen = totalLen + pesHeaderLen;
							
							if (mpegtsAlwaysSendZeroPacketLen)
								pesPacketLen = 0;
							
							// PES Packet Length should be length of PES header
							// + all ES data
							BufferUtils.intToByteArray(pesPacketLen, block, pptr + hdrOffset, 2);
							hdrOffset += 2;

							// optional header:
							// '10' (2)
							// PES_scrambling_control (2) = 0
							// PES_priority=0 data_alignment_indicator=0
							// copyright=0 orig_or_copy=0
							block[pptr + hdrOffset] = (byte)0x80;
							hdrOffset++;

							// PTS_DTS_flags = only 1 timestamp
							// ESCR_flag = 0 ES_rate_flag = 0
							// DSM_tick_mode = 0 additional_info = 0
							// CRC =0 extension = 0
							if (pts == dts)
								block[pptr + hdrOffset] = (byte)0x80;
							else
								block[pptr + hdrOffset] = (byte)0xC0;
							hdrOffset++;

							// Total Optional Header Length (8)
							block[pptr + hdrOffset] = (byte)(pesHeaderLen - 3);
							hdrOffset++;

							// Splits the 33-bit value around marker bits. 180000 encodes as 0x21
							// 0x00 0x0B 0x7E 0x41.
							long ptsv = pts;

							// PTS[6..0] + marker bit '1'
							block[pptr + hdrOffset + 4] = (byte)(((ptsv & 0x7FL) << 1) + 1);
							ptsv >>= 7;
							// PTS[14..7]
							block[pptr + hdrOffset + 3] = (byte)(ptsv & 0xFFL);
							ptsv >>= 8;
							// PTS[21..15] + marker bit '1'
							block[pptr + hdrOffset + 2] = (byte)(((ptsv & 0x7FL) << 1) + 1);
							ptsv >>= 7;
							// PTS[29..22]
							block[pptr + hdrOffset + 1] = (byte)(ptsv & 0xFFL);
							// '0011' or '0010', PTS[32..30], marker bit '1'
							block[pptr + hdrOffset + 0] = (byte)((((ptsv >> 8) & 0x07L) << 1) + 1 + (pts != dts ? 0x30 : 0x20));

							hdrOffset += 5;

							if (pts != dts)
							{
								long dtsv = dts;

								// DTS[6..0] + marker bit '1'
								block[pptr + hdrOffset + 4] = (byte)(((dtsv & 0x7FL) << 1) + 1);
								dtsv >>= 7;
								// DTS[14..7]
								block[pptr + hdrOffset + 3] = (byte)(dtsv & 0xFFL);
								dtsv >>= 8;
								// DTS[21..15] + marker bit '1'
								block[pptr + hdrOffset + 2] = (byte)(((dtsv & 0x7FL) << 1) + 1);
								dtsv >>= 7;
								// DTS[29..22]
								block[pptr + hdrOffset + 1] = (byte)(dtsv & 0xFFL);
								// '0001', DTS[32..30], marker bit '1'
								block[pptr + hdrOffset + 0] = (byte)((((dtsv >> 8) & 0x07L) << 1) + 1 + 0x10);

								hdrOffset += 5;
							}

							isFirstAudioRTPPacket = false;
						}

						// Copies across fragment boundaries until the TS packet is full or all
						// data is sent. After the last fragment curOffset resets, and the loop
						// ends because sendLen has reached totalLen.
						while (true)
						{
							int copyLen = maxPayloadLen;
							if (copyLen > (curFragOffsetMax - curOffset))
								copyLen = curFragOffsetMax - curOffset;

							System.arraycopy(curFragBuf, curFragOffset + curOffset, block, pptr + hdrOffset, copyLen);

							curOffset += copyLen;
							hdrOffset += copyLen;
							sendLen += copyLen;
							maxPayloadLen -= copyLen;

							if (curOffset >= curFragOffsetMax)
							{
								curOffset = 0;
								if (waitingAAC.fragments.size() > 0)
								{
									curFrag = waitingAAC.fragments.remove(0);
									curFragOffset = curFrag.getOffset();
									curFragOffsetMax = curFrag.getLen();
									curFragBuf = curFrag.getBuffer();
								}
							}

							if (!(hdrOffset < TS_PACKETLEN && sendLen < totalLen))
								break;
						}

						isFirstAudioPacket = false;

						if (sendLen >= totalLen)
							break;
					}

					// Resets the group so the next frame starts a new PES timestamp.
					waitingAAC.clear();
				}
			}

			// video
			if (eType == 0x09)
			{
				// Set for every video packet, config packets included, so the PCR follows video
				// progress.
				lastVideoTimecode = timecode;
				int fromFrameType = -1;
				int fromVideoCodec = FLVUtils.getVideoCodec(firstByte);
				byte[] fromPacketData = inPacket.getData();
				int fromPacketSize = inPacket.getSize();
				// 7: H.264
				if (fromVideoCodec == 7 && secondByte != 1)
				{
					// The AVCC record starts after the 5-byte FLV video header: frame/codec byte,
					// packet type and 3-byte composition offset.
					if (secondByte == 0x00) // codec-data
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(fromPacketData, 5, fromPacketSize - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(fromPacketData, 5);
					}
					break packetBlock;
				}

				// The composition offset shifts only the PTS: timecode 1000 with offset 66 gives a
				// DTS of 90000 and a PTS of 95940.
				int offsetTime = FLVUtils.getVideoTimecodeOffset(fromPacketData);
				long dtsTimecode = timecode * 90;
				long ptsTimecode = (offsetTime == 0 ? timecode : (timecode + offsetTime)) * 90;

				// A nonzero offset switches the PES header to carry both PTS and DTS, 10 timestamp
				// bytes instead of 5.
				boolean showTimecodes = (offsetTime != 0);

				List<PacketFragment> frags = new ArrayList<PacketFragment>();
				byte[] startCode = { 0, 0, 0, 1 };
				// The length-prefix size comes from the AVCC when one was decoded, otherwise 4.
				int nalULen = 4;
				if (h264CodecConfigInfo != null)
					nalULen = this.h264CodecConfigInfo.nalUnitLen;
				
				int offset = 5;
				int videoPacketLen = 0;
				int nalCount = 0;
				boolean isSPS = false;
				boolean isPPS = false;
				boolean isSEI = false;

				// Rewrites length-prefixed NAL units as start-code units: a 1200-byte NAL adds 4 +
				// 1200 to videoPacketLen. Parsing stops on a zero, negative or overrunning length.
				while (offset + nalULen <= fromPacketSize)
				{
					int nalULen1 = BufferUtils.byteArrayToInt(fromPacketData, offset, nalULen);
					offset += nalULen;

					if (nalULen1 <= 0 || (offset + nalULen1) > fromPacketSize)
						break;

					int nalType = (int)fromPacketData[offset] & 0x1f;

					// 7: SPS, 8: PPS, 9: access unit delimiter
					if (nalType == 7)
						isSPS = true;
					else if (nalType == 8)
						isPPS = true;
					else if (nalType == 9)
						isSEI = true;

					frags.add(new PacketFragment(startCode, 0, startCode.length));
					frags.add(new PacketFragment(fromPacketData, offset, nalULen1));

					videoPacketLen += nalULen1 + startCode.length;

					nalCount++;
					offset += nalULen1;
					if (offset >= fromPacketSize)
						break;
				}

				int insertIdx = 0;
				fromFrameType = FLVUtils.getFrameType(firstByte);

				// insert access unit delimiter if missing
				if (isSEI)
				{
					insertIdx += 2;
				}
				else if (!isSEI)
				{
					byte[] dts = new byte[6];
					dts[3] = 1;
					dts[4] = 9;
					if (fromFrameType == 1)
						dts[5] = (byte)(0x01 << 4);
					else if (fromFrameType == 3)
						dts[5] = (byte)(0x05 << 4);
					else
						dts[5] = (byte)(0x03 << 4);

					frags.add(insertIdx, new PacketFragment(dts, 0, dts.length));
					insertIdx++;
					videoPacketLen += dts.length;
					nalCount++;
				}

				// 1: key frame
				if (fromFrameType == 1 && (!isPPS || !isSEI))
				{
					// insert SPS if missing
					if (!isSPS && (fromFrameType == 1) && h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
					{
						byte[] dts = new byte[4];
						dts[3] = 1;
						frags.add(insertIdx, new PacketFragment(dts, 0, dts.length));
						insertIdx++;
						frags.add(insertIdx, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
						insertIdx++;
						videoPacketLen += dts.length + h264CodecConfigPart.sps.length;
						nalCount++;
						isSPS = true;
					}
					// insert PPS if missing
					if (!isPPS && (fromFrameType == 1) && h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
					{
						for (byte[] pps : h264CodecConfigPart.ppss)
						{
							byte[] dts = new byte[4];
							dts[3] = 1;
							frags.add(insertIdx, new PacketFragment(dts, 0, dts.length));
							insertIdx++;
							frags.add(insertIdx, new PacketFragment(pps, 0, pps.length));
							insertIdx++;
							videoPacketLen += dts.length + pps.length;
							nalCount++;
							isPPS = true;
						}
					}
				}
				
				if (nalCount <= 0)
					break packetBlock;

				int sendLen = 0;

				PacketFragment curFrag = (PacketFragment)frags.remove(0);
				int curOffset = 0;
				int curFragOffset = curFrag.getOffset();
				int curFragOffsetMax = curFrag.getLen();
				byte[] curFragBuf = curFrag.getBuffer();

				// Computed once per frame and written into the first TS packet of every PES packet
				// of that frame.
				long PCRTimecode = computePcrTimecode();

				int pesPacketCount = 0;
				// 65536 − 14 caps the payload so the 16-bit length field fits. A 150000-byte frame
				// becomes PES payloads of 65522, 65522 and 18956, each with its own header and
				// timestamps.
				int maxPESPayloadSize = (1024 * 64) - 14;
				if (mpegtsAlwaysSendZeroPacketLen)
					maxPESPayloadSize = Integer.MAX_VALUE;
				
				while (true)
				{
					// Reset for each PES packet, so every PES starts with a payload-start packet
					// that carries the PCR.
					boolean isFirstVideoRTPPacket = true;
					boolean sendAdaptationField = true;
					
					int videoPESPacketLen = videoPacketLen - sendLen;
					if (videoPESPacketLen > maxPESPayloadSize)
						videoPESPacketLen = maxPESPayloadSize;
					
					pesPacketCount++;
					
					int sendPESLen = 0;
					while(true)
					{
						int hdrOffset = 0;
						blockTimestamp = timestamp;
						prepareBlock(out, transportTrack, blockTimestamp);
						bytesWritten += TS_PACKETLEN;

						// sync byte (8)
						block[pptr + hdrOffset] = (byte)TS_SYNCBYTE;
						hdrOffset++;
						// transport error indicator (1)
						// payload unit start indicator (1)
						// transport priority (1)
						// PID (13), upper 5 bits
						block[pptr + hdrOffset] = (byte)((isFirstVideoRTPPacket ? 0x40 : 0x00) + ((videoPID & 0x1f00) >> 8));
						hdrOffset++;
						// PID, lower 8 bits
						block[pptr + hdrOffset] = (byte)(videoPID & 0x00ff);
						hdrOffset++;
						// scrambling control (2) "00"
						// adaptation field control (2) "01"
						// continuity counter (4)
						if (videoCCounter == -1)
							videoCCounter = 1;
						else
							videoCCounter++;

						block[pptr + hdrOffset] = (byte)(0x10 + (videoCCounter & 0x0F));
						hdrOffset++;

						int headerLen = 0;

						if (isFirstVideoRTPPacket)
							headerLen = 6 + 3 + (showTimecodes ? 10 : 5);
						else
							headerLen = 0;

						int maxPayloadLen = TS_PACKETLEN - hdrOffset - headerLen;

						if (maxPayloadLen > (videoPESPacketLen - sendPESLen))
							maxPayloadLen = videoPESPacketLen - sendPESLen;

						// add pcr in the first packet of every PES packet
						if (sendAdaptationField)
						{
							// adaptation field present
							block[pptr + 3] |= 0x20;

							// 6 byte PCR field + 2 bytes for length and
							// flag fields
							int pcrFieldLen = 6 + 2;
							// Same layout as the audio PCR; a short first packet puts its padding
							// in this adaptation field.
							maxPayloadLen = TS_PACKETLEN - hdrOffset - headerLen - pcrFieldLen;

							if (maxPayloadLen > (videoPESPacketLen - sendPESLen))
								maxPayloadLen = videoPESPacketLen - sendPESLen;

							int stuffingLen = TS_PACKETLEN - (hdrOffset + maxPayloadLen + headerLen + pcrFieldLen);
							if (stuffingLen < 0)
								stuffingLen = 0;

							// adaptation field length
							block[pptr + hdrOffset] = (byte)(((pcrFieldLen - 1) + stuffingLen) & 0xFF);
							hdrOffset++;
							// PCR flag, random access indicator on key
							// frames, discontinuity indicator on the first
							// video packet
							byte transportPrivFlags = (byte)0x10;
							// 0x40 is the random access indicator on key frames; 0x80 is the
							// discontinuity indicator on the very first video packet.
							if (fromFrameType == 1)
								transportPrivFlags |= 0x40;
							if (isFirstVideoPacket)
								transportPrivFlags |= 0x80;

							block[pptr + hdrOffset] = transportPrivFlags;
							hdrOffset++;
							// only 33bits are used in PCR, the rest are
							// reserved and set to '1'
							byte[] pcrtb = BufferUtils.longToByteArray(PCRTimecode * 90 << 7);

							// write 33 bits from MSB
							int bit1_7 = ((int)(pcrtb[7]) & 0x80) + 0x7e;
							block[pptr + hdrOffset + 4] = (byte)bit1_7;
							block[pptr + hdrOffset + 3] = (byte)((pcrtb[6]) & 0xff);
							block[pptr + hdrOffset + 2] = (byte)((pcrtb[5]) & 0xff);
							block[pptr + hdrOffset + 1] = (byte)((pcrtb[4]) & 0xff);
							block[pptr + hdrOffset + 0] = (byte)((pcrtb[3]) & 0xff);
							hdrOffset += 6;

							if (stuffingLen > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + hdrOffset, stuffingLen);
								hdrOffset += stuffingLen;
							}

							maxPayloadLen = TS_PACKETLEN - hdrOffset - headerLen;

							if (maxPayloadLen > (videoPESPacketLen - sendPESLen))
								maxPayloadLen = videoPESPacketLen - sendPESLen;
						}
						else
						{
							// fill in stuffing if we don't have enough data for
							// a full packet
							if ((hdrOffset + maxPayloadLen + headerLen) < TS_PACKETLEN)
							{
								int fillLen = TS_PACKETLEN - (hdrOffset + maxPayloadLen + headerLen);
								block[pptr + 3] |= 0x20;
								if (fillLen > 1)
								{
									fillLen--;

									int adaptationLen = fillLen;
									block[pptr + hdrOffset] = (byte)(adaptationLen & 0xFF);
									hdrOffset++;

									block[pptr + hdrOffset] = 0;
									hdrOffset++;
									fillLen--;

									if (fillLen > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + hdrOffset, fillLen);
									}
									hdrOffset += fillLen;
								}
								else
								{
									block[pptr + hdrOffset] = (byte)0x00;
									hdrOffset++;
								}
							}
						}
						sendAdaptationField = false;

						if (isFirstVideoRTPPacket)
						{
							// packet-start-code (24)
							block[pptr + hdrOffset] = 0;
							hdrOffset++;
							block[pptr + hdrOffset] = 0;
							hdrOffset++;
							block[pptr + hdrOffset] = 1;
							hdrOffset++;

							// stream_id (8)
							block[pptr + hdrOffset] = (byte)(videoStreamID);
							hdrOffset++;

							// PES Packet Len
							// optional PES header should be at least 5 bytes
							// long
							int pesHeaderLen = 3 + (showTimecodes ? 5 + 5 : 5);
							// With the cap above, the largest value is 65522 + 13 = 65535.
							int pesPacketLen = videoPESPacketLen + pesHeaderLen;
							
							if (mpegtsAlwaysSendZeroPacketLen)
								pesPacketLen = 0;
							
							if (pesPacketLen >= 64 * 1024)
								System.out.println(Base64.getChars("", 1367 / 235) + pesPacketLen);
							// PES Packet Length should be length of PES header
							// + all ES data
							BufferUtils.intToByteArray(pesPacketLen, block, pptr + hdrOffset, 2);
							hdrOffset += 2;

							// optional header:
							// '10' (2)
							// PES_scrambling_control (2) = 0
							// PES_priority=0
							// data_alignment_indicator=1 on the first PES packet only
							// copyright=0 orig_or_copy=0
							byte optionalHeaderByte = (byte)0x84;
							// 0x04 is data_alignment_indicator; only the first PES of a frame
							// keeps it, since later ones start mid-NAL.
							if (pesPacketCount > 1)
								optionalHeaderByte &= (byte)~0x04;
							block[pptr + hdrOffset] = optionalHeaderByte;
							hdrOffset++;

							// PTS_DTS_flags
							// ESCR_flag = 0 ES_rate_flag = 0
							// DSM_tick_mode = 0 additional_info = 0
							// CRC =0 extension = 0
							if (showTimecodes)
								block[pptr + hdrOffset] = (byte)0xC0;
							else
								block[pptr + hdrOffset] = (byte)0x80;
							hdrOffset++;

							// Total Optional Header Length (8)
							block[pptr + hdrOffset] = (byte)(pesHeaderLen - 3);
							hdrOffset++;

							long ptsv = ptsTimecode;

							// PTS[6..0] + marker bit '1'
							block[pptr + hdrOffset + 4] = (byte)(((ptsv & 0x7FL) << 1) + 1);
							ptsv >>= 7;
							// PTS[14..7]
							block[pptr + hdrOffset + 3] = (byte)(ptsv & 0xFFL);
							ptsv >>= 8;
							// PTS[21..15] + marker bit '1'
							block[pptr + hdrOffset + 2] = (byte)(((ptsv & 0x7FL) << 1) + 1);
							ptsv >>= 7;
							// PTS[29..22]
							block[pptr + hdrOffset + 1] = (byte)(ptsv & 0xFFL);
							// '0011' or '0010', PTS[32..30], marker bit '1'
							block[pptr + hdrOffset + 0] = (byte)((((ptsv >> 8) & 0x07L) << 1) + 1 + (showTimecodes ? 0x30 : 0x20));

							hdrOffset += 5;

							if (showTimecodes)
							{
								long dtsv = dtsTimecode;

								// DTS[6..0] + marker bit '1'
								block[pptr + hdrOffset + 4] = (byte)(((dtsv & 0x7FL) << 1) + 1);
								dtsv >>= 7;
								// DTS[14..7]
								block[pptr + hdrOffset + 3] = (byte)(dtsv & 0xFFL);
								dtsv >>= 8;
								// DTS[21..15] + marker bit '1'
								block[pptr + hdrOffset + 2] = (byte)(((dtsv & 0x7FL) << 1) + 1);
								dtsv >>= 7;
								// DTS[29..22]
								block[pptr + hdrOffset + 1] = (byte)(dtsv & 0xFFL);
								// '0001', DTS[32..30], marker bit '1'
								block[pptr + hdrOffset + 0] = (byte)((((dtsv >> 8) & 0x07L) << 1) + 1 + 0x10);

								hdrOffset += 5;
							}

							isFirstVideoRTPPacket = false;
							isFirstVideoPacket = false;
						}

						while (true)
						{
							int copyLen = maxPayloadLen;
							if (copyLen > (curFragOffsetMax - curOffset))
								copyLen = curFragOffsetMax - curOffset;

							System.arraycopy(curFragBuf, curFragOffset + curOffset, block, pptr + hdrOffset, copyLen);

							curOffset += copyLen;
							hdrOffset += copyLen;
							sendLen += copyLen;
							sendPESLen += copyLen;
							maxPayloadLen -= copyLen;

							if (curOffset >= curFragOffsetMax)
							{
								curOffset = 0;
								if (frags.size() > 0)
								{
									curFrag = (PacketFragment)frags.remove(0);
									curFragOffset = curFrag.getOffset();
									curFragOffsetMax = curFrag.getLen();
									curFragBuf = curFrag.getBuffer();
								}
							}

							// Stops at the end of the TS packet, the PES payload or the whole
							// frame, whichever comes first.
							if (!(hdrOffset < TS_PACKETLEN && sendPESLen < videoPESPacketLen && sendLen < videoPacketLen))
								break;
						}

						isFirstVideoPacket = false;

						if (!(sendPESLen < videoPESPacketLen && sendLen < videoPacketLen))
							break;
					}
					
					// The outer loop starts another PES packet until every byte of the frame is
					// sent.
					if (sendLen >= videoPacketLen)
						break;
				}
			}
		}

		// Without the flush option blocks go out only when prepareBlock finds them full; with it,
		// any partial block is sent after each packet that produced output.
		if (transportTrack != null && bytesWritten > 0)
		{
			if (mpegtsFlushEveryPacket)
				flushBlock(out, transportTrack, false, blockTimestamp);
		}
		return bytesWritten;
	}

	/**
	 * Sends nothing; a partially filled block stays buffered.
	 */
	public int flushPackets(OutputStream out, IMediaStream inStream, RTPTrack inTrack)
	{
		int bytesWritten = 0;
		return bytesWritten;
	}

	/**
	 * The type of the first argument decides which codec field is set. For audio (0x08), AAC's
	 * object type is read from the config in firstAudioPacket at offset 2, which needs more than 2
	 * bytes. Each call sets audio or video, never both.
	 */
	@Override
	public void extractStreamInfo(RTPTrack inTrack, AMFPacket firstVideoPacket, AMFPacket firstAudioPacket)
	{
		if (firstVideoPacket != null)
		{
			if (firstVideoPacket.getType() == 0x08)
			{
				audioCodec = FLVUtils.getAudioCodec(firstVideoPacket);
				// 10: AAC
				if (audioCodec == 10 && firstAudioPacket != null && firstAudioPacket.getSize() > 2)
				{
					byte[] fromPacketData = firstAudioPacket.getData();
					if (fromPacketData != null)
					{
						AACFrame curFrm = AACUtils.decodeAACCodecConfig(fromPacketData, 2);
						if (curFrm != null)
						{
							audioObjectType = curFrm.getProfileObjectType();
						}
					}
				}
			}
			else if (firstVideoPacket.getType() == 0x09)
				videoCodec = FLVUtils.getVideoCodec(firstVideoPacket);
		}
	}

	/**
	 * Builds a single SDP text line from the payload type (33) and the 90000 clock. If building it
	 * throws, the error is logged and the describe info is still returned with whatever the buffer
	 * holds.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack inTrack, IMediaStream inStream, AMFPacket firstVideoPacket, AMFPacket firstAudioPacket, int probeForVideo, int probeForAudio)
	{
		StringBuffer sdpDataBuffer = new StringBuffer();
		int timeScale = 90000;

		try
		{
			sdpDataBuffer.append(FileChunk.toString(737 / 222, "") + sdpTypeId + Base64.getChars("", -48 - -2) + timeScale + FileChunk.toString(3 * 9, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.toString(7 * 25, "") + e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpDataBuffer.toString());
		describeInfo.setTimescale(timeScale);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}
}
