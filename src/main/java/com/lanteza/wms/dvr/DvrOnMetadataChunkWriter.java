/*
 * Places an AMF packet's data inside an MP4 atom. getFragmentSize adds fixed header parts to the
 * packet's data length. writeAtomUUIDMetadataInfo fills a caller-supplied buffer starting at an
 * offset and returns the offset just past the atom.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter 

{
	public static final String METADATA_INFO_GUID="";
	public static final byte[] METADATA_INFO_GUID_BYTES=BufferUtils.decodeHexString(Base64.getChars("",198/48));
	
	public static int getFragmentSize(AMFPacket onMetadataPacker) 
    {
		// For 100 bytes of metadata the total is 8+8+16+4+4+100 = 140; a null packet or null data
		// adds nothing to the 40 fixed bytes.
		int size=8;
    	
    	size += 8;
    	//guid
    	size += 16;
    	//version,flags
    	size += 4;
    	///data size
    	size+=4;
    	
    	if(onMetadataPacker!=null && onMetadataPacker.getData()!=null)
    	{
    		size+=onMetadataPacker.getData().length;
    	}
    	
        return size;
    }
	
	public static int writeAtomUUIDMetadataInfo(byte[] buffer, int offset, MP4FragmentWriterContext writerContext,AMFPacket onMetadataPacker)
	{
		offset = startAtom(buffer, offset, writerContext);
	    int atomPosition = offset;

		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, buffer, offset, METADATA_INFO_GUID_BYTES.length);
		offset += METADATA_INFO_GUID_BYTES.length;
	    
		// Version byte 1, followed by three zero flag bytes.
		buffer[offset++] = 1;

	    // flags
	    BufferUtils.intToByteArray(0, buffer, offset, 3);
	    offset += 3;
	    
	    int metaLength=0;
	    byte[] metaData=null;
	    
	    if(onMetadataPacker!=null)
	    {
	    	metaData=onMetadataPacker.getData();
	    	if(metaData!=null)
	    		metaLength=metaData.length;
	    	
	    }
		
	    //data length
	    BufferUtils.intToByteArray(metaLength, buffer, offset, 4);
	    offset += 4;
	    
	    // With no data, only the zero length field is written and the atom ends there.
	    if(metaLength>0 && metaData!=null)
	    {
	    	System.arraycopy(metaData, 0, buffer, offset, metaLength);
			offset += metaLength;
	    }
	    	    
	    // stopAtom gets atomPosition, the offset right after startAtom's output, so it can close
	    // the atom that startAtom began.
	    stopAtom(buffer, offset, writerContext,Base64.getChars("",641/158), atomPosition);

	    return offset;
	}
}
