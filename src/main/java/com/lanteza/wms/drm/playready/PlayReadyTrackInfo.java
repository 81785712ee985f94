/*
 * Mutable holder for one track's PlayReady settings: a data type string, an algorithm id, an IV
 * size and a key id, each read and written through a getter and setter pair that does no checking.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;

public class PlayReadyTrackInfo 
{
	/**
	 * Starts from a fixed default string, while the numeric fields start at 0 and keyId at null
	 * until set.
	 */
	private String dataType = Base64.getChars("", -48 - -2);
	private int algorithmId = 0;
	private int ivSize = 0;
	private byte[] keyId = null;
	
	public PlayReadyTrackInfo()
	{
	}
	
	public String getDataType()
	{
		return dataType;
	}
	
	public void setDataType(String v)
	{
		dataType = v;
	}
	
	public int getAlgorithmID()
	{
		return algorithmId;
	}
	
	public void setAlgorithmID(int v)
	{
		algorithmId = v;
	}
	
	public int getIvSize()
	{
		return ivSize;
	}
	
	public void setIvSize(int v)
	{
		ivSize = v;
	}
	
	public byte[] getKeyID()
	{
		return keyId;
	}
	
	public void setKeyID(byte[] v)
	{
		keyId = v;
	}
	

	
}
