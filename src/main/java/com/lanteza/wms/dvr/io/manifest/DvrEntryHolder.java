/*
 * Holds the attributes of one entry read from a container manifest. The entry is a plain mutable
 * record: DvrManifestContainerParser fills it from one XML element, and DvrManifestReader turns it
 * into a manifest entry based on type.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

public class DvrEntryHolder
{
	/**
	 * DvrManifestReader handles type values 999, 998, 8, 9, 18 and 0, and only logs any other
	 * type.
	 */
	public int type, index;
	public long dvrTime, packetTime, utcTime;
	public long start, stop;
	public int size;
	public String path, name, metadata;
	
	// codec data
	public String audioCodec, videoCodec;
	
	public String encBase64;
	public int chunkIndex;
	
	public DvrEntryHolder(int index, int type, long start, long stop, int size, String path, String audioCodec, String videoCodec, String metadata, long dvrTime, long packetTime, int chunkIndex, long utcTime, String name, String encBase64)
	{
		super();
		this.index = index;
		this.type = type;
		this.start = start;
		this.stop = stop;
		this.size = size;
		this.path = path;
		this.audioCodec = audioCodec;
		this.videoCodec = videoCodec;
		this.metadata = metadata;
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.chunkIndex = chunkIndex;
		this.utcTime = utcTime;
		this.name = name;
		this.encBase64 = encBase64;
	}
	
	@Override
	public String toString()
	{
		// Lists every field for log output, in the order the format string's placeholders expect.
		return String.format(Base64.getChars("", 57 * 31),
				index, type, start, stop, size, path, dvrTime, packetTime, utcTime, chunkIndex, name, audioCodec, videoCodec, metadata, encBase64);
	}
}
