/*
 * Reads and writes the body of an ID3v2 URL link frame, which consists only of the URL's bytes,
 * with no encoding byte or terminator written. serializeBody encodes the URL with the charset
 * named in the call, and getBodySize reports the length through byteStringLen. deserializeBody
 * takes the whole span from the start offset up to size as the URL.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private int textEncoding = 0x03;
	private String url = null;
	
	public ID3V2FrameURLLink(String id, int version)
	{
		super(id, version);
	}
	
	public ID3V2FrameURLLink(String id)
	{
		super(id, 0);
	}

	public int serializeBody(byte[] data, int len)
	{
		int pos = 0;
		try
		{
			// A null URL gives an empty body and a return of 0.
			if (url != null)
			{
				byte[] tmp = this.url.getBytes(Base64.getChars("",86));
				System.arraycopy(tmp, 0, data, len+pos, tmp.length);
				pos += tmp.length;			
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("",3)+e.toString());
		}
		
		return pos;
	}	

	public void deserializeBody(byte[] data, int len, int size)
	{
		try
		{
			// With len=10 and size=30, all 20 bytes become the URL; unlike the text information
			// frame, no trailing zero is trimmed.
			int tmpLen = size - len;

			if (tmpLen > 0)
			{
				this.url = BufferUtils.byteArrayToString(data, len, tmpLen);
				len+=tmpLen;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("",5)+e.toString());
		}
	}

	public int getBodySize()
	{
		// Has to equal the byte count serializeBody writes for the same URL.
		return byteStringLen(this.url);
	}
	
	public String getURL()
	{
		return url;
	}

	public void setURL(String value)
	{
		this.url = value;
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
