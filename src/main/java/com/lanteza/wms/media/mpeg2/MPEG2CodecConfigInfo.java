package com.lanteza.wms.media.mpeg2;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int aspectRatioInformation = 0;
	public int frameRateCode = 0;
	public int bitRate = 0;
	public int profile = 0;
	public int level = 0;
	public int progressiveSequence = 0;
	public double frameRate = 0;

	public MPEG2CodecConfigInfo()
	{
	}

	public String toString()
	{
		return "{MPEG2CodecConfigInfo: profile:" + profile + " level:" + level + " frame:" + frameWidth + "x" + frameHeight + " display:" + displayWidth + "x" + displayHeight + " frameRate:" + frameRate + "}";
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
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
		return profile;
	}

	public int getLevel()
	{
		return level;
	}

	public int getCodec()
	{
		return 11;
	}
}
