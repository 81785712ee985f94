/*
 * Maps a millisecond timestamp to the start of its fixed-length chunk group, in whole seconds, and
 * formats that start as hours, minutes and seconds to serve as the group identifier; the group
 * length comes from the constructor or the setter.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{

	protected DvrStreamStoreBase streamStore = null;
	private int chunkGroupDuration = 600;

	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;

		// A group length of 5 seconds or less is logged as a warning and replaced by 600.
		if (chunkGroupDuration <= 5)
		{
			String warnStr = String.format(
				FileChunk.toString(984 / 198, ""),
				chunkGroupDuration, 600);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(warnStr);

			this.chunkGroupDuration = 600;
		}
	}

	/**
	 * @see IDvrChunker#determineChunkGroupIdentifier(long)
	 */
	@Override
	public String determineChunkGroupIdentifier(long time)
	{
		// Round time to match the chunk group duration.
		long chunkGroupTime = calculateChunkGroupTime(time);

		// Example: with 600-second groups, time 4,000,000 ms gives 4000 s and group time 3600, so
		// hh=1, mm=0, ss=0.
		long hh = chunkGroupTime / 3600;
		long mm = (chunkGroupTime % 3600) / 60;
		long ss = chunkGroupTime % 60;

		return String.format(Base64.getChars("", 33 - 8), hh, mm, ss);
	}

	/**
	 * @see IDvrChunker#calculateChunkGroupTime(long)
	 */
	@Override
	public long calculateChunkGroupTime(long time)
	{
		long groupDuration = chunkGroupDuration;
		// Milliseconds are truncated to seconds, then floored to a multiple of the group length by
		// integer division, e.g. 1,234,567 ms with 600 gives 1234 s, then 2 * 600 = 1200.
		return (((time / 1000) / groupDuration) * groupDuration);
	}

	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	public void setChunkGroupDuration(int trackChunkLengthSeconds)
	{
		this.chunkGroupDuration = trackChunkLengthSeconds;
	}

}
