/*
 * Turns a video codec's raw config bytes into an ICodecConfigInfoVideo by picking the parser for
 * the numeric codec id.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;

public class CodecConfigInfoUtils
{
	
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId, byte[] codecConfig)
	{
		ICodecConfigInfoVideo ccInfo = null;
		
		// Ids 7, 8, 10 and 11 each have a parser; any other id returns null. Ids 8, 10 and 11 read
		// codecConfig.length, so the array must be non-null for them.
		switch(codecId)
		{
			case 7:
				ccInfo = H264Utils.decodeAVCC(codecConfig);
				break;
			case 8:
				ccInfo = WebMUtils.webmTrackToVideoCodecConfig(codecConfig, 0, codecConfig.length);
				break;
			case 10:
				ccInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
				break;
			case 11:
				ccInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
				break;
		}
		
		return ccInfo;
	}
}
