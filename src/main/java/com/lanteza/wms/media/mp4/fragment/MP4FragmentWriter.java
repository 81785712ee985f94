package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static constants and static methods, so nothing is shared between calls except the
 * constant GUID byte arrays.
 */
public class MP4FragmentWriter
{
	/**
	 * GUID copied by writeAtomPlayReadyTrackUUID right after the box header; getPlayReadySize
	 * counts 16 bytes for it.
	 */
	public static final byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.toString(13*41, "")); 

	public static final String DURATION_GUID = "";
	/**
	 * GUID bytes decoded once from a hex string at class load; the uuid size formulas count
	 * GUIDESIZE bytes for each GUID.
	 */
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(Base64.getChars("", 897/166));
	
	/**
	 * Offsets measured from the first payload byte, just after the 8-byte header, of the box
	 * written by writeAtomUUIDDuration: a 16-byte GUID plus 4 bytes of version and flags put the
	 * start timecode at 20 and the duration at 20 + 8 = 28.
	 */
	public static final int DURATION_BUFFER_OFFSET_TO_START = 20;
	public static final int DURATION_BUFFER_OFFSET_TO_DURATION = 28;
	
	public static final String READ_AHEAD_GUID = "";
	/**
	 * GUID copied at the start of the payload by writeAtomUUIDReadAhead.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.toString(48+33, ""));
	
	/**
	 * Field widths shared by all size formulas: every box header is a 4-byte size plus a 4-byte
	 * type, and full boxes add 1 version byte and 3 flag bytes.
	 */
	public static final int ATOMHEADERSIZE = 8;
	public static final int VERSIONFLAGSSIZE = 4;
	public static final int GUIDESIZE = 16;
	
	/**
	 * Bit values tested against MediaWriter.trunFlags by getTRUNSize and writeAtomTRUNDASH; each
	 * set bit adds one optional 4-byte field, either once per box or once per sample.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = 1;
	public static final int MP4_TRUN_FIRST_FLAGS = 4;
	public static final int MP4_TRUN_SAMPLE_DURATION = 256;
	public static final int MP4_TRUN_SAMPLE_SIZE = 512;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 1024;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 2048;
	
	/**
	 * Sums getSize() over every queued packet, giving the mdat payload length; an empty packet
	 * list gives 0.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia writerMedia)
	{
		int mediaSize = 0;
		
		List<IMP4MediaPacket> packetBuffer = writerMedia.packets;
		for(int i=0;i<packetBuffer.size();i++)
		{
			IMP4MediaPacket packet = packetBuffer.get(i);
			mediaSize += packet.getSize();
		}
		return mediaSize;
	}

	/**
	 * Same as the two-argument form with the mdat payload included.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia writerMedia)
	{
		return getFragmentSize(writerMedia, true);
	}
	
	/**
	 * Returns the size of a single-track moof plus mdat in the fixed layout written by
	 * writeAtomMFHD, writeAtomTFHD, writeAtomTRUN and writeAtomSDTP. Example with 3 packets of
	 * 1000 bytes, no uuid and no PlayReady data: 8 + 16 + 8 + 16 + (16 + 36) + (12 + 3) + 8 + 3000
	 * = 3123. When includeMediaSize is false only the 8-byte mdat header is counted, not its
	 * payload.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia writerMedia, boolean includeMediaSize)
	{
		int fragmentSize = 0;
		int packetCount = writerMedia.packets.size();

		int mediaSize = 0;
		
		if (includeMediaSize)
		{
			List<IMP4MediaPacket> packetBuffer = writerMedia.packets;
			for(int i=0;i<packetBuffer.size();i++)
			{
				IMP4MediaPacket packet = packetBuffer.get(i);
				mediaSize += packet.getSize();
			}
		}

		// moof
		fragmentSize += ATOMHEADERSIZE;
			// mfhd
			fragmentSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;
		
		// traf
		fragmentSize += ATOMHEADERSIZE;
			// tfhd
			fragmentSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;
			// trun
			fragmentSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE+4+(packetCount*12);	// header, version/flags, sample count + (duration, size, time offset) per sample
			// sdtp
			fragmentSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE+packetCount;	// one byte per sample

		// uuid
		if (writerMedia.writeUUID)
		{
			// Duration uuid: header, GUID, version/flags, then 8-byte start time and 8-byte
			// duration, 44 bytes in total, matching writeAtomUUIDDuration.
			fragmentSize += (ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8);	// duration uuid
			// Read-ahead uuid: 29 fixed bytes including a 1-byte entry count, plus 16 bytes (start
			// and duration, 8 each) per entry, hence the shift by 4; with 2 entries that is 29 +
			// 32 = 61.
			fragmentSize += (ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (writerMedia.readAheadDurations.length<<4));	// read-ahead uuid
		}
		
		// Adds nothing when playReadySampleData is null.
		fragmentSize += getPlayReadySize(writerMedia.playReadySampleData);
		
		// mdat
		fragmentSize += (ATOMHEADERSIZE + mediaSize);
		
		return fragmentSize;
	}

	/**
	 * Returns the byte count of an init file made of ftyp and a moov holding mvhd, iods, mvex with
	 * one trex per track, and one trak per track with empty sample tables. At least one of audio
	 * or video must be non-null; the ftyp, mvhd and iods sizes come from the video media when
	 * present, otherwise from audio.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia audio, MP4FragmentWriterMedia video)
	{
		int initFileSize = 0;
		
		MP4FragmentWriterMedia writerMedia = video;
		if (writerMedia == null)
			writerMedia = audio;
		
		// Tracks are listed video first, then audio, so both loops below follow the same order a
		// writer would use.
		List<MP4FragmentWriterMedia> writerMedias = new ArrayList<MP4FragmentWriterMedia>();
		if (video != null)
			writerMedias.add(video);
		if (audio != null)
			writerMedias.add(audio);
		
		// ftyp
		initFileSize += getFTYPSize(writerMedia);
	
		// moov
		initFileSize += ATOMHEADERSIZE;
			// mvhd
			initFileSize += getMVHDSize(writerMedia);
			// iods
			initFileSize += getIODSSize(writerMedia);
			// mvex
			initFileSize += ATOMHEADERSIZE;
			// One 32-byte trex per present track inside mvex.
			for(MP4FragmentWriterMedia wm : writerMedias)
			{
				// trex
				initFileSize += getTREXSize(wm);
			}
			
			// Each trak adds its nested container headers (trak, mdia, minf, dinf, stbl) as bare
			// 8-byte headers, plus the sizes of the leaf boxes inside them.
			for(MP4FragmentWriterMedia wm : writerMedias)
			{
				// trak
				initFileSize += ATOMHEADERSIZE;
					// tkhd
					initFileSize += getTKHDSize(wm);
					// mdia
					initFileSize += ATOMHEADERSIZE;
						// mdhd
						initFileSize += getMDHDSize(wm);
						// hdlr
						initFileSize += getHDLRSize(wm);
						// minf
						initFileSize += ATOMHEADERSIZE;
							// vmhd,smhd
							initFileSize += getVMHDSMHDSize(wm);
							// dinf
							initFileSize += ATOMHEADERSIZE;
								// dref
								initFileSize += getDREFSize(wm);
							// stbl
							initFileSize += ATOMHEADERSIZE;
								// stsd
								initFileSize += getSTSDSize(wm);
								// stts
								initFileSize += getSTTSEmpty(wm);
								// stsc
								initFileSize += getSTSCEmpty(wm);
								// stsz
								initFileSize += getSTSZEmpty(wm);
								// stco
								initFileSize += getSTCOEmpty(wm);
			}

		return initFileSize;
	}

	/**
	 * Size of the segment prefix: styp followed by a single-reference sidx, which is always 44
	 * bytes.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia mediaAudio, MP4FragmentWriterMedia mediaVideo)
	{
		int fragmentHeaderSize = 0;
		
		// styp
		fragmentHeaderSize += getSTYPSize(mediaAudio, mediaVideo);
		
		// sidx
		fragmentHeaderSize += getSIDXSize(mediaAudio, mediaVideo);
		
		return fragmentHeaderSize;
	}

	/**
	 * Size of a moof with a traf for each non-null track (audio first, then video), plus the
	 * 8-byte mdat header. Media payload bytes are not included. Each traf counts tfhd, tfdt, a
	 * trun sized from that track's trunFlags, the optional uuid pair and any PlayReady box.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia mediaAudio, MP4FragmentWriterMedia mediaVideo)
	{
		int moofHeaderSize = 0;
		
		// moof
		moofHeaderSize += ATOMHEADERSIZE;
			// mfhd
			moofHeaderSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;

		// Fixed two-pass loop: index 0 takes the audio media, index 1 the video media.
		for (int i = 0; i < 2; i++)
		{
			MP4FragmentWriterMedia mediaWriter = null;

			switch (i)
			{
				case 0:
					mediaWriter = mediaAudio;
					break;
				case 1:
					mediaWriter = mediaVideo;
					break;
			}

			// An absent track contributes no traf at all.
			if (mediaWriter == null)
				continue;

			// traf
			moofHeaderSize += ATOMHEADERSIZE;
				// tfhd
				moofHeaderSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;
				// tfdt
				moofHeaderSize += getTFDTSize(mediaWriter);
				// trun
				moofHeaderSize += getTRUNSize(mediaWriter);
				
				// uuid
				if (mediaWriter.writeUUID)
				{
					moofHeaderSize += (ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8);	// duration uuid
					moofHeaderSize += (ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (mediaWriter.readAheadDurations.length<<4));	// read-ahead uuid
				}
				
				moofHeaderSize += getPlayReadySize(mediaWriter.playReadySampleData);
		}

		// mdat-header
		moofHeaderSize += ATOMHEADERSIZE;

		return moofHeaderSize;
	}

	/**
	 * Single-track form of getDashFragmentMOOFHeaderSize: moof, mfhd, one traf and the mdat
	 * header, without the media bytes. mediaWriter must be non-null because its fields are read
	 * directly.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia mediaWriter)
	{
		int mediaHeaderSize = 0;
		
		// moof
		mediaHeaderSize += ATOMHEADERSIZE;
			// mfhd
			mediaHeaderSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;
			// traf
			mediaHeaderSize += ATOMHEADERSIZE;
				// tfhd
				mediaHeaderSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;
				// tfdt
				mediaHeaderSize += getTFDTSize(mediaWriter);
				// trun
				mediaHeaderSize += getTRUNSize(mediaWriter);
				
				// uuid
				if (mediaWriter.writeUUID)
				{
					mediaHeaderSize += (ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 + 8);	// duration uuid
					mediaHeaderSize += (ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + (mediaWriter.readAheadDurations.length<<4));	// read-ahead uuid
				}
				
				mediaHeaderSize += getPlayReadySize(mediaWriter.playReadySampleData);
				
		// mdat-header
		mediaHeaderSize += ATOMHEADERSIZE;

		return mediaHeaderSize;
	}

	/**
	 * Size of the box written by writeAtomPlayReadyTrackUUID: 8-byte header, 16-byte GUID, 4 bytes
	 * version/flags, optional key block, a 4-byte count and getSize() bytes of sample data.
	 * Returns 0 for null input.
	 */
	public static int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int playReadySize = 0;
		if (playReadySampleData != null)
		{
			int playReadyKeySize = 0;
			// With a key id the writer adds 3 bytes algorithm id, 1 byte IV length and a 16-byte
			// key id, 20 bytes in all.
			if (playReadySampleData.getKeyId() != null)
				playReadyKeySize = 16+(3+1);

			playReadySize += ATOMHEADERSIZE + 16 + VERSIONFLAGSSIZE + playReadyKeySize +4+playReadySampleData.getSize();
		}
		return playReadySize;
	}

	/**
	 * Skips 8 bytes for the size and type fields and returns the first payload position; nothing
	 * is written here, and stopAtom must fill the header later.
	 */
	public static int startAtom(byte[] buf, int pos, MP4FragmentWriterContext context)
	{
		return pos+8;
	}

	/**
	 * Back-fills a header: start is the payload start returned by startAtom and pos is the payload
	 * end, so the size field gets payload + 8 and the header sits 8 bytes before start. Example:
	 * start 108, pos 150 gives 42 + 8 = 50 written at 100, with the type at 104. code must yield
	 * at least 4 bytes, and only the first 4 are copied.
	 */
	public static void stopAtom(byte[] buf, int pos, MP4FragmentWriterContext context, String code, int start)
	{
		// Length of the payload alone, without the header.
		int atom_bytes = pos-start;
		int pos2 = (pos-atom_bytes)-8;
		BufferUtils.intToByteArray(atom_bytes+8, buf, pos2, 4);
		System.arraycopy(code.getBytes(), 0, buf, pos2+4, 4);
	}

	/**
	 * Variant for when the payload length is known up front: pos must be the payload start, since
	 * the header goes at pos - 8, and start is not read. The size field is set to size + 8.
	 */
	public static void stopAtom(byte[] buf, int pos, MP4FragmentWriterContext context, String code, int start, int size)
	{
		int atom_bytes = size;
		int pos2 = pos-8;
		BufferUtils.intToByteArray(atom_bytes+8, buf, pos2, 4);
		System.arraycopy(code.getBytes(), 0, buf, pos2+4, 4);
	}
	
    /**
     * Container opener: reserves the header and pushes the payload start on the context, so the
     * box's children can be written next at the returned position.
     */
    public static int writeStartMOOF(byte[] buf, int pos, MP4FragmentWriterContext context)
    {
        pos = startAtom(buf, pos, context);
        context.pushStartLoc(pos);
        return pos;
    }

    /**
     * Closes the container using the start location popped from the context, which must be the one
     * pushed by the matching start call. pos is returned unchanged because back-filling the header
     * consumes no space.
     */
    public static int writeStopMOOF(byte[] buf, int pos, MP4FragmentWriterContext context)
    {
        stopAtom(buf, pos, context, FileChunk.toString(407, ""), context.popStartLoc());
        return pos;
    }
	
    public static int writeStartMOOV(byte[] buf, int pos, MP4FragmentWriterContext context)
    {
        pos = startAtom(buf, pos, context);
        context.pushStartLoc(pos);
        return pos;
    }

    public static int writeStopMOOV(byte[] buf, int pos, MP4FragmentWriterContext context)
    {
        stopAtom(buf, pos, context, FileChunk.toString(1364/204, ""), context.popStartLoc());
        return pos;
    }
    
    public static int writeStartTRAK(byte[] buf, int pos, MP4FragmentWriterContext context)
    {
        pos = startAtom(buf, pos, context);
        context.pushStartLoc(pos);
        return pos;
    }

    public static int writeStopTRAK(byte[] buf, int pos, MP4FragmentWriterContext context)
    {
        stopAtom(buf, pos, context, FileChunk.toString(561, ""), context.popStartLoc());
        return pos;
    }
    
    /**
     * Reserves the mdat header; media bytes are written after the returned position by the caller.
     */
    public static int writeStartMDAT(byte[] buf, int pos, MP4FragmentWriterContext context)
    {
        pos = startAtom(buf, pos, context);
        context.pushStartLoc(pos);
        return pos;
    }
    
    public static int writeStopMDIA(byte[] buf, int pos, MP4FragmentWriterContext context)
    {
        stopAtom(buf, pos, context, Base64.getChars("", 912/193), context.popStartLoc());
        return pos;
    }
    
    public static int writeStartMDIA(byte[] buf, int pos, MP4FragmentWriterContext context)
    {
        pos = startAtom(buf, pos, context);
        context.pushStartLoc(pos);
        return pos;
    }

    public static int writeStopMVEX(byte[] buf, int pos, MP4FragmentWriterContext context)
    {
        stopAtom(buf, pos, context, FileChunk.toString(59*57, ""), context.popStartLoc());
        return pos;
    }
    
    public static int writeStartMVEX(byte[] buf, int pos, MP4FragmentWriterContext context)
    {
        pos = startAtom(buf, pos, context);
        context.pushStartLoc(pos);
        return pos;
    }

    public static int writeStopMINF(byte[] buf, int pos, MP4FragmentWriterContext context)
    {
        stopAtom(buf, pos, context, Base64.getChars("", 59*53), context.popStartLoc());
        return pos;
    }    
    
    public static int writeStartMINF(byte[] buf, int pos, MP4FragmentWriterContext context)
    {
        pos = startAtom(buf, pos, context);
        context.pushStartLoc(pos);
        return pos;
    }

    public static int writeStopDINF(byte[] buf, int pos, MP4FragmentWriterContext context)
    {
        stopAtom(buf, pos, context, FileChunk.toString(84-20, ""), context.popStartLoc());
        return pos;
    }
    
    public static int writeStartSTBL(byte[] buf, int pos, MP4FragmentWriterContext context)
    {
        pos = startAtom(buf, pos, context);
        context.pushStartLoc(pos);
        return pos;
    }

    public static int writeStopSTBL(byte[] buf, int pos, MP4FragmentWriterContext context)
    {
        stopAtom(buf, pos, context, FileChunk.toString(755/219, ""), context.popStartLoc());
        return pos;
    }
    
    public static int writeStartDINF(byte[] buf, int pos, MP4FragmentWriterContext context)
    {
        pos = startAtom(buf, pos, context);
        context.pushStartLoc(pos);
        return pos;
    }
    
    public static int writeStopMDAT(byte[] buf, int pos, MP4FragmentWriterContext context)
    {
        stopAtom(buf, pos, context, Base64.getChars("", 35*23), context.popStartLoc());
        return pos;
    }
    
    /**
     * Closes an mdat whose payload length is given instead of measured. Its header is placed 8
     * bytes before the pos argument, so pos here must be the payload start, not the end.
     */
    public static int writeStopMDAT(byte[] buf, int pos, MP4FragmentWriterContext context, int size)
    {
        stopAtom(buf, pos, context, Base64.getChars("", 7*55), context.popStartLoc(), size);
        return pos;
    }
    
    public static int writeStartTRAF(byte[] buf, int pos, MP4FragmentWriterContext context)
    {
        pos = startAtom(buf, pos, context);
        context.pushStartLoc(pos);
        return pos;
    }

    public static int writeStopTRAF(byte[] buf, int pos, MP4FragmentWriterContext context)
    {
        stopAtom(buf, pos, context, Base64.getChars("", 161/41), context.popStartLoc());
        return pos;
    }    

    
    
    /**
     * Uses the first media when present, otherwise the second; one must be non-null. The result is
     * 12 bytes plus the byte lengths of the brand strings, which getBytes() encodes with the
     * platform default charset.
     */
    public static int getSTYPSize(MP4FragmentWriterMedia mediaWriter1, MP4FragmentWriterMedia mediaWriter2)
    {
    	MP4FragmentWriterMedia mediaWriter = mediaWriter1;
    	if (mediaWriter == null)
    		mediaWriter = mediaWriter2;
    	
        int size = 8+4;		// styp + leadin
        size += mediaWriter.majorBrand.getBytes().length;	// major brand
        
        for(int i=0;i<mediaWriter.compatibleBrands.length;i++)
        {
        	size += mediaWriter.compatibleBrands[i].getBytes().length;
        }
        
        return size;
    }
    
    /**
     * Writes the major brand, a 4-byte version, then each compatible brand in array order, and
     * closes the box with the measured length. The brand strings should be 4 bytes each for the
     * result to follow the usual brand layout.
     */
    public static int writeAtomSTYP(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter1, MP4FragmentWriterMedia mediaWriter2)
    {
    	try
    	{
	        pos = startAtom(buf, pos, context);
	    	int startPos = pos;
	        
	    	MP4FragmentWriterMedia mediaWriter = mediaWriter1;
	    	if (mediaWriter == null)
	    		mediaWriter = mediaWriter2;
			
	        byte[] tmp = mediaWriter.majorBrand.getBytes();
	        System.arraycopy(tmp, 0, buf, pos, tmp.length);
	        pos +=tmp.length;
	        BufferUtils.intToByteArray(mediaWriter.majorBrandVersion, buf, pos, 4);
	        pos += 4;

	        for(int i=0;i<mediaWriter.compatibleBrands.length;i++)
	        {
		        tmp = mediaWriter.compatibleBrands[i].getBytes();
		        System.arraycopy(tmp, 0, buf, pos, tmp.length);
		        pos += tmp.length;
	        }
	        stopAtom(buf, pos, context, FileChunk.toString(330/60, ""), startPos);
    	}
    	catch(Exception e)
    	{
    		// Any exception only prints a message; the position reached so far is returned, so the
    		// header may be left unfilled.
    		System.out.println(Base64.getChars("", 468/152)+e.toString());
    	}
    	
    	return pos;
    }    
    
    
    
	
    /**
     * Same layout as getSTYPSize but for a single media: 8-byte header, 4-byte minor version, plus
     * the bytes of each brand string.
     */
    public static int getFTYPSize(MP4FragmentWriterMedia mediaWriter)
    {
        int size = 8+4;		// ftyp + leadin
        size += mediaWriter.majorBrand.getBytes().length;	// major brand
        
        for(int i=0;i<mediaWriter.compatibleBrands.length;i++)
        {
        	size += mediaWriter.compatibleBrands[i].getBytes().length;
        }
        
        return size;
    }

    /**
     * Same body as writeAtomSTYP for one media, closed with its own type code.
     */
    public static int writeAtomFTYP(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
    {
    	try
    	{
	        pos = startAtom(buf, pos, context);
	    	int startPos = pos;
	        
	        byte[] tmp = mediaWriter.majorBrand.getBytes();
	        System.arraycopy(tmp, 0, buf, pos, tmp.length);
	        pos +=tmp.length;
	        BufferUtils.intToByteArray(mediaWriter.majorBrandVersion, buf, pos, 4);
	        pos += 4;

	        for(int i=0;i<mediaWriter.compatibleBrands.length;i++)
	        {
		        tmp = mediaWriter.compatibleBrands[i].getBytes();
		        System.arraycopy(tmp, 0, buf, pos, tmp.length);
		        pos += tmp.length;
	        }
	        stopAtom(buf, pos, context, Base64.getChars("", 11*5), startPos);
    	}
    	catch(Exception e){
    		System.out.println(FileChunk.toString(51-(-16), "")+e.toString());
    	}
    	return pos;
    }    

    
    
    
    
    
    /**
     * Fixed 44 bytes, because writeAtomSIDX always writes version 0 with exactly one reference.
     */
    public static int getSIDXSize(MP4FragmentWriterMedia mediaWriter1, MP4FragmentWriterMedia mediaWriter2)
    {
    	int rc = 8+4;		// sidx + leadin
    		   rc += 4;		// sidx ref id
    		   rc += 4;		// timescale
    		   rc += 4;		// first timecode
    		   rc += 4;		// first offset
    		   rc += 2;		// reserved
    		   rc += 2;		// ref_count
    		   rc += 4;		// reference_type/referenced_size
    		   rc += 4;		// subsegment_duration
    		   rc += 4;		// sap info
    		   
    	return rc;
    }

    /**
     * Writes a version-0 sidx with one reference covering both tracks. mediaSize is the caller's
     * extra byte count and is added to each present media's own mediaSize field. The reference id,
     * timescale, duration and first offset come from the first media when present, otherwise the
     * second.
     */
    public static int writeAtomSIDX(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter1, MP4FragmentWriterMedia mediaWriter2, int mediaSize)
    {
    	try
    	{
	        pos = startAtom(buf, pos, context);
	    	int startPos = pos;
	        
	    	MP4FragmentWriterMedia mediaWriter = mediaWriter1;
	    	if (mediaWriter == null)
	    		mediaWriter = mediaWriter2;
			
	        buf[pos++] = 0;								// leadin - version
	        BufferUtils.intToByteArray(0, buf, pos, 3);	// leadin - flags
	        pos += 3;

	        BufferUtils.intToByteArray(mediaWriter.sidxReferenceId, buf, pos, 4);	// sidx ref id
	        pos += 4;
	        
	        BufferUtils.longToByteArray(mediaWriter.timescale, buf, pos, 4);	// timecale
	        pos += 4;
	        
	        // Starts at Long.MAX_VALUE so that the smaller startTimecode of the present tracks
	        // wins; with both null the call fails earlier, when the reference id is read.
	        long startTimecode = Long.MAX_VALUE;
	        // Example: mediaSize 500 with media sizes 4000 and 12000 gives 16500.
	        long referencedSize = mediaSize;
	        
	        if (mediaWriter1 != null)
	        {
	        	referencedSize += mediaWriter1.mediaSize;
	        	if (mediaWriter1.startTimecode < startTimecode)
	        		startTimecode = mediaWriter1.startTimecode;
	        }
	        if (mediaWriter2 != null)
	        {
	        	referencedSize += mediaWriter2.mediaSize;
	        	if (mediaWriter2.startTimecode < startTimecode)
	        		startTimecode = mediaWriter2.startTimecode;
	        }
	        
	        BufferUtils.longToByteArray(startTimecode, buf, pos, 4);		// first timecode
	        pos += 4;
	        BufferUtils.longToByteArray(mediaWriter.sidxFirstOffset, buf, pos, 4);	// first offset
	        pos += 4;
	        
	        BufferUtils.intToByteArray(0, buf, pos, 2);	// reserved
	        pos += 2;
	        	
	        // Reference count of 1, so exactly one reference entry follows.
	        BufferUtils.intToByteArray(1, buf, pos, 2);	// ref count
	        pos += 2;
	        
	        // The 4-byte field holds the reference type in its top bit and the size below it; the
	        // cast keeps the low 32 bits of the sum.
	        BufferUtils.intToByteArray((int)referencedSize, buf, pos, 4);	// reference_type/referenced_size
	        pos += 4;
	        
	        BufferUtils.longToByteArray(mediaWriter.duration, buf, pos, 4);	// subsegment_duration
	        pos += 4;
	        
	        // The top bit of the SAP field is set only when a second media is given; all other
	        // bits stay 0.
	        long sapInfo = 0;
	        if (mediaWriter2 != null)
	        	sapInfo = 0x80000000L;
	        BufferUtils.longToByteArray(sapInfo, buf, pos, 4);	// sap info
	        pos += 4;

	        stopAtom(buf, pos, context, Base64.getChars("", 21-(-60)), startPos);
    	}
    	catch(Exception e)
    	{
    		System.out.println(Base64.getChars("", 17-(-62))+e.toString());
    	}
    	
    	return pos;
    }    
    
    
    
    
    

    /**
     * Writes a 16-byte mfhd holding MediaWriter.sequenceNumber after version 0 and zero flags.
     */
    public static int writeAtomMFHD(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
    {
    	try
    	{
	        pos = startAtom(buf, pos, context);
	    	int startPos = pos;
	        buf[pos++] = 0;			// leadin - version
	        BufferUtils.intToByteArray(0, buf, pos, 3);	// leadin - flags
	        pos += 3;
	        BufferUtils.intToByteArray(mediaWriter.sequenceNumber, buf, pos, 4);	// sequence number
	        pos += 4;
	        
	        stopAtom(buf, pos, context, Base64.getChars("", 51*9), startPos);
    	}
        catch (Exception e)
        {
            System.out.println(FileChunk.toString(-30-32, "")+e.toString());
        }
        return pos;
    }
    
    /**
     * Writes a 16-byte tfhd with zero flags, so only the track id follows and no optional defaults
     * are present.
     */
    public static int writeAtomTFHD(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
    {
    	try
    	{        
	        pos = startAtom(buf, pos, context);
	    	int startPos = pos;
	        buf[pos++] = 0;			// leadin - version
	        BufferUtils.intToByteArray(0, buf, pos, 3);	// leadin - flags
	        pos += 3;
	        BufferUtils.intToByteArray(mediaWriter.trackId, buf, pos, 4);
	        pos += 4;
	        
	        stopAtom(buf, pos, context, FileChunk.toString(-29-(-57), ""), startPos);
    	}
        catch (Exception e)
        {
            System.out.println(Base64.getChars("", -22-(-32))+e.toString());
        }
        return pos;
    }

    
    
    
    /**
     * Empty tables are 16 bytes: header, version/flags and an entry count of 0.
     */
    public static int getSTTSEmpty(MP4FragmentWriterMedia mediaWriter)
    {
    	return (ATOMHEADERSIZE+VERSIONFLAGSSIZE+4);
    }
    
    /**
     * Writes an stts with zero entries, leaving sample timing to the fragments.
     */
    public static int writeAtomSTTSEmpty(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
    {
    	try
    	{
	        pos = startAtom(buf, pos, context);
	        int startPos = pos;
	        buf[pos++] = 0; 			// version
	        BufferUtils.intToByteArray(0, buf, pos, 3);	// flags
	        pos += 3;
	        BufferUtils.intToByteArray(0, buf, pos, 4);
	        pos += 4;
	        stopAtom(buf, pos, context, FileChunk.toString(1266/181, ""), startPos);
    	}
        catch(Exception e)
        {
            System.out.println(FileChunk.toString(31*61, "")+e.toString());
        }
        return pos;
    }
    

    
    
    /**
     * Same 16-byte empty layout as getSTTSEmpty.
     */
    public static int getSTSCEmpty(MP4FragmentWriterMedia mediaWriter)
    {
    	return (ATOMHEADERSIZE+VERSIONFLAGSSIZE+4);
    }

    /**
     * Writes an empty stsc: zero flags and a zero entry count.
     */
    public static int writeAtomSTSCEmpty(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
    {
    	try
    	{
			pos = startAtom(buf, pos, context);
			int startPos = pos;
			buf[pos++] = 0;			// version
			BufferUtils.intToByteArray(0, buf, pos, 3);	// flags
			pos += 3;
			BufferUtils.intToByteArray(0, buf, pos, 4);
			pos += 4;
			stopAtom(buf, pos, context, FileChunk.toString(932/219, ""), startPos);
    	}
    	catch(Exception e)
    	{
            System.out.println(Base64.getChars("", 37*21)+e.toString());
    	}
    	return pos;
    }    
    
    
    
    
    /**
     * 20 bytes, because an empty stsz holds two 4-byte zeros, the sample size and the sample
     * count.
     */
    public static int getSTSZEmpty(MP4FragmentWriterMedia mediaWriter)
    {
    	return (ATOMHEADERSIZE+VERSIONFLAGSSIZE+8);
    }
    
    /**
     * Both fields are 0, so the table lists no samples.
     */
    public static int writeAtomSTSZEmpty(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
    {
    	try
    	{
	        pos = startAtom(buf, pos, context);
    		int startPos = pos;
	        buf[pos++] = 0;						// version
	        BufferUtils.intToByteArray(0, buf, pos, 3);	// flags
	        pos += 3;
	        BufferUtils.intToByteArray(0, buf, pos, 4);
	        pos += 4;
	        BufferUtils.intToByteArray(0, buf, pos, 4);
	        pos += 4;
	        stopAtom(buf, pos, context, FileChunk.toString(9-5, ""), startPos);
    	}
        catch(Exception e)
        {
            System.out.println(FileChunk.toString(-8-(-51), "")+e.toString());
        }
        return pos;
    }    
       
    
    
    
    
    
    
    /**
     * 16 bytes: header, version/flags and a zero entry count.
     */
    public static int getSTCOEmpty(MP4FragmentWriterMedia mediaWriter)
    {
    	return (ATOMHEADERSIZE+VERSIONFLAGSSIZE+4);
    }
    
    /**
     * Writes an stco with no chunk offsets.
     */
    public static int writeAtomSTCOEmpty(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
    {
    	try
    	{
	        pos = startAtom(buf, pos, context);
    		int startPos = pos;
	        buf[pos++] = 0;						// version
	        BufferUtils.intToByteArray(0, buf, pos, 3);	// flags
	        pos += 3;
	        BufferUtils.intToByteArray(0, buf, pos, 4);
	        pos += 4;
	        stopAtom(buf, pos, context, FileChunk.toString(55-57, ""), startPos);
    	}
        catch(Exception e)
        {
            System.out.println(Base64.getChars("", 126+71)+e.toString());
        }
        return pos;
    }    
       
    
    
    
	
	/**
	 * 8 + 4 + 2 + 5 + 2 = 21 bytes: box header, version/flags, a descriptor header of tag 16 with
	 * a one-byte length of 7, then 7 data bytes.
	 */
	public static int getIODSSize(MP4FragmentWriterMedia mediaWriter)
	{
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+2+5+getDescriptorHeaderSize(16, 7);
	}
	
    /**
     * Writes the iods: the descriptor length of 7 covers the 2-byte field below and the 5 profile
     * bytes. mediaWriter1 and mediaWriter2 only switch the audio and video profile bytes between
     * 254 and 255.
     */
    public static int writeAtomIODS(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter1, MP4FragmentWriterMedia mediaWriter2)
    {
    	try
    	{
	        pos = startAtom(buf, pos, context);
    		int startPos = pos;
	        buf[pos++] = 0;						// version
	        BufferUtils.intToByteArray(0, buf, pos, 3);	// flags
	        pos += 3;
	        // getDescriptorHeaderSize(16, 7) is 2, so this writes the tag and one length byte.
	        pos = writeDescriptorHeader(buf, pos, 16, 7);
	        
	        BufferUtils.intToByteArray(0x004f, buf, pos, 2);
	        pos += 2;

	        buf[pos++] = (byte)255;			// OD profile
	        buf[pos++] = (byte)255;			// scene profile
	        buf[pos++] = (mediaWriter1 != null)?(byte)254:(byte)255;			// audio profile
	        buf[pos++] = (mediaWriter2 != null)?(byte)254:(byte)255;			// video profile
	        buf[pos++] = (byte)255;			// graphic profile

	        stopAtom(buf, pos, context, Base64.getChars("", 110-57), startPos);
    	}
        catch(Exception e)
        {
            System.out.println(Base64.getChars("", 1371/206)+e.toString());
        }
        
        return pos;
    }
        
    
    
    
    
    
    /**
     * 32 bytes: header, version/flags and five 4-byte fields.
     */
    public static int getTREXSize(MP4FragmentWriterMedia mediaWriter)
    {
    	return (ATOMHEADERSIZE+VERSIONFLAGSSIZE+4+4+4+4+4);
    }

    /**
     * Writes the trex defaults for one track: description index 1, duration 1 and size 1.
     */
    public static int writeAtomTREX(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
    {
    	try
    	{
			pos = startAtom(buf, pos, context);
			int startPos = pos;
			buf[pos++] = 0;						// version
			BufferUtils.intToByteArray(0, buf, pos, 3);	// flags
			pos += 3;
			BufferUtils.intToByteArray(mediaWriter.trackId, buf, pos, 4);	// trackid
			pos += 4;
			BufferUtils.intToByteArray(1, buf, pos, 4);	// sample description index
			pos += 4;
			BufferUtils.intToByteArray(1, buf, pos, 4);	// sample duration
			pos += 4;
			BufferUtils.intToByteArray(1, buf, pos, 4);	// sample size
			pos += 4;
			// Default sample flags are 0 for track type 9 and 0x00010000 for every other type.
			BufferUtils.intToByteArray((mediaWriter.trackType == 9)?0:0x00010000, buf, pos, 4);	// sample flags (track type 9 is video)
			pos += 4;
	        stopAtom(buf, pos, context, Base64.getChars("", 51*63), startPos);
    	}
        catch(Exception e)
        {
            System.out.println(Base64.getChars("", 1241/234)+e.toString());
        }
        return pos;
    }
    
    
    
    /**
     * Sums the trun fields enabled by trunFlags in the same order writeAtomTRUNDASH writes them.
     * Example: flags 0x301 (data offset, duration, size) with 10 packets gives 16 + 4 + 40 + 40 =
     * 100.
     */
    public static int getTRUNSize(MP4FragmentWriterMedia mediaWriter)
    {
    	int totalSize = (ATOMHEADERSIZE+VERSIONFLAGSSIZE+4);
    	
    	int trunFlags = mediaWriter.trunFlags;
    	
    	if ((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
    		totalSize += 4;
    	if ((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
    		totalSize += 4;
    	
    	// Each per-sample flag adds 4 bytes for every queued packet.
    	int packetCount = mediaWriter.packets.size();
    	if ((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
    		totalSize += 4*packetCount;
    	if ((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
    		totalSize += 4*packetCount;
    	if ((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
    		totalSize += 4*packetCount;
    	if ((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
    		totalSize += 4*packetCount;
    	
    	return totalSize;
    }

    /**
     * Fixed-layout mvhd: version 0 is 108 bytes, and any positive mvhdVersion is 120 because the
     * two times grow to 8 bytes each and the duration to 8.
     */
    public static int getMVHDSize(MP4FragmentWriterMedia mediaWriter)
    {
        int size = 8 + 4;
        size += (mediaWriter.mvhdVersion > 0 ? 16 : 8); 
        size += 4; 									// timescale
        size += (mediaWriter.mvhdVersion > 0 ? 8 : 4); 
        size += 4;
		size += 2;
		size += 2;
		size += 4;
        size += 4;
        size += 36;
        size += 24;
        size += 4;
        return size;
    }
    
    
    /**
     * Writes mvhd with equal creation and modification times taken from createTime, a rate of 1.0
     * in 16.16, volume 1.0 in 8.8, an identity matrix and six zero words.
     */
    public static int writeAtomMVHD(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
    {
    	try
    	{
			pos = startAtom(buf, pos, context);
			int startPos = pos;
			// The version byte selects 4-byte or 8-byte time fields below; mvhdVersion must be 0
			// or 1 to stay within one byte.
			buf[pos] = (byte)mediaWriter.mvhdVersion;
			pos++;
			BufferUtils.intToByteArray(0, buf, pos, 3);
	        pos += 3;
	        
	        if (mediaWriter.mvhdVersion > 0)
	        {
		        BufferUtils.longToByteArray(mediaWriter.createTime, buf, pos, 8);	// creation time
		        pos += 8;
		        BufferUtils.longToByteArray(mediaWriter.createTime, buf, pos, 8);	// modification time
		        pos += 8;
	        }
	        else
	        {
	            BufferUtils.longToByteArray(mediaWriter.createTime, buf, pos, 4);	// creation time
	            pos += 4;
	            BufferUtils.longToByteArray(mediaWriter.createTime, buf, pos, 4);	// modification time
	            pos += 4;
	        }
	        
	        BufferUtils.longToByteArray(mediaWriter.timescale, buf, pos, 4);			// timescale
	        pos += 4;
	        

	        if (mediaWriter.mvhdVersion > 0)
	        {
		        BufferUtils.longToByteArray(mediaWriter.duration, buf, pos, 8);		// duration
		        pos += 8;
	        }
	        else
	        {
		        BufferUtils.longToByteArray(mediaWriter.duration, buf, pos, 4);		// duration
		        pos += 4;
	        }
	        
			BufferUtils.longToByteArray(0x00010000, buf, pos, 4);	// rate 16/16
			pos += 4;
			BufferUtils.longToByteArray(0x0100, buf, pos, 2);		// volume
			pos += 2;
			BufferUtils.longToByteArray(0, buf, pos, 2);			// reserved
			pos += 2;
			BufferUtils.longToByteArray(0, buf, pos, 4);			// reserved
			pos += 4;
			BufferUtils.longToByteArray(0, buf, pos, 4);			// reserved
			pos += 4;
			BufferUtils.longToByteArray(0x00010000, buf, pos, 4);	// matrix
			pos += 4;
			BufferUtils.longToByteArray(0, buf, pos, 4);			// matrix
			pos += 4;
			BufferUtils.longToByteArray(0, buf, pos, 4);			// matrix
			pos += 4;	
			BufferUtils.longToByteArray(0, buf, pos, 4);			// matrix
			pos += 4;
			BufferUtils.longToByteArray(0x00010000, buf, pos, 4);	// matrix
			pos += 4;
			BufferUtils.longToByteArray(0, buf, pos, 4);			// matrix
			pos += 4;	
			BufferUtils.longToByteArray(0, buf, pos, 4);			// matrix
			pos += 4;
			BufferUtils.longToByteArray(0, buf, pos, 4);			// matrix
			pos += 4;
			BufferUtils.longToByteArray(0x40000000, buf, pos, 4);	// matrix
			pos += 4;
			
			BufferUtils.longToByteArray(0, buf, pos, 4);	// reserved
			pos += 4;
			BufferUtils.longToByteArray(0, buf, pos, 4);	// reserved
			pos += 4;
			BufferUtils.longToByteArray(0, buf, pos, 4);	// reserved
			pos += 4;
			BufferUtils.longToByteArray(0, buf, pos, 4);	// reserved
			pos += 4;
			BufferUtils.longToByteArray(0, buf, pos, 4);	// reserved
			pos += 4;
			BufferUtils.longToByteArray(0, buf, pos, 4);	// reserved
			pos += 4;
	        
			// The next-track field takes the trackId of the media passed in.
			BufferUtils.longToByteArray(mediaWriter.trackId, buf, pos, 4);	// next track
			pos += 4;
	        stopAtom(buf, pos, context, FileChunk.toString(-49-31, ""), startPos);
    	}
        catch(Exception e)
        {
            System.out.println(FileChunk.toString(821/159, "")+e.toString());
        }
        return pos;
    }
    
    /**
     * tkhd layout: with the version branch at 0 this totals 92 bytes, and 104 with the wider time
     * fields.
     */
    public static int getTKHDSize(MP4FragmentWriterMedia mediaWriter)
    {
        int size = 8 + 4;
        size += (mediaWriter.mvhdVersion > 0 ? 16 : 8); 
        size += 4; 
        size += 4;
        size += (mediaWriter.mvhdVersion > 0 ? 8 : 4); 
        size += 4;
        size += 4;
        size += 4;
		size += 2;
		size += 2;
        size += 36;
        size += 4;
        size += 4;
        
        return size;
    }

    /**
     * Writes tkhd with version tkhdVersion; creation and modification both take createTime, and
     * the duration is trackDuration.
     */
    public static int writeAtomTKHD(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
    {
    	try
    	{
	        pos = startAtom(buf, pos, context);
	        int startPos = pos;
	        
	        buf[pos] = (byte)mediaWriter.tkhdVersion;
	        pos++;
	        
	        // Flag bit 0x01 is always set; track types 9 and 8 also get 0x06, giving 0x07.
	        int tkh_flags = 0x01;
	        if (mediaWriter.trackType == 9 || mediaWriter.trackType == 8)	// video or audio
	        	tkh_flags |= 0x06;
	        
	        BufferUtils.intToByteArray(tkh_flags, buf, pos, 3);
	        pos += 3;
	        
	        if (mediaWriter.tkhdVersion > 0)
	        {
		        BufferUtils.longToByteArray(mediaWriter.createTime, buf, pos, 8);		// creation time
		        pos += 8;
		        BufferUtils.longToByteArray(mediaWriter.createTime, buf, pos, 8);		// modification time
		        pos += 8;
	        }
	        else
	        {
		        BufferUtils.longToByteArray(mediaWriter.createTime, buf, pos, 4);	// creation time
		        pos += 4;
		        BufferUtils.longToByteArray(mediaWriter.createTime, buf, pos, 4);	// modification time
		        pos += 4;
	        }

    		BufferUtils.longToByteArray(mediaWriter.trackId, buf, pos, 4);			// track id
	        pos += 4;
	        BufferUtils.longToByteArray(0, buf, pos, 4);							// reserved
	        pos += 4;
	        
	        if (mediaWriter.tkhdVersion > 0)
	        {
		        BufferUtils.longToByteArray(mediaWriter.trackDuration, buf, pos, 8);		// duration
		        pos += 8;
	        }
	        else
	        {
		        BufferUtils.longToByteArray(mediaWriter.trackDuration, buf, pos, 4);		// duration
		        pos += 4;
	        }

	        BufferUtils.longToByteArray(0, buf, pos, 4);	// reserved
	        pos += 4;
	        BufferUtils.longToByteArray(0, buf, pos, 4);	// reserved
	        pos += 4;
	        BufferUtils.longToByteArray(0, buf, pos, 4);	// layer, alternate group
	        pos += 4;

			BufferUtils.longToByteArray(0x0100, buf, pos, 2);		// volume
			pos += 2;
			BufferUtils.longToByteArray(0, buf, pos, 2);			// reserved
			pos += 2;
			
			BufferUtils.longToByteArray(0x00010000, buf, pos, 4);	// matrix
			pos += 4;
			BufferUtils.longToByteArray(0, buf, pos, 4);			// matrix
			pos += 4;
			BufferUtils.longToByteArray(0, buf, pos, 4);			// matrix
			pos += 4;	
			BufferUtils.longToByteArray(0, buf, pos, 4);			// matrix
			pos += 4;
			BufferUtils.longToByteArray(0x00010000, buf, pos, 4);	// matrix
			pos += 4;
			BufferUtils.longToByteArray(0, buf, pos, 4);			// matrix
			pos += 4;	
			BufferUtils.longToByteArray(0, buf, pos, 4);			// matrix
			pos += 4;
			BufferUtils.longToByteArray(0, buf, pos, 4);			// matrix
			pos += 4;
			BufferUtils.longToByteArray(0x40000000, buf, pos, 4);	// matrix
			pos += 4;
	        
			// Only track type 9 carries a size; every other type writes width and height as 0.
			if (mediaWriter.trackType == 9)	// video
			{
		        // Shifting by 16 makes 16.16 fixed point: a width of 1280 is stored as 0x05000000.
		        BufferUtils.longToByteArray(mediaWriter.trackWidth<<16, buf, pos, 4);		// width
		        pos += 4;
		        BufferUtils.longToByteArray(mediaWriter.trackHeight<<16, buf, pos, 4);		// height
		        pos += 4;
			}
			else
			{
		        BufferUtils.longToByteArray(0, buf, pos, 4);		// width
		        pos += 4;
		        BufferUtils.longToByteArray(0, buf, pos, 4);		// height
		        pos += 4;
			}

	        stopAtom(buf, pos, context, Base64.getChars("", 12+29), startPos);
    	}
        catch(Exception e)
        {
            System.out.println(Base64.getChars("", 1378/237)+e.toString());
        }
        return pos;
    }
    
    
    /**
     * mdhd layout: 32 bytes with 4-byte time fields, 44 with 8-byte ones.
     */
    public static int getMDHDSize(MP4FragmentWriterMedia mediaWriter)
    {
        int size = 8 + 4;
        size += (mediaWriter.mvhdVersion > 0 ? 16 : 8); 
        size += 4; 
        size += (mediaWriter.mvhdVersion > 0 ? 8 : 4); 
        size += 2;
        size += 2;
        return size;
    }
    
    /**
     * Writes mdhd using trackTimescale and trackDuration, which are separate from the movie-level
     * timescale and duration used in mvhd.
     */
    public static int writeAtomMDHD(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
    {
    	try
    	{
			pos = startAtom(buf, pos, context);
			int startPos = pos;
			buf[pos] = (byte)mediaWriter.mdhdVersion;
			pos++;
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;
			
			if (mediaWriter.mdhdVersion > 0)
			{
		        BufferUtils.longToByteArray(mediaWriter.createTime, buf, pos, 8);	// creation time
		        pos += 8;
		        BufferUtils.longToByteArray(mediaWriter.createTime, buf, pos, 8);	// modification time
		        pos += 8;
			}
			else
			{
		        BufferUtils.longToByteArray(mediaWriter.createTime, buf, pos, 4);	// creation time
		        pos += 4;
		        BufferUtils.longToByteArray(mediaWriter.createTime, buf, pos, 4);	// modification time
		        pos += 4;
			}
			
			BufferUtils.longToByteArray(mediaWriter.trackTimescale, buf, pos, 4);		// timescale
			pos += 4;
			
			if (mediaWriter.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(mediaWriter.trackDuration, buf, pos, 8);		// duration
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mediaWriter.trackDuration, buf, pos, 4);		// duration
				pos += 4;
			}

	        // The 2-byte language field is followed by a 2-byte zero.
	        BufferUtils.longToByteArray(0x15C7, buf, pos, 2);		// language
			pos += 2;
	        BufferUtils.longToByteArray(0, buf, pos, 2);
	        pos += 2;
	        

	        stopAtom(buf, pos, context, FileChunk.toString(8-33, ""), startPos);
    	}
        catch(Exception e)
        {
            System.out.println(FileChunk.toString(-32-(-55), "")+e.toString());
        }
        return pos;
    }

    /**
     * 32 fixed bytes plus the component name bytes and one terminating zero; a 12-byte name gives
     * 45.
     */
    public static int getHDLRSize(MP4FragmentWriterMedia mediaWriter)
    {
        return 8 + 4 + 4 + 4 + 
			   4 + 4 + 4 +
			   mediaWriter.componentName.getBytes().length+1;
    }

    /**
     * Writes hdlr with a handler type chosen by trackType, then the component name as a
     * zero-terminated string.
     */
    public static int writeAtomHDLR(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
    {
    	try
    	{
			pos = startAtom(buf, pos, context);
			int startPos = pos;
			// version
	        buf[pos] = (byte)0;
	        pos++;
	        // flags
	        BufferUtils.intToByteArray(0, buf, pos, 3);
	        pos += 3;
	        // pre_defined
	        BufferUtils.intToByteArray(0, buf, pos, 4);
	        pos += 4;
	       
	        byte[] tmp = null;
	        
	        // Track type 8 and 9 each get their own handler code; any other type falls through to
	        // the default.
	        switch(mediaWriter.trackType)
	        {
		        case 8:	// audio
		        	tmp = FileChunk.toString(49*3, "").getBytes();
		        	break;
		        case 9:	// video
		        	tmp = Base64.getChars("", 39-28).getBytes();
		            break;
		        default:
		        	tmp = FileChunk.toString(25*35, "").getBytes();
		        	break;
	        }
	        
	        // handler type
	        System.arraycopy(tmp, 0, buf, pos, tmp.length);
	        pos += tmp.length;
	        // reserved
	        BufferUtils.intToByteArray(0, buf, pos, 4);
	        pos += 4;
	        // reserved
	        BufferUtils.intToByteArray(0, buf, pos, 4);
	        pos += 4;
	        // reserved
	        BufferUtils.intToByteArray(0, buf, pos, 4);
	        pos +=4;
        	tmp = mediaWriter.componentName.getBytes();
            System.arraycopy(tmp, 0, buf, pos, tmp.length);
            pos += tmp.length;
            // Terminating zero byte after the name, counted by the +1 in getHDLRSize.
            buf[pos] = 0;
            pos++;
	        stopAtom(buf, pos, context, Base64.getChars("", 770/239), startPos);  
    	}
        catch(Exception e)
        {
            System.out.println(FileChunk.toString(32-30, "")+e.toString());
        }
        return pos;
    }
    

    /**
     * Track type 9 adds 8 payload bytes, track type 8 adds 4, and any other type adds nothing
     * beyond the 12-byte full-box header.
     */
    public static int getVMHDSMHDSize(MP4FragmentWriterMedia mediaWriter)
    {
    	int size = ATOMHEADERSIZE+VERSIONFLAGSSIZE;

    	if (mediaWriter.trackType == 9)	// video
    		size += 8;
    	else
    	if (mediaWriter.trackType == 8)	// audio
    		size += 4;
    	
    	return size;
    }

    
    /**
     * Writes a sound media header for track type 8 and a video media header for all other types,
     * both with flags set to 1.
     */
    public static int writeAtomVMHDSMHD(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
    {
    	try
    	{
			pos = startAtom(buf, pos, context);
			int startPos = pos;
			buf[pos] = (byte)0;			// version
			pos++;
			BufferUtils.intToByteArray(1, buf, pos, 3);	// flags
			pos += 3;
			if (mediaWriter.trackType == 8)	// audio
			{
		        BufferUtils.intToByteArray(0, buf, pos, 2);
		        pos += 2; 
		        BufferUtils.intToByteArray(0, buf, pos, 2);
		        pos += 2; 
				stopAtom(buf, pos, context, Base64.getChars("", 508/138), startPos);	// SMHD
			}
			else
			{
		        BufferUtils.intToByteArray(0, buf, pos, 2);
		        pos += 2; 
		        BufferUtils.intToByteArray(0, buf, pos, 2);
		        pos += 2; 
		        BufferUtils.intToByteArray(0, buf, pos, 2);
		        pos += 2; 
		        BufferUtils.intToByteArray(0, buf, pos, 2);
		        pos += 2; 
				stopAtom(buf, pos, context, FileChunk.toString(42-57, ""), startPos);	// VMHD
			}
    	}
        catch(Exception e)
        {
            System.out.println(Base64.getChars("", 25-3)+e.toString());
        }
        return pos;
    }

    /**
     * 16 bytes: header, version/flags and two 2-byte zeros.
     */
    public static int getSMHDSize(MP4FragmentWriterMedia mediaWriter)
    {
        return (8 + 4 + 2 + 2);
    }
    
    /**
     * Standalone sound media header with zero flags; it is separate from the combined
     * writeAtomVMHDSMHD.
     */
    public static int writeAtomSMHD(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
    {
    	try
    	{
			pos = startAtom(buf, pos, context);
			int startPos = pos;
			buf[pos] = (byte)0;			// version
			pos++;
			BufferUtils.intToByteArray(0, buf, pos, 3);	// flags
			pos += 3;
			// balance, reserved
	        BufferUtils.intToByteArray(0, buf, pos, 2);
	        pos += 2; 
	        BufferUtils.intToByteArray(0, buf, pos, 2);
	        pos += 2; 
	        stopAtom(buf, pos, context, FileChunk.toString(63+35, ""), startPos);
    	}
        catch(Exception e)
        {
            System.out.println(FileChunk.toString(3*57, "")+e.toString());
        }
        return pos;
    }

    /**
     * 28 bytes: the 16-byte dref with its entry count, plus one nested 12-byte entry box.
     */
    public static int getDREFSize(MP4FragmentWriterMedia mediaWriter)
    {
        return (8 + 4 + 4 + ATOMHEADERSIZE + VERSIONFLAGSSIZE);
    }
    
    /**
     * Writes a dref holding one entry box whose only content is version 0 and flags 1, with no
     * location string.
     */
    public static int writeAtomDREF(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
    {
    	try
    	{
			pos = startAtom(buf, pos, context);
			int startPos = pos;
			buf[pos] = 0;			// version
			pos++;
			BufferUtils.intToByteArray(0, buf, pos, 3);	// flags
			pos += 3;
			// entry count
	        BufferUtils.intToByteArray(1, buf, pos, 4);
	        pos += 4;
	        
	        // Opens the nested entry box right after the entry count; its header is back-filled
	        // from pos2.
	        pos = startAtom(buf, pos, context);
	        int pos2 = pos;
	        buf[pos] = 0;			// version
			pos++;
			BufferUtils.intToByteArray(1, buf, pos, 3);	// flags
			pos += 3;
			// Both boxes end at the same pos, so the entry is closed with its own start and then
			// the outer dref with startPos; the two header writes do not overlap.
			stopAtom(buf, pos, context, Base64.getChars("", 63*39), pos2);
			stopAtom(buf, pos, context, FileChunk.toString(543/91, ""), startPos);
    	}
        catch(Exception e)
        {
            System.out.println(Base64.getChars("", 63*23)+e.toString());
        }
        return pos;
    }
    
    /**
     * Returns the full size of a length-prefixed descriptor: a 1-byte tag, one length byte per 7
     * bits of dataSize (at least one), and the data itself. Example: 7 needs one length byte and
     * gives 9; 200 needs two (200 >> 7 = 1) and gives 203.
     */
    static int getDescriptorSize(int dataSize)
    {
    	int size = 1;
    	// Empty-bodied loop: it increments size while dataSize still has bits above the first
    	// 7*size.
    	for(size=1;(dataSize>>(7*size))>0;size++);
    	return (dataSize + 1 + size);
    }
    
    /**
     * Tag plus length-byte count for dataSize: 2 for values up to 127, 3 up to 16383, and so on.
     * The tag argument is not read.
     */
    static int getDescriptorHeaderSize(int tag, int dataSize)
    {
    	int headerSize = 2;
        try
        {
    		headerSize = 2;

    		// Subtracts the data and the tag/first-length bytes, leaving the number of extra
    		// length bytes.
    		int sizePos = getDescriptorSize(dataSize)-dataSize-2;
    		while (sizePos>0)
    		{
    			headerSize++;
    			sizePos--;
    		}
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(61*55, "")+e.toString());
        }
        return headerSize;
    }
    
    /**
     * Writes the tag, then the length in 7-bit groups from the most significant down. Every group
     * except the last has 0x80 set to mark that more follow. Example: tag 4 with 200 writes 0x04,
     * 0x81, 0x48.
     */
    static int writeDescriptorHeader(byte[] buf, int pos, int tag, int dataSize)
    {
    	try
    	{
    		int sizePos = getDescriptorSize(dataSize)-dataSize-2;
    		
    		buf[pos] = (byte)tag;
    		pos++;
    		while (sizePos>0)
    		{
    			// Shifts out the group for this position; the byte cast drops anything above 8
    			// bits before it is stored.
    			int x = dataSize>>(7*sizePos);
    			x |= 0x80;
    			buf[pos] = (byte)x;
    			pos++;
    			sizePos--;
    		}
			// The last length byte holds the low 7 bits and no continuation bit.
			buf[pos] = (byte)(dataSize&0x7f);
			pos++;
    	}
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(390/76, "")+e.toString());
        }
        return pos;
    }
    

    /**
     * Size of stsd: 16 bytes for header, flags and entry count, plus one sample entry for the
     * three track/codec combinations written by writeAtomSTSD. Any other combination gives just
     * 16.
     */
    public static int getSTSDSize(MP4FragmentWriterMedia mediaWriter)
    {
        int size = ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;	// header+flags amd count
        
		// The video sample entry is 86 bytes, plus an 8-byte child box around trackAVCCBytes when
		// that array is set.
		if (mediaWriter.trackType == 9 && mediaWriter.trackCodec == 7)	// video, H.264
		{
	        size += ATOMHEADERSIZE;	// header
	        size += 6;				// reserved
	        size += 2;				// ref index
	        size += VERSIONFLAGSSIZE;// version
	        size += VERSIONFLAGSSIZE;// vendor
	        size += 4;				// temp quality
	        size += 4;				// spatial quality
	        size += 2;				// width
	        size += 2;				// height
	        size += 4;				// horiz
	        size += 4;				// vert
	        size += 4;				// reserved
	        size += 2;				// frames per sample
	        size += 32;				// name
	        size += 2;				// depth
	        size += 2;				// colortable
	        
	        // A null array means no child box, matching the writer's check.
	        if (mediaWriter.trackAVCCBytes != null)
	        {
	        	size += ATOMHEADERSIZE;
	        	size += mediaWriter.trackAVCCBytes.length;
	        }
		}
		else
		if (mediaWriter.trackType == 8 && mediaWriter.trackCodec == 10)	// audio, AAC
		{
	        size += ATOMHEADERSIZE;	// header
	        size += 6;				// reserved
	        size += 2;				// ref index
	        size += 8;				// reserved
	        size += 2;				// channels
	        size += 2;				// bit size
	        size += 2+2;			// cids
	        size += 2;				// sample rate
	        size += 2;				// reserved
        
	        size += ATOMHEADERSIZE + VERSIONFLAGSSIZE;	// esds
	        
	        // 13 bytes of decoder configuration (object type 1, stream type 1, buffer 3, max 4,
	        // min 4) plus, when present, the full descriptor carrying the audio config bytes.
	        int esDataSize = 13;
	        byte[] aacConfigBytes = mediaWriter.trackAACConfigBytes;
	        
	        if (aacConfigBytes != null)
	        	esDataSize += getDescriptorSize(aacConfigBytes.length);
	        
	        // ES descriptor body: 3 bytes of stream id and flags, the decoder config descriptor
	        // and a 3-byte SL descriptor. Example: 2 config bytes give esDataSize 13 + 4 = 17, and
	        // descSize 3 + 19 + 3 = 25.
	        int descSize = 3 + getDescriptorSize(esDataSize) + getDescriptorSize(1);
	        
	        // Counts only the tag and length bytes; the 3 bytes after it are the stream id and
	        // flags.
	        size += getDescriptorHeaderSize(3, descSize);	// ES data size
	        size += 3;	// descriptor

	        int decSize = esDataSize;
	        
	        size += getDescriptorHeaderSize(4, decSize);
	        size += 1;
	        size += 1+3;
	        size += 4;
	        size += 4;
	        
            if (aacConfigBytes != null)
            {
            	size += getDescriptorHeaderSize(5, aacConfigBytes.length) + aacConfigBytes.length;
            }
            
            // SL config descriptor: 2 header bytes plus 1 data byte.
            size += getDescriptorHeaderSize(6, 1);
            size += 1;
		}
		else
		if (mediaWriter.trackType == 8 && mediaWriter.trackCodec == 2)	// audio, codec 2
		{
	        size += ATOMHEADERSIZE;	// header
	        size += 6;				// reserved
	        size += 2;				// ref index
	        size += 8;				// reserved
	        size += 2;				// channels
	        size += 2;				// bit size
	        size += 2+2;			// cids
	        size += 2;				// sample rate
	        size += 2;				// reserved			
		}
        
        return size;
    }
    
    /**
     * Writes stsd with one sample entry for track type 9 with codec 7, type 8 with codec 10, or
     * type 8 with codec 2, and otherwise an entry count of 0. Every branch must write the same
     * bytes that getSTSDSize counts for that case.
     */
    public static int writeAtomSTSD(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
    {
    	try
    	{
			pos = startAtom(buf, pos, context);
			int startPos = pos;
			buf[pos] = 0; 	// version
			pos++;
			BufferUtils.intToByteArray(0, buf, pos, 3); // flags
			pos += 3;
			
			if (mediaWriter.trackType == 9 && mediaWriter.trackCodec == 7)	// video, H.264
			{
				BufferUtils.intToByteArray(1, buf, pos, 4);		// es count
				pos += 4;
	
				String typeString = Base64.getChars("", 43*13);
				pos = startAtom(buf, pos, context);
				int pos2 = pos;
				BufferUtils.intToByteArray(0, buf, pos, 4); // reserved
		        pos += 4;
		        BufferUtils.intToByteArray(0, buf, pos, 2);
		        pos += 2;
		        
		        BufferUtils.intToByteArray(1, buf, pos, 2);
		        pos += 2;
		        BufferUtils.intToByteArray(0, buf, pos, 2);
		        pos += 2;
		        BufferUtils.intToByteArray(0, buf, pos, 2);
		        pos += 2;
		        BufferUtils.intToByteArray(0, buf, pos, 4);
		        pos += 4;
		        BufferUtils.intToByteArray(0, buf, pos, 4);
		        pos += 4;
		        BufferUtils.intToByteArray(0, buf, pos, 4);
		        pos += 4;
		        BufferUtils.intToByteArray(mediaWriter.trackWidth, buf, pos, 2);
		        pos += 2;
		        BufferUtils.intToByteArray(mediaWriter.trackHeight, buf, pos, 2);
		        pos += 2;
		
		        BufferUtils.intToByteArray(0x00480000, buf, pos, 4);
		        pos +=4;
		        BufferUtils.intToByteArray(0x00480000, buf, pos, 4);
		        pos +=4;
		        BufferUtils.intToByteArray(0, buf, pos, 4);
		        pos +=4;
		        BufferUtils.intToByteArray(1, buf, pos, 2);
		        pos +=2;
		        
		        // The name field is a 1-byte length followed by the name in a 32-byte slot;
		        // componentName must fit in 31 bytes for the following fields to line up.
		        byte[] b = mediaWriter.componentName.getBytes();
		        buf[pos] = (byte)(b.length&0xFF);
		        pos++;
				System.arraycopy(b, 0, buf, pos, b.length);
				// Advances over the whole 31-byte remainder of the slot regardless of the name
				// length.
				pos += 31;
		        
				BufferUtils.intToByteArray(0x18, buf, pos, 2);
				pos +=2;
				BufferUtils.intToByteArray(0xFFFF, buf, pos, 2);
				pos +=2;

				// The child box is written only when codec config bytes are set; its payload is
				// those bytes copied as they are.
				if (mediaWriter.trackAVCCBytes != null)
				{
			        pos = startAtom(buf, pos, context);
			        int pos3 = pos;
			        
			        System.arraycopy(mediaWriter.trackAVCCBytes, 0, buf, pos, mediaWriter.trackAVCCBytes.length);
			        pos +=mediaWriter.trackAVCCBytes.length;
			        
			        stopAtom(buf, pos, context, Base64.getChars("", 90-84), pos3);
				}
		
		        stopAtom(buf, pos, context, typeString, pos2);
			}
			else
			if (mediaWriter.trackType == 8 && mediaWriter.trackCodec == 10)	// audio, AAC
			{
		        BufferUtils.intToByteArray(1, buf, pos, 4); // es count
		    	pos += 4;	    	
				String typeString = FileChunk.toString(108-13, "");
		    	pos = startAtom(buf, pos, context);
		    	int pos2 = pos;
		    	
		        BufferUtils.intToByteArray(0, buf, pos, 4); // reserved
		        pos +=4;
		        BufferUtils.intToByteArray(0, buf, pos, 2);
		        pos +=2;
		        BufferUtils.intToByteArray(1, buf, pos, 2);
		        pos +=2;
		        BufferUtils.intToByteArray(0, buf, pos, 2);
		        pos +=2;
		        BufferUtils.intToByteArray(0, buf, pos, 2);
		        pos +=2;
		        BufferUtils.intToByteArray(0, buf, pos, 4);
		        pos +=4;
		        BufferUtils.intToByteArray(mediaWriter.trackAudioChannelCount, buf, pos, 2);
		        pos +=2;
		        BufferUtils.intToByteArray(16, buf, pos, 2); // 16 bits per channel
		        pos +=2;
		        BufferUtils.intToByteArray(mediaWriter.trackAudioSampleRate, buf, pos, 2);
		        pos +=2;
		        BufferUtils.intToByteArray(0, buf, pos, 2); 	// reserved for sample rate
		        pos +=2;
		        
		        BufferUtils.longToByteArray(mediaWriter.trackTimescale, buf, pos, 2); // time scale
		        pos +=2;
		        BufferUtils.intToByteArray(0, buf, pos, 2); 	// modulo
		        pos +=2;
		        
		        // Opens the descriptor box nested inside the audio sample entry; its first 4
		        // payload bytes are version and flags, all zero.
		        pos = startAtom(buf, pos, context);
		        int pos3 = pos;
		        
		        BufferUtils.intToByteArray(0, buf, pos, 4);
		        pos +=4;
		        
		        byte[] aacConfigBytes = mediaWriter.trackAACConfigBytes;
		        
		        // Recomputes the descriptor sizes with the same formulas as getSTSDSize so the
		        // written lengths match the counted ones.
		        int esDataSize = 13;
		        if (aacConfigBytes != null)
		        	esDataSize += getDescriptorSize(aacConfigBytes.length);
		        
		        // Length of the ES descriptor body; with 2 config bytes this is 25, written after
		        // tag 3.
		        int descSize = 3 + getDescriptorSize(esDataSize) + getDescriptorSize(1);
		        pos = writeDescriptorHeader(buf, pos, 3, descSize);
	
		        // Stream id is trackId + 1, stored in 2 bytes.
		        BufferUtils.intToByteArray(mediaWriter.trackId+1, buf, pos, 2); 	// stream id
		        pos += 2;
		        buf[pos] = 0;	// stream dep, url, ocrstreamflag
		        pos += 1;
		        
		        int decSize = esDataSize;
		        pos = writeDescriptorHeader(buf, pos, 4, decSize);
		        buf[pos] = 0x40; 						// object type id
		        pos += 1;
		        buf[pos] = 0x15;	               		// stream type (audio)
		        pos += 1;
		
		        BufferUtils.intToByteArray(0, buf, pos, 3); 	// buffer size db
		        pos += 3;						
		
		        BufferUtils.intToByteArray(0, buf, pos, 4); 	// max bit rate
		        pos += 4;
		        BufferUtils.intToByteArray(0, buf, pos, 4); 	// min bit rate
		        pos += 4;
	            
	            if (aacConfigBytes != null)
	            {
	                pos = writeDescriptorHeader(buf, pos, 5, aacConfigBytes.length);
	                System.arraycopy(aacConfigBytes, 0, buf, pos, aacConfigBytes.length);
	                pos += aacConfigBytes.length;
	            }
	            
	            // SL config descriptor, tag 6 with one data byte.
	            pos = writeDescriptorHeader(buf, pos, 6, 1);
	            buf[pos] = 0x02;
	            pos += 1;
	            // Inner box closed first, then the sample entry, both ending at the same pos.
	            stopAtom(buf, pos, context, Base64.getChars("", 115-53), pos3);
	            stopAtom(buf, pos, context, typeString, pos2);
			}
			else
			if (mediaWriter.trackType == 8 && mediaWriter.trackCodec == 2)	// audio, codec 2
			{
		        BufferUtils.intToByteArray(1, buf, pos, 4); // es count
		    	pos += 4;	    	
				String typeString = FileChunk.toString(80+53, "");
		    	pos = startAtom(buf, pos, context);
		    	int pos2 = pos;
		    	
		        BufferUtils.intToByteArray(0, buf, pos, 4); // reserved
		        pos +=4;
		        BufferUtils.intToByteArray(0, buf, pos, 2);
		        pos +=2;
		        BufferUtils.intToByteArray(1, buf, pos, 2);
		        pos +=2;
		        BufferUtils.intToByteArray(0, buf, pos, 2);
		        pos +=2;
		        BufferUtils.intToByteArray(0, buf, pos, 2);
		        pos +=2;
		        BufferUtils.intToByteArray(0, buf, pos, 4);
		        pos +=4;
		        BufferUtils.intToByteArray(mediaWriter.trackAudioChannelCount, buf, pos, 2);
		        pos +=2;
		        BufferUtils.intToByteArray(0, buf, pos, 2);
		        pos +=2;
		        BufferUtils.intToByteArray(0, buf, pos, 2);
		        pos +=2;
		        BufferUtils.intToByteArray(0, buf, pos, 2);
		        pos +=2;
		        
		        BufferUtils.intToByteArray(mediaWriter.trackAudioSampleRate, buf, pos, 2); // sample rate
		        pos +=2;
		        BufferUtils.intToByteArray(0, buf, pos, 2);
		        pos +=2;
		        
				stopAtom(buf, pos, context, typeString, pos2);
			}
			else
			{
				// Unsupported track/codec pairs get an empty stsd with no entries.
				BufferUtils.intToByteArray(0, buf, pos, 4); // es count
		    	pos += 4;
			}
			
			stopAtom(buf, pos, context, FileChunk.toString(73+42, ""), startPos);
    	}
        catch(Exception e)
        {
            System.out.println(Base64.getChars("", 1264/200)+e.toString());
        }
        return pos;
    }

    /**
     * Writes a version-0 trun whose optional fields follow trunFlags, in the order getTRUNSize
     * counts them. Durations and composition offsets are raw timecode differences with no
     * timescaleAdjust applied. dataOffset is written only when the data-offset bit is set.
     */
    public static int writeAtomTRUNDASH(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter, long dataOffset)
    {
    	try
    	{
	        pos = startAtom(buf, pos, context);
	    	int startPos = pos;
	        buf[pos++] = 0;				// version
	        
	        // Only the low 24 bits of trunFlags fit in the 3-byte flags field.
	        int trunFlags = mediaWriter.trunFlags;
	        
	        BufferUtils.intToByteArray(trunFlags, buf, pos, 3);	// flags
	        pos += 3;
	        int packetCount = mediaWriter.packets.size();
	        BufferUtils.intToByteArray(packetCount, buf, pos, 4);
	        pos += 4;
	        
	        // optional data offset
	        if ((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
	        {
		        BufferUtils.longToByteArray(dataOffset, buf, pos, 4);
		        pos += 4;
	        }

	        // optional first sample flags
	        if ((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
	        {
		        BufferUtils.intToByteArray(0, buf, pos, 4);
		        pos += 4;
	        }

			int total_sample_ms = 0;
			for(int i=0; i<packetCount; i++)
			{
				long packetDurationMs;
				
				// Each duration is the gap to the next packet's timecode; the last packet measures
				// to lastTimecode. Example: timecodes 0, 40, 80 with lastTimecode 120 give 40
				// each.
				if (i == packetCount-1)
					packetDurationMs = (mediaWriter.lastTimecode - mediaWriter.packets.get(i).getTimecode());
				else
					packetDurationMs = mediaWriter.packets.get(i+1).getTimecode() - mediaWriter.packets.get(i).getTimecode();
				
				int packetSize = (int)mediaWriter.packets.get(i).getSize();
				long packetOffsetMs = (long)mediaWriter.packets.get(i).getCTTS();
				int packetFlags = (int)0;
				
				total_sample_ms += packetDurationMs;
				
				// optional sample duration
				if ((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(packetDurationMs, buf, pos, 4);
					pos += 4;
				}
				
				// optional sample size
		        if ((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
		        {
		        	BufferUtils.intToByteArray(packetSize, buf, pos, 4);
		        	pos += 4;
		        }

		        // optional sample flags
		        if ((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
		        {
		        	BufferUtils.intToByteArray(packetFlags, buf, pos, 4);
		        	pos += 4;
		        }

		        // optional sample composition time offset
		        if ((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
		        {
		        	BufferUtils.longToByteArray(packetOffsetMs, buf, pos, 4);
		        	pos += 4;
		        }
			}
	        
	        stopAtom(buf, pos, context, FileChunk.toString(112+108, ""), startPos);
    	}
    	catch (Exception e)
        {
            System.out.println(Base64.getChars("", 57*15)+e.toString());
        }
        return pos;
    }
    
    /**
     * Writes a trun with a fixed layout of 12 bytes per sample (duration, size, composition
     * offset), the size getFragmentSize counts. Durations and offsets are multiplied by
     * timescaleAdjust.
     */
    public static int writeAtomTRUN(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
    {
    	try
    	{
	        pos = startAtom(buf, pos, context);
	    	int startPos = pos;
	        buf[pos++] = 0;				// version
	        
	        // 0x0B00 is MP4_TRUN_SAMPLE_TIME_OFFSET | MP4_TRUN_SAMPLE_SIZE |
	        // MP4_TRUN_SAMPLE_DURATION; there is no data offset and no first-sample flags.
	        BufferUtils.intToByteArray(0x00000B00, buf, pos, 3);	// flags: sample duration, size and composition time offset
	        pos += 3;
	        int packetCount = mediaWriter.packets.size();
	        BufferUtils.intToByteArray(packetCount, buf, pos, 4);
	        pos += 4;
	        
	        int total_sample_ms = 0;
	        for(int i=0; i<packetCount; i++)
	        {
	        	long packetDurationMs;
	        	
	        	// Example: timecodes 0, 40, 80, lastTimecode 120 and timescaleAdjust 90 give a
	        	// duration of 3600 for each sample.
	        	if (i == packetCount-1)
	        		packetDurationMs = (mediaWriter.lastTimecode - mediaWriter.packets.get(i).getTimecode()) * mediaWriter.timescaleAdjust;
	        	else
	        		packetDurationMs = (mediaWriter.packets.get(i+1).getTimecode() - mediaWriter.packets.get(i).getTimecode()) * mediaWriter.timescaleAdjust;
	        	
	        	int packetSize = (int)mediaWriter.packets.get(i).getSize();
	        	// The composition offset from getCTTS() is scaled by the same timescaleAdjust
	        	// factor as the durations.
	        	long packetOffsetMs = mediaWriter.packets.get(i).getCTTS() * mediaWriter.timescaleAdjust;
	        	
	        	total_sample_ms += packetDurationMs;
	        	BufferUtils.longToByteArray(packetDurationMs, buf, pos, 4);
	        	pos += 4;
	        	BufferUtils.intToByteArray(packetSize, buf, pos, 4);
	        	pos += 4;
	        	BufferUtils.longToByteArray(packetOffsetMs, buf, pos, 4);
	        	pos += 4;
	        }
	        
	        stopAtom(buf, pos, context, FileChunk.toString(57*39, ""), startPos);
    	}
    	catch (Exception e)
        {
            System.out.println(Base64.getChars("", 1195/199)+e.toString());
        }
        return pos;
    }
    
    
    /**
     * Writes one dependency byte per packet, in packet order, after version and flags, giving 12 +
     * packet-count bytes.
     */
    public static int writeAtomSDTP(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
    {
    	try
    	{
	        pos = startAtom(buf, pos, context);
	    	int startPos = pos;
	        buf[pos++] = 0;				// version
	        
	        BufferUtils.intToByteArray(0, buf, pos, 3);	// flags
	        pos += 3;
	        
	        int packetCount = mediaWriter.packets.size();
	        for(int i=0; i<packetCount; i++)
	        {
	        	// Bit value 4 is set for every sample; frame type 1 adds 0x20, giving 0x24, and
	        	// every other frame type adds 0x10, giving 0x14.
	        	int p = (1<<2);	// other samples may depend on this one
	        	
	        	int frameType = mediaWriter.packets.get(i).getFrameType();
	        	if (frameType == 1)
	        		p += (2<<4);	// does not depend on others
	        	else
	        		p += (1<<4);	// depends on others
	        	
	        	BufferUtils.longToByteArray(p, buf, pos, 1);
	        	pos++;
	        }
	        
	        stopAtom(buf, pos, context, Base64.getChars("", 55-34), startPos);
    	}
    	catch (Exception e)
        {
            System.out.println(FileChunk.toString(45*53, "")+e.toString());
        }
        return pos;
    }
    
    
    /**
     * 16 bytes, because version 0 stores the decode time in 4 bytes.
     */
    public static int getTFDTSize(MP4FragmentWriterMedia mediaWriter)
    {
    	return (ATOMHEADERSIZE+VERSIONFLAGSSIZE+4);
    }
    
    /**
     * Writes startTimecode as a 4-byte base decode time; only its low 32 bits are kept.
     */
    public static int writeAtomTFDT(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
    {
    	try
    	{
			pos = startAtom(buf, pos, context);
			int startPos = pos;
			buf[pos] = 0; 	// version
			pos++;
			BufferUtils.intToByteArray(0, buf, pos, 3); // flags
			pos += 3;
			// base media decode time
			BufferUtils.longToByteArray(mediaWriter.startTimecode, buf, pos, 4);
			pos += 4;
			stopAtom(buf, pos, context, Base64.getChars("", 6+104), startPos);    	
    	}
        catch(Exception e)
        {
            System.out.println(Base64.getChars("", 500/136)+e.toString());
        }
        return pos;
    }
    
    
    /**
     * Writes the PlayReady sample-data uuid box: the GUID, version 0, flags, an optional key
     * block, the sample count, and then every fragment's bytes in order. playReadySampleData must
     * be non-null.
     */
    public static int writeAtomPlayReadyTrackUUID(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
    {
    	try
    	{
	        pos = startAtom(buf, pos, context);
	    	int startPos = pos;

	        System.arraycopy(PLAYREADY_GUID_BYTES, 0, buf, pos, PLAYREADY_GUID_BYTES.length);
	        pos += PLAYREADY_GUID_BYTES.length;
	        buf[pos++] = 0;				// version
	        
	        byte[] trackKeyId = mediaWriter.playReadySampleData.getKeyId();
	        
	        // Flags bit 1 marks that a key id is present and bit 2 marks subsample data: a key id
	        // plus subsamples gives 3.
	        int flags = (trackKeyId==null?0:1) + (mediaWriter.playReadySampleData.isSubSamples()?2:0);
	        BufferUtils.intToByteArray(flags, buf, pos, 3);	// flags
	        pos += 3;
	        
	        // Algorithm id (3 bytes), IV length (1 byte) and the key id follow only when a key id
	        // exists, matching the 20 bytes in getPlayReadySize.
	        if (trackKeyId != null)
	        {
		        int algorithmId = mediaWriter.playReadySampleData.getAlgorithmId();
		        int ivLen = mediaWriter.playReadySampleData.getIvLen();

		        BufferUtils.intToByteArray(algorithmId, buf, pos, 3);	// algo
		        pos += 3;
		        BufferUtils.intToByteArray(ivLen, buf, pos, 1);	// iv length
		        pos += 1;
		        System.arraycopy(trackKeyId, 0, buf, pos, trackKeyId.length);
		        pos += trackKeyId.length;
	        }
	        
	        // The count comes from getCount(), separately from the fragment bytes that follow.
	        BufferUtils.intToByteArray(mediaWriter.playReadySampleData.getCount(), buf, pos, 4);
	        pos += 4;
	        
	        // Each fragment copies getLen() bytes starting at getOffset() of its buffer.
	        for(PacketFragment f : mediaWriter.playReadySampleData.getFragments())
	        {
	        	System.arraycopy(f.getBuffer(), f.getOffset(), buf, pos, f.getLen());
	        	pos += f.getLen();
	        }
	        
	        stopAtom(buf, pos, context, Base64.getChars("", 1037/253), startPos);
    	}
        catch (Exception e)
        {
            System.out.println(FileChunk.toString(-22-(-18), "")+e.toString());
        }
        return pos;
    }
    

    /**
     * Writes the duration uuid followed by the read-ahead uuid, the pair that the size methods
     * count when writeUUID is set.
     */
    public static int writeAtomUUID(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
    {
    	try
    	{
			pos = writeAtomUUIDDuration(buf, pos, context, mediaWriter);
			pos = writeAtomUUIDReadAhead(buf, pos, context, mediaWriter);
    	}
        catch (Exception e)
        {
            System.out.println(FileChunk.toString(34-(-59), "")+e.toString());
        }
        return pos;
    }

    
	/**
	 * Writes a version-1 uuid box with startTimecode and duration as 8-byte values at payload
	 * offsets 20 and 28, the offsets named by the DURATION_BUFFER_OFFSET constants.
	 */
	public static int writeAtomUUIDDuration(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
	{
		try
		{
	        pos = startAtom(buf, pos, context);
	    	int startPos = pos;
	        
	        // guid
	        byte[] b = BufferUtils.decodeHexString(Base64.getChars("", 8+79));
	        System.arraycopy(b, 0, buf, pos, b.length);
	        pos += b.length;
	        
	        // version
	        buf[pos++] = 1; 
	        // flags
	        BufferUtils.intToByteArray(0, buf, pos, 3);	
	        pos += 3;
	        // start timecode
	        BufferUtils.longToByteArray(mediaWriter.startTimecode, buf, pos, 8);	// start time
	    	pos += 8;
	    	// duration
	        BufferUtils.longToByteArray(mediaWriter.duration, buf, pos, 8);	// duration
	    	pos += 8;
	    	
	    	stopAtom(buf, pos, context, FileChunk.toString(11*35, ""), startPos);
		}
        catch (Exception e)
        {
            System.out.println(Base64.getChars("", 68+34)+e.toString());
        }
		return pos;
	}
	
	
	
	
	

	/**
	 * Writes a version-1 uuid box listing read-ahead fragments as pairs of 8-byte start time and
	 * duration, one pair per entry.
	 */
	public static int writeAtomUUIDReadAhead(byte[] buf, int pos, MP4FragmentWriterContext context, MP4FragmentWriterMedia mediaWriter)
	{
		try
		{
	        pos = startAtom(buf, pos, context);
	    	int startPos = pos;
	        
	        // guid
	        System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buf, pos, READ_AHEAD_GUID_BYTES.length);
	        pos += READ_AHEAD_GUID_BYTES.length;
	        
	        // version
	        buf[pos++] = 1; 
	        // flags
	        BufferUtils.intToByteArray(0, buf, pos, 3);	
	        pos += 3;
	        
	        // count
	        int readAheadCount = mediaWriter.readAheadDurations.length;
	        // The count is stored in a single byte, so only its low 8 bits are written.
	        BufferUtils.intToByteArray(readAheadCount, buf, pos, 1);	// read ahead count
	    	pos += 1;
	    	
	    	for(int i=0; i<readAheadCount; i++)
	    	{
		        BufferUtils.longToByteArray(mediaWriter.readAheadStartTimes[i], buf, pos, 8);	// read ahead start timecode
		    	pos += 8;
		        BufferUtils.longToByteArray(mediaWriter.readAheadDurations[i], buf, pos, 8);	// read ahead duration
		    	pos += 8;
	    	}
	    	
	    	stopAtom(buf, pos, context, FileChunk.toString(-7-(-2), ""), startPos);
		}
        catch (Exception e)
        {
            System.out.println(FileChunk.toString(107+100, "")+e.toString());
        }
		return pos;
	}
}
