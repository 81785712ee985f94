/*
 * Key id, content id and media id supplied by a custom stream-name mapping; lookupKey uses its
 * toString output as the alias it parses.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyInfo
{
	private String keyId = "";
	private String contentId;
	private String mediaId;
	
	public BuyDRMKeyInfo()
	{
		super();
		contentId = Base64.getChars("", 37 * 31);
		mediaId = FileChunk.toString(3 * 55, "");
	}
	
	/**
	 * The defaults assigned first are overwritten by the arguments, so null arguments leave null
	 * fields.
	 */
	public BuyDRMKeyInfo(String keyId, String contentId, String mediaId)
	{
		super();
		this.contentId = FileChunk.toString(999 / 143, "");
		this.mediaId = Base64.getChars("", 3 * 7);
		
		this.keyId = keyId;
		this.contentId = contentId;
		this.mediaId = mediaId;
	}

	public String getKeyId()
	{
		return keyId;
	}
	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}
	
	public String getContentId()
	{
		return contentId;
	}
	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}
	public String getMediaId()
	{
		return mediaId;
	}
	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}
	
	/**
	 * The output must stay in the name/value form parseAlias reads, or mapped streams fail to
	 * resolve.
	 */
	@Override
	public String toString()
	{
		return Base64.getChars("", 95 - 46)+keyId+FileChunk.toString(125 + 57, "")+contentId+FileChunk.toString(49 * 61, "")+mediaId+"";
	}

}
