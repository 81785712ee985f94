/*
 * createChunk is the shared path for video, audio and data. It drops codec-config holders and
 * holders with no packet, and makes one sample per remaining packet with its time, composition
 * offset and frame type. It then sizes a buffer through DvrChunkCreator, writes the boxes in a
 * fixed order, and wraps the trimmed bytes in a DvrChunk with timing, codec info, encryptions and
 * bitrate. onMetadata is not converted: its AMF bytes are copied into a chunk with zero duration.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the packets of one chunk into a DVR chunk: an MP4 fragment (moof with the DVR header and codec info uuid
 * boxes and a traf of tfhd, trun, sdtp and the duration uuid; then mdat) whose samples are the packets without their
 * FLV media headers. Times in the fragment run in 100 ns units from the chunk's DVR start time.
 */
public class DvrPacketConverter implements IDvrPacketConverter
{
	private static final Class<DvrPacketConverter> logClass = DvrPacketConverter.class;

	/**
	 * Multiplier from the millisecond DVR times to the fragment's 100 ns units: 1 ms equals 10,000
	 * × 100 ns.
	 */
	private static final long TIMESCALE_ADJUST = 10000;

	/**
	 * IMP4MediaPacket handed to MP4FragmentWriterMedia. It holds one fragment covering the packet
	 * data after the media header, with times already scaled to 100 ns.
	 */
	static class Sample implements IMP4MediaPacket
	{
		PacketFragmentList fragments = new PacketFragmentList();
		long size = 0;
		long timecode = 0;
		long ctts = 0;
		int frameType = 0;

		public PacketFragmentList getFragmentList()
		{
			return fragments;
		}

		public long getSize()
		{
			return size;
		}

		public long getTimecode()
		{
			return timecode;
		}

		public long getCTTS()
		{
			return ctts;
		}

		public int getFrameType()
		{
			return frameType;
		}
	}

	public DvrPacketConverter()
	{
	}

	public DvrChunk createDvrVideoChunk(long dvrTime, int chunkIndex, int duration, DvrPacketHolder packetHolder)
	{
		// The track type is 9 for video, 8 for audio and 18 for data; headerSize and the frame
		// type logic below depend on these values.
		return createChunk(9, dvrTime, chunkIndex, duration, packetHolder);
	}

	public DvrChunk createDvrAudioChunk(long dvrTime, int chunkIndex, int duration, DvrPacketHolder packetHolder)
	{
		return createChunk(8, dvrTime, chunkIndex, duration, packetHolder);
	}

	public DvrChunk createDvrDataChunk(long dvrTime, int chunkIndex, int duration, DvrPacketHolder packetHolder)
	{
		return createChunk(18, dvrTime, chunkIndex, duration, packetHolder);
	}

	public DvrChunk createDvrOnMetadataChunk(long dvrTime, long packetTimecode, AMFPacket packet)
	{
		// No data means no chunk. The data is cloned, so the chunk never shares the packet's
		// array.
		if (packet == null || packet.getData() == null)
			return null;
		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(dvrTime);
		chunk.setPacketStart(packetTimecode);
		chunk.setDuration(0);
		chunk.setBytes(packet.getData().clone());
		return chunk;
	}

	/**
	 * Keeps only holders that carry media, dropping codec-config holders and holders without a
	 * packet, for a group and a single holder alike; order is kept.
	 */
	private static List<DvrPacketHolder> getMediaHolders(DvrPacketHolder packetHolder)
	{
		List<DvrPacketHolder> holders = new ArrayList<DvrPacketHolder>();
		if (packetHolder.isGroup())
		{
			for (DvrPacketHolder holder : packetHolder.getHolders())
			{
				if (!holder.isCodecConfig() && holder.getPacket() != null)
					holders.add(holder);
			}
		}
		else if (!packetHolder.isCodecConfig() && packetHolder.getPacket() != null)
			holders.add(packetHolder);
		return holders;
	}

	/**
	 * Prefers the top holder's codec info, then the first sub-holder that has one, and gives null
	 * if none has it.
	 */
	private static IMediaCodecInfo getCodecInfo(DvrPacketHolder packetHolder)
	{
		if (packetHolder.getCodecInfo() != null)
			return packetHolder.getCodecInfo();
		if (packetHolder.isGroup())
		{
			for (DvrPacketHolder holder : packetHolder.getHolders())
			{
				if (holder.getCodecInfo() != null)
					return holder.getCodecInfo();
			}
		}
		return null;
	}

	// bytes of FLV media header in front of the sample: AVC 5 (type, packet type, composition time), AAC 2, others 1
	private static int headerSize(int type, int codec)
	{
		if (type == 9)
			return codec == 7 ? 5 : 1;
		if (type == 8)
			return codec == 10 ? 2 : 1;
		// Data chunks and any other type skip no header bytes.
		return 0;
	}

