/*
 * Holds a frame body of a zero-terminated owner string followed by an opaque byte block that runs
 * to the end of the frame. deserializeBody splits the body at the first zero byte, serializeBody
 * writes the owner, its terminator and the block back in that order, and getBodySize counts the
 * same bytes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
    private String owner = null;
    private byte[] data = null;

    public ID3V2FramePrivate(String idStr, int flags)
    {
        super(idStr, flags);
    }

    public ID3V2FramePrivate()
    {
        // Uses an id from a helper call and default flags.
        super(Base64.getChars("", 25*27), FLAGS_DEFAULT);
    }

    @Override
    public int serializeBody(byte[] data, int offset)
    {
        int rc = 0;
        try
        {
            // A null owner still writes a single zero byte, which getBodySize counts.
            rc += ID3V2FrameBase.serializeString(owner, data, offset+rc);
            if (this.data != null)
            {
                System.arraycopy(this.data,0,data,offset+rc,this.data.length);
                rc+=this.data.length;
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("", 59*59) + e.toString());
        }
        return rc;
    }

    @Override
    public void deserializeBody(byte[] data, int offset, int endOffset)
    {
        try
        {
            // There is no minimum length check: an empty range, or one with no zero byte, yields
            // null here and leaves owner and data as they were.
            String s1 = ID3V2FrameBase.deserializeString(data,offset,endOffset);
            if (s1 != null)
            {
                owner = s1;
                offset += (s1.length()+1);
                int len = endOffset-offset;
                // If the body ends right after the terminator, data keeps its previous value.
                if (len > 0)
                {
                    this.data = new byte[len];
                    System.arraycopy(data, offset, this.data, 0, len);
                }
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(370/68, "") + e.toString());
        }
    }

    @Override
    public int getBodySize()
    {
        return ID3V2FrameBase.serializeStringLen(owner)+(data==null?0:data.length);
    }
}
