/*
 * Reads and writes the body of an ID3v2 text information frame: one encoding byte, then the
 * value's bytes, then an optional zero byte. serializeBody encodes the value with the charset
 * named in the call and returns the count written, which getBodySize must equal. deserializeBody
 * takes everything after the encoding byte up to size as the value and trims a trailing zero from
 * it.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	private int textEncoding = 0x03;
	private String value = null;
	/**
	 * Protected so subclasses can set it; it changes both serializeBody and getBodySize.
	 */
	protected boolean addTrailingZero = false;
	
	public ID3V2FrameTextInformation(String id, int version)
	{
		super(id, version);
	}
	
	public ID3V2FrameTextInformation(String id)
	{
		super(id, 0);
	}

	public int serializeBody(byte[] data, int len)
	{
		int pos = 0;
		try
		{
			data[len+pos] = (byte)(this.textEncoding & 0xff);
			pos+=1;
	
			// A null value leaves only the encoding byte and the optional trailing zero.
			if (value != null)
			{
				byte[] tmp = this.value.getBytes(FileChunk.toString(28,""));
				System.arraycopy(tmp, 0, data, len+pos, tmp.length);
				pos += tmp.length;			
			}
			
			if (this.addTrailingZero)
			{
				data[len+pos] = 0;
				pos+=1;		
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(3,"")+e.toString());
		}
		
		return pos;
	}	

	public void deserializeBody(byte[] data, int len, int size)
	{
		try
		{
			// A body of just the encoding byte does not pass this check and leaves both fields
			// unchanged.
			if (len+1 < size)
			{
				this.textEncoding = data[len] & 0xff;
				len+=1;
	
				// All bytes from here to size form the value: with len=0 and size=6, five bytes
				// follow the encoding byte.
				int tmpLen = size - len;

				if (tmpLen > 0)
				{
					this.value = BufferUtils.byteArrayToString(data, len, tmpLen);
					len+=tmpLen;
					
					this.value = trimTrailingZero(this.value);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("",75)+e.toString());
		}
	}

	public int getBodySize()
	{
		// One encoding byte, the value's byte length and one more byte when addTrailingZero is
		// set.
		return 1 + byteStringLen(this.value) + (this.addTrailingZero ? 1 : 0);
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
}
