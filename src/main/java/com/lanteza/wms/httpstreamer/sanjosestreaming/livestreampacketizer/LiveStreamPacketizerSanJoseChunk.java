/*
 * Holds one output chunk of the packetizer as an ordered list of byte blocks, together with its
 * timing, encryption, codec, metadata and per-track counts. Blocks are appended with addBlock or
 * placed at a position with insertBlock, and both keep size equal to the sum of the block lengths.
 * addRTMPHeader, the media bytes and addRTMPFooter together build a tag with an 11-byte header and
 * a 4-byte trailing length. addMDATHeader puts an 8-byte box header in front of everything, so it
 * must be called after all other blocks have been added.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * size is the byte total of all blocks and is kept up to date by addBlock and insertBlock.
	 * dataSize is separate and changes only through setDataSize and incDataSize.
	 */
	private int size = 0;
	private int dataSize = 0;
	/**
	 * Stays at -1 until setStartTimecode is called.
	 */
	private long startTimecode = -1L;
	private long duration = 0L;
	private boolean cacheable = false;
	
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;
	
	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return this.chunkIndex;
	}

	public void addBlock(byte[] data, int off, int len)
	{
		this.blockList.add(new LiveStreamingSanJoseBlock(data, off, len));
		this.size += len;
	}

	/**
	 * Places the block at list index p, shifting later blocks back. List.add throws if p is
	 * greater than the current block count.
	 */
	public void insertBlock(int p, byte[] data, int off, int len)
	{
		this.blockList.add(p, new LiveStreamingSanJoseBlock(data, off, len));
		this.size += len;
	}

	public int getSize()
	{
		return this.size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public long getStartTimecode()
	{
		return this.startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return this.duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return this.blockList;
	}

	/**
	 * Replaces the list without recomputing size, so the caller must set size to match the new
	 * list.
	 */
	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}

	public boolean isCacheable()
	{
		return this.cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return this.blockList.size();
	}

	public String getEncUrl()
	{
		return this.encUrl;
	}
	
	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}
	
	public byte[] getEncRepeaterBytes()
	{
		return this.encRepeaterBytes;
	}
	
	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return this.dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}
	
	public void incDataSize(int len)
	{
		this.dataSize += len;
	}

	public boolean isWritePAT()
	{
		return this.writePAT;
	}
	
	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}
	
	public void incAudioCount()
	{
		this.audioCount++;
	}
	
	public void incVideoCount()
	{
		this.videoCount++;
	}

	public void incVideoKeyCount()
	{
		this.videoKeyCount++;
	}
	
	public int getAudioCount()
	{
		return this.audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return this.videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return this.videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}
	
	public int getStreamMode()
	{
		return this.streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	/**
	 * Builds an 11-byte tag header: 1 type byte, a 24-bit big-endian length, the low 24 bits of
	 * the timecode followed by its high byte, and 3 zero bytes. For example, timecode 0x01020304
	 * is written as 02 03 04 01.
	 */
	public void addRTMPHeader(int type, int len, long timecode)
	{
		byte[] buf = new byte[11];
		int p = 0;
		buf[p + 0] = (byte) type;
		p += 1;
		buf[p + 0] = (byte) (0xFF & (len >> 16));
		buf[p + 1] = (byte) (0xFF & (len >> 8));
		buf[p + 2] = (byte) (0xFF & len);
		p += 3;
		buf[p + 0] = (byte) (0xFF & (timecode >> 16));
		buf[p + 1] = (byte) (0xFF & (timecode >> 8));
		buf[p + 2] = (byte) (0xFF & timecode);
		buf[p + 3] = (byte) (0xFF & (timecode >> 24));
		p += 4;
		buf[p + 0] = (byte) 0;
		buf[p + 1] = (byte) 0;
		buf[p + 2] = (byte) 0;
		p += 3;
		this.addBlock(buf, 0, buf.length);
	}

	/**
	 * Writes a 4-byte big-endian total tag length, which is the payload length plus the 11-byte
	 * header. For example, len 100 is written as 0x0000006F (111).
	 */
	public void addRTMPFooter(int len)
	{
		byte[] buf = new byte[4];
		int p = 0;
		len += 11;
		buf[p + 0] = (byte) (0xFF & (len >> 24));
		buf[p + 1] = (byte) (0xFF & (len >> 16));
		buf[p + 2] = (byte) (0xFF & (len >> 8));
		buf[p + 3] = (byte) (0xFF & len);
		this.addBlock(buf, 0, buf.length);
	}
	
	/**
	 * The length field is size+8, so it counts the 8-byte header itself. For example, 1000 bytes
	 * of blocks give a field of 1008, and size becomes 1008 after the insert. Position 0 puts this
	 * header ahead of every block.
	 */
	public void addMDATHeader()
	{
		byte[] buf = new byte[8];
		BufferUtils.intToByteArray(this.size+8, buf, 0, 4);
		// Copies the first four bytes of the string, encoded in the platform default charset, in
		// as the box type.
		System.arraycopy(Base64.getChars("",15-(-46)).getBytes(), 0, buf, 4, 4);
		this.insertBlock(0, buf, 0, buf.length);
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}
}
