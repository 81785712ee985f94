/*
 * init receives the application instance; streamNameToKeyInfo then returns the key information for
 * a type, stream name and HTTP session.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

public interface IBuyDRMStreamNameToKeyInfo
{
	public void init(IApplicationInstance appInstance);
	public BuyDRMKeyInfo streamNameToKeyInfo(String type, IApplicationInstance appInstance, String streamName, HTTPStreamerSessionSmoothStreamer httpSession);
}
