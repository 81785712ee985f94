/*
 * Carries one repeater event (stream start, end, TS or metadata packet, reset, codec info or text
 * message) and converts it to and from a length-prefixed binary header. serialize writes a
 * two-byte body length, then a root header of version byte, type byte, timecode, sequence and
 * chunk id, then fields that depend on the type. deserialize reads the same layout back in the
 * same order, so the two switches must change together. For TS and metadata events the media bytes
 * are not written into the header: serialize hands them back as a separate data range, and
 * deserialize expects them to sit right after the header in the same buffer.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SanJoseRepeaterHolder
{
	/**
	 * Type codes travel as one signed byte in the root header, so every code, including 100, must
	 * stay within 127.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_MSG = 100;
	
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	/**
	 * Set only for TS and metadata events; its block range is the payload carried beside the
	 * header, not inside it.
	 */
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	private String encUrl = "";
	/**
	 * Optional bytes sent with a START event; null and a zero-length array both serialize as
	 * length 0.
	 */
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	
	/**
	 * Maps a type code to a label for logging; each of the eight constants above has its own case.
	 */
	public static String repeaterTypeToString(int type)
	{
		// Fallback label for any value without a case, such as 0 from a default-constructed
		// holder.
		String typeStr = FileChunk.toString(202 / 46, "");
		
		switch(type)
		{
			case REPEATER_START:
				typeStr = FileChunk.toString(1067 / 217, "");
				break;
			case REPEATER_END:
				typeStr = Base64.getChars("", 71 - 59);
				break;
			case REPEATER_TS:
				typeStr = Base64.getChars("", 731 / 180);
				break;
			case REPEATER_RESET:
				typeStr = FileChunk.toString(18 + 31, "");
				break;
			case REPEATER_SETCODECINFOVIDEO:
				typeStr = FileChunk.toString(212 / 66, "");
				break;
			case REPEATER_SETCODECINFOAUDIO:
				typeStr = FileChunk.toString(33 * 37, "");
				break;
			case REPEATER_MSG:
				typeStr = Base64.getChars("", 576 / 104);
				break;
			case REPEATER_METADATA:
				typeStr = FileChunk.toString(880 / 206, "");
				break;
		}
		
		return typeStr;
	}
	
	/**
	 * Rebuilds a holder from header[hoffset .. hoffset+hlen). Returns null if any read throws, but
	 * returns a holder with type 0 and default fields when hlen is under 4 or the length prefix
	 * claims more bytes than are present, so callers must handle both outcomes.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] header,int hoffset,int hlen)
	{
		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder();
		
		try
		{
			if (hlen>=4)
			{
				int spos = 0;
				int dlen = BufferUtils.byteArrayToInt(header,hoffset+spos,2);
				spos+=2;
				
				// Example: hlen 10 with dlen 20 fails here because only 8 bytes follow the prefix.
				if (dlen>(hlen-spos))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(15 * 61, "")+dlen+""+hlen);
					return rh;
				}
							
				ByteArrayInputStream bais = new ByteArrayInputStream(header,hoffset+spos,dlen);
				DataInputStream di = new DataInputStream(bais);
				
				// ROOTHEADER
				int ppos = spos + dlen;

				// Skips the version byte that serialize writes as 1; its value is not checked.
				di.readByte();
				rh.repeaterType = di.readByte();
				rh.timecode = di.readLong();	
				rh.sequence = di.readLong();
				rh.chunkId = di.readInt();

				switch(rh.repeaterType)
				{
					case REPEATER_START:
						rh.streamMode = di.readInt();
						rh.videoCodec = di.readInt();
						rh.audioCodec = di.readInt();
						rh.encUrl = di.readUTF();
						// Read as a signed short; only a positive value leads to reading that many
						// bytes.
						short repeaterLen = di.readShort();
						if (repeaterLen>0)
						{
							rh.encRepeaterBytes = new byte[repeaterLen];
							di.read(rh.encRepeaterBytes);
						}
						break;
					case REPEATER_END:
						break;
					case REPEATER_TS:
					case REPEATER_METADATA:
						byte type = di.readByte();
						int duration = di.readInt();
						byte codec = di.readByte();
						boolean isKey = (di.readByte() != (byte)0);
						// The payload is everything after the header block, starting at ppos = 2 +
						// dlen. For a TS event dlen is 29 (22 root bytes plus 1+4+1+1), so with
						// hlen 1031 the holder gets 1000 bytes starting at hoffset+31, stamped
						// with the root-header timecode.
						rh.holder = new SanJoseTSHolder(type, codec, header, hoffset+ppos, hlen-ppos, rh.timecode);
						rh.holder.setKey(isKey);
						rh.holder.setDuration(duration);
						break;
					case REPEATER_RESET:
						break;
					case REPEATER_SETCODECINFOVIDEO:
						// A size of 0 leaves an empty MediaCodecInfoVideo rather than null;
						// serialize writes size 0 when its codec info is null, so null does not
						// survive the round trip.
						rh.codecInfoVideo = new MediaCodecInfoVideo();
						byte[] videoDataBytes = null;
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
						case REPEATER_MSG:
							rh.repeaterMessage = di.readUTF();
							break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.getChars("", 39 * 13)+e.toString());
			rh = null;
		}
		
		return rh;
	}
	
	/**
	 * Builds a MSG event; sequence, chunk id and timecode stay 0.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		SanJoseRepeaterHolder rh = new SanJoseRepeaterHolder();
		rh.setRepeaterType(REPEATER_MSG);
		rh.setRepeaterMessage(repeaterMessage);
		return rh;
	}
	
	public SanJoseRepeaterHolder()
	{
		
	}
	
	/**
	 * START event; initTimecode becomes the root-header timecode and encKeyBytes the optional
	 * START bytes.
	 */
	public SanJoseRepeaterHolder(long sequence,int chunkId,int streamMode,int videoCodec,int audioCodec,String encUrl,long initTimecode,byte[] encKeyBytes)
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

	public SanJoseRepeaterHolder(long sequence,int chunkId,long endTimecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId; 	
		this.timecode = endTimecode;
		this.repeaterType = REPEATER_END;
	}
	
	/**
	 * TS event; holder must be non-null because its timecode is read here.
	 */
	public SanJoseRepeaterHolder(long sequence,int chunkId,SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * RESET event carries only a sequence; chunk id and timecode serialize as 0.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence; 	
		this.repeaterType = REPEATER_RESET;
	}
	
	/**
	 * On success header holds the whole length-prefixed block, and for TS and metadata data,
	 * doffset and dlen give the holder's block range to be sent after it.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized rds = new SanJoseRepeaterHolderSerialized();
		rds.timecode = this.timecode;
		rds.type = this.repeaterType;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Placeholder for the body length, overwritten once the final size is known.
			dos.writeShort(0);
				
			// ROOTHEADER

			dos.writeByte(1);
			dos.writeByte(this.repeaterType);
			dos.writeLong(this.timecode);
			dos.writeLong(this.sequence);
			dos.writeInt(this.chunkId);
			
			switch(this.repeaterType)
			{
				case REPEATER_START:
					// rds.type is 9 for START, END, TS, metadata and both codec-info events; RESET
					// and MSG keep the repeater type copied above.
					rds.type = 9;
					dos.writeInt(this.streamMode);
					dos.writeInt(this.videoCodec);
					dos.writeInt(this.audioCodec);
					dos.writeUTF(this.encUrl);
					if (this.encRepeaterBytes != null)
					{
						dos.writeShort(this.encRepeaterBytes.length);
						dos.write(this.encRepeaterBytes);
					}
					else
					{
						dos.writeShort(0);
					}
					break;
				case REPEATER_END:
					rds.type = 9;
					break;
				case REPEATER_TS:
				case REPEATER_METADATA:
					
					rds.type = 9;
					
					dos.writeByte(this.holder.getType());
					dos.writeInt(this.holder.getDuration());
					dos.writeByte(this.holder.getCodec());
					dos.writeByte(this.holder.isKey()?(byte)1:(byte)0);
					
					rds.data = this.holder.getBlock();
					rds.doffset = this.holder.getOffset();
					rds.dlen = this.holder.getLen();

					break;
				case REPEATER_RESET:
					break;
				case REPEATER_SETCODECINFOVIDEO:
					rds.type = 9;
					// A null codec info writes size 0 and no bytes, which the positive-size check
					// in deserialize skips.
					int codecInfoVideoSize = this.codecInfoVideo!=null?this.codecInfoVideo.getSerializeSize():0;
					dos.writeInt(codecInfoVideoSize);
					if (this.codecInfoVideo != null)
					{
						byte[] bcv = new byte[codecInfoVideoSize];
						this.codecInfoVideo.serialize(bcv, 0);
						dos.write(bcv);
					}
					break;
				case REPEATER_SETCODECINFOAUDIO:
					rds.type = 9;
					int codecInfoAudioSize = this.codecInfoAudio!=null?this.codecInfoAudio.getSerializeSize():0;
					dos.writeInt(codecInfoAudioSize);
					if (this.codecInfoAudio != null)
					{
						byte[] bca = new byte[codecInfoAudioSize];
						this.codecInfoAudio.serialize(bca, 0);
						dos.write(bca);
					}
					break;
				case REPEATER_MSG:
					dos.writeUTF(this.repeaterMessage);
					break;
			}
		
			byte[] header = baos.toByteArray();
				
			int hlen = header.length;
			// The stored length excludes the two prefix bytes: a 31-byte TS header stores 29, the
			// dlen that deserialize checks against hlen-2.
			BufferUtils.intToByteArray(hlen-2, header, 0, 2);

			rds.header = header;
			rds.hoffset = 0;
			rds.hlen = hlen;
		}
		catch (Exception e)
		{
			// Any write failure, such as writeUTF given a null string, lands here; the returned
			// object keeps timecode and type but its header stays null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(155 / 33, "")+e.toString());
		}

		return rds;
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

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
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

	/**
	 * Stores the reference as given; serialize writes its length and bytes only for START events.
	 */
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
