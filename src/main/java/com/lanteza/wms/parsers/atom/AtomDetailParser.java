/*
 * Decodes the payload bytes of single fragmented-MP4 boxes into small value objects, with one
 * static method per box type. Each method takes an IAtom and reads its getData() array, either at
 * fixed offsets or at offsets driven by flags. The standard fragment boxes (trun, tfhd, mfhd,
 * sdtp) start with a version byte and three flag bytes, while the uuid-style boxes skip a 16-byte
 * identifier first. The methods share no state and can be called in any order. The codec,
 * metadata, PlayReady and DVR uuid parsers return null for a null atom or a null payload; the
 * others expect a non-null payload.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class AtomDetailParser
{
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Offsets 20 and 28 come after the same 20-byte lead that the codec and metadata parsers
		// skip as 16 + 4. The start time is read first, even though the UUIDDurationData
		// constructor takes duration first.
		long startTime = BufferUtils.byteArrayToLong(data, 20, 8);
		long duration = BufferUtils.byteArrayToLong(data, 28, 8);
		return new UUIDDurationData(duration, startTime);
	}

	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		int pos = 20;

		byte[] data = atom.getData();
		// The entry count is a single byte, so there are at most 255 pairs of 16 bytes each. For
		// example, a count of 2 puts the first pair at bytes 21 to 36 and the second at 37 to 52.
		int nmax = BufferUtils.byteArrayToInt(data, pos, 1);
		pos++;
		long[] startTimes = new long[nmax];
		long[] durations = new long[nmax];
		for (int n = 0; n < nmax; n++)
		{
			startTimes[n] = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;

			durations[n] = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[0];
		// Everything after the version byte and the three flag bytes is kept as one byte per
		// sample, copied into a new array.
		byte[] values = new byte[data.length - 4];
		System.arraycopy(data, 4, values, 0, values.length);
		return new SdtpData(version, values);
	}
	
	public static TrunData parseTrunAtom(IAtom atom)
	{
		int pos = 0;

		int version = -1;
		int flags = 0;
		int dataOffset = -1;
		int firstSampleFlags = -1;

		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();

		byte[] data = atom.getData();
		// The version is taken as a signed byte and the flags as the next three bytes, so the
		// sample count sits at offset 4 and the optional fields begin at 8.
		version = data[pos++];
		flags = BufferUtils.byteArrayToInt(data, pos, 3);
		pos += 3;
		int sampleCount = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		// data offset present
		if ((flags & 0x1) == 0x1)
		{
			dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		// first sample flags present
		if ((flags & 0x4) == 0x4)
		{
			firstSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		
		// Per-sample records are read only when at least one of the bits 0x100 to 0x800 is set.
		// With none of them set, the record list stays empty whatever sampleCount says.
		if((flags & 0xf00) != 0)
		{
			for(int i = 0;i < sampleCount;i++)
			{
				// Fields not flagged stay 0 in each record, while the header-level dataOffset and
				// firstSampleFlags stay -1 when absent. For example, with flags 0x301 each record
				// is 8 bytes, duration then size, starting at offset 12 after the data offset.
				int duration = 0;
				int size = 0;
				int ctts = 0;
				int sampleFlags = 0;
				
				// sample duration present
				if((flags & 0x100) == 0x100)
				{
					duration = BufferUtils.byteArrayToInt(data, pos, 4);
					pos += 4;
				}
				
				// sample size present
				if((flags & 0x200) == 0x200)
				{
					size = BufferUtils.byteArrayToInt(data, pos, 4);
					pos += 4;
				}
				
				// sample flags present
				if((flags & 0x400) == 0x400)
				{
					sampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
					pos += 4;
				}
				
				// sample composition time offset present
				if((flags & 0x800) == 0x800)
				{
					ctts = BufferUtils.byteArrayToInt(data, pos, 4);
					pos += 4;
				}
				
				TrunDataRecord trDataRecord = new TrunDataRecord(duration, size, sampleFlags, ctts);
				records.add(trDataRecord);
			}
		}
		
		TrunData trunData = new TrunData(version, flags, dataOffset, firstSampleFlags, records);

		return trunData;
	}

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// The sequence number follows the 4-byte version-and-flags header.
		int seq = BufferUtils.byteArrayToInt(data, 4, 4);

		return new MfhdData(seq);
	}
	
	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		int pos = 0;

		int version = -1;
		int flags = 0;
		int trackId = -1;
		long baseDataOffset = -1L;
		int sampleDescriptionIndex = -1;
		int defaultSampleDuration = -1;
		int defaultSampleSize = -1;
		int defaultSampleFlags = -1;
		
		byte[] data = atom.getData();
		// The track id sits at offset 4, and the optional fields follow from offset 8 in the order
		// of bits 0x1, 0x2, 0x8, 0x10 and 0x20, so each present field shifts the ones after it.
		// For example, flags 0x28 put the default duration at 8 and the default flags at 12.
		// Fields whose bit is clear keep -1, which TfhdData.toString treats as absent.
		version = data[pos++];
		flags = BufferUtils.byteArrayToInt(data, pos, 3);
		pos += 3;
		trackId = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		
		// base data offset present
		if((flags & 0x1) == 0x1)
		{
			baseDataOffset = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}

		// sample description index present
		if((flags & 0x2) == 0x2)
		{
			sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}

		// default sample duration present
		if((flags & 0x8) == 0x8)
		{
			defaultSampleDuration = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
	
		// default sample size present
		if((flags & 0x10) == 0x10)
		{
			defaultSampleSize = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}

		// default sample flags present
		if((flags & 0x20) == 0x20)
		{
			defaultSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}

		TfhdData tfhdData = new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);

		return tfhdData;
	}
	
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		UUIDCodecInfoData retData = null;
		
		int pos = 0;

		if (atom != null)
		{
			byte[] data = atom.getData();
			if (data == null)
				return null;
			

			// Skips the 16-byte identifier and 4 more bytes, so type, codec and record size are
			// read at offsets 20, 22 and 26, and the codec record starts at 28.
			pos += 16 + 4;

			int type = BufferUtils.byteArrayToInt(data, pos, 2);
			pos += 2;
			int codec = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			
			int recordSize = BufferUtils.byteArrayToInt(data, pos, 2);
			pos += 2;

			IMediaCodecInfo  codecInfo = null;
			
			// Type 8 builds an audio description and type 9 a video one, each deserializing
			// recordSize bytes from offset 28. Any other type, or a size of 0, leaves codecInfo
			// null.
			if (recordSize > 0)
			{
				if(type == 8)
				{
					codecInfo = new MediaCodecInfoAudio();
					codecInfo.deserialize(data, pos, recordSize);
				}
				else if(type == 9)
				{
					codecInfo = new MediaCodecInfoVideo();
					codecInfo.deserialize(data, pos, recordSize);
				}

				pos += recordSize;
			}
			
			retData = new UUIDCodecInfoData(type, codec, codecInfo);
		}
		
		return retData;
	}
	
	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		UUIDMetadataData retData = null;
		
		int pos = 0;

		if (atom != null)
		{
			byte[] data = atom.getData();
			if (data == null)
				return null;
			

			pos += 16 + 4;

			// The 4-byte length at offset 20 sets how many bytes are copied from offset 24. A
			// length of 0 gives an empty array, not null.
			int dataLen = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			
			byte[] metadata = new byte[dataLen];
			if (dataLen > 0)
			{
				System.arraycopy(data, pos, metadata, 0, dataLen);
				pos += dataLen;
			}
			
			retData = new UUIDMetadataData(metadata);
		}
		
		return retData;
	}

	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		UUIDPlayReadyData retData = null;
		
		int pos = 0;

		if (atom != null)
		{
			byte[] data = atom.getData();
			if (data == null)
				return null;
			

			// After the 16-byte identifier, the version byte sits at 16 and the flags at 17 to 19.
			// The flags are read as one value without moving pos, and the three single-byte reads
			// then move pos to 20.
			pos += 16;
			
			int version = data[pos++];
			int flags = BufferUtils.byteArrayToInt(data, pos, 3);
			
			// step through the flag bytes; the lowest one holds the override bit
			byte flagsHigh = data[pos++];
			byte flagsMiddle = data[pos++];
			
			// keyIds is the third flags byte. When its bit 0 is set, a 3-byte value at 20 and a
			// byte at 23 come next and the data length is read at 24; otherwise the length is read
			// at 20.
			byte keyIds = data[pos++];
			
			int extraValue = 0;
			byte extraByte = 0;
			if((keyIds & 1) == 1)
			{
				extraValue = BufferUtils.byteArrayToInt(data, pos, 3);
				pos += 3;

				extraByte = data[pos++];
			}
			
			int dataLen = BufferUtils.byteArrayToInt(data, pos, 4);
			
			// The whole payload array is passed on, not just the part after the length field.
			retData = new UUIDPlayReadyData(version, flags, extraValue, extraByte, dataLen, data);
		}
		
		return retData;
	}
	
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		UUIDDvrHeaderData retData = null;
		
		int pos = 0;

		if (atom != null)
		{
			byte[] d = atom.getData();
			if (d == null)
				return null;
			

			pos += 16;
			
			// Only the first byte is taken as the version, but pos skips 4. The four 8-byte
			// timestamps therefore start at 20, with duration at 52 and bitrate at 56.
			int version = d[pos];
			pos += 4;
			long dvrStart = BufferUtils.byteArrayToLong(d, pos, 8);
			pos += 8;
			long realStart = BufferUtils.byteArrayToLong(d, pos, 8);
			pos += 8;
			long packetStart = BufferUtils.byteArrayToLong(d, pos, 8);
			pos += 8;
			long packetStart90 = BufferUtils.byteArrayToLong(d, pos, 8);
			pos += 8;
			int duration = BufferUtils.byteArrayToInt(d, pos, 4);
			pos += 4;
			int bitrate = BufferUtils.byteArrayToInt(d, pos, 4);
			pos += 4;
			
			// The holder is always created, so callers get a non-null but unfilled holder when the
			// version is 1 or less or the encryption length is 0.
			DvrEncryptionInfoHolder encInfo = new DvrEncryptionInfoHolder();
			
			if(version > 1)
			{
				// From version 2 on, a 4-byte length at offset 60 gives the size of the encryption
				// block, which is copied from offset 64 and passed to the holder.
				int encryptionInfoLength = BufferUtils.byteArrayToInt(d, pos, 4);
				pos += 4;

				if (encryptionInfoLength > 0)
				{
					byte[] encryptionInfo = new byte[encryptionInfoLength];
					System.arraycopy(d,pos, encryptionInfo, 0, encryptionInfoLength);
					pos+=encryptionInfoLength;
					
					encInfo.deserialize(encryptionInfo);
				}
			}
			
			retData = new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encInfo);
		}
		
		return retData;
	}
}
