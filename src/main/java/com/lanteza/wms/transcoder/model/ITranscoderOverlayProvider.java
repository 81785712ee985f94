/*
 * Overlays keyed by an int id are added or cleared, then taken in one batch through
 * getAndClearPendingOverlays.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Map;

public interface ITranscoderOverlayProvider
{
	public void addOverlay(int id, TranscoderVideoOverlayFrame overlay);
	public void clearOverlay(int id);
	public boolean isOverlayAvailable();
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
