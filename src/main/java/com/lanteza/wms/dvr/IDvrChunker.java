/*
 * Contract for splitting times into chunk groups of a settable duration, giving each group's start
 * time and identifier.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long time);
	public long calculateChunkGroupTime(long time);
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int chunkGroupDuration);
}
