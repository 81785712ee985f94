/*
 * Holds the type, codec id and raw codec config shared by media codec descriptions, with a binary
 * form of 1 version byte, a 4-byte type, a 4-byte codec id, a 3-byte config length and the config
 * bytes. Subclasses write their own fields after this block. Version is set only by deserialize,
 * and serialize always writes 2.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{

	/**
	 * Stays -1 until deserialize reads a version byte; deepCopy does not copy it.
	 */
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;

	public MediaCodecInfoBase()
	{
	}

	/**
	 * The config is copied into a new array, so later writes to the source's array do not reach
	 * this object.
	 */
	public void deepCopy(MediaCodecInfoBase mediaCodecInfo)
	{
		this.type = mediaCodecInfo.type;
		this.codecId = mediaCodecInfo.codecId;
		this.codecConfig = null;
		if (mediaCodecInfo.codecConfig != null)
		{
			this.codecConfig = new byte[mediaCodecInfo.codecConfig.length];
			System.arraycopy(mediaCodecInfo.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
		}
	}

	public boolean equals(MediaCodecInfoBase mediaCodecInfo)
	{
		if (mediaCodecInfo == null)
			return false;
		
		// Arrays.equals treats two null configs as equal, but a null and an empty array differ.
		return ((this.type == mediaCodecInfo.type) && (this.codecId == mediaCodecInfo.codecId) && (Arrays.equals(this.codecConfig, mediaCodecInfo.codecConfig)));
	}
	
	public int hashCode()
	{
		int hash = 17;
		hash = 31 * hash + this.type;
		hash = 31 * hash + this.codecId;
		hash = 31 * hash + Arrays.hashCode(this.codecConfig);
		return hash;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public boolean isAudio()
	{
		return (type == 8);
	}

	public boolean isVideo()
	{
		return (type == 9);
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public int getSerializeSize()
	{
		// Example: a 10-byte config gives 1+4+4+3+10 = 22 bytes.
		int size = 1; // version
		size += 4;	// type;
		size += 4; // codecId;
		size += 3;	// codecConfig length
		size += codecConfig != null ? codecConfig.length : 0; // codecConfig
		return size;
	}	
	
	public int serialize(byte[] buffer, int offset)
	{
		buffer[offset] = 2;
		offset ++;
		
		BufferUtils.intToByteArray(this.type, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.codecId, buffer, offset, 4);
		offset += 4;
		// A null config is written as length 0, as is an empty array.
		if (this.codecConfig != null)
		{
			// Three length bytes can represent at most 16777215 config bytes.
			BufferUtils.intToByteArray(this.codecConfig.length, buffer, offset, 3);
			offset += 3;
			System.arraycopy(this.codecConfig, 0, buffer, offset, this.codecConfig.length);
			offset += this.codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
		}
		
		return offset;
	}
	
	public int deserialize(byte[] buffer, int offset, int length)
	{
		this.version = buffer[offset];
		offset ++;
		
		this.type = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		this.codecId = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		int configLength = BufferUtils.byteArrayToInt(buffer, offset, 3);
		offset += 3;
		// A zero length leaves codecConfig as it was, so an empty array read into a new object
		// comes back as null.
		if (configLength > 0)
		{
			this.codecConfig = new byte[configLength];
			System.arraycopy(buffer, offset, this.codecConfig, 0, this.codecConfig.length);
			offset += this.codecConfig.length;
		}
		
		return offset;		
	}

	public String toCodecsStr()
	{
		// Default codecs string, which the audio subclass replaces with a per-codec mapping.
		return FileChunk.toString(646 / 188, "");
	}
}
