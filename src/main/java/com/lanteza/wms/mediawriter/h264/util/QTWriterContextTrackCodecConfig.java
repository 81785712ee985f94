/*
 * Holds one track's codec setup for the QuickTime writer and derives the media properties from it.
 * Setting H.264 config bytes decodes them with H264Utils.decodeAVCC to fill the video width and
 * height. Setting AAC config bytes decodes them with AACUtils to fill the channel count and sample
 * rate. An MP3 frame header can fill the same audio fields instead. Pre-formatted bytes, or a list
 * of data types, set the item count.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	/**
	 * Raw config bytes and their decoded forms; each decoded field is replaced whenever its setter
	 * runs.
	 */
	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;

	/**
	 * When non-null, the track's description is taken as already built, and isPreFormatted reports
	 * true.
	 */
	private byte[] bytes = null;
	private List<String> dataTypes = new ArrayList<String>();

	/**
	 * Stays -1 until set directly or filled from a decoded H.264 config.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;
	
	private int audioSampleRate = 0;
	/**
	 * Two channels by default, until an AAC config or MP3 header gives another value.
	 */
	private int audioChannelCount = 2;
	/**
	 * Starts at 1, and is overwritten by addDataType, setBytes or setItemCount, whichever runs
	 * last.
	 */
	private int itemCount = 1;

	public QTWriterContextTrackCodecConfig()
	{
	}
	
	public void addDataType(String dataType)
	{
		this.dataTypes.add(dataType);
		// Keeps the count equal to the list size, so after two adds itemCount is 2.
		this.itemCount = dataTypes.size();
	}
	
	public List<String> getDataTypes()
	{
		// Returns a copy, so callers cannot change the internal list.
		List<String> ret = new ArrayList<String>();
		ret.addAll(dataTypes);
		return ret;
	}
	
	public boolean isPreFormatted()
	{
		return (bytes!=null);
	}
	
	public byte[] getBytes()
	{
		return bytes;
	}

	/**
	 * Walks entries that each begin with a 4-byte size and steps ahead by that size. For example,
	 * 20 bytes holding entries of size 12 and 8: it reads 12 (offset 12, count 1), then reads 8
	 * (offset 20, count 2) and stops. Input shorter than 4 bytes gives 0, and a tail under 4 bytes
	 * is not counted.
	 */
	private final int countEntries(byte[] bytes)
	{	
		int offset = 0;
		int indexEntryCount = 0;
		while (offset + 4 <= bytes.length)
		{
			long entrySize = BufferUtils.byteArrayToLong(bytes, offset, 4);
			offset += entrySize;
			indexEntryCount++;
			if (offset >= bytes.length)
				break;
		}
		
		return indexEntryCount;		
	}
	
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
		// A null argument clears the bytes but leaves the earlier item count in place.
		if(bytes!=null)
			this.itemCount = countEntries(bytes);
	}
	
	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}
	
	public void setH264CodecConfig(byte[] h264CodecConfig)
	{
		this.h264CodecConfig = h264CodecConfig;
		
		// A null config also clears the decoded info.
		if(this.h264CodecConfig!=null)
			this.h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
		else
			this.h264CodecConfigInfo = null;
		
		// Dimensions are copied only when decoding yields info; otherwise the earlier width and
		// height stay.
		if(this.h264CodecConfigInfo!=null)
		{
			this.videoWidth = this.h264CodecConfigInfo.width;
			this.videoHeight = this.h264CodecConfigInfo.height;
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.getChars("", -33 - -54)+h264CodecConfigInfo.toString());
		}
	}
	
	public void setAACCodecConfig(byte[] aacCodecConfig)
	{
		this.aacCodecConfig = aacCodecConfig;
		
		// The config is decoded starting at offset 0 of the array.
		if(this.aacCodecConfig!=null)
			this.aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
		else
			this.aacFrame = null;
		
		// Channels and sample rate change only when a frame was decoded.
		if(this.aacFrame!=null)
		{
			this.audioChannelCount = aacFrame.getChannels();
			this.audioSampleRate = aacFrame.getSampleRate();
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.getChars("", 10 + 18)+aacFrame.toString());
		}
	}
	
	/**
	 * Looks for an MP3 frame header in the data. A sync result of 0 means none was found, and the
	 * audio fields are left as they were.
	 */
	public void extractAudioDataFromMP3Frame(byte[] data)
	{
		try
		{
			MP3HeaderData headerData = new MP3HeaderData();
			int header = MP3BufferedDecoder.syncHeader((byte)0,data,headerData);
			if (header != 0)
			{		
				MP3BufferedDecoder.decodeHeader(header,0,headerData);
				
				// Mode 3 in the MPEG audio header is single channel, so it gives 1 channel; every
				// other mode gives 2.
				this.audioChannelCount = 2;
				if (headerData.h_mode == 3)
					this.audioChannelCount = 1;
				
				this.audioSampleRate = MP3BufferedDecoder.frequency(headerData);
				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.getChars("", 59 * 29)+this.audioChannelCount+FileChunk.toString(9 - -14, "")+this.audioSampleRate);
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(Base64.getChars("", 63 - -58)+e.toString());
            e.printStackTrace();
		}
	}
	
	public byte[] getH264CodecConfig()
	{
		return h264CodecConfig;
	}
	
	public byte[] getAACCodecConfig()
	{
		return aacCodecConfig;
	}
	
	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}
	
	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
}
