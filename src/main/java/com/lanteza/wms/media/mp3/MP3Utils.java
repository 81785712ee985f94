/*
 * Provides static helpers for MPEG audio frame headers, built on the javazoom buffered decoder.
 * decodeFirstChunkMP3 checks every byte position for a frame header and groups the valid headers
 * by their fixed header bits. It then counts, in each group, how often one header is followed by
 * another exactly one frame length plus 4 bytes later, and returns an offset from the group with
 * the most such links. mp3FrameToWaveFormatEX packs the channel count and sample rate decoded from
 * one header into an 18-byte block. getLayer and layerToObjectType read and map the layer field.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	public static final int OBJECTTYPE_MPEG1_LAYER1 = 0x20;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 0x21;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 0x22;
	
	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";

	/**
	 * Headers whose computed frame size is above this limit are rejected as false sync matches.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	
	public static int layerToObjectType(int layer)
	{
    	// Any layer outside 1 to 3, including the -1 returned by getLayer for short input, maps to
    	// the layer-3 type.
    	int objectType=OBJECTTYPE_MPEG1_LAYER3;
    	switch (layer)
    	{
    		case 1:
    			objectType=OBJECTTYPE_MPEG1_LAYER1;
    			break;
    		case 2:
    			objectType=OBJECTTYPE_MPEG1_LAYER2;
    			break;
    		case 3:
    			objectType=OBJECTTYPE_MPEG1_LAYER3;
    			break;
    	}
    	return objectType;
	}

	/**
	 * The returned offset is relative to ofs, and it is -1 when no group has a linked pair of
	 * frames; bytesRead only appears in the debug log.
	 */
	public static int decodeFirstChunkMP3(byte[] buf, int ofs, long len, int bytesRead)
	{
		int mp3FirstChunkOffset = -1;
		
        byte[] tempBuf=new byte[4];
        MP3HeaderData mp3Decoder = new MP3HeaderData();        
                
        // Records one group of headers: its first offset, every accepted offset with its frame
        // size, the number of linked frames, and the first linked offset.
        class FrameInfo
        {
        	public int count = 0;
        	public int offset = 0;
        	public int offsetGood = -1;
        	public List offsets = new ArrayList();
        	public Map offsetMap = new HashMap();
        	public List framesizes = new ArrayList();
        	public String info = null;
        	
        	public FrameInfo(int offset)
        	{
        		this.offset = offset;
        	}
        	
        	public void addFrame(int offset, int framesize)
        	{
        		Integer iOfs=new Integer(offset);
        		this.offsets.add(iOfs);
        		// The map stores each offset as both key and value, and the linking pass looks up
        		// offsets in it.
        		this.offsetMap.put(iOfs, iOfs);
        		this.framesizes.add(new Integer(framesize));
        	}
        }
        Map<String, FrameInfo> mapFrameSets = new HashMap<String, FrameInfo>();
        FrameInfo goodFrameInfo = null;
        int framesMax = 0;
        
        // With len of 4 or less the loop never runs, so the method returns -1.
        for(int i=0;i<len-4;i++)
        {
        	System.arraycopy(buf, i+ofs, tempBuf, 0, 4);
        	int syncWord=MP3BufferedDecoder.syncHeader((byte)0, tempBuf, mp3Decoder);
        	if(syncWord!=0)
        	{
        		MP3BufferedDecoder.decodeHeader(syncWord, 0, mp3Decoder);
        		int lengthInBytes = MP3BufferedDecoder.calculateFrameSize(mp3Decoder);
        		int samples_per_frame=MP3BufferedDecoder.samples_per_frame(mp3Decoder);
        		int bitratek = mp3Decoder.bitrate_instant();
        		if (lengthInBytes>0 && lengthInBytes<=LARGEST_FRAMESIZE && bitratek >0 && samples_per_frame>0)
        		{
        			// group frames by the header bits that stay constant within a stream
        			String fsmapid=Integer.toHexString(syncWord&~0x7f3ff);
        			FrameInfo frameInfo=null;
        			if (mapFrameSets.containsKey(fsmapid))
        			{
        				frameInfo=mapFrameSets.get(fsmapid);
        			}
        			else
        			{
	        			// The group's fallback offset and its log text come from the first header
	        			// found with these fixed bits.
	        			frameInfo = new FrameInfo(i);
	        			frameInfo.info = FileChunk.toString(0x1d-0x34, "") + lengthInBytes + Base64.getChars("",0x2d*0x31) + samples_per_frame + FileChunk.toString(-0x35-0x16, "") + bitratek;
        				mapFrameSets.put(fsmapid, frameInfo);
        			}
        			if (frameInfo != null)
        			{
        				frameInfo.addFrame(i, lengthInBytes);
            		}        			
        		}
        	}
        }
        
        Iterator<String> frameSetKeyIterator = mapFrameSets.keySet().iterator();
        while(frameSetKeyIterator.hasNext())
        {
        	FrameInfo frameInfo = mapFrameSets.get(frameSetKeyIterator.next());
        	// For a frame at 100 with size 417, this looks for another header of the same group at
        	// 521; each hit adds 1 to count, and the first hit sets offsetGood.
        	for(int i=0;i< (frameInfo.offsets.size()-1);i++)
        	{
        		int currentOffset = (Integer)frameInfo.offsets.get(i);
        		int currentFrameSize = (Integer)frameInfo.framesizes.get(i);
        		
        		Integer nextFrameOffset = new Integer(currentOffset + currentFrameSize + 4);
        		if (frameInfo.offsetMap.containsValue(nextFrameOffset))
        		{
        			frameInfo.count += 1;
        			if (frameInfo.offsetGood == -1)
        				frameInfo.offsetGood = currentOffset;
        		}
        	}
        }

        FrameInfo bestFrameInfo = goodFrameInfo;
        if (bestFrameInfo == null)
        {
        	frameSetKeyIterator = mapFrameSets.keySet().iterator();
        	while(frameSetKeyIterator.hasNext())
        	{
        		FrameInfo frameInfo = mapFrameSets.get(frameSetKeyIterator.next());
	        	// The comparison is strict and framesMax starts at 0, so a group with no links is
	        	// never chosen. Among tied groups the first in HashMap iteration order wins.
	        	if (frameInfo.count > framesMax)
	        	{
	        		bestFrameInfo = frameInfo;
	        		framesMax = frameInfo.count;
	        	}	        	
        	}
        }
        if (bestFrameInfo != null)
        {
            mp3FirstChunkOffset = bestFrameInfo.offsetGood == -1 ? bestFrameInfo.offset : bestFrameInfo.offsetGood;
				
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.getChars("",0x1d2/0x67) + bestFrameInfo.info + FileChunk.toString(0x6c+0x77, "") + bytesRead + Base64.getChars("",0x2f-0x18) + mp3FirstChunkOffset + FileChunk.toString(0x23f, "") + bestFrameInfo.count + Base64.getChars("",0x5f) + goodFrameInfo);
        }
        
        return mp3FirstChunkOffset;
	}
	
	
	/**
	 * Returns null when no sync header is found in frameBuf. Otherwise it fills 18 bytes: the tag
	 * byte and a zero, a 2-byte channel count, a 4-byte sample rate, four zero bytes, the value 1
	 * in two bytes, then six zero bytes.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] frameBuf)
	{
		byte[] wExt = null;
		
		int syncWord=0;
        MP3HeaderData mp3Decoder = new MP3HeaderData();        
    	syncWord=MP3BufferedDecoder.syncHeader((byte)0, frameBuf, mp3Decoder);
    	if(syncWord!=0)
    	{
    		wExt=new byte[18];
    		MP3BufferedDecoder.decodeHeader(syncWord, 0, mp3Decoder);
    		
    		int index = 0;
    		// The tag byte is 'P' for layers 1 and 2, and 'U' for layer 3.
    		wExt[index+0] = (byte)(mp3Decoder.h_layer<3 ? 'P' : 'U');
    		wExt[index+1] = 0x00;
    		index+=2;
    		
    		int sampleRate = MP3BufferedDecoder.frequency(mp3Decoder);
    		MP3BufferedDecoder.samples_per_frame(mp3Decoder);

    		int channels = 2;
    		// Only mode 3 gives one channel; every other mode value, listed or not, leaves the
    		// count at 2.
    		switch (mp3Decoder.h_mode)
    		{
			case 0:
				channels = 2;
				break;
			case 1:
				channels = 2;
				break;
			case 2:
				channels = 2;
				break;
			case 3:
				channels = 1;
				break;
    		}

    		BufferUtils.intToByteArray(channels, wExt, index, 2, true);
    		index+=2;
    		BufferUtils.intToByteArray(sampleRate, wExt, index, 4, true);
    		index+=4;

    		int bitsPerSample = 0;
    		BufferUtils.intToByteArray(bitsPerSample, wExt, index, 4, true);
    		index+=4;
    		
    		wExt[index+0] = 0x01;
    		wExt[index+1] = 0x00;
    		index+=2;
    		wExt[index+0] = 0x00;
    		wExt[index+1] = 0x00;
    		index+=2;

    		BufferUtils.intToByteArray(0, wExt, index, 2, true);
    		index+=2;
    		
    	}
    	
    	return wExt;
	}
	
	public static int getLayer(byte[] buf, int ofs, int len)
	{
		int layer = -1;
		if (len>=2)
		{
			// The layer is read from bits 1 and 2 of the second header byte. For byte 0xFB, (0xFB
			// >> 1) & 3 is 1, so the layer is 3; a bit value of 0 gives 4.
			layer = 4-((buf[ofs+1] >> 1) & 3);
		}
		
		return layer;
	}
}
