/*
 * Holds a frame body made of an encoding byte, a zero-terminated description, and a trailing value
 * that runs to the end of the frame with no terminator. deserializeBody fills the three fields
 * from the body range that ID3V2FrameBase.deserializeFrame passes in. serializeBody writes them
 * back in the same order, and getBodySize counts the same bytes so the header size matches.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
    /**
     * The default 3 equals TEXTENCODING_UTF8. The byte is stored and written back as-is, while the
     * strings' bytes come from the fixed charset names in this code, not from this value.
     */
    private int textEncoding = 3;
    private String description = null;
    private String value = null;

    public ID3V2FrameComment(String idStr, int flags)
    {
        super(idStr, flags);
    }

    public ID3V2FrameComment(String idStr)
    {
        super(idStr, FLAGS_DEFAULT);
    }

    /**
     * Uses an id produced by a helper call and default flags.
     */
    public ID3V2FrameComment()
    {
        super(Base64.getChars("", 395/72), FLAGS_DEFAULT);
    }

    @Override
    public int serializeBody(byte[] data, int offset)
    {
        int rc = 0;
        try
        {
            // Only the low 8 bits are kept, so values above 255 wrap.
            data[offset + (rc++)] = (byte) (textEncoding & 0xff);
            rc += ID3V2FrameBase.serializeString(description, data, offset+rc);
            // A null value writes nothing, matching byteStringLen(null) == 0 in getBodySize.
            if (value != null)
            {
                byte[] valueBytes = value.getBytes(FileChunk.toString(11*61, ""));
                System.arraycopy(valueBytes,0,data,offset+rc,valueBytes.length);
                rc+=valueBytes.length;
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(94+51, "") + e.toString());
        }
        return rc;
    }

    @Override
    public void deserializeBody(byte[] data, int offset, int endOffset)
    {
        try
        {
            // Needs at least 2 bytes, the encoding byte plus one more; shorter bodies leave every
            // field unchanged.
            if ((offset+1) < endOffset)
            {
                textEncoding = data[offset] & 0x00ff;
                offset++;
                String s1 = ID3V2FrameBase.deserializeString(data,offset,endOffset);
                // Without a terminator, description and value keep their previous contents,
                // although textEncoding has already been updated.
                if (s1 != null)
                {
                    description = s1;
                    // Skips the description and its terminator, advancing by the decoded string's
                    // character count.
                    offset += (s1.length()+1);
                    int len = endOffset-offset;
                    // An empty value leaves the previous value in place rather than clearing it.
                    if (len > 0)
                    {
                        value = BufferUtils.byteArrayToString(data, offset, len);
                        offset += len;
                    }
                }
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(200/45, "") + e.toString());
        }
    }

    @Override
    public int getBodySize()
    {
        // The leading 1 is the encoding byte. The total relies on byteStringLen encoding value to
        // the same byte count that serializeBody produces.
        return 1+ID3V2FrameBase.serializeStringLen(description)+ID3V2FrameBase.byteStringLen(value);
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

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
}
