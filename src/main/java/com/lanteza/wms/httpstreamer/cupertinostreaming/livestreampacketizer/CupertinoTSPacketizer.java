/*
 * Keeps state across calls: 4-bit continuity counters per PID, the SPS and PPS lists and NAL
 * length size from the last AVC config, the AAC config from the last AAC sequence header, and
 * whether the PCR rides on audio. getTSHeader should run before audio is written, since it sets
 * pcrOnAudio. videoCodecConfigIngest should run before key frames, whose parameter sets come from
 * it. Each TS method builds a PES with buildPES and cuts it into 188-byte packets with writePES;
 * the packed audio methods skip the TS layer.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRawBytes;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns FLV style audio/video/data packets into MPEG-2 transport stream packets (ISO/IEC 13818-1)
 * or into packed audio (ADTS AAC / MP3 frames) for audio only renditions.
 */
public class CupertinoTSPacketizer
{
	public static final int TS_PACKETSIZE = 188;
	public static final int TS_SYNCBYTE = 0x47;

	public static final int PID_PAT = 0x0000;
	public static final int PID_PMT = 0x0100;
	public static final int PID_VIDEO = 0x0101;
	public static final int PID_AUDIO = 0x0102;
	public static final int PID_DATA = 0x0103;

	public static final int STREAMTYPE_MP3 = 0x03;
	public static final int STREAMTYPE_AAC = 0x0F;
	public static final int STREAMTYPE_METADATA = 0x15;
	public static final int STREAMTYPE_H264 = 0x1B;

	public static final int STREAMID_VIDEO = 0xE0;
	public static final int STREAMID_AUDIO = 0xC0;
	public static final int STREAMID_DATA = 0xBD;

	public static final int FLV_CODEC_MP3 = 2;
	public static final int FLV_CODEC_AAC = 10;
	public static final int FLV_CODEC_H264 = 7;

	public static final String ID3_TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";

	private static final byte[] START_CODE = {0, 0, 0, 1};
	private static final byte[] NAL_AUD = {0, 0, 0, 1, 0x09, (byte)0xF0};

	/**
	 * Built once on first use, under the class lock, and shared by all instances.
	 */
	private static int[] crcTable = null;

	/**
	 * Continuity counters, each kept in 0..15 and carried from one call to the next; resetCounters
	 * zeroes them all.
	 */
	private int counterPAT = 0;
	private int counterPMT = 0;
	private int counterVideo = 0;
	private int counterAudio = 0;
	private int counterData = 0;

	private List<byte[]> spsList = new ArrayList<byte[]>();
	private List<byte[]> ppsList = new ArrayList<byte[]>();
	/**
	 * Bytes per NAL length prefix in FLV video frames; 4 until an AVC config says otherwise.
	 */
	private int nalLengthSize = 4;

	/**
	 * Used in ADTS headers until an AAC sequence header arrives: object type 2, frequency index 4,
	 * channel config 2.
	 */
	private int aacObjectType = 2;
	private int aacFrequencyIndex = 4;
	private int aacChannelConfig = 2;

	/**
	 * False until getTSHeader runs; true only when that call found AAC or MP3 audio but no H.264
	 * video.
	 */
	private boolean pcrOnAudio = false;

	private boolean forceH264BaselineProfile = false;
	/**
	 * Values above 0 replace the config's object type in ADTS headers; -1 keeps the config's
	 * value.
	 */
	private int forceAACProfile = -1;
	/**
	 * When false, the PMT lists no metadata stream.
	 */
	private boolean enableDataEvents = true;

	public CupertinoTSPacketizer()
	{
	}

