/*
 * Holds one DVR chunk: its media bytes, start times on the DVR, UTC and packet scales, duration,
 * bitrate, audio and video codec info, and encryption entries. serialize writes a versioned binary
 * record, and deserialize reads the same field order back from a ByteBuffer, so the two must
 * change together. deepCopy, equals and hashCode cover the same fields, including bitrate, which
 * the binary record does not carry.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DvrChunk
{
	private static final Class<DvrChunk> logClass = DvrChunk.class;

	// persisted

	private byte[] data = null;
	/**
	 * -1 marks a start time that has not been set; each of these longs is written and read as 8
	 * bytes.
	 */
	private long dvrStart = -1;
	private long utcStart = -1;
	private long packetStart = -1;
	private long packetStart90 = -1;
	private int duration = 0;
	private int bitrate = 0;
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	/**
	 * Starts as an empty holder rather than null, and toString calls size() on it without a null
	 * check.
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();

	public DvrChunk()
	{
		super();
	}

	// getters / setters
	public long getDvrStart()
	{
		return dvrStart;
	}

	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}

	public long getUtcStart()
	{
		return utcStart;
	}

	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public long getPacketStart()
	{
		return packetStart;
	}

	public void setPacketStart(long trackIncPackets)
	{
		this.packetStart = trackIncPackets;
	}

	public long getPacketStart90()
	{
		return packetStart90;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	public byte[] getBytes()
	{
		return data;
	}

	public void setBytes(byte[] data)
	{
		this.data = data;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return this.mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public int getBitrate()
	{
		return this.bitrate;
	}
	
	public void setEncrypts(DvrEncryptionInfoHolder encryptionHolder)
	{
		this.encryptionHolder = encryptionHolder;
	}

	public DvrEncryptionInfoHolder getEncryptionHolder()
	{
		return this.encryptionHolder;
	}

	public void serialize(DataOutputStream dos, boolean ivDecryption)
	{
		try
		{
			// Record layout is a version byte, then dvrStart, duration, utcStart, packetStart and
			// packetStart90, then four length-prefixed blocks for audio info, video info,
			// encryption and data, each with length 0 when absent. The fixed part is 1+8+4+8+8+8
			// bytes plus four 4-byte lengths, 53 bytes in all, so a chunk with only 100 data bytes
			// serializes to 153.
			dos.writeByte(1); // version
			dos.writeLong(dvrStart);
			dos.writeInt(duration);
			dos.writeLong(utcStart);
			dos.writeLong(packetStart);
			dos.writeLong(packetStart90);

			byte[] bContainer = null;
			if (mediaInfoAudio != null)
				bContainer = mediaInfoAudio.serialize();
			if (bContainer != null)
			{
				dos.writeInt(bContainer.length);
				dos.write(bContainer);
			}
			else
			{
				dos.writeInt(0);
			}

			bContainer = null;
			if (mediaInfoVideo != null)
				bContainer = mediaInfoVideo.serialize();
			if (bContainer != null)
			{
				dos.writeInt(bContainer.length);
				dos.write(bContainer);
			}
			else
			{
				dos.writeInt(0);
			}

			bContainer = null;
			// Encryption info is written only when ivDecryption is true and the holder serializes
			// to a non-empty array; otherwise a zero length is written, and a later deserialize
			// leaves the target's holder unchanged.
			if (ivDecryption && encryptionHolder != null)
				bContainer = encryptionHolder.serialize();

			if (bContainer != null && bContainer.length > 0)
			{
				dos.writeInt(bContainer.length);
				dos.write(bContainer);
			}
			else
			{
				dos.writeInt(0);
			}

			bContainer = null;
			if (data != null)
			{
				dos.writeInt(data.length);
				dos.write(data);
			}
			else
			{
				dos.writeInt(0);
			}

		}
		catch (Exception e)
		{
			// Failures are logged and printed but not rethrown, so the stream holds whatever was
			// written before the error.
			String errStr = FileChunk.toString(58 + 4, "") + e.toString();
			WMSLoggerFactory.getLogger(logClass).error(errStr);
			e.printStackTrace();
		}
	}

	public byte[] serialize(boolean ivDecryption)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		serialize(dos, ivDecryption);
		// The bytes are big-endian as DataOutputStream writes them, which matches the default byte
		// order of the ByteBuffer.wrap used by deserialize.
		return bos.toByteArray();
	}

	public void deserialize(byte[] b)
	{
		ByteBuffer bb = ByteBuffer.wrap(b);
		deserialize(bb);
	}

	public void deserialize(ByteBuffer bb)
	{
		try
		{
			int len;
			// The version byte is read only to move past it; its value is not checked.
			bb.get(); // version

			dvrStart = bb.getLong();
			duration = bb.getInt();
			utcStart = bb.getLong();
			packetStart = bb.getLong();
			packetStart90 = bb.getLong();

			len = bb.getInt();
			// A length of 0 leaves the current field in place, so deserializing into a reused
			// chunk keeps earlier audio info, video info, encryption or data for absent blocks.
			if (len > 0)
			{
				byte[] b = new byte[len];
				// Each block read advances the buffer position, which the next getInt depends on.
				bb.get(b, 0, len);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(b, 0, b.length);
			}

			len = bb.getInt();
			if (len > 0)
			{
				byte[] b = new byte[len];
				bb.get(b, 0, len);
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(b, 0, b.length);
			}

			len = bb.getInt();
			if (len > 0)
			{
				byte[] b = new byte[len];
				bb.get(b, 0, len);
				encryptionHolder = new DvrEncryptionInfoHolder();
				encryptionHolder.deserialize(b);

			}

			len = bb.getInt();
			if (len > 0)
			{
				byte[] b = new byte[len];
				bb.get(b, 0, len);
				data = b;
			}

		}
		catch (Exception e)
		{
			// The message records the buffer's capacity and position at the failure, showing how
			// far the read got; fields set before the error keep their new values.
			String errStr = FileChunk.toString(11 * 43, "") + bb.capacity() + "" + bb.position() + FileChunk.toString(47 - 39, "") + e.toString();
			WMSLoggerFactory.getLogger(logClass).error(errStr);
			e.printStackTrace();
		}
	}

	public void deepCopy(DvrChunk source)
	{
		// A null source leaves this chunk unchanged.
		if (source == null)
			return;

		this.dvrStart = source.dvrStart;
		this.utcStart = source.utcStart;
		this.packetStart = source.packetStart;
		this.packetStart90 = source.packetStart90;
		this.duration = source.duration;
		this.bitrate = source.bitrate;
		
		// Codec info is copied into new objects only when present in the source; a null in the
		// source leaves this chunk's existing value.
		if (source.mediaInfoVideo != null)
		{
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(source.mediaInfoVideo);
		}
	
		if (source.mediaInfoAudio != null)
		{
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(source.mediaInfoAudio);
		}

		DvrEncryptionInfoHolder encryptionHolder = source.getEncryptionHolder();
		if (encryptionHolder != null)
		{
			// The holder is replaced by a new one holding clones of each source entry; an entry
			// whose clone fails is skipped after its stack trace is printed.
			this.encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> encList = encryptionHolder.getEncrypts();

			if (!CollectionUtils.isEmpty(encList))
			{
				for (IDvrEncryptionInfo ie : encList)
				{
					try
					{
						this.encryptionHolder.addEncryption((IDvrEncryptionInfo) ie.clone());
					}
					catch (CloneNotSupportedException e)
					{
						e.printStackTrace();
					}
				}

			}

		}

		// Data gets a fresh array of the same length, so later writes to either chunk's bytes do
		// not reach the other; a null source array leaves this chunk's data unchanged.
		if (source.data != null)
		{
			this.data = new byte[source.data.length];
			System.arraycopy(source.data, 0, this.data, 0, this.data.length);
		}
	
	}


	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || (obj instanceof DvrChunk) == false)
			return false;
		DvrChunk rhs = (DvrChunk) obj;
		boolean rv = true;

		// Every field, bitrate included, is compared; codec info and the encryption holder use
		// their own equals, and data is compared by content through Arrays.equals.
		rv = (this.dvrStart == rhs.dvrStart 
			&& this.duration == rhs.duration 
			&& this.packetStart == rhs.packetStart 
			&& this.packetStart90 == rhs.packetStart90 
			&& this.utcStart == rhs.utcStart 
			&& this.bitrate == rhs.bitrate
			&& (this.mediaInfoAudio == null ? rhs.mediaInfoAudio == null : this.mediaInfoAudio.equals(rhs.mediaInfoAudio)) 
			&& (this.mediaInfoVideo == null ? rhs.mediaInfoVideo == null : this.mediaInfoVideo.equals(rhs.mediaInfoVideo))
			&& (this.encryptionHolder == null ? rhs.encryptionHolder == null : this.encryptionHolder.equals(rhs.encryptionHolder))
			&& Arrays.equals(this.data, rhs.data));
	
		return rv;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		
		// Hashes the same fields that equals compares, with each long cast to int so only its low
		// 32 bits contribute.
		result = prime * result + (int)dvrStart;
		result = prime * result + duration;
		result = prime * result + (int)packetStart;
		result = prime * result + (int)packetStart90;
		result = prime * result + (int)utcStart;
		result = prime * result + bitrate;
		result = prime * result + (mediaInfoAudio == null ? 0 : mediaInfoAudio.hashCode());
		result = prime * result + (mediaInfoVideo == null ? 0 : mediaInfoVideo.hashCode());
		result = prime * result + (encryptionHolder == null ? 0 : encryptionHolder.hashCode());
		result = prime * result + Arrays.hashCode(data);
	
		return result;

	}

	@Override
	public String toString()
	{
		// Reports the data length, 0 when data is null, and the number of encryption entries
		// rather than their contents.
		String rv = String.format(FileChunk.toString(332 / 91, ""), 
			dvrStart,
			duration, 
			packetStart, 
			packetStart90, 
			utcStart, 
			bitrate, 
			data == null ? 0 : data.length,
			mediaInfoAudio,
			mediaInfoVideo,
			encryptionHolder.size()
		);

		return rv;
	}
}
