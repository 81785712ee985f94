package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;

// Writes the fragment of a text track: one sample that lasts the fragment's duration.
// The sample's size is known only when the media data box is closed; writeStopMDAT puts it into the track run.
public class MP4TextTrackFragmentWriter
{
	static class TextSample implements IMP4MediaPacket
	{
		private long timecode = 0;

		TextSample(long timecode)
		{
			this.timecode = timecode;
		}

		public PacketFragmentList getFragmentList()
		{
			return null;
		}

		public long getSize()
		{
			return 0;
		}

		public long getTimecode()
		{
			return timecode;
		}

		public long getCTTS()
		{
			return 0;
		}

		public int getFrameType()
		{
			return 1;
		}
	}

	private static MP4FragmentWriterMedia sampleMedia(MP4FragmentWriterMedia media)
	{
		MP4FragmentWriterMedia sampleMedia = new MP4FragmentWriterMedia();
		sampleMedia.packets.add(new TextSample(media.startTimecode));
		sampleMedia.lastTimecode = media.startTimecode + media.duration;
		sampleMedia.timescaleAdjust = media.timescaleAdjust;
		sampleMedia.readAheadDurations = media.readAheadDurations;
		sampleMedia.readAheadStartTimes = media.readAheadStartTimes;
		return sampleMedia;
	}

	// the size of the fragment without the text itself
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return MP4FragmentWriter.getFragmentSize(sampleMedia(media), false);
	}

	public static int writeStartMOOF(byte[] buf, int pos, MP4FragmentWriterContext context)
	{
		return MP4FragmentWriter.writeStartMOOF(buf, pos, context);
	}

	public static int writeStopMOOF(byte[] buf, int pos, MP4FragmentWriterContext context)
	{
		return MP4FragmentWriter.writeStopMOOF(buf, pos, context);
	}

	public static int writeStartTRAF(byte[] buf, int pos, MP4FragmentWriterContext context)
	{
		return MP4FragmentWriter.writeStartTRAF(buf, pos, context);
	}

	public static int writeStopTRAF(byte[] buf, int pos, MP4FragmentWriterContext context)
	{
		return MP4FragmentWriter.writeStopTRAF(buf, pos, context);
	}

	public static int writeAtomMFHD(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		return MP4FragmentWriter.writeAtomMFHD(buf, pos, context, media);
	}

	public static int writeAtomTFHD(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		return MP4FragmentWriter.writeAtomTFHD(buf, pos, context, media);
	}

	public static int writeAtomTRUN(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		// box header, version and flags, sample count, then the sample's duration, size and time offset
		context.sampleSizeLoc = pos + MP4FragmentWriter.ATOMHEADERSIZE + MP4FragmentWriter.VERSIONFLAGSSIZE + 4 + 4;
		return MP4FragmentWriter.writeAtomTRUN(buf, pos, context, sampleMedia(media));
	}

	public static int writeAtomSDTP(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		return MP4FragmentWriter.writeAtomSDTP(buf, pos, context, sampleMedia(media));
	}

	public static int writeAtomUUID(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		return MP4FragmentWriter.writeAtomUUID(buf, pos, context, sampleMedia(media));
	}

	public static int writeStartMDAT(byte[] buf, int pos, MP4FragmentWriterContext context)
	{
		return MP4FragmentWriter.writeStartMDAT(buf, pos, context);
	}

	public static int writeStopMDAT(byte[] buf, int pos, MP4FragmentWriterContext context, int size)
	{
		if (context.sampleSizeLoc >= 0)
		{
			BufferUtils.intToByteArray(size, buf, context.sampleSizeLoc, 4);
			context.sampleSizeLoc = -1;
		}
		return MP4FragmentWriter.writeStopMDAT(buf, pos, context, size);
	}
}