	private DvrChunk createChunk(int type, long dvrTime, int chunkIndex, int duration, DvrPacketHolder packetHolder)
	{
		if (packetHolder == null)
			return null;

		try
		{
			List<DvrPacketHolder> holders = getMediaHolders(packetHolder);
			// A chunk needs at least one media packet, so a holder with only codec config gives
			// null.
			if (holders.isEmpty())
				return null;

			// The codec comes from the top holder and applies to every sample.
			int codec = packetHolder.getCodec();
			// The first media packet's timecode is the zero point; each sample is placed at
			// dvrTime plus its offset from that point.
			long firstTimecode = holders.get(0).getPacketTimecode();

			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			// Fragment sequence numbers start at 1, so chunk index 0 becomes 1.
			media.sequenceNumber = chunkIndex + 1;
			media.trackType = type;
			media.trackCodec = codec;
			// Example: dvrTime 2000 and duration 1000 give start 20,000,000, duration 10,000,000
			// and last 30,000,000. timescaleAdjust is 1 because the scaling has already been
			// applied.
			media.startTimecode = dvrTime * TIMESCALE_ADJUST;
			media.duration = duration * TIMESCALE_ADJUST;
			media.lastTimecode = (dvrTime + duration) * TIMESCALE_ADJUST;
			media.timescaleAdjust = 1;

			for (DvrPacketHolder holder : holders)
			{
				byte[] data = holder.getPacket().getData();
				// Clamped so a packet shorter than its header gives an empty sample instead of a
				// negative length.
				int skip = Math.min(headerSize(type, codec), data.length);
				Sample sample = new Sample();
				sample.fragments.addPacketFragment(new PacketFragment(data, skip, data.length - skip));
				sample.size = data.length - skip;
				// Example: first packet at 500, this one at 540, dvrTime 2000 gives (2000 + 40) ×
				// 10,000 = 20,400,000.
				sample.timecode = (dvrTime + (holder.getPacketTimecode() - firstTimecode)) * TIMESCALE_ADJUST;
				if (type == 9 && codec == 7 && data.length >= 5)
				{
					// Reads 3 bytes at offset 2 as a 24-bit composition offset and sign-extends it
					// when bit 23 is set; 0xFFFFFE becomes -2.
					int cts = BufferUtils.byteArrayToInt(data, 2, 3);
					if ((cts & 0x800000) != 0)
						cts -= 0x1000000;
					sample.ctts = cts * TIMESCALE_ADJUST;
				}
				// Audio and data samples are all type 1; video samples are 1 only for key frames
				// and 2 otherwise.
				sample.frameType = (type != 9 || holder.isKey()) ? 1 : 2;
				media.packets.add(sample);
			}

			IMediaCodecInfo codecInfo = getCodecInfo(packetHolder);

			// Extra room is added only when the codec info came from a sub-holder, because
			// writeAtomUUIDCodecInfo writes it into the fragment either way.
			int size = DvrChunkCreator.getFragmentSize(media, packetHolder, true);
			if (packetHolder.getCodecInfo() == null && codecInfo != null)
				size += codecInfo.getSerializeSize();
			byte[] buf = new byte[size];
			MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
			int pos = 0;
			// Each writer returns the position after what it wrote. The start and stop calls must
			// nest: moof holds the header boxes and traf, and mdat follows after moof closes.
			pos = MP4FragmentWriter.writeStartMOOF(buf, pos, ctx);
			pos = MP4FragmentWriter.writeAtomMFHD(buf, pos, ctx, media);
			pos = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(buf, pos, ctx, packetHolder, dvrTime, type, chunkIndex);
			pos = DvrChunkCreator.writeAtomUUIDCodecInfo(buf, pos, ctx, codecInfo, type, codec);
			pos = MP4FragmentWriter.writeStartTRAF(buf, pos, ctx);
			pos = MP4FragmentWriter.writeAtomTFHD(buf, pos, ctx, media);
			pos = MP4FragmentWriter.writeAtomTRUN(buf, pos, ctx, media);
			pos = MP4FragmentWriter.writeAtomSDTP(buf, pos, ctx, media);
			pos = MP4FragmentWriter.writeAtomUUID(buf, pos, ctx, media);
			pos = MP4FragmentWriter.writeStopTRAF(buf, pos, ctx);
			pos = MP4FragmentWriter.writeStopMOOF(buf, pos, ctx);
			pos = MP4FragmentWriter.writeStartMDAT(buf, pos, ctx);
			// The mdat payload is each sample's bytes, in the order the samples were added to
			// media.packets.
			for (IMP4MediaPacket sample : media.packets)
			{
				byte[] bytes = sample.getFragmentList().toByteArray();
				System.arraycopy(bytes, 0, buf, pos, bytes.length);
				pos += bytes.length;
			}
			pos = MP4FragmentWriter.writeStopMDAT(buf, pos, ctx);

			byte[] bytes = buf;
			// The buffer size is an upper bound, so the array is trimmed to the bytes actually
			// written and holds no trailing zeros.
			if (pos < buf.length)
			{
				bytes = new byte[pos];
				System.arraycopy(buf, 0, bytes, 0, pos);
			}

			DvrChunk chunk = new DvrChunk();
			chunk.setBytes(bytes);
			chunk.setDvrStart(dvrTime);
			chunk.setDuration(duration);
			// The UTC and packet start times come from the top holder, not from the first media
			// packet.
			chunk.setUtcStart(packetHolder.getUtcTimecode());
			chunk.setPacketStart(packetHolder.getPacketTimecode());
			chunk.setPacketStart90(packetHolder.getPacketTimecode90());
			if (codecInfo instanceof MediaCodecInfoVideo)
				chunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfo);
			else if (codecInfo instanceof MediaCodecInfoAudio)
				chunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfo);
			if (packetHolder.getEncryptions() != null)
				chunk.setEncrypts(packetHolder.getEncryptions());
			// Bits per second with duration in milliseconds: 250,000 bytes over 2000 ms gives
			// 1,000,000. Long arithmetic keeps large chunks from overflowing int, and a zero
			// duration skips the bitrate.
			if (duration > 0)
				chunk.setBitrate((int)(bytes.length * 8000L / duration));
			return chunk;
		}
		catch (Exception e)
		{
			// Any failure while building is logged with its stack trace and gives null, the same
			// result as having nothing to convert.
			WMSLoggerFactory.getLogger(logClass).error(e.toString(), e);
			return null;
		}
	}
}
