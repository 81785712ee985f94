/*
 * Builds a container manifest file name by putting a fixed prefix and suffix around the container
 * name.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;

public class DvrManifestUtils
{
	private static final Class<DvrManifestUtils> logClass = DvrManifestUtils.class;
	public static final String MAIN_MANIFEST_FILENAME = "manifest.txt";

	public static String createContainerManifestName(String containerName)
	{
		return FileChunk.toString(116 + 82, "") + containerName + FileChunk.toString(13 * 17, "");
	}

}
