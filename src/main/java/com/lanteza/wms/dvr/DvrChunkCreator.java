/*
 * Adds two custom UUID atoms to the fragment writer. The first is a DVR chunk header holding
 * timecodes, media type, stream index and the serialized encryption list. The second is a
 * codec-info atom holding type, codec and the serialized codec configuration. getFragmentSize
 * extends the parent's size with room for both atoms so a buffer can be allocated first. Each
 * writer wraps its payload between the parent's startAtom and stopAtom and returns the end offset,
 * so calls can be chained into one buffer.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

public class DvrChunkCreator extends MP4FragmentWriter
{
	public static final String CODEC_INFO_GUID = "";
	/**
	 * Built once at class load; DvrChunkToAMFPacketParser matches on these bytes to find the
	 * codec-info and header atoms.
	 */
	public static final byte[] CODEC_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.getChars("", 258 / 55));
	public static final String DVR_HEADER_INFO_GUID = "";
	public static final byte[] DVR_HEADER_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.getChars("", 1330 / 234));

	public static int getFragmentSize(MP4FragmentWriterMedia mediaCtx, DvrPacketHolder dvrHolder, boolean isParentMP4)
	{
		int len = MP4FragmentWriter.getFragmentSize(mediaCtx, isParentMP4);
		
		len += 68;
		len += 4;

		// The holder's getSerializeSize is 0 when it has no entries, matching the header writer,
		// which then emits only a zero length field.
		DvrEncryptionInfoHolder encInfoHold = dvrHolder.getEncryptions();
		if(encInfoHold != null)
			len += encInfoHold.getSerializeSize();

		len = len + 4 + 16 + 8 + 8;

		// A null codec info adds nothing, just as writeAtomUUIDCodecInfo then writes a zero length
		// and no config bytes.
		IMediaCodecInfo mediaCodecInfo = dvrHolder.getCodecInfo();
		if(mediaCodecInfo != null)
			len += mediaCodecInfo.getSerializeSize();

		return len;
	}

	/**
	 * data must already have room for the whole atom, as sized by getFragmentSize. After the GUID
	 * the layout is: version byte 3, three zero flag bytes, four 8-byte timecodes (base, UTC,
	 * packet, packet90), 4-byte mediaType, 4-byte streamIndex, 4-byte encryption length, then the
	 * encryption bytes.
	 */
	public static int writeAtomUUIDDvrChunkHeader(byte[] data, int offset, MP4FragmentWriterContext ctx, DvrPacketHolder dvrHolder, long baseTimecode, int mediaType, int streamIndex)
	{
	    offset = startAtom(data, offset, ctx);
		int atomStartOffset = offset;
		String guid = Base64.getChars("", 1301 / 227);
	    byte[] guidBytes = BufferUtils.decodeHexString(guid);
	    System.arraycopy(guidBytes, 0, data, offset, guidBytes.length);
	    offset += guidBytes.length;
	    
		// version
		data[offset] = (byte) 3;
		offset++;

		// flags
		BufferUtils.intToByteArray(0, data, offset, 3);
		offset += 3;
		
		BufferUtils.longToByteArray(baseTimecode, data, offset, 8);
		offset += 8;
		BufferUtils.longToByteArray(dvrHolder.getUtcTimecode(), data, offset, 8);
		offset += 8;
		BufferUtils.longToByteArray(dvrHolder.getPacketTimecode(), data, offset, 8);
		offset += 8;
		BufferUtils.longToByteArray(dvrHolder.getPacketTimecode90(), data, offset, 8);
		offset += 8;
		
		BufferUtils.intToByteArray(mediaType, data, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(streamIndex, data, offset, 4);
		offset += 4;
		
		DvrEncryptionInfoHolder encInfoHold = dvrHolder.getEncryptions();
		int size = 0;
		byte[] encryptions = null;
		// The length field is written even when there is nothing to encrypt, so a reader can
		// always skip the payload by that length.
		if(encInfoHold != null && !encInfoHold.isEmpty())
		{
			encryptions = encInfoHold.serialize();
		    size = encryptions.length;
		}
		BufferUtils.intToByteArray(size, data, offset, 4);
		offset += 4;
		if(size > 0)
		{
			System.arraycopy(encryptions, 0, data, offset, size);
			offset += size;
		}
		
		String atomType = Base64.getChars("", 9 * 21);
		// stopAtom gets both the start offset recorded after startAtom and the end offset, which
		// lets it close the atom over exactly the bytes written here.
		stopAtom(data, offset, ctx, atomType, atomStartOffset);

		return offset;
	}

	/**
	 * Layout after the GUID: version byte 1, three zero flag bytes, 2-byte type, 4-byte codec,
	 * 2-byte config length, then the config bytes. serialize writes these and returns the offset
	 * past them.
	 */
	public static int writeAtomUUIDCodecInfo(byte[] data, int offset, MP4FragmentWriterContext ctx, IMediaCodecInfo mediaCodecInfo, int type, int codec)
	{
		offset = startAtom(data, offset, ctx);
		int atomStartOffset = offset;
	    String guid = FileChunk.toString(23 * 7, "");
	    byte[] guidBytes = BufferUtils.decodeHexString(guid);
	    System.arraycopy(guidBytes, 0, data, offset, guidBytes.length);
	    offset += guidBytes.length;
	    
		// version
		data[offset] = 1;
		offset++;

		// flags
		BufferUtils.intToByteArray(0, data, offset, 3);
		offset += 3;
		
		BufferUtils.intToByteArray(type, data, offset, 2);
		offset += 2;
		BufferUtils.intToByteArray(codec, data, offset, 4);
		offset += 4;

		int len = 0;
		if(mediaCodecInfo != null)
			len = mediaCodecInfo.getSerializeSize();
		BufferUtils.intToByteArray(len, data, offset, 2);
		offset += 2;
		if(len > 0 && mediaCodecInfo != null)
			offset = mediaCodecInfo.serialize(data, offset);
		
		String atomType = Base64.getChars("", 33 * 37);
		stopAtom(data, offset, ctx, atomType, atomStartOffset);

		return offset;
	}
}
