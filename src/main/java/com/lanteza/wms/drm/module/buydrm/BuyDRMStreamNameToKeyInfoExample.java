/*
 * Sample key-info provider that ignores the stream name, application and session. It returns a new
 * BuyDRMKeyInfo on each call, filled with one of two fixed sets of key, content and media IDs
 * chosen by the user agent.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
	private IApplicationInstance applicationInstance = null;
	
	public void init(IApplicationInstance applicationInstance)
	{
		// kept from init; streamNameToKeyInfo uses its own appInstance argument instead.
		this.applicationInstance = applicationInstance;
	}

	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String httpUserAgent, HTTPStreamerSessionSmoothStreamer httpStreamerSession)
	{
		BuyDRMKeyInfo info = new BuyDRMKeyInfo();
		
		// TODO Use some logic here to retrieve the key info for the requested stream 
		//		and return it in a BuyDRMKeyInfo object 
		
		if (httpUserAgent.equals(FileChunk.toString(-10 - 30, "")))
		{
			info.setKeyId(
				Base64
					.getChars(
						"",
						1049 / 184));
			info.setContentId(Base64.getChars("",35 * 37));
			info.setMediaId(Base64.getChars("",91 - 13));
		}
		else
		{
			info.setKeyId(Base64.getChars("",45 - 37));
			info.setContentId(
				FileChunk
					.toString(
						1010 / 171,
						""));
			info.setMediaId(Base64.getChars("",56 - 33));
		}
		
		return info;		
	}
}
