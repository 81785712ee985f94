/*
 * Holds the parameters of a video stream (coded size, display size, profile, level, frame rate) on
 * top of the state kept by MediaCodecInfoBase. deepCopy, equals, hashCode and both serialize paths
 * each handle the base state first and then the video fields, so the byte layout is the base
 * fields followed by the video block. deserialize reads that block back in the same order and
 * reads the frame rate only when the inherited version is above 1. toString and toCodecsStr turn
 * the codec id and the profile and level into text.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	/**
	 * Compared with == in equals, so a NaN frame rate never matches itself, even on the same
	 * object.
	 */
	protected double frameRate = 0.0;
	
	public MediaCodecInfoVideo()
	{
		type = 9;
	}

	/**
	 * Takes a MediaCodecInfoVideo, so a caller holding only a base-typed reference reaches the
	 * base deepCopy instead and the video fields are not copied.
	 */
	public void deepCopy(MediaCodecInfoVideo mediaCodecInfo)
	{
		super.deepCopy(mediaCodecInfo); 
		this.videoWidth = mediaCodecInfo.videoWidth;
		this.videoHeight = mediaCodecInfo.videoHeight;
		this.displayWidth = mediaCodecInfo.displayWidth;
		this.displayHeight = mediaCodecInfo.displayHeight;
		this.videoProfile = mediaCodecInfo.videoProfile;
		this.videoLevel = mediaCodecInfo.videoLevel;
		this.frameRate = mediaCodecInfo.frameRate;
	}
	
	/**
	 * This overloads equals(Object) rather than overriding it, so it is chosen only when the
	 * argument's static type is MediaCodecInfoVideo.
	 */
	public boolean equals(MediaCodecInfoVideo mediaCodecInfo)
	{
		return super.equals(mediaCodecInfo) && 
			   videoWidth==mediaCodecInfo.videoWidth && videoHeight==mediaCodecInfo.videoHeight && displayWidth==mediaCodecInfo.displayWidth && displayHeight==mediaCodecInfo.displayHeight &&
			   videoProfile==mediaCodecInfo.videoProfile && videoLevel==mediaCodecInfo.videoLevel && frameRate==mediaCodecInfo.frameRate;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + videoWidth;
		result = prime * result + videoHeight;
		result = prime * result + displayWidth;
		result = prime * result + displayHeight;
		result = prime * result + videoProfile;
		result = prime * result + videoLevel;
		long temp;
		// The frame rate is mixed in as the high and low 32 bits of its IEEE 754 pattern; for 0.0
		// both halves are 0.
		temp = Double.doubleToLongBits(frameRate);
		result = prime * result + (int) (temp >>> 32);
		result = prime * result + (int) temp;
		return result;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	public int getSerializeSize()
	{
		// Six 4-byte ints plus one 8-byte double add 32 bytes to the base size.
		return super.getSerializeSize() + 4 * 6 + 8;
	}

	public int serialize(byte[] buffer, int ofs)
	{
		// The base writes its fields first and returns the offset where the video block starts;
		// the value returned here is the offset just past the frame rate.
		int pos = super.serialize(buffer, ofs);
		
		BufferUtils.intToByteArray(videoWidth, buffer, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(videoHeight, buffer, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(displayWidth, buffer, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(displayHeight, buffer, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(videoProfile, buffer, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(videoLevel, buffer, pos, 4);
		pos += 4;
		// Storing the raw bit pattern lets deserialize rebuild exactly the same double with
		// longBitsToDouble.
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), buffer, pos, 8);
		pos += 8;

		return pos;
	}

	public byte[] serialize()
	{
		// The buffer is sized from getSerializeSize, so writing from offset 0 fills it completely.
		byte[] buffer = new byte[getSerializeSize()];
		serialize(buffer, 0);
		return buffer;
	}

	public int deserialize(byte[] buffer, int ofs, int len)
	{
		int pos = super.deserialize(buffer, ofs, len);
		
		videoWidth = (int)BufferUtils.byteArrayToInt(buffer, pos, 4);
		pos += 4;
		videoHeight = (int)BufferUtils.byteArrayToInt(buffer, pos, 4);
		pos += 4;
		displayWidth = (int)BufferUtils.byteArrayToInt(buffer, pos, 4);
		pos += 4;
		displayHeight = (int)BufferUtils.byteArrayToInt(buffer, pos, 4);
		pos += 4;
		videoProfile = (int)BufferUtils.byteArrayToInt(buffer, pos, 4);
		pos += 4;
		videoLevel = (int)BufferUtils.byteArrayToInt(buffer, pos, 4);
		pos += 4;

		// frame rate is only present in newer serialized versions
		if (version > 1 && (pos + 8) <= len)
		{
			frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buffer, pos, 8));
			pos += 8;
		}

		// When the frame-rate check fails, frameRate keeps its previous value (0.0 on a new
		// instance), and the returned offset is 24 bytes past the base fields instead of 32.
		return pos;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	 public String toString()
    {    	 
		 // When codecId is 7, profile and level are turned into text by H264Utils; for any other
		 // codec id they are printed as plain decimal numbers.
		 return String.format(Base64.getChars("",0x35 * 3), 
				 						FLVUtils.videoCodecToString(codecId),
				 						codecId==7 ? H264Utils.profileIDCToString(videoProfile) : videoProfile+"", 
				 						codecId==7 ? H264Utils.levelIDCToString(videoLevel) : videoLevel+"", 
				 						videoWidth, videoHeight, displayWidth, displayHeight,
				 						frameRate);
    }
    
    public String toCodecsStr()
    {
		// This default is kept for any codec id outside 2 to 11, because the switch has no default
		// branch.
		String codecstr=FileChunk.toString(0x26 - 0x1f, "");

		switch (getCodecId())
		{
			case 2:
				codecstr=FileChunk.toString(0x238/0xa0, "");
				break;
			case 3:
				codecstr=FileChunk.toString(0x8f, "");
				break;
			case 4:
				codecstr=Base64.getChars("",0x109);
				break;
			case 5:
				codecstr=Base64.getChars("",0x232/0x54);
				break;
			case 6:
				codecstr=Base64.getChars("",0x501);
				break;
			case 7:
			{
				int videoLevel = getVideoLevel();;
				int videoProfile = getVideoProfile();
	            // Both values must be positive. They are appended as decimal numbers with no
	            // separator, so profile 66 and level 30 add "6630" after the prefix.
	            if (videoLevel > 0 && videoProfile > 0)
	            {
	            	codecstr=Base64.getChars("",0x25A/0xaa)+videoProfile+videoLevel;
	            }
	            else
	                	codecstr=Base64.getChars("",0x113/0x39);
				break;
			}
			case 8:
				codecstr=Base64.getChars("",0x8a/0x2a);
				break;
			case 9:
				codecstr=Base64.getChars("",0x14);
				break;
			case 10:
				codecstr=FileChunk.toString(0x0d+0x41, "");
				break;
			case 11:
				codecstr=FileChunk.toString(-0x33-7, "");
				break;
		}
		
		return codecstr;
    }

	/**
	 * These ICodecConfigInfoVideo getters return the same fields as getVideoWidth, getVideoHeight,
	 * getVideoProfile and getVideoLevel, and getCodec returns the inherited codecId.
	 */
	public int getFrameWidth()
	{
		return videoWidth;
	}

	public int getFrameHeight()
	{
		return videoHeight;
	}

	public int getProfile()
	{
		return videoProfile;
	}

	public int getLevel()
	{
		return videoLevel;
	}

	public int getCodec()
	{
		return codecId;
	}
}
