package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.TimeMapRecord;

/**
 * Extends the base TimeMapRecord so that additional start/end span offsets can be included from the manifest file entry.
 */
public class DvrChunkSpan extends TimeMapRecord
{
	/** start timeline index */
	public long startIndex;

	/** end timeline index */
	public long endIndex;

	/** the duration of the chunk */
	public long duration;

	/**
	 * Constructor.<br/>
	 */
	public DvrChunkSpan()
	{
	}

	/**
	 * Full constructor.
	 * 
	 * @param startIndex
	 *            start manifest index
	 * @param endIndex
	 *            end manifest index
	 * @param duration
	 *            chunk duration
	 * @param dvrTime
	 *            DVR relative time
	 * @param packetTimecode
	 *            time in stream since start
	 * @param utcTimecode
	 *            absolute UTC time of start
	 */
	public DvrChunkSpan(final long startIndex, final long endIndex, final long duration, final long dvrTime,
			final long packetTimecode, final long utcTimecode)
	{
		super(dvrTime, packetTimecode, utcTimecode);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}

	/**
	 * Creates a chunk span from a timemap entry.<br/>
	 * Does not set the start/end or duration properties.
	 * 
	 * @param rec
	 *            the timemap record
	 * @return a dvrchunkspan
	 */
	public static DvrChunkSpan create(TimeMapRecord rec)
	{
		DvrChunkSpan chunk = new DvrChunkSpan();
		chunk.dvrTime = rec.dvrTime;
		chunk.packetTimecode = rec.packetTimecode;
		chunk.utcTimecode = rec.utcTimecode;
		chunk.name = rec.name;
		return chunk;
	}

	@Override
	public String toString()
	{
		long dur = this.duration;
		String beg = formatTime(this.utcTimecode);
		String end = formatTime(this.utcTimecode + dur);
		return String.format(
			FileChunk.toString(497 / 144, ""), 
			this.startIndex, this.endIndex, dur, (double) this.packetTimecode / 1000, (double) (this.packetTimecode + dur)
				/ 1000, beg, end, (double) this.dvrTime / 1000, (double) (this.dvrTime + dur) / 1000
		);
	}

	/**
	 * Formats the time string as desired by the output.<br/>
	 * Just using seconds here.<br/>
	 * Can be modified to use a calendar.
	 * 
	 * @param t
	 *            the time
	 * @return the formatted string
	 */
	private final String formatTime(long t)
	{
		return String.format(Base64.getChars("", 35 * 27), (double) t / 1000).substring(10);
	}
}
