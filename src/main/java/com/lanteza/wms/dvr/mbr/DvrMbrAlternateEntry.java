package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Alternative entry.<br/>
 * This entry contains the stream store that owns the returned alternative entry.
 */
public class DvrMbrAlternateEntry
{
	/** The associated entry */
	public DvrManifestEntry entry;

	/** The associated store. */
	public IDvrStreamStore store;

	/**
	 * Constructor.
	 * 
	 * @param entry
	 *            the manifest entry
	 * @param store
	 *            the store
	 */
	public DvrMbrAlternateEntry(DvrManifestEntry entry, IDvrStreamStore store)
	{
		this.entry = entry;
		this.store = store;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.toString(63 + 68, ""), this.entry, this.store != null ? this.store.getStreamName() : null);
	}
}
