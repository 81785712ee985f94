/*
 * Decides whether a license is valid, given its counter, holder and a key.
 */
package com.lanteza.wms.client;

public interface ILicenseValidator
{
	public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] key);
}
