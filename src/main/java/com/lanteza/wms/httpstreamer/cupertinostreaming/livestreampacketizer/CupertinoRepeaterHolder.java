/*
 * Describes one repeater event: a type code with a timecode, sequence and chunk id, plus fields
 * that depend on the type. deserialize rebuilds a holder from a length-prefixed binary header. The
 * constructors build the start, end, TS and reset kinds in code, and createRepeaterMessage builds
 * a text message. The getters and setters expose every field.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class CupertinoRepeaterHolder
{
	/**
	 * Types 11 to 13 are parsed exactly like 1 to 3; only types 1 to 4 have constructors here.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_STARTAUDIO = 11;
	public static final int REPEATER_ENDAUDIO = 12;
	public static final int REPEATER_TSAUDIO = 13;
	public static final int REPEATER_MSG = 100;
	
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private CupertinoTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	/**
	 * Empty rather than null by default, so getEncUrl returns a string even for a holder that is
	 * not a start.
	 */
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	
	/**
	 * Layout: a two-byte length, then that many bytes of root header read through a
	 * DataInputStream (an ignored byte, the type byte, timecode and sequence longs, the chunk id
	 * int, then fields for the type), then, for TS types, the payload. There are three outcomes: a
	 * filled holder; an empty holder of type 0 when hlen is under 4 or the length overruns; and
	 * null when reading throws.
	 */
	public static CupertinoRepeaterHolder deserialize(byte[] header,int hoffset,int hlen)
	{
		CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder();
		
		try
		{
			if (hlen>=4)
			{
				int spos = 0;
				// Reads the root header length. For example, hlen 100 and dlen 30 leave 68 bytes
				// after the header, which TS types take as their payload.
				int dlen = BufferUtils.byteArrayToInt(header,hoffset+spos,2);
				spos+=2;
				
				// An overrun logs both lengths and returns the empty holder, not null.
				if (dlen>(hlen-spos))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(dlen+":"+hlen);
					return rh;
				}
							
				ByteArrayInputStream bais = new ByteArrayInputStream(header,hoffset+spos,dlen);
				DataInputStream di = new DataInputStream(bais);
				
				// ROOTHEADER
				int ppos = spos + dlen;

				di.readByte();
				rh.repeaterType = di.readByte();
				rh.timecode = di.readLong();	
				rh.sequence = di.readLong();
				rh.chunkId = di.readInt();

				switch(rh.repeaterType)
				{
					case REPEATER_START:
					case REPEATER_STARTAUDIO:
						rh.streamMode = di.readInt();
						rh.videoCodec = di.readInt();
						rh.audioCodec = di.readInt();
						// readUTF expects its own two-byte length before the modified UTF-8 bytes.
						rh.encUrl = di.readUTF();
						// A length of zero or less leaves encRepeaterBytes null.
						short repeaterLen = di.readShort();
						if (repeaterLen>0)
						{
							rh.encRepeaterBytes = new byte[repeaterLen];
							di.read(rh.encRepeaterBytes);
						}
						break;
					case REPEATER_END:
					case REPEATER_ENDAUDIO:
						break;
					case REPEATER_TS:
					case REPEATER_TSAUDIO:
						byte type = di.readByte();
						int dataLen = di.readInt();
						byte codec = di.readByte();
						boolean isKey = (di.readByte() != (byte)0);
						long timecode90 = di.readLong();
						// The holder keeps a reference to the caller's header array, not a copy,
						// so that buffer must not be reused while the holder is in use. Its slice
						// runs from the payload offset to the end of hlen.
						rh.holder = new CupertinoTSHolder(type, codec, header, hoffset+ppos, hlen-ppos, rh.timecode, timecode90);
						rh.holder.setKey(isKey);
						// Replaces the default dataLen, which equals the slice length, with the
						// value read from the header.
						rh.holder.setDataLen(dataLen);
						break;
					case REPEATER_RESET:
						break;
					case REPEATER_SETCODECINFOVIDEO:
						rh.codecInfoVideo = new MediaCodecInfoVideo();
						byte[] videoDataBytes = null;
						// A zero length still yields an empty MediaCodecInfoVideo with nothing
						// deserialized into it.
						int videoDataBytesLen = di.readInt();
						if (videoDataBytesLen>0)
						{
							videoDataBytes = new byte[videoDataBytesLen];
							di.read(videoDataBytes);
							rh.codecInfoVideo.deserialize(videoDataBytes, 0, videoDataBytesLen);
						}
						break;
					case REPEATER_SETCODECINFOAUDIO:
						rh.codecInfoAudio = new MediaCodecInfoAudio();
						byte[] audioDataBytes = null;
						int audioDataBytesLen = di.readInt();
						if (audioDataBytesLen>0)
						{
							audioDataBytes = new byte[audioDataBytesLen];
							di.read(audioDataBytes);
							rh.codecInfoAudio.deserialize(audioDataBytes, 0, audioDataBytesLen);
						}
						break;
						// An unknown type matches no case and keeps only the root header fields.
						case REPEATER_MSG:
							rh.repeaterMessage = di.readUTF();
							break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(e.toString());
			// Any read failure, such as an EOF from a root header shorter than its fields, returns
			// null instead of a partial holder.
			rh = null;
		}
		
		return rh;
	}
	
	public static CupertinoRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder();
		// Only the type and the message are set; sequence, timecode and chunk id stay 0.
		rh.setRepeaterType(REPEATER_MSG);
		rh.setRepeaterMessage(repeaterMessage);
		return rh;
	}
	
	public CupertinoRepeaterHolder()
	{
		
	}
	
	/**
	 * Builds a start holder: initTimecode becomes its timecode and encKeyBytes its
	 * encRepeaterBytes.
	 */
	public CupertinoRepeaterHolder(long sequence,int chunkId,int streamMode,int videoCodec,int audioCodec,String encUrl,long initTimecode,byte[] encKeyBytes)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = initTimecode;
		this.encRepeaterBytes = encKeyBytes;
		this.repeaterType = REPEATER_START;
	}

	public CupertinoRepeaterHolder(long sequence,int chunkId,long endTimecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId; 	
		this.timecode = endTimecode;
		this.repeaterType = REPEATER_END;
	}
	
	/**
	 * Takes its timecode from the TS holder, so holder must not be null.
	 */
	public CupertinoRepeaterHolder(long sequence,int chunkId,CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * A reset carries only the sequence; every other field keeps its default.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence; 	
		this.repeaterType = REPEATER_RESET;
	}
	
	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(CupertinoTSHolder holder)
	{
		this.holder = holder;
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

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encKeyBytes)
	{
		this.encRepeaterBytes = encKeyBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
