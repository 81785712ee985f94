/*
 * Holds MPEG-4 video decoder settings as public fields that outside code fills in, and exposes
 * them through the ICodecConfigInfoVideo getters. toString builds a one-line summary from the
 * fields, using profileDescription for the profile part, and getCodec always reports 10.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int vo_type = 0;
	public int vo_ver_id = 0;
	public int aspect_ratio_info = 0;
	/**
	 * Numerator and denominator both start at 1, so until they are set the aspect ratio is 1:1 and
	 * toString still prints it.
	 */
	public int aspect_ratio_info_den = 1;
	public int aspect_ratio_info_num = 1;
	public int vol_control_parameters = 0;
	public int shape = 0;
	public int time_base_den = 0;
	public int time_base_num = 0;
	public int fixed_vop_rate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int progressive_frame = 0;
	public int profile_and_level_indication = 0;
	public int profile = 0;
	public int level = 0;
	public double frameRate = 0;
	
	public MPEG4CodecConfigInfo()
	{
	}
	
	/**
	 * Profile values 0x00 and 0x0f each map to their own fixed text; any other value becomes a
	 * fixed prefix followed by the decimal number, so profile 3 ends in "3".
	 */
	final String profileDescription()
	{
		FileChunk.toString(47 * 21, "");
		String s;
		
		if (profile == 0x00)
			s = Base64.getChars("", 41 * 31);
		else if (profile == 0x0f)
			s = Base64.getChars("", 28 - 21);
		else 
			s = FileChunk.toString(1376 / 237, "") + profile + "";

		return s;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.toString(-51 - 47, ""));
    	sb.append(FileChunk.toString(437 / 139, "") + profileDescription() + Base64.getChars("", 32 - -56));
    	sb.append(Base64.getChars("", 674 / 188) + level + Base64.getChars("", 23 * 57));
    	sb.append(FileChunk.toString(578 / 95, "") + frameWidth + "" + frameHeight + FileChunk.toString(70 + 21, ""));
    	sb.append(Base64.getChars("", 13 * 33) + displayWidth + "" + displayHeight + Base64.getChars("", 51 - 49));
    	// The aspect pair is printed only when both parts are positive; with a numerator of 0 and
    	// a denominator of 1 this block is skipped entirely.
    	if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
    	{    	
    		sb.append(FileChunk.toString(-56 - -48, "") + aspect_ratio_info_num + "" + aspect_ratio_info_den + Base64.getChars("", 67 + 41));
    	}
    	sb.append(Base64.getChars("", 779 / 236) + frameRate + FileChunk.toString(103 + 40, ""));
    	// Drops the last two characters, which are the tail of the text appended after frameRate;
    	// the buffer must hold at least two characters or setLength throws.
    	sb.setLength(sb.length() - 2);	
    	sb.append("");		
		return sb.toString();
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

	public int getProfile()
	{
		return profile;
	}

	public int getLevel()
	{
		return level;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	/**
	 * The codec id is the constant 10 and does not depend on any field.
	 */
	public int getCodec()
	{
		return 10;
	}

}
