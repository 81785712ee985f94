/*
 * Builds the default playlist window for one DVR stream store or a list of them by reading times
 * from each store's manifest. A single store always uses the DVR time scale. A list uses packet
 * time unless some store's packet times are not increasing, in which case it uses UTC time. Live
 * stores get only a start, from the first manifest entry; recorded stores also get an end, from
 * the last recorded entry. For lists the earliest start and latest end across stores are used,
 * with -1 marking a time that could not be found, and a boolean DVR property switches on logging
 * of the result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * Generic base delegate to produce a "default" playlist window from the stores' manifests. Can be
 * further customized per your specific needs.
 * 
 */
public class DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrBasePlaylistRequestDelegate> logClass = DvrBasePlaylistRequestDelegate.class;

	/**
	 * Construct a playlist request. Default implementation generates a window spanning the
	 * store's manifest entries.
	 * 
	 * @param appContext
	 *            request context
	 * @param store
	 *            store to produce the window for
	 * @param map
	 *            any query-string parameters (not used by the default implementation)
	 * @return the playlist request, or null if none can be built
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, Map<String, String> map)
	{
		// The single-store path always uses the DVR time scale, whatever the store's packet times.
		DvrPlaylistRequest rv = getDefaultPlaylistRequest(DvrTimeScale.DVR_TIME, store);

		if (isLoggingEnabled(appContext))
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(FileChunk.toString(31 * 55, ""), Base64.getChars("", 25 * 63), store.getContextStr(), rv);
			logger.info(msg);
		}

		return rv;
	}

	/**
	 * Reads a boolean from the application's DVR properties, defaulting to false when absent;
	 * getDvrProperties never returns null, so no null check is needed here.
	 */
	private final boolean isLoggingEnabled(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties props = getDvrProperties(appContext);
		boolean b = props.getPropertyBoolean(FileChunk.toString(248 / 78, ""), false);
		return b;
	}

	/**
	 * @see DvrBasePlaylistRequestDelegate#getDvrPlaylistRequest(com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext, com.lanteza.wms.dvr.IDvrStreamStore, java.util.Map)
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> stores, Map<String, String> map)
	{
		// The time scale is chosen first because every time read from the manifests depends on it.
		DvrTimeScale timeScale = chooseTimeScale(stores);
		DvrPlaylistRequest rv = getDefaultPlaylistRequest(timeScale, stores);

		if (isLoggingEnabled(appContext))
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(Base64.getChars("", 9 * 49), FileChunk.toString(602 / 143, ""), describeStores(stores), rv);
			logger.info(msg);
		}

		return rv;
	}
	
	private final Object describeStores(List<IDvrStreamStore> stores)
	{
		String rv = "";

		for (IDvrStreamStore store : stores)
		{
			// Each store's context string is followed by a separator string, so the text ends with
			// one.
			rv += store.getContextStr() + FileChunk.toString(1 - 24, "");
		}

		return rv += "";
	}

	/**
	 * A null store yields null; otherwise the store's live flag picks an open window (start only)
	 * or a closed one (start and end).
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale tsrc, IDvrStreamStore store)
	{
		if (store == null)
			return null;
		if (isStoreLive(store))
			return getDefaultLivePlaylistRequest(tsrc, store);
		else
			return getDefaultRecordedPlaylistRequest(tsrc, store);
	}

	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale tsrc, IDvrStreamStore store)
	{
		if (store == null)
			return null;
		IDvrManifest mfst;
		int mtype;
		long rv = -1;

		mtype = chooseManifestType(store);

		mfst = store.getManifest();
		if (mfst == null)
			return null;
		// -1 means no manifest entry of the chosen type, and then the start is left at the
		// request's default.
		rv = getFirstEntryTime(tsrc, mtype, mfst);

		DvrPlaylistRequest dpr = new DvrPlaylistRequest(tsrc);

		if (rv != -1)
			dpr.setPlaylistStart(rv);

		return dpr;
	}

	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale tsrc, IDvrStreamStore store)
	{
		if (store == null)
			return null;

		IDvrManifest mfst;

		int mtype;
		long sv = -1;
		long ev = -1;

		mtype = chooseManifestType(store);

		mfst = store.getManifest();
		if (mfst == null)
			return null;
		
		DvrPlaylistRequest dpr = new DvrPlaylistRequest(tsrc);

		sv = getFirstEntryTime(tsrc, mtype, mfst);
		// The end comes from the last recorded entry, not from the last live entry.
		ev = getLastEntryEnd(tsrc, mtype, mfst);

		if (sv != -1)
			dpr.setPlaylistStart(sv);
		if (ev != -1)
			dpr.setPlaylistEnd(ev);

		return dpr;
	}

	/**
	 * Returns 8 only for a non-null store with audio and no video; video stores, stores with
	 * neither, and null all get 9.
	 */
	protected int chooseManifestType(IDvrStreamStore store)
	{
		int rv = 9;
		if (store != null)
		{
			// audio-only stores use the audio manifest
			if (!store.hasVideo() && store.hasAudio())
				rv = 8;
		}
		return rv;
	}

	protected boolean isStoreLive(IDvrStreamStore store)
	{
		// A null store counts as live, so areStoresLive treats a null list element as live.
		if (store == null)
			return true;
		return store.isLive();
	}

	/**
	 * Construct a default playlist request covering the given list of stores.
	 * 
	 * @param tsrc
	 *            time scale of the playlist window
	 * @param stores
	 *            list of stores to produce the window for
	 * @return the playlist request, or null if none can be built
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale tsrc, List<IDvrStreamStore> stores)
	{
		// A null or empty list yields null; the list is treated as live only if every store is
		// live.
		if (CollectionUtils.isEmpty(stores))
			return null;
		if (areStoresLive(stores))
			return getDefaultLivePlaylistRequest(tsrc, stores);
		else
			return getDefaultRecordedPlaylistRequest(tsrc, stores);
	}

	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale tsrc, List<IDvrStreamStore> stores)
	{
		if (CollectionUtils.isEmpty(stores))
			return null;
		long rv = -1;
		int mt;

		mt = chooseManifestType(stores);
		// The start is the earliest first-entry time across the stores, read with one manifest
		// type chosen for the whole list.
		rv = getEarliestStartTime(tsrc, stores, mt);

		DvrPlaylistRequest dpr = new DvrPlaylistRequest();
		dpr.setTimeScale(tsrc);
		if (rv != -1)
			dpr.setPlaylistStart(rv);

		return dpr;
	}

	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale tsrc, List<IDvrStreamStore> stores)
	{
		if (CollectionUtils.isEmpty(stores))
			return null;
		// A recorded window is built only when every store has at least one live entry of its own
		// manifest type; otherwise the result is null.
		if (!hasManifestEntries(stores))
			return null;

		long sv = -1;
		long ev = -1;
		int mt;

		mt = chooseManifestType(stores);
		sv = getEarliestStartTime(tsrc, stores, mt);
		ev = getLatestEndTime(tsrc, stores, mt);

		DvrPlaylistRequest dpr = new DvrPlaylistRequest();
		if (sv != -1)
			dpr.setPlaylistStart(sv);
		if (ev != -1)
			dpr.setPlaylistEnd(ev);
		dpr.setTimeScale(tsrc);
		return dpr;
	}
	
	protected DvrTimeScale chooseTimeScale(List<IDvrStreamStore> stores)
	{
		// Stays PACKET_TIME unless at least one non-null store's packet times are not increasing;
		// an empty list also gives PACKET_TIME, and DVR_TIME is never chosen here.
		DvrTimeScale rv = DvrTimeScale.PACKET_TIME;

		for (IDvrStreamStore store : stores)
		{
			if (store == null)
				continue;
			if (!DvrMbrUtils.arePacketTimesIncreasing(store))
				rv = DvrTimeScale.UTC_TIME;
		}

		return rv;
	}

	private final boolean hasManifestEntries(List<IDvrStreamStore> stores)
	{
		boolean rv = false;

		if (CollectionUtils.isEmpty(stores))
			return rv;

		rv = true;
		for (IDvrStreamStore store : stores)
		{
			if (hasLiveEntries(store) == false)
			{
				rv = false;
				break;
			}
		}

		return rv;
	}

	private final boolean hasLiveEntries(IDvrStreamStore store)
	{
		boolean rv = false;

		if (store == null)
			return rv;
		IDvrManifest mfst = store.getManifest();
		if (mfst == null)
			return rv;
		int mtype = chooseManifestType(store);
		// A store counts as having entries when this count is above zero; a null store or a null
		// manifest counts as having none.
		int num = mfst.getNumberLiveEntries(mtype, 0);
		rv = (num > 0);

		return rv;
	}

	protected boolean areStoresLive(List<IDvrStreamStore> stores)
	{
		if (CollectionUtils.isEmpty(stores))
			return false;

		// True only if every element is live; a null or empty list gives false.
		boolean rv = true;

		for (IDvrStreamStore store : stores)
		{
			if (!isStoreLive(store))
			{
				rv = false;
				break;
			}
		}

		return rv;
	}

	protected int chooseManifestType(List<IDvrStreamStore> stores)
	{
		int rv = 9;

		if (CollectionUtils.isEmpty(stores))
			return rv;

		// Each pass overwrites rv, so the result is the type of the last store in the list; the
		// audio-only check repeats the single-store rule.
		for (IDvrStreamStore store : stores)
		{
			rv = chooseManifestType(store);
			if (!store.hasVideo() && store.hasAudio())
				rv = 8;
		}

		return rv;
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		// Never returns null: a fresh empty WMSProperties is returned when the context, its
		// application instance or that instance's DVR properties are null.
		WMSProperties dvrProperties = new WMSProperties();
		if (appContext == null)
			return dvrProperties;

		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance == null)
			return dvrProperties;

		dvrProperties = appInstance.getDvrProperties();
		if (dvrProperties == null)
		{
			dvrProperties = new WMSProperties();
			return dvrProperties;
		}

		return dvrProperties;
	}
	
	private final long getFirstEntryTime(DvrTimeScale tsrc, int mtype, IDvrManifest mfst)
	{
		long rv = -1;
		if (mfst != null)
		{
			DvrManifestEntry de = mfst.getFirstEntry(mtype);
			if (de != null)
			{
				// DVR_TIME reads the start timecode, while PACKET_TIME and UTC_TIME read the
				// entry's packet or UTC start; -1 is returned when the manifest or its first entry
				// of this type is missing.
				switch (tsrc)
				{
					case PACKET_TIME:
						rv = de.getPacketStartTime();
						break;
					case UTC_TIME:
						rv = de.getUtcStartTime();
						break;
					case DVR_TIME:
						rv = de.getStartTimecode();
				}
			}
		}
		return rv;
	}

	private final long getLastEntryEnd(DvrTimeScale tsrc, int mtype, IDvrManifest mfst)
	{
		long rv = -1;
		if (mfst != null)
		{
			DvrManifestEntry de = mfst.getLastRecordedEntry(mtype);
			if (de != null)
			{
				// Packet and UTC ends are start plus duration, e.g. UTC start 10,000 and duration
				// 2,000 give 12,000; DVR_TIME uses the stored stop timecode instead.
				switch (tsrc)
				{
					case PACKET_TIME:
						rv = de.getPacketStartTime() + de.getDuration();
						break;
					case UTC_TIME:
						rv = de.getUtcStartTime() + de.getDuration();
						break;
					case DVR_TIME:
						rv = de.getStopTimecode();
				}
			}
		}
		return rv;
	}

	private final long getEarliestStartTime(DvrTimeScale tsrc, List<IDvrStreamStore> stores, int mtype)
	{
		// -1 means nothing found yet. Stores with no manifest or no entry are skipped, so starts
		// of 500, none and 300 give 300; if no store has an entry, the result stays -1.
		long rv = -1;

		for (IDvrStreamStore store : stores)
		{
			IDvrManifest mfst = store.getManifest();
			if (mfst == null)
				continue;
			long t = getFirstEntryTime(tsrc, mtype, mfst);
			if (t == -1)
				continue;
			if (rv == -1)
				rv = t;
			else
				rv = Math.min(rv, t);
		} 

		return rv;
	}

	private final long getLatestEndTime(DvrTimeScale tsrc, List<IDvrStreamStore> stores, int mtype)
	{
		// Mirrors getEarliestStartTime but keeps the maximum end, so ends of 800 and 1200 give
		// 1200; the result is -1 if no store yields an end.
		long rv = -1;

		for (IDvrStreamStore store : stores)
		{
			IDvrManifest mfst = store.getManifest();
			if (mfst == null)
				continue;

			long t = getLastEntryEnd(tsrc, mtype, mfst);
			if (t == -1)
				continue;
			if (rv == -1)
				rv = t;
			else
				rv = Math.max(rv, t);
		}

		return rv;
	}
}
