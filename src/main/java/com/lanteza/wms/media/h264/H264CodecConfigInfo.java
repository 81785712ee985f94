/*
 * Holds H.264 stream parameters that H264Utils.decodeAVCC and decodeSPS write directly into the
 * public fields, and exposes them through the ICodecConfigInfoVideo getters.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int profileCompatibility = 0;
	public int levelIDC = 0;
	/**
	 * Defaults to 4; decodeAVCC replaces it with the length size stored in the record.
	 */
	public int nalUnitLen = 4;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	/**
	 * The sample aspect ratio defaults to 1:1, and decodeSPS resets it to 1:1 when either part is
	 * not positive.
	 */
	public int sarNum = 1;
	public int sarDen = 1;
	public double frameRate = 0;

	public H264CodecConfigInfo()
	{
	}

	public String toString()
	{
		return "{H264CodecConfigInfo: profile:" + H264Utils.profileIDCToString(profileIDC) + " level:" + H264Utils.levelIDCToString(levelIDC) + " frame:" + width + "x" + height + " display:" + displayWidth + "x" + displayHeight + " sar:" + sarNum + ":" + sarDen + " frameRate:" + frameRate + " nalUnitLen:" + nalUnitLen + "}";
	}

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public int getProfile()
	{
		return profileIDC;
	}

	public int getLevel()
	{
		return levelIDC;
	}

	public int getCodec()
	{
		return 7;
	}
}
