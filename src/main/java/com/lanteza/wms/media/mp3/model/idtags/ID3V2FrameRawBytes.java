/*
 * Keeps a frame body as an uninterpreted byte copy, so frames whose ids deserializeFrame does not
 * match can be written back byte for byte.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
    private byte[] data = null;

    public ID3V2FrameRawBytes(String idStr, int flags)
    {
        super(idStr, flags);
    }

    public ID3V2FrameRawBytes(String idStr)
    {
        super(idStr, FLAGS_DEFAULT);
    }

    @Override
    public int serializeBody(byte[] data, int offset)
    {
        int rc = 0;
        try
        {
            // A null block writes nothing, giving a 0-byte body that matches getBodySize.
            if (this.data != null)
            {
                System.arraycopy(this.data,0,data,offset+rc,this.data.length);
                rc+=this.data.length;
            }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("", 37-(-23)) + e.toString());
        }
        return rc;
    }

    @Override
    public void deserializeBody(byte[] data, int offset, int endOffset)
    {
        // An empty or inverted range leaves data unchanged. This method has no try block, so an
        // out-of-range copy throws to the caller; deserializeFrame catches and logs it.
        if (offset < endOffset)
        {
            int len = endOffset-offset;
            this.data = new byte[len];
            System.arraycopy(data, offset, this.data, 0, len);
        }
    }

    @Override
    public int getBodySize()
    {
        return data == null ? 0 : data.length;
    }
}
