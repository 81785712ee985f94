/*
 * Result of a key request. A key counts as good only with a 2xx status and a non-null, non-empty
 * key.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;

	public boolean isGoodKey()
	{
		return code >= 200 && code < 300 && key != null && key.length > 0;
	}
}
