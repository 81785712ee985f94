/*
 * Reads FLV audio and video tag header fields from AMFPacket bytes, maps codec ids to names and
 * back, and writes FLV files. On the write path, interleavePackets merges three per-type packet
 * lists by timecode and updates the caller's currentTCs. writePackets then turns each packet into
 * a tag through writeChunk, after writeHeader or writeShortHeader has put the file header first.
 * getLastTC reads the same tag layout back from the end of a file.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * FLV tags and the FLV audio/video tag header bytes (FLV file format specification, version 10).
 * Audio tag header: SoundFormat (4 bits), rate, size, type; AAC adds AACPacketType (0 = sequence header).
 * Video tag header: FrameType (4 bits: 1 key, 2 inter, 3 disposable), CodecID (4 bits); AVC adds
 * AVCPacketType (0 = sequence header, 1 = NALU) and a 24 bit composition time offset.
 */
public class FLVUtils
{
	private static final int FLV_TAG_AUDIO = 0x08;
	private static final int FLV_TAG_VIDEO = 0x09;

	/**
	 * Type (1), body size (3), timestamp (3), extended timestamp (1), stream id (3).
	 */
	private static final int FLV_TAGHEADER_SIZE = 11;

	private static final int AUDIO_CODEC_AAC = 10;
	private static final int VIDEO_CODEC_AVC = 7;

	// names of the FLV SoundFormat values (index = value)
	private static final String[] AUDIO_CODEC_NAMES = {
		"PCM", "ADPCM", "MP3", "PCMLE", "Nellymoser16", "Nellymoser8", "Nellymoser", "G711ALaw",
		"G711MuLaw", null, "AAC", "Speex", null, null, "MP3-8K", "DeviceSpecific"
	};

	// names of the FLV video CodecID values (index = value)
	private static final String[] VIDEO_CODEC_NAMES = {
		null, "JPEG", "SorensonH263", "ScreenVideo", "VP6", "VP6Alpha", "ScreenVideo2", "AVC"
	};

	// MP4 sample entry codes of the codecs that have one

	public static int getAudioCodec(int firstByte)
	{
		// SoundFormat is the upper nibble, e.g. first byte 0xAF gives 10 (AAC).
		return (firstByte >> 4) & 0x0f;
	}

	public static int getAudioCodec(AMFPacket packet)
	{
		// -1 for an empty packet, which has no first byte to read.
		return packet.getSize() < 1 ? -1 : getAudioCodec(packet.getFirstByte());
	}

	public static int getVideoCodec(int firstByte)
	{
		// CodecID is the lower nibble and FrameType the upper, e.g. 0x17 gives codec 7 (AVC) and
		// frame type 1 (key).
		return firstByte & 0x0f;
	}

