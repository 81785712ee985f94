/*
 * Holds a frame body of a 4-byte number, a zero-terminated string and an optional trailing byte
 * block. The string is exposed both as the description and, through getURL and setURL, as a URL;
 * both pairs read and write the same field. serializeBody, deserializeBody and getBodySize follow
 * the same layout, so the header size matches the body written.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
    /**
     * Kept as a long but written and read through exactly 4 bytes by BufferUtils.
     */
    private long frameIdentifier = 0;
    private String description = null;
    /**
     * Shares its name with the serializeBody and deserializeBody parameters, which is why those
     * methods use this.data to reach the field.
     */
    private byte[] data = null;

    public ID3V2FrameLinkedInformation(String idStr, int flags)
    {
        super(idStr, flags);
    }

    public ID3V2FrameLinkedInformation()
    {
        super(FileChunk.toString(34+29, ""), FLAGS_DEFAULT);
    }


    @Override
    public int serializeBody(byte[] data, int offset)
    {
        int rc = 0;
        try
        {
            BufferUtils.longToByteArray(frameIdentifier, data, offset+rc, 4); rc += 4;
            rc += ID3V2FrameBase.serializeString(description, data, offset+rc);
            if (this.data != null)
            {
                System.arraycopy(this.data,0,data,offset+rc,this.data.length);
                rc += this.data.length;
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(30-(-10), "") + e.toString());
        }
        return rc;
    }

    @Override
    public void deserializeBody(byte[] data, int offset, int endOffset)
    {
        try
        {
            // Needs more than 4 bytes, the number plus at least one byte for the string; otherwise
            // nothing changes.
            if ((offset+4) < endOffset)
            {
                frameIdentifier = BufferUtils.byteArrayToLong(data, offset, 4);
                offset += 4;
                String s1 = ID3V2FrameBase.deserializeString(data,offset,endOffset);
                if (s1 != null)
                {
                    description = s1;
                    // Moves past the string and its terminator; whatever follows up to endOffset
                    // is the trailing block.
                    offset += (s1.length()+1);
                    int len = endOffset-offset;
                    if (len > 0)
                    {
                        // Takes a fresh copy, so later changes to the frame buffer do not reach
                        // this field.
                        this.data = new byte[len];
                        System.arraycopy(data, offset, this.data, 0, len);
                        offset += len;
                    }
                }
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(72+110, "") + e.toString());
        }
    }

    @Override
    public int getBodySize()
    {
        // 4 bytes for the number, the string with its terminator (1 when null), plus the block
        // length.
        return 4+ID3V2FrameBase.serializeStringLen(description)+(data == null ? 0 : data.length);
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public long getFrameIdentifier()
    {
        return frameIdentifier;
    }

    public void setFrameIdentifier(long frameIdentifier)
    {
        this.frameIdentifier = frameIdentifier;
    }

    public String getURL()
    {
        return description;
    }

    public void setURL(String url)
    {
        this.description = url;
    }

    public byte[] getData()
    {
        return data;
    }

    /**
     * Stores the given array itself without copying, so later changes by the caller show up in
     * serialized output.
     */
    public void setData(byte[] data)
    {
        this.data = data;
    }
}
