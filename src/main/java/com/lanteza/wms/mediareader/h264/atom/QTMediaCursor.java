/*
 * Turns a sample number into file position, size, decode timecode, composition offset and sample
 * description index by walking the track's sample tables. It also maps timecodes and key frames
 * back to sample numbers. moveToSample fills the current-sample fields that the getters return.
 * The stts, ctts and stsc walks keep their place in fields between calls: moving forward continues
 * from the last entry, and moving backward restarts at entry 0. One cursor therefore holds walk
 * state that any caller's lookup changes.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

// walks the samples of one track through its sample tables (stts, ctts, stsc, stco/co64, stsz, stss); sample numbers start at 0
public class QTMediaCursor
{
	private QTAtomtrak trak = null;
	private QTAtomstbl stbl = null;
	/**
	 * Media ticks per second, kept at least 1 so the time conversions never divide by zero.
	 */
	private long timescale = 1;
	/**
	 * Counted once in the constructor; sample tables set on stbl later are not counted again.
	 */
	private long sampleCount = 0;

	/**
	 * Stays -1 until the first successful moveToSample, and moveToSample uses that to restart the
	 * chunk walk.
	 */
	private long sample = -1;
	private long fileLoc = 0;
	private long size = 0;
	private long timecode = 0;
	private int ctts = 0;
	private long sampleDesc = 0;

	// stts position: entry, its first sample and its first timecode
	private int sttsEntry = 0;
	private long sttsFirstSample = 0;
	private long sttsFirstTimecode = 0;

	// ctts position
	private int cttsEntry = 0;
	private long cttsFirstSample = 0;

	// stsc position: entry, the chunk and its first sample
	private int stscEntry = 0;
	private long chunk = 0;
	private long chunkFirstSample = 0;

	/**
	 * trak may be null or lack media and media info; then stbl stays null, the cursor reports zero
	 * samples and moveToSample returns false.
	 */
	public QTMediaCursor(QTAtomtrak trak)
	{
		this.trak = trak;
		if (trak != null && trak.getMdiaAtom() != null && trak.getMdiaAtom().getMinfAtom() != null)
		{
			this.stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			this.timescale = Math.max(1, trak.getMdiaAtom().getTimescale());
		}
		this.sampleCount = countSamples();
	}

	/**
	 * With per-sample sizes (fixed size 0) the count is the number of stsz entries; otherwise it
	 * is the sum of the stts counts, e.g. (3,1000),(1,500) gives 4.
	 */
	private long countSamples()
	{
		if (stbl == null)
			return 0;
		IFastIntBuffer sizes = stbl.getSampleSizes();
		if (stbl.getSampleSize() == 0 && sizes != null)
			return sizes.length();
		long count = 0;
		IFastIntBuffer stts = stbl.getTimeToSample();
		if (stts != null)
		{
			for (int i = 0; i < stts.length(); i++)
				count += unsigned(stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT));
		}
		return count;
	}

	/**
	 * Table fields are unsigned 32-bit values, so -1 read as an int becomes 4294967295.
	 */
	private static long unsigned(int value)
	{
		return value & 0xFFFFFFFFL;
	}

	public QTAtomtrak getTrak()
	{
		return trak;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public boolean isValidSample(long sampleNumber)
	{
		return sampleNumber >= 0 && sampleNumber < sampleCount;
	}

	public long getSample()
	{
		return sample;
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSize()
	{
		return size;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getCTTS()
	{
		return ctts;
	}

	// sample description index, counted from 0
	public long getSampleDesc()
	{
		return sampleDesc;
	}

	public boolean isKeyFrame()
	{
		return isKeySample(sample);
	}

	/**
	 * A fixed size applies to every sample; a missing list or an out-of-range number gives 0.
	 * Unlike the other lookups this needs stbl to be set.
	 */
	public long getSampleSize(long sampleNumber)
	{
		if (stbl.getSampleSize() != 0)
			return stbl.getSampleSize();
		IFastIntBuffer sizes = stbl.getSampleSizes();
		if (sizes == null || sampleNumber < 0 || sampleNumber >= sizes.length())
			return 0;
		return unsigned(sizes.get((int)sampleNumber, 0));
	}

	public boolean moveToSample(long sampleNumber)
	{
		if (stbl == null || !isValidSample(sampleNumber))
			return false;

		// These three fields are set before the chunk walk, so on a false return they hold the
		// requested sample's values while sample and fileLoc keep the previous ones.
		this.timecode = sampleToTimecode(sampleNumber);
		this.ctts = sampleToCTTS(sampleNumber);
		this.size = getSampleSize(sampleNumber);

		IFastIntBuffer stsc = stbl.getSampleToChunk();
		IFastLongBuffer chunkOffsets = stbl.getChunkOffsets();
		if (stsc == null || chunkOffsets == null || stsc.length() == 0)
			return false;

		// The chunk walk only moves forward, so the first call, or a sample before the current
		// chunk, restarts at the first stsc entry; stsc chunk numbers count from 1, hence the -1.
		if (sampleNumber < chunkFirstSample || this.sample < 0)
		{
			stscEntry = 0;
			chunk = unsigned(stsc.get(0, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK)) - 1;
			chunkFirstSample = 0;
		}

		long chunkCount = chunkOffsets.length();
		// Each stsc entry covers the chunks from its first chunk up to the next entry's first
		// chunk, or up to the last chunk. Example: stsc (1,10,1),(3,8,1), 5 chunks, sample 25:
		// entry 0 covers chunks 0-1, so chunkFirstSample becomes 20; entry 1 gives (25-20)/8 = 0,
		// so the sample is in chunk 2, which starts at sample 20.
		while (true)
		{
			long samplesPerChunk = unsigned(stsc.get(stscEntry, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK));
			long nextEntryChunk = (stscEntry + 1 < stsc.length()) ? unsigned(stsc.get(stscEntry + 1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK)) - 1 : chunkCount;
			// An entry with zero samples per chunk adds no samples and is stepped over.
			if (samplesPerChunk > 0)
			{
				long chunks = (sampleNumber - chunkFirstSample) / samplesPerChunk;
				if (chunk + chunks < nextEntryChunk)
				{
					chunk += chunks;
					chunkFirstSample += chunks * samplesPerChunk;
					break;
				}
				chunkFirstSample += (nextEntryChunk - chunk) * samplesPerChunk;
			}
			chunk = nextEntryChunk;
			// Running out of entries or chunk offsets means the sample lies beyond what stsc and
			// the offset list describe.
			if (stscEntry + 1 >= stsc.length() || chunk >= chunkCount)
				return false;
			stscEntry++;
		}

		if (chunk >= chunkCount)
			return false;

		// The position is the chunk offset plus the sizes of the earlier samples in the same
		// chunk; for sample 25 in a chunk that starts at 20, the sizes of samples 20 to 24 are
		// added.
		long loc = chunkOffsets.get((int)chunk, 0);
		for (long s = chunkFirstSample; s < sampleNumber; s++)
			loc += getSampleSize(s);

		this.fileLoc = loc;
		// stsc description indexes count from 1; the stored value counts from 0, and 0 in the
		// table is clamped to 0.
		this.sampleDesc = Math.max(0, unsigned(stsc.get(stscEntry, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION)) - 1);
		this.sample = sampleNumber;
		return true;
	}

	/**
	 * The decode time is the start of the entry plus the offset times the entry's duration; past
	 * the last entry it goes on with the last duration. With (3,1000),(1,500), sample 3 gives 3000
	 * and sample 5 gives 3000 + 2*500 = 4000. It moves the saved stts position as it goes.
	 */
	public long sampleToTimecode(long sampleNumber)
	{
		IFastIntBuffer stts = stbl == null ? null : stbl.getTimeToSample();
		if (stts == null || stts.length() == 0)
			return 0;
		// A request before the saved entry restarts the walk at the first entry.
		if (sampleNumber < sttsFirstSample)
		{
			sttsEntry = 0;
			sttsFirstSample = 0;
			sttsFirstTimecode = 0;
		}
		while (sttsEntry < stts.length())
		{
			long count = unsigned(stts.get(sttsEntry, QTAtomstbl.TIMETOSAMPLE_COUNT));
			long duration = unsigned(stts.get(sttsEntry, QTAtomstbl.TIMETOSAMPLE_DURATION));
			if (sampleNumber < sttsFirstSample + count || sttsEntry + 1 >= stts.length())
				return sttsFirstTimecode + (sampleNumber - sttsFirstSample) * duration;
			sttsFirstSample += count;
			sttsFirstTimecode += count * duration;
			sttsEntry++;
		}
		return sttsFirstTimecode;
	}

	// the sample that plays at timecode (the last one that starts at or before it)
	public long timecodeToSample(long tc)
	{
		IFastIntBuffer stts = stbl == null ? null : stbl.getTimeToSample();
		if (stts == null || stts.length() == 0 || tc <= 0)
			return 0;
		long firstSample = 0;
		long firstTimecode = 0;
		for (int i = 0; i < stts.length(); i++)
		{
			long count = unsigned(stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT));
			long duration = unsigned(stts.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION));
			if (tc < firstTimecode + count * duration)
			{
				long sampleNumber = firstSample + (duration > 0 ? (tc - firstTimecode) / duration : 0);
				return Math.min(sampleNumber, Math.max(0, sampleCount - 1));
			}
			firstSample += count;
			firstTimecode += count * duration;
		}
		return Math.max(0, sampleCount - 1);
	}

	/**
	 * Returns the offset as a signed int, so negative composition offsets stay negative; a sample
	 * past the last entry gets 0. Like stts, a backward request restarts the walk.
	 */
	public int sampleToCTTS(long sampleNumber)
	{
		IFastIntBuffer cttsValues = stbl == null ? null : stbl.getCttsValues();
		if (cttsValues == null || cttsValues.length() == 0)
			return 0;
		if (sampleNumber < cttsFirstSample)
		{
			cttsEntry = 0;
			cttsFirstSample = 0;
		}
		while (cttsEntry < cttsValues.length())
		{
			long count = unsigned(cttsValues.get(cttsEntry, QTAtomstbl.CTTS_COUNT));
			if (sampleNumber < cttsFirstSample + count)
				return cttsValues.get(cttsEntry, QTAtomstbl.CTTS_DURATION);
			cttsFirstSample += count;
			cttsEntry++;
		}
		return 0;
	}

	/**
	 * Integer division truncates: timecode 1001 at timescale 30000 gives 33 ms, not 33.4.
	 */
	public long timecodeToTimeMillis(long tc)
	{
		return (tc * 1000L) / timescale;
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		return (timeMillis * timescale) / 1000L;
	}

	public long timecodeToTimeScaled(long tc, long scale)
	{
		return (tc * scale) / timescale;
	}

	/**
	 * Without stss every sample counts as a key frame, so the count is the sample count.
	 */
	public int getKeyFrameCount()
	{
		IFastLongBuffer syncSamples = stbl == null ? null : stbl.getSyncSamples();
		if (syncSamples == null)
			return (int)sampleCount;
		return syncSamples.length();
	}

	// the sample number of the index-th key frame
	public long getKeyFrameSample(int index)
	{
		IFastLongBuffer syncSamples = stbl == null ? null : stbl.getSyncSamples();
		if (syncSamples == null)
			return index;
		// stss counts from 1, so 1 is taken off; without stss the index is itself the sample
		// number.
		return syncSamples.get(index, 0) - 1;
	}

	public boolean isKeySample(long sampleNumber)
	{
		IFastLongBuffer syncSamples = stbl == null ? null : stbl.getSyncSamples();
		if (syncSamples == null)
			return true;
		int idx = keyIndexAtOrBefore(syncSamples, sampleNumber);
		return idx >= 0 && syncSamples.get(idx, 0) - 1 == sampleNumber;
	}

	// index of the last key frame at or before sampleNumber, -1 if none
	private static int keyIndexAtOrBefore(IFastLongBuffer syncSamples, long sampleNumber)
	{
		// Relies on stss being ascending. With stss 1, 31, 61 (samples 0, 30, 60), sample 45 gives
		// index 1 and sample 0 gives index 0.
		int low = 0;
		int high = syncSamples.length() - 1;
		int found = -1;
		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			long value = syncSamples.get(mid, 0) - 1;
			if (value <= sampleNumber)
			{
				found = mid;
				low = mid + 1;
			}
			else
				high = mid - 1;
		}
		return found;
	}

	// key frame near sampleNumber: mode 1 the one at or before it, 2 the one at or after it, 3 the nearest
	public long findKeySample(long sampleNumber, int mode)
	{
		IFastLongBuffer syncSamples = stbl == null ? null : stbl.getSyncSamples();
		if (syncSamples == null || syncSamples.length() == 0)
			return sampleNumber;
		int idx = keyIndexAtOrBefore(syncSamples, sampleNumber);
		long before = (idx >= 0) ? syncSamples.get(idx, 0) - 1 : -1;
		long after = (idx + 1 < syncSamples.length()) ? syncSamples.get(idx + 1, 0) - 1 : -1;
		if (before == sampleNumber)
			return before;
		switch (mode)
		{
			case 2:
				return (after >= 0) ? after : before;
			case 3:
				if (before < 0)
					return after;
				if (after < 0)
					return before;
				return (sampleNumber - before <= after - sampleNumber) ? before : after;
			default:
				return (before >= 0) ? before : after;
		}
	}

	/**
	 * A fixed size is multiplied by the sample count; otherwise every stsz entry is summed as
	 * unsigned.
	 */
	public long getTotalTrackSize()
	{
		long total = 0;
		if (stbl == null)
			return 0;
		if (stbl.getSampleSize() != 0)
			return stbl.getSampleSize() * sampleCount;
		IFastIntBuffer sizes = stbl.getSampleSizes();
		if (sizes != null)
		{
			for (int i = 0; i < sizes.length(); i++)
				total += unsigned(sizes.get(i, 0));
		}
		return total;
	}
}
