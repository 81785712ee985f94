/*
 * Wraps either a single media packet with its timing, codec and key-frame details, or a group
 * built by adding child holders. addHolder keeps the group's running totals. The first child sets
 * the group's packet, timecodes and metadata packet; every non-config child adds to the packet
 * count and byte size; each later child stretches the duration. getFirstPacket and getLastPacket
 * reach into groups for an edge packet. Encryption info is collected in a DvrEncryptionInfoHolder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds a packet and all loads of things about it. It can hold
 * a single AMFPacket, or a list of AMFPackets (a group)
 *
 */
public class DvrPacketHolder
{

	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;

	private List<DvrPacketHolder> holders = null;

	/**
	 * -1 marks a timecode that has not been set.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;

	private boolean codecConfig = false;
	private boolean isKey = false;
	/**
	 * Only addHolder increments this, so a single-packet holder reports 0.
	 */
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo=null;	
	
	private DvrEncryptionInfoHolder encryptions=new DvrEncryptionInfoHolder();

	public DvrPacketHolder()
	{
	}
	
	public DvrPacketHolder(AMFPacket packet, int mediaType, int codec, boolean isCodecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = mediaType;
		this.codec = codec;
		this.codecConfig = isCodecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		
		// Codec config packets add neither size nor duration. For other packets, the duration
		// starts as the packet's own timecode, narrowed to int.
		if(packet!=null && !isCodecConfig)
		{
			dataLen+=computeSize(packet);
			duration = (int)packet.getTimecode();
		}		
	}
	
	// audio packets with codec id 10 get 5 extra bytes
	private final int computeSize(AMFPacket packet)
	{
		// For example, a 200-byte packet of type 8 with audio codec 10 counts as 205; any other
		// packet counts at its own size.
		int psize=packet.getSize();
		if(packet.getType()==8)
		{
			int audioCodec=FLVUtils.getAudioCodec(packet);
			if(audioCodec==10)
			{
				psize=psize+5;
			}
		}
		return psize;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}
	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode=utcTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public void addHolder(DvrPacketHolder holder)
	{
		if(holders == null)
		{
			holders = new ArrayList<DvrPacketHolder>();
		}

		holders.add(holder);

		// Codec config children are kept in the list but left out of packetCount and dataLen.
		if(!holder.isCodecConfig())
		{
			packetCount++;
			dataLen +=computeSize(holder.getPacket());
		}

		// Only the first child sets these fields, so the group keeps the earliest added child's
		// packet, timecodes and metadata packet.
		if(holders.size() == 1)
		{
			packet = holder.packet;
			packetTimecode = holder.packetTimecode;
			packetTimecode90 = holder.packetTimecode90;
			metaDataPacket = holder.metaDataPacket;
		}
		else if(holders.size() > 1)
		{
			// Duration spans from the first child's timecode to the end of the newest child. A
			// first child at 1000 and a new child at 1066 lasting 33 give 99. The result is cast
			// to int.
			duration = (int)(holder.packetTimecode - packetTimecode + holder.duration);
		}		
	}

	public boolean isGroup()
	{
		// A holder becomes a group on its first addHolder call and stays one, and its list then
		// always has at least one entry.
		return holders != null;
	}

	public List<DvrPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean isCodecConfig)
	{
		this.codecConfig = isCodecConfig;
	}

	public boolean isKey()
	{
		return isKey;
	}

	public void setKey(boolean isKey)
	{
		this.isKey = isKey;
	}
	
	public int getDuration()
	{
		return duration;
	}

	/**
	 * Total size of the held non codec config packets
	 * @return size in bytes
	 */
	public int getDataLen()
	{
		return dataLen;
	}

	
	public void setDataLen(int dataLen)
	{
		this.dataLen=dataLen;
	}
	
	/**
	 * Codec info
	 */
	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo=codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}
	
	public static AMFPacket getLastPacket(DvrPacketHolder holder)
	{
		if(holder.isGroup())
		{
			List<DvrPacketHolder> holderList = holder.getHolders();
			// Recursing into the last child means nested groups resolve to their deepest last
			// packet.
			return getLastPacket(holderList.get(holderList.size()-1));
		}
		else
		{
			return holder.getPacket();
		}
	}
	
	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		if(holder.isGroup())
		{
			List<DvrPacketHolder> holderList = holder.getHolders();
			return getLastPacket(holderList.get(0));
		}
		else
		{
			return holder.getPacket();
		}
	}

	public void addEncryption(IDvrEncryptionInfo encryptionInfo)
	{
		if(encryptions==null)
		{
			encryptions=new DvrEncryptionInfoHolder();
		}
		encryptions.addEncryption(encryptionInfo);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> encryptionInfo)
	{
		if(encryptions==null)
		{
			encryptions=new DvrEncryptionInfoHolder();
		}
		encryptions.addEncryptions(encryptionInfo);
	}
	
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	
	
	@Override
	public String toString()
	{
		String groupType = String.format(FileChunk.toString(55*41,""), isKey?Base64.getChars("",55*29):"",
				codecConfig?Base64.getChars("",-30-39):"");

		String codecTypeS = "";		
		switch(type)
		{
			case 8:
				codecTypeS="";
				break;
			case 9:
				codecTypeS="";
				break;
		}
		
		
		return String.format(FileChunk.toString(39*25,""), codecTypeS, packetTimecode, utcTimecode, duration, groupType,
										codec, packetCount, dataLen,encryptions.size(),packet);
	}
}
