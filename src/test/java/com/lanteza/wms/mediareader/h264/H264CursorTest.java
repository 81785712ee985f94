/*
 * Builds QuickTime sample tables in memory, one video track directly and one audio track through a
 * movie fragment. It checks that H264Cursor walks both tracks in time order, giving each sample's
 * type, time, composition offset, key frame flag and file offset. It also checks seeking and saved
 * positions. Times are converted from each track's timescale to whole milliseconds.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;

import java.nio.ByteBuffer;

import org.junit.Test;

public class H264CursorTest
{
	// a sample table as QTUtils reads it: big endian entries of 4 byte values
	private static FastIntDirect intTable(int valuesPerEntry, int... values)
	{
		// Each value is a big endian 4-byte int, and the entry size groups valuesPerEntry of them
		// into one entry.
		ByteBuffer data = ByteBuffer.allocate(values.length * 4);
		for (int value : values)
			data.putInt(value);
		FastIntDirect table = new FastIntDirect();
		table.setEntrySize(valuesPerEntry * 4);
		table.setDataSize(4);
		table.setData(data.array());
		return table;
	}

	private static FastLongDirect longTable(int... values)
	{
		ByteBuffer data = ByteBuffer.allocate(values.length * 4);
		for (int value : values)
			data.putInt(value);
		// Chunk offsets or sync sample numbers, one 4-byte value per entry.
		FastLongDirect table = new FastLongDirect();
		table.setEntrySize(4);
		table.setDataSize(4);
		table.setData(data.array());
		return table;
	}

	/**
	 * Links stbl under minf, mdia and trak, and sets the track's timescale on mdia.
	 */
	private static QTAtomtrak track(long timescale, QTAtomstbl stbl)
	{
		QTAtomminf minf = new QTAtomminf("", 0, 0, 8);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia("", 0, 0, 8);
		mdia.setTimescale(timescale);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak("", 0, 0, 8);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	// video, 90 kHz: 5 samples of 3000 (1/30 s) in chunks of 2, 2 and 1 samples; key frames 1 and 4 (counted from 1)
	private static QTAtomtrak videoTrack()
	{
		QTAtomstbl stbl = new QTAtomstbl("", 0, 0, 8);
		// One time-to-sample run: 5 samples of 3000 ticks each.
		stbl.setTimeToSample(intTable(2, 5, 3000));
		// Composition offsets as (count, offset) runs: sample 0 has 0, sample 1 has 6000, and
		// samples 2 to 4 have 0. 6000 / 90000 s = 66.67 ms, read back as 66.
		stbl.setCttsValues(intTable(2, 1, 0, 1, 6000, 3, 0));
		stbl.setSampleSizes(intTable(1, 100, 20, 30, 110, 40));
		// Sample-to-chunk entries of (first chunk, samples per chunk, description): from chunk 1
		// on each chunk holds 2 samples, from chunk 3 on 1.
		stbl.setSampleToChunk(intTable(3, 1, 2, 1, 3, 1, 1));
		// Sample offsets follow the chunks and sizes: 1000 and 1100 in chunk 1, 2000 and 2030 in
		// chunk 2, 3000 in chunk 3.
		stbl.setChunkOffsets(longTable(1000, 2000, 3000));
		// Sync sample numbers count from 1, so the key frames are samples 0 and 3 counted from 0.
		stbl.setSyncSamples(longTable(1, 4));
		return track(90000, stbl);
	}

	@Test
	public void cursorInterleavesTheTracksByTime()
	{
		// audio, 48 kHz, 4 samples of 1024 in one chunk: given the way a movie fragment gives it
		QTAtomtrak audio = track(48000, new QTAtomstbl("", 0, 0, 8));
		// The audio table starts empty; after flush the cursor counts the 4 samples added through
		// fragment data for track id 2.
		QTAtomtkhd tkhd = new QTAtomtkhd("", 0, 0, 8);
		tkhd.setTrackId(2);
		audio.setTkhdAtom(tkhd);
		QTAtommoov moov = new QTAtommoov("", 0, 0, 8);
		moov.putTrack(2, audio);
		QTMediaContainer container = new QTMediaContainer("", 0, 0, 0);
		container.setMoovAtom(moov);
		container.setFragmented(true);
		QTFragmentTrakData fragment = container.getFragmentTrakData(2);
		for (int i = 0; i < 4; i++)
		{
			// Each sample is 1024 ticks long, 10 bytes in size, with composition offset 0.
			fragment.addTimeToSample(1024);
			fragment.addSampleSize(10);
			fragment.addCTTS(0);
		}
		// One chunk of 4 samples at file offset 5000, so the samples sit at 5000, 5010, 5020 and
		// 5030.
		fragment.addChunk(4, 1);
		fragment.addChunkFileOffset(5000);
		container.flush();

		H264Cursor cursor = new H264Cursor(videoTrack(), audio, null);
		assertEquals(5, cursor.getVideoSampleCount());
		assertEquals(4, cursor.getAudioSampleCount());
		assertFalse(cursor.containsData());

		int[] types = new int[9];
		long[] times = new long[9];
		long[] locs = new long[9];
		int count = 0;
		// Each step takes the track whose next sample is earlier, video first when times tie at 0.
		// Video falls at 0, 33, 66, 100 and 133 ms (3000 / 90000 s apart, truncated). Audio falls
		// at 0, 21, 42 and 64 ms (1024 / 48000 s apart). Together they give the order asserted
		// below.
		while (!cursor.isAtEnd())
		{
			types[count] = cursor.getCurrentType();
			times[count] = cursor.getTimeMillis();
			locs[count] = cursor.getFileLoc();
			// getSample is the index within the current track, counted from 0.
			if (cursor.getCurrentType() == 9 && cursor.getSample() == 1)
				assertEquals(66, cursor.getCTTSMillis());
			if (cursor.getCurrentType() == 9)
				assertEquals(cursor.getSample() == 0 || cursor.getSample() == 3, cursor.isKeyFrame());
			count++;
			cursor.moveNextSample();
		}
		assertEquals(9, count);
		assertArrayEquals(new int[] { 9, 8, 8, 9, 8, 8, 9, 9, 9 }, types);
		assertArrayEquals(new long[] { 0, 0, 21, 33, 42, 64, 66, 100, 133 }, times);
		assertArrayEquals(new long[] { 1000, 5000, 5010, 1100, 5020, 5030, 2000, 2030, 3000 }, locs);
	}

	@Test
	public void seekFindsTheKeyFrames()
	{
		H264Cursor cursor = new H264Cursor(videoTrack(), null, null);
		// 70 ms is timecode 6300 at 90 kHz, which falls in sample 2, covering 6000 to 8999.
		long sample = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(70));
		assertEquals(2, sample);
		// With 1 the search returns key sample 0, before sample 2; with 2 or 3 it returns key
		// sample 3, after it.
		assertEquals(0, cursor.videoFindKeySample(sample, 1));
		assertEquals(3, cursor.videoFindKeySample(sample, 2));
		assertEquals(3, cursor.videoFindKeySample(sample, 3));

		cursor.setVideoSample(3);
		// Saves the position at video sample 3, where two moves reach the end. Restoring it brings
		// back sample 3 with its size 110 and time 100 ms.
		H264CursorPosition position = cursor.getCurrentPosition();
		cursor.moveNextSample();
		cursor.moveNextSample();
		assertTrue(cursor.isAtEnd());
		cursor.setCurrentPosition(position);
		assertEquals(3, cursor.getSample());
		assertEquals(110, cursor.getSize());
		assertEquals(100, cursor.getTimeMillis());
	}
}
