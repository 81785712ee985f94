/*
 * Reads and writes the body of an ID3v2 synchronized text frame: an encoding byte, a 3-byte
 * language, a timestamp format byte, a content type byte, then a sequence of descriptors, each a
 * string followed by a 4-byte timecode. serializeBody writes the parts in that order, with a
 * single zero byte in place of an empty descriptor list. getBodySize mirrors this layout through
 * getDescriptorsSize, so the two must change together. deserializeBody reads the header fields one
 * by one and only then rebuilds the descriptor list. The descriptor strings go through the base
 * class's serializeString and deserializeString.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText  extends ID3V2FrameBase
{
	public static final int CONTENTTYPE_OTHER = 0x00;
	public static final int CONTENTTYPE_LYRICS = 0x01;
	public static final int CONTENTTYPE_TRANSCRPTION = 0x02;
	public static final int CONTENTTYPE_MOVEMENT = 0x03;
	public static final int CONTENTTYPE_EVENTS = 0x04;
	public static final int CONTENTTYPE_CHORD = 0x05;
	public static final int CONTENTTYPE_TRIVIA = 0x06;
	public static final int CONTENTTYPE_URLWEBPAGES = 0x07;
	public static final int CONTENTTYPE_URLIMAGES = 0x08;
	
	public static final int TIMESTAMPFORMAT_MPEG = 0x01;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 0x02;
	
	/**
	 * The defaults below stay in place when deserializeBody stops before reaching a field.
	 */
	private int textEncoding = 0x03;
	private String language;
	private byte timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
	private byte contentType = CONTENTTYPE_OTHER;
	/**
	 * getContentDescriptors returns this list itself, so a caller's changes to it show up in later
	 * serialization.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	
	public ID3V2FrameSynchronizedText(String id, int version)
	{
		super(id, version);
		this.language = Base64.getChars("",91);
	}
	
	public ID3V2FrameSynchronizedText()
	{
		super(FileChunk.toString(35,""), 0); 
		this.language = Base64.getChars("",1705);
	}
	
	public int serializeBody(byte[] data, int len)
	{
		int pos = 0;
		try
		{
			data[len+pos] = (byte)(this.textEncoding & 0xff);
			pos+=1;
		
			// Copies exactly three bytes of the language in the platform default charset. Any
			// further bytes are dropped, and fewer than three makes arraycopy throw, which is
			// caught and logged.
			System.arraycopy(language.getBytes(), 0, data, len+pos, 3);
			pos+=3;
			
			data[len+pos] = (byte)(this.timeStampFormat & 0xff);
			pos+=1;

			data[len+pos] = (byte)(this.contentType & 0xff);
			pos+=1;
			
			// An empty list is written as one zero byte, matching the 1 that getDescriptorsSize
			// counts for it.
			if (this.contentDescriptors.size() > 0)
			{
				for(ID3V2FrameSynchronizedTextDescriptor descr : this.contentDescriptors)
				{
					// serializeString returns its byte count, so pos lands where the timecode
					// goes.
					pos += serializeString(descr.getValue(), data, len+pos);
					BufferUtils.longToByteArray(descr.getTimecode(), data, len+pos, 4);		
					pos+=4;
				}
			}
			else
			{
				data[len+pos] = 0;
				pos+=1;			
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("",168)+e.toString());
		}
		
		return pos;
	}	

	/**
	 * Sums serializeStringLen plus 4 per descriptor, or 1 for an empty list. For example, strings
	 * taking 6 and 4 bytes give 6+4+4+4 = 18.
	 */
	private final int getDescriptorsSize()
	{
		int ret = 0;

		if (this.contentDescriptors.size() > 0)
		{
			for(ID3V2FrameSynchronizedTextDescriptor descr : this.contentDescriptors)
			{
				ret += serializeStringLen(descr.getValue());
				ret += 4;
			}
		}
		else
			ret += 1;
	
		return ret;
	}
	
	public void deserializeBody(byte[] data, int len, int size)
	{
		try
		{
			// The strict checks read a header field only when at least one byte would remain after
			// it. A body ending exactly after a field leaves that field, and everything after it,
			// at its previous value.
			if (len+1 < size)
			{
				this.textEncoding = data[len] & 0xff;
				len+=1;

				if (len+3 < size)
				{				
					this.language = BufferUtils.byteArrayToString(data, len, 3);
					len+=3;

					if (len+1 < size)
					{				
						this.timeStampFormat = (byte)(data[len] & 0xff);
						len+=1;

						if (len+1 < size)
						{				
							this.contentType = (byte)(data[len] & 0xff);
							len+=1;

							// The list is cleared only once all four header fields are read; an
							// earlier stop keeps the previous descriptors.
							this.contentDescriptors.clear();

							while(true)
							{
								String desc = deserializeString(data, len, size);

								// A null or empty string ends the descriptor list.
								if (desc == null || desc.length() <= 0)
									break;

								// Advances by the string's character count plus one terminator
								// byte.
								len += desc.length()+1;
								// A descriptor is kept only if more than four bytes remain after
								// its string. With len=10 and size=14 the loop ends and that
								// string is not added.
								if (len+4 >= size)
									break;

								long timecode = BufferUtils.byteArrayToLong(data, len, 4);
								len += 4;
								
								this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, desc));
							}

						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("",54)+e.toString());
		}
	}

	public int getBodySize()
	{
		// 6 counts the encoding byte, the 3 language bytes, the format byte and the content type
		// byte.
		return 6+getDescriptorsSize();
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return contentDescriptors;
	}

	/**
	 * Descriptors are serialized in the order they were added.
	 */
	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor descr)
	{
		this.contentDescriptors.add(descr);
	}
	
	public void addContentDescriptor(long timeCode, String descr)
	{
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timeCode, descr));
	}
}
