/*
 * Tracks the current DVR time of one stream store and purges manifest entries that fall outside
 * its storage window. init must be called first to bind the store and turn the window from seconds
 * into the same units as the DVR time; each setCurrentDvrTime then recomputes the purge cutoff
 * and, when purging is due, asks the manifest for entries older than the cutoff and hands them to
 * the store's manager. A window of 0 or less turns purging off.
 */
package com.lanteza.wms.dvr;

public abstract class DvrPurgeControllerBase implements IDvrPurgeController {

	protected IDvrStreamStore store;
	protected int dvrWindowSize = 0;
	/**
	 * -1 marks values that have not been set yet.
	 */
	protected long currentDvrTime = -1;
	protected long lastDvrTimePurgeOccurred = -1;	
	protected long nextPurgeTime = -1;
	protected long lastPurgeTime = -1;
	private static final Class<DvrPurgeControllerBase> loggerClass = DvrPurgeControllerBase.class;	
	
	public void init(IDvrStreamStore store)
	{
		this.store = store;
		// Example: a 30 second window gives 30000.
		dvrWindowSize = this.store.getDvrStorageWindowSeconds()*1000;
	}

	public void setCurrentDvrTime(long value)
	{
		this.currentDvrTime = value;
		recalculateNextDvrPurgeTime();

		// The purge time is recorded before the manifest is queried, so it is set even when
		// nothing turns out to be purged.
		if (isPurgingEnabled() && shouldPurge())
		{
			setDvrTimePurgeOccurred(value);
			IDvrManifest manifest = this.store.getManifest();
			DvrManifestEntryRangeGroup entriesToPurge = determineEntriesToPurge(manifest);
			if (entriesToPurge == null || entriesToPurge.isEmpty())
				return;

			purgeEntries(entriesToPurge);
		}

	}
	
	public long getCurrentTime()
	{
		return this.currentDvrTime;
	}
	
	private final void purgeEntries(DvrManifestEntryRangeGroup entriesToPurge)
	{
		if (entriesToPurge == null || entriesToPurge.isEmpty() || store == null)
			return;

		IDvrStreamManager manager = this.store.getDvrManager();
		manager.purgeManifestEntries(this.store.getStreamName(), entriesToPurge);
	}

	protected DvrManifestEntryRangeGroup determineEntriesToPurge(IDvrManifest manifest)
	{
		if (manifest == null)
			return new DvrManifestEntryRangeGroup();

		// The cutoff used is saved so getLastPurgeTime reports it.
		this.lastPurgeTime = this.nextPurgeTime;
		return manifest.getEntriesToPurge(this.lastPurgeTime);		
	}
	
	public boolean isPurgingEnabled()
	{
		return (this.dvrWindowSize > 0);
	}

	protected void recalculateNextDvrPurgeTime()
	{
		if (isPurgingEnabled())
			this.nextPurgeTime = this.currentDvrTime - this.dvrWindowSize;
	}

	protected boolean shouldPurge()
	{
		if (!isPurgingEnabled())
			return false;

		// A cutoff of 0 or below means less than a full window has been recorded, so nothing is
		// old enough to purge.
		if (this.nextPurgeTime <= 0)
			return false;
		
		if (this.lastDvrTimePurgeOccurred == -1)
			return true;
		
		// After the first purge, any change in current time triggers another purge; the same time
		// twice does not.
		if (Math.abs(this.currentDvrTime - this.lastDvrTimePurgeOccurred) > 0)
			return true;

		return false;
	}

	public void setDvrTimePurgeOccurred(long value)
	{
		this.lastDvrTimePurgeOccurred = value;
	}

	public long getLastPurgeTime() 
	{ 
		return this.lastPurgeTime;
	}
}
