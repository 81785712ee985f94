/*
 * Builds 188-byte MPEG transport stream packets in a buffer the caller owns, writing from offset
 * to offset+187, so at least 188 bytes must be free there. PAT and PCR packets start from
 * templates; PMT packets are written byte by byte, then section_length is patched in and a CRC32
 * of the section is added. Every builder merges the continuity counter into the low 4 bits of
 * header byte 3 and pads the rest with fillBlock. Codec ids are mapped to the stream_type
 * constants that the PMT builders write.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

public class TransportStreamUtils
{
	/**
	 * Matches the literal 188 that the fill methods use for padding.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Both unknown types are 0, the same value the PMT builders treat as "no stream entry".
	 */
	public static final int STREAM_TYPE_VIDEO_UNKNOWN = 0;
	public static final int STREAM_TYPE_AUDIO_UNKNOWN = 0;
	public static final int STREAM_TYPE_VIDEO_MPEG1 = 0x01;
	public static final int STREAM_TYPE_VIDEO_MPEG2 = 0x02;
	public static final int STREAM_TYPE_AUDIO_MPEG1 = 0x03;
	public static final int STREAM_TYPE_AUDIO_MPEG2 = 0x04;
	public static final int STREAM_TYPE_PRIVATE_SECTION = 0x05;
	public static final int STREAM_TYPE_PRIVATE_DATA = 0x06;
	public static final int STREAM_TYPE_AUDIO_AAC = 0x0F;
	public static final int STREAM_TYPE_AUDIO_HEAAC = 0x11;
	public static final int STREAM_TYPE_VIDEO_MPEG4 = 0x10;
	public static final int STREAM_TYPE_VIDEO_H264 = 0x1B;
	public static final int STREAM_TYPE_AUDIO_AC3 = 0x81;
	public static final int STREAM_TYPE_AUDIO_DTS = 0x8A;
	
    /**
     * Only codec 7 is mapped, to H.264; any other codec gives 0.
     */
    public static int videoCodecToStreamType(int codec)
    {
    	int streamType = STREAM_TYPE_VIDEO_UNKNOWN;
    	switch (codec)
    	{
    		case 7:
    			streamType = STREAM_TYPE_VIDEO_H264;
    			break;
    	}
    	
    	return streamType;
    }
    
    /**
     * Passes -1 as the object type; the two-argument form chooses by codec alone.
     */
    public static int audioCodecToStreamType(int codec)
    {
    	return audioCodecToStreamType(codec, -1);
    }
    
    /**
     * objectType is not read. Codec 2 maps to MPEG-2 audio, codec 10 to AAC, and anything else to
     * 0.
     */
    public static int audioCodecToStreamType(int codec, int objectType)
    {
    	int streamType = STREAM_TYPE_AUDIO_UNKNOWN;
    	switch (codec)
    	{
    		case 2:
    			streamType = STREAM_TYPE_AUDIO_MPEG2;
    			break;
    		case 10:
    			streamType = STREAM_TYPE_AUDIO_AAC;
    			break;
    	}
    	    	
    	return streamType;
    }

    /**
     * Copies length bytes from the start of RTPMPEGTSFill.FILL, so FILL must be at least that long
     * (up to 188).
     */
    public static void fillBlock(byte[] buffer, int offset, int length)
    {
    	System.arraycopy(RTPMPEGTSFill.FILL, 0, buffer, offset, length);
    }
    
    public static void fillPCR(byte[] buffer, int offset, long cc, boolean initial_packet, long pcrInMs)
    {
        byte packet[] = { };
        int i=0;

        System.arraycopy(packet, 0, buffer, offset+i, packet.length);

        buffer[i+offset+3]&=~0xF;
		buffer[i+offset+3]|=(cc&0xF);

        if (initial_packet)
			buffer[i+offset+5] |=0xFFFFFF80;  // discontinuity on initial packet

        // PCR base in 90 kHz units
        byte[] timeBuf = BufferUtils.longToByteArray(pcrInMs*90L<<7);
        
        i=6;	          
        // Five PCR bytes start at offset+6: timeBuf[3] to timeBuf[6] fill bytes 6 to 9. The last
        // byte is the top bit of timeBuf[7] plus 126 (binary 1111110), giving six set reserved
        // bits and a zero extension high bit. For example, 2 ms gives 180 ticks, shifted to 23040.
        buffer[i+offset+4]=(byte)((timeBuf[7] & 0x80)+126);
		  
		buffer[i+offset+3]=(byte)(timeBuf[6] & 0x000000FF);
		buffer[i+offset+2]=(byte)(timeBuf[5] & 0x000000FF);
		buffer[i+offset+1]=(byte)(timeBuf[4] & 0x000000FF);
		buffer[i+offset+0]=(byte)(timeBuf[3] & 0x000000FF);
       
		int nOffset = packet.length;
		fillBlock(buffer, offset+nOffset,188-nOffset);       
    }
    
    public static void fillPATWrong(byte[] buffer, int offset, long cc, int addPmt, int pmtPid)
    {
        int nChecksum = 0;
        int i=0;
        byte[] packet;
    
        // addPmt chooses which of two hex templates is decoded into the packet.
        if (addPmt == 0)
        	packet = BufferUtils.decodeHexString(Base64.getChars("", 63+56));
        else
        	packet = BufferUtils.decodeHexString(FileChunk.toString(9*27, ""));

        buffer[i+offset]='G';
        i++;

        System.arraycopy(packet, 0, buffer, offset, packet.length);
        buffer[i+offset+3]&=~0xF;
		buffer[i+offset+3]|=(cc&0xF);

        int nOffset = packet.length;
            
        fillBlock(buffer, nOffset+offset, 188 - nOffset);
    }

    public static void fillPAT(byte[] buffer, int offset, long cc)
    {
        int nChecksum = 0;
        int i=0;
    
        // The whole PAT comes from one decoded hex template, so only the counter changes between
        // calls.
        byte[] packet = BufferUtils.decodeHexString(Base64.getChars("", -41 - 55));
    
        System.arraycopy(packet, 0, buffer, i+offset, packet.length);
        // add continuity counter
        buffer[i+offset+3]&=~0xF;
		// The counter wraps modulo 16, so callers may pass a count that keeps growing: cc 18
		// stores 2.
		buffer[i+offset+3]|=(cc&0xF);

        int nOffset=packet.length;
        fillBlock(buffer,nOffset+offset,188 - nOffset);
    }

    /**
     * This form passes the caller's audio2 as the video stream type and audio1 as the audio stream
     * type, and -1 as the ID3 PID, so no ID3 descriptor is written.
     */
    public static void fillPMT(byte[] buffer, int offset, long cc, int video, int audio3, int audio2, int audio1)
    {
    	fillPMT(buffer, offset, cc, video, audio3, -1, audio2, audio1);
    }
    
    // video and audio3 are the elementary PIDs, audio2 the ID3 PID (if > 0),
    // audio1 and pcrPid the stream types written for the video and audio PIDs
    public static void fillPMT(byte[] buffer, int offset, long cc, int video, int audio3, int audio2, int audio1, int pcrPid)
    {
    	int pos = 0;
    	int sectionLenPtr = 0;

        buffer[offset+pos]=(byte)0x47;                 	// sync byte (8)
        pos++;

        // The PMT PID is fixed at 0x0FFF. Since >> binds tighter than &, this byte is 0x4F and the
        // next is 0xFF.
        buffer[offset+pos]=(byte)(0x40|((0x1F & 0x0FFF>>8))); // payload_unit_start (1), pid (5)
        pos++;
        
        buffer[offset+pos]=(byte)(0x00FF & 0x0FFF);  	// pid (8)
        pos++;

        buffer[offset+pos] = (byte)(0x10|(cc&0xF)); 	// adaptation_field_control (2), continuity_count (4)
        pos++;

        buffer[offset+pos]=0x00;                		// pointer to start of table
        pos++;

        buffer[offset+pos]=0x02;                    	// table_id (8)
        pos++;

        buffer[offset+pos]=(byte)(0xB0|0x00);          // section_syntax_indicator (1), zero (1), reserved (2), section_length (12)
        pos++;
        
        buffer[offset+pos]=0x00;                       // section_length, added below
        pos++;
        // sectionLenPtr marks the first byte that section_length counts. The length byte just
        // before it is filled in once the section is complete.
        sectionLenPtr = pos;

        buffer[offset+pos]=0x00;                		// program_number (16)
        pos++;

        buffer[offset+pos]=0x01;
        pos++;
        
        buffer[offset+pos]=(byte)(0xC0|0x00|0x01);     // reserved (2), version_number (5), current_next_indicator (1) 
        pos++;

        buffer[offset+pos]=0x00;
        pos++;

        buffer[offset+pos]=0x00;
        pos++;

        // the pcr is on the video PID unless no video stream type is given
        int pcrStream = video;
        // audio1 is the video stream type here, so a value of 0 moves the PCR to the audio PID in
        // audio3.
        if (audio1 == 0)
        	pcrStream = audio3;
 		
		// PIDs must fit in 13 bits; a larger value would carry into the reserved bits set by 0xE0.
		buffer[offset+pos]=(byte)(0xE0+(pcrStream>>8));  	// pcr_pid
		pos++;
        buffer[offset+pos]=(byte)(0x00FF&pcrStream);
        pos++;
        
        // 17 is the metadata pointer descriptor's 2-byte header plus its 15-byte body (0x0F).
        int info_len = (audio2 > 0) ? 17 : 0;
       	buffer[offset+pos]=(byte)(0xf0|(0x0F&(info_len>>8)));		// program_info_length (12)
       	pos++;
       	
		buffer[offset+pos]=(byte)(0x00FF&info_len);
		pos++;

		if (audio2 > 0) {
			// metadata pointer descriptor
			buffer[offset+pos] = 0x25;
			pos++;
			buffer[offset+pos] = 0x0F;
			pos++;
			buffer[offset+pos] = (byte)0xFF;
			pos++;
			buffer[offset+pos] = (byte)0xFF;
			pos++;
			buffer[offset+pos] = 'I';
			pos++;
			buffer[offset+pos] = 'D';
			pos++;
			buffer[offset+pos] = '3';
			pos++;
			buffer[offset+pos] = ' ';
			pos++;
			buffer[offset+pos] = (byte)0xFF;
			pos++;
			buffer[offset+pos] = 'I';
			pos++;
			buffer[offset+pos] = 'D';
			pos++;
			buffer[offset+pos] = '3';
			pos++;
			buffer[offset+pos] = ' ';
			pos++;
			buffer[offset+pos] = 0x00;
			pos++;
			buffer[offset+pos] = 0x1F;
			pos++;
			buffer[offset+pos] = 0x00;
			pos++;
			buffer[offset+pos] = 0x01;
			pos++;

			// ID3 elementary stream
			buffer[offset+pos] = 0x15; // stream_type (8) metadata
			pos++;
			buffer[offset+pos] = (byte)(0xE0+(audio2>>8)); // reserved (3), elementaryPID (13)
			pos++;
			buffer[offset+pos] = (byte)(0x00FF&audio2);
			pos++;
			buffer[offset+pos] = (byte)0xF0; // reserved (4), ES_info_length (12)
			pos++;
			// ES_info_length 15 covers the following descriptor: a 2-byte header plus a 13-byte
			// body (0x0D).
			buffer[offset+pos] = 0x0F;
			pos++;

			// ID3 descriptor
			buffer[offset+pos] = 0x26;
			pos++;
			buffer[offset+pos] = 0x0D;
			pos++;
			buffer[offset+pos] = (byte)0xFF;
			pos++;
			buffer[offset+pos] = (byte)0xFF;
			pos++;
			buffer[offset+pos] = 'I';
			pos++;
			buffer[offset+pos] = 'D';
			pos++;
			buffer[offset+pos] = '3';
			pos++;
			buffer[offset+pos] = ' ';
			pos++;
			buffer[offset+pos] = (byte)0xFF;
			pos++;
			buffer[offset+pos] = 'I';
			pos++;
			buffer[offset+pos] = 'D';
			pos++;
			buffer[offset+pos] = '3';
			pos++;
			buffer[offset+pos] = ' ';
			pos++;
			buffer[offset+pos] = 0x00;
			pos++;
			buffer[offset+pos] = 0x0F;
			pos++;
		}
		
      	// Writes the video entry only when its stream type is non-zero, which is why the unknown
      	// codec mappings return 0.
      	if (audio1 != 0)
      	{
      		buffer[offset+pos]=(byte)audio1; 			// stream_type (8)
      		pos++;

            buffer[offset+pos]=(byte)(0xE0+(video>>8));  // reserved (3), elementaryPID (13)
            pos++;

            buffer[offset+pos]=(byte)((0x00FF & video));
            pos++;
	         
            buffer[offset+pos]=(byte)(0xF0|(0x0F&0));  // reserved (4), ES_info_length (12)
            pos++;
	         
            buffer[offset+pos]=0;
            pos++;
      	}
         
      	// pcrPid holds the audio stream type; 0 leaves out the audio entry.
      	if (pcrPid != 0)
      	{
            buffer[offset+pos]=(byte)pcrPid; 			// stream_type (8) audio
            pos++;

            buffer[offset+pos]=(byte)(0xE0+(audio3>>8));  // reserved (3), elementaryPID (13)
            pos++;

            buffer[offset+pos]=(byte)((0x00FF & audio3));
            pos++;
	         
            buffer[offset+pos]=(byte)(0xF0|(0x0F&0));  // reserved (4), ES_info_length (12)
            pos++;
        	 	
            buffer[offset+pos]=0;
            pos++;
      	}

        // set the section_length
		int section_len = (pos-sectionLenPtr)+4; // add the CRC length;
		// Only the low length byte is changed, which holds because the byte before it carries no
		// length bits and every layout here stays under 256.
		buffer[offset+sectionLenPtr-1]+=section_len;
		
		// Starts at table_id and covers section_len - 1 bytes, which is table_id, the two length
		// bytes and everything before the CRC. For the 23-byte example that is 22 bytes.
		int crc = BufferUtils.doCRC32(-1, buffer, offset+5, section_len-1);
        int i;
        // Stores the CRC starting with its lowest-order byte, shifting right after each one.
        for(i=0; i<4; i++)
        {
        	buffer[offset+pos]=(byte)(crc&0xff); // crc
            pos++;
		    crc>>=8;
        }
        int nOffset = pos;
             
        fillBlock(buffer, nOffset+offset, 188 - nOffset);	// fill the rest of the packet
   }

    /**
     * Same PMT layout without ID3 descriptors. audio2 is the video stream type, audio1 the audio
     * stream type, and video and audio3 the PIDs.
     */
    public static void fillPMT2(byte[] buffer, int offset, long cc, int video, int audio3, int audio2, int audio1)
    {
    	int pos = 0;
    	int sectionLenPtr = 0;

        buffer[offset+pos]=(byte)0x47;                 	// sync byte (8)
        pos++;

        buffer[offset+pos]=(byte)(0x40|((0x1F & 0x0FFF>>8))); // payload_unit_start (1), pid (5)
        pos++;
        
        buffer[offset+pos]=(byte)(0x00FF & 0x0FFF);  	// pid (8)
        pos++;

        buffer[offset+pos] = (byte)(0x10|(cc&0xF)); 	// adaptation_field_control (2), continuity_count (4)
        pos++;

        buffer[offset+pos]=0x00;                		// pointer to start of table
        pos++;

        buffer[offset+pos]=0x02;                    	// table_id (8)
        pos++;

        buffer[offset+pos]=(byte)(0xB0|0x00);          // section_syntax_indicator (1), zero (1), reserved (2), section_length (12)
        pos++;
        
        buffer[offset+pos]=0x00;                       // section_length, added below
        pos++;
        sectionLenPtr = pos;

        buffer[offset+pos]=0x00;                		// program_number (16)
        pos++;

        buffer[offset+pos]=0x01;
        pos++;
        
        buffer[offset+pos]=(byte)(0xC0|0x00|0x01);     // reserved (2), version_number (5), current_next_indicator (1) 
        pos++;

        buffer[offset+pos]=0x00;
        pos++;

        buffer[offset+pos]=0x00;
        pos++;

        // the pcr is on the video PID unless no video stream type is given
        int pcrStream = video;
        // A zero video stream type moves the PCR to the audio PID, the same rule fillPMT applies
        // to audio1.
        if (audio2 == 0)
        	pcrStream = audio3;
 		
		buffer[offset+pos]=(byte)(0xE0+(pcrStream>>8));  	// pcr_pid
		pos++;
        buffer[offset+pos]=(byte)(0x00FF&pcrStream);
        pos++;
        
        int info_len = 0;
       	buffer[offset+pos]=(byte)(0xf0|(0x0F&(info_len>>8)));		// program_info_length (12)
       	pos++;
       	
		buffer[offset+pos]=(byte)(0x00FF&info_len);
		pos++;

      	if (audio2 != 0)
      	{
            buffer[offset+pos]=(byte)audio2; 			// stream_type (8)
            pos++;

            buffer[offset+pos]=(byte)(0xE0+(video>>8));  // reserved (3), elementaryPID (13)
            pos++;

            buffer[offset+pos]=(byte)((0x00FF & video));
            pos++;
	         
            buffer[offset+pos]=(byte)(0xF0|(0x0F&0));  // reserved (4), ES_info_length (12)
            pos++;
        	 	
            buffer[offset+pos]=0;
            pos++;
      	}

      	if (audio1 != 0)
      	{
            buffer[offset+pos]=(byte)audio1; 			// stream_type (8) audio
            pos++;

            buffer[offset+pos]=(byte)(0xE0+(audio3>>8));  // reserved (3), elementaryPID (13)
            pos++;

            buffer[offset+pos]=(byte)((0x00FF & audio3));
            pos++;
	         
            buffer[offset+pos]=(byte)(0xF0|(0x0F&0));  // reserved (4), ES_info_length (12)
            pos++;
        	 	
            buffer[offset+pos]=0;
            pos++;
      	}
        
		// With both entries, pos is 27 and the length is 23; with only one, it is 18.
		int section_len = (pos-sectionLenPtr)+4; // add the CRC length;
		buffer[offset+sectionLenPtr-1]+=section_len;
		
		int crc = BufferUtils.doCRC32(-1, buffer, offset+5, section_len-1);
        int i;
        for(i=0; i<4; i++)
        {
        	buffer[offset+pos]=(byte)(crc&0xff); // crc
            pos++;
		    crc>>=8;
        }
        int nOffset = pos;
             
        fillBlock(buffer, nOffset+offset, 188 - nOffset);	// fill the rest of the packet
   }

}
