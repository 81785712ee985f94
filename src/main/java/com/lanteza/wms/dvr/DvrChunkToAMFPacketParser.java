/*
 * Reads DVR chunks back. It parses the chunk bytes into an atom tree and slices the samples of its
 * data atom into AMF packets or raw byte arrays. It can also rewrite the chunk with small samples
 * removed. Sample i starts at the sum of the trun sizes of records 0..i-1, so trun order must
 * match the data layout. The codec-info UUID atom written by DvrChunkCreator decides the tag bytes
 * placed before each sample and whether a codec config packet comes first. Times from the duration
 * atom and trun records are divided by 10000.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	public DvrChunkToAMFPacketParser()
	{
	}

	/**
	 * baseOffset is added to the chunk start time after division to form the absolute timecode of
	 * the first packet.
	 */
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk chunk, long baseOffset)
	{
		List<AMFPacket> amfPacketList = new ArrayList<AMFPacket>();
		
		byte inb[] = chunk.getBytes();
        
		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom moof = bytesToTree.bytesToAtoms(inb);
        IAtom moofAtom = moof.getAtom(Base64.getChars("", 38 - 33));
        IAtom trafAtom = moofAtom.getAtom(FileChunk.toString(372 / 59, ""));

        // UUID atoms are looked up by both name and GUID bytes, so other UUID atoms in the same
        // parent are not confused with this one.
        IAtom uuidCodecInfo = moofAtom.getAtom(FileChunk.toString(1205 / 228, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
        UUIDCodecInfoData codecInfo = AtomDetailParser.parseUUIDCodecAtom(uuidCodecInfo);
        int frameType = codecInfo.type;

        IAtom uuidAtom = trafAtom.getAtom(Base64.getChars("", 27 * 35), MP4FragmentWriter.DURATION_GUID_BYTES);
        UUIDDurationData durationInfo = AtomDetailParser.parseUUIDDurationAtom(uuidAtom);

        IAtom sdtpAtom = trafAtom.getAtom(FileChunk.toString(270 / 44, ""));
		// Indexed by sample number in the loop below, one byte per trun record.
		byte[] sdtpBytes = AtomDetailParser.parseSdtpAtom(sdtpAtom).data;
        
        IAtom trunAtom = trafAtom.getAtom(FileChunk.toString(43 * 11, ""));
        List<TrunDataRecord> trunRecordList = AtomDetailParser.parseTrunAtom(trunAtom).records;

        long dataMdatStart = 0;

        // Example: startTime 50,000,000 gives firstDTS 5000; with baseOffset 1000 the first
        // absTimecode is 6000.
        long firstDTS = durationInfo.startTime;
		firstDTS /= 10000;
		// Holds the delta from the previous packet; it is 0 for the config packet and the first
		// sample.
		long timecode = 0;
		
        long absTimecode = firstDTS + baseOffset;

		// the codec config packet goes out first
        AMFPacket codecConfigPacket = createCodecConfigPacket(codecInfo);
        // The config packet shares the first sample's absolute timecode and precedes it in the
        // list.
        if(codecConfigPacket != null)
        {
    		codecConfigPacket.setAbsTimecode(absTimecode);
    		codecConfigPacket.setTimecode(timecode);
    		
    		amfPacketList.add(codecConfigPacket);
        }
        
		int recordCount = trunRecordList.size();
        byte[] mdatBytes = moof.getAtom(Base64.getChars("", -14 - 58)).getData();
		
		for(int i = 0; i < recordCount; i++)
		{
			TrunDataRecord trunDataRecord = trunRecordList.get(i);
			
			int recordSize = trunDataRecord.size;
			int destOffset = 0;
			byte[] recordData = null;
			
			// Type 9 gets a 5-byte prefix. Byte 0 is 23 if the sample's sdtp byte equals 36 and 39
			// otherwise, byte 1 is 1, and bytes 2-4 hold ctts/10000 in three bytes, e.g. ctts
			// 400000 gives 40.
			if(frameType == 9)
			{
				destOffset = 5;
				recordData = new byte[destOffset + recordSize];
				recordData[0] = (byte) (sdtpBytes[i] == 36 ? 23 : 39);
	        	recordData[1] = 1;
	        	
	        	BufferUtils.longToByteArray(trunDataRecord.ctts / 10000, recordData, 2, 3);
			}
			else if(frameType == 8)
			{
				// Type 8 prefix length depends on codec: 2 bytes for codec 10, 1 byte for all
				// others. Only types 8 and 9 get a buffer, and the copy below needs one.
				if(codecInfo.codec == 10)
				{
					// AAC
					destOffset = 2;
					recordData = new byte[destOffset + recordSize];
					recordData[0] = -81;
					recordData[1] = 1;
				}
				else if(codecInfo.codec == 2)
				{
					// 47 = MP3 44KHz
	        		destOffset = 1;
	        		recordData = new byte[destOffset + recordSize];
					recordData[0] = 0x2F;
				}
				else
				{
	        		destOffset = 1;
	        		recordData = new byte[destOffset + recordSize];
					recordData[0] = 0x00;
				}
			}
            // Sample bytes go after the prefix. Example: record sizes 100 and 250 are read from
            // offsets 0 and 100.
            System.arraycopy(mdatBytes, (int)(dataMdatStart), recordData, destOffset, recordSize);
            dataMdatStart += recordSize;
            
			AMFPacket amfPacket = new AMFPacket();
			amfPacket.setDataBuffer(recordData);
			amfPacket.setAbsTimecode(absTimecode);
			amfPacket.setTimecode(timecode);
			amfPacket.setType(frameType);

			amfPacketList.add(amfPacket);
			
			// This sample's duration becomes the next packet's delta and is added to the running
			// absolute time. Example: durations of 333667 each give 33 after integer division, so
			// absolute times run 6000, 6033, 6066.
			timecode = trunDataRecord.duration / 10000;
			absTimecode += timecode;
		}
		
		return amfPacketList;
	}

	/**
	 * Same slicing by trun sizes as above, but without prefixes, codec config or timing.
	 */
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk chunk)
	{
		List<byte[]> rawPacketList = new ArrayList<byte[]>();
		byte inb[] = chunk.getBytes();
		IAtom moof = new AtomBytesToTree().bytesToAtoms(inb);

        IAtom moofAtom = moof.getAtom(FileChunk.toString(739 / 140, ""));
        List<TrunDataRecord> trunRecordList = AtomDetailParser.parseTrunAtom(moofAtom.getAtom(Base64.getChars("", 15 * 35)).getAtom(FileChunk.toString(23 - -64, ""))).records;
        int recordCount = trunRecordList.size();
        byte[] mdatBytes = moof.getAtom(Base64.getChars("", 63 * 33)).getData();

        long dataMdatStart = 0;
		for(int i = 0; i < recordCount; i++)
		{
			TrunDataRecord trunDataRecord = trunRecordList.get(i);
			int recordSize = trunDataRecord.size;
			byte[] audioData = new byte[recordSize];

            System.arraycopy(mdatBytes, (int)(dataMdatStart), audioData, 0, recordSize);
            dataMdatStart += recordSize;
			rawPacketList.add(audioData);
		}
		return rawPacketList;
	}
	
	/**
	 * Removes every sample smaller than 6 bytes from the trun, sdtp and data atoms, then writes
	 * the rebuilt tree back into the chunk. The chunk is left untouched when no sample is that
	 * small. Despite its name, removeCount counts the samples that are kept.
	 */
	public static void stripCodecConfigPackets(DvrChunk dvrChunk)
	{
		int removeCount = 0;
		int removeBytes = 0;

		byte inb[] = dvrChunk.getBytes();
		IAtom moof = new AtomBytesToTree().bytesToAtoms(inb);
        IAtom moofAtom = moof.getAtom(FileChunk.toString(34 + 13, ""));
        IAtom trafAtom = moofAtom.getAtom(FileChunk.toString(1581 / 246, ""));
        
        IAtom trunAtom = trafAtom.getAtom(Base64.getChars("", -11 - 45));
        byte[] trunBytes = trunAtom.getData();
        List<TrunDataRecord> trunRecordList = AtomDetailParser.parseTrunAtom(trunAtom).records;

        int recordCount = trunRecordList.size();

        IAtom sdtpAtom = trafAtom.getAtom(Base64.getChars("", 23 + 118));
        byte[] sdtpData = sdtpAtom.getData();

        boolean removed = false;
		// First pass sums the bytes to drop and counts kept samples so the new arrays can be sized
		// exactly.
		for(int i = 0; i < recordCount; i++)
		{
			TrunDataRecord trunDataRecord = trunRecordList.get(i);

			int recordSize = trunDataRecord.size;
			if(recordSize < 6)
			{
				removed = true;
				removeBytes += recordSize;
			}
			else
			{
				removeCount++;
			}
		}

		if(removed)
		{
			IAtom mdatAtom = moof.getAtom(FileChunk.toString(24 + 110, ""));
	        byte[] mdatData = mdatAtom.getData();
	
	        byte[] newMdatData = new byte[mdatData.length - removeBytes];
	        // trun is rebuilt as 8 header bytes plus 12 per kept record, and sdtp as 4 header
	        // bytes plus 1 per kept record. Example: 5 records with one under 6 bytes gives
	        // 8+48=56 and 4+4=8 bytes. This relies on every source trun record spanning 12 bytes.
	        byte[] newtrunData = new byte[8 + (removeCount * 12)];
	        byte[] newSdtpData = new byte[4 + (removeCount)];
	        
	        int mdatSrcOffset = 0;
	        int mdatDestOffset = 0;
	
	        int trunSrcOffset = 8;
	        int trunDestOffset = 8;
	
	        int sdtpSrcOffset = 4;
	        int sdtpDestOffset = 4;
	        
	        // copy version and flags
	        System.arraycopy(trunBytes, 0, newtrunData, 0, 4);
	        // Bytes 4-7 of the new trun hold the kept record count.
	        BufferUtils.intToByteArray(removeCount, newtrunData, 4, 4);

	        // copy version and flags
	        System.arraycopy(sdtpData, 0, newSdtpData, 0, 4);
			for(int i = 0; i < recordCount; i++)
			{
				TrunDataRecord trunDataRecord = trunRecordList.get(i);
				
				int recordSize = trunDataRecord.size;
				if(recordSize >= 6)
				{
			        System.arraycopy(mdatData, mdatSrcOffset, newMdatData, mdatDestOffset, recordSize);
			        mdatDestOffset += recordSize;

			        System.arraycopy(trunBytes, trunSrcOffset, newtrunData, trunDestOffset, 12);
			        trunDestOffset += 12;
			        
			        System.arraycopy(sdtpData, sdtpSrcOffset, newSdtpData, sdtpDestOffset, 1);
			        sdtpDestOffset ++;
				}
				// Source offsets advance for every record, kept or not, so all three arrays step
				// over dropped samples in lockstep.
				mdatSrcOffset += recordSize;
				trunSrcOffset += 12;
				sdtpSrcOffset ++;
			}
			
	        trunAtom.setData(newtrunData);
	        sdtpAtom.setData(newSdtpData);
	        mdatAtom.setData(newMdatData);
	        
			AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
			byte[] bytes = treeToBytes.toBytes(moof);
			
			dvrChunk.setBytes(bytes);
		}
	}
	
	/**
	 * An instance method, unlike the others; it returns the parsed DVR header atom written by
	 * writeAtomUUIDDvrChunkHeader.
	 */
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk dvrChunk)
	{
		byte[] inb = dvrChunk.getBytes();
		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom moof = bytesToTree.bytesToAtoms(inb);
        IAtom moofAtom = moof.getAtom(Base64.getChars("", 339 / 64));
        IAtom uuidHeaderInfo = moofAtom.getAtom(Base64.getChars("", 71 + 22), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);

        return AtomDetailParser.parseUUIDDvrHeader(uuidHeaderInfo);
	}
	
	/**
	 * Returns null when codecInfo, its codec info or its config bytes are missing. It also returns
	 * null for any type/codec pair other than type 9, or type 8 with codec 10 or 2.
	 */
	private static AMFPacket createCodecConfigPacket(UUIDCodecInfoData codecInfo)
	{
		AMFPacket configPkt = null;
		if(codecInfo != null)
		{
			IMediaCodecInfo mediaCodecInfo = codecInfo.codecInfo;
			if(mediaCodecInfo == null)
				return null;
			
			byte[] bytes = mediaCodecInfo.getCodecConfig();
			if(bytes == null)
				return null;
			
			int contentLen = bytes.length;
			configPkt = new AMFPacket();
			configPkt.setType(codecInfo.type);

			byte[] data = null;
			int offset = 0;
			if(codecInfo.type == 9)
			{
				int destOffset = 5;
				data = new byte[destOffset + contentLen];
				// Example: codec 7 gives 0x17; bytes 1-4 stay zero.
				data[0] = (byte)(0x10 | codecInfo.codec);
				data[1] = 0;
		        data[2] = 0;
		        data[3] = 0;
		        data[4] = 0;
				offset = destOffset;
			}
			else if(codecInfo.type == 8)
			{
				if(codecInfo.codec == 10)
				{
					// AAC
					int destOffset = 2;
					data = new byte[destOffset + contentLen];
					data[0] = -81;
					// The config packet uses 0 here where sample packets use 1.
					data[1] = 0;
					offset = destOffset;
				}
				else if(codecInfo.codec == 2)
				{
					// MP3
	        		int destOffset = 1;
	        		data = new byte[destOffset + contentLen];
					data[0] = 0x2F;
					offset = destOffset;
				}
			}
			if(data == null)
				return null;
			
			// An empty config still yields a packet holding only the prefix bytes.
			if(contentLen > 0)
		        System.arraycopy(bytes, 0, data, offset, contentLen);
	        configPkt.setDataBuffer(data);
		}
		return configPkt;
	}
}