	public void resetCounters()
	{
		counterPAT = 0;
		counterPMT = 0;
		counterVideo = 0;
		counterAudio = 0;
		counterData = 0;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	/**
	 * PAT and PMT for a program holding the given FLV video and audio codecs (-1: no such track).
	 */
	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// PAT section: table 0, section length 13, and one program numbered 1 pointing at the PMT
		// PID. The 4 trailing bytes are filled by writeCRC from the first 12.
		byte[] pat = new byte[]{0x00, (byte)0xB0, 0x0D, 0x00, 0x01, (byte)0xC1, 0x00, 0x00, 0x00, 0x01, (byte)(0xE0 | (PID_PMT >> 8)), (byte)(PID_PMT & 0xFF), 0, 0, 0, 0};
		writeCRC(pat, pat.length - 4);
		writeSection(out, PID_PAT, pat, counterPAT);
		// The counter advances once per header, since each section fits one packet.
		counterPAT = (counterPAT + 1) & 0x0F;

		ByteArrayOutputStream streams = new ByteArrayOutputStream();
		// 0x1FFF is the TS null PID, left in the PMT when there is neither an H.264 track nor an
		// AAC or MP3 track.
		int pcrPID = 0x1FFF;
		if (videoCodec == FLV_CODEC_H264)
		{
			writeStreamEntry(streams, STREAMTYPE_H264, PID_VIDEO);
			pcrPID = PID_VIDEO;
		}
		if (audioCodec == FLV_CODEC_AAC || audioCodec == FLV_CODEC_MP3)
		{
			writeStreamEntry(streams, audioCodec == FLV_CODEC_AAC ? STREAMTYPE_AAC : STREAMTYPE_MP3, PID_AUDIO);
			if (pcrPID == 0x1FFF)
				pcrPID = PID_AUDIO;
		}
		if (enableDataEvents)
			writeStreamEntry(streams, STREAMTYPE_METADATA, PID_DATA);
		pcrOnAudio = (pcrPID == PID_AUDIO);

		byte[] streamBytes = streams.toByteArray();
		// 9 fixed bytes after the length field, plus 5 per stream entry, plus the CRC. For
		// example, H.264, AAC and data give 15 entry bytes, a section length of 28, and a 31-byte
		// pmt with the CRC at 27.
		int sectionLength = 9 + streamBytes.length + 4;
		byte[] pmt = new byte[3 + sectionLength];
		int pos = 0;
		pmt[pos++] = 0x02;
		pmt[pos++] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0F));
		pmt[pos++] = (byte)(sectionLength & 0xFF);
		pmt[pos++] = 0x00;
		pmt[pos++] = 0x01;
		pmt[pos++] = (byte)0xC1;
		pmt[pos++] = 0x00;
		pmt[pos++] = 0x00;
		pmt[pos++] = (byte)(0xE0 | (pcrPID >> 8));
		pmt[pos++] = (byte)(pcrPID & 0xFF);
		pmt[pos++] = (byte)0xF0;
		pmt[pos++] = 0x00;
		System.arraycopy(streamBytes, 0, pmt, pos, streamBytes.length);
		pos += streamBytes.length;
		writeCRC(pmt, pos);
		writeSection(out, PID_PMT, pmt, counterPMT);
		counterPMT = (counterPMT + 1) & 0x0F;

		return out.toByteArray();
	}

	/**
	 * ID3 tag that starts a packed audio segment, holding the segment's first 90kHz timestamp.
	 */
	public byte[] getAudioID3TagHeader(long timecode90)
	{
		byte[] owner = ID3_TIMESTAMP_OWNER.getBytes();
		// The owner string, then one zero byte left by the new array as a terminator, then the
		// 33-bit timestamp as 8 big-endian bytes.
		byte[] body = new byte[owner.length + 1 + 8];
		System.arraycopy(owner, 0, body, 0, owner.length);
		long ts = timecode90 & 0x1FFFFFFFFL;
		for (int i = 0; i < 8; i++)
			body[owner.length + 1 + i] = (byte)((ts >> (8 * (7 - i))) & 0xFF);

		ID3V2FrameRawBytes frame = new ID3V2FrameRawBytes(ID3V2FrameBase.TAG_PRIV);
		frame.deserializeBody(body, 0, body.length);
		ID3Frames frames = new ID3Frames();
		frames.putFrame(frame);
		return frames.serialize(true, false, 0);
	}

	public void videoCodecConfigIngest(AMFPacket packet)
	{
		if (packet == null)
			return;
		byte[] data = packet.getData();
		int size = packet.getSize();
		// 11 bytes are needed to reach the SPS count: 5 FLV video bytes, then the config record's
		// version, profile, compatibility, level, length-size and count bytes.
		if (size < 11)
			return;

		int pos = 5;
		nalLengthSize = (data[pos + 4] & 0x03) + 1;
		int numSPS = data[pos + 5] & 0x1F;
		pos += 6;
		List<byte[]> sps = new ArrayList<byte[]>();
		for (int i = 0; i < numSPS && pos + 2 <= size; i++)
		{
			int len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
			pos += 2;
			// A truncated SPS or PPS returns early and keeps the old lists; only a complete parse
			// replaces both.
			if (pos + len > size)
				return;
			byte[] nal = new byte[len];
			System.arraycopy(data, pos, nal, 0, len);
			if (forceH264BaselineProfile && len > 1)
				nal[1] = 66;
			sps.add(nal);
			pos += len;
		}
		if (pos >= size)
			return;
		int numPPS = data[pos++] & 0xFF;
		List<byte[]> pps = new ArrayList<byte[]>();
		for (int i = 0; i < numPPS && pos + 2 <= size; i++)
		{
			int len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
			pos += 2;
			if (pos + len > size)
				return;
			byte[] nal = new byte[len];
			System.arraycopy(data, pos, nal, 0, len);
			pps.add(nal);
			pos += len;
		}
		spsList = sps;
		ppsList = pps;
	}

	/**
	 * One video frame (FLV AVC NALU packet) as a PES in TS packets.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;
		byte[] data = packet.getData();
		int size = packet.getSize();
		// Only AVC packet type 1 (NAL units) is converted; other packet types give null.
		if (size < 5 || (data[1] & 0xFF) != 1)
			return null;

		// FLV frame type 1 in the high nibble marks a key frame.
		boolean isKey = ((data[0] >> 4) & 0x0F) == 1;
		int cts = ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
		// The composition time is a signed 24-bit value. For example, FF FF FE sign-extends to -2,
		// so pts ends up 180 ticks before dts.
		if ((cts & 0x800000) != 0)
			cts |= 0xFF000000;

		ByteArrayOutputStream es = new ByteArrayOutputStream();
		es.write(NAL_AUD, 0, NAL_AUD.length);
		boolean hasSPS = false;
		List<int[]> nals = new ArrayList<int[]>();
		int pos = 5;
		while (pos + nalLengthSize <= size)
		{
			int len = 0;
			for (int i = 0; i < nalLengthSize; i++)
				len = (len << 8) | (data[pos + i] & 0xFF);
			pos += nalLengthSize;
			// A zero or overrunning length ends the scan; NALs found before it are still written.
			if (len <= 0 || pos + len > size)
				break;
			int nalType = data[pos] & 0x1F;
			if (nalType == 7)
				hasSPS = true;
			// Existing delimiters are dropped, because one was already written at the start.
			if (nalType != 9)
				nals.add(new int[]{pos, len});
			pos += len;
		}
		// Key frames without their own SPS get the cached SPS and PPS in front of them, so each
		// key frame carries the parameter sets needed to decode it.
		if (isKey && !hasSPS)
		{
			for (byte[] sps : spsList)
			{
				es.write(START_CODE, 0, START_CODE.length);
				es.write(sps, 0, sps.length);
			}
			for (byte[] pps : ppsList)
			{
				es.write(START_CODE, 0, START_CODE.length);
				es.write(pps, 0, pps.length);
			}
		}
		for (int[] nal : nals)
		{
			es.write(START_CODE, 0, START_CODE.length);
			es.write(data, nal[0], nal[1]);
		}

		long dts = holder.getTimecode90();
		// FLV composition offsets are in milliseconds, and times 90 gives 90 kHz ticks.
		long pts = dts + (long)cts * 90;
		// Video PES keep length 0, the unbounded form.
		byte[] pes = buildPES(STREAMID_VIDEO, es.toByteArray(), pts, dts, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// dts doubles as the PCR, so every video PES opens with a PCR, and key frames also set the
		// random access flag.
		counterVideo = writePES(out, PID_VIDEO, pes, counterVideo, dts, isKey);
		return out.toByteArray();
	}

	/**
	 * A group of audio frames as one PES in TS packets.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		AudioFrames frames = collectAudio(holders);
		if (frames == null)
			return null;
		byte[] pes = buildPES(STREAMID_AUDIO, frames.data, frames.timecode90, frames.timecode90, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Audio PES carry a PCR only under pcrOnAudio.
		counterAudio = writePES(out, PID_AUDIO, pes, counterAudio, pcrOnAudio ? frames.timecode90 : -1, false);
		return out.toByteArray();
	}

	/**
	 * The AAC and MP3 packed outputs are the same collected frames; the difference is only which
	 * codec the packets carry.
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		AudioFrames frames = collectAudio(holders);
		return frames == null ? null : frames.data;
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		AudioFrames frames = collectAudio(holders);
		return frames == null ? null : frames.data;
	}

	/**
	 * ID3 timed metadata as a PES on the data PID.
	 */
	public byte[] dataPacketsToTS(ID3Frames dataFrames, long timecode90)
	{
		// If serialize gives null, no packets are produced.
		byte[] tag = dataFrames.serialize(true, false, 0);
		if (tag == null)
			return null;
		byte[] pes = buildPES(STREAMID_DATA, tag, timecode90, timecode90, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		counterData = writePES(out, PID_DATA, pes, counterData, -1, false);
		return out.toByteArray();
	}

	/**
	 * Packed audio takes the bare ID3 tag, with no PES or TS wrapping.
	 */
	public byte[] dataPacketsToAAC(ID3Frames dataFrames)
	{
		return dataFrames.serialize(true, false, 0);
	}

	public byte[] dataPacketsToMP3(ID3Frames dataFrames)
	{
		return dataFrames.serialize(true, false, 0);
	}

	private final AudioFrames collectAudio(List<CupertinoPacketHolder> holders)
	{
		if (holders == null)
			return null;
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		// -1 until the first frame is written; AAC sequence headers and skipped packets don't set
		// it.
		long timecode90 = -1;
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null)
				continue;
			byte[] data = packet.getData();
			int size = packet.getSize();
			if (size < 2)
				continue;
			// The codec comes from the high nibble of the FLV audio tag byte.
			int codec = (data[0] >> 4) & 0x0F;
			if (codec == FLV_CODEC_AAC)
			{
				// AAC packet type 0 is the sequence header: it updates the ADTS config and adds no
				// bytes.
				if (data[1] == 0)
				{
					aacConfigIngest(data, 2, size - 2);
					continue;
				}
				int rawLen = size - 2;
				writeADTSHeader(es, rawLen);
				es.write(data, 2, rawLen);
			}
			else
				es.write(data, 1, size - 1);
			if (timecode90 < 0)
				timecode90 = holder.getTimecode90();
		}
		// A list with no frames, including one holding only sequence headers, gives null.
		if (es.size() == 0)
			return null;
		AudioFrames frames = new AudioFrames();
		frames.data = es.toByteArray();
		frames.timecode90 = timecode90;
		return frames;
	}

	private final void aacConfigIngest(byte[] data, int offset, int len)
	{
		if (len < 2)
			return;
		int b0 = data[offset] & 0xFF;
		int b1 = data[offset + 1] & 0xFF;
		// AudioSpecificConfig packs 5 bits of object type, 4 of frequency index and 4 of channel
		// config. For example, 0x12 0x10 gives 2, 4 and 2.
		aacObjectType = b0 >> 3;
		aacFrequencyIndex = ((b0 & 0x07) << 1) | (b1 >> 7);
		aacChannelConfig = (b1 >> 3) & 0x0F;
	}

	private final void writeADTSHeader(ByteArrayOutputStream out, int rawLen)
	{
		// ADTS stores the object type minus 1.
		int profile = (forceAACProfile > 0 ? forceAACProfile : aacObjectType) - 1;
		// The frame length includes the 7-byte header. For example, a 371-byte raw frame gives
		// 378, which is written into the 13-bit field as 0 in the top 2 bits, then 0x2F, then 2 in
		// the low 3 bits.
		int frameLen = rawLen + 7;
		out.write(0xFF);
		// Sync word, MPEG-4, and no CRC, which keeps the header at 7 bytes.
		out.write(0xF1);
		out.write(((profile & 0x03) << 6) | ((aacFrequencyIndex & 0x0F) << 2) | ((aacChannelConfig >> 2) & 0x01));
		out.write(((aacChannelConfig & 0x03) << 6) | ((frameLen >> 11) & 0x03));
		out.write((frameLen >> 3) & 0xFF);
		out.write(((frameLen & 0x07) << 5) | 0x1F);
		// Buffer fullness is all ones, spread over the last two bytes, followed by one raw data
		// block.
		out.write(0xFC);
	}

	private final byte[] buildPES(int streamId, byte[] payload, long pts, long dts, boolean setLength)
	{
		// DTS is written only when it differs from PTS, which grows the header data from 5 bytes
		// to 10.
		boolean writeDTS = (dts != pts);
		int headerDataLen = writeDTS ? 10 : 5;
		byte[] pes = new byte[9 + headerDataLen + payload.length];
		// The length field counts everything after itself. For example, a 400-byte audio payload
		// with PTS only gives 3 + 5 + 400 = 408, in a 414-byte array.
		int pesLen = 3 + headerDataLen + payload.length;
		pes[0] = 0;
		pes[1] = 0;
		pes[2] = 1;
		pes[3] = (byte)streamId;
		// Without setLength, or above 65535, the field stays 0.
		if (setLength && pesLen <= 0xFFFF)
		{
			pes[4] = (byte)(pesLen >> 8);
			pes[5] = (byte)pesLen;
		}
		pes[6] = (byte)0x80;
		pes[7] = (byte)(writeDTS ? 0xC0 : 0x80);
		pes[8] = (byte)headerDataLen;
		writeTimestamp(pes, 9, writeDTS ? 0x03 : 0x02, pts);
		if (writeDTS)
			writeTimestamp(pes, 14, 0x01, dts);
		System.arraycopy(payload, 0, pes, 9 + headerDataLen, payload.length);
		return pes;
	}

	private static final void writeTimestamp(byte[] buf, int pos, int marker, long ts)
	{
		ts &= 0x1FFFFFFFFL;
		// The 33-bit value goes out as 3, 15 and 15 bits, each followed by a marker bit. For
		// example, 90000 with prefix 2 gives 21 00 05 BF 21.
		buf[pos] = (byte)((marker << 4) | (((ts >> 30) & 0x07) << 1) | 1);
		buf[pos + 1] = (byte)(ts >> 22);
		buf[pos + 2] = (byte)((((ts >> 15) & 0x7F) << 1) | 1);
		buf[pos + 3] = (byte)(ts >> 7);
		buf[pos + 4] = (byte)(((ts & 0x7F) << 1) | 1);
	}

	/**
	 * Splits a PES into TS packets; pcr >= 0 puts a PCR (and the random access flag for keys) in the first packet.
	 */
	private final int writePES(ByteArrayOutputStream out, int pid, byte[] pes, int counter, long pcr, boolean isKey)
	{
		int pos = 0;
		boolean first = true;
		while (pos < pes.length)
		{
			byte[] packet = new byte[TS_PACKETSIZE];
			int remaining = pes.length - pos;

			// adaptation field body (without its length byte): flags [+ PCR]
			int adaptBodyLen = -1;
			byte[] adaptBody = new byte[TS_PACKETSIZE];
			if (first && pcr >= 0)
			{
				long base = pcr & 0x1FFFFFFFFL;
				// Flags byte: PCR present, plus random access for key frames. Then come the 33-bit
				// PCR base, 6 reserved one bits, and a zero extension.
				adaptBody[0] = (byte)(0x10 | (isKey ? 0x40 : 0));
				adaptBody[1] = (byte)(base >> 25);
				adaptBody[2] = (byte)(base >> 17);
				adaptBody[3] = (byte)(base >> 9);
				adaptBody[4] = (byte)(base >> 1);
				adaptBody[5] = (byte)(((base & 0x01) << 7) | 0x7E);
				adaptBody[6] = 0;
				adaptBodyLen = 7;
			}

			// Payload space left after the 4-byte header and any adaptation field with its length
			// byte.
			int room = TS_PACKETSIZE - 4 - (adaptBodyLen >= 0 ? adaptBodyLen + 1 : 0);
			// A short last piece is padded through the adaptation field so the packet stays 188
			// bytes. For example, 16 bytes left give stuffing 168, a length byte of 167 and 16
			// payload bytes.
			if (remaining < room)
			{
				int stuffing = room - remaining;
				if (adaptBodyLen < 0)
				{
					// The length byte uses up one stuffing byte; with exactly 1 to fill, the field
					// is just a zero length byte.
					adaptBodyLen = stuffing - 1;
					if (adaptBodyLen > 0)
					{
						adaptBody[0] = 0;
						for (int i = 1; i < adaptBodyLen; i++)
							adaptBody[i] = (byte)0xFF;
					}
				}
				else
				{
					for (int i = adaptBodyLen; i < adaptBodyLen + stuffing; i++)
						adaptBody[i] = (byte)0xFF;
					adaptBodyLen += stuffing;
				}
			}

			packet[0] = TS_SYNCBYTE;
			packet[1] = (byte)((first ? 0x40 : 0) | ((pid >> 8) & 0x1F));
			packet[2] = (byte)(pid & 0xFF);
			packet[3] = (byte)((adaptBodyLen >= 0 ? 0x30 : 0x10) | (counter & 0x0F));
			int p = 4;
			if (adaptBodyLen >= 0)
			{
				packet[p++] = (byte)adaptBodyLen;
				System.arraycopy(adaptBody, 0, packet, p, adaptBodyLen);
				p += adaptBodyLen;
			}
			// Equals remaining on the last packet and room on the others.
			int payloadLen = TS_PACKETSIZE - p;
			System.arraycopy(pes, pos, packet, p, payloadLen);
			pos += payloadLen;
			out.write(packet, 0, packet.length);
			// Returned so the caller can store the counter for the next call on this PID.
			counter = (counter + 1) & 0x0F;
			first = false;
		}
		return counter;
	}

	private final void writeSection(ByteArrayOutputStream out, int pid, byte[] section, int counter)
	{
		// Assumes the section fits in one packet after the pointer field; the caller advances the
		// counter.
		byte[] packet = new byte[TS_PACKETSIZE];
		packet[0] = TS_SYNCBYTE;
		packet[1] = (byte)(0x40 | ((pid >> 8) & 0x1F));
		packet[2] = (byte)(pid & 0xFF);
		packet[3] = (byte)(0x10 | (counter & 0x0F));
		packet[4] = 0;
		System.arraycopy(section, 0, packet, 5, section.length);
		for (int i = 5 + section.length; i < TS_PACKETSIZE; i++)
			packet[i] = (byte)0xFF;
		out.write(packet, 0, packet.length);
	}

	private static final void writeStreamEntry(ByteArrayOutputStream out, int streamType, int pid)
	{
		// Stream type, the PID with 3 reserved bits, and an empty descriptor loop.
		out.write(streamType);
		out.write(0xE0 | (pid >> 8));
		out.write(pid & 0xFF);
		out.write(0xF0);
		out.write(0x00);
	}

	private static final void writeCRC(byte[] buf, int len)
	{
		int crc = crc32(buf, 0, len);
		// Stored big-endian in the 4 bytes at len, which the caller must have reserved.
		buf[len] = (byte)(crc >> 24);
		buf[len + 1] = (byte)(crc >> 16);
		buf[len + 2] = (byte)(crc >> 8);
		buf[len + 3] = (byte)crc;
	}

	/**
	 * CRC-32/MPEG-2 (polynomial 0x04C11DB7, no reflection) of PSI sections.
	 */
	public static int crc32(byte[] buf, int offset, int len)
	{
		synchronized (CupertinoTSPacketizer.class)
		{
			if (crcTable == null)
			{
				int[] table = new int[256];
				for (int i = 0; i < 256; i++)
				{
					int c = i << 24;
					for (int j = 0; j < 8; j++)
						c = (c & 0x80000000) != 0 ? (c << 1) ^ 0x04C11DB7 : (c << 1);
					table[i] = c;
				}
				crcTable = table;
			}
		}
		// Starts at all ones, with no final inversion.
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
			crc = (crc << 8) ^ crcTable[((crc >>> 24) ^ buf[i]) & 0xFF];
		return crc;
	}

	/**
	 * The collected audio bytes together with the timecode90 of the first frame that produced any
	 * of them.
	 */
	class AudioFrames
	{
		byte[] data = null;
		long timecode90 = 0;
	}
}
