/*
 * Audio codec description built on MediaCodecInfoBase, adding sample frequency, channels, samples
 * per frame and object type. Equality, hashing, deep copy and binary serialization each call the
 * base version first, then handle the four ints in the same order. A new field must therefore be
 * added to all of them, and to getSerializeSize, to keep round trips aligned.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;

	public MediaCodecInfoAudio()
	{
		// Type 8 is the value isAudio checks for.
		this.type = 8;
	}

	/**
	 * A null argument fails the superclass check before any audio field is read.
	 */
	public boolean equals(MediaCodecInfoAudio mediaCodecInfo)
	{
		return ((super.equals(mediaCodecInfo)) && this.audioSampleFrequency == mediaCodecInfo.audioSampleFrequency && this.audioChannels == mediaCodecInfo.audioChannels && this.audioSamplesPerFrame == mediaCodecInfo.audioSamplesPerFrame && this.audioObjectType == mediaCodecInfo.audioObjectType);
	}

	public int hashCode()
	{
		// Starts from the base hash and folds in the same four fields equals compares, so equal
		// objects hash alike.
		int hash = super.hashCode();
		hash = 31 * hash + this.audioSampleFrequency;
		hash = 31 * hash + this.audioChannels;
		hash = 31 * hash + this.audioSamplesPerFrame;
		hash = 31 * hash + this.audioObjectType;
		return hash;
	}

	/**
	 * The base part copies the config into a new array; the four ints are plain value copies.
	 */
	public void deepCopy(MediaCodecInfoAudio mediaCodecInfo)
	{
		super.deepCopy(mediaCodecInfo);
		this.audioSampleFrequency = mediaCodecInfo.audioSampleFrequency;
		this.audioChannels = mediaCodecInfo.audioChannels;
		this.audioSamplesPerFrame = mediaCodecInfo.audioSamplesPerFrame;
		this.audioObjectType = mediaCodecInfo.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType()
	{
		return this.audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	public int getSerializeSize()
	{
		// 16 bytes are the four audio ints at 4 bytes each.
		return super.getSerializeSize() + 16;
	}

	/**
	 * The buffer must hold getSerializeSize() bytes from offset. Returns the offset just past the
	 * last audio int, in the order deserialize reads them.
	 */
	public int serialize(byte[] buffer, int offset)
	{
		offset = super.serialize(buffer, offset);

		BufferUtils.intToByteArray(this.audioSampleFrequency, buffer, offset, 4);
		offset += 4;		
		BufferUtils.intToByteArray(this.audioChannels, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.audioSamplesPerFrame, buffer, offset, 4);
		offset += 4;		
		BufferUtils.intToByteArray(this.audioObjectType, buffer, offset, 4);
		offset += 4;
		
		return offset;
	}
	
	public byte[] serialize()
	{
		// The array is sized exactly, so serialize fills it with no spare bytes.
		byte buffer[] = new byte[getSerializeSize()];
		serialize(buffer, 0);
		return buffer;
	}

	/**
	 * Reads the base fields, then the four ints written by serialize, and returns the offset after
	 * them.
	 */
	public int deserialize(byte[] buffer, int offset, int length)
	{
		offset = super.deserialize(buffer, offset, length);

		this.audioSampleFrequency = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		this.audioChannels = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		this.audioSamplesPerFrame = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		this.audioObjectType = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		
		return offset;
	}

	public String toString()
	{
		String audioObjectTypeStr = this.audioObjectType+"";
		// Codec ids 10 and 2 render the object type through AACUtils; every other id shows it as a
		// plain number.
		if (this.codecId == 10 || this.codecId == 2)
			audioObjectTypeStr = AACUtils.profileObjectTypeToString(this.audioObjectType);
		
		return String.format(FileChunk.toString(-36 - 49, ""), 
				FLVUtils.audioCodecToString(this.codecId), 
				this.audioChannels, 
				this.audioSampleFrequency,
				this.audioSamplesPerFrame,
				audioObjectTypeStr);  
	}
	

	/**
	 * Maps the codec id to a codecs string. Ids 2 and 15 always append the object type, while id
	 * 10 appends it only when it is above 0. Ids not listed fall to the default string.
	 */
	public String toCodecsStr()
	{
		String codecStr = "";

		int codecId = getCodecId();

		switch (codecId)
		{
			case 0:
				codecStr = Base64.getChars("", -12 - 60);
				break;
			case 1:
				codecStr = FileChunk.toString(47 * 47, "");
				break;
			case 2:
				codecStr = Base64.getChars("", -30 - -22) + getAudioObjectType();
				break;
			case 3:
				codecStr = FileChunk.toString(31 - -8, "");
				break;
			case 4:
				codecStr = Base64.getChars("", 901 / 138);
				break;
			case 5:
				codecStr = FileChunk.toString(22 - 25, "");
				break;
			case 6:
				codecStr = FileChunk.toString(-59 - -48, "");
				break;
			case 7:
				codecStr = Base64.getChars("", 63 - 14);
				break;
			case 8:
				codecStr = FileChunk.toString(39 + 21, "");
				break;
			case 9:
				codecStr = FileChunk.toString(61 * 41, "");
				break;
			case 10:
				if (getAudioObjectType() > 0)
					codecStr = Base64.getChars("", 5 * 51) + getAudioObjectType();			
				else
					codecStr = Base64.getChars("", 30 - -29);			
				break;
			case 11:
				codecStr = Base64.getChars("", 58 - 6);
				break;
			case 15:
				codecStr = FileChunk.toString(60 - 25, "") + getAudioObjectType();			
				break;
			default:
				codecStr = FileChunk.toString(28 + 41, "");				
		}		
		
		return codecStr;
	}
}
