/*
 * Converts playlist requests given in packet or UTC time into DVR time through the store
 * manifest's time map. A request already in DVR time, or one with no store, manifest or time map,
 * comes back unchanged.
 */
package com.lanteza.wms.dvr;

public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		IDvrManifest manifest = store == null ? null : store.getManifest();
		return convertToDvrTimeScale(manifest == null ? null : manifest.getTimeMap(), request);
	}

	/**
	 * The request with its start and end moved to DVR time through the stream's time map. Unset times (0) stay unset.
	 */
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null || timeMap == null || request.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;

		IDvrConstants.DvrTimeScale timeScale = request.getTimeScale();
		// A new request is built, so the caller's request keeps its original time scale.
		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		// The converted start is clamped to 0 and the end to at least 1, so times that map before
		// the DVR start never become negative.
		if (request.getPlaylistStart() > 0)
			dvrRequest.setPlaylistStart(Math.max(0, timeMap.toDvr(request.getPlaylistStart(), timeScale)));
		if (request.hasSpecifiedEnd())
			dvrRequest.setPlaylistEnd(Math.max(1, timeMap.toDvr(request.getPlaylistEnd(), timeScale)));
		return dvrRequest;
	}
}
