/*
 * Holds the encryption entries for a DVR chunk and converts them to and from bytes. The layout is
 * one version byte and a 4-byte count, then for each entry a 4-byte length and that entry's own
 * bytes. Those entry bytes are decoded by DvrEncryptionInfoFactory. DvrChunkCreator sizes its
 * header with getSerializeSize and writes serialize(). Errors in either direction are logged and
 * swallowed, keeping whatever was written or added before the failure.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
    private static final Class<DvrEncryptionInfoHolder> logClass = DvrEncryptionInfoHolder.class;

    private List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();

    public DvrEncryptionInfoHolder()
    {
    }
    
    public int size()
    {
        return CollectionUtils.size(encryptions);
    }

    public boolean isEmpty()
    {
        return CollectionUtils.isEmpty(encryptions);
    }

    public IDvrEncryptionInfo getEncryption(int encryptionType)
    {
        if(encryptions == null || size() <= 0)
            return null;
        
        for(IDvrEncryptionInfo info : encryptions)
        {
            // Returns the first entry with the given type, so any later entry of the same type is
            // not reached here.
            if(info.getEncryptionType() == encryptionType)
                return info;
        }
        
        return null;
    }

    public void setEncrypts(List<IDvrEncryptionInfo> encryptions)
    {
        // Copies into a fresh list so later changes to the caller's list do not reach the holder.
        this.encryptions = new ArrayList<IDvrEncryptionInfo>();
    	this.encryptions.addAll(encryptions);
    }
    
    public void addEncryption(IDvrEncryptionInfo encInfo)
    {
        encryptions.add(encInfo);
    }

    public void addEncryptions(List<IDvrEncryptionInfo> encInfo)
    {
        encryptions.addAll(encInfo);
    }

    public List<IDvrEncryptionInfo> getEncrypts()
    {
        // Returns the internal list itself, so changes made through it alter the holder.
        return encryptions;
    }

    /**
     * Returns 0 when empty, else 5 plus 4 plus the entry size for each entry. Example: entries of
     * 20 and 30 bytes give 5+24+34=63. serialize still writes 5 bytes when empty, so callers write
     * it only when entries exist.
     */
    public int getSerializeSize()
    {
        int len = 0;
        if(CollectionUtils.size(encryptions) > 0)
        {
            len = 1 + 4; // version + encryption count
            for(IDvrEncryptionInfo encryptionInfo : encryptions)
            {
                len += 4; // size
                len += encryptionInfo.getSerializeSize();
            }
        }
        return len;
    }

    public void serialize(DataOutputStream outs)
    {
        try
        {
	        int version = 1;
	        outs.writeByte(version);
	        
	        int count = CollectionUtils.size(encryptions);
	        
	        outs.writeInt(count);
	        if(count > 0)
	        {
		        for(IDvrEncryptionInfo encryptionInfo : encryptions)
		        {
		        	byte[] serializedBytes = encryptionInfo.serialize();
		        	// A null serialization is written as length 0, which deserialize skips, so
		        	// that entry is dropped on a round trip.
		        	if(serializedBytes != null)
		        	{
			        	outs.writeInt(serializedBytes.length);
			        	outs.write(serializedBytes);
		        	}
		        	else
		        		outs.writeInt(0);
		        }
	        }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 10 + 33) + e.toString());
            e.printStackTrace();
        }
    }

    public byte[] serialize()
    {
        ByteArrayOutputStream outs = new ByteArrayOutputStream();
        // DataOutputStream writes big-endian, matching ByteBuffer's default order when reading
        // back.
        serialize(new DataOutputStream(outs));
        return outs.toByteArray();
    }

    public void deserializeBase64(String inb64)
    {
        try
        {
        	// A null or empty string, or one that decodes to no bytes, leaves the holder
        	// unchanged.
        	if(StringUtils.isEmpty(inb64))
        		return;
        	
        	byte[] inb = Base64.decode(inb64);
        	if(ArrayUtils.isEmpty(inb))
        		return;
			deserialize(inb);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 31 * 31) + e.toString());
            e.printStackTrace();
        }
    }

    
    public void deserialize(byte[] inb)
    {
		deserialize(ByteBuffer.wrap(inb));
    }
    
    /**
     * Decoded entries are appended to the existing list, not replacing it. A null returned by the
     * factory is added as it is.
     */
    public void deserialize(ByteBuffer buffer)
    {
        try
        {
	        int version = buffer.get();
	        
	        int count = buffer.getInt();
	        if(count > 0)
	        {
		        for(int i = 0; i < count; i++)
		        {
		        	int size = buffer.getInt();
		        	if(size > 0)
		        	{
		        		byte[] bytes = new byte[size];
		        		buffer.get(bytes, 0, size);
		        		IDvrEncryptionInfo encInfo = DvrEncryptionInfoFactory.deserialize(bytes);
		        		addEncryption(encInfo);
		        	}
		        }
	        }
        }
        catch(Exception e)
        {
            // Capacity and position are logged to show how far decoding got before failing.
            WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 1428 / 247) + buffer.capacity() + "" + buffer.position() + FileChunk.toString(-58 - -46, "") + e.toString());
            e.printStackTrace();
        }
    }
    
	@Override
	public String toString()
	{
		return String.format(Base64.getChars("", 55 * 5), FileChunk.toString(41 - 8, ""), Integer.valueOf(CollectionUtils.size(encryptions)), encryptions);
	}

}
