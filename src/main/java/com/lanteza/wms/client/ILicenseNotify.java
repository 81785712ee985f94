/*
 * Callbacks for accepted, rejected and closed licenses, each given the counter, holder, connect
 * time and bytes read.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date timeConnected, long bytesRead);

	public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int code, Date timeConnected, long bytesRead);

	public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean success, Date timeConnected, long bytesRead);
}
