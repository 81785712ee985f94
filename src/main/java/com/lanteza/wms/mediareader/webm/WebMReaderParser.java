/*
 * Walks EBML elements in a WebMRandomAccessReaderBuffer and hands each TrackEntry to
 * parseTrackEntry. It enters the Tracks master by reading only its header and going on inside it.
 * parseTrackEntry gathers the entry's child values, entering the Video and Audio masters the same
 * way. It then reports video, then audio, then the whole track, in that order. After each element
 * the buffer moves to the element's end, so unknown IDs are skipped by their size.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

// parses the track entries of a WebM (Matroska) Tracks element and tells the context's listener about them
public class WebMReaderParser
{
	/**
	 * IDs keep their length marker bits, matching what readId returns.
	 */
	public static final long ID_TRACKS = 0x1654AE6BL;
	public static final long ID_TRACKENTRY = 0xAEL;
	public static final long ID_TRACKNUMBER = 0xD7L;
	public static final long ID_TRACKTYPE = 0x83L;
	public static final long ID_DEFAULTDURATION = 0x23E383L;
	public static final long ID_CODECID = 0x86L;
	public static final long ID_CODECNAME = 0x258688L;
	public static final long ID_CODECPRIVATE = 0x63A2L;
	public static final long ID_VIDEO = 0xE0L;
	public static final long ID_PIXELWIDTH = 0xB0L;
	public static final long ID_PIXELHEIGHT = 0xBAL;
	public static final long ID_DISPLAYWIDTH = 0x54B0L;
	public static final long ID_DISPLAYHEIGHT = 0x54BAL;
	public static final long ID_FRAMERATE = 0x2383E3L;
	public static final long ID_AUDIO = 0xE1L;
	public static final long ID_SAMPLINGFREQUENCY = 0xB5L;
	public static final long ID_OUTPUTSAMPLINGFREQUENCY = 0x78B5L;
	public static final long ID_CHANNELS = 0x9FL;
	public static final long ID_BITDEPTH = 0x6264L;

	/**
	 * The first field of a BITMAPINFOHEADER is its own size, 40, which is what the FourCC check
	 * compares.
	 */
	public static final int BITMAPINFOHEADER_SIZE = 40;

	// looks for track entries in the next length bytes; an entry is read whole, up to the end of the buffer
	public static void parseTracks(WebMRandomAccessReaderBuffer buffer, WebMReaderContext context, long length)
	{
		// The walk never passes the buffer end, even if length reaches further.
		long end = Math.min(buffer.getEndOffset(), buffer.getPosition() + length);
		while (buffer.getPosition() < end)
		{
			long id = buffer.readId();
			long size = buffer.readSize();
			// An unknown size (-1) runs to the buffer end, and a known size is clipped to it.
			long dataEnd = (size < 0) ? buffer.getEndOffset() : Math.min(buffer.getEndOffset(), buffer.getPosition() + size);
			// Tracks is a master element: continue without seeking, so the next pass reads its
			// first child instead of skipping its body.
			if (id == ID_TRACKS)
				continue;
			if (id == ID_TRACKENTRY)
				parseTrackEntry(buffer, context, dataEnd);
			// Seeks to the element end whether it was read or not; dataEnd is at most endOffset,
			// an int, so the cast keeps its value.
			buffer.seek((int)dataEnd);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer buffer, WebMReaderContext context, long end)
	{
		// The first byte of the entry body, after its ID and size; the body from here to end is
		// copied for onTrack.
		int entryStart = buffer.getPosition();
		long trackNumber = 0;
		long trackType = 0;
		long defaultDuration = 0;
		String codecId = null;
		String codecName = null;
		byte[] codecPrivateData = null;

		boolean hasVideo = false;
		long pixelWidth = 0;
		long pixelHeight = 0;
		long displayWidth = 0;
		long displayHeight = 0;
		double frameRate = 0;

		boolean hasAudio = false;
		// Used when the entry has no sampling frequency or channel element.
		double samplingFrequency = 8000.0;
		double outputSamplingFrequency = 0;
		long channels = 1;
		long bitDepth = 0;

		while (buffer.getPosition() < end)
		{
			long id = buffer.readId();
			long size = buffer.readSize();
			// A child's size is clipped to the end of the entry, and len is the clipped body
			// length that every value read uses.
			long dataEnd = (size < 0) ? end : Math.min(end, buffer.getPosition() + size);
			int len = (int)(dataEnd - buffer.getPosition());

			// Video and Audio are masters: continue enters them, and this loop then reads their
			// children as if they were direct children of the entry.
			if (id == ID_VIDEO)
			{
				hasVideo = true;
				continue;
			}
			if (id == ID_AUDIO)
			{
				hasAudio = true;
				continue;
			}

			if (id == ID_TRACKNUMBER)
				trackNumber = buffer.readUnsigned(len);
			else if (id == ID_TRACKTYPE)
				trackType = buffer.readUnsigned(len);
			else if (id == ID_DEFAULTDURATION)
				defaultDuration = buffer.readUnsigned(len);
			else if (id == ID_CODECID)
				codecId = buffer.readString(len);
			else if (id == ID_CODECNAME)
				codecName = buffer.readString(len);
			else if (id == ID_CODECPRIVATE)
				codecPrivateData = buffer.readBytes(len);
			else if (id == ID_PIXELWIDTH)
				pixelWidth = buffer.readUnsigned(len);
			else if (id == ID_PIXELHEIGHT)
				pixelHeight = buffer.readUnsigned(len);
			else if (id == ID_DISPLAYWIDTH)
				displayWidth = buffer.readUnsigned(len);
			else if (id == ID_DISPLAYHEIGHT)
				displayHeight = buffer.readUnsigned(len);
			else if (id == ID_FRAMERATE)
				frameRate = buffer.readFloat(len);
			else if (id == ID_SAMPLINGFREQUENCY)
				samplingFrequency = buffer.readFloat(len);
			else if (id == ID_OUTPUTSAMPLINGFREQUENCY)
				outputSamplingFrequency = buffer.readFloat(len);
			else if (id == ID_CHANNELS)
				channels = buffer.readUnsigned(len);
			else if (id == ID_BITDEPTH)
				bitDepth = buffer.readUnsigned(len);

			// Seeking to the child end after every element keeps the loop on the next element,
			// even after an unknown ID.
			buffer.seek((int)dataEnd);
		}

		WebMReaderParserNotifyBase listener = context.getParserListener();
		// Without a listener nothing is reported, and the entry body is not copied.
		if (listener == null)
			return;

		if (hasVideo)
		{
			// codec private data that starts with a BITMAPINFOHEADER carries the FourCC
			boolean hasFourCC = codecPrivateData != null && codecPrivateData.length >= BITMAPINFOHEADER_SIZE && (codecPrivateData[0] & 0xFF) == BITMAPINFOHEADER_SIZE && codecPrivateData[1] == 0 && codecPrivateData[2] == 0 && codecPrivateData[3] == 0;
			// Display size falls back to pixel size when missing or 0; pixel 640x360 with no
			// display elements gives {640, 360}.
			long[] displayParams = { displayWidth > 0 ? displayWidth : pixelWidth, displayHeight > 0 ? displayHeight : pixelHeight };
			listener.onTrackVideo(trackNumber, trackType, pixelWidth, pixelHeight, displayParams, frameRate, hasFourCC);
		}
		if (hasAudio)
			listener.onTrackAudio(samplingFrequency, outputSamplingFrequency > 0 ? outputSamplingFrequency : samplingFrequency, channels, bitDepth);

		// The entry body is read by seeking back to entryStart and then restoring the position, so
		// the caller's walk goes on from where it was.
		byte[] trackData = new byte[(int)(end - entryStart)];
		int pos = buffer.getPosition();
		buffer.seek(entryStart);
		trackData = buffer.readBytes(trackData.length);
		buffer.seek(pos);
		listener.onTrack(trackNumber, trackType, trackData, defaultDuration, codecId, codecName, codecPrivateData);
	}
}
