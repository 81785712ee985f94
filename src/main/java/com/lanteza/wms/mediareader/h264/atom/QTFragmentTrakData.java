/*
 * Gathers per-sample values for one track across all movie fragments in the order they are added.
 * On flush it packs them into the big-endian byte layouts of the sample tables and hands them to a
 * QTAtomstbl as IFastIntBuffer and IFastLongBuffer objects. The i-th entry of durations,
 * sampleSizes and cttsValues belongs to sample i, while chunks and chunkFileOffsets have one entry
 * per chunk in file order. Every sample must be added before flush, and flush leaves the lists as
 * they are.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

// the samples that the movie fragments give one track, gathered into the track's sample tables on flush
public class QTFragmentTrakData
{
	private int trackId = 0;
	/**
	 * A running counter that only incCurrentSample changes; it is not derived from the list sizes.
	 */
	private long currentSample = 0;
	private List<Integer> durations = new ArrayList<Integer>();
	private List<Integer> sampleSizes = new ArrayList<Integer>();
	private List<Integer> cttsValues = new ArrayList<Integer>();
	/**
	 * The TreeSet keeps sync samples ascending and drops duplicates, which gives stss the sorted
	 * order that the cursor's binary search needs.
	 */
	private TreeSet<Long> syncSamples = new TreeSet<Long>();
	/**
	 * Each entry is {sampleCount, sampleDescriptionIndex} for one chunk.
	 */
	private List<int[]> chunks = new ArrayList<int[]>();
	private List<Long> chunkFileOffsets = new ArrayList<Long>();

	public QTFragmentTrakData(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackId()
	{
		return trackId;
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		durations.add(Integer.valueOf(duration));
	}

	public void addSampleSize(int size)
	{
		sampleSizes.add(Integer.valueOf(size));
	}

	public void addCTTS(int offset)
	{
		cttsValues.add(Integer.valueOf(offset));
	}

	// sample numbers count from 0
	public void addSyncSample(long sample)
	{
		syncSamples.add(Long.valueOf(sample));
	}

	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		chunks.add(new int[] { sampleCount, sampleDescriptionIndex });
	}

	public void addChunkFileOffset(long offset)
	{
		chunkFileOffsets.add(Long.valueOf(offset));
	}

	/**
	 * Writes the low len bytes of value, most significant first; e.g. 0x01020304 with len 4 gives
	 * 01 02 03 04, and any bits above len bytes are dropped.
	 */
	private static void writeInt(ByteArrayOutputStream out, long value, int len)
	{
		for (int i = len - 1; i >= 0; i--)
			out.write((int)((value >> (i * 8)) & 0xFF));
	}

	/**
	 * Wraps the stream's bytes in a FastIntDirect with the entry and field sizes the caller
	 * passes; toByteArray hands over a fresh array.
	 */
	private static IFastIntBuffer intBuffer(ByteArrayOutputStream out, int entrySize, int dataSize)
	{
		byte[] data = out.toByteArray();
		IFastIntBuffer buffer = new FastIntDirect();
		buffer.setEntrySize(entrySize);
		buffer.setDataSize(dataSize);
		buffer.setTotalSize(data.length);
		buffer.setData(data);
		return buffer;
	}

	private static IFastLongBuffer longBuffer(ByteArrayOutputStream out, int entrySize, int dataSize)
	{
		byte[] data = out.toByteArray();
		IFastLongBuffer buffer = new FastLongDirect();
		buffer.setEntrySize(entrySize);
		buffer.setDataSize(dataSize);
		buffer.setTotalSize(data.length);
		buffer.setData(data);
		return buffer;
	}

	// run length entries (count, value) of a list of values
	private static ByteArrayOutputStream runs(List<Integer> values)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		while (i < values.size())
		{
			int value = values.get(i).intValue();
			int count = 1;
			while (i + count < values.size() && values.get(i + count).intValue() == value)
				count++;
			writeInt(out, count, 4);
			writeInt(out, value, 4);
			i += count;
		}
		return out;
	}

	// writes the gathered samples into the sample tables (stts, ctts, stsz, stsc, co64, stss) of stbl
	public void flush(QTAtomstbl stbl)
	{
		// With no gathered sample sizes nothing is written, so a track that no fragment fed keeps
		// the tables it already had.
		if (stbl == null || sampleSizes.size() == 0)
			return;

		// Each stts entry is 8 bytes, a count followed by a duration, both 4 bytes wide.
		stbl.setTimeToSample(intBuffer(runs(durations), 8, 4));

		// ctts is kept only if some offset is nonzero; otherwise it is set to null, and
		// QTMediaCursor.sampleToCTTS then gives 0 for every sample.
		boolean hasCTTS = false;
		for (Integer value : cttsValues)
		{
			if (value.intValue() != 0)
				hasCTTS = true;
		}
		stbl.setCttsValues(hasCTTS ? intBuffer(runs(cttsValues), 8, 4) : null);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Integer size : sampleSizes)
			writeInt(out, size.intValue(), 4);
		// A fixed size of 0 makes readers use the per-sample list; QTMediaCursor.getSampleSize
		// checks the fixed size first.
		stbl.setSampleSize(0);
		stbl.setSampleSizes(intBuffer(out, 4, 4));

		out = new ByteArrayOutputStream();
		// Starting at -1 makes the first chunk always open an entry, and later chunks open one
		// only when their count or description changes; e.g. chunks (10,1), (10,1), (8,1) give
		// (1,10,1) and (3,8,1), with chunks numbered from 1.
		int lastCount = -1;
		int lastDesc = -1;
		for (int i = 0; i < chunks.size(); i++)
		{
			int[] chunk = chunks.get(i);
			if (chunk[0] != lastCount || chunk[1] != lastDesc)
			{
				writeInt(out, i + 1, 4);
				writeInt(out, chunk[0], 4);
				writeInt(out, chunk[1], 4);
				lastCount = chunk[0];
				lastDesc = chunk[1];
			}
		}
		stbl.setSampleToChunk(intBuffer(out, 12, 4));

		// Offsets are always written 8 bytes wide, in co64 layout, whatever their values.
		out = new ByteArrayOutputStream();
		for (Long offset : chunkFileOffsets)
			writeInt(out, offset.longValue(), 8);
		stbl.setChunkOffsets(longBuffer(out, 8, 8));

		// With no sync sample gathered, the stss already in stbl is left as it was.
		if (syncSamples.size() > 0)
		{
			out = new ByteArrayOutputStream();
			for (Long sample : syncSamples)
				writeInt(out, sample.longValue() + 1, 4);
			stbl.setSyncSamples(longBuffer(out, 4, 4));
		}
	}
}
