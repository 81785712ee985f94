package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Contains information pertaining to alignment of a playlist associated to a manifest entry for a particular playlist store.<br/>
 */
public class DvrMbrAlignedEntry
{
	/** The requested store; may be null. */
	public IDvrStreamStore requestedStore;

	/** The requested playlist index. */
	public Object requestedPlaylistIndex;

	/** The actual stream store. */
	public IDvrStreamStore actualStore;

	/** The actual store index. */
	public long actualStoreIndex;

	/** The delta value. */
	public long delta;

	/**
	 * Constructor.<br/>
	 * 
	 * @param requestedStore
	 *            the store used to index; may be null
	 * @param requestedPlaylistIndex
	 *            the index in the playlist
	 * @param actualStore
	 *            the actual store
	 * @param actualStoreIndex
	 *            the actual store index
	 * @param delta
	 *            delta value
	 */
	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requestedPlaylistIndex, IDvrStreamStore actualStore,
			long actualStoreIndex, long delta)
	{
		this.requestedStore = requestedStore;
		this.requestedPlaylistIndex = requestedPlaylistIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}

	@Override
	public String toString()
	{
		return String.format(
			Base64.getChars("", 5 * 11), 
			(this.requestedStore == null ? Base64.getChars("", 5 - 59) : this.requestedStore.getStreamName()), this.requestedPlaylistIndex,
			(this.actualStore == null ? FileChunk.toString(99 - 83, "") : this.actualStore.getStreamName()), this.actualStoreIndex,
			this.delta
		);
	}
}
