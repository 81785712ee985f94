package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Holds container/file paths for retrieving chunks from the file system.
 * 
 */
public class DvrChunkArtifact
{
	public String container;
	public String artifact;
	public int size;

	/**
	 * @param container		subdirectory
	 * @param artifact		file
	 * @param size			amount of stored data
	 */
	public DvrChunkArtifact(String container, String artifact, int size)
	{
		super();
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}
	
	public String getPath()
	{
		String rv = container + IDvrFileSystem.separator + artifact;
		return rv;
	}

	@Override
	public String toString()
	{
		String rv = String.format(FileChunk.toString(3 * 35, ""), container, artifact, size);
		return rv;
	}

}
