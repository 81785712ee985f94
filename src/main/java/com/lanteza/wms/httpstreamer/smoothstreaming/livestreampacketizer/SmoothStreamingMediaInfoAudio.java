/*
 * Holds the audio track settings of a Smooth Streaming fragment and converts them to and from the
 * big-endian layout of DataOutputStream. The layout is a version byte, then bitrate, track
 * duration, sampling rate, channel count, bits per sample and packet size. After those come the
 * tag and FourCC in modified UTF-8, then a short length and the WaveFormatEx bytes. deserialize
 * reads the fields in the order serialize writes them, so a change to one must be made in both.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
	/**
	 * -1 marks a value not yet set; audioSamplingRate and audioChannels follow the same rule.
	 */
	private int audioBitrate = -1;
	private long audioTrackDuration = 0;
	private byte[] audioWaveFormatEx = null;
	private int audioSamplingRate = -1;
	private int audioChannels = -1;
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 4;
	private String audioTag = FileChunk.toString(-36 - 61, "");
	private String audioFourCC = Base64.getChars("", -59 - 10);

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}

	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}

	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioTag()
	{
		return audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}
	
	public static SmoothStreamingMediaInfoAudio deserialize(byte[] data, int offset, int len)
	{
		SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
		
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(data, offset, len);
			DataInputStream in = new DataInputStream(bis);
			// The version byte is read but not checked, so every input is parsed with the version
			// 1 layout.
			byte version = in.readByte();
			mediaInfoAudio.audioBitrate = in.readInt();
			mediaInfoAudio.audioTrackDuration = in.readLong();
			mediaInfoAudio.audioSamplingRate = in.readInt();
			mediaInfoAudio.audioChannels = in.readInt();
			mediaInfoAudio.audioBitsPerSample = in.readInt();
			mediaInfoAudio.audioPacketSize = in.readInt();
			mediaInfoAudio.audioTag = in.readUTF();
			mediaInfoAudio.audioFourCC = in.readUTF();
			// A length of zero or less leaves audioWaveFormatEx null, matching the zero that
			// serialize writes for a null array.
			short audioWaveFormatExSize = in.readShort();
			
			if (audioWaveFormatExSize > 0)
			{
				mediaInfoAudio.audioWaveFormatEx = new byte[audioWaveFormatExSize];
				in.read(mediaInfoAudio.audioWaveFormatEx);
			}
		}
		catch(Exception e)
		{
			// On a short or bad buffer the error is logged, and the object is returned with the
			// fields read so far and defaults for the rest, never null.
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.getChars("", 102 + 75)+e.toString());
		}
		return mediaInfoAudio;
	}
	
	public byte[] serialize()
	{
		byte[] data = null;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			// Version 1 is the only value written.
			byte version = 1;
			out.writeByte(version);
			out.writeInt(audioBitrate);
			out.writeLong(audioTrackDuration);
			out.writeInt(audioSamplingRate);
			out.writeInt(audioChannels);
			out.writeInt(audioBitsPerSample);
			out.writeInt(audioPacketSize);
			// writeUTF throws on a null tag or FourCC; the exception is caught below, and the
			// method then returns null.
			out.writeUTF(audioTag);
			out.writeUTF(audioFourCC);
			if (audioWaveFormatEx != null)
			{
				// The length goes ahead of the bytes so deserialize can size its array before
				// reading.
				out.writeShort((short)audioWaveFormatEx.length);
				out.write(audioWaveFormatEx);
			}
			else
			{
				out.writeShort(0);
			}
			data = bos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(FileChunk.toString(109 - 60, "")+e.toString());
		}
		return data;
	}


}
