/*
 * Carries one DVR repeater message and converts it to and from a binary frame. Each message has a
 * type code, timecode, sequence and versioned stream name, plus a payload that depends on the
 * type. serialize writes these into a body and transforms the body through CupertinoEncInfo when a
 * repeater key is given. It then prepends a four-byte header: a two-byte body length, a version
 * byte and a flags byte whose low bit marks a keyed body. deserialize reverses these steps using
 * the key it is given, and sniffForEncryption reads only that flag bit.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;
	
	/**
	 * Type codes are written as the first body byte, and each selects which payload, if any,
	 * follows the common fields in serialize and deserialize.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int REPEATER_STATE_INFO = 7;
	public static final int REPEATER_INITIAL_MANIFEST_END = 8;
    
	/**
	 * Free-text message type, whose payload is a single writeUTF string.
	 */
	public static final int REPEATER_MSG = 100;

	public static final String PING_MSG = "";
	
	private long timecode = 0;
	private long sequence = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	/**
	 * deserialize fills at most one of these payload fields, chosen by repeaterType, and serialize
	 * writes only the one that matches its type.
	 */
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	private List<DvrManifestEntry> manifestEntries = null;
	private DvrManifestEntryRangeGroup entryRanges = null;
	private DvrStreamStoreState state = null;
	
	/**
	 * Used by deserialize and createRepeaterMessage; sequence and timecode stay 0 until set.
	 */
	public DvrRepeaterHolder()
	{
		versionedStreamName = "";
	}
	
	public DvrRepeaterHolder(int type, long sequence, String versionedStreamName)
	{
		this.repeaterType = type;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}
	
	public DvrRepeaterHolder(int type, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = type;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}
	
	/**
	 * Keeps the list reference as given. addEntriesToRepeaterHolders passes subList views, so the
	 * source list must not be structurally changed before serialize runs.
	 */
	public DvrRepeaterHolder(int type, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
	{
		this.repeaterType = type;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}
	
	public DvrRepeaterHolder(int type, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = type;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}

	public DvrRepeaterHolder(int type, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this.repeaterType = type;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}

	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}
	
	/**
	 * Checks the low bit of the fourth byte, which is where serialize writes the flags byte,
	 * without reading the body. It returns false when len is under 4, and also when the index
	 * falls outside the array, which is caught and logged.
	 */
	public static boolean sniffForEncryption(byte[] buf, int offset, int len)
	{
		boolean isEnc = false;
		
		try
		{
			if (len >= 4)
			{
				int pos = 3;
				isEnc = (buf[offset+pos] & 0x01) == 0x01;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 4)+ex.toString());
			ex.printStackTrace();
			isEnc = false;
		}
		
		return isEnc;
	}
	
	/**
	 * Parses one frame written by serialize. It returns an empty holder of type 0 when len is
	 * under 4 or when bodyLen exceeds len minus the two length bytes. It returns null when any
	 * read or payload parse throws.
	 */
	public static DvrRepeaterHolder deserialize(byte[] buf, int offset, int len, String repeaterKey)
	{
		DvrRepeaterHolder packetHolder = new DvrRepeaterHolder();
		
		try
		{
			if (len >= 4)
			{
				int pos = 0;
				int bodyLen = BufferUtils.byteArrayToInt(buf,offset+pos,2);
				pos += 2;
				
				if (bodyLen > len-pos)
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 4)+bodyLen+""+len);
				}
				else
				{
					int version = BufferUtils.byteArrayToInt(buf,offset+pos,1);
					pos += 1;
					int flags = buf[offset+pos];
					pos += 1;
					boolean isEnc = (flags & 0x01) == 0x01;
					
					byte[] body = new byte[bodyLen];
					System.arraycopy(buf, offset+pos, body, 0, bodyLen);
					
					// Whether the body is transformed depends only on whether repeaterKey is
					// empty, not on the flags bit read above.
					byte[] decryptedBody = DvrRepeaterHolder.decryptPayload(body, repeaterKey);

					ByteArrayInputStream inb = new ByteArrayInputStream(decryptedBody);
					DataInputStream in = new DataInputStream(inb);
						
					// The common fields are read in the same order serialize writes them: type
					// byte, timecode, sequence, then the UTF stream name.
					packetHolder.repeaterType = in.readByte();
					packetHolder.timecode = in.readLong();
					packetHolder.sequence = in.readLong();
					packetHolder.versionedStreamName = in.readUTF();
					
					switch(packetHolder.repeaterType)
					{
						case REPEATER_INITIAL_MANIFEST:
							// A size of 0 means serialize had no manifest, so manifest stays null.
							int serSize = in.readInt();
							if (serSize > 0)
							{
								byte[] serializedBytes = readSizedBytes(in, serSize);
								packetHolder.manifest = new DvrInternalManifest();
								packetHolder.manifest.deserialize(serializedBytes);
							}
							break;
						case REPEATER_ADD_MANIFEST_ENTRIES:
							// An entry count is followed by one length-prefixed block per entry. A
							// block with zero length is skipped, so the list can end up shorter
							// than the count.
							int size = in.readInt();
							if (size > 0)
							{
								List<DvrManifestEntry> entrys = new ArrayList<DvrManifestEntry>();
								for(int i=0;i<size;i++)
								{
									int serSize2 = in.readInt();
									if (serSize2 > 0)
									{
										byte[] serializedBytes = readSizedBytes(in, serSize2);
										entrys.add(DvrManifestEntryFactory.deserialize(serializedBytes));
									}
								}
								packetHolder.manifestEntries = entrys;
							}
							break;
						case REPEATER_START:
							break;
						case REPEATER_END:
							break;
						case REPEATER_RESET:
							break;
						case REPEATER_MSG:
							packetHolder.repeaterMessage = in.readUTF();
							break;
						case REPEATER_REMOVE_MANIFEST_ENTRIES:
							// A size of 0 means no ranges were written, so entryRanges stays null.
							int size3 = in.readInt();
							if (size3 > 0)
							{
								byte[] serializedBytes = readSizedBytes(in, size3);
								packetHolder.entryRanges = new DvrManifestEntryRangeGroup();
								packetHolder.entryRanges.deserialize(serializedBytes);
							}
							break;
						case REPEATER_INITIAL_MANIFEST_END:
							break;
						case REPEATER_STATE_INFO:
							// Reads a size and then that many bytes of state; a size of 0 or less
							// leaves state null.
							size = in.readInt();
							if (size > 0)
							{
								byte[] serializedBytes = readSizedBytes(in, size);
								packetHolder.state = DvrStreamStoreState.deserialize(serializedBytes);
							}
							break;
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 124)+ex.toString());
			packetHolder = null;
		}
		
		return packetHolder;
	}
	
	/**
	 * Compares the size with in.available() before allocating, so a corrupt or oversized length
	 * throws EOFException instead of allocating a huge array. For a stream over a
	 * ByteArrayInputStream, available() is exactly the number of bytes left.
	 */
	private static byte[] readSizedBytes(DataInputStream in, int size) throws IOException
	{
		if (size > in.available())
			throw new EOFException();
		byte[] bytes = new byte[size];
		in.readFully(bytes);
		return bytes;
	}

	/**
	 * Variant without a key: the body is parsed exactly as read.
	 */
	public static DvrRepeaterHolder deserialize(byte[] buf, int offset, int len)
	{
		return deserialize(buf, offset, len, null);
	}

	/**
	 * Builds a REPEATER_MSG holder with sequence and timecode at 0 and an empty stream name.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String message)
	{
		DvrRepeaterHolder msgHolder = new DvrRepeaterHolder();
		msgHolder.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		msgHolder.setRepeaterMessage(message);
		return msgHolder;
	}
	
	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String message)
	{
		DvrRepeaterHolder msgHolder = new DvrRepeaterHolder();
		msgHolder.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		msgHolder.setRepeaterMessage(message);
		msgHolder.setSequence(sequence);
		return msgHolder;
	}

	/**
	 * Maximum number of entries that addEntriesToRepeaterHolders puts into one holder.
	 */
	private static final int WR_INTERNAL_MF_MAXSIZE = 100;

	/**
	 * Appends one REPEATER_ADD_MANIFEST_ENTRIES holder for each block of up to 100 entries, all
	 * with the same sequence and stream name. For example, 250 entries give blocks [0,100),
	 * [100,200) and [200,250). Null or empty input adds nothing.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> holderList, List<DvrManifestEntry> manifestEntries)
	{
		if (manifestEntries != null && !manifestEntries.isEmpty())
		{
			int fullSize = manifestEntries.size();
			for (int start=0;start<fullSize;start+=WR_INTERNAL_MF_MAXSIZE)
			{
				int last = Math.min(start+WR_INTERNAL_MF_MAXSIZE, fullSize);
				holderList.add(new DvrRepeaterHolder(REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, manifestEntries.subList(start, last)));
			}
		}
	}
	
	/**
	 * Returns the framed bytes in header, with hoffset 0 and hlen set to the full frame length.
	 * Every type listed in the switch sets the returned type to 9, while other codes keep
	 * repeaterType and write only the common fields. If anything throws, the error is logged and
	 * the header fields are not set by this method.
	 */
	public DvrRepeaterHolderSerialized serialize(String repeaterKey)
	{
		DvrRepeaterHolderSerialized holder = new DvrRepeaterHolderSerialized();
		holder.timecode = this.timecode;
		holder.type = repeaterType;
		
		try
		{
			byte flags = 0;
			// Bit 0 marks a keyed body; sniffForEncryption reads this bit from the frame.
			if (!StringUtils.isEmpty(repeaterKey))
				flags |= (byte)0x01;
			
			ByteArrayOutputStream outb = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(outb);
			
			out.writeByte((byte)repeaterType);
			out.writeLong(timecode);
			out.writeLong(sequence);
			out.writeUTF(versionedStreamName);
			
			switch(repeaterType)
			{
				case REPEATER_START:
					holder.type = 9;
					break;
				case REPEATER_END:
					holder.type = 9;
					break;
				case REPEATER_INITIAL_MANIFEST:
					holder.type = 9;
					// Writing a size of 0 tells deserialize that no manifest follows.
					if (this.manifest == null)
						out.writeInt(0);
					else
					{
						byte[] serializedBytes = this.manifest.serialize(true);
						out.writeInt(serializedBytes.length);
						out.write(serializedBytes);
					}
					break;
				case REPEATER_INITIAL_MANIFEST_END:
					holder.type = 9;
					break;
				case REPEATER_ADD_MANIFEST_ENTRIES:
					holder.type = 9;
					if (this.manifestEntries == null || this.manifestEntries.isEmpty())
						out.writeInt(0);
					else
					{
						out.writeInt(manifestEntries.size());
						for(DvrManifestEntry entry : this.manifestEntries)
						{
							byte[] serializedBytes = entry.serialize();
							out.writeInt(serializedBytes.length);
							out.write(serializedBytes);
						}
					}
					break;
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
					holder.type = 9;
					if (this.entryRanges == null)
						out.writeInt(0);
					else
					{
						byte[] serializedBytes = this.entryRanges.serialize();
						out.writeInt(serializedBytes.length);
						out.write(serializedBytes);
					}
					break;
				case REPEATER_STATE_INFO:
					holder.type = 9;
					// Unlike the other payload types, a null state writes no size field at all.
					if (this.state != null)
					{
						byte[] serializedBytes = this.state.serialize();
						out.writeInt(serializedBytes.length);
						out.write(serializedBytes);
					}
					break;
				case REPEATER_MSG:
					holder.type = 9;
					// writeUTF throws on a null message or one longer than 65535 encoded bytes,
					// and the catch below logs that exception.
					out.writeUTF(this.repeaterMessage);
					break;
			}
		
			byte[] fullBody = DvrRepeaterHolder.encryptPayload(outb, repeaterKey);
			
			// header: body length, version, flags; followed by the body
			ByteArrayOutputStream outb2 = new ByteArrayOutputStream();
			DataOutputStream out2 = new DataOutputStream(outb2);
			// Only the low 16 bits of the length are written; for example, 70000 is written as
			// 4464. The body must therefore stay within 65535 bytes for the field to hold its real
			// length.
			out2.writeShort((short)fullBody.length);
			out2.writeByte((byte)0x01);
			out2.writeByte(flags);
			out2.write(fullBody);
				
			byte[] outBytes = outb2.toByteArray();
			int outLen = outBytes.length;
				
			holder.header = outBytes;
			holder.hoffset = 0;
			holder.hlen = outLen;
			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(1813, "")+ex.toString());
			ex.printStackTrace();
		}

		return holder;
	}

	/**
	 * With a non-empty key, passes the body bytes and the key to CupertinoEncInfo; otherwise it
	 * returns the body unchanged. decryptPayload makes the matching call, so sender and receiver
	 * must agree on the key, or on having none.
	 */
	private static byte[] encryptPayload(ByteArrayOutputStream outb, String repeaterKey)
	{
		byte[] portalBytes = null;
		if (!StringUtils.isEmpty(repeaterKey))
			portalBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(outb.toByteArray(), repeaterKey);
		else
			portalBytes = outb.toByteArray();
		return portalBytes;
	}

	private static byte[] decryptPayload(byte[] body, String repeaterKey)
	{
		byte[] portalBytes = null;
		if (!StringUtils.isEmpty(repeaterKey))
			portalBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(body, repeaterKey);
		else
			portalBytes = body;
		return portalBytes;
	}
	
	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}
	
	public int getRepeaterType()
	{
		return repeaterType;
	}
	
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public DvrStreamStoreState getState()
	{
		return state;
	}
	
	/**
	 * Returns a fixed label for each type code in the switch, and a default label for any other
	 * code.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String rtnStr = Base64.getChars("", 81);
		switch(repeaterType)
		{
			case REPEATER_START:
				rtnStr = Base64.getChars("", 5);
				break;
			case REPEATER_END:
				rtnStr = Base64.getChars("", 341);
				break;
			case REPEATER_RESET:
				rtnStr = Base64.getChars("", 120);
				break;
			case REPEATER_INITIAL_MANIFEST:
				rtnStr = FileChunk.toString(273, "");
				break;
			case REPEATER_INITIAL_MANIFEST_END:
				rtnStr = Base64.getChars("", 3213);
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES:
				rtnStr = Base64.getChars("", 273);
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				rtnStr = Base64.getChars("", 3);
				break;
			case REPEATER_STATE_INFO:
				rtnStr = FileChunk.toString(891, "");
				break;
			case REPEATER_MSG:
				rtnStr = FileChunk.toString(3, "");
				break;
		}
		return rtnStr;
	}
	
	/**
	 * The entry count is 0 when manifestEntries is null.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.getChars("",112)
				,sequence
				,timecode
				,repeaterTypeToString(repeaterType)
				,repeaterMessage
				,versionedStreamName
				,manifestEntries == null ? 0 : manifestEntries.size()
				);
	}
}
