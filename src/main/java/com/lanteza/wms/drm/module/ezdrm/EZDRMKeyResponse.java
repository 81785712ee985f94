/*
 * Plain holder for a key id, content key, key checksum and license URL; each field is null until
 * set.
 */
package com.lanteza.wms.drm.module.ezdrm;

public class EZDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
}
