/*
 * Decodes one repeater record from a byte buffer into a holder whose repeaterType decides which
 * parts get filled: a media packet, a fragment header with audio or video media info, key info, or
 * a text message. deserialize reads a length-prefixed header part holding the common fields and
 * then the type-specific fields; for media packets, the bytes after the header part become the
 * packet payload. The sequence number is not part of the byte form and is assigned later by
 * SmoothStreamingRepeaterList.addRepeaterItem.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrEncryptionInfoFactory;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class SmoothStreamingRepeaterHolder
{
	/**
	 * REPEATER_START, REPEATER_END and REPEATER_RESET have no case in deserialize, so those
	 * holders carry only the common fields; SmoothStreamingRepeaterList.trim counts REPEATER_START
	 * items as fragment boundaries.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_MEDIAPACKET = 2;
	public static final int REPEATER_HEADER = 3;
	public static final int REPEATER_END = 4;
	public static final int REPEATER_RESET = 5;
	public static final int REPEATER_PLAYREADY = 6;
	public static final int REPEATER_MSG = 100;

	private long sequence = 0;
	private int repeaterType = 0;
	/**
	 * Track type; when decoding media info, deserialize treats 8 as audio and any other value as
	 * video.
	 */
	private int type = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	public SmoothStreamingRepeaterHolder()
	{
	}

	/**
	 * Reads a holder: 2 byte length of the header part, the header part, then the payload of a media packet.
	 */
	public static SmoothStreamingRepeaterHolder deserialize(byte[] header, int hoffset, int hlen)
	{
		SmoothStreamingRepeaterHolder rh = new SmoothStreamingRepeaterHolder();

		try
		{
			// Buffers shorter than 4 bytes return an empty holder with repeaterType 0, which
			// matches no case.
			if (hlen >= 4)
			{
				int dlen = BufferUtils.byteArrayToInt(header, hoffset, 2);
				// A header part longer than the bytes that follow is logged and returns that same
				// empty holder, while a read past the header part throws and yields null, so
				// callers must handle both outcomes.
				if (dlen > hlen - 2)
				{
					WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(dlen + ":" + hlen);
					return rh;
				}
				// Start of the media payload: the 2 length bytes plus the header part.
				int ppos = 2 + dlen;

				DataInputStream di = new DataInputStream(new ByteArrayInputStream(header, hoffset + 2, dlen));
				// Common part: one skipped byte, repeaterType, type, then fragmentId, startTime
				// and endTime as longs, 27 bytes in all.
				di.readByte();
				rh.repeaterType = di.readByte();
				rh.type = di.readByte();
				rh.fragmentId = di.readLong();
				rh.startTime = di.readLong();
				rh.endTime = di.readLong();

				switch (rh.repeaterType)
				{
					case REPEATER_MEDIAPACKET:
						rh.mediaPacket = new SmoothStreamingMediaPacket();
						rh.mediaPacket.setType(rh.type);
						rh.mediaPacket.setTimecode(di.readLong());
						rh.mediaPacket.setCTTS(di.readLong());
						rh.mediaPacket.setFrameType(di.readInt());
						// Example: a media packet header part is 27 + 8 + 8 + 4 = 47 bytes, so
						// with hlen 100, ppos is 49 and the payload is the last 51 bytes.
						rh.mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(header, hoffset + ppos, hlen - ppos));
						break;
					case REPEATER_HEADER:
						// Header records carry a 4-byte length with the fragment header bytes,
						// then a 4-byte length with optional serialized media info.
						int headerLen = di.readInt();
						byte[] headerBytes = new byte[headerLen];
						di.readFully(headerBytes);
						rh.fragmentHeader = new SmoothStreamingFragmentHeader();
						rh.fragmentHeader.setHeaderData(new PacketFragment(headerBytes, 0, headerLen));
						int infoLen = di.readInt();
						if (infoLen > 0)
						{
							byte[] infoBytes = new byte[infoLen];
							di.readFully(infoBytes);
							if (rh.type == 8)
								rh.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(infoBytes, 0, infoLen);
							else
								rh.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(infoBytes, 0, infoLen);
						}
						break;
					case REPEATER_PLAYREADY:
						int keyLen = di.readInt();
						if (keyLen > 0)
						{
							byte[] keyBytes = new byte[keyLen];
							di.readFully(keyBytes);
							// Decoded info of any other IDvrEncryptionInfo type is dropped,
							// leaving playReadyKeyInfo null.
							IDvrEncryptionInfo encInfo = DvrEncryptionInfoFactory.deserialize(keyBytes);
							if (encInfo instanceof PlayReadyKeyInfo)
								rh.playReadyKeyInfo = (PlayReadyKeyInfo)encInfo;
						}
						break;
					case REPEATER_MSG:
						// readUTF takes a 2-byte length followed by modified UTF-8 text.
						rh.repeaterMessage = di.readUTF();
						break;
				}
			}
		}
		catch (Exception e)
		{
			// Any read past the end of the header part ends here and returns null, including a
			// header, info or key length larger than what follows.
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(e.toString());
			rh = null;
		}

		return rh;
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

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
}
