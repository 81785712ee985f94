/*
 * Default encryption lookup: it returns the record for the requested type stored on the chunk's
 * own manifest entry.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Gives the encryption a chunk was recorded with. Subclasses (named by a DVR property) may hand out other keys.
 */
public class DvrBaseEncryptionInfoDelegate
{
	public DvrBaseEncryptionInfoDelegate()
	{
	}

	/**
	 * Only chunk entries carry encryptions, so any other kind of entry, or a chunk with no holder,
	 * gives null.
	 */
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int chunkIndex, DvrManifestEntry entry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore store)
	{
		if (!(entry instanceof DvrManifestChunkEntry))
			return null;
		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry)entry).getEncryptions();
		if (encryptions == null)
			return null;
		return encryptions.getEncryption(encryptionType);
	}
}
