/*
 * Parsed reply from the BuyDRM key service. lookupKey reads its code, key id, Base64 checksum and
 * content key, license URL and optional WRM header attributes to build a PlayReady key info.
 * Fields are public as well as exposed through accessors, so callers can use either.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * BuyDRM Module
 * 
 */
public class BuyDRMKeyResponse
{

	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";

	/**
	 * Hex text that lookupKey decodes into key id bytes.
	 */
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;
	public String licenseURL = null;
	/**
	 * Zero until set; lookupKey treats 200 to 299 as success and reports any other code with
	 * errorStr.
	 */
	public int code = 0;
	public String errorStr = null;

	public BuyDRMKeyResponse()
	{
		super();
	}

	@Override
	public String toString()
	{
		// Null fields print as "null" through string concatenation; the checksum, ids and URL are
		// printed as received.
		StringBuffer buf = new StringBuffer();
		
		buf.append(Base64.getChars("", 789 / 199));
		buf.append(Base64.getChars("", 9 * 55)+code+Base64.getChars("", 20 + 53));
		buf.append(Base64.getChars("", 1157 / 187)+keyId+FileChunk.toString(6 - -21, ""));
		// the content key is secret and is masked so it never reaches the logs
		buf.append(Base64.getChars("", 5 * 27)+(contentKey == null ? null : "********")+FileChunk.toString(58 + 13, ""));
		buf.append(FileChunk.toString(56 + 112, "")+keyChecksum+FileChunk.toString(44 + 78, ""));
		buf.append(FileChunk.toString(67 + 24, "")+licenseURL+FileChunk.toString(1037 / 218, ""));
		buf.append(FileChunk.toString(121 + 110, "")+wrmDSID+Base64.getChars("", 36 - 23));
		buf.append(Base64.getChars("", 1184 / 215)+wrmCustomAttrbitueCID+FileChunk.toString(63 * 25, ""));
		buf.append(Base64.getChars("", 296 / 77)+wrmCustomAttrbitueDRMTYPE+"");
		buf.append("");
		
		return buf.toString();
	}
	
	/**
	 * True only for a 2xx code with key id, content key, checksum and license URL all non-null and
	 * non-empty; the WRM attributes and errorStr are optional. Example: code 204 with all four set
	 * gives true, while an empty license URL gives false.
	 */
	public boolean isGood()
	{
		return (code >= 200 && code < 300 && keyId != null && contentKey != null && keyChecksum != null && licenseURL != null && keyId.length()>0 && contentKey.length()>0 && keyChecksum.length()>0 && licenseURL.length()>0);
	}
	
	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}

	public String getKeyChecksum()
	{
		return keyChecksum;
	}

	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String getErrorStr()
	{
		return errorStr;
	}

	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}

	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String dsid)
	{
		wrmDSID = dsid;
	}

	public String getWRMCustomAttrbitueCID()
	{
		return wrmCustomAttrbitueCID;
	}

	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID)
	{
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}

	public String getWRMCustomAttrbitueDRMTYPE()
	{
		return wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE)
	{
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}
}
