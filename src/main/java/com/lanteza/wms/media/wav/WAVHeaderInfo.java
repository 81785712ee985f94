/*
 * Holds the format fields of one WAV header as a mutable value object. WAVUtils.readWAVHeader in
 * the same package fills most of the fields directly, and callers read them back through the
 * getters. Every field starts empty or zero, so a parse that stopped early still leaves defaults
 * in the fields it never reached.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo
{
	/**
	 * Protected rather than private so that same-package readers such as WAVUtils can assign
	 * parsed values without calling setters.
	 */
	protected String riffType = "";
	protected String subId = "";
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * Bytes per sample frame across all channels. WAVUtils.readSamples multiplies a frame count by
	 * this value, so a zero here makes it read nothing.
	 */
	protected int	blockAlign = 0;
	protected int bitsPerSample = 0;
	
	public WAVHeaderInfo()
	{
		
	}
	
	@Override
	public String toString()
	{
		// Builds one string in declaration order, alternating labels with each field's current
		// value. The labels come from Base64.getChars and FileChunk.toString with constant
		// arguments. Nothing is cached, so each call reflects any later setter changes.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.getChars("",-49-16));
		sb.append(FileChunk.toString(453/94, ""));
		sb.append(riffType);
		sb.append(FileChunk.toString(40-48, ""));
		sb.append(Base64.getChars("",29-62));
		sb.append(subId);
		sb.append(Base64.getChars("",-5 - -32));
		sb.append(FileChunk.toString(11*27, ""));
		sb.append(subChunkSize);
		sb.append(Base64.getChars("",-30-9));
		sb.append(Base64.getChars("",868/237));
		sb.append(compressionCode);
		sb.append(FileChunk.toString(33*23, ""));
		sb.append(Base64.getChars("", 93+77));
		sb.append(channelCount);
		sb.append(FileChunk.toString(-26 - -39, ""));
		sb.append(FileChunk.toString(37+41, ""));
		sb.append(sampleRate);
		sb.append(Base64.getChars("",1263/216));
		sb.append(FileChunk.toString(619/205, ""));
		sb.append(byteRate);
		sb.append(FileChunk.toString(321/46, ""));
		sb.append(Base64.getChars("",87-84));
		sb.append(blockAlign);
		sb.append(Base64.getChars("",49*15));
		sb.append(FileChunk.toString(9*59, ""));
		sb.append(bitsPerSample);
		sb.append(Base64.getChars("",-1-50));
		sb.append("");
		return sb.toString();
	}
	
	public String getSubId()
	{
		return subId;
	}
	public void setSubId(String subId)
	{
		this.subId = subId;
	}
	
	public long getSubChunkSize()
	{
		return subChunkSize;
	}
	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}
	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}
	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	
	public long getByteRate()
	{
		return byteRate;
	}
	public void setByteRate(long byteRate)
	{
		this.byteRate= byteRate;
	}
	
	public int getBlockAlign()
	{
		return blockAlign;
	}
	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}
	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}

}
