/*
 * Reads and writes the fixed 8-byte body of an ID3v2 recommended-buffer-size frame: a 3-byte
 * buffer size, a 1-byte embedded flag and a 4-byte offset to the next tag, in that order.
 * serializeBody writes the three fields at the given offset and returns the byte count, which
 * getBodySize reports up front. deserializeBody fills the fields in the same order and stops at
 * the first field that does not fit.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	/**
	 * Kept as 10000 when a deserialized body is too short to hold the 3-byte field.
	 */
	private int bufferSize = 10000;
	private byte embeddedFlag = 0;
	private long offsetToNextTag = 0;
	
	public ID3V2FrameRecommendedBufferSize(String id, int version)
	{
		super(id, version);
	}

	public ID3V2FrameRecommendedBufferSize() 
	{ 
		super(Base64.getChars("", 74), 0); 
	}
	
	/**
	 * Writes starting at data[len] and returns the bytes written. If an exception is logged, the
	 * count covers only the fields finished before it.
	 */
	public int serializeBody(byte[] data, int len)
	{
		int pos = 0;
		try
		{
			BufferUtils.intToByteArray(this.bufferSize, data, len+pos, 3);
			pos+=3;
			
			data[len+pos] = (byte)(this.embeddedFlag & 0xff);
			pos+=1;
	
			BufferUtils.longToByteArray(this.offsetToNextTag, data, len+pos, 4);		
			pos+=4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("",3)+e.toString());
		}
		
		return pos;
	}	

	/**
	 * size is an absolute end index in data, not a length. Each field is read only if it fits
	 * whole: with len=0 and size=5, the buffer size and flag are read and the offset keeps its
	 * earlier value.
	 */
	public void deserializeBody(byte[] data, int len, int size)
	{
		try
		{
			if (len+3 <= size)
			{
				this.bufferSize = BufferUtils.byteArrayToInt(data, len, 3);
				len+=3;
				if (len+1 <= size)
				{
					this.embeddedFlag = (byte)(data[len] & 0xff);
					len+=1;

					if (len+4 <= size)
					{
						this.offsetToNextTag = BufferUtils.byteArrayToLong(data, len, 4);
						len+=4;
					}
				}
			}
		}
		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(11,"")+e.toString());
		}
	}

	public int getBodySize()
	{
		// 3 + 1 + 4 bytes, the same layout serializeBody writes.
		return 8;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}
	
	
}
