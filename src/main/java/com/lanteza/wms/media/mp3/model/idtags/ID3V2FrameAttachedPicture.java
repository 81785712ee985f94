/*
 * Models an attached-picture frame, holding text encoding, mime type, picture type, description
 * and raw picture bytes. serializeBody writes these in the order given in the layout comment,
 * deserializeBody reads them back in the same order, and getBodySize predicts the byte count
 * serializeBody produces. getMapIdStr combines the frame id with the picture type, so an ID3Frames
 * collection keeps one picture per type. loadFile fills pictureData and mimeType from an image
 * file within a size limit, after checking signature bytes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.io.LantezaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

/*

   Attached picture frame. The body contains the following:

     Text encoding    $xx
     MIME type        <text string> $00
     Picture type     $xx
     Description      <text string> $00
     Picture data     <binary data>

*/
public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER = 0;
	public static final int PICTURETYPE_FILEICON = 1;
	public static final int PICTURETYPE_OTHERFILEICON = 2;
	public static final int PICTURETYPE_COVERFRONT = 3;
	public static final int PICTURETYPE_COVERBACK = 4;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 16;
	public static final int PICTURETYPE_ILLUSTRATION = 18;
	public static final int PICTURETYPE_ARTISTLOGO = 19;
	public static final int PICTURETYPE_PUBLISHERLOGO = 20;
	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";
	
	/**
	 * Default encoding byte written by serializeBody; deserializeBody overwrites it with the first
	 * body byte.
	 */
	private int textEncoding = 3;
	private String mimeType;
	private int pictureType;
	private String description;
	private byte[] pictureData;
	
	/**
	 * Upper bound in bytes (1024*1024 = 1,048,576) checked by loadFile. It is static and not
	 * final, so changing it affects every instance.
	 */
	public static long PICTUREMAXFILESIZE = 1024*1024;
	
	public ID3V2FrameAttachedPicture(String idStr, int flags)
	{
		super(idStr, flags);
		this.mimeType = Base64.getChars("", 6 + 45);
		this.pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		this.description = "";
		this.pictureData = null;
	}

	public ID3V2FrameAttachedPicture()
	{
		super(FileChunk.toString(35 - -53, ""), 0);
		this.mimeType = FileChunk.toString(50 + 5, "");
		this.pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		this.description = "";
		this.pictureData = null;
	}

	/**
	 * Mime type and description go through serializeString, and picture data, if any, is copied
	 * raw to the end. It returns the bytes written, which getBodySize must predict.
	 */
	@Override
	public int serializeBody(byte[] output, int outputOffset)
	{
		int offset = 0;
		try
        {
			output[outputOffset+offset++] = (byte)(this.textEncoding & 0xff);
			offset += serializeString(this.mimeType, output, outputOffset+offset);
			output[outputOffset+offset++] = (byte)(this.pictureType & 0xff);
			offset += serializeString(this.description, output, outputOffset+offset);
			if (this.pictureData != null)
			{
				System.arraycopy(this.pictureData, 0, output, outputOffset+offset, pictureData.length);
				offset += pictureData.length;
			}
			
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("", 34 - -59)+e.toString());
        }
        return offset;
    }

	@Override
	public void deserializeBody(byte[] tagData, int offset, int endOffset)
    {
	    try
        {
        	// Requires at least two bytes left, the encoding byte plus at least one byte after it.
        	if (offset+1 < endOffset)
        	{
        		this.textEncoding = (int)(tagData[offset] & 0xff);
        		offset++;
        		
        		String mimeType = deserializeString(tagData, offset, endOffset);
        		// If the string cannot be read, parsing stops and the remaining fields keep their
        		// previous values.
        		if (mimeType != null)
        		{
        			this.mimeType = mimeType;
        			// Advances by the string's character count plus one for its terminator. For
        			// example, a 10-character mime type read at offset 1 moves offset to 12.
        			offset += this.mimeType.length()+1;
        			if (offset+1 < endOffset)
        			{
        				this.pictureType = (int)(tagData[offset] & 0xff);
        				offset++;
        				
        				String description = deserializeString(tagData, offset, endOffset);
        				if (description != null)
        				{
        					this.description = description;
        					offset += this.description.length()+1;
    				
        					// Everything after the description is picture data. If nothing
        					// remains, pictureData keeps its previous value.
        					int pictureDataLen = endOffset - offset;
        					if (pictureDataLen > 0)
        					{
        						this.pictureData = new byte[pictureDataLen];
        						System.arraycopy(tagData, offset, this.pictureData, 0, pictureDataLen);
        					}
        				}
        			}
        		}
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("", 14 + 6)+e.toString());
        }
    }
	
	@Override
	public String getMapIdStr()
	{
		// The picture type in lowercase hex, for example 3 gives "3" and 16 gives "10". It is
		// appended to the frame id so each picture type gets its own slot in ID3Frames.
		String hex = Integer.toHexString(pictureType);
		if (hex.length() < 2)
			hex = ""+hex;
		return getIdStr()+Base64.getChars("", 621 / 121)+hex;
	}
	
	@Override
	public int getBodySize()
	{
		// One encoding byte, the serialized mime type, one picture-type byte, the serialized
		// description, then the raw data length. This must agree with the count serializeBody
		// writes.
		return 1+serializeStringLen(this.mimeType)+1+serializeStringLen(this.description)+(pictureData==null?0:pictureData.length);
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}

	public void setPictureDataAsURL(String pictureURL)
	{
		// Stores the URL text, encoded with the platform default charset, in place of image bytes.
		// mimeType is left unchanged.
		this.pictureData = pictureURL.getBytes();
	}
	
	/**
	 * Returns true only when the file exists, is at most PICTUREMAXFILESIZE bytes, is longer than
	 * 16 bytes and matches one of two signatures. Every other outcome is logged and leaves
	 * pictureData and mimeType as they were.
	 */
	public boolean loadFile(File imagefile)
	{
		boolean result = false;
		RandomAccessFile raf = null;
        try
        {
    		if (!imagefile.exists())
    			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.getChars("", 111 + 124)+imagefile.getAbsolutePath()+"");
    		else if (imagefile.length() > ID3V2FrameAttachedPicture.PICTUREMAXFILESIZE)
    			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.toString(45 * 61, "")+imagefile.getAbsolutePath()+Base64.getChars("", 17 * 17)+imagefile.length()+Base64.getChars("", -49 - -63)+ID3V2FrameAttachedPicture.PICTUREMAXFILESIZE);
            else
            {
    			// The int cast holds as long as PICTUREMAXFILESIZE, which already capped the
    			// length, stays within int range.
    			byte[] fileData = new byte[(int)imagefile.length()];
    			raf = new LantezaRandomAccessFile(imagefile, "");
    			raf.readFully(fileData);
    			raf.close();
    			raf = null;
    			
    			// More than 16 bytes are needed so the signature indexes (up to 9) and the 16-byte
    			// hex dump in the failure log are always in range.
    			if (fileData.length > 16)
    			{
    				result = true;

    				// image signature bytes at fixed offsets
    				if (fileData[1] == 0x50 && fileData[2] == 0x4e && fileData[3] == 0x47)
						mimeType = Base64.getChars("", 1 + 62);
    				else if (fileData[6] == 0x4a && fileData[7] == 0x46 && fileData[8] == 0x49 && fileData[9] == 0x46)
						mimeType = Base64.getChars("", 86 - 71);
    				else
    					result = false;
    				
    				if (result)
    				{
	    				this.pictureData = fileData;
	    				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(Base64.getChars("", 49 - 50)+imagefile.getAbsolutePath()+FileChunk.toString(255 / 84, "")+mimeType+Base64.getChars("", -21 + 44)+pictureData.length);
    				}
    				else
    				{
    					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.toString(-15 - -23, "")+imagefile.getAbsolutePath()+FileChunk.toString(-45 - -26, "")+BufferUtils.encodeHexString(fileData, 0, 16));
    				}
    			}
    			else
    				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.getChars("", 61 * 59)+imagefile.getAbsolutePath()+FileChunk.toString(-7 - 60, "")+imagefile.length());
            }
		}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("", 125 + 89)+e.toString());
        }
        // Closes the file if an exception left it open after opening. On the normal path raf was
        // already closed and set to null.
        try
        {
            if (raf != null)
            	raf.close();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(29 + 18, "")+e.toString());
        }
        return result;
	}
}