	public static int getVideoCodec(AMFPacket packet)
	{
		return packet.getSize() < 1 ? -1 : getVideoCodec(packet.getFirstByte());
	}

	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x0f;
	}

	public static int getVideoFrameType(AMFPacket packet)
	{
		return packet.getSize() < 1 ? -1 : getFrameType(packet.getFirstByte());
	}

	/**
	 * AAC sequence header (AudioSpecificConfig).
	 */
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		// The second byte is AACPacketType; the size check makes sure it exists.
		return packet.getType() == FLV_TAG_AUDIO && packet.getSize() >= 2 && getAudioCodec(packet.getFirstByte()) == AUDIO_CODEC_AAC && packet.getSecondByte() == 0;
	}

	/**
	 * AVC sequence header (AVCDecoderConfigurationRecord).
	 */
	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		return packet.getType() == FLV_TAG_VIDEO && packet.getSize() >= 2 && getVideoCodec(packet.getFirstByte()) == VIDEO_CODEC_AVC && packet.getSecondByte() == 0;
	}

	/**
	 * Key frame that is not a sequence header.
	 */
	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		// An AVC sequence header also carries frame type 1 in its first byte, so it has to be
		// excluded here.
		return packet.getType() == FLV_TAG_VIDEO && packet.getSize() >= 1 && getFrameType(packet.getFirstByte()) == 1 && !isVideoCodecConfig(packet);
	}

	/**
	 * Composition time offset (ms) of an AVC NALU packet; 0 for anything else.
	 */
	public static int getVideoTimecodeOffset(byte[] data)
	{
		// Needs the codec byte, AVCPacketType 1 and three offset bytes: five bytes in all.
		if (data == null || data.length < 5 || getVideoCodec(data[0]) != VIDEO_CODEC_AVC || data[1] != 1)
			return 0;
		int offset = BufferUtils.byteArrayToInt(data, 2, 3);
		// Sign-extends the 24-bit field, e.g. 0xFFFFFE becomes -2 and 0x000021 stays 33.
		if ((offset & 0x800000) != 0)
			offset |= 0xff000000;
		return offset;
	}

	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		if (packet.getSize() < 5)
			return 0;
		return getVideoTimecodeOffset(packet.getData());
	}

	/**
	 * MPEG audio layer (1, 2 or 3) of an MP3 packet, from the frame header behind the tag header byte; -1 when there is none.
	 */
	public static int getAudioMP3Layer(AMFPacket packet)
	{
		byte[] data = packet.getData();
		// Byte 0 is the FLV tag header; bytes 1 and 2 must begin with the 11 set sync bits of an
		// MPEG audio frame header.
		if (packet.getSize() < 5 || (data[1] & 0xff) != 0xff || (data[2] & 0xe0) != 0xe0)
			return -1;
		int layerBits = (data[2] >> 1) & 0x03;
		// Layer bits 11, 10 and 01 mean layers 1, 2 and 3, hence 4 minus the bits; 00 is reserved.
		return layerBits == 0 ? -1 : 4 - layerBits;
	}

	public static String audioCodecToString(int codec)
	{
		// Null also for the unassigned ids 9, 12 and 13.
		return (codec >= 0 && codec < AUDIO_CODEC_NAMES.length) ? AUDIO_CODEC_NAMES[codec] : null;
	}

	public static String videoCodecToString(int codec)
	{
		return (codec >= 0 && codec < VIDEO_CODEC_NAMES.length) ? VIDEO_CODEC_NAMES[codec] : null;
	}

	public static String streamCodecToString(int codec)
	{
		// Decimal text of the id, e.g. 10 gives "10"; the two metadata variants below do the same.
		return String.valueOf(codec);
	}

	/**
	 * Codec value for onMetaData: the FLV codec id
	 */
	public static String audioCodecToMetaDataString(int codec)
	{
		return String.valueOf(codec);
	}

	public static String videoCodecToMetaDataString(int codec)
	{
		return String.valueOf(codec);
	}

	/**
	 * Codec id of a codec name (as audioCodecToString gives it, either case); -1 when unknown.
	 */
	public static int audioCodecStringToId(String codecStr)
	{
		return nameToId(AUDIO_CODEC_NAMES, codecStr);
	}

	public static int videoCodecStringToId(String codecStr)
	{
		return nameToId(VIDEO_CODEC_NAMES, codecStr);
	}

	private static int nameToId(String[] names, String codecStr)
	{
		if (codecStr == null)
			return -1;
		// Surrounding spaces are trimmed and case is ignored, so " aac " gives 10; unassigned
		// (null) ids never match.
		codecStr = codecStr.trim();
		for (int i = 0; i < names.length; i++)
		{
			if (names[i] != null && names[i].equalsIgnoreCase(codecStr))
				return i;
		}
		return -1;
	}

	/**
	 * The name of the metadata handler is among the strings the first commit hides: no packet is
	 * recognised as metadata.
	 */
	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		return false;
	}

	/**
	 * The names of the metadata entries are among the strings the first commit hides: nothing is read.
	 */
	public static OnMetadataBasic getOnMetadataData(AMFPacket packet)
	{
		return null;
	}

	/**
	 * The cue point's handler and time entry names are among the strings the first commit hides:
	 * the timecode is not changed and null (no new packet) is returned.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long timecode)
	{
		return null;
	}

	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer dataBuffer, int dataOffset, long timecode)
	{
		return null;
	}

	/**
	 * Subtracts the smallest first timecode of the three lists from each list's first timecode
	 * (the first entry of each list is a timecode, the others are durations) and returns it.
	 */
	public static long adjustFirstPacketTCs(List audioTimes, List videoTimes, List dataTimes)
	{
		long minTC = Long.MAX_VALUE;
		List[] lists = {audioTimes, videoTimes, dataTimes};
		for (List list : lists)
		{
			if (list != null && list.size() > 0)
				minTC = Math.min(minTC, ((Long)list.get(0)).longValue());
		}
		// All lists are null or empty: nothing changes, and 0 is returned.
		if (minTC == Long.MAX_VALUE)
			return 0;

		for (List list : lists)
		{
			if (list != null && list.size() > 0)
				list.set(0, Long.valueOf(((Long)list.get(0)).longValue() - minTC));
		}
		return minTC;
	}

	/**
	 * Merges audio, video and data packets into one list in timecode order. Each times list holds one
	 * entry per buffer: a duration that is added to currentTCs[0] (audio), [1] (video) or [2] (data),
	 * the result being the packet's timecode. dataTypes holds the message type of each data buffer.
	 */
	public static List<AMFPacket> interleavePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimes, List videoTimes, List dataTimes, List dataTypes, long[] currentTCs)
	{
		// Index 0, 1 and 2 of these arrays and of currentTCs always mean audio, video and data.
		List[] buffers = {audioBuffers, videoBuffers, dataBuffers};
		List[] times = {audioTimes, videoTimes, dataTimes};
		int[] indexes = new int[3];
		List<AMFPacket> packets = new ArrayList<AMFPacket>();

		while (true)
		{
			int sel = -1;
			long selTC = 0;
			for (int i = 0; i < 3; i++)
			{
				// Each non-null buffer list needs a times list at least as long, and every data
				// buffer needs a matching dataTypes entry.
				if (buffers[i] == null || indexes[i] >= buffers[i].size())
					continue;
				long tc = currentTCs[i] + ((Long)times[i].get(indexes[i])).longValue();
				// Strict < lets the lower index win ties, so at equal timecodes audio goes before
				// video, which goes before data. Example with no data buffers: currentTCs {1000,
				// 1000, 0}, audio times [0, 23] and video times [0, 33] give audio 1000, video
				// 1000, audio 1023, video 1033.
				if (sel < 0 || tc < selTC)
				{
					sel = i;
					selTC = tc;
				}
			}
			if (sel < 0)
				break;

			int type = FLV_TAG_AUDIO;
			if (sel == 1)
				type = FLV_TAG_VIDEO;
			else if (sel == 2)
				type = ((Integer)dataTypes.get(indexes[sel])).intValue();

			ByteBuffer buffer = (ByteBuffer)buffers[sel].get(indexes[sel]);
			AMFPacket packet = new AMFPacket(type, 0, 0);
			// The packet copies every byte up to the buffer's limit, starting from index 0
			// whatever the buffer's position.
			packet.setDataBuffer(getBytes(buffer, buffer.limit()));
			// The first value equals the list entry, and the second is the absolute timecode.
			packet.setTimecodes(selTC - currentTCs[sel], selTC);
			packets.add(packet);

			// currentTCs is the caller's array and ends up holding each stream's last timecode,
			// ready for the next batch.
			currentTCs[sel] = selTC;
			indexes[sel]++;
		}
		return packets;
	}

	/**
	 * Writes the packets of the lists (see interleavePackets) as FLV tags in timecode order; the body of a
	 * data packet may be replaced by what adjustTimecode gives back for it.
	 */
	public static void writePackets(OutputStream out, List audioBuffers, List videoBuffers, List dataBuffers, List audioTimes, List videoTimes, List dataTimes, List dataTypes, long[] currentTCs, IFLVWriterAdjustTimecode adjustTimecode)
	{
		List<AMFPacket> packets = interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimes, videoTimes, dataTimes, dataTypes, currentTCs);
		for (AMFPacket packet : packets)
		{
			ByteBuffer dataBuffer = packet.getDataBuffer();
			int type = packet.getType();
			// Only data packets are offered to adjustTimecode, with offset 0 and their absolute
			// timecode; a null answer keeps the original body.
			if (type != FLV_TAG_AUDIO && type != FLV_TAG_VIDEO && adjustTimecode != null)
			{
				ByteBuffer newBuffer = adjustTimecode.adjustDataTimecode(dataBuffer, 0, packet.getAbsTimecode());
				if (newBuffer != null)
					dataBuffer = newBuffer;
			}
			writeChunk(out, dataBuffer, dataBuffer.limit(), packet.getAbsTimecode(), (byte)type);
		}
	}

	private static byte[] getBytes(ByteBuffer buffer, int size)
	{
		byte[] bytes = new byte[size];
		if (size > 0)
		{
			// A duplicate leaves the caller's position and limit intact; reading starts at index
			// 0, and size must not exceed the capacity.
			ByteBuffer dup = buffer.duplicate();
			dup.rewind();
			dup.get(bytes, 0, size);
		}
		return bytes;
	}

	/**
	 * FLV file header (signature, version 1, audio and video present, header size 9) and the first
	 * previous-tag-size field (0).
	 */
	public static void writeShortHeader(OutputStream out)
	{
		byte[] header = {0x46, 0x4c, 0x56, 0x01, 0x05, 0x00, 0x00, 0x00, 0x09, 0x00, 0x00, 0x00, 0x00};
		try
		{
			// Write failures are only logged, here and in writeChunk, so the caller is not told of
			// them.
			out.write(header);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(e.toString());
		}
	}

	/**
	 * Writes the FLV file header. The metadata tag that would follow it (duration, last key frame,
	 * extraMetadata) is not written: its handler and entry names are among the strings the first commit hides.
	 */
	public static void writeHeader(OutputStream out, double duration, int lastKeyFrameSeek, int lastKeyFrameTime, String lastKeyFrame, java.util.Map extraMetadata)
	{
		writeShortHeader(out);
	}

	/**
	 * Writes one FLV tag: type, body size (24 bits), timestamp (lower 24 bits, then the upper 8),
	 * stream id 0, the first dataSize bytes of dataBuffer (none when it is null), and the tag's size
	 * (11 + dataSize) as the following previous-tag-size field.
	 */
	public static void writeChunk(OutputStream out, ByteBuffer dataBuffer, int dataSize, long timecode, byte type)
	{
		if (dataBuffer == null)
			dataSize = 0;

		// One array holds header, body and trailing size so the tag goes out in a single write;
		// the stream id bytes 8 to 10 stay 0 from array creation.
		byte[] tag = new byte[FLV_TAGHEADER_SIZE + dataSize + 4];
		tag[0] = type;
		BufferUtils.intToByteArray(dataSize, tag, 1, 3);
		// E.g. timecode 0x01234567 gives bytes 23 45 67, then 01 in the extended byte.
		BufferUtils.intToByteArray((int)(timecode & 0xffffff), tag, 4, 3);
		tag[7] = (byte)((timecode >> 24) & 0xff);
		if (dataSize > 0)
			System.arraycopy(getBytes(dataBuffer, dataSize), 0, tag, FLV_TAGHEADER_SIZE, dataSize);
		// E.g. a 100-byte body makes a 115-byte array whose last four bytes hold 111.
		BufferUtils.intToByteArray(FLV_TAGHEADER_SIZE + dataSize, tag, FLV_TAGHEADER_SIZE + dataSize, 4);

		try
		{
			out.write(tag);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(e.toString());
		}
	}

	/**
	 * Timecode of the last tag of an FLV file (found through the last previous-tag-size field); 0 when there is none.
	 */
	public static long getLastTC(File file)
	{
		FileChannel channel = null;
		try
		{
			channel = FileChannel.open(file.toPath(), StandardOpenOption.READ);
			long length = channel.size();
			// 13 bytes of file header and first size field, plus one empty tag and its size field:
			// 28 bytes.
			if (length < 13 + FLV_TAGHEADER_SIZE + 4)
				return 0;

			ByteBuffer buf = ByteBuffer.allocate(4);
			channel.read(buf, length - 4);
			long tagSize = buf.getInt(0) & 0xffffffffL;
			// The last four bytes give the size of the last tag, which therefore starts that far
			// before them.
			long tagStart = length - 4 - tagSize;
			// A size below a tag header, or a start inside the file header, means the field is not
			// a tag size.
			if (tagSize < FLV_TAGHEADER_SIZE || tagStart < 13)
				return 0;

			buf.clear();
			// The timestamp bytes follow the type byte and the 3 size bytes, 4 bytes into the tag;
			// buf's array holds them after the read.
			channel.read(buf, tagStart + 4);
			byte[] ts = buf.array();
			// Lower 24 bits first, with the extended byte on top, as writeChunk stores them.
			return BufferUtils.byteArrayToLong(ts, 0, 3) | ((ts[3] & 0xffL) << 24);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(e.toString());
		}
		finally
		{
			// The channel is closed on every path, and close failures are ignored.
			try
			{
				if (channel != null)
					channel.close();
			}
			catch (IOException e)
			{
			}
		}
		return 0;
	}

	/**
	 * Would set the duration entry of the file's metadata tag; its name is among the strings the first
	 * commit hides, so the file is left as it is.
	 */
	public static void writeDuration(File file, double duration)
	{
	}
}
